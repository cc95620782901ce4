/*
 * Filters keys through NumberKeyListener's accepted-character check, allowing only ASCII letters
 * and digits.
 */
package net.sytavio.bolt.listeners;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Key listener for username fields: accepts only letters and digits, the characters a username
 * may hold (InputValidator.validateRegistrationCredentials).
 */
public class InputKeyListener extends NumberKeyListener {

    private static final char[] ACCEPTED_CHARS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

    @Override
    protected char[] getAcceptedChars() {
        return ACCEPTED_CHARS;
    }

    @Override
    public int getInputType() {
        // NO_SUGGESTIONS asks the keyboard not to offer word completions while the user types.
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    }
}
