// Test replacement of the bank's mobile API: device registration, password change and temporary
// password, and online enrolment (card eligibility, card verification, user creation).
package mobileapi;

import java.util.regex.Pattern;

import static mobileapi.Call.el;

/**
 * Operations of registering a device, changing or resetting a password and enrolling a new
 * user. A card verified for device registration registers the session's device for its user; a
 * card verified for enrolment may then be given to a new user, created by RegisterUser on the
 * same device.
 */
public class RegistrationOperations {

    /** The new password breaks the bank's password rules (code chosen by this replacement). */
    static final String PASSWORD_REJECTED = "4023";
    /** The username is taken or not allowed (code chosen by this replacement). */
    static final String USERNAME_REJECTED = "4024";
    /** RegisterUser for a card or bank account not verified on this device (code chosen by this replacement). */
    static final String CARD_NOT_VERIFIED = "4025";

    private static final Pattern PASSWORD_RULES = Pattern.compile("(?=.*[A-Z])(?=.*[a-z])(?=.*\\d)\\S{5,32}");

    static void register(MobileApiServer server) {
        server.add("GetUserCardList", Operation.Access.SESSION, RegistrationOperations::userCardList);
        server.add("AddDeviceVerifyCardPlastics", Operation.Access.SESSION, call -> verifyDevice(call, "2"));
        server.add("AddDeviceVerifyCardPin", Operation.Access.SESSION, call -> verifyDevice(call, "1"));
        server.add("ChangePassword", Operation.Access.SESSION, RegistrationOperations::changePassword);
        server.add("SendTemporaryPassword", Operation.Access.NONE, RegistrationOperations::sendTemporaryPassword);
        server.add("SendUsername", Operation.Access.NONE, RegistrationOperations::sendUsername);
        server.add("GetCardEligibility", Operation.Access.NONE, RegistrationOperations::cardEligibility);
        server.add("VerifyCardPin", Operation.Access.NONE, call -> verifyEnrolment(call, "1", "x_pan", "x_expiration_date"));
        server.add("VerifyCardPlastics", Operation.Access.NONE, call -> verifyEnrolment(call, "2", "x_pan", "x_expiration_date"));
        server.add("verifyCardReceiveOnly", Operation.Access.NONE, call -> verifyEnrolment(call, "0", "pan", "expirationDate"));
        server.add("RegisterUser", Operation.Access.NONE, RegistrationOperations::registerUser);
    }

    /** The session user's cards as DeviceRegister1B reads them: x_details{cardLite{x_pan, x_mobile_enrollment_code}*}. */
    static void userCardList(Call call) {
        StringBuilder xml = new StringBuilder("<x_details>");
        for (Bank.Card card : call.bank().cardsOf(call.user())) {
            xml.append("<cardLite>").append(el("x_pan", card.pan))
                    .append(el("x_mobile_enrollment_code", card.enrollmentCode)).append("</cardLite>");
        }
        call.ok(xml.append("</x_details>").toString());
    }

    /**
     * Registers the session's device for its user once one of the user's cards (x_pan,
     * x_expiration_date YYYY-MM) passes the check its enrolment code asks for: x_callback_number
     * for code "1", x_last4ssn for code "2".
     */
    static void verifyDevice(Call call, String enrollmentCode) {
        Bank.Card card = call.bank().card(call.field("x_pan"));
        if (card == null || !call.user().username.equals(card.owner) || !card.expiry.equals(call.field("x_expiration_date"))) {
            call.fail(AddCardOperations.CARD_NOT_FOUND, "The card number or expiration date is not valid. Please check and try again.");
        } else if (checkCard(call, card, enrollmentCode)) {
            if (!call.user().devices.contains(call.session().deviceId)) {
                call.user().devices.add(call.session().deviceId);
            }
            call.ok("");
        }
    }

