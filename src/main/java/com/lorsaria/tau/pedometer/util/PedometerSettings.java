/*
 * Keeps the pedometer's user settings in memory as one shared instance loaded from the default
 * SharedPreferences, plus number formats and unit conversions used across the app. On first run
 * the constructor picks weight and step-length units from the device locale and writes them back.
 * applySettings rereads the preferences, copies them in when anything differs, broadcasts
 * power-saving changes, and raises one-shot flags that callers clear through the consume methods.
 * serialize and importSettings turn the settings into a comma-separated string and back. An import
 * writes only the preferences and sets a flag, so the next applySettings picks the values up.
 */
package com.lorsaria.tau.pedometer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorsaria.tau.pedometer.service.AlarmReceiver;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

public class PedometerSettings
{
    /**
     * Shared static formatters, so every caller sees the same pattern and rounding mode. The
     * constructor sets HALF_EVEN rounding on three of them each time an instance is built.
     */
    public static final DecimalFormat wholeNumberFormat;
    public static DecimalFormat oneDecimalFormat;
    public static final DecimalFormat twoDigitFormat;
    public static DecimalFormat shortDecimalFormat;
    public static DecimalFormat twoDecimalFormat;
    private int age;
    /**
     * The four change flags below (core, theme, first day, import) are only raised by
     * applySettings or importSettings and lowered by the matching consume method, so each change
     * is reported once.
     */
    private boolean coreSettingsChanged;
    private int deviceLock;
    private boolean energySaving;
    private int firstDayOfWeek;
    private boolean hardwareSaving;
    private boolean highPriority;
    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a partly built object.
     */
    private static volatile PedometerSettings instance;
    private int distanceUnit;
    private int theme;
    private boolean firstDayChanged;
    private long updateFromVer23Hour;
    /**
     * Booleans for units are held the opposite way from storage: true here means kilograms or
     * meters, while the preference string "0" means the same thing.
     */
    private boolean themeChanged;
    private boolean isKg;
    private boolean isMeter;
    private int sex;
    private boolean configImported;
    private boolean sleepCorrection;
    private int sleepMaxInterval;
    private boolean sleep;
    private int sensitivity;
    private int sensitivitySaving;
    private int stepLength;
    private int weight;
    /**
     * Read only by the constructor, so getInstance or replaceInstance must run again before an
     * imported value shows up here.
     */
    private long updateFromVer23;

    static
    {
        wholeNumberFormat = new DecimalFormat("#,###");
        oneDecimalFormat = new DecimalFormat("#,##0.0");
        twoDigitFormat = new DecimalFormat("00");
        shortDecimalFormat = new DecimalFormat("#0.0");
        twoDecimalFormat = new DecimalFormat("#,##0.00");
    }

