/*
 * Holds one drinker's session state in a process-wide singleton and estimates blood alcohol from
 * it. Callers reach the instance through getSharedUser, which lazily creates a blank one, or
 * loadUser, which replaces it with the object read from the app-private file "User". saveUser
 * writes the whole object back to that file by default Java serialization. calcBac turns alcOz,
 * weight, sex and the seconds since startTime into bac and a running peak, and calcGeneralColor
 * maps a BAC onto one of four colour bands. newDrinkLog accumulates standard drinks and builds a
 * log line.
 */
package edu.umich.stayintheblue;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.LocalTime;

@SuppressWarnings("DefaultFileTemplate")
public class User implements Serializable {

    /**
     * Separates the three fields of the string newDrinkLog returns: drink name, signed drink count
     * and signed standard-drink count.
     */
    public final static String LOG_SPLIT_CHAR = "#-";
    /**
     * calcSnapshot multiplies a drink count by this to get alcOz, and calcStandardNumDrinks
     * divides by it.
     */
    public final static float STANDARD_DRINK_ALC = 0.6f;


    /**
     * Files written by saveUser carry this value, so changing it makes loadUser fail on existing
     * files and fall back to a blank User.
     */
    private static final long       serialVersionUID = 1L;
    static User sharedUser;
    public enum gender {MALE, FEMALE}
    public enum color {

        /**
         * Each constant passes two colour strings to the constructor, the second being the darker
         * variant returned by getDarkerColString.
         */
        BLUE("#285e9c", "#203960"), MAIZE("#e9d31b", "#c5a924"), ORANGE("#f4a02a", "#c07e20"), RED("#b1393d", "#862427");

        color(String cs, String dcs) {
            colString = cs;
            darkerColString = dcs;
        }
        private String colString;
        private String darkerColString;

        public String getColString() {
            return colString;
        }
        public String getDarkerColString() {
            return darkerColString;
        }
    }

    /**
     * Epoch seconds; calcTime subtracts it from the current time to get elapsedTime.
     */
    private long startTime = System.currentTimeMillis()/1000;
    private int elapsedTime = 0;
    private int timeSinceLastDrink = 0;
    private int weight = 0;
    private float numDrinks = 0;
    private double alcOz = 0;
    private double currentAlcOz = 0;
    /**
     * Field initialisers run in order, so this takes currentAlcOz's value of 0.
     */
    private double lastAlcOz = currentAlcOz;
    private boolean rageInProgress = false;
    private boolean didEnterContest = false;
    private gender sex = gender.MALE;
    private double bac = 0;
    private double maxBacHolder = 0;
    private LinkedHashMap<color, Integer> overallStats = new LinkedHashMap<>();
    private LinkedHashMap<LocalTime, String> drinksHad = new LinkedHashMap<>();
    private String currentDrink = "";
    private LocalTime lastDateDrank = new LocalTime();
    /**
     * Saved with the other counters, so the total survives saveUser and loadUser.
     */
    private double numStdDrinks = 0;
    private boolean sendReminders = true;
    private float bannerPos;

    /**
     * A blank instance has sex MALE and weight 0 until the setters are called.
     */
    public static User getSharedUser() {

        if (sharedUser == null) {

            sharedUser = new User();
        }

        return sharedUser;
    }

    /**
     * Seeding every colour with 0 in enum order makes the LinkedHashMap iterate BLUE, MAIZE,
     * ORANGE, RED.
     */
    public User() {
        overallStats = new LinkedHashMap<>();
        overallStats.put(color.BLUE, 0);
        overallStats.put(color.MAIZE, 0);
        overallStats.put(color.ORANGE, 0);
        overallStats.put(color.RED, 0);
    }