    /**
     * Operation chosen by this replacement (the app's code names none): {@code urn:ChangePassword}
     * with x_username, x_old_password and x_new_password. The current password must match, the
     * new one must differ from it and keep the rules (5 to 32 characters without spaces, an
     * upper-case and a lower-case letter and a digit); it is stored and a pending must-change
     * cleared.
     */
    static void changePassword(Call call) {
        Bank.User user = call.user();
        String newPassword = call.field("x_new_password");
        if (!user.password.equals(call.field("x_old_password"))) {
            call.fail(Call.INVALID_CREDENTIALS, "The current password is not correct.");
        } else if (!PASSWORD_RULES.matcher(newPassword).matches() || newPassword.equals(user.password)) {
            call.fail(PASSWORD_REJECTED, "The new password must differ from the current one and have 5 to 32 characters with an upper-case letter, a lower-case letter and a digit.");
        } else {
            user.password = newPassword;
            user.mustChangePassword = false;
            call.ok("");
        }
    }

    /**
     * Sets a temporary password for x_username, "sent" to the user as the code issued under
     * "username/temporaryPassword"; the next sign-in must change it.
     */
    static void sendTemporaryPassword(Call call) {
        Bank.User user = call.bank().user(call.field("x_username"));
        if (user == null) {
            call.fail(Call.INVALID_CREDENTIALS, "We could not find a user with this username.");
            return;
        }
        user.password = call.bank().issueCode(user.username + "/temporaryPassword", 8);
        user.mustChangePassword = true;
        call.ok("");
    }

    /**
     * Operation chosen by this replacement (the app's code names none), sent by the app's
     * UsernameRecovery1: {@code urn:SendUsername} with x_email_address. The username of the user
     * whose e-mail on file is that address (ignoring case) is "sent" there, kept under
     * "address/username"; an unknown address is refused.
     */
    static void sendUsername(Call call) {
        String address = call.field("x_email_address");
        for (Bank.User user : call.bank().users) {
            if (user.email.equalsIgnoreCase(address)) {
                call.bank().issuedCodes.put(address + "/username", user.username);
                call.ok("");
                return;
            }
        }
        call.fail(Call.INVALID_CREDENTIALS, "We could not find a user with this e-mail address.");
    }

    /**
     * Whether the card (x_pan, x_expiration_date) may be enrolled, as UserRegister1 reads it:
     * x_aggregator_id, x_mobile_enrollment_code, x_pan and x_bin. An outdated
     * x_application_version answers 4002 "message|store url" as sign-in does.
     */
    static void cardEligibility(Call call) {
        if (AuthOperations.compareVersions(call.field("x_application_version"), call.bank().minimumAppVersion) < 0) {
            String message = "A newer version of the app is required. Please update to continue.";
            call.reply(false, Call.APP_UPDATE_REQUIRED, message,
                    message + "|https://play.google.com/store/apps/details?id=net.cnb.cardmanager", "");
            return;
        }
        Bank.Card card = enrollable(call, call.field("x_pan"), call.field("x_expiration_date"));
        if (card != null) {
            call.ok(el("x_aggregator_id", card.aggregatorId) + el("x_mobile_enrollment_code", card.enrollmentCode)
                    + el("x_pan", card.pan) + el("x_bin", card.pan.substring(0, 6)));
        }
    }

    /**
     * Verifies an enrollable card by what its enrolment code asks for ("0" here: a receive-only
     * card, nothing more) and records it as verified on the request's device.
     */
    static void verifyEnrolment(Call call, String enrollmentCode, String panTag, String expiryTag) {
        Bank.Card card = enrollable(call, call.field(panTag), call.field(expiryTag));
        if (card != null && checkCard(call, card, enrollmentCode)) {
            call.bank().enrolments.put(card.pan, call.deviceId());
            call.ok("");
        }
    }

