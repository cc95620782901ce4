/*
 * Static checks for fingerprint support: Android version thresholds, whether fingerprint hardware
 * exists, whether any fingerprint is enrolled, and whether USE_FINGERPRINT is granted. Each
 * fingerprint check creates a new FingerprintManagerCompat from the given context.
 */
package net.sytavio.bolt.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

/**
 * Silences lint about fingerprint calls that need a permission. hasFingerprintPermission is the
 * runtime check for that permission.
 */
@SuppressLint("MissingPermission")
public class BiometricUtils {

    public static boolean isPieOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
    }

    /**
     * The compat wrapper reports false where the platform offers no fingerprint manager.
     */
    public static boolean isFingerprintHardwareDetected(Context context) {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        return fingerprintManager.isHardwareDetected();
    }

    public static boolean isMarshmallowOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    public static boolean hasEnrolledFingerprints(Context context) {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        return fingerprintManager.hasEnrolledFingerprints();
    }

    public static boolean hasFingerprintPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
    }
}
