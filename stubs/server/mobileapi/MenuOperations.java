// Test replacement of the bank's mobile API: the e-sign agreement and the acceptance of a card
// program's terms and conditions (the screens the main menu opens after sign-in), and the terms text.
package mobileapi;

import static mobileapi.Call.el;

/** Operations of the agreements a signed-in user must accept. */
public class MenuOperations {

    static void register(MobileApiServer server) {
        server.add("getEsignAgreement", Operation.Access.SIGNED_IN, MenuOperations::esignAgreement);
        server.add("acceptDeclineEsignAgreement", Operation.Access.SIGNED_IN, MenuOperations::acceptDeclineEsign);
        server.add("GetTermsAndConditions", Operation.Access.NONE, MenuOperations::termsAndConditions);
        server.add("AcceptTermsAndConditions", Operation.Access.SIGNED_IN, MenuOperations::acceptTerms);
    }

    /** The address of the agreement page (served by this replacement) in x_esign_agreement. */
    static void esignAgreement(Call call) {
        call.ok(el("x_esign_agreement", call.server().pageUrl("esign")));
    }

    /**
     * x_is_esign_agreement_accepted "true" records the agreement; "false" leaves it pending (the
     * app then signs the user out); anything else is refused.
     */
    static void acceptDeclineEsign(Call call) {
        String accepted = call.field("x_is_esign_agreement_accepted");
        if (!accepted.equals("true") && !accepted.equals("false")) {
            call.fail(Call.REFUSED, "Please accept or decline the E-Sign Agreement.");
            return;
        }
        if (accepted.equals("true")) {
            call.user().esignPending = false;
        }
        call.ok("");
    }

    /** The current terms text and version of the card program x_aggregator_id (no session needed). */
    static void termsAndConditions(Call call) {
        Bank.Aggregator aggregator = call.bank().aggregator(call.field("x_aggregator_id"));
        if (aggregator == null) {
            call.fail(Call.REFUSED, "No terms and conditions are available for this card.");
            return;
        }
        call.ok(el("x_text", aggregator.termsText) + el("x_version", aggregator.termsVersion));
    }

    /** Records x_terms_version of x_aggregator_id for the user; only the program's current version is accepted. */
    static void acceptTerms(Call call) {
        Bank.Aggregator aggregator = call.bank().aggregator(call.field("x_aggregator_id"));
        if (aggregator == null) {
            call.fail(Call.REFUSED, "No terms and conditions are available for this card.");
            return;
        }
        if (!aggregator.termsVersion.equals(call.field("x_terms_version"))) {
            call.fail(Call.REFUSED, "The terms and conditions have changed. Please review them again.");
            return;
        }
        call.user().termsAccepted.put(aggregator.id, aggregator.termsVersion);
        call.ok("");
    }
}
