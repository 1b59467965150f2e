/*
 * Tests the interchange page, pager page 1. Its spinner of six interchanges picks the stop code
 * that getTimingBtn looks up, the rows land in resultArray, and timingItemAdapter draws them.
 * Other tests cover a row's refresh button, a reply whose arrival objects are empty, a saved
 * favourite string "stop,service" passed to updateText, and the removal done by
 * checkForDuplicates.
 */
package com.dallelix.sbsNextBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterchangeTest {

    static GetInterchangeTimingActivity showInterchanges(MainScreenActivity activity) {
        AppTest.showPage(activity, 1);
        return activity.intTimingFrag;
    }

    /**
     * Sets only service and stop, which is all the checkForDuplicates test below needs from a row.
     */
    static Result result(String serviceNo, String busStop) {
        Result r = new Result();
        r.setServiceNo(serviceNo);
        r.setBusStop(busStop);
        return r;
    }

    @Test
    public void getTimingListsTheChosenInterchangesServices() throws Exception {
        GetInterchangeTimingActivity interchange = showInterchanges(AppTest.start());
        // Position 0 is "Ang Mo Kio Int", whose stop 54009 the rows below carry.
        assertEquals(6, interchange.spinnerTer.getAdapter().getCount());
        assertEquals("Ang Mo Kio Int", interchange.spinnerTer.getAdapter().getItem(0));
        interchange.spinnerTer.setSelection(0);
        AppTest.lookup(() -> interchange.getTimingBtn.performClick());

        assertEquals(3, interchange.timingItemAdapter.getCount());
        // Service 45 runs all day every 8 minutes.
        View row = interchange.timingItemAdapter.getView(0, null, interchange.timingList);
        assertEquals("45", ((TextView) row.findViewById(R.id.busNoLabel)).getText().toString());
        assertEquals("54009", ((TextView) row.findViewById(R.id.busStopLabel)).getText().toString());
        assertEquals("SBST", ((TextView) row.findViewById(R.id.busOperatorLabel)).getText().toString());
        int next = TimingTest.minutes(row.findViewById(R.id.nextBusTime));
        int second = TimingTest.minutes(row.findViewById(R.id.subBusTime));
        // The two estimates are each whole minutes, so their gap may differ from 8 by one.
        assertTrue(next <= 8 && Math.abs(second - next - 8) <= 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.nextBusWab).getVisibility());
    }

    @Test
    public void refreshReselectsTheRowsInterchangeAndReplacesItsRows() throws Exception {
        GetInterchangeTimingActivity interchange = showInterchanges(AppTest.start());
        AppTest.lookup(() -> interchange.getTimingBtn.performClick());
        // Position 1 is a second interchange. Its lookup adds 2 rows to the 3 of 54009, which
        // gives the 5 checked next.
        interchange.spinnerTer.setSelection(1);
        AppTest.idle();
        AppTest.lookup(() -> interchange.getTimingBtn.performClick());
        assertEquals(5, interchange.resultArray.size());

        // The newest lookup's rows come first, so rows 2 to 4 belong to 54009. Refreshing row 4
        // reselects spinner position 0 and replaces that stop's rows, which move back to the front
        // while the total stays at 5.
        View amkRow = interchange.timingItemAdapter.getView(4, null, interchange.timingList);
        AppTest.lookup(() -> amkRow.findViewById(R.id.button_refresh).performClick());
        assertEquals(0, interchange.spinnerTer.getSelectedItemPosition());
        assertEquals(5, interchange.resultArray.size());
        assertEquals("54009", interchange.resultArray.get(0).getBusStop());
    }

    @Test
    public void serviceWithoutArrivalFieldsShowsNoEstimate() throws Exception {
        GetInterchangeTimingActivity interchange = showInterchanges(AppTest.start());
        // The formatted reply has one service at 54009 whose three arrival objects are empty, so
        // the third-bus field shows the no-estimate text.
        AppTest.lookup(String.format(TimingTest.NO_ARRIVALS, "54009"), () -> interchange.getTimingBtn.performClick());
        View row = interchange.timingItemAdapter.getView(0, null, interchange.timingList);
        assertEquals("No Est. Avail", ((TextView) row.findViewById(R.id.subBus3Time)).getText().toString());
    }

    @Test
    public void savedFavouriteLooksUpItsOwnInterchange() throws Exception {
        GetInterchangeTimingActivity interchange = showInterchanges(AppTest.start());
        // "84009,14" is stop and service. Stop 84009 is spinner position 1, so the spinner moves
        // there and the lookup is for that stop.
        AppTest.lookup(() -> interchange.updateText("84009,14"));
        assertEquals(1, interchange.spinnerTer.getSelectedItemPosition());
        assertEquals("84009", interchange.resultArray.get(0).getBusStop());
    }

    @Test
    public void checkForDuplicatesDropsATrailingLetterOfTheStoredService() {
        GetInterchangeTimingActivity interchange = showInterchanges(AppTest.start());
        // Seeds three rows, then sets the number field to "162" and selectedBusStop to 54009 by
        // hand, with no lookup.
        interchange.resultArray.add(result("162M", "54009"));
        interchange.resultArray.add(result("45", "54009"));
        interchange.resultArray.add(result("162", "84009"));
        interchange.busNumberEdit.setText("162");
        interchange.selectedBusStop = "54009";
        interchange.checkForDuplicates();
        List<String> left = new ArrayList<String>();
        for (Result r : interchange.resultArray) left.add(r.getServiceNo() + "/" + r.getBusStop());
        // "162M" at 54009 goes, since without its last letter it is 162 at the selected stop.
        // "162" at 84009 stays because its stop differs, and "45" stays because its service
        // differs.
        assertEquals(List.of("45/54009", "162/84009"), left);
    }
}
