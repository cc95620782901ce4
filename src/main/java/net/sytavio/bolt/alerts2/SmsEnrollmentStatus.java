/*
 * Three SMS enrollment states; Gson reads and writes each one under its own constant name.
 */
package net.sytavio.bolt.alerts2;

import com.google.gson.annotations.SerializedName;

public enum SmsEnrollmentStatus {
    @SerializedName("NOT_VERIFIED")
    NOT_VERIFIED,
    @SerializedName("VERIFIED")
    VERIFIED,
    @SerializedName("STOPPED_AFTER_VERIFIED")
    STOPPED_AFTER_VERIFIED
}
