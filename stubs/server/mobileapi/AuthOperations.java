// Test replacement of the bank's mobile API: sign-in, sign-out, card and ACH list, quick balance
// and user profile.
package mobileapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static mobileapi.Call.el;

/** Operations of sign-in and the signed-in user's overview. */
public class AuthOperations {

    static final String DEVICE_NOT_REGISTERED_MESSAGE =
            "This device is not registered. Please register this device to continue.";
    static final String PASSWORD_CHANGE_MESSAGE =
            "Your password has expired. Please change your password to continue.";

    static void register(MobileApiServer server) {
        server.add("Login", Operation.Access.NONE, AuthOperations::login);
        server.add("Logout", Operation.Access.SESSION, AuthOperations::logout);
        server.add("GetUserCardsAndACHAccounts", Operation.Access.SIGNED_IN, AuthOperations::cardsAndAchAccounts);
        server.add("GetQuickBalance", Operation.Access.NONE, AuthOperations::quickBalance);
        server.add("GetUserProfile", Operation.Access.SIGNED_IN, AuthOperations::userProfile);
    }

    /**
     * Sign-in. The app's code does not name this operation or its password field, so this
     * replacement chose them and the app's Login sends the same: {@code urn:Login} with input
     * element {@code userdetails} holding {@code x_username}, {@code x_password},
     * {@code x_application_version} and the {@code <device>} block (its {@code deviceId} is the
     * device). Answers, in this order of checks:
     * wrong username or password: 0 / 4001;
     * x_application_version below the bank's minimum: 0 / 4002 "message|store url";
     * device not in the user's registered devices: 0 / 4010 (code chosen by this replacement),
     * with a session so device registration can follow;
     * password change required: 0 / 4021, with a session so the change can follow;
     * otherwise 1 with a new session (SessionHeader and PHPSESSID cookie).
     */
    static void login(Call call) {
        Bank.User user = call.bank().user(call.field("x_username"));
        if (user == null || !user.password.equals(call.field("x_password"))) {
            call.fail(Call.INVALID_CREDENTIALS, "Invalid username or password.");
            return;
        }
        if (compareVersions(call.field("x_application_version"), call.bank().minimumAppVersion) < 0) {
            String message = "A newer version of the app is required. Please update to continue.";
            call.reply(false, Call.APP_UPDATE_REQUIRED, message,
                    message + "|https://play.google.com/store/apps/details?id=net.cnb.cardmanager", "");
            return;
        }
        call.startSession(user);
        if (!user.devices.contains(call.deviceId())) {
            call.fail(Call.DEVICE_NOT_REGISTERED, DEVICE_NOT_REGISTERED_MESSAGE);
        } else if (user.mustChangePassword) {
            call.fail(Call.PASSWORD_CHANGE_REQUIRED, PASSWORD_CHANGE_MESSAGE);
        } else {
            call.ok(el("x_username", user.username));
        }
    }

    /** Ends the session. */
    static void logout(Call call) {
        call.endSession();
        call.ok("");
    }

    /**
     * The user's cards grouped by aggregator and ACH accounts, in the shape
     * SessionManager.parseCardAndAchList reads: x_details{aggregators*, achAccounts*,
     * esignRequired, x_aggregator_id, x_terms_required, lastCardTransactionSuccess}.
     */
    static void cardsAndAchAccounts(Call call) {
        Bank bank = call.bank();
        Bank.User user = call.user();
        List<Bank.Card> cards = bank.cardsOf(user);
        StringBuilder xml = new StringBuilder("<x_details>");
        String termsAggregator = null;
        for (Map.Entry<String, List<Bank.Card>> group : byAggregator(cards).entrySet()) {
            Bank.Aggregator aggregator = bank.aggregator(group.getKey());
            boolean termsPending = false;
            StringBuilder details = new StringBuilder();
            for (Bank.Card card : group.getValue()) {
                termsPending |= bank.termsPending(user, card);
                // blockStatus, p2pEligibilityCode and p2pDefaultReceiveCode must precede x_pan,
                // and x_inquiry_result must come last (parseCardInquiries).
                details.append("<x_card_inquiry_details>")
                        .append(el("x_expiration_date", card.expiry))
                        .append(el("x_mobile_enrollment_code", card.enrollmentCode))
                        .append(el("blockStatus", card.blockStatus))
                        .append(el("p2pEligibilityCode", card.p2pEligibilityCode))
                        .append(el("p2pDefaultReceiveCode", card.pan.equals(user.receiveAccount) ? "1" : "0"))
                        .append(el("x_pan", card.pan))
                        .append(inquiryResult(card))
                        .append("</x_card_inquiry_details>");
            }
            if (termsPending && termsAggregator == null) {
                termsAggregator = aggregator.id;
            }
            xml.append("<aggregators>")
                    .append(el("x_aggregator_id", aggregator.id))
                    .append(el("x_aggregator_name", aggregator.name))
                    .append(el("x_terms_required", termsPending))
                    .append(details)
                    .append("</aggregators>");
        }
        for (Bank.AchAccount ach : user.achAccounts) {
            xml.append("<achAccounts>")
                    .append(el("x_account_type", ach.accountType))
                    .append(el("x_account_use", ach.accountUse))
                    .append(el("x_routing_number", ach.routingNumber))
                    .append(el("x_account_number", ach.accountNumber))
                    .append(el("x_default_receive_account", ach.accountNumber.equals(user.receiveAccount) ? "1" : "0"))
                    .append(el("x_account_bank_name", ach.bankName))
                    .append("</achAccounts>");
        }
        xml.append(el("esignRequired", user.esignPending));
        if (!cards.isEmpty()) {
            // The aggregator whose terms the user must accept, else the first card's.
            xml.append(el("x_aggregator_id", termsAggregator != null ? termsAggregator : cards.get(0).aggregatorId));
        }
        xml.append(el("x_terms_required", termsAggregator != null))
                .append(el("lastCardTransactionSuccess", user.lastCardTransactionSuccess))
                .append("</x_details>");
        call.ok(xml.toString());
    }

