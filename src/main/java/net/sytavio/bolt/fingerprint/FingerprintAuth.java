/*
 * Runs a fingerprint check that is bound to a keystore key and shows a bottom-sheet dialog while
 * the sensor listens. Each authenticate call creates an AES key that needs user authentication,
 * builds a CBC/PKCS7 cipher on that key and passes it to FingerprintManagerCompat as a
 * CryptoObject. Sensor callbacks update the dialog's status line and are forwarded to the caller's
 * FingerprintListener, and a success also closes the dialog. The text fields and context are not
 * set in this class, so they must be assigned before authenticate is called.
 */
package net.sytavio.bolt.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.util.AppUtils;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuth  {
    /**
     * Generated once when the class loads, so every instance and every authenticate call in the
     * same process uses this one alias.
     */
    private static final String keyAlias = UUID.randomUUID().toString();

    /**
     * The four text fields are copied into the dialog in showDialog, and a null simply leaves that
     * view with null text.
     */
    protected String title;
    protected String subtitle;
    protected String description;
    protected String buttonText;

    /**
     * Must be non-null before authenticate, because it is used for the fingerprint manager, the
     * dialog and the failure string.
     */
    protected Context context;

    /**
     * Stays null until showDialog runs, which is why every dialog access first checks for null.
     */
    private FingerprintDialog dialog;

    private KeyStore keyStore;
    private Cipher cipher;

    private void dismissDialog() {
        if (dialog != null) dialog.dismiss();
    }

    private void showStatus(String hint) {
        if (dialog != null) dialog.setStatusText(hint);
    }

    // Generates an AES key in the Android keystore that requires user authentication.
    private void initKeyStore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded, with a null parameter, before keys can
            // be generated or read.
            keyStore.load(null);

            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // Failures here are rethrown unchecked, so authenticate fails with an exception and
            // not with a listener callback.
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();

        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException
                | InvalidAlgorithmParameterException | CertificateException | IOException exception) {
            throw new RuntimeException("Failed to generate key", exception);
        }
    }

    private void showDialog(FingerprintListener listener) {
        dialog = new FingerprintDialog(context, listener);
        dialog.setTitleText(title);
        dialog.setSubtitleText(subtitle);
        dialog.setDescriptionText(description);
        dialog.setButtonText(buttonText);
        dialog.show();
    }

    // Inits the cipher with the keystore key; returns false if the key was invalidated.
    private boolean initCipher() {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            keyStore.load(null);
            // Reads back the key created in initKeyStore under the shared alias, so initKeyStore
            // must run first.
            SecretKey key = (SecretKey) keyStore.getKey(keyAlias, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Setup order matters: key generation, then cipher setup, then the sensor request, then the
     * dialog. If initCipher returns false, nothing is shown and the listener gets no callback at
     * all.
     */
    public void authenticate(final FingerprintListener listener) {
        initKeyStore();
        boolean initializedCipher = initCipher();
        if (initializedCipher) {
            FingerprintManagerCompat.CryptoObject cryptoObject = new FingerprintManagerCompat.CryptoObject(cipher);

            // Flags are 0 and the CancellationSignal is created inline and not stored, so this
            // class cannot cancel the request.
            FingerprintManagerCompat.from(context)
                    .authenticate(cryptoObject, 0,
                            new CancellationSignal(),
                            new FingerprintManagerCompat.AuthenticationCallback() {
                                @Override
                                public void onAuthenticationError(int errorCode, CharSequence errString) {
                                    super.onAuthenticationError(errorCode, errString);
                                    showStatus(String.valueOf(errString));
                                    listener.onError(errorCode, errString);
                                }

                                @Override
                                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                                    super.onAuthenticationHelp(helpCode, helpString);
                                    showStatus(String.valueOf(helpString));
                                    listener.onHelp(helpCode, helpString);
                                }

                                @Override
                                public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                                    super.onAuthenticationSucceeded(result);
                                    try {
                                        // Dismisses only a dialog that is showing, and any
                                        // exception from the dismiss is logged so that onSucceeded
                                        // still reaches the listener.
                                        if (dialog != null) {
                                            if (dialog.isShowing()) dismissDialog();
                                        }
                                    } catch (Exception e) {
                                        AppUtils.logInfo("Exception while authenticating fingerprint.");
                                    }

                                    listener.onSucceeded();
                                }

                                @Override
                                public void onAuthenticationFailed() {
                                    super.onAuthenticationFailed();
                                    // A fingerprint that was read but not recognised shows a fixed
                                    // resource string, while the error and help callbacks show the
                                    // text supplied by the system.
                                    showStatus(context.getString(R.string.biometric_failed));
                                    listener.onFailed();
                                }
                            },null);
            // The dialog is created after listening starts; a callback that arrives earlier only
            // skips the status update, because showStatus checks for null.
            showDialog(listener);
        }
    }

}
