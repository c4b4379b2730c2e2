/*
 * Keeps per-day step counts and app flags in one private SharedPreferences file, with each value
 * read and written by a getter/setter pair. Step counts are stored under "s_" plus the ISO date,
 * so addSteps reads the current count and writes back the sum, and stepsRange adds those per-day
 * values up to the current date. Writes go through apply(), which updates the in-memory values at
 * once and saves to disk in the background.
 */
package cz.evdanex;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Ukládá denní počty kroků a nastavení aplikace do SharedPreferences.
 */
public class Store {

    /** Výchozí délka kroku v metrech (~70 cm). */
    public static final float DEFAULT_STEP = 0.7f;

    private static final String PREFS = "evdanex";
    private static final DateTimeFormatter FMT = DateTimeFormatter.ISO_LOCAL_DATE;

    private final SharedPreferences prefs;

    public Store(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static LocalDate today() {
        return LocalDate.now();
    }

    private static String key(LocalDate day) {
        // ISO_LOCAL_DATE gives a year-month-day string, so each calendar day maps to exactly one
        // key.
        return day.format(FMT);
    }

    // --- kroky po dnech ---

    public int steps(LocalDate day) {
        // Days that have no stored value count as 0.
        return prefs.getInt("s_" + key(day), 0);
    }

    public void addSteps(LocalDate day, int n) {
        // Zero or negative increments are dropped, so a day's count only grows.
        if (n <= 0) return;
        // Adds to the existing count, e.g. 120 stored plus n = 30 writes 150.
        prefs.edit().putInt("s_" + key(day), steps(day) + n).apply();
    }

    public int stepsToday() {
        return steps(today());
    }

    public int stepsRange(LocalDate from) {
        int sum = 0;
        LocalDate end = today();
        // Both from and today are included; if from is after today the loop never runs and the
        // result is 0.
        for (LocalDate d = from; !d.isAfter(end); d = d.plusDays(1)) sum += steps(d);
        return sum;
    }

    // --- senzor a nastavení ---

    /** Poslední uložená surová hodnota senzoru; -1 = zatím žádná. */
    public float lastRaw() {
        return prefs.getFloat("last_raw", -1f);
    }

    public void setLastRaw(float v) {
        prefs.edit().putFloat("last_raw", v).apply();
    }

    public float stepLength() {
        return prefs.getFloat("step_len", DEFAULT_STEP);
    }

    public void setStepLength(float len) {
        prefs.edit().putFloat("step_len", len).apply();
    }

    public float km(int steps) {
        // Converts metres to kilometres, e.g. 1000 steps at the default 0.7 m gives 0.7 km.
        return steps * stepLength() / 1000f;
    }

    public boolean running() {
        return prefs.getBoolean("running", false);
    }

    public void setRunning(boolean v) {
        prefs.edit().putBoolean("running", v).apply();
    }

    public boolean setupDone() {
        return prefs.getBoolean("setup_done", false);
    }

    public void setSetupDone(boolean v) {
        prefs.edit().putBoolean("setup_done", v).apply();
    }

    public boolean batteryAsked() {
        return prefs.getBoolean("battery_asked", false);
    }

    public void setBatteryAsked(boolean v) {
        prefs.edit().putBoolean("battery_asked", v).apply();
    }

    public boolean needsMigration13() {
        // Inverted flag: returns true until finishMigration13 has stored "migr13".
        return !prefs.getBoolean("migr13", false);
    }

    public void finishMigration13() {
        prefs.edit().putBoolean("migr13", true).apply();
    }

    // --- kalibrace ---

    /** Zda právě probíhá kalibrace. */
    public boolean calibRunning() {
        return prefs.getBoolean("calib_running", false);
    }

    public void setCalibRunning(boolean v) {
        prefs.edit().putBoolean("calib_running", v).apply();
    }

    /** Výchozí hodnota uložená na začátku kalibrace; -1 = nenastaveno. */
    public float calibStart() {
        return prefs.getFloat("calib_start", -1f);
    }

    public void setCalibStart(float v) {
        prefs.edit().putFloat("calib_start", v).apply();
    }

}
