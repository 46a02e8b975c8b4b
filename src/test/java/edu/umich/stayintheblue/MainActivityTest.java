/*
 * Checks MainActivity's startup, first-run and later-run handling, the settings dialog, and
 * section restore across re-creation, and supplies launch helpers that the other test classes
 * share. launch builds and shows the activity through a static controller, and close tears it
 * down. launchAs first stores a later-run flag and saves the given user, so the activity loads
 * that user. The static controller and User.sharedUser hold state across tests, so each test
 * clears the shared user first and closes the activity afterwards.
 */
package edu.umich.stayintheblue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void freshUser() {
        // The shared user is static and would otherwise carry over from an earlier test.
        User.sharedUser = null;
    }

    /**
     * The most recently launched activity; it is shared with the other test classes and null once
     * closed.
     */
    static ActivityController<MainActivity> controller;

    static MainActivity launch() {
        // setup takes the activity through create, start, resume and visible; idling then runs
        // work it posted while starting.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Closes the launched activity, which ends its timers, so that none of them ticks into a later test. */
    static void close() {
        // The null check and the reset to null make a second call do nothing, as when a test
        // closes the activity and teardown closes it again.
        if (controller != null)
            controller.pause().stop().destroy();
        controller = null;
    }

    @After
    public void closeActivity() {
        close();
    }

    /** A later run: the first-run flag is stored and the given user is saved in the file "User". */
    static MainActivity launchAs(User user) {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes the flag at once, before the activity reads it.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .edit().putBoolean("firstTime", false).commit();
        user.saveUser(context);
        // Clearing the in-memory user makes the activity load the one just saved.
        User.sharedUser = null;
        MainActivity activity = launch();
        // Dialogs recorded so far are forgotten, so tests index shown dialogs from their own
        // actions.
        ShadowDialog.reset();
        return activity;
    }

    static String text(View root, int id) {
        // The view must be a TextView; any other type throws ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void startsOnIdleDrinkingScreenWithSectionList() {
        MainActivity activity = launch();

        ActionBar actionBar = activity.getActionBar();
        // Sections are offered as a five-item list in the action bar, and the app starts on the
        // idle drinking screen.
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, actionBar.getNavigationMode());
        assertEquals(5, actionBar.getNavigationItemCount());
        assertTrue(activity.currentFragment instanceof DrinkingFrag);
        assertSame(activity.currentFragment,
                activity.getSupportFragmentManager().findFragmentById(R.id.container));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.snapshot_button).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.plusOneButton).getVisibility());
        assertEquals("0.0", text(activity.getWindow().getDecorView(), R.id.bacText));
        assertEquals("(0)", text(activity.getWindow().getDecorView(), R.id.numDrinksTextView));
    }

    @Test
    public void firstRunSavesUserAndShowsSettingsAndDisclaimer() {
        MainActivity activity = launch();

        // A first run opens two dialogs: settings first and the disclaimer last.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        AlertDialog settings = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertNotNull(settings.findViewById(R.id.weightSeekBar));
        ShadowAlertDialog disclaimer = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Disclaimer", disclaimer.getTitle().toString());
        assertEquals(activity.getString(R.string.disclaimer), disclaimer.getMessage().toString());
        // The first-run flag is saved as false and a user file is written, so the next launch
        // counts as a later run.
        assertFalse(activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean("firstTime", true));
        assertTrue(activity.getFileStreamPath("User").exists());
    }

    @Test
    public void laterRunLoadsSavedUser() {
        User saved = new User();
        saved.setWeight(180);
        saved.setSex(User.gender.FEMALE);
        saved.setSendReminders(false);
        saved.getOverallStats().put(User.color.ORANGE, 3);

        MainActivity activity = launchAs(saved);

        // A later run opens no dialogs and loads every saved field.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        assertEquals(180, activity.currentUser.getWeight());
        assertEquals(User.gender.FEMALE, activity.currentUser.getSex());
        assertFalse(activity.currentUser.isSendReminders());
        assertEquals(Integer.valueOf(3), activity.currentUser.getOverallStats().get(User.color.ORANGE));
    }

    @Test
    public void settingsChangeWeightSexAndReminders() {
        User saved = new User();
        saved.setWeight(150);
        MainActivity activity = launchAs(saved);

        shadowOf(activity).clickMenuItem(R.id.settingsButton);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar weight = (SeekBar) settings.findViewById(R.id.weightSeekBar);
        // The seek bar spans 0 to 500 and starts at the saved weight.
        assertEquals(500, weight.getMax());
        assertEquals(150, weight.getProgress());
        assertEquals("150 lbs.", ((TextView) settings.findViewById(R.id.weightTextField)).getText().toString());
        assertTrue(((android.widget.RadioButton) settings.findViewById(R.id.radio_male)).isChecked());
        assertTrue(((android.widget.RadioButton) settings.findViewById(R.id.reminder_on)).isChecked());

        // Moving the bar updates the label at once, but the user's weight changes only when
        // tracking stops.
        weight.setProgress(210);
        assertEquals("210 lbs.", ((TextView) settings.findViewById(R.id.weightTextField)).getText().toString());
        assertEquals(150, activity.currentUser.getWeight());
        shadowOf(weight).getOnSeekBarChangeListener().onStopTrackingTouch(weight);
        assertEquals(210, activity.currentUser.getWeight());

        ((RadioGroup) settings.findViewById(R.id.sex_radios)).check(R.id.radio_female);
        // Sex and reminder choices apply as soon as a radio button is checked.
        assertEquals(User.gender.FEMALE, activity.currentUser.getSex());
        ((RadioGroup) settings.findViewById(R.id.reminderRadios)).check(R.id.reminder_off);
        assertFalse(activity.currentUser.isSendReminders());

        // With a weight set, the neutral button closes the dialog without a warning toast.
        settings.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsTransgenderTextAndMissingWeight() {
        MainActivity activity = launch();
        // On a first run the settings dialog is the first one shown.
        AlertDialog settings = (AlertDialog) ShadowDialog.getShownDialogs().get(0);

        TextView transgender = (TextView) settings.findViewById(R.id.transgender);
        // The transgender note is underlined and opens its own information dialog when clicked.
        assertTrue((transgender.getPaintFlags() & android.graphics.Paint.UNDERLINE_TEXT_FLAG) != 0);
        transgender.performClick();
        ShadowAlertDialog info = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.transgender_title), info.getTitle().toString());
        assertEquals(activity.getString(R.string.transgender_msg), info.getMessage().toString());

        ((RadioGroup) settings.findViewById(R.id.sex_radios)).check(R.id.radio_female);
        // The first-run user has no weight, so closing is refused with a toast and the dialog
        // stays open, while the sex choice has already been applied.
        settings.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please enter your weight", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isShowing());
        assertEquals(User.gender.FEMALE, activity.currentUser.getSex());
    }

    @Test
    public void recreateSelectsSavedSection() {
        launch();
        // the fragments shown come back through their no-argument constructors before the section is selected again
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().currentFragment instanceof DrinkingFrag);
        // Selecting section 1 switches to MyDrinkingFrag; the second re-creation must bring back
        // both the index and that screen.
        controller.get().getActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().currentFragment instanceof MyDrinkingFrag);

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, controller.get().getActionBar().getSelectedNavigationIndex());
        assertTrue(controller.get().currentFragment instanceof MyDrinkingFrag);
    }
}
