/*
 * Writes prompt texts straight into the inherited FingerprintAuth fields, and each setter returns
 * this for chaining.
 */
package net.sytavio.bolt.fingerprint.dialog;

import android.content.Context;

import net.sytavio.bolt.fingerprint.FingerprintAuth;

/**
 * Fills the texts of a FingerprintAuth prompt; build() returns it, ready for authenticate.
 */
public class FingerprintDialogBuilder extends FingerprintAuth {

    public FingerprintDialogBuilder(Context context) {
        this.context = context;
    }

    public FingerprintDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public FingerprintDialogBuilder setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public FingerprintDialogBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public FingerprintDialogBuilder setNegativeButtonText(String buttonText) {
        this.buttonText = buttonText;
        return this;
    }

    /**
     * Returns the same object, not a copy, so setters called after build() still change the
     * returned prompt; texts never set keep FingerprintAuth's own values.
     */
    public FingerprintAuth build() {
        return this;
    }
}