    // Estimates BAC from alcohol consumed, body weight, sex and elapsed seconds
    public void calcBac() {

        calcTime();

        if (sex == gender.MALE) {
            // The subtracted term is 3E-6 per second, so an hour removes 0.0108. For example, a
            // male with alcOz 0.6 and weight 150 gets about 1129.69 / 39462.94 ≈ 0.0286 at zero
            // elapsed time. A weight of 0 makes the first term infinite, or NaN when alcOz is also
            // 0.
            bac = (alcOz*23.36*80.6)/(weight*263.08627) - elapsedTime * 2E-4*15E-3;
        }
        if (sex == gender.FEMALE) {
            bac = ((alcOz*23.36*80.6)/(weight*222.26254)) - elapsedTime * 2E-4*15E-3;
        }
        // The peak is taken before the clamp below, so it can record a value the clamp would
        // change.
        if (bac > maxBacHolder) {maxBacHolder = bac;}
        if (bac < 0) {bac = 0;}
        // This also zeroes the peak after calcSnapshot, which sets only alcOz and startTime and
        // leaves numDrinks alone.
        if (numDrinks == 0) {maxBacHolder = 0;}
    }

    public void calcSnapshot(float drinks, float hours) {

        setAlcOz(drinks * STANDARD_DRINK_ALC);
        // Back-dates startTime so that calcBac counts the given hours as already elapsed. With
        // drinks 3 and hours 2, alcOz becomes about 1.8 and elapsedTime about 7200, removing
        // 0.0216. The cast drops fractional seconds.
        setStartTime((System.currentTimeMillis()/1000) - (long) (hours * 60 * 60) );

        calcBac();
    }

    public double calcStandardNumDrinks(float drinks) {

        // STANDARD_DRINK_ALC is the float 0.6f, so currentAlcOz 0.6 returns drinks unchanged. For
        // example, drinks 2 with currentAlcOz 1.2 returns 4.0.
        return drinks * getCurrentAlcOz() / STANDARD_DRINK_ALC;
    }

    private void calcTime() {

        elapsedTime = (int)((System.currentTimeMillis()/1000) - startTime);
    }

