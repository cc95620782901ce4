// Test replacement of the bank's mobile API: adding a card to the signed-in user (eligibility
// check, then verification by callback number, last four SSN digits, or none for receive-only cards).
package mobileapi;

import static mobileapi.Call.el;

/** Operations of the add-card flow; a verified card belongs to the user afterwards. */
public class AddCardOperations {

    /** No card with this number and expiry (code chosen by this replacement). */
    static final String CARD_NOT_FOUND = "4040";
    /** The card cannot be added; the app offers to add a bank account instead (the app's code). */
    static final String CARD_NOT_ELIGIBLE = "4042";
    /** The card is already one of the user's cards (code chosen by this replacement). */
    static final String CARD_ALREADY_ADDED = "4043";
    /** The callback number or SSN digits do not match the card (code chosen by this replacement). */
    static final String VERIFICATION_FAILED = "4044";

    static void register(MobileApiServer server) {
        server.add("GetCardAddEligibility", Operation.Access.SIGNED_IN, AddCardOperations::eligibility);
        server.add("AddCardVerifyPin", Operation.Access.SIGNED_IN, call -> verify(call, "1", "x_pan", "x_expiration_date", "x_bin"));
        server.add("AddCardVerifyPlastics", Operation.Access.SIGNED_IN, call -> verify(call, "2", "x_pan", "x_expiration_date", "x_bin"));
        server.add("addCardVerifyReceiveOnly", Operation.Access.SIGNED_IN, call -> verify(call, "0", "pan", "expirationDate", "BIN"));
    }

    /**
     * Checks that the card (x_pan, x_expiration_date YYYY-MM) may be added by the user. Reply as
     * AddCardFragment reads it: x_aggregator_id, x_mobile_enrollment_code ("1" callback number,
     * "2" last four SSN digits, else receive-only), x_pan, x_bin (first six digits) and one
     * x_eligible_services{x_fi_service_description, x_service_id} per service; id "100" lists what
     * a receive-only card cannot do.
     */
    static void eligibility(Call call) {
        Bank.Card card = addable(call, call.field("x_pan"), call.field("x_expiration_date"));
        if (card == null) {
            return;
        }
        StringBuilder services = new StringBuilder();
        boolean receiveOnly = !card.enrollmentCode.equals("1") && !card.enrollmentCode.equals("2");
        if (!receiveOnly) {
            services.append(service("1", "Balance inquiry")).append(service("2", "Card alerts and blocks"))
                    .append(service("3", "Travel notices"));
        }
        if (card.p2pEligibilityCode.equals("1") || card.p2pEligibilityCode.equals("3")) {
            services.append(service("4", "Send money"));
        }
        if (!card.p2pEligibilityCode.equals("0")) {
            services.append(service("5", "Receive money"));
        }
        if (receiveOnly) {
            services.append(service("100", "Balance inquiry, card alerts and travel notices"));
        }
        call.ok(el("x_aggregator_id", card.aggregatorId)
                + el("x_mobile_enrollment_code", card.enrollmentCode)
                + el("x_pan", card.pan)
                + el("x_bin", card.pan.substring(0, 6))
                + services);
    }

    /**
     * Verifies the card of the eligibility step by the means its enrolment code asks for and
     * gives it to the user. The receive-only request names its fields pan, expirationDate, BIN
     * and userName instead of x_pan, x_expiration_date, x_bin and x_username.
     */
    static void verify(Call call, String enrollmentCode, String panTag, String expiryTag, String binTag) {
        if (call.has("userName") && call.bank().user(call.field("userName")) != call.user()) {
            call.fail(Call.REFUSED, "The request does not match the signed-in user.");
            return;
        }
        Bank.Card card = addable(call, call.field(panTag), call.field(expiryTag));
        if (card == null) {
            return;
        }
        boolean receiveOnly = !card.enrollmentCode.equals("1") && !card.enrollmentCode.equals("2");
        if (!(enrollmentCode.equals("0") ? receiveOnly : card.enrollmentCode.equals(enrollmentCode))
                || !card.pan.startsWith(call.field(binTag)) || call.field(binTag).length() != 6) {
            call.fail(Call.REFUSED, "This card cannot be verified this way.");
            return;
        }
        if (enrollmentCode.equals("1") && !call.field("x_callback_number").equals(card.callbackNumber)) {
            call.fail(VERIFICATION_FAILED, "The callback number does not match our records for this card.");
            return;
        }
        if (enrollmentCode.equals("2") && !call.field("x_last4ssn").equals(card.last4Ssn)) {
            call.fail(VERIFICATION_FAILED, "The last four digits of the SSN do not match our records for this card.");
            return;
        }
        card.owner = call.user().username;
        call.ok("");
    }

    /** The card if the user may add it; otherwise answers the call and returns null. */
    private static Bank.Card addable(Call call, String pan, String expiry) {
        if (!pan.matches("\\d{12,19}")) {
            call.fail(CARD_NOT_FOUND, "Please enter a valid card number.");
            return null;
        }
        Bank.Card card = call.bank().card(pan);
        if (card == null || !card.expiry.equals(expiry)) {
            call.fail(CARD_NOT_FOUND, "The card number or expiration date is not valid. Please check and try again.");
            return null;
        }
        if (call.user().username.equals(card.owner)) {
            call.fail(CARD_ALREADY_ADDED, "This card is already added to your account.");
            return null;
        }
        if (card.owner != null || card.blockStatus.equals("BLOCKED")) {
            call.fail(CARD_NOT_ELIGIBLE, "This card is not eligible to be added. You can add a bank account to receive money instead.");
            return null;
        }
        return card;
    }

    private static String service(String id, String description) {
        return "<x_eligible_services>" + el("x_fi_service_description", description) + el("x_service_id", id)
                + "</x_eligible_services>";
    }
}
