/*
 * Estimates walking calories and distance from a step count and the user's age, sex, weight and
 * step length, read through PedometerSettings. getCalories converts pounds to kilograms and inches
 * to centimetres. It then calls calculateBaseCalories when the duration is zero and
 * calculateCalories otherwise. Both scale their result by the age-and-sex factor from
 * getAgeFactor. calculateCalories turns milliseconds into hours and takes an intensity factor from
 * getSpeedFactor.
 */
package com.lorsaria.tau.pedometer.util;

import android.content.Context;

import java.math.BigDecimal;

/**
 * 歩幅、カロリー計算
 */
public class CalorieCalculator {

    /**
     * 年代別の係数
     */
    private static final float[] maleAgeFactors = {1.00f, 0.96f, 0.94f, 0.92f, 0.91f};
    /**
     * This table is used when the user is not male. Both tables are indexed by age band 0 to 4.
     */
    private static final float[] femaleAgeFactors = {0.95f, 0.87f, 0.85f, 0.84f, 0.84f};

    /**
     * 年代による係数
     */
    private static float getAgeFactor(int age, boolean male) {
        // Age bands: under 30 is index 0, each decade up to 59 adds one, and 60 or older is 4; a
        // negative age also lands in band 0. Example: a 45-year-old male gets index 2 and factor
        // 0.94.
        int index;
        if (age < 30) {
            index = 0;
        } else if ((30 <= age) && (age < 40)) {
            index = 1;
        } else if ((40 <= age) && (age < 50)) {
            index = 2;
        } else if ((50 <= age) && (age < 60)) {
            index = 3;
        } else {
            index = 4;
        }
        return male ? maleAgeFactors[index] : femaleAgeFactors[index];
    }

    /**
     * 歩行速度に応じた係数を返す
     */
    public static float getSpeedFactor(long stepCount, int stepLength, float hours) {
        if (hours <= 0) {
            return 2.5f;
        }

        // The long product is truncated by the division by 100 before it is divided by hours, so
        // with a step length in centimetres the speed is in metres per hour. Example: 70 × 6000 /
        // 100 = 4200 over one hour falls in the 4800 band and returns 3.3.
        float speed = stepLength * stepCount / 100 / hours;
        if (speed <= 3200) {
            return 2.5f;
        } else if (speed <= 4000) {
            return 3f;
        } else if (speed <= 4800) {
            return 3.3f;
        } else if (speed <= 5600) {
            return 3.8f;
        } else if (speed <= 6400) {
            return 5.0f;
        } else if (speed <= 8000) {
            return 8.0f;
        } else {
            // 上限
            return 8.0f;
        }
    }

    /**
     * 計測時間がない場合の消費カロリー
     */
    public static float calculateBaseCalories(long stepCount, int age, boolean male, float weightKg) {
        // Uses steps only, with 6000 steps as the base. Example: 60 kg and 6000 steps give 1.05 ×
        // 60 × 3.2 = 201.6 before the age factor.
        float baseFactor = 1.05f * weightKg * 3.2f * stepCount / 6000;
        return baseFactor * getAgeFactor(age, male);
    }

    public static float calculateCalories(long stepCount, int age, boolean male, float weightKg, int stepLength, long durationMs) {
        float hours = durationMs / 60f / 60000; // 時間を計算
        float speedFactor = getSpeedFactor(stepCount, stepLength, hours);
        // Example: one hour at factor 3.3 for 60 kg gives 3.3 × 63 = 207.9 before the age factor.
        float calories = hours * (speedFactor * (1.05f * weightKg));
        return calories * getAgeFactor(age, male);
    }

    public static float getSpeed(Context context, long stepCount, long durationMs) {
        if (durationMs > 0) {
            PedometerSettings settings = PedometerSettings.getInstance(context);
            float hours = durationMs / 60f / 60000; // 時間を計算
            if (settings.isDistanceUnitMetric()) {
                return stepCount / 1000f / hours;
            } else {
                return stepCount / 100f / hours;
            }
        } else {
            return 0.0f;
        }
    }

    public static long getDistance(Context context, long totalSteps) {
        long result = 0;
        // isMeter gives the unit of the stored step length and isDistanceUnitMetric the unit of
        // the result. Zero or negative steps give 0.
        if (totalSteps > 0) {
            PedometerSettings settings = PedometerSettings.getInstance(context);
            boolean isSi = settings.isMeter();
            boolean isMetric = settings.isDistanceUnitMetric();
            int stepLength = settings.getStepLength();
            if (isSi) {
                if (isMetric) {
                    // Integer division truncates: a 70 cm step over 1234 steps gives 86380 / 100 =
                    // 863.
                    result = stepLength * totalSteps / 100;
                } else {
                    result = (long) (PedometerSettings.metersToMiles(stepLength) * totalSteps);
                }
            } else {
                if (isMetric) {
                    result = PedometerSettings.inchToCm(stepLength)
                            * totalSteps / 100;
                } else {
                    result = (long) (PedometerSettings.stepsToMiles(stepLength) * totalSteps);
                }
            }
        }
        return result;
    }

    public static int parseIntOrZero(String str) {
        // Null or empty text gives 0. Any other non-numeric text, including text with surrounding
        // spaces, makes Integer.parseInt throw NumberFormatException.
        if (str != null && !"".equals(str)) {
            return Integer.parseInt(str);
        } else {
            return 0;
        }
    }

    /**
     * カロリー消費を計算する。小数第1位に四捨五入
     */
    public static float getCalories(Context context, long totalStep, long durationMs) {
        if (totalStep <= 0) {
            return 0;
        }
        PedometerSettings settings = PedometerSettings.getInstance(context);
        int age = settings.getAge();
        // Only sex value 1 uses the male table.
        boolean male = settings.getSex() == 1;
        boolean isKg = settings.isKg();
        int weight = settings.getWeight();
        if (!isKg) {
            weight = PedometerSettings.lbToKg(weight);
        }

        boolean isMeter = settings.isMeter();
        int stepLength = settings.getStepLength();
        if (!isMeter) {
            stepLength = PedometerSettings.inchToCm(stepLength);
        }
        // Only a duration of exactly zero selects the step-only estimate.
        float result = durationMs == 0 ? calculateBaseCalories(totalStep, age, male, weight) : calculateCalories(totalStep, age, male, weight, stepLength, durationMs);
        // BigDecimal keeps the float's exact binary value, and HALF_UP to one decimal turns 207.94
        // into 207.9 and 201.66 into 201.7.
        BigDecimal bd = new BigDecimal(result);
        return bd.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
    }
}