    private PedometerSettings(final Context context)
    {
        // If the runtime lacks setRoundingMode, the error is logged and construction goes on with
        // the formats' default rounding.
        try {
            PedometerSettings.oneDecimalFormat.setRoundingMode(RoundingMode.HALF_EVEN);
            PedometerSettings.shortDecimalFormat.setRoundingMode(RoundingMode.HALF_EVEN);
            PedometerSettings.twoDecimalFormat.setRoundingMode(RoundingMode.HALF_EVEN);
        }
        catch (NoSuchMethodError exc) {
            Log.e(this.getClass().getName(), "NoSuchMethodError", exc);
        }
        // Most numbers are stored as strings and parsed through CalorieCalculator.parseIntOrZero,
        // while flags and a few ints use typed getters. Each key must be written with the same
        // type it is read with here, or SharedPreferences throws ClassCastException.
        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.age = CalorieCalculator.parseIntOrZero(mPrefs.getString("age", "30"));
        this.sex = CalorieCalculator.parseIntOrZero(mPrefs.getString("sex", "1"));
        // The presence of is_kg marks that units were already chosen. Without it, any stored
        // weight is replaced by the default 70 converted to the locale's unit.
        if (mPrefs.contains("is_kg")) {
            this.weight = CalorieCalculator.parseIntOrZero(mPrefs.getString("weight", "70"));
            // isKg is true only when the stored string is exactly "0"; "1" or any other value
            // means pounds.
            this.isKg = mPrefs.getString("is_kg", "0").equals(String.valueOf(0));
        }
        else {
            // First-run path, for example a US locale gives kgToLb(70) = (int)(70 / 0.453592) =
            // (int)154.3 = 154 lb, stored with is_kg "1".
            int kgUnit;
            if (this.isMetricLocale()) {
                this.isKg = true;
                this.weight = CalorieCalculator.parseIntOrZero("70");
                kgUnit = 0;
            }
            else {
                this.isKg = false;
                this.weight = CalorieCalculator.parseIntOrZero("70");
                this.weight = kgToLb(this.weight);
                kgUnit = 1;
            }
            final SharedPreferences.Editor mEditor = mPrefs.edit();
            mEditor.putString("weight", String.valueOf(this.weight));
            mEditor.putString("is_kg", String.valueOf(kgUnit));
            // apply writes back asynchronously, but the in-memory preferences change at once, so
            // applySettings reading right after sees these keys.
            mEditor.apply();
        }
        // Same seeding for distance: a metric locale gives 70 cm and distance unit 1, others give
        // cmToInch(70) = 27 inches and unit 2.
        if (mPrefs.contains("is_meter")) {
            this.stepLength = CalorieCalculator.parseIntOrZero(mPrefs.getString("step_length", "70"));
            this.isMeter = mPrefs.getString("is_meter", "0").equals(String.valueOf(0));
            this.distanceUnit = CalorieCalculator.parseIntOrZero(mPrefs.getString("distance_unit", "1"));
        }
        else {
            int meterUnit;
            if (this.isMetricLocale()) {
                this.isMeter = true;
                this.stepLength = CalorieCalculator.parseIntOrZero("70");
                this.distanceUnit = 1;
                meterUnit = 0;
            }
            else {
                this.isMeter = false;
                this.stepLength = CalorieCalculator.parseIntOrZero("70");
                this.stepLength = cmToInch(this.stepLength);
                this.distanceUnit = 2;
                meterUnit = 1;
            }
            final SharedPreferences.Editor mEditor = mPrefs.edit();
            mEditor.putString("step_length", String.valueOf(this.stepLength));
            mEditor.putString("is_meter", String.valueOf(meterUnit));
            mEditor.putString("distance_unit", String.valueOf(this.distanceUnit));
            mEditor.apply();
        }
        this.theme = CalorieCalculator.parseIntOrZero(mPrefs.getString("theme", "1"));
        this.firstDayOfWeek = CalorieCalculator.parseIntOrZero(mPrefs.getString("first_day_week", "1"));
        this.energySaving = mPrefs.getBoolean("energy_saving", false);
        this.hardwareSaving = mPrefs.getBoolean("hardware_saving", false);
        this.sleep = mPrefs.getBoolean("sleep", false);
        this.highPriority = mPrefs.getBoolean("high_priority", true);
        this.sleepMaxInterval = mPrefs.getInt("sleep_max_interval", 20);
        this.sleepCorrection = mPrefs.getBoolean("sleep_correction", true);
        this.deviceLock = mPrefs.getInt("device_lock", 1);
        this.sensitivity = CalorieCalculator.parseIntOrZero(mPrefs.getString("sensitivity", "50"));
        this.sensitivitySaving = CalorieCalculator.parseIntOrZero(mPrefs.getString("sensitivity_saving", "50"));
        this.updateFromVer23 = mPrefs.getLong("update_from_ver23", -1L);
        this.updateFromVer23Hour = mPrefs.getLong("update_from_ver23_hour", 23L);
        // A freshly built instance, including one made by replaceInstance, starts with no pending
        // change flags.
        this.coreSettingsChanged = false;
        this.themeChanged = false;
        this.firstDayChanged = false;
        this.configImported = false;
    }

    /**
     * Casting truncates, so round trips lose ground: 70 kg becomes 154 lb, and lbToKg(154) =
     * (int)69.85 = 69 kg.
     */
    public static int kgToLb(final int kg) {
        return (int)(kg / 0.453592);
    }

    /**
     * The context is used only on the first call and is not kept; later calls return the existing
     * object whatever context they pass.
     */
    public static PedometerSettings getInstance(final Context context) {
        if (instance == null) {
            synchronized (PedometerSettings.class) {
                if (instance == null) {
                    instance = new PedometerSettings(context);
                }
            }
        }
        return instance;
    }

    public static int lbToKg(final int lb) {
        return (int)(lb * 0.453592);
    }

    /**
     * Always rebuilds from preferences, dropping any unconsumed change flags; callers still
     * holding the old object keep reading its old values.
     */
    public static void replaceInstance(final Context context) {
        synchronized (PedometerSettings.class) {
            instance = new PedometerSettings(context);
        }
    }

