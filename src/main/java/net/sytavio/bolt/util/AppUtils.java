package net.sytavio.bolt.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;
import java.util.Date;

import com.android.volley.DefaultRetryPolicy;

import net.cnb.cardmanager.R;

public class AppUtils {

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Every caller gets the same shared policy instance, so changing it changes the timeout for
     * all requests that use it.
     */
    public static DefaultRetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    /**
     * Volley retry policy: 250 s timeout, no retries
     */
    private static final DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
            250000,
            0,
            1f);

    /**
     * Returns first minus second as float text, for example "$10.50" and "$2.25" give "8.25". Null
     * or blank on either side gives "NA".
     */
    public static String subtractAmounts(String firstInput, String secondInput) {

        if ((firstInput == null) || (secondInput == null)) {
            return "NA";
        }

        firstInput = firstInput.trim();
        secondInput = secondInput.trim();

        if ((firstInput.isEmpty()) || (secondInput.isEmpty())) {
            return "NA";
        }

        // The "NA" checks run before the dollar signs are stripped. "NA" in the first amount gives
        // "NA"; "NA" in the second returns the first amount unchanged.
        if (firstInput.contains("NA")) {
            return "NA";
        }
        if (secondInput.contains("NA")) {
            return firstInput;
        }

        firstInput = firstInput.replace("$", "");
        secondInput = secondInput.replace("$", "");
        float firstAmt;
        float secondAmt;

        try {
            firstAmt = Float.parseFloat(firstInput);
            secondAmt = Float.parseFloat(secondInput);
        } catch (NumberFormatException ex) {
            // When either amount is unparsable, the first amount is returned without its dollar
            // signs, not as it was passed in.
            return firstInput;
        }

        // Float formatting always shows a decimal part, for example "10" minus "3" gives "7.0".
        return String.valueOf(firstAmt - secondAmt);
    }

    public static void hideKeyboard(View v, Context appContext) {

        InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        // With no input method service, nothing happens.
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Returning true consumes the long press, so the default long-press handling never runs.
     */
    public static void disableLongClick(EditText et) {
        et.setOnLongClickListener(v -> {
            return true;
        });
    }

    /**
     * Uses the same logging switch as logInfo, under the error tag.
     */
    public static void logError(String string) {
        if (AppConfig.loggingEnabled) {
            Log.e(AppConfig.errorLogTag, string);
        }
    }

    /**
     * Shows nothing when no layout inflater is available.
     */
    public static void showAlertDialog(String title, String description, Context context) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            View dialogView = inflater.inflate(R.layout.dialog_simple_alert, null);
            builder.setView(dialogView);
            final AlertDialog dialog = builder.create();
            // Back press and outside taps don't close the dialog; only the OK button does.
            dialog.setCancelable(false);

            TextView tvTitle = dialogView.findViewById(R.id.tv_title);
            tvTitle.setText(title);
            TextView tvDescription = dialogView.findViewById(R.id.tv_description);
            // Text is rendered as HTML, with clickable links, only when it contains "<br>",
            // "<br/>" or "<a>"; anything else is shown as plain text.
            if (description.contains("<br>") || description.contains("<br/>") || description.contains("<a>")) {
                tvDescription.setText(Html.fromHtml(description));
                tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                tvDescription.setText(description);
            }
            ((Button) dialogView.findViewById(R.id.btn_ok)).setOnClickListener(view -> {
                dialog.dismiss();
            });

            dialog.show();
        }
    }

    /**
     * This function checks that month and year are in a valid range.
     *
     * @param month month number, 1-12
     * @param year  full year
     * @return true if the date is within the given range and false otherwise.
     */
    private static boolean isExpiryInRange(int month, int year) {

        /**
         * If month is not within 1-12 range, return false
         */
        boolean monthValid = 1 <= month && 12 >= month;

        if (!monthValid) {
            return false;
        }

        // Uses the device clock and default time zone.
        final Calendar cal = Calendar.getInstance();
        final int yearNow = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to match the 1-12 input.
        final int monthNow = 1 + cal.get(Calendar.MONTH);
        // If the current year is Y, years Y through Y+15 pass and anything outside fails.
        final boolean yearValidUpperLimit = year <= (yearNow + 15);

        // Start by assuming both are in range
        boolean yearAndMonthInRange = yearValidUpperLimit && year >= yearNow;

        // Check that if they're in the current month and year they're
        // within range.
        if (year == yearNow) {
            // The current month itself still counts as valid.
            yearAndMonthInRange &= monthNow <= month;
        }

        return yearAndMonthInRange;
    }

    /**
     * This function checks that month and year are non-null integer strings
     * and that they are in a valid range.
     *
     * @param monthStr month number as text
     * @param yearStr  full year as text
     * @return true if both parse and are within the given range,
     * and false otherwise.
     */
    public static boolean isValidExpiry(String monthStr, String yearStr) {
        if (monthStr == null) {
            return false;
        }

        if (yearStr == null) {
            return false;
        }

        // Non-numeric text, surrounding spaces, or values beyond int range give false instead of
        // throwing.
        try {
            Integer month = Integer.parseInt(monthStr);
            Integer year = Integer.parseInt(yearStr);
            return isExpiryInRange(month, year);
        } catch (NumberFormatException n) {
            return false;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean isNetworkAvailable = false;

        // Any exception while querying is printed and reported as no network.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    isNetworkAvailable = activeNetwork.isConnected();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isNetworkAvailable;
    }

    public static boolean isNullDate(Date date) {
        return date == null;
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static void setSecureInput(final EditText editText) {
        // The flags are ORed into the existing input type, whose variation is replaced by a
        // single one. Long press is then blocked exactly as in disableLongClick.
        editText.setInputType((editText.getInputType() & ~InputType.TYPE_MASK_VARIATION)
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        editText.setOnLongClickListener(v -> {
            return true;
        });
    }

    public static void logInfo(String Message) {
        if (AppConfig.loggingEnabled) {
            logChunked(Message);
        }
    }

    /**
     * Writes a single log line, so a 5000-character message loses its last 1000 characters.
     */
    private static void logChunked(String str) {

        // Only the first 4000 characters are logged
        if (str.length() > 4000) {
            Log.i(AppConfig.logTag, str.substring(0, 4000));
        } else {
            Log.i(AppConfig.logTag, str);
        }
    }
}
