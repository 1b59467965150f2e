/*
 * Runs the main tabbed screen: a ViewPager of four fragment pages, action bar tabs kept in step
 * with the pager, a Help, Credits and Exit menu, a first-run overlay and an interstitial ad.
 * onCreate builds the three page fragments before it sets the adapter, because getItem returns
 * those same objects for positions 0 to 2. Tab clicks move the pager, and page swipes select the
 * matching tab. Fragments pass strings and tags to one another through the activity's put, get and
 * set methods, which keep only the last value. The ad is shown when the user answers No to an exit
 * prompt, and it is reloaded each time it closes.
 */
package com.dallelix.sbsNextBus;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Locale;

/**
 * Acts as the TabListener for every tab that onCreate adds, so tab clicks reach onTabSelected
 * here.
 */
public class MainScreenActivity extends FragmentActivity implements ActionBar.TabListener  {
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    /**
     * Page fragments built once in onCreate and returned by getItem for positions 0, 1 and 2.
     */
    GetTimingActivity timingFrag;
    GetInterchangeTimingActivity intTimingFrag;
    savePref savePrefFrag;
    /**
     * Strings that fragments hand over through the activity; each stays null until its put method
     * runs, and clearSaveForTiming sets the timing one back to null.
     */
    String saveForTiming, saveForPref;
    /**
     * Menu item IDs counted up from Menu.FIRST so that they differ; onOptionsItemSelected switches
     * on these values.
     */
    private static final int EXIT_ITEM = Menu.FIRST;
    private static final int CREDITS_ITEM = Menu.FIRST +1;
    private static final int HELP_ITEM = Menu.FIRST + 2;
    /**
     * Fragment tags that callers record with the setters and read back with the getters.
     */
    String TagFragmentTiming, TabFragmentPref, TabFragmentB;
    /**
     * Overlay that hasRunBefore shows on the first run and hides on its first touch.
     */
    RelativeLayout topLevelLayout;
    /**
     * Full-screen ad, loaded in onCreate and loaded again after each close.
     */
    InterstitialAd mInterstitialAd;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before the findViewById calls, and topLevelLayout must be found
        // before hasRunBefore, which changes its visibility.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screen);
        topLevelLayout = (RelativeLayout) findViewById(R.id.top_layout);


        // hasRunBefore also writes the first-run flag, so on the next launch the overlay starts
        // hidden.
        if (hasRunBefore()) {
            // Hide the first-run overlay once the app has run before.
            topLevelLayout.setVisibility(View.INVISIBLE);
        }
        timingFrag = new GetTimingActivity();
        savePrefFrag = new savePref();
        intTimingFrag = new GetInterchangeTimingActivity();

        // Specify that we will be displaying tabs in the action bar.
        final ActionBar actionBar = getActionBar();
        // The action bar has to be in tabs mode before the loop below adds tabs.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowHomeEnabled(true);

