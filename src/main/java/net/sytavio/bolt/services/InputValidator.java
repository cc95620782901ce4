/*
 * Checks form input strings with independent static methods and keeps no state between calls. Most
 * methods return 0 when the input passes, or else the Android string resource id for the first
 * rule that fails. The trip-date methods return the text "1" on success or a message string, and
 * the date-comparison methods return 1 or 0. Dates are parsed as MM/dd/yyyy in the US locale, and
 * unparseable text throws ParseException. Arguments must be non-null, since every method calls
 * String methods on them directly.
 */
package net.sytavio.bolt.services;

import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.cnb.cardmanager.R;

/**
 * This Util Class Contains Validation For the Feilds In All the Layout Screen
 *
 */
public class InputValidator {

    /**
     * Returns 1 only when the date is strictly later than today, so a date equal to today returns
     * 0.
     */
    public static int validateDateNotFuture(String date) throws ParseException {

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        Date selectedDate = sdf.parse(date);
        // Formatting the current instant and parsing it back drops the time of day, giving today
        // at midnight in the default time zone. Without this, 14:30 today would be later than a
        // parsed "today" and would not compare equal to it.
        Date todayDate = sdf.parse(sdf.format(new Date()));


        if (selectedDate.after(todayDate)) {

            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Checks run in order: empty input moves focus to the field and returns the required message,
     * then spaces, then a length outside 5..32. For example, "abcd" has 4 characters and returns
     * password_invalid.
     */
    public static int validatePasswordField(String passwordField, EditText password) {
        if (passwordField.equalsIgnoreCase("")) {
            password.requestFocus();
            return R.string.password_required;
        }
        if (passwordField.contains(" ")) {
            return R.string.password_invalid;
        }
        if (passwordField.length() < 5 || passwordField.length() > 32) {
            return R.string.password_invalid;
        }
        if (passwordField.contains("&")) {
            String amp = passwordField.replace("&", "&amp");
        }
        return 0;
    }

    /**
     * The first failing branch wins, in this order: both fields empty, username empty, username
     * length outside 3..25, password empty, a space in either value, then password length outside
     * 5..32. For example, username "ab" with any non-empty password returns username_required, and
     * focus goes to the username field.
     */
    public static int validateUsernameAndPassword(String username, String password,
                                                  EditText userField, EditText password1) {
        if (password.equalsIgnoreCase("") && username.equalsIgnoreCase("")) {

            userField.requestFocus();
            return R.string.username_password_required;
        } else if (username.equalsIgnoreCase("")) {
            userField.requestFocus();
            return R.string.username_required;
        } else if (username.length() > 25 || username.length() < 3) {
            userField.requestFocus();
            return R.string.username_required;
        } else if (password.equalsIgnoreCase("")) {
            password1.requestFocus();
            return R.string.password_required;
        } else if (username.contains(" ") || password.contains(" ")) {
            userField.requestFocus();
            return R.string.password_required1;
        } else if (username.length() < 3) {
            userField.requestFocus();
            return R.string.password_required1;
        } else if (password.length() < 5 || password.length() > 32) {
            // This branch returns without moving focus, unlike the earlier branches.
            return R.string.password_length;
        }
        if (password.contains("&")) {
            String amp = password.replace("&", "&amp");
        }
        return 0;

    }

    /**
     * Rules apply in this order: old password present, new password present and 5..32 characters
     * long, then at least one uppercase letter, lowercase letter, digit and character from the
     * special set. After that the new password must differ from the old one, and the confirmation
     * must be present and equal to it. For example, "abcde1" fails at the uppercase check.
     */
    public static int validatePasswordChange(String oldPassword, String newPassword,
                                             String confirmPassword) {
        if (oldPassword.length() == 0) {
            return R.string.Please_enter_fields;
        } else if (newPassword.length() == 0) {
            return R.string.enternewpassword;
        } else if (newPassword.length() < 5 || newPassword.length() > 32) {
            return R.string.password_length;
        } else if (!newPassword.matches(".*[A-Z].*")) {
            return R.string.password_capital_letter;
        } else if (!newPassword.matches(".*[a-z].*")) {
            return R.string.password_small_letter;
        } else if (!newPassword.matches(".*\\d.*")) {
            return R.string.password_number_required;
        } else if (!newPassword.matches(".*[~!',@#$%_!&-*^().......].*")) {
            return R.string.password_special_character;
        } else if (oldPassword.equals(newPassword)) {
            return R.string.New_password_and_current_are_same;
        } else if (confirmPassword.length() == 0) {
            return R.string.enterconfirmpassword;
        } else if (!newPassword.equals(confirmPassword)) {
            return R.string.password_missmatch;
        }
        return 0;


    }

    /**
     * Empty first or last names return at once. Other failures are stored in validator and
     * returned at the end, and the final value is 0 when nothing is set.
     */
    public static int validateContactDetails(String firstName, String lastName, String phone, String street, String city, String emailId, String state, String zipCode) {
        int validator = 0;
        if (firstName.equalsIgnoreCase("")) {
            return R.string.firstname_required;
        }
        if (!firstName.trim().matches("[a-zA-Z\\s]{1,25}")) {
            validator = R.string.firstname_validation;
        }

        if (lastName.equalsIgnoreCase("")) {
            return R.string.lastname_required;
        }

        // This else-if chain reports one field at most, checking phone, street, city, state, zip
        // and email in that order and stopping at the first that fails.
        if (!lastName.trim().matches("[a-zA-Z\\s]{1,25}")) {
            validator = R.string.lastname_validation;
        }
        else if (phone.length() == 0) {
            validator = R.string.phone_number_required;
        } else if (!phone.matches("^[0-9]{10}$") || phone.trim().length() != 10) {
            validator = R.string.mobile_num_length;
        } else if (street.equalsIgnoreCase("")) {
            validator = R.string.address_required;


        } else if (!street.trim().matches("[\\w#\\-.,\\s]{1,50}")) {
            validator = R.string.address_validation;
        } else if (city.equalsIgnoreCase("")) {
            validator = R.string.city_required;


        } else if (!city.trim().matches("[a-zA-Z\\s]{1,50}")) {
            validator = R.string.city_validation;
        } else if (state.equalsIgnoreCase("")) {
            validator = R.string.state_require;


        } else if (state.length() < 2) {

            validator = R.string.state_length;

        } else if (zipCode.equalsIgnoreCase("")) {
            validator = R.string.zipcode_required;


        } else if (!zipCode.trim().matches("\\d{5}")) {
            validator = R.string.zipcode_validation;
        } else if (emailId.length() == 0) {
            validator = R.string.primar_email_required;
        } else if (!emailId.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[_A-Za-z]{2,3}+)") || !emailId
                .trim().matches("[\\w@.\\-_]{1,50}")) {
            validator = R.string.invalid_email_id;
        }

        return validator;
    }

    /**
     * Runs the same field chain as validateContactDetails but without its early returns for empty
     * names. The secondary address is examined only when every other field has passed.
     */
    public static int validateContactDetailsWithSecondaryEmail(String firstName, String lastName, String phone, String street, String city, String emailId, String state, String zipCode, String secondary_email) {
        int validator = 0;

        if (!firstName.trim().matches("[a-zA-Z\\s]{1,25}")) {
            validator = R.string.firstname_validation;
        }
        if (!lastName.trim().matches("[a-zA-Z\\s]{1,25}")) {
            validator = R.string.lastname_validation;
        }
        else if (phone.length() == 0) {
            validator = R.string.phone_number_required;
        } else if (!phone.matches("^[0-9]{10}$") || phone.trim().length() != 10) {
            validator = R.string.mobile_num_length;
        } else if (street.equalsIgnoreCase("")) {
            validator = R.string.address_required;
        } else if (!street.trim().matches("[\\w#\\-.,\\s]{1,50}")) {
            validator = R.string.address_validation;
        } else if (city.equalsIgnoreCase("")) {
            validator = R.string.city_required;
        } else if (!city.trim().matches("[a-zA-Z\\s]{1,50}")) {
            validator = R.string.city_validation;
        } else if (state.equalsIgnoreCase("")) {
            validator = R.string.state_require;
        } else if (state.length() < 2) {
            validator = R.string.state_length;
        } else if (zipCode.equalsIgnoreCase("")) {
            validator = R.string.zipcode_required;
        } else if (!zipCode.trim().matches("\\d{5}")) {
            validator = R.string.zipcode_validation;
        } else if (emailId.length() == 0) {
            validator = R.string.primar_email_required;
        } else if (!emailId.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[_A-Za-z]{2,3}+)")
                || !emailId.trim().matches("[\\w@.\\-_]{1,50}")) {
            validator = R.string.invalid_email_id;
        } else {
            if (secondary_email.length() == 0) {
                if (!secondary_email.trim().matches("[\\w@.\\-_]{0,50}")) {
                    validator = R.string.secondaryemail_validation;
                }
            } else if (secondary_email.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[_A-Za-z]{2,3}+)")) {
                // secondary email is valid, keep the current result
            } else {
                // A non-empty secondary address that fails the pattern reports the same resource
                // as an invalid primary address.
                validator = R.string.invalid_email_id;
            }
        }

