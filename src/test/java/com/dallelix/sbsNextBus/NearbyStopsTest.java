/*
 * Tests the location button of the timing page. With a location known, the button adds a dialog
 * fragment tagged "dialog" that lists nearby stops from merge.json, nearest first, in the BusStop
 * toString form "name (code)". Picking one fills the stop field and closes the dialog. Without a
 * location, the button instead offers the device's location settings.
 */
package com.dallelix.sbsNextBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NearbyStopsTest {

    @Test
    public void locationButtonListsStopsInRangeNearestFirstAndPickFillsTheStop() {
        // The location is at 1.30000, 103.84500, stamped with the current time. It is fed to the
        // shadow LocationManager before start, so it is there when the button asks.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(1.30000);
        here.setLongitude(103.84500);
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(here);

        MainScreenActivity activity = AppTest.start();
        GetTimingActivity timing = activity.timingFrag;
        timing.getLoc.performClick();
        AppTest.idle();
        GetTimingActivity.ListviewDialogFragment dialog =
                (GetTimingActivity.ListviewDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ListView stops = dialog.mylist;
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < stops.getAdapter().getCount(); i++) {
            shown.add(stops.getAdapter().getItem(i).toString());
        }
        // Bras Basah Cplx (about 950 m), Orchard Stn and Suntec City are out of range.
        assertEquals(Arrays.asList("Plaza Sing (08041)", "Dhoby Ghaut Stn (08031)", "Orchard Plaza (08057)", "Somerset Stn (09022)"), shown);

        // Passes no view; position 2, Orchard Plaza, alone decides the stop, so its code 08057
        // fills the field.
        stops.performItemClick(null, 2, 2);
        AppTest.idle();
        assertEquals("08057", timing.busStopEdit.getText().toString());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void withoutLocationTheButtonOffersTheLocationSettings() {
        MainScreenActivity activity = AppTest.start();
        activity.timingFrag.getLoc.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location Not Available", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.idle();
        // The positive button starts the location-source settings screen and closes the question.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());
    }
}
