/*
 * Robolectric tests of User's arithmetic and persistence. They cover the BAC formula built from
 * sex, weight, alcohol ounces and elapsed time, the snapshot that back-dates a session, the colour
 * band for a BAC value, the drink-log string format, and saving and reloading through the
 * application Context. drinker builds a User with one drink started a given number of seconds
 * before now and runs calcBac, so each BAC check reads a freshly computed value.
 */
package edu.umich.stayintheblue;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

    static User drinker(User.gender sex, int weight, double alcOz, long secondsAgo) {
        User u = new User();
        u.setSex(sex);
        u.setWeight(weight);
        u.setNumDrinks(1);
        u.setAlcOz(alcOz);
        // The start time is in whole epoch seconds, so secondsAgo shifts it directly.
        u.setStartTime(System.currentTimeMillis() / 1000 - secondsAgo);
        u.calcBac();
        return u;
    }

    @Test
    public void bacDependsOnSexWeightAndTime() {
        double male = drinker(User.gender.MALE, 160, 0.6, 0).getBac();
        // Expected BAC is alcOz × 23.36 × 80.6 / (weight × k), with k 263.08627 for MALE and
        // 222.26254 for FEMALE. For 0.6 oz at 160 lb male this is about 0.0268, and doubling the
        // weight halves it.
        assertEquals(0.6 * 23.36 * 80.6 / (160 * 263.08627), male, 1e-5);
        assertEquals(0.6 * 23.36 * 80.6 / (160 * 222.26254), drinker(User.gender.FEMALE, 160, 0.6, 0).getBac(), 1e-5);
        assertEquals(male / 2, drinker(User.gender.MALE, 320, 0.6, 0).getBac(), 1e-5);

        User later = drinker(User.gender.MALE, 160, 1.8, 3600);
        // Three times the alcohol, started one hour ago, gives 3 × male minus 0.0108. The snapshot
        // test below expects 0.0216 after two hours.
        assertEquals(3 * male - 0.0108, later.getBac(), 1e-5);
        assertEquals(later.getBac(), later.getMaxBacHolder(), 0);

        // Five hours would remove about 0.054, which is more than the roughly 0.0268 reached, so
        // BAC is expected to stop at 0 rather than go negative.
        User sober = drinker(User.gender.MALE, 160, 0.6, 5 * 3600);
        assertEquals(0, sober.getBac(), 0);
        // With the drink count set to zero, recalculating must reset the max BAC holder to 0.
        sober.setNumDrinks(0);
        sober.calcBac();
        assertEquals(0, sober.getMaxBacHolder(), 0);
    }

    @Test
    public void snapshotMovesTheStartBack() {
        User u = new User();
        u.setWeight(160);
        // Three drinks give 1.8 oz, or 0.6 oz each, and two hours move the start back 7200
        // seconds, which costs 0.0216 of BAC.
        u.calcSnapshot(3, 2);
        assertEquals(1.8, u.getAlcOz(), 1e-6);
        assertEquals(7200, u.getElapsedTime(), 1);
        assertEquals(1.8 * 23.36 * 80.6 / (160 * 263.08627) - 0.0216, u.getBac(), 1e-5);
    }

    @Test
    public void colourBandsAndTheirEdges() {
        User u = new User();
        // The edges pinned here are: below 0.07 is BLUE, 0.07 up to at least 0.10 is MAIZE, 0.11
        // up to below 0.19 is ORANGE, and 0.19 or more is RED. Values between 0.10 and 0.11 are
        // not tested.
        assertEquals(User.color.BLUE, u.calcGeneralColor(0.06));
        assertEquals(User.color.BLUE, u.calcGeneralColor(0.069));
        assertEquals(User.color.MAIZE, u.calcGeneralColor(0.07));
        assertEquals(User.color.MAIZE, u.calcGeneralColor(0.10));
        assertEquals(User.color.ORANGE, u.calcGeneralColor(0.11));
        assertEquals(User.color.ORANGE, u.calcGeneralColor(0.189));
        assertEquals(User.color.RED, u.calcGeneralColor(0.19));
        // the band is that of the value passed in (the peak at the end of a session), not the current BAC
        assertEquals(0, u.getBac(), 0);
        assertEquals(User.color.RED, u.calcGeneralColor(0.25));
    }

    @Test
    public void drinkLogEntries() {
        User u = new User();
        u.setCurrentDrink("Beer");
        u.setCurrentAlcOz(0.6);
        // Each entry is the drink name, then "#-" with the signed count, written twice with the
        // sign always shown. The running total goes 2, then 1, then -1, yet 0 is expected, so the
        // total must not drop below zero.
        assertEquals("Beer#-+2.0#-+2.0", u.newDrinkLog(2));
        assertEquals(2.0, u.getNumStdDrinks(), 1e-6);
        assertEquals("Beer#--1.0#--1.0", u.newDrinkLog(-1));
        assertEquals("Beer#--2.0#--2.0", u.newDrinkLog(-2));
        assertEquals(0, u.getNumStdDrinks(), 0);

        u.setCurrentDrink("Long Island iced tea");
        u.setCurrentAlcOz(1.2);
        // For half of a 1.2 oz drink the third field is 1.0, twice the count, while for the 0.6 oz
        // beer it equals the count.
        assertEquals("Long Island iced tea#-+0.5#-+1.0", u.newDrinkLog(0.5f));
    }

    @Test
    public void saveAndLoad() {
        Context context = RuntimeEnvironment.getApplication();
        // Loading before anything has been saved must still give a shared user, with weight 0.
        User.loadUser(context);
        assertEquals(0, User.getSharedUser().getWeight());

        User u = new User();
        u.setWeight(130);
        u.setSex(User.gender.FEMALE);
        u.setRageInProgress(true);
        u.setCurrentDrink("Wine");
        u.getOverallStats().put(User.color.RED, 2);
        u.getDrinksHad().put(new org.joda.time.LocalTime(21, 30), "Wine#-+1.0#-+1.0");
        u.saveUser(context);

        User.loadUser(context);
        User loaded = User.getSharedUser();
        // The loaded user is a new instance, and its weight, sex, in-progress flag, drink, colour
        // stats and drinksHad map must all equal what was saved.
        assertNotSame(u, loaded);
        assertEquals(130, loaded.getWeight());
        assertEquals(User.gender.FEMALE, loaded.getSex());
        assertTrue(loaded.isRageInProgress());
        assertEquals("Wine", loaded.getCurrentDrink());
        assertEquals(Integer.valueOf(2), loaded.getOverallStats().get(User.color.RED));
        assertEquals(u.getDrinksHad(), loaded.getDrinksHad());
    }
}
