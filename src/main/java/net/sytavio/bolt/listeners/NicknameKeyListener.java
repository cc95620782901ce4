/*
 * Filters keys through NumberKeyListener's accepted-character check and asks for a text keyboard
 * that capitalises words.
 */
package net.sytavio.bolt.listeners;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Key listener for recipient nickname fields: letters, digits, space and . ' - _ only. No
 * brackets, since the recipient label is "nickname (Active)" and the delete screen cuts the
 * nickname at the first '('.
 */
public class NicknameKeyListener extends NumberKeyListener {

    private static final char[] ACCEPTED_CHARS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .'-_".toCharArray();

    @Override
    protected char[] getAcceptedChars() {
        return ACCEPTED_CHARS;
    }

    @Override
    public int getInputType() {
        // CAP_WORDS only asks the keyboard to capitalise each word's first letter; lower case
        // stays in the accepted set.
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
    }
}
