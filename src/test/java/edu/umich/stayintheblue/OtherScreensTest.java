/*
 * Robolectric UI tests for the screens MainActivity reaches through its action-bar navigation, its
 * options menu and its start button. Each test launches a fresh activity as a given User through
 * MainActivityTest.launchAs and inspects the fragment view or dialog that results. open drives the
 * navigation-list path, and allText flattens a screen into one string so the whole text can be
 * compared at once. closeActivity runs after every test and hands teardown to
 * MainActivityTest.close, so no activity carries over between tests.
 */
package edu.umich.stayintheblue;

import static edu.umich.stayintheblue.DrinkingSessionTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * Set by open or directly by a test, and read afterwards for currentFragment, resources and
     * the Robolectric shadow.
     */
    MainActivity activity;

    @After
    public void closeActivity() {
        MainActivityTest.close();
    }

    /**
     * The navigation item is chosen by its index, such as 1 for the my-drinking screen or 3 for
     * info. currentFragment is read only after the selection and the idle() call, and its root
     * view is returned.
     */
    View open(int section, User user) {
        activity = MainActivityTest.launchAs(user);
        activity.getActionBar().setSelectedNavigationItem(section);
        idle();
        return activity.currentFragment.getView();
    }

    /**
     * Depth-first text dump. A TextView, including any subclass such as Button, yields its text
     * plus a newline. A ViewGroup concatenates its children's dumps in child order, and any other
     * View yields an empty string. For example, a layout holding TextViews "5" and "ORANGE
     * SESSIONS" gives "5\nORANGE SESSIONS\n".
     */
    static String allText(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText().toString() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(allText(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void myDrinkingWithoutSessions() {
        View screen = open(1, new User());
        assertTrue(activity.currentFragment instanceof MyDrinkingFrag);
        // The screen must contain exactly this one line of text, so any other text view on it
        // would fail the test.
        assertEquals("YOU HAVE NOT SAVED ANY SESSIONS\n", allText(screen));
    }

    @Test
    public void myDrinkingBarsTallestFirst() {
        User user = new User();
        // The counts 1 and 5 are chosen so that both the 5:1 height ratio and the 80 threshold
        // below can be checked.
        user.getOverallStats().put(User.color.BLUE, 1);
        user.getOverallStats().put(User.color.ORANGE, 5);
        LinearLayout bars = (LinearLayout) open(1, user);

        // Two bars are expected, ordered by count: ORANGE (5) comes first as child 0 and BLUE (1)
        // comes second.
        assertEquals(2, bars.getChildCount());
        View orange = bars.getChildAt(0), blue = bars.getChildAt(1);
        assertEquals(Color.parseColor(User.color.ORANGE.getColString()), ((ColorDrawable) orange.getBackground()).getColor());
        assertEquals(Color.parseColor(User.color.BLUE.getColString()), ((ColorDrawable) blue.getBackground()).getColor());
        int perSession = blue.getLayoutParams().height;
        assertEquals(5 * perSession, orange.getLayoutParams().height);
        // Height is the count times a per-session height. One session must be at most 80 and five
        // must exceed 80, and with the text checks that follow, the taller orange bar carries a
        // label while the blue bar carries none.
        assertTrue(perSession <= 80 && 5 * perSession > 80);
        assertEquals("5\nORANGE SESSIONS\n", allText(orange));
        assertEquals("", allText(blue));
    }

    @Test
    public void infoButtonsOpenTheirPages() {
        View page = open(3, new User());
        String[] urls = activity.getResources().getStringArray(R.array.infoUrls);
        // Buttons are looked up by the id names infoButton1 to infoButton9. Button i must open
        // element i-1 of R.array.infoUrls, so the array needs at least nine entries in button
        // order.
        for (int i = 1; i <= 9; i++) {
            page.findViewById(activity.getResources().getIdentifier("infoButton" + i, "id", activity.getPackageName()))
                    .performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the intent started by its own click.
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(urls[i - 1], open.getDataString());
        }
    }

    @Test
    public void toDoLoadsItsPageWithProgress() {
        View screen = open(4, new User());
        WebView web = (WebView) screen.findViewById(R.id.toDoA2Webview);
        ProgressBar bar = (ProgressBar) screen.findViewById(R.id.toDoA2Progress);
        assertEquals("https://www.uhs.umich.edu/fun", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Progress is fed straight into the WebChromeClient that the fragment installed. The bar
        // follows the value and stays visible at 60.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 60);
        assertEquals(60, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        // At 100 the bar becomes INVISIBLE rather than GONE, so it still keeps its space in the
        // layout.
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    /**
     * Checks only the title of the latest AlertDialog after the click, not its message or buttons.
     */
    void clickAndExpectDialog(View button, String title) {
        button.performClick();
        idle();
        assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void helpPagesDemoButtonsAndBack() {
        activity = MainActivityTest.launchAs(new User());
        // The help item is checked only after startButton is clicked. onCreateOptionsMenu is
        // called on a RoboMenu so that its items can be inspected directly.
        activity.findViewById(R.id.startButton).performClick();
        idle();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.helpButton).isVisible());

        shadowOf(activity).clickMenuItem(R.id.helpButton);
        idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager_info);
        assertEquals(2, pager.getAdapter().getCount());
        // Page 2 is taken as the parent of plusButton_info, so the demo buttons are looked up
        // within that page rather than across the whole pager.
        View page2 = (View) pager.findViewById(R.id.plusButton_info).getParent();
        clickAndExpectDialog(page2.findViewById(R.id.plusButton_info), "Neat!");
        clickAndExpectDialog(page2.findViewById(R.id.plusPointFiveButton_info), "Neat!");
        clickAndExpectDialog(page2.findViewById(R.id.stopButton_info), "Far out!");
        clickAndExpectDialog(page2.findViewById(R.id.readDisclaimerView_info), "Disclaimer");

        // Back is tested from both pages, from page 2 here and from the pager's first child after
        // help is reopened. Each time R.id.container must hold a DrinkingFrag afterwards.
        page2.findViewById(R.id.backButton).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DrinkingFrag);

        shadowOf(activity).clickMenuItem(R.id.helpButton);
        idle();
        pager = (ViewPager) activity.findViewById(R.id.viewPager_info);
        pager.getChildAt(0).findViewById(R.id.backButton).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DrinkingFrag);
    }

    @Test
    public void infoMenuItemExplainsUnits() {
        activity = MainActivityTest.launchAs(new User());
        // The message must equal the string resource menu_info_msg exactly.
        shadowOf(activity).clickMenuItem(R.id.infoButton);
        assertEquals(activity.getString(R.string.menu_info_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
