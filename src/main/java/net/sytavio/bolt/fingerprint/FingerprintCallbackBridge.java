/*
 * Adapts the platform BiometricPrompt callback to FingerprintListener, forwarding error, failure,
 * help and success one to one after the superclass handler runs.
 */
package net.sytavio.bolt.fingerprint;

import android.hardware.biometrics.BiometricPrompt;

public class FingerprintCallbackBridge extends BiometricPrompt.AuthenticationCallback {

    private FingerprintListener   listener;

    /**
     * Package-private, so it is built only from within this package; the listener must be non-null
     * or every callback throws.
     */
    FingerprintCallbackBridge(FingerprintListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        listener.onError(errorCode, errString);
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        listener.onFailed();
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        super.onAuthenticationHelp(helpCode, helpString);
        listener.onHelp(helpCode, helpString);
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        listener.onSucceeded();
    }

}
