/*
 * Drives the favourites page, pager page 2, through the running activity. Entries reach it from
 * the bookmark buttons of the timing and interchange pages, or from updateText in the tests. They
 * are named through savePoint with submitBtn or Enter, and are kept in savePref.list as
 * "name,busStop,busNo" strings. Some tests write the preferences file "sbsNextBusv25" before
 * start, under keys "Data 0", "Data 1" and so on, to begin with stored entries. Lookups run inside
 * AppTest.lookup, so each assertion comes after the progress dialog has closed.
 */
package com.dallelix.sbsNextBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * Reads savePrefFrag only after showPage has settled the pager on page 2, so the page has been
     * built before a test touches its views.
     */
    static savePref showFavourites(MainScreenActivity activity) {
        AppTest.showPage(activity, 2);
        return activity.savePrefFrag;
    }

    /**
     * Same path as a user naming the pending entry. The caller must first queue a stop and number,
     * through a bookmark button or updateText, or there is nothing to name.
     */
    static void name(savePref favourites, String name) {
        favourites.savePoint.setText(name);
        favourites.submitBtn.performClick();
    }

    @Test
    public void saveFavFromTimingAndInterchangeNamesAndAddsTheEntry() {
        MainScreenActivity activity = AppTest.start();
        activity.timingFrag.busStopEdit.setText("08031");
        activity.timingFrag.busNumberEdit.setText("7");
        // The bookmark click itself moves the pager to page 2. settle runs the scroll out so that
        // getCurrentItem reads 2 and the page's views are ready.
        activity.timingFrag.savedFavBtn.performClick();
        AppTest.settle(activity);
        assertEquals(2, activity.getPager().getCurrentItem());
        savePref favourites = activity.savePrefFrag;
        assertEquals(View.VISIBLE, favourites.instructionstxt.getVisibility());
        assertEquals("Fill in a name for easy reference for:\nBus Stop:08031 Bus No:7", favourites.instructionstxt.getText().toString());
        name(favourites, "Home");
        // The entry joins name, stop and number with commas. Saving also hides the name field and
        // turns the count line to its singular wording.
        assertEquals(Arrays.asList("Home,08031,7"), favourites.list);
        assertEquals("Home saved to Fav List", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, favourites.savePoint.getVisibility());
        assertEquals("There is 1 Fav location.", favourites.noListInstruct.getText().toString());

        // From tab 2 the favourites page is already alive; Enter saves as the button does.
        AppTest.showPage(activity, 1);
        activity.intTimingFrag.busStopEdit.setText("54009");
        activity.intTimingFrag.busNumberEdit.setText("45");
        activity.intTimingFrag.savedFavBtn.performClick();
        AppTest.settle(activity);
        assertEquals(View.VISIBLE, favourites.instructionstxt.getVisibility());
        assertEquals("Fill in a name for easy reference for:\nBus Stop:54009 Bus No:45", favourites.instructionstxt.getText().toString());
        favourites.savePoint.setText("Int");
        favourites.savePoint.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // New entries go to the front of the live list, so "Int" comes before the older "Home".
        assertEquals(Arrays.asList("Int,54009,45", "Home,08031,7"), favourites.list);
        assertEquals("There are 2 Fav locations.", favourites.noListInstruct.getText().toString());
    }

    @Test
    public void rowBookmarkGoesToTheNamingRow() throws Exception {
        MainScreenActivity activity = AppTest.start();
        GetTimingActivity timing = activity.timingFrag;
        timing.busStopEdit.setText("08041");
        AppTest.lookup(() -> timing.getTimingBtn.performClick());
        timing.timingItemAdapter.getView(1, null, timing.timingList).findViewById(R.id.button_boomark).performClick();
        AppTest.settle(activity);
        assertEquals("Fill in a name for easy reference for:\nBus Stop:08041 Bus No:106", activity.savePrefFrag.instructionstxt.getText().toString());
    }

    @Test
    public void tapOrLongPressUsesAnEntryAndLongPressRemovesOne() throws Exception {
        // commit writes both entries before start, so the favourites page finds them when it is
        // created. Key "Data 0" holds Home and "Data 1" holds Work.
        RuntimeEnvironment.getApplication().getSharedPreferences("sbsNextBusv25", Context.MODE_PRIVATE).edit()
                .putString("Data 0", "Home,08031,7").putString("Data 1", "Work,08041,77").commit();
        MainScreenActivity activity = AppTest.start();
        ListView list = showFavourites(activity).listView;
        GetTimingActivity timing = activity.timingFrag;

        // Tapping row 0, "Home,08031,7", switches to page 0, fills stop and number and starts a
        // lookup. settle runs inside the action so that the wait for the progress dialog covers
        // the page change.
        AppTest.lookup(() -> {
            list.performItemClick(list.getChildAt(0), 0, 0);
            AppTest.settle(activity);
        });
        assertEquals(0, activity.getPager().getCurrentItem());
        assertEquals("08031", timing.busStopEdit.getText().toString());
        assertEquals("7", timing.busNumberEdit.getText().toString());
        // The first result row carries 08031, which shows the lookup used the entry's stop and not
        // an older field value.
        assertEquals("08031", timing.resultArray.get(0).getBusStop());

        ListView shown = showFavourites(activity).listView;
        // Row 1 is "Work,08041,77". Its menu offers two items, and item 0 runs the same lookup as
        // a tap.
        shown.showContextMenuForChild(shown.getChildAt(1));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Get Bus Arrival Time", "Remove From Fav List"),
                Arrays.asList(shadowOf(menu).getAdapter().getItem(0).toString(), shadowOf(menu).getAdapter().getItem(1).toString()));
        AppTest.lookup(() -> {
            shadowOf(menu).clickOnItem(0);
            AppTest.settle(activity);
        });
        assertEquals("08041", timing.busStopEdit.getText().toString());
        assertEquals("77", timing.busNumberEdit.getText().toString());

        // Takes the list view afresh after moving back to page 2, instead of reusing the one read
        // before the page change.
        ListView again = showFavourites(activity).listView;
        again.showContextMenuForChild(again.getChildAt(0));
        // Item 1 of row 0's menu removes "Home,08031,7". No lookup runs, so a single idle is
        // enough.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppTest.idle();
        assertEquals(Arrays.asList("Work,08041,77"), activity.savePrefFrag.list);
        assertEquals("There is 1 Fav location.", activity.savePrefFrag.noListInstruct.getText().toString());
    }

    @Test
    public void listIsKeptSortedAcrossARestart() {
        ActivityController<MainScreenActivity> first = AppTest.launch();
        savePref favourites = showFavourites(first.get());
        // Each entry is split at its first comma. For "Mid,08057,7", updateText gets "08057,7" as
        // the pending stop and number, and "Mid" becomes the name.
        for (String entry : new String[] {"Mid,08057,7", "Zoo,09022,14", "Ant,08121,7"}) {
            favourites.updateText(entry.substring(entry.indexOf(',') + 1));
            name(favourites, entry.substring(0, entry.indexOf(',')));
        }
        // Each new entry goes first in the live list, so adding Mid, Zoo and then Ant reads Ant,
        // Zoo, Mid.
        assertEquals(Arrays.asList("Ant,08121,7", "Zoo,09022,14", "Mid,08057,7"), favourites.list);
        // Runs the lifecycle down to destroy so that the entries are stored before the second
        // start reads them.
        first.pause().stop().destroy();

        savePref again = showFavourites(AppTest.start());
        assertNotNull(again.getView());
        // After the restart the same three entries return in name order, Ant, Mid, Zoo, unlike the
        // newest-first order before it.
        assertEquals(Arrays.asList("Ant,08121,7", "Mid,08057,7", "Zoo,09022,14"), again.list);
    }

    @Test
    public void favouritesOpenWhenTheAppTargetsANewerPlatform() {
        // Raises the application's targetSdkVersion to N before start. The test only checks that
        // the favourites page still builds its view.
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        assertNotNull(showFavourites(AppTest.start()).getView());
    }

    @Test
    public void countLineHasItsThreeWordings() {
        savePref favourites = showFavourites(AppTest.start());
        assertEquals("There is nothing in your Fav List now.\nFeel free to add new entries by clicking on the button after you made a request of the bus timings.",
                favourites.noListInstruct.getText().toString());
        // Adds to list directly and calls updateFavCount by hand. This checks the wording for 0, 1
        // and 2 entries without going through a save.
        favourites.list.add("Home,08031,7");
        favourites.updateFavCount();
        assertEquals("There is 1 Fav location.", favourites.noListInstruct.getText().toString());
        favourites.list.add("Work,08041,77");
        favourites.updateFavCount();
        assertEquals("There are 2 Fav locations.", favourites.noListInstruct.getText().toString());
    }
}