    /**
     * After this, the next calcBac measures elapsed time from now.
     */
    public void clearTime() {
        elapsedTime = 0;
        startTime = System.currentTimeMillis() / 1000;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException {
        oos.defaultWriteObject();
    }

    /**
     * Resets only session counters. Weight, sex, overallStats, didEnterContest, sendReminders and
     * bannerPos survive.
     */
    public void clearUser() {
        clearTime();
        timeSinceLastDrink = 0;
        numDrinks = 0;
        alcOz = 0;
        currentAlcOz = 0;
        lastAlcOz = 0;
        bac = 0;
        maxBacHolder = 0;
        rageInProgress = false;
        lastDateDrank = new LocalTime();
        drinksHad = new LinkedHashMap<>();
        currentDrink = "";
        numStdDrinks = 0;
    }

    public color calcGeneralColor(double bac) {

        // Thresholds test the argument floored to two decimals, so 0.069 floors to 0.06 and gives
        // BLUE. ORANGE stops below 0.19.
        double floorBac = Math.floor(bac * 100) / 100;
        if (floorBac <= 0.06)
            return color.BLUE;

        if (floorBac > 0.06 && floorBac <= .1)
            return color.MAIZE;

        if (floorBac > .1 && floorBac < .19)
            return color.ORANGE;

        return color.RED;
    }

    public void saveUser(Context context) {
        try {
            // Exceptions are printed and swallowed, so the caller gets no signal that a save
            // failed.
            FileOutputStream fos = context.openFileOutput("User", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(this);
            os.close();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void loadUser(Context context) {
        User user = new User();
        try {
            FileInputStream fis = context.openFileInput("User");
            ObjectInputStream is = new ObjectInputStream(fis);
            // Deserialisation restores fields from the stream without running the User
            // constructor.
            user = (User) is.readObject();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        sharedUser = user;
    }

    public String newDrinkLog(float drinks) {

        // Negative drinks subtract from the total, which is clamped at zero.
        numStdDrinks += calcStandardNumDrinks(drinks);

        if (numStdDrinks < 0) {
            numStdDrinks = 0;
        }

        // With current drink "Beer", drinks 1 and currentAlcOz 0.6, this returns
        // "Beer#-+1.0#-+1.0". A negative count gets no "+", because its own minus sign follows the
        // separator. The %.1f value uses the default locale's decimal separator.
        return getCurrentDrink() + LOG_SPLIT_CHAR +
                (drinks < 0 ? "" : "+") + drinks + LOG_SPLIT_CHAR +
                ((drinks < 0 ?  "" : "+") + String.format("%.1f", calcStandardNumDrinks(drinks)));
    }

    /**
     * Uses the same two-decimal floor as calcGeneralColor, so its result falls in the band
     * calcGeneralColor would pick for it.
     */
    public double getFloorBac() {
        return  Math.floor(getBac() * 100) / 100;
    }

    public gender getSex() {
        return sex;
    }

    public void setSex(gender sex) {
        this.sex = sex;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(int elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public int getTimeSinceLastDrink() {
        return timeSinceLastDrink;
    }

    public void setTimeSinceLastDrink(int timeSinceLastDrink) {
        this.timeSinceLastDrink = timeSinceLastDrink;
    }

    public float getNumDrinks() {
        return numDrinks;
    }

    public void setNumDrinks(float numDrinks) {
        this.numDrinks = numDrinks;
    }

    public double getAlcOz() {
        return alcOz;
    }

    public void setAlcOz(double alcOz) {
        this.alcOz = alcOz;
    }

    public double getBac() {
        return bac;
    }

    public void setBac(double bac) {
        this.bac = bac;
    }

    public double getCurrentAlcOz() {
        return currentAlcOz;
    }

    public void setCurrentAlcOz(double currentAlcOz) {
        this.currentAlcOz = currentAlcOz;
    }

    public double getLastAlcOz() {
        return lastAlcOz;
    }

    public void setLastAlcOz(double lastAlcOz) {
        this.lastAlcOz = lastAlcOz;
    }

    public double getMaxBacHolder() {
        return maxBacHolder;
    }

    public void setMaxBacHolder(double maxBacHolder) {
        this.maxBacHolder = maxBacHolder;
    }

    public boolean isRageInProgress() {
        return rageInProgress;
    }

    public void setRageInProgress(boolean rageInProgress) {
        this.rageInProgress = rageInProgress;
    }

    public boolean isSendReminders() {
        return sendReminders;
    }

    public void setSendReminders(boolean sendReminders) {
        this.sendReminders = sendReminders;
    }

    public boolean isDidEnterContest() {
        return didEnterContest;
    }

    public void setDidEnterContest(boolean didEnterContest) {
        this.didEnterContest = didEnterContest;
    }

    public LocalTime getLastDateDrank() {
        return lastDateDrank;
    }

    public void setLastDateDrank(LocalTime lastDateDrank) {
        this.lastDateDrank = lastDateDrank;
    }

    public String getCurrentDrink() {
        return currentDrink;
    }

    public void setCurrentDrink(String currentDrink) {
        this.currentDrink = currentDrink;
    }

    /**
     * Returns the live map, so callers' edits change the state that saveUser writes.
     */
    public Map<color, Integer> getOverallStats() {
        return overallStats;
    }

    public void setOverAllStats(LinkedHashMap<color, Integer> overallStats) {
        this.overallStats = overallStats;
    }

    /**
     * Also live. Keys are times of day, so two drinks logged at the same LocalTime share one
     * entry, the later put replacing the earlier.
     */
    public LinkedHashMap<LocalTime, String> getDrinksHad() {
        return drinksHad;
    }

    public float getBannerPos() {
        return bannerPos;
    }

    public void setBannerPos(float bannerPos) {
        this.bannerPos = bannerPos;
    }

    public double getNumStdDrinks() {
        return numStdDrinks;
    }
}
