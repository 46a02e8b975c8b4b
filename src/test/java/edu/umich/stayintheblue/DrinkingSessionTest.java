/*
 * Drives a drinking session end to end under Robolectric: starting it, picking drinks, logging
 * changes with the buttons, reading BAC, band colors and notifications, stopping with each save
 * answer, the snapshot estimate, reminders on pause, and restoring a running session after
 * relaunch. Every test starts from a saved 160-pound user, so the BAC and band values asserted are
 * the ones for that weight. Helpers click a view and then idle the main looper, so posted work has
 * run before the next assertion. Teardown closes the activity and puts the Joda clock back on
 * system time.
 */
package edu.umich.stayintheblue;

import static edu.umich.stayintheblue.MainActivityTest.launchAs;
import static edu.umich.stayintheblue.MainActivityTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrinkingSessionTest {

    MainActivity activity;

    @Before
    public void launchWithWeight() {
        // A weight is set because the BAC figures depend on it; launchAs saves this user and
        // starts a later run, which opens no first-run dialogs.
        User user = new User();
        user.setWeight(160);
        activity = launchAs(user);
    }

    @After
    public void closeActivity() {
        MainActivityTest.close();
        // One test fixes the Joda clock, and restoring it here keeps later tests on real time.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Runs every task queued on the main looper that is due now; the other test classes import it.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Reads text from anywhere in the activity window's view tree.
     */
    String label(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Compares the bottle image by the drawable resource it was created from, because the drawable
     * objects themselves differ from call to call.
     */
    int bottleRes() {
        ImageView bottle = (ImageView) activity.findViewById(R.id.drinkingBottle);
        return shadowOf(bottle.getDrawable()).getCreatedFromResId();
    }

    /** Starts a session and picks the drink at the given place in the picker. */
    void startWith(int drink) {
        click(R.id.startButton);
        // The picker is the first dialog recorded since launchAs reset the list; the disclaimer
        // opens after it.
        ShadowAlertDialog picker = shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0));
        picker.clickOnItem(drink);
        idle();
    }

    /** Logs a drink change; the log is keyed by the time of day in milliseconds. */
    void tap(int id) throws InterruptedException {
        // The pause keeps two quick taps from landing in the same millisecond and so sharing a log
        // key.
        Thread.sleep(3);
        click(id);
    }

    @Test
    public void startRunsTheClockAndShowsSessionControls() throws InterruptedException {
        click(R.id.startButton);

        for (int id : new int[] { R.id.plusOneButton, R.id.plusPointFiveButton, R.id.minusOneButton,
                R.id.minusPointFiveButton, R.id.stopButton, R.id.drinksButton, R.id.logButton_ds }) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.startButton).getVisibility());
        // The picker is the first dialog shown and the disclaimer the latest, so starting opens
        // the picker and then the disclaimer above it.
        assertEquals("Pick your drink", shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getTitle());
        assertEquals("Disclaimer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(activity.currentUser.isRageInProgress());

        // Start time is in seconds; backdating by 3725 s (1 h 2 min 5 s) makes the timer read
        // 01:02:05 plus whatever time has passed, and matching the prefix 01:02:0 allows up to
        // four more seconds.
        activity.currentUser.setStartTime(System.currentTimeMillis() / 1000 - 3725);
        String timer = "";
        // Up to 40 polls of 100 ms give the timer about 4 seconds to refresh, and idling on each
        // poll lets its posted updates reach the label.
        for (int i = 0; i < 40 && !timer.startsWith("01:02:0"); i++) {
            Thread.sleep(100);
            idle();
            timer = label(R.id.timerTextView);
        }
        assertTrue(timer, timer.startsWith("01:02:0"));
    }

    @Test
    public void pickerListsSortedDrinksAndSetsTheChoice() {
        click(R.id.startButton);
        ShadowAlertDialog picker = shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0));
        assertEquals(Arrays.asList("Beer", "Jungle juice", "Light beer", "Long Island iced tea", "Shot",
                "Malt liquor", "Mixed drink", "Wine"), Arrays.asList(picker.getItems()));

        // Index 5 in the order above is malt liquor; choosing it sets the drink, its 1.0 alcohol
        // ounces and the activity title.
        picker.clickOnItem(5);
        idle();
        assertEquals("Malt liquor", activity.currentUser.getCurrentDrink());
        assertEquals(1.0, activity.currentUser.getCurrentAlcOz(), 1e-9);
        assertEquals("Malt liquor", activity.getTitle().toString());

        // The drinks button opens a second list. Choosing Beer, which the next test shows is 0.6
        // oz per drink, leaves malt liquor's 1.0 as the last ounces value.
        click(R.id.drinksButton);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Beer", activity.currentUser.getCurrentDrink());
        assertEquals(1.0, activity.currentUser.getLastAlcOz(), 1e-9);

        // The options menu item reopens the same picker.
        shadowOf(activity).clickMenuItem(R.id.drinkPickerButton);
        assertEquals("Pick your drink", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void drinkButtonsChangeCountOuncesAndBac() throws InterruptedException {
        startWith(0);

        // One beer gives a count of 1.0, 0.6 alcohol ounces, BAC 0.02 at 160 lb and the bottle_2
        // image, with no drive warning yet.
        tap(R.id.plusOneButton);
        assertEquals("(1.0)", label(R.id.numDrinksTextView));
        assertEquals(0.6, activity.currentUser.getAlcOz(), 1e-9);
        assertEquals("0.02", label(R.id.bacText));
        assertEquals(R.drawable.bottle_2, bottleRes());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.driveWarning_btm).getVisibility());

        // Half a beer adds 0.3 oz, for 0.9 in total.
        tap(R.id.plusPointFiveButton);
        assertEquals(0.9, activity.currentUser.getAlcOz(), 1e-9);
        // From 1.5, the first -1 gives 0.5, and the second is refused because it would go below
        // zero, so the count shows 0.5. The second -0.5 is refused the same way. Only four of the
        // six taps are logged: +1, +0.5, -1 and -0.5.
        tap(R.id.minusOneButton);
        tap(R.id.minusOneButton);
        assertEquals("(0.5)", label(R.id.numDrinksTextView));
        tap(R.id.minusPointFiveButton);
        tap(R.id.minusPointFiveButton);
        assertEquals("(0.0)", label(R.id.numDrinksTextView));
        assertEquals(0.0, activity.currentUser.getAlcOz(), 1e-9);
        assertEquals(4, activity.currentUser.getDrinksHad().size());
    }

    @Test
    public void notificationAndWarningFollowTheBand() throws InterruptedException {
        startWith(0);
        View strip = activity.findViewById(R.id.toast_layout_root);
        TextView close = (TextView) activity.findViewById(R.id.toastCloseButton);

        // One beer puts the user in the blue band: a message from the blue list, close text in the
        // band color and the strip in its darker shade.
        tap(R.id.plusOneButton);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.blue_notifications))
                .contains(label(R.id.notificationText)));
        assertEquals(Color.parseColor(User.color.BLUE.getColString()), close.getCurrentTextColor());
        assertEquals(Color.parseColor(User.color.BLUE.getDarkerColString()),
                ((ColorDrawable) strip.getBackground()).getColor());

        // Three beers reach 0.08, which shows the drive warning and moves the user into the maize
        // band.
        tap(R.id.plusOneButton);
        tap(R.id.plusOneButton);
        assertEquals("0.08", label(R.id.bacText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.driveWarning_btm).getVisibility());
        assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.maize_notifications))
                .contains(label(R.id.notificationText)));
        assertEquals(R.drawable.bottle_7, bottleRes());

        // Five beers reach the orange band.
        tap(R.id.plusOneButton);
        tap(R.id.plusOneButton);
        assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.orange_notifications))
                .contains(label(R.id.notificationText)));
        assertEquals(Color.parseColor(User.color.ORANGE.getDarkerColString()),
                ((ColorDrawable) strip.getBackground()).getColor());

        // Eight beers reach the red band, which uses a single message string rather than a list,
        // along with the bottle_20 image.
        for (int i = 0; i < 3; i++)
            tap(R.id.plusOneButton);
        assertEquals(activity.getString(R.string.red_notification), label(R.id.notificationText));
        assertEquals(R.drawable.bottle_20, bottleRes());

        // After the strip is closed, a later drink change does not show it again.
        close.performClick();
        tap(R.id.plusOneButton);
        assertEquals(View.INVISIBLE, strip.getVisibility());
    }

    @Test
    public void logListsEachChangeEarliestFirst() throws InterruptedException {
        startWith(0);
        // the session runs past midnight
        long start = new LocalDate().minusDays(1).toDateTime(new LocalTime(23, 58)).getMillis();
        // Start time is in seconds. The Joda clock is then fixed at 23:59, 00:01 and 00:02 of the
        // next day, so each change has a known time across midnight.
        activity.currentUser.setStartTime(start / 1000);
        DateTimeUtils.setCurrentMillisFixed(start + 60000);
        tap(R.id.plusOneButton);
        // Switches to index 3, Long Island iced tea, before the second tap.
        shadowOf(activity).clickMenuItem(R.id.drinkPickerButton);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        DateTimeUtils.setCurrentMillisFixed(start + 3 * 60000);
        tap(R.id.plusOneButton);
        DateTimeUtils.setCurrentMillisFixed(start + 4 * 60000);
        tap(R.id.minusPointFiveButton);

        ListView log = (ListView) activity.findViewById(R.id.logListView_ds);
        // The adapter has four rows, and positions 1 to 3 hold the three changes in time order:
        // 11:59 PM comes before 12:01 AM even though its clock time is larger. All four rows are
        // laid out as children.
        assertEquals(4, log.getAdapter().getCount());
        assertEquals(4, log.getChildCount());
        View first = log.getAdapter().getView(1, null, log);
        assertEquals("11:59 PM", text(first, R.id.timeTextView_logItem));
        assertEquals("Beer", text(first, R.id.drinkName_logItem));
        assertEquals("+1.0", text(first, R.id.drinkNum_logItem));
        assertEquals("+1.0", text(first, R.id.drinkStdNum_logItem));
        View second = log.getAdapter().getView(2, null, log);
        assertEquals("12:01 AM", text(second, R.id.timeTextView_logItem));
        assertEquals("Long Island iced tea", text(second, R.id.drinkName_logItem));
        // One Long Island iced tea counts as two standard drinks, so +1.0 shows as +2.0 and the
        // later -0.5 shows as -1.0.
        assertEquals("+2.0?", text(second, R.id.drinkStdNum_logItem));
        View third = log.getAdapter().getView(3, null, log);
        assertEquals("-0.5", text(third, R.id.drinkNum_logItem));
        assertEquals("-1.0?", text(third, R.id.drinkStdNum_logItem));
    }

    /** Each view lies wholly in the window above the collapsed log panel, an image at no less than its size. */
    void assertFit(int... ids) {
        // The top of the slider's second child marks where the collapsed panel begins; only the
        // log button may extend below that line, down to the window's bottom edge.
        View decor = activity.getWindow().getDecorView();
        int[] at = new int[2];
        ((ViewGroup) activity.findViewById(R.id.slider)).getChildAt(1).getLocationInWindow(at);
        int panelTop = at[1];
        for (int id : ids) {
            View v = activity.findViewById(id);
            v.getLocationInWindow(at);
            int bottom = id == R.id.logButton_ds ? decor.getHeight() : panelTop;
            String name = activity.getResources().getResourceEntryName(id);
            // A view passes only if it is shown, has a height above zero and lies wholly inside
            // the window horizontally and above its vertical limit.
            assertTrue(name, v.isShown() && v.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                    && at[0] + v.getWidth() <= decor.getWidth() && at[1] + v.getHeight() <= bottom);
            // Images must not be shrunk below their drawable's intrinsic size.
            if (v instanceof ImageView) {
                assertTrue(name, v.getWidth() >= ((ImageView) v).getDrawable().getIntrinsicWidth()
                        && v.getHeight() >= ((ImageView) v).getDrawable().getIntrinsicHeight());
            }
        }
    }

    /**
     * Native graphics mode gives real layout sizes and positions, which the fit checks need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void controlsFitTheSmallestPhoneScreen() throws InterruptedException {
        // Before a session starts, only the idle controls are checked.
        assertFit(R.id.bacText, R.id.numDrinksTextView, R.id.drinkingBottle, R.id.startButton, R.id.snapshot_button);

        // A touch on START reaches it through the hidden STOP that shares its place.
        View start = activity.findViewById(R.id.startButton);
        int[] at = new int[2];
        start.getLocationInWindow(at);
        // A down and then an up at START's center, with the same timestamp, make a tap that must
        // start the session.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    at[0] + start.getWidth() / 2f, at[1] + start.getHeight() / 2f, 0));
        }
        idle();
        assertTrue(activity.currentUser.isRageInProgress());
        shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).clickOnItem(0);
        idle();
        // Four beers bring up the drive warning and the notification strip, so every session
        // control is visible for the second check.
        for (int i = 0; i < 4; i++)
            tap(R.id.plusOneButton);

        assertFit(R.id.bacText, R.id.numDrinksTextView, R.id.drinkingBottle, R.id.currentDrinkText,
                R.id.timerTextView, R.id.driveWarning_btm, R.id.stopButton, R.id.drinksButton,
                R.id.plusOneButton, R.id.plusPointFiveButton, R.id.minusOneButton, R.id.minusPointFiveButton,
                R.id.toast_layout_root, R.id.toastCloseButton, R.id.logButton_ds);
    }

    /**
     * Presses STOP, checks that the save question opened, answers with the given dialog button and
     * idles.
     */
    void stopAndAnswer(int button) {
        click(R.id.stopButton);
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to save this session?", shadowOf(save).getTitle());
        save.getButton(button).performClick();
        idle();
    }

    @Test
    public void stopYesSavesAndShowsTheFinishScreen() throws InterruptedException {
        startWith(0);
        for (int i = 0; i < 3; i++)
            tap(R.id.plusOneButton);
        // Peak BAC is read before stopping, because stopping clears the session's values.
        double peak = activity.currentUser.getMaxBacHolder();

        stopAndAnswer(AlertDialog.BUTTON_POSITIVE);

        // Three beers end in the maize band, so saving adds one maize session; the finish screen
        // then shows the band, the drink count and the peak to two decimals.
        assertEquals(Integer.valueOf(1), activity.currentUser.getOverallStats().get(User.color.MAIZE));
        assertFalse(activity.currentUser.isRageInProgress());
        assertEquals(0, activity.currentUser.getNumDrinks(), 0);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FinishFrag);
        assertEquals("MAIZE", label(R.id.colorLabel));
        assertEquals("3.0", label(R.id.drinkNumLabel));
        assertEquals(String.format("%.2f", peak), label(R.id.peakBaclabel));

        // Back leaves the finish screen for an idle drinking screen.
        activity.onBackPressed();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DrinkingFrag);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startButton).getVisibility());
        assertEquals("0.0", label(R.id.bacText));
    }

    /**
     * Builds the options menu anew so that item visibility reflects the current session state.
     */
    boolean menuItemShown(int id) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(id).isVisible();
    }

    @Test
    public void stopNoAndCancel() throws InterruptedException {
        startWith(0);
        tap(R.id.plusOneButton);

        // The neutral button cancels, so the session, its drink and the drink menu item all
        // remain.
        stopAndAnswer(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DrinkingFrag);
        assertEquals(1, activity.currentUser.getNumDrinks(), 0);
        assertTrue(activity.currentUser.isRageInProgress());
        assertTrue(menuItemShown(R.id.drinkPickerButton));

        // The negative button ends the session without adding it to the stats: the blue count
        // stays 0, while the finish screen still shows the band, which is BLUE for one beer.
        stopAndAnswer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Integer.valueOf(0), activity.currentUser.getOverallStats().get(User.color.BLUE));
        assertEquals("BLUE", label(R.id.colorLabel));
        assertEquals(0, activity.currentUser.getNumDrinks(), 0);
        assertFalse(activity.currentUser.isRageInProgress());
        assertFalse(menuItemShown(R.id.drinkPickerButton));

        // the finish screen comes back through its no-argument constructor when the activity is re-created
        MainActivityTest.controller.recreate();
        idle();
        assertTrue(MainActivityTest.controller.get().currentFragment instanceof DrinkingFrag);
    }

    /** Opens the snapshot dialog, fills it in and presses Calculate. */
    AlertDialog snapshot(String drinks, String hours) {
        click(R.id.snapshot_button);
        AlertDialog snapshot = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) snapshot.findViewById(R.id.standard_drinks)).setText(drinks);
        ((EditText) snapshot.findViewById(R.id.hours)).setText(hours);
        // The negative button is Calculate.
        snapshot.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        return snapshot;
    }

    @Test
    public void snapshotEstimatesAndGoesToTheFinishScreen() {
        // an empty field, or a number that the phone keypad allows but that doesn't parse, does nothing
        for (String hours : new String[] { "", "1,5" })
            assertSame(snapshot("4", hours), ShadowAlertDialog.getLatestAlertDialog());

        // Four drinks over one hour at 160 lb give a peak of 0.10 and the maize band, after the
        // same save question that STOP shows.
        snapshot("4", "1");
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to save this session?", shadowOf(save).getTitle());
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Integer.valueOf(1), activity.currentUser.getOverallStats().get(User.color.MAIZE));
        assertEquals("MAIZE", label(R.id.colorLabel));
        assertEquals("4.0", label(R.id.drinkNumLabel));
        assertEquals("0.10", label(R.id.peakBaclabel));
    }

    @Test
    public void pausingMidSessionSetsAReminder() {
        // A separately built activity, whose controller the test pauses and resumes itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        activity = controller.get();
        startWith(0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

        // Pausing with a session running sets a wall-clock alarm about 30 minutes (1,800,000 ms)
        // ahead; 5 seconds of slack covers the time spent in between.
        long before = System.currentTimeMillis();
        controller.pause();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(before + 30 * 60 * 1000, alarm.getTriggerAtMs(), 5000);

        // Broadcasting the alarm's saved intent, as the alarm would, relaunches MainActivity and
        // shows the reminder toast.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        RuntimeEnvironment.getApplication().sendBroadcast(fired);
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Remember to log your drinks!", ShadowToast.getTextOfLatestToast());

        // With reminders turned off, pausing leaves no alarm scheduled.
        controller.resume();
        activity.currentUser.setSendReminders(false);
        controller.pause();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void tapsAreSavedAndARunningSessionComesBack() throws InterruptedException {
        startWith(0);
        tap(R.id.plusOneButton);
        // Loading the user from storage right after one tap shows that the tap was already saved.
        User.loadUser(activity);
        assertEquals(1, User.getSharedUser().getNumDrinks(), 0);
        assertEquals(1, User.getSharedUser().getNumStdDrinks(), 1e-6);
        assertTrue(User.getSharedUser().isRageInProgress());

        MainActivityTest.close();
        // Clearing the shared user forces the relaunch to read the saved session, which comes back
        // with its drink count and drink title.
        User.sharedUser = null;
        activity = MainActivityTest.launch();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.startButton).getVisibility());
        assertEquals("(1.0)", label(R.id.numDrinksTextView));
        assertEquals("Beer", activity.getTitle().toString());
    }
}
