/*
 * Holds app-wide settings as static fields: feature flags, question counts, countdown length and
 * override value arrays. Every field except NUMBER_QUESTIONS_BY_DIFFICULTY is non-final and can be
 * reassigned at runtime.
 */
package com.aldazo.quemquersermilionario.lib.utils;

public class Constants {

    public static boolean CHEATER_MODE = false;
    public static boolean CHEATER_MODE_INFINITE_LIFELINES = false;
    public static boolean CHEATER_MODE_ANSWER = false;

    public static boolean FORCE_5S_AD_CHECKBOX = false;

    public static int NUMBER_QUESTIONS = 15;
    public static int NUMBER_QUESTIONS_MAX = 15;
    /**
     * Computed once when the class loads: 15 / 5 = 3. Changing NUMBER_QUESTIONS later does not
     * update it.
     */
    public static final int NUMBER_QUESTIONS_BY_DIFFICULTY = NUMBER_QUESTIONS/5;

    /**
     * 20 seconds expressed in milliseconds.
     */
    public static long DURATION_COUNTDOWN_TIME = 20 *  1000L;

    public static boolean CP_OVERRIDE = false;
    public static Long[] CP_OVERRIDE_VALUES = {10L, 20L, 40L};

    public static boolean RA_OVERRIDE = false;
    public static Long[] RA_OVERRIDE_VALUES = {5L, 15L, 30L};

}