        // Icon and subtitle are set only from API level 11 up.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            actionBar.setIcon(R.drawable.ic_launcher);
            actionBar.setSubtitle("fka SBS NEXT BUS");
        }
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Keep the selected action bar tab in sync with the pager.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            int currentPosition = 0;
            /*This method will be invoked when a new page becomes selected. */
            @Override
            public void onPageSelected(int newPosition) {
                // Tabs are added in adapter order, so a page index is also the index of its tab.
                actionBar.setSelectedNavigationItem(newPosition);
            }

            /*This method will be invoked when the current page is scrolled, either as part* of a programmatically initiated smooth scroll or a
            user initiated touch scroll. */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            /*Called when the scroll state changes. * Useful for discovering when the user begins
            dragging, when the pager is
            * automatically settling to the current page, or when it is fully stopped/idle.*/
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Adds one tab per adapter page, in order, with the title from getPageTitle; with four
        // pages this adds four tabs.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            actionBar.addTab(
                actionBar.newTab()
                    .setText(mSectionsPagerAdapter.getPageTitle(i))
                    .setTabListener(this));
        }

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        requestNewInterstitial();
        // After each close a new ad is requested, so the next show has a fresh one to display.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });

    }

    /**
     * Adds Help, Credits and Exit in that order, each with a white icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // IDs run from Menu.FIRST to Menu.FIRST + 2.
        MenuItem help = menu.add(0, HELP_ITEM, Menu.NONE, "Help") ;
        MenuItem credits = menu.add(0, CREDITS_ITEM, Menu.NONE, "Credits") ;
        MenuItem exit = menu.add(0, EXIT_ITEM, Menu.NONE, R.string.exit);
        exit.setIcon(R.drawable.ic_close_white_48dp);
        credits.setIcon(R.drawable.ic_info_white_48dp);
        help.setIcon(R.drawable.ic_help_white_48dp);
        // From API level 11 up, all three items are always shown in the action bar instead of the
        // overflow menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            exit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            help.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            credits.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Each known ID opens its dialog; any other ID returns false so the framework can still
        // handle the item.
        switch (item.getItemId())
        {
            case EXIT_ITEM:
                alertBox();
                break;
            case CREDITS_ITEM:
                creditBox();
                break;
            case HELP_ITEM:
                helpBox();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The tab position is used directly as the page index, which works because the tabs match
        // the adapter pages one to one.
        mViewPager.setCurrentItem(tab.getPosition());
        Log.d("onTabSelected", "Position"+tab.getPosition());

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /**
     * Gives callers the pager so that they can change the page, for example with setCurrentItem.
     */
    public ViewPager getPager(){
        return mViewPager;
    }

    public void putSaveForTiming (String textToSave) {
        this.saveForTiming= textToSave;
    }

    public String getSaveForTiming(){
        return saveForTiming;
    }

    /**
     * After this, getSaveForTiming returns null until putSaveForTiming runs again.
     */
    public void clearSaveForTiming()
    {
        this.saveForTiming = null;
    }

    public void setTabFragmentTiming (String t) {
        this.TagFragmentTiming= t;
    }

    public String getTabFragmentTiming(){
        return TagFragmentTiming;
    }

    public void putSaveForPref (String textToSave) {
        this.saveForPref= textToSave;
    }

    public String getSaveForPref(){
        return saveForPref;
    }

    public void setTabFragmentPref (String t) {
        this.TabFragmentPref= t;
    }

    public String getTabFragmentPref(){
        return TabFragmentPref;
    }

    public void setTabFragmentB (String t) {
        this.TabFragmentB= t;
    }

    public String getTabFragmentB(){
        return TabFragmentB;
    }

    /**
     * Inflates help_dialog with no parent and shows it in a dialog titled HELP; show() builds the
     * dialog and displays it.
     */
    public void helpBox() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View helpView = factory.inflate( R.layout.help_dialog, null);
        AlertDialog.Builder helpDialog = new AlertDialog.Builder(this);
        helpDialog.setTitle("HELP");
        helpDialog.setIcon(R.drawable.ic_launcher);
        helpDialog.setView(helpView);
        helpDialog.create();
        helpDialog.show();
    }

    public void creditBox() {

        LayoutInflater factory = LayoutInflater.from(this);
        // The credits text is set on the inflated view before show(), so the dialog opens with it
        // already filled in.
        final View creditDetailsView = factory.inflate( R.layout.custom_dialog, null);
        AlertDialog.Builder creditDialog = new AlertDialog.Builder(this);
        creditDialog.setTitle("CREDITS");
        creditDialog.setIcon(R.drawable.ic_launcher);
        creditDialog.setView(creditDetailsView);
        TextView studioText = (TextView)creditDetailsView.findViewById(R.id.textlim);
        studioText.setText("Sample Studio\n" + "http://www.studio.example");
        creditDialog.create();
        creditDialog.show();

    }


    /**
     * Pages come from the activity's fragment fields, so these fields must be set before the
     * adapter first asks for a page.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions 0 to 2 return the same long-lived fragments; position 3 creates a new WebView3
         * on each call, and any other position returns null.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return timingFrag;
                case 1:
                    return intTimingFrag;
                case 2:
                    return savePrefFrag;
                case 3:
                    return new WebView3();
            }
            return null;
        }

        @Override
        public int getCount() {
            // Must agree with the cases in getItem and getPageTitle, which cover positions 0 to 3.
            return 4;
        }

        /**
         * Titles are upper-cased with the default locale; position 2 uses title_section4 and
         * position 3 uses title_section3. Any other position returns null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            String pageTitle =  null;
            switch (position) {
                case 0:
                    pageTitle= getString(R.string.title_section1).toUpperCase(l);
                    break;
                case 1:
                    pageTitle= getString(R.string.title_section2).toUpperCase(l);
                    break;
                case 2:
                    pageTitle= getString(R.string.title_section4).toUpperCase(l);
                    break;
                case 3:
                    pageTitle = getString(R.string.title_section3).toUpperCase(l);
                    break;
            }
            return pageTitle;
        }
    }

    /**
     * Returns true only when the "RanBefore58" flag was already set. On the first run it stores the
     * flag, removes the older RanBefore keys and shows the overlay, which hides itself on its first
     * touch.
     */
    private boolean hasRunBefore()
    {
        // getPreferences gives a preferences file private to this activity, so the flag is kept
        // per activity.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        boolean ranBefore = preferences.getBoolean("RanBefore58", false);
        if (!ranBefore) {
            // first time
            SharedPreferences.Editor editor = preferences.edit();
            // The flag is set first so that every later launch sees it as true.
            editor.putBoolean("RanBefore58", true);

            //find and remove all previous shared preferences
            //add more if more have been added.
            editor.remove("RanBefore48");
            editor.remove("RanBefore47");
            editor.remove("RanBefore46");
            editor.remove("RanBefore49");
            editor.remove("RanBefore51");
            editor.remove("RanBefore52");
            editor.remove("RanBefore56");
            editor.remove("RanBefore57");
            // commit writes the change synchronously before the overlay is shown.
            editor.commit();
            topLevelLayout.setVisibility(View.VISIBLE);


            topLevelLayout.setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent motionEvent)
                {
                    topLevelLayout.setVisibility(View.INVISIBLE);
                    // Returning false leaves the touch unconsumed, so the overlay hides but the
                    // event is not treated as handled.
                    return false;
                }
            });

        }
        // Returns the value read before the write, so the first run gets false and every later run
        // gets true.
        return ranBefore;
    }

    private void requestNewInterstitial() {
        // A default request with no extra targeting; the result goes into the single shared
        // mInterstitialAd.
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Exit prompt from the menu: it cannot be dismissed by pressing outside it. Yes finishes the
     * activity; No closes the prompt and then shows the interstitial.
     */
    public void alertBox() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to exit?").setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Fullscreen advert.
                        dialog.cancel();
                        mInterstitialAd.show();

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Back always opens the exit dialog and returns true, so the default back handling never
        // runs. Other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {


            // Unlike alertBox, this dialog has the app name as its title and does not call
            // setCancelable(false), so it can be dismissed without choosing.
            AlertDialog.Builder alert = new AlertDialog.Builder(MainScreenActivity.this);
            alert.setTitle(R.string.app_name);
            alert.setMessage("Are you sure you want to exit?");
            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });

            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Canceled.
                    //Fullscreen advert.
                    mInterstitialAd.show();
                    dialog.cancel();
                }
            });

            alert.show();
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