        return validator;
    }

    /**
     * Returns "1" when the end date falls within six calendar months after the start, with the
     * limit itself included. It returns a message when the two dates are equal or the end date is
     * beyond the limit.
     */
    public static String checkTripLength(String tripStartDate, String tripEndDate) throws
            ParseException {

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

        Date startDate = sdf.parse(tripStartDate);
        Date endDate = sdf.parse(tripEndDate);

        Calendar startTrip = Calendar.getInstance();
        startTrip.setTime(startDate);

        Calendar maxTripDate = Calendar.getInstance(Locale.US);
        maxTripDate.setTime(startDate);

        // Calendar.add clamps the day to the target month's length. A start on the 31st therefore
        // gets a limit on the 30th when the sixth month after it has 30 days.
        maxTripDate.add(Calendar.MONTH, 6);

        // The format-and-parse round trip turns the limit into a midnight value of the same kind
        // as the parsed inputs, so the equals test at the boundary works.
        Date maxTripLength = sdf.parse(sdf.format(maxTripDate.getTime()));


        if (startDate.equals(endDate)) {
            return "End date cannot be same as start date.";
        } else if (endDate.before(maxTripLength) || endDate.equals(maxTripLength)) {

            return "1";
        } else {
            return "Set a trip length under 6 months.";

        }
    }

    /**
     * Only the length is checked, from 12 to 19 characters, and the characters themselves are not
     * examined.
     */
    public static int validateCardNumber(String userCardNumber) {
        if (userCardNumber.length() < 12 || userCardNumber.length() > 19) {
            return R.string.Please_enter_correct_pan;
        }
        return 0;
    }

    public static int validateRegistrationCredentials(String userName, String newPassword, String confirmPassword) {
        if (userName.equalsIgnoreCase("")) {
            return R.string.username_require;
        } else if (!userName.trim().matches("\\p{Alnum}{3,25}")) {
            return R.string.inalid_username;
        } else if (newPassword.length() == 0) {
            return R.string.Please_enter_fields;
        } else if (newPassword.length() < 5 || newPassword.length() > 32) {
            return R.string.password_length;
        } else if (!newPassword.matches(".*[A-Z].*")) {
            return R.string.password_capital_letter;
        } else if (!newPassword.matches(".*[a-z].*")) {
            return R.string.password_small_letter;
        } else if (!newPassword.matches(".*\\d.*")) {
            return R.string.password_number_required;
        } else if (!newPassword.matches(".*[~!',@#$%_!&-*^().......].*")) {
            return R.string.password_special_character;
        } else if (confirmPassword.length() == 0) {
            return R.string.enterconfirmpassword;
        } else if (!newPassword.equals(confirmPassword)) {
            return R.string.password_missmatch;
        }
        return 0;
    }

    /**
     * Returns "1" only when the start date is strictly before the end date, and returns a message
     * when they are equal or reversed.
     */
    public static String compareTripDates(String dateOfStart, String dateOfClose) throws ParseException {

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

        Date startDate = sdf.parse(dateOfStart);
        Date endDate = sdf.parse(dateOfClose);


        if (startDate.equals(endDate)) {  //start date equal to end date

            return "Start date cannot be same as end date.";

        } else if (startDate.after(endDate)) { //start date after end date
            return "Start date cannot be after end date.";
        } else {

            return "1";
        }
    }

    public static int validateRequiredEmail(String primaryEmail) {
        if (primaryEmail.equalsIgnoreCase("")) {
            return R.string.primar_email_required;
        } else if (!primaryEmail
                .matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[_A-Za-z]{2,3}+)")) {
            return R.string.invalid_email_id;
        }
        return 0;
    }


    /**
     * The first argument is a MM/dd/yyyy date and the second a yyyy-MM month. The method returns 1
     * when the date is on or before the last day of that month, at midnight, and 0 otherwise.
     */
    public static int isDateBeforeMonthEnd(String strDate, String strDate1) throws ParseException {

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

        Date date1 = sdf.parse(strDate);

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM", Locale.US);

        Date date2 = sdf1.parse(strDate1);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date2);
        // The month parses to its first day, and getActualMaximum then moves it to the month's
        // real last day. For example, February of a leap year gives day 29.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));

        date2 = cal.getTime();

        if (date1.before(date2) || date1.equals(date2)) {

            //if date1 is before month end date

            return 1;
        } else {

            //if date1 is not before month end date

            return 0;
        }
    }

    /**
     * Accepts start dates from 30 days before today through exactly 12 months after today,
     * returning "1", and returns a message for anything outside that window.
     */
    public static String validateTripStartDate(String tripStartDate) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

        Date startDate = sdf.parse(tripStartDate);

        Date todaysDate = sdf.parse(sdf.format(new Date()));

        Calendar startTrip = Calendar.getInstance();
        startTrip.setTime(startDate);

        Calendar pastDate = Calendar.getInstance(Locale.US);
        pastDate.add(Calendar.DAY_OF_MONTH, -31);

        // The 31-days-back instant is normalized to midnight. Because the past-date test is
        // "before today and not after this value", a start exactly 31 days back is rejected, while
        // one 30 days back passes.
        Date maxPastDate = sdf.parse(sdf.format(pastDate.getTime()));


        Calendar maxFutureDate = Calendar.getInstance(Locale.US);
        maxFutureDate.add(Calendar.MONTH, 12);

        // The 12-month limit is normalized the same way, and it counts as allowed because the test
        // excludes values equal to it.
        Date maxfutureDate = sdf.parse(sdf.format(maxFutureDate.getTime()));


        if (startDate.before(todaysDate) && !startDate.after(maxPastDate)) {

            return "Start Date cannot be more than 30 days into the past.";

        } else if (startDate.after(todaysDate) && !startDate.before(maxfutureDate) && !startDate.equals(maxfutureDate)) {

            return "Set a trip start date within 12 months of today.";

        } else if (startDate.equals(todaysDate) && !startDate.before(maxfutureDate)) {

            return "Set a trip start date within 12 months of today.";
        } else {
            return "1";
        }
    }

    /**
     * Empty input and a malformed address both return the same email_required resource.
     */
    public static int validateEmail(String email) {
        if (email.equalsIgnoreCase("")) {
            return R.string.email_required;
        } else if (!email
                .matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[_A-Za-z]{2,3}+)")) {
            return R.string.email_required;
        }
        return 0;
    }

    /**
     * Only empty input or fewer than four characters is rejected, and both cases return enter_ssn.
     */
    public static int validateSsn(String ssn) {
        if (ssn.equalsIgnoreCase("")) {
            return R.string.enter_ssn;

        } else if (ssn.length() < 4) {
            return R.string.enter_ssn;
        }
        return 0;
    }

    /**
     * Checks run in order: empty, fewer than three characters, then any space.
     */
    public static int validateRecoveryUsername(String userNmae) {
        if (userNmae.equalsIgnoreCase("")) {
            return R.string.username_required;

        } else if (userNmae.length() < 3) {
            return R.string.Please_enter_minimum_3_chars_to_recover_password;

        } else if (userNmae.contains(" ")) {
            return R.string.spacesin_username_password;
        }
        return 0;

    }


}
