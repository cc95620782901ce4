/*
 * Holds app-wide static settings: shared preference handles, a config version, the logging switch
 * and log tags that AppUtils reads, and two account enums.
 */
package net.sytavio.bolt.util;

import android.content.SharedPreferences;

public class AppConfig {

    public static SharedPreferences appPrefs;

    public static SharedPreferences loginPrefs;

    public static SharedPreferences sessionPrefs;

    public static int configVersion = 9;

    static boolean loggingEnabled = true;

    static String logTag = "BOLT$ : ";

    static String errorLogTag = "BOLT$ ERROR : ";

    public enum AccountKind {Savings, Checking}

    public enum AccountCategory {Personal, Business}
}
