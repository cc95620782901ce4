/*
 * Persists login state, user flags and splash data in private SharedPreferences through static
 * helpers that share lazily opened handles held in AppConfig. Most calls use the login file
 * ("BOLT$_USER_DATA"), while the fingerprint registration and splash values go to two separate
 * files with their own cached handles. Each helper opens its file on first use, so callers need no
 * setup order beyond passing a usable Context. Flags are stored as strings, and only the exact
 * value "1" reads back as enabled.
 */
package net.sytavio.bolt.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import net.sytavio.bolt.util.AppConfig;
import net.sytavio.bolt.util.AppUtils;

public class CachePrefs {

    /**
     * Empties only the login file; the fingerprint-register and splash files are left as they are.
     * commit() writes synchronously, so the values are gone once this returns.
     */
    @SuppressLint("ApplySharedPref")
    public static void clearAll(Context context) {
        if (AppConfig.loginPrefs == null)
            AppConfig.loginPrefs = context.getSharedPreferences("BOLT$_USER_DATA", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = AppConfig.loginPrefs.edit();
        editor.clear();
        editor.commit();
    }

    public static void saveFingerprint(String fingerprint, Context context) {
        if (AppConfig.loginPrefs == null)
            AppConfig.loginPrefs = context.getSharedPreferences("BOLT$_USER_DATA", Context.MODE_PRIVATE);

        // A null fingerprint writes nothing, which leaves any earlier stored value in place.
        if (fingerprint != null) {
            SharedPreferences.Editor editor = AppConfig.loginPrefs.edit();
            editor.putString("BOLT$_FINGERPRINT", fingerprint);
            editor.apply();
            editor.commit();
        }

        // Logs the stored value even when nothing was written, so a null argument logs the
        // previous value or an empty string.
        AppUtils.logInfo("CACHE-FINGERPRINT : " + AppConfig.loginPrefs.getString("BOLT$_FINGERPRINT", ""));
    }

    /**
     * Each argument is applied separately: a null username or password skips only that key, and
     * the other is still written, all in one editor.
     */
    public static void saveCredentials(String username, String password, Context context){
        if (AppConfig.loginPrefs == null)
            AppConfig.loginPrefs = context.getSharedPreferences("BOLT$_USER_DATA", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = AppConfig.loginPrefs.edit();

        if (username != null)
            editor.putString("BOLT$_USERNAME", username);

        if (password != null)
            editor.putString("BOLT$_PASSWORD", password);

        editor.apply();
        editor.commit();
    }

    public static void saveQuickBalance(String quickBalance, Context context) {
        if (AppConfig.loginPrefs == null)
            AppConfig.loginPrefs = context.getSharedPreferences("BOLT$_USER_DATA", Context.MODE_PRIVATE);

        if (quickBalance != null) {
            SharedPreferences.Editor editor = AppConfig.loginPrefs.edit();
            editor.putString("BOLT$_QUICK_BALANCE", quickBalance);
            editor.apply();
            editor.commit();
        }

        AppUtils.logInfo("CACHE-QUICK BALANCE : " + AppConfig.loginPrefs.getString("BOLT$_QUICK_BALANCE", ""));
    }

    public static boolean isQuickBalanceEnabled(Context context) {
        if (AppConfig.loginPrefs == null)
            AppConfig.loginPrefs = context.getSharedPreferences("BOLT$_USER_DATA", Context.MODE_PRIVATE);

        String quickBalance = AppConfig.loginPrefs.getString("BOLT$_QUICK_BALANCE", "");

        // A missing key defaults to "", so the result is true only for exactly "1": "1" gives
        // true, while "0", "yes" or an absent key give false.
        if (!quickBalance.equals(""))
            return quickBalance.equals("1");

        return false;
    }

    public static void saveRememberMe(String quickBalance, Context context) {
        if (AppConfig.loginPrefs == null)
            AppConfig.loginPrefs = context.getSharedPreferences("BOLT$_USER_DATA", Context.MODE_PRIVATE);

        if (quickBalance != null) {
            SharedPreferences.Editor editor = AppConfig.loginPrefs.edit();
            editor.putString("BOLT$_REMEMBER_ME", quickBalance);
            editor.apply();
            editor.commit();
        }

        AppUtils.logInfo("CACHE-REMEMBER ME : " + AppConfig.loginPrefs.getString("BOLT$_REMEMBER_ME", ""));
    }

    public static boolean isRememberMeEnabled(Context context) {
        if (AppConfig.loginPrefs == null)
            AppConfig.loginPrefs = context.getSharedPreferences("BOLT$_USER_DATA", Context.MODE_PRIVATE);

        String rememberMe = AppConfig.loginPrefs.getString("BOLT$_REMEMBER_ME", "");

        // Same rule as the quick-balance flag: only a stored "1" counts as enabled.
        if (!rememberMe.equals(""))
            return rememberMe.equals("1");

        return false;
    }

    /**
     * Writes to the separate fingerprint file through AppConfig.sessionPrefs, so clearAll never
     * removes this value.
     */
    public static void saveFingerprintRegister(String fingerprint, Context context) {
        if (AppConfig.sessionPrefs == null)
            AppConfig.sessionPrefs = context.getSharedPreferences("BOLT$_USER_FINGERPRINT_DATA", Context.MODE_PRIVATE);

        if (fingerprint != null) {
            SharedPreferences.Editor editor = AppConfig.sessionPrefs.edit();
            editor.putString("BOLT$_FINGERPRINT_REGISTER", fingerprint);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Stored in its own splash file through AppConfig.appPrefs, outside the set that clearAll
     * resets.
     */
    public static void saveUserSplash(String userSplash, Context context) {
        if (AppConfig.appPrefs == null)
            AppConfig.appPrefs = context.getSharedPreferences("BOLT$_USER_SPLASH_DATA", Context.MODE_PRIVATE);

        if (userSplash != null) {
            SharedPreferences.Editor editor = AppConfig.appPrefs.edit();
            editor.putString("BOLT$_USER_SPLASH", userSplash);
            editor.apply();
            editor.commit();
        }
    }

}