    /**
     * Truncates toward zero: 70 cm gives (int)27.56 = 27, and inchToCm(27) gives (int)68.58 = 68,
     * so converting back does not restore 70.
     */
    public static int cmToInch(final int cm) {
        return (int)(cm / 2.54);
    }

    /**
     * Returns a fraction without truncation, for example 1000 meters gives about 0.621 miles.
     */
    public static double metersToMiles(final int meters) {
        return meters * 0.000621371192;
    }

    /**
     * Uses a fixed factor per step and ignores stepLength, so 1000 steps always gives about 1.578
     * miles.
     */
    public static double stepsToMiles(final int steps) {
        return steps * 0.00157828283;
    }

    public static int inchToCm(final int inch) {
        return (int)(inch * 2.54);
    }

    // Metric units everywhere except the US and Canada
    private boolean isMetricLocale() {
        // Only the country part is compared with Locale.US and Locale.CANADA, so any language with
        // country US or CA counts as non-metric.
        final String country = Locale.getDefault().getCountry();
        return country == null || !country.equals(Locale.CANADA.getCountry()) && !country.equals(Locale.US.getCountry());
    }

    public int getAge() {
        return this.age;
    }

    /**
     * Rereads every key with the same defaults as the constructor, sorts differences into four
     * groups and copies all values in when any group changed. It is synchronized on the instance,
     * but the consume methods are not.
     */
    public synchronized void applySettings(final Activity parentActivity) {
        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);
        final int newAge = CalorieCalculator.parseIntOrZero(mPrefs.getString("age", "30"));
        final int newSex = CalorieCalculator.parseIntOrZero(mPrefs.getString("sex", "1"));
        final int newWeight = CalorieCalculator.parseIntOrZero(mPrefs.getString("weight", "70"));
        final boolean newIsKg = mPrefs.getString("is_kg", "0").equals(String.valueOf(0));
        final int newStepLength = CalorieCalculator.parseIntOrZero(mPrefs.getString("step_length", "70"));
        final boolean newIsMeter = mPrefs.getString("is_meter", "0").equals(String.valueOf(0));
        final int newTheme = CalorieCalculator.parseIntOrZero(mPrefs.getString("theme", "1"));
        final int newFirstDay = CalorieCalculator.parseIntOrZero(mPrefs.getString("first_day_week", "1"));
        final int newDistanceUnit = CalorieCalculator.parseIntOrZero(mPrefs.getString("distance_unit", "1"));
        final boolean newEnergySaving = mPrefs.getBoolean("energy_saving", false);
        final boolean newHardwareSaving = mPrefs.getBoolean("hardware_saving", false);
        final boolean newSleep = mPrefs.getBoolean("sleep", false);
        final boolean newSleepCorrection = mPrefs.getBoolean("sleep_correction", true);
        final int newSleepMaxInterval = mPrefs.getInt("sleep_max_interval", 20);
        final boolean newHighPriority = mPrefs.getBoolean("high_priority", true);
        final int newDeviceLock = mPrefs.getInt("device_lock", 1);
        final int newSensitivity = CalorieCalculator.parseIntOrZero(mPrefs.getString("sensitivity", "50"));
        final int newSensitivitySaving = CalorieCalculator.parseIntOrZero(mPrefs.getString("sensitivity_saving", "50"));
        // Distance unit counts as a core change together with body data and units, for example
        // flipping is_kg from "0" to "1" makes newIsKg false and sets coreChanged.
        final boolean coreChanged = newAge != this.age || newSex != this.sex || newWeight != this.weight || newIsKg != this.isKg || newStepLength != this.stepLength || newIsMeter != this.isMeter || newDistanceUnit != this.distanceUnit;
        final boolean themeChange = newTheme != this.theme;
        // Nine fields make up the saving group; a change to any one of them resends the whole
        // saving broadcast.
        final boolean savingChanged = newEnergySaving != this.energySaving || newHardwareSaving != this.hardwareSaving || newSleep != this.sleep || newSleepCorrection != this.sleepCorrection || newSleepMaxInterval != this.sleepMaxInterval || newDeviceLock != this.deviceLock || newHighPriority != this.highPriority || newSensitivity != this.sensitivity || newSensitivitySaving != this.sensitivitySaving;
        final boolean firstDayChange = newFirstDay != this.firstDayOfWeek;
        // A pending import forces entry, but when nothing differs the copy changes no field and
        // raises no flag or broadcast; configImported itself stays set until
        // consumeConfigImported.
        if (coreChanged || savingChanged || themeChange || firstDayChange || this.configImported) {
            this.age = newAge;
            this.sex = newSex;
            this.weight = newWeight;
            this.isKg = newIsKg;
            this.stepLength = newStepLength;
            this.isMeter = newIsMeter;
            this.theme = newTheme;
            this.firstDayOfWeek = newFirstDay;
            this.distanceUnit = newDistanceUnit;
            this.energySaving = newEnergySaving;
            this.hardwareSaving = newHardwareSaving;
            this.sleep = newSleep;
            this.sleepCorrection = newSleepCorrection;
            this.sleepMaxInterval = newSleepMaxInterval;
            this.deviceLock = newDeviceLock;
            this.highPriority = newHighPriority;
            this.sensitivity = newSensitivity;
            this.sensitivitySaving = newSensitivitySaving;
            // The broadcast is sent after the fields are assigned, so its extras carry the new
            // values.
            if (savingChanged) {
                this.sendSavingModeBroadcast(parentActivity);
            }
            if (coreChanged) {
                // Flags are only ever raised here, never lowered, so an unconsumed change survives
                // later calls that find nothing new.
                this.coreSettingsChanged = coreChanged;
            }
            if (themeChange) {
                this.themeChanged = themeChange;
            }
            if (firstDayChange) {
                this.firstDayChanged = firstDayChange;
            }
        }
    }

    public boolean importSettings(final int ver, final String config, final Context context) {
        boolean success = false;
        try {
            final String[] params = config.split(",");
            // Accepts exactly 23 or 26 fields; serialize produces 26, and the 26th field is never
            // read. String.split drops trailing empty fields, so empty values at the end change
            // the count and fail this check.
            if (params.length != 23 && params.length != 26) {
                return false;
            }
            // Integer.valueOf and Long.valueOf throw on bad numbers, which the catch turns into a
            // false result with nothing written.
            final int age = Integer.valueOf(params[0]);
            final int sex = Integer.valueOf(params[1]);
            final int weight = Integer.valueOf(params[2]);
            // Boolean.valueOf never throws: any text other than "true", ignoring case, reads as
            // false.
            final boolean isKg = Boolean.valueOf(params[3]);
            final int stepLength = Integer.valueOf(params[4]);
            final boolean isMeter = Boolean.valueOf(params[5]);
            final int theme = Integer.valueOf(params[6]);
            final int firstDayOfWeek = Integer.valueOf(params[7]);
            final boolean energySaving = Boolean.valueOf(params[8]);
            final boolean hardwareSaving = Boolean.valueOf(params[9]);
            final boolean sleep = Boolean.valueOf(params[10]);
            final int sleepMaxInterval = Integer.valueOf(params[11]);
            final boolean sleepCorrection = Boolean.valueOf(params[12]);
            final int deviceLock = Integer.valueOf(params[13]);
            final boolean highPriority = Boolean.valueOf(params[14]);
            final int sensitivity = Integer.valueOf(params[15]);
            final int sensitivitySaving = Integer.valueOf(params[16]);
            final long updateFromVer23 = Long.valueOf(params[17]);
            final long updateFromVer23Hour = Long.valueOf(params[18]);
            final String startTime = params[19];
            final String stopTime = params[20];
            final boolean autoStart = Boolean.valueOf(params[21]);
            final boolean autoStop = Boolean.valueOf(params[22]);
            // Start and stop times must be exactly five characters, as in "07:00"; otherwise the
            // method returns false without writing anything.
            if (startTime.length() == 5 && stopTime.length() == 5) {
                boolean finishRate = true;
                // A 23-field import keeps the current distance unit, and finishRate defaults to
                // true.
                int distanceUnit = this.distanceUnit;
                if (params.length > 23) {
                    distanceUnit = Integer.valueOf(params[23]);
                    finishRate = Boolean.valueOf(params[24]);
                }
                final SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                mEditor.putString("age", String.valueOf(age));
                mEditor.putString("sex", String.valueOf(sex));
                mEditor.putString("weight", String.valueOf(weight));
                // Booleans are written back in the stored encoding, true becoming "0" and false
                // "1", matching the reads in the constructor and applySettings.
                mEditor.putString("is_kg", String.valueOf(isKg ? 0 : 1));
                mEditor.putString("step_length", String.valueOf(stepLength));
                mEditor.putString("is_meter", String.valueOf(isMeter ? 0 : 1));
                mEditor.putString("theme", String.valueOf(theme));
                mEditor.putString("first_day_week", String.valueOf(firstDayOfWeek));
                mEditor.putBoolean("energy_saving", energySaving);
                mEditor.putBoolean("hardware_saving", hardwareSaving);
                mEditor.putBoolean("sleep", sleep);
                mEditor.putInt("sleep_max_interval", sleepMaxInterval);
                mEditor.putBoolean("sleep_correction", sleepCorrection);
                mEditor.putInt("device_lock", deviceLock);
                mEditor.putBoolean("high_priority", highPriority);
                mEditor.putString("sensitivity", String.valueOf(sensitivity));
                mEditor.putString("sensitivity_saving", String.valueOf(sensitivitySaving));
                mEditor.putLong("update_from_ver23", updateFromVer23);
                mEditor.putLong("update_from_ver23_hour", updateFromVer23Hour);
                mEditor.putString("auto_start_time", startTime);
                mEditor.putString("auto_stop_time", stopTime);
                mEditor.putBoolean("auto_start", autoStart);
                mEditor.putBoolean("auto_stop", autoStop);
                mEditor.putString("distance_unit", String.valueOf(distanceUnit));
                mEditor.putBoolean("finish_rate", finishRate);
                mEditor.putBoolean("complete_v33", true);
                mEditor.apply();
                // Alarms are reset after apply, which updates the in-memory preferences at once,
                // so code reading preferences from here on sees the imported times.
                AlarmReceiver.setAlarms(context);
                // Fields are not updated here; the flag makes the next applySettings copy the
                // imported preferences in.
                this.configImported = true;
                success = true;
            }
        }
        catch (Exception exc) {
            Log.e(this.getClass().getName(), "Exception", exc);
            success = false;
        }
        return success;
    }

    public boolean isUpdateDue(final long startTime) {
        // Strictly greater: with the default -1 any start time of zero or more returns true, and a
        // start time equal to the stored value returns false.
        return startTime > this.updateFromVer23;
    }

    public int getSex() {
        return this.sex;
    }

    public int getWeight() {
        return this.weight;
    }

    /**
     * Field order must match the indices read by importSettings. Body, unit and mode values come
     * from the in-memory fields, so preference edits not yet applied are left out. Auto start and
     * stop values and finish_rate come straight from preferences.
     */
    public String serialize(final Context context) {
        final String age = new StringBuilder().append(String.valueOf(this.age)).append(",").toString();
        final String sex = new StringBuilder().append(String.valueOf(this.sex)).append(",").toString();
        final String weight = new StringBuilder().append(String.valueOf(this.weight)).append(",").toString();
        final String isKg = new StringBuilder().append(String.valueOf(this.isKg)).append(",").toString();
        final String stepLength = new StringBuilder().append(String.valueOf(this.stepLength)).append(",").toString();
        final String isMeter = new StringBuilder().append(String.valueOf(this.isMeter)).append(",").toString();
        final String theme = new StringBuilder().append(String.valueOf(this.theme)).append(",").toString();
        final String firstDayOfWeek = new StringBuilder().append(String.valueOf(this.firstDayOfWeek)).append(",").toString();
        final String energySaving = new StringBuilder().append(String.valueOf(this.energySaving)).append(",").toString();
        final String hardwareSaving = new StringBuilder().append(String.valueOf(this.hardwareSaving)).append(",").toString();
        final String sleep = new StringBuilder().append(String.valueOf(this.sleep)).append(",").toString();
        final String sleepMaxInterval = new StringBuilder().append(String.valueOf(this.sleepMaxInterval)).append(",").toString();
        final String sleepCorrection = new StringBuilder().append(String.valueOf(this.sleepCorrection)).append(",").toString();
        final String deviceLock = new StringBuilder().append(String.valueOf(this.deviceLock)).append(",").toString();
        final String highPriority = new StringBuilder().append(String.valueOf(this.highPriority)).append(",").toString();
        final String sensitivity = new StringBuilder().append(String.valueOf(this.sensitivity)).append(",").toString();
        final String sensitivitySaving = new StringBuilder().append(String.valueOf(this.sensitivitySaving)).append(",").toString();
        final String updateFromVer23 = new StringBuilder().append(String.valueOf(this.updateFromVer23)).append(",").toString();
        final String updateFromVer23Hour = new StringBuilder().append(String.valueOf(this.updateFromVer23Hour)).append(",").toString();
        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String startTime = mPrefs.getString("auto_start_time", "07:00");
        final String stopTime = mPrefs.getString("auto_stop_time", "22:00");
        final boolean autoStart = mPrefs.getBoolean("auto_start", false);
        final boolean autoStop = mPrefs.getBoolean("auto_stop", false);
        // finish_rate defaults to false here but to true in a 23-field import, so a missing key
        // does not round-trip to the same value.
        final boolean finishRate = mPrefs.getBoolean("finish_rate", false);
        final String startTime2 = new StringBuilder().append(startTime).append(",").toString();
        final String stopTime2 = new StringBuilder().append(stopTime).append(",").toString();
        final String autoStart2 = new StringBuilder().append(String.valueOf(autoStart)).append(",").toString();
        final String autoStop2 = new StringBuilder().append(String.valueOf(autoStop)).append(",").toString();
        final String distanceUnit = new StringBuilder().append(String.valueOf(this.distanceUnit)).append(",").toString();
        final String finish_rate = new StringBuilder().append(String.valueOf(finishRate)).append(",").toString();
        // The final field has no trailing comma, giving 26 fields, for example
        // "30,1,70,true,70,true,1,1,false,...,1,false,true".
        final String complete = "true";
        return new StringBuilder().append(age).append(sex).append(weight).append(isKg).append(stepLength).append(isMeter).append(theme).append(firstDayOfWeek).append(energySaving).append(hardwareSaving).append(sleep).append(sleepMaxInterval).append(sleepCorrection).append(deviceLock).append(highPriority).append(sensitivity).append(sensitivitySaving).append(updateFromVer23).append(updateFromVer23Hour).append(startTime2).append(stopTime2).append(autoStart2).append(autoStop2).append(distanceUnit).append(finish_rate).append(complete).toString();
    }

    public boolean isKg() {
        return this.isKg;
    }

    public int getStepLength() {
        return this.stepLength;
    }

    public boolean isMeter() {
        return this.isMeter;
    }

    public int getTheme() {
        return this.theme;
    }

    public int getFirstDayOfWeek() {
        return this.firstDayOfWeek;
    }

    public boolean isDistanceUnitMetric() {
        // Only unit 1 counts as metric; the locale seeding stores 2 for the other case and any
        // other value is also reported as non-metric.
        return this.distanceUnit == 1;
    }

    public long getUpdateFromVer23() {
        return this.updateFromVer23;
    }

    public int getUpdateFromVer23Hour() {
        // The stored long is narrowed to int by the cast.
        return (int)this.updateFromVer23Hour;
    }

    /**
     * Test-and-clear: the first caller after a core change gets true, and every later caller gets
     * false until applySettings raises the flag again.
     */
    public boolean consumeCoreSettingsChanged() {
        if (this.coreSettingsChanged) {
            this.coreSettingsChanged = false;
            return true;
        }
        return false;
    }

    public boolean consumeThemeChanged() {
        if (this.themeChanged) {
            this.themeChanged = false;
            return true;
        }
        return false;
    }

    public boolean consumeFirstDayChanged() {
        if (this.firstDayChanged) {
            this.firstDayChanged = false;
            return true;
        }
        return false;
    }

    /**
     * Clearing this flag also stops applySettings from entering its update block on the import's
     * account alone.
     */
    public boolean consumeConfigImported() {
        if (this.configImported) {
            this.configImported = false;
            return true;
        }
        return false;
    }

    private void sendSavingModeBroadcast(final Activity parentActivity) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra("SAVING_MODE", this.energySaving);
        broadcastIntent.putExtra("HARDWARE_MODE", this.hardwareSaving);
        broadcastIntent.putExtra("SENSOR_SLEEP", this.sleep);
        broadcastIntent.putExtra("SENSOR_SLEEP_CORRECTION", this.sleepCorrection);
        broadcastIntent.putExtra("SENSOR_SLEEP_MAX", this.sleepMaxInterval);
        broadcastIntent.putExtra("DEVICE_LOCK", this.deviceLock);
        broadcastIntent.putExtra("HIGH_PRIORITY", this.highPriority);
        // Sends the saving-mode sensitivity while energy saving is on and the normal one
        // otherwise, for example 30 instead of 50 when sensitivity_saving is "30".
        broadcastIntent.putExtra("SENSITIVITY", this.energySaving ? this.sensitivitySaving : this.sensitivity);
        // Receivers are matched by this action string only; the intent names no target component.
        broadcastIntent.setAction("com.lorsaria.tau.pedometer.CHANGE_SAVING_MODE");
        parentActivity.sendBroadcast(broadcastIntent);
    }
}
