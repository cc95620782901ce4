/*
 * Receives authentication outcomes; the shown callers invoke only onSucceeded, onError, onHelp and
 * onFailed.
 */
package net.sytavio.bolt.fingerprint;

public interface FingerprintListener {

    void onSucceeded();
    void onCancelled();
    void onError(int errorCode, CharSequence errorString);
    void onHelp(int helpCode, CharSequence helpString);
    void onRetry();
    void onTimeout();
    void onFailed();
    void onLockout();
    void onStatus(String status);
    void onReset();

}