    /**
     * User creation, chosen by this replacement (the app's code names none): {@code urn:RegisterUser}
     * with x_username, x_password and either the card verified on this device (x_pan,
     * x_expiration_date) with the accepted x_terms_version of its program, or a bank account
     * (x_account_type, x_account_use, x_routing_number, x_account_number) that AddAchAccountVerify
     * accepted on this device and that still passes SettingsOperations' checks. The new user owns
     * the card, or holds the account (named after its routing number's bank) as receive account,
     * has this device registered and can sign in.
     */
    static void registerUser(Call call) {
        Bank bank = call.bank();
        String username = call.field("x_username"), password = call.field("x_password");
        Bank.Card card = bank.card(call.field("x_pan"));
        if (!username.matches("\\p{Alnum}{3,25}") || bank.user(username) != null) {
            call.fail(USERNAME_REJECTED, "This username is not available. Please choose another one.");
        } else if (!PASSWORD_RULES.matcher(password).matches()) {
            call.fail(PASSWORD_REJECTED, "The password must have 5 to 32 characters with an upper-case letter, a lower-case letter and a digit.");
        } else if (!call.has("x_routing_number") && (card == null || card.owner != null
                || !card.expiry.equals(call.field("x_expiration_date")) || !call.deviceId().equals(bank.enrolments.get(card.pan)))) {
            call.fail(CARD_NOT_VERIFIED, "Please verify your card before creating your username.");
        } else if (card != null && !bank.aggregator(card.aggregatorId).termsVersion.equals(call.field("x_terms_version"))) {
            call.fail(Call.REFUSED, "The terms and conditions have changed. Please review them again.");
        } else if (card == null && !call.deviceId().equals(bank.enrolments.get(SettingsOperations.enrolmentKey(call)))) {
            call.fail(CARD_NOT_VERIFIED, "Please verify your bank account before creating your username.");
        } else if (card != null || !SettingsOperations.refused(call, null, null)) { // refused answers a refusal itself
            Bank.User user = new Bank.User();
            user.username = username;
            user.password = password;
            user.devices.add(call.deviceId());
            for (String preference : new String[]{"quickBalance", "fingerprint", "rememberUsername"}) {
                user.preferences.put(preference, "0");
            }
            if (card != null) {
                card.owner = username;
                user.termsAccepted.put(card.aggregatorId, call.field("x_terms_version"));
                bank.enrolments.remove(card.pan);
            } else {
                Bank.AchAccount ach = new Bank.AchAccount();
                ach.id = bank.nextId("A");
                SettingsOperations.store(call, ach);
                user.achAccounts.add(ach);
                user.receiveAccount = ach.accountNumber;
                bank.enrolments.remove(SettingsOperations.enrolmentKey(call));
            }
            bank.users.add(user);
            call.ok(el("x_username", username));
        }
    }

    /** True when the card has this enrolment code and the request carries its callback number or SSN digits; otherwise answers the call. */
    private static boolean checkCard(Call call, Bank.Card card, String enrollmentCode) {
        boolean receiveOnly = !card.enrollmentCode.equals("1") && !card.enrollmentCode.equals("2");
        if (!(enrollmentCode.equals("0") ? receiveOnly : card.enrollmentCode.equals(enrollmentCode))) {
            call.fail(Call.REFUSED, "This card cannot be verified this way.");
            return false;
        }
        if (enrollmentCode.equals("1") && !call.field("x_callback_number").equals(card.callbackNumber)) {
            call.fail(AddCardOperations.VERIFICATION_FAILED, "The callback number does not match our records for this card.");
            return false;
        }
        if (enrollmentCode.equals("2") && !call.field("x_last4ssn").equals(card.last4Ssn)) {
            call.fail(AddCardOperations.VERIFICATION_FAILED, "The last four digits of the SSN do not match our records for this card.");
            return false;
        }
        return true;
    }

    /** The card if it may be enrolled by a new user; otherwise answers the call and returns null. */
    private static Bank.Card enrollable(Call call, String pan, String expiry) {
        Bank.Card card = call.bank().card(pan);
        if (!pan.matches("\\d{12,19}") || card == null || !card.expiry.equals(expiry)) {
            call.fail(AddCardOperations.CARD_NOT_FOUND, "The card number or expiration date is not valid. Please check and try again.");
            return null;
        }
        if (card.owner != null) {
            call.fail(AddCardOperations.CARD_ALREADY_ADDED, "This card is already enrolled. Please sign in, or reset your password.");
            return null;
        }
        if (card.blockStatus.equals("BLOCKED") || card.p2pEligibilityCode.equals("0")) {
            call.fail(AddCardOperations.CARD_NOT_ELIGIBLE, "This card is not eligible for enrolment. You can enrol with a bank account instead.");
            return null;
        }
        return card;
    }
}
