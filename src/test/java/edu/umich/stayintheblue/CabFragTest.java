/*
 * Exercises the cab screen inside a running MainActivity under Robolectric. Each test starts from
 * a saved user with navigation index 2 selected, then drives the screen through simulated GPS
 * fixes, phone-call state changes and list clicks; two tests also run a local TaxiFareServer
 * loaded from an areas table. Results from background work reach the views only when the main
 * looper runs, so the helpers idle the looper after each step, and waitFor polls with sleeps
 * between idles. Teardown stops any server and closes the activity so its timers cannot tick into
 * later tests.
 */
package edu.umich.stayintheblue;

import static edu.umich.stayintheblue.DrinkingSessionTest.idle;
import static edu.umich.stayintheblue.MainActivityTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import standin.TaxiFareServer;

@RunWith(RobolectricTestRunner.class)
public class CabFragTest {

    MainActivity activity;
    ListView list;
    TextView locationLabel;
    /**
     * Stays null except in the tests that start a server, which is what the null check in
     * stopServer relies on.
     */
    TaxiFareServer server;

    @Before
    public void openCabScreen() {
        // launchAs stores a later run, so no first-run dialogs open; selecting navigation index 2
        // switches to the cab screen, and idle lets the fragment change finish before it is
        // checked and its views are looked up.
        activity = MainActivityTest.launchAs(new User());
        activity.getActionBar().setSelectedNavigationItem(2);
        idle();
        assertTrue(activity.currentFragment instanceof CabFrag);
        list = (ListView) activity.findViewById(R.id.cabListView);
        locationLabel = (TextView) activity.findViewById(R.id.locationLabel_cab);
    }

    @After
    public void stopServer() {
        // Closing the activity afterwards ends its timers, so the label animation and timeout do
        // not keep running after the test.
        if (server != null)
            server.stop();
        MainActivityTest.close();
    }

    /**
     * Polls the condition every 50 ms and runs the main looper between polls so callbacks posted
     * from background threads are delivered; with millis 10000 that is at most about 200 polls.
     * The final assertion checks once more, so a condition still false at the deadline fails the
     * test instead of returning quietly.
     */
    static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds a fresh row view for every adapter position (null convertView) and reads its name
     * label, giving the names in list order.
     */
    List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(text(list.getAdapter().getView(i, null, list), R.id.cabNameLabel));
        return names;
    }

    /**
     * Robolectric shadow of the activity's LocationManager, used both to inspect registered
     * listeners and to feed fixes.
     */
    ShadowLocationManager locations() {
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Delivers a GPS fix stamped with the current time to every registered listener, then idles so
     * the screen's main-thread reaction runs before the caller asserts.
     */
    void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        locations().simulateLocation(l);
        idle();
    }

    @Test
    public void cabListDialsOrOpensTheRide() {
        // The built-in names and numbers are read from resources, so the test follows whatever
        // they hold; the first row must dial the first number as a tel: URI.
        List<String> builtIn = Arrays.asList(activity.getResources().getStringArray(R.array.cab_companies));
        String[] numbers = activity.getResources().getStringArray(R.array.cab_numbers);
        assertEquals(builtIn, names());

        list.getAdapter().getView(0, null, list).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + numbers[0], dial.getDataString());

        // This row is found by name rather than position, and instead of dialing it opens a view
        // intent whose data is the last entry of the numbers array, so that entry holds a URI
        // rather than a phone number.
        list.getAdapter().getView(builtIn.indexOf("Uber"), null, list).performClick();
        Intent ride = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ride.getAction());
        assertEquals(numbers[numbers.length - 1], ride.getDataString());
    }

    @Test
    public void fixShowsAddressAndLocalTaxis() throws Exception {
        // The server is started before any fix so the request that the fix triggers can reach it;
        // stopServer shuts it down after the test.
        server = new TaxiFareServer("stubs/standin/areas.tsv", 80);
        server.start();
        // leaving the screen and coming back keeps a single request for location updates
        MainActivityTest.controller.pause();
        assertTrue(locations().getLocationUpdateListeners().isEmpty());
        MainActivityTest.controller.resume();
        assertEquals(1, locations().getLocationUpdateListeners().size());

        fix(42.2790, -83.7400);
        // The address label is already set when fix() returns, but the company list comes from a
        // background request, so the test waits up to 10 seconds for three names to appear.
        assertEquals("1000 S State St, Ann Arbor", locationLabel.getText().toString());
        waitFor(() -> names().size() == 3, 10000);
        assertEquals(Arrays.asList("Arbor Night Cab", "Wolverine Taxi", "Uber"), names());

        // Position 1 now dials the number supplied for this area rather than a built-in one.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("tel:7345550112", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void unknownPlaceLeavesTheList() throws Exception {
        server = new TaxiFareServer("stubs/standin/areas.tsv", 80);
        server.start();
        // Kept so the test can prove that a fix outside every known area leaves the very same
        // adapter object in place, not merely one with equal contents.
        ListAdapter before = list.getAdapter();

        fix(41.88, -87.62);
        assertEquals("100 N Michigan Ave, Chicago", locationLabel.getText().toString());
        // With no condition to wait on, a fixed 1.5 s sleep gives any request time to finish
        // before the looper delivers its results.
        Thread.sleep(1500);
        idle();
        assertSame(before, list.getAdapter());
    }

    @Test
    public void serviceDownBringsBackTheBuiltInList() throws Exception {
        // No server runs in this test, so the lookup fails; the test waits up to 20 seconds for a
        // new adapter and expects it to hold the built-in names again.
        ListAdapter before = list.getAdapter();
        fix(42.2790, -83.7400);
        waitFor(() -> list.getAdapter() != before, 20000);
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.cab_companies)), names());
    }

    @Test
    public void labelAnimatesThenTimesOut() throws Exception {
        // The label starts with the animated text and must reach the two-dot form within 3
        // seconds, which shows that the dots advance on a timer.
        assertTrue(locationLabel.getText().toString().startsWith("Getting Location."));
        waitFor(() -> locationLabel.getText().toString().equals("Getting Location.."), 3000);

        // The private counter is set through reflection so the timeout comes without waiting its
        // full length; with 24, the test expects the no-location message within 3 seconds.
        Field counter = CabFrag.class.getDeclaredField("timeoutCounter");
        counter.setAccessible(true);
        counter.setInt(activity.currentFragment, 24);
        waitFor(() -> locationLabel.getText().toString().equals(activity.getString(R.string.no_location)), 3000);
    }

    @Test
    public void leavingBeforeTheTimeoutEndsTheTimer() throws Exception {
        Field counter = CabFrag.class.getDeclaredField("timeoutCounter");
        counter.setAccessible(true);
        Fragment cab = activity.currentFragment;
        // The handler may run on whichever thread throws, so crashes go into a thread-safe list.
        // Any uncaught throwable during the 2.5 s after closing fails the test, and the list's
        // text becomes the failure message.
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            MainActivityTest.close();
            // The counter is raised only after the activity is closed, so a timer still ticking
            // would hit its timeout step during the sleep.
            counter.setInt(cab, 24);
            Thread.sleep(2500);
        } finally {
            // Restored in finally so later tests get the normal handler even when this one fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void endOfACallStartsTheAppAgain() {
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // An off-hook state alone starts nothing; only the change back to idle relaunches
        // MainActivity.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());

        // once the user has left the cab screen, the end of a call starts nothing
        activity.getActionBar().setSelectedNavigationItem(0);
        idle();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
