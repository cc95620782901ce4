/*
 * Filters keys through NumberKeyListener's accepted-character check and reports an e-mail text
 * input type, so the keyboard offers its e-mail layout.
 */
package net.sytavio.bolt.listeners;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Key listener for recipient e-mail fields: accepts only the characters an address may hold
 * (InputValidator.validateEmail): letters, digits, '_', '-', '.' and '@'.
 */
public class EmailKeyListener extends NumberKeyListener {

    /**
     * A key whose character is outside this array, such as '+' or a space, is rejected by the
     * listener.
     */
    private static final char[] ACCEPTED_CHARS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-.@".toCharArray();

    @Override
    protected char[] getAcceptedChars() {
        return ACCEPTED_CHARS;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    }
}
