// Test replacement of the bank's mobile API: the about, help and privacy pages, feedback, login
// preferences and the user profile update with its verification code.
package mobileapi;

import static mobileapi.Call.el;

/** Operations of the drawer's information, feedback, preferences and profile screens. */
public class InfoOperations {

    /** Wrong or missing verification code (chosen by this replacement). */
    static final String WRONG_CODE = "4012";
    /** A field the bank does not accept (chosen by this replacement). */
    static final String INVALID_INPUT = "4013";

    static void register(MobileApiServer server) {
        server.add("GetAbout", Operation.Access.SIGNED_IN, call -> page(call, "about"));
        server.add("GetHelp", Operation.Access.SIGNED_IN, call -> page(call, "help"));
        server.add("GetPrivacyPolicy", Operation.Access.SIGNED_IN, call -> page(call, "privacypolicy"));
        server.add("AddFeedBack", Operation.Access.SIGNED_IN, InfoOperations::addFeedback);
        server.add("AddLoginPreferences", Operation.Access.SIGNED_IN, InfoOperations::addLoginPreferences);
        server.add("SendProfileOtp", Operation.Access.SIGNED_IN, InfoOperations::sendProfileOtp);
        server.add("UpdateUserProfile", Operation.Access.SIGNED_IN, InfoOperations::updateUserProfile);
    }

    /** The address of a page this replacement serves in x_text, and its version. */
    static void page(Call call, String name) {
        call.ok(el("x_text", call.server().pageUrl(name)) + el("x_version", "1.0"));
    }

    /** Stores x_feedBack_description for the user; blank text is refused. */
    static void addFeedback(Call call) {
        String text = call.field("x_feedBack_description");
        if (text.isEmpty()) {
            call.fail(INVALID_INPUT, "Please provide feedback.");
            return;
        }
        call.user().feedback.add(text);
        call.ok("");
    }

    /**
     * Stores the three flags ("0"/"1") as the user's login preferences. Quick balance and
     * fingerprint sign-in need the username remembered on the device.
     */
    static void addLoginPreferences(Call call) {
        String quickBalance = call.field("x_quick_balance_flag"), fingerprint = call.field("x_fingerprint_flag"),
                remember = call.field("x_remember_username_flag");
        for (String flag : new String[]{quickBalance, fingerprint, remember}) {
            if (!flag.equals("0") && !flag.equals("1")) {
                call.fail(INVALID_INPUT, "Login preferences must be on or off.");
                return;
            }
        }
        if (remember.equals("0") && (quickBalance.equals("1") || fingerprint.equals("1"))) {
            call.fail(INVALID_INPUT, "Quick Balance and fingerprint login need Remember Username.");
            return;
        }
        call.user().preferences.put("quickBalance", quickBalance);
        call.user().preferences.put("fingerprint", fingerprint);
        call.user().preferences.put("rememberUsername", remember);
        call.ok("");
    }

    /**
     * The request before the profile's verification step. The app's code does not name it, so
     * the app's UserProfileFragment and this replacement chose SendProfileOtp (x_username). The
     * 6-digit code goes to the phone on file; tests read it as issuedCode("USER/profileOtp").
     */
    static void sendProfileOtp(Call call) {
        call.bank().issueCode(call.user().username + "/profileOtp", 6);
        call.ok("");
    }

    /**
     * Checks mobileOTP against the code SendProfileOtp issued (used once), checks the fields as
     * the profile screen does, and changes the profile; the next GetUserProfile shows it.
     */
    static void updateUserProfile(Call call) {
        Bank.User u = call.user();
        String key = u.username + "/profileOtp";
        String code = call.bank().issuedCode(key);
        if (code == null || !code.equals(call.field("mobileOTP"))) {
            call.fail(WRONG_CODE, "The verification code is not valid. Please check the code and try again.");
            return;
        }
        String email = call.field("x_email_address"), secondary = call.field("x_secondary_email");
        String emailPattern = "[\\w.-]+@[\\w-]+(\\.[\\w-]+)+";
        if (call.field("x_first_name").isEmpty() || call.field("x_last_name").isEmpty()
                || !call.field("x_phone").matches("\\d{10}") || !call.field("x_zipcode").matches("\\d{5}")
                || !email.matches(emailPattern) || !(secondary.isEmpty() || secondary.matches(emailPattern))) {
            call.fail(INVALID_INPUT, "Please check your profile details.");
            return;
        }
        call.bank().issuedCodes.remove(key);
        u.firstName = call.field("x_first_name");
        u.middleInitial = call.field("x_middle_initial");
        u.lastName = call.field("x_last_name");
        u.phone = call.field("x_phone");
        u.address = call.field("x_address");
        u.city = call.field("x_city");
        u.state = call.field("x_state");
        u.zip = call.field("x_zipcode");
        u.email = email;
        u.secondaryEmail = secondary;
        call.ok("");
    }
}
