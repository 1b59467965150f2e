/*
 * Checks the activity shell under Robolectric. It covers the ActionBar tabs kept in step with the
 * ViewPager, the first-run overlay remembered across starts, the help, credits and exit menu
 * items, and the back key's question. It also covers the web page tab, the banner on each page,
 * when the interstitial shows and the Play Services error dialog. Menu items are reached by
 * Menu.FIRST offsets: +0 exit, +1 credits, +2 help.
 */
package com.dallelix.sbsNextBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenActivityTest {

    @Test
    public void startsWithFourTabsInPagerOrderAndTheFirstRunOverlay() {
        MainScreenActivity activity = AppTest.start();
        ActionBar bar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        // Four tabs match the four pager pages in order. Both timing pages already have views,
        // because the pager keeps the page beside the current one alive.
        assertEquals(4, bar.getTabCount());
        String[] titles = {"BUS TIMING", "INTERCHANGE", "FAVOURITES", "WEB PAGE"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], bar.getTabAt(i).getText());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_layout).getVisibility());
        assertNotNull(activity.timingFrag.getView());
        assertNotNull(activity.intTimingFrag.getView());
    }

    @Test
    public void tabsAndPagerFollowEachOther() {
        MainScreenActivity activity = AppTest.start();
        ActionBar bar = activity.getActionBar();
        // Checked both ways: selecting tab 2 moves the pager, and moving the pager to 1 selects
        // tab 1.
        bar.selectTab(bar.getTabAt(2));
        AppTest.idle();
        assertEquals(2, activity.getPager().getCurrentItem());
        activity.getPager().setCurrentItem(1);
        AppTest.idle();
        assertEquals(1, bar.getSelectedNavigationIndex());
    }

    @Test
    public void overlayHidesOnTouchAndStaysHiddenOnTheNextStart() {
        ActivityController<MainScreenActivity> first = AppTest.launch();
        View overlay = first.get().findViewById(R.id.top_layout);
        // A touch at (10, 10) hides the overlay. After destroy, a new start still finds it
        // INVISIBLE, so the hidden state was stored and not just kept in the view.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        first.pause().stop().destroy();

        MainScreenActivity second = AppTest.start();
        assertEquals(View.INVISIBLE, second.findViewById(R.id.top_layout).getVisibility());
    }

    @Test
    public void menuOpensHelpCreditsAndExit() {
        MainScreenActivity activity = AppTest.start();
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 2)));
        ShadowAlertDialog help = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("HELP", help.getTitle());
        // The help dialog's custom view holds its text as its first child.
        TextView helpText = (TextView) ((android.view.ViewGroup) help.getView()).getChildAt(0);
        assertTrue(helpText.getText().toString().startsWith("BUS TIMING:"));

        activity.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 1));
        ShadowAlertDialog credits = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("CREDITS", credits.getTitle());
        TextView text = credits.getView().findViewById(R.id.textlim);
        // The credits text is the studio name and page address on two lines, with an image beside
        // it.
        assertEquals("Sample Studio\nhttp://www.studio.example", text.getText().toString());
        assertNotNull(credits.getView().findViewById(R.id.imagelim));

        // No closes the question and shows the interstitial, which loads a new one once closed.
        int[] shown = {0};
        activity.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                shown[0]++;
            }
        });
        activity.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(exit).getMessage().toString());
        // No closes the question and shows the interstitial. Its close is counted once, and the
        // activity keeps running.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTest.idle();
        assertFalse(exit.isShowing());
        assertEquals(1, shown[0]);
        assertFalse(activity.isFinishing());

        activity.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
        // Yes on the same question finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksBeforeExitingAndCanBeCancelled() {
        MainScreenActivity activity = AppTest.start();
        // onKeyDown returns true for Back, so the key is taken and the system does not close the
        // activity itself. The question can be cancelled, and cancelling leaves the activity
        // running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(back).getMessage().toString());
        assertTrue(shadowOf(back).isCancelable());
        back.cancel();
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webPageTabLoadsTheStudioPage() {
        MainScreenActivity activity = AppTest.start();
        AppTest.showPage(activity, 3);
        // The pager adapter tags each page "android:switcher:<pager id>:<position>", so position 3
        // finds the WebView3 page.
        WebView3 page = (WebView3) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
        // getView gives a container around the WebView that onCreateView returned, so the WebView
        // is its first child.
        WebView webView = (WebView) ((android.view.ViewGroup) page.getView()).getChildAt(0);
        assertEquals("http://www.studio.example", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void everyTabLoadsItsBanner() {
        MainScreenActivity activity = AppTest.start();
        // On page 1 the pager keeps pages 0 and 2 alive as well, so all three banners can be
        // checked from here.
        AppTest.showPage(activity, 1);
        assertNotNull(((AdView) activity.timingFrag.getView().findViewById(R.id.adView)).getLoadedRequest());
        assertNotNull(((AdView) activity.intTimingFrag.getView().findViewById(R.id.adView)).getLoadedRequest());
        assertNotNull(((AdView) activity.savePrefFrag.getView().findViewById(R.id.adView)).getLoadedRequest());
    }

    @Test
    public void interstitialShowsOnTheThirdLookupThenEveryTenth() {
        MainScreenActivity activity = AppTest.start();
        GetTimingActivity timing = activity.timingFrag;
        final InterstitialAd ad = timing.mInterstitialAd;
        final StringBuilder shownOn = new StringBuilder();
        final int[] lookup = {0};
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                shownOn.append(lookup[0]).append(' ');
                // Loads a new ad after each close, so that a later count can show one again.
                ad.loadAd(new AdRequest.Builder().build());
            }
        });
        // Of the 23 lookups through SonClick, the ad shows on the 3rd, 13th and 23rd: first on the
        // third, then on every tenth after it.
        for (lookup[0] = 1; lookup[0] <= 23; lookup[0]++) {
            timing.SonClick();
        }
        assertEquals("3 13 23 ", shownOn.toString());
    }

    @Test
    public void failedPlayServicesConnectionShowsTheErrorDialog() {
        MainScreenActivity activity = AppTest.start();
        // Passes a failed result with code 2 and no resolution intent. The page then adds an
        // ErrorDialogFragment tagged "errordialog" and its dialog shows.
        activity.timingFrag.onConnectionFailed(new ConnectionResult(2, null));
        AppTest.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("errordialog") instanceof GetTimingActivity.ErrorDialogFragment);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