    /**
     * Balances without a password, for a saved username on a registered device whose login
     * preferences have quick balance on. Reply as QuickBalance reads it: one x_quick_balance per
     * aggregator{x_aggregator_name, x_aggregator_id, x_card_inquiry_details*{x_pan, blockStatus,
     * x_inquiry_result}}. Quick balance off: 0 / 4030 (code chosen by this replacement).
     */
    static void quickBalance(Call call) {
        Bank bank = call.bank();
        Bank.User user = bank.user(call.field("x_username"));
        if (user == null) {
            call.fail(Call.INVALID_CREDENTIALS, "Invalid username.");
            return;
        }
        if (!user.devices.contains(call.deviceId())) {
            call.fail(Call.DEVICE_NOT_REGISTERED, DEVICE_NOT_REGISTERED_MESSAGE);
            return;
        }
        if (!user.preference("quickBalance")) {
            call.fail(Call.QUICK_BALANCE_OFF, "Quick Balance is turned off. Please sign in and enable it in Login Preferences.");
            return;
        }
        StringBuilder xml = new StringBuilder();
        for (Map.Entry<String, List<Bank.Card>> group : byAggregator(bank.cardsOf(user)).entrySet()) {
            Bank.Aggregator aggregator = bank.aggregator(group.getKey());
            xml.append("<x_quick_balance>")
                    .append(el("x_aggregator_name", aggregator.name))
                    .append(el("x_aggregator_id", aggregator.id));
            for (Bank.Card card : group.getValue()) {
                xml.append("<x_card_inquiry_details>")
                        .append(el("x_pan", card.pan))
                        .append(el("blockStatus", card.blockStatus))
                        .append(inquiryResult(card))
                        .append("</x_card_inquiry_details>");
            }
            xml.append("</x_quick_balance>");
        }
        call.ok(xml.toString());
    }

    /** The signed-in user's profile fields as NavigationMenu reads them. */
    static void userProfile(Call call) {
        Bank.User u = call.user();
        call.ok(el("x_username", u.username)
                + el("x_first_name", u.firstName)
                + el("x_middle_initial", u.middleInitial)
                + el("x_last_name", u.lastName)
                + el("x_email_address", u.email)
                + el("x_secondary_email", u.secondaryEmail)
                + el("x_phone", u.phone)
                + el("x_address", u.address)
                + el("x_city", u.city)
                + el("x_state", u.state)
                + el("x_zipcode", u.zip));
    }

    /** x_inquiry_result: the balances with their sign, as the bank sends them (none for receive-only cards), and the account type. */
    static String inquiryResult(Bank.Card card) {
        StringBuilder xml = new StringBuilder("<x_inquiry_result>");
        if (card.ledgerBalance != null) {
            xml.append(el("x_ledger_balance", "+" + card.ledgerBalance));
        }
        if (card.availableBalance != null) {
            xml.append(el("x_available_balance", "+" + card.availableBalance));
        }
        return xml.append(el("x_account_type", card.accountType)).append("</x_inquiry_result>").toString();
    }

    /** Cards grouped by aggregator id, groups and cards in data-file order. */
    static Map<String, List<Bank.Card>> byAggregator(List<Bank.Card> cards) {
        Map<String, List<Bank.Card>> groups = new LinkedHashMap<>();
        for (Bank.Card card : cards) {
            groups.computeIfAbsent(card.aggregatorId, k -> new ArrayList<>()).add(card);
        }
        return groups;
    }

    /** Compares dotted version numbers ("1.10" > "1.9"); an unreadable part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? number(pa[i]) : 0, y = i < pb.length ? number(pb[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
