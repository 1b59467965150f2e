/*
 * Tests the bus timing page: lookups by stop code, how each row is drawn, a row's refresh button,
 * a bad stop code, an error reply and a non-JSON reply. It also checks the suffix spinner and the
 * no-connection question on all three timing screens, including GetTimingActivityOld. The parsing
 * helpers Result.interpretBusArrival, interpretLoad and interpretWAB, and
 * GetTimingActivity.timeDiff, are called directly with worked values. The last test checks the
 * first-run soft input state across two starts.
 */
package com.dallelix.sbsNextBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimingTest {

    /** A reply whose service has none of its three arrivals' fields. */
    static final String NO_ARRIVALS = "{\"BusStopCode\":\"%s\",\"Services\":[{\"ServiceNo\":\"7\",\"Operator\":\"SBST\","
            + "\"NextBus\":{},\"NextBus2\":{},\"NextBus3\":{}}]}";

    /** The superseded timing screen, added to the app's activity, the only host its casts accept. */
    static GetTimingActivityOld showOldTiming(MainScreenActivity activity) {
        // Adds the screen to the content view, and executePendingTransactions builds its views at
        // once, so fields can be set as soon as it returns.
        GetTimingActivityOld old = new GetTimingActivityOld();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, old).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        return old;
    }

    /**
     * Reads "N mins" as N and "Arriving!" as 0. Any other text fails the test, with that text as
     * the message.
     */
    static int minutes(TextView arrival) {
        String text = arrival.getText().toString();
        if (text.equals("Arriving!")) return 0;
        assertTrue(text, text.matches("\\d+ mins"));
        return Integer.parseInt(text.split(" ")[0]);
    }

    @Test
    public void lookupByStopListsEachServiceWithItsNextThreeBuses() throws Exception {
        GetTimingActivity timing = AppTest.start().timingFrag;
        timing.busStopEdit.setText("08031");
        AppTest.lookup(() -> timing.getTimingBtn.performClick());

        assertEquals(4, timing.timingItemAdapter.getCount());
        // Service 7 runs all day every 9 minutes, with load SEA and wheelchair access.
        View row = timing.timingItemAdapter.getView(0, null, timing.timingList);
        assertEquals("7", ((TextView) row.findViewById(R.id.busNoLabel)).getText().toString());
        assertEquals("08031", ((TextView) row.findViewById(R.id.busStopLabel)).getText().toString());
        assertEquals("SBST", ((TextView) row.findViewById(R.id.busOperatorLabel)).getText().toString());
        int next = minutes(row.findViewById(R.id.nextBusTime));
        int second = minutes(row.findViewById(R.id.subBusTime));
        int third = minutes(row.findViewById(R.id.subBus3Time));
        assertTrue(next <= 9);
        // Each gap must be 9 minutes, give or take one. For example, next 3 allows second from 11
        // to 13, because each estimate is rounded to whole minutes on its own.
        assertTrue(Math.abs(second - next - 9) <= 1 && Math.abs(third - second - 9) <= 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.nextBusLoad).getVisibility());
        // Load SEA is drawn with the green circle, and getCreatedFromResId names the drawable
        // resource used.
        assertEquals(R.drawable.draw_green_circle, shadowOf(((ImageView) row.findViewById(R.id.nextBusLoad)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, row.findViewById(R.id.nextBusWab).getVisibility());
        // The service number's background shows the operator, here SBST.
        assertEquals(R.drawable.busno_sbst_background, shadowOf(row.findViewById(R.id.busNoLabel).getBackground()).getCreatedFromResId());

        // Service 65 has load LSD and no wheelchair access.
        View row65 = timing.timingItemAdapter.getView(2, null, timing.timingList);
        assertEquals("65", ((TextView) row65.findViewById(R.id.busNoLabel)).getText().toString());
        assertEquals(R.drawable.draw_red_circle, shadowOf(((ImageView) row65.findViewById(R.id.nextBusLoad)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, row65.findViewById(R.id.nextBusWab).getVisibility());

        // Go in the stop field asks again; the stop's rows are replaced, not added.
        AppTest.lookup(() -> timing.busStopEdit.onEditorAction(EditorInfo.IME_ACTION_GO));
        // Still 4 rows, not 8: the stop's earlier rows were replaced.
        assertEquals(4, timing.timingItemAdapter.getCount());
    }

    @Test
    public void refreshRunsTheRowAgainAndReplacesItsRows() throws Exception {
        GetTimingActivity timing = AppTest.start().timingFrag;
        timing.busStopEdit.setText("08031");
        AppTest.lookup(() -> timing.getTimingBtn.performClick());
        timing.busStopEdit.setText("08041");
        AppTest.lookup(() -> timing.getTimingBtn.performClick());
        // 4 rows for 08031 and 2 for 08041 make 6, and the newest lookup's rows come first.
        assertEquals(6, timing.resultArray.size());
        assertEquals("08041", timing.resultArray.get(0).getBusStop());

        // Row 5 is the last 08031 row. Its refresh puts 08031 back in the field, and the replaced
        // 08031 rows come first, leaving 08041 at the end.
        View last = timing.timingItemAdapter.getView(5, null, timing.timingList);
        AppTest.lookup(() -> last.findViewById(R.id.button_refresh).performClick());
        assertEquals("08031", timing.busStopEdit.getText().toString());
        assertEquals(6, timing.resultArray.size());
        assertEquals("08031", timing.resultArray.get(0).getBusStop());
        assertEquals("08041", timing.resultArray.get(5).getBusStop());
    }

    @Test
    public void badStopCodeAndErrorReplyShowTheirMessages() throws Exception {
        GetTimingActivity timing = AppTest.start().timingFrag;
        timing.busStopEdit.setText("1234");
        // A four-digit code is rejected with a toast and no request, so there is no lookup to wait
        // for.
        timing.getTimingBtn.performClick();
        assertEquals("Please make sure there is a valid BUS STOP number", ShadowToast.getTextOfLatestToast());

        timing.busStopEdit.setText("99999");
        AppTest.lookup(() -> timing.getTimingBtn.performClick());
        assertEquals("No bus service found for bus stop 99999.", ShadowToast.getTextOfLatestToast());
        // A stop with no services gives a toast naming it and leaves no rows.
        assertEquals(0, timing.resultArray.size());
    }

    @Test
    public void wifiOnlyDeviceWithWifiOffGetsTheConnectionDialog() {
        MainScreenActivity activity = AppTest.start();
        // With no mobile network info, each of the three Get Timing buttons must ask about the
        // connection instead of starting a lookup.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        activity.timingFrag.busStopEdit.setText("08031");
        GetTimingActivityOld old = showOldTiming(activity);
        old.busStopEdit.setText("08031");
        for (View getTiming : new View[] {activity.timingFrag.getTimingBtn, activity.intTimingFrag.getTimingBtn, old.getTimingBtn}) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            getTiming.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Comparing with the dialog from before shows that each click opened a new question,
            // not that the last one was still there.
            assertNotEquals(before, dialog);
            assertEquals("The app requires either GRPS or Wifi in order to be fully functional.", shadowOf(dialog).getMessage().toString());
        }
    }

    @Test
    public void serviceWithoutArrivalFieldsShowsNoEstimate() throws Exception {
        GetTimingActivity timing = AppTest.start().timingFrag;
        timing.busStopEdit.setText("08031");
        AppTest.lookup(String.format(NO_ARRIVALS, "08031"), () -> timing.getTimingBtn.performClick());
        View row = timing.timingItemAdapter.getView(0, null, timing.timingList);
        assertEquals("No Est. Avail", ((TextView) row.findViewById(R.id.subBus3Time)).getText().toString());
    }

    @Test
    public void replyThatIsNotJsonAddsNoRows() throws Exception {
        GetTimingActivity timing = AppTest.start().timingFrag;
        timing.busStopEdit.setText("08031");
        AppTest.lookup("<html>Service unavailable</html>", () -> timing.getTimingBtn.performClick());
        // A body that is not JSON adds no rows.
        assertEquals(0, timing.resultArray.size());
        AppTest.lookup(() -> timing.getTimingBtn.performClick());
        AppTest.lookup("<html>Service unavailable</html>", () -> timing.getTimingBtn.performClick());
        // After a good lookup gives 4 rows, a second bad reply leaves those rows in place.
        assertEquals(4, timing.resultArray.size());
    }

    @Test
    public void oldTimingScreenReplacesAStopsRowsWhenNoNumberIsGiven() throws Exception {
        GetTimingActivityOld old = showOldTiming(AppTest.start());
        old.busStopEdit.setText("08031");
        // The old screen reads the older reply shape, with BusStopID and SubsequentBus. Getting it
        // twice leaves 1 row, as the stop's row is replaced, not added.
        String reply = "{\"BusStopID\":\"08031\",\"Services\":[{\"ServiceNo\":\"7\",\"Status\":\"In Operation\",\"Operator\":\"SBST\","
                + "\"NextBus\":{\"EstimatedArrival\":null},\"SubsequentBus\":{\"EstimatedArrival\":null}}]}";
        AppTest.lookup(reply, () -> old.getTimingBtn.performClick());
        AppTest.lookup(reply, () -> old.getTimingBtn.performClick());
        assertEquals(1, old.resultArray.size());
    }

    @Test
    public void suffixSpinnerPutsPrefixesBeforeAndOtherEntriesAfter() {
        GetTimingActivity timing = AppTest.start().timingFrag;
        String[] entries = timing.getResources().getStringArray(R.array.postfix);
        // Entry 0 is empty and means no suffix. Choosing it at the end leaves "7A" as it is.
        assertEquals("", entries[0]);
        for (String prefix : new String[] {"CT", "NR", "RWS", "BPS"}) {
            timing.busNumberEdit.setText("7");
            timing.spinFix.setSelection(java.util.Arrays.asList(entries).indexOf(prefix));
            AppTest.idle();
            // These four go in front of the number, so 7 reads CT7, NR7, RWS7 and BPS7, while "A"
            // below goes after it.
            assertEquals(prefix + "7", timing.busNumberEdit.getText().toString());
        }
        timing.busNumberEdit.setText("7");
        timing.spinFix.setSelection(java.util.Arrays.asList(entries).indexOf("A"));
        AppTest.idle();
        assertEquals("7A", timing.busNumberEdit.getText().toString());
        timing.spinFix.setSelection(0);
        AppTest.idle();
        assertEquals("7A", timing.busNumberEdit.getText().toString());
    }

    @Test
    public void resultTurnsMinutesLoadAndFeatureIntoDisplay() {
        Result r = new Result();
        // "" gives no estimate, "0" gives Arriving! and "7" gives "7 mins". 9999999, -99999 and -2
        // all give No Bus Info; -99999 is what timeDiff returns for a bus that has left.
        assertEquals("No Est. Avail", r.interpretBusArrival("", null));
        assertEquals("Arriving!", r.interpretBusArrival("0", null));
        assertEquals("7 mins", r.interpretBusArrival("7", null));
        assertEquals("No Bus Info", r.interpretBusArrival("9999999", null));
        assertEquals("No Bus Info", r.interpretBusArrival("-99999", null));
        assertEquals("No Bus Info", r.interpretBusArrival("-2", null));

        assertEquals(1, r.interpretLoad("SEA"));
        // Lower-case "sda" still gives 2, so this match does not depend on case.
        assertEquals(2, r.interpretLoad("sda"));
        assertEquals(3, r.interpretLoad("LSD"));
        assertEquals(0, r.interpretLoad(""));

        assertEquals(1, r.interpretWAB("WAB"));
        assertEquals(0, r.interpretWAB(""));
    }

    @Test
    public void timeDiffGivesWholeMinutesAndFlagsBusesThatLeft() {
        GetTimingActivity timing = new GetTimingActivity();
        // Times are written in GMT+8 without an offset. Only the first case adds "+08:00", so both
        // forms are accepted.
        SimpleDateFormat singapore = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        singapore.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        long now = System.currentTimeMillis();
        // 5 minutes 30 seconds ahead gives "5", whole minutes rounded down. 20 seconds either side
        // of now gives "0". 2 minutes past gives "-99999", the mark for a bus that has left.
        assertEquals("5", timing.timeDiff(singapore.format(new Date(now + 5 * 60000 + 30000)) + "+08:00"));
        assertEquals("0", timing.timeDiff(singapore.format(new Date(now + 20000))));
        assertEquals("0", timing.timeDiff(singapore.format(new Date(now - 20000))));
        assertEquals("-99999", timing.timeDiff(singapore.format(new Date(now - 120000))));
    }

    @Test
    public void firstRunIsRememberedAcrossStarts() {
        int hidden = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        MainScreenActivity first = AppTest.start();
        // The first start keeps the soft keyboard hidden. The second start in the same test keeps
        // the stored preferences, so it no longer does, which shows the first run was remembered.
        assertEquals(hidden, first.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
        MainScreenActivity second = AppTest.start();
        assertNotEquals(hidden, second.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
    }
}
