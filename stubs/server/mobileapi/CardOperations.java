// Test replacement of the bank's mobile API: card actions (remove a card, change its expiry date),
// a card's alert settings and its temporary block.
package mobileapi;

import java.time.YearMonth;
import java.time.format.DateTimeParseException;

import static mobileapi.Call.el;

/** Operations of the card actions screen and the alerts and blocks hub. */
public class CardOperations {

    /** The card is not (or no longer) one of the user's cards; the app's own code and text. */
    static final String CARD_NOT_AVAILABLE = "4007";
    static final String CARD_NOT_AVAILABLE_MESSAGE =
            "Card is no longer available for this service; please contact your financial institution.";
    /** The card's program does not allow the change (the app shows "Card not eligible"). */
    static final String CARD_NOT_ELIGIBLE = "4042";
    /** A value the bank does not accept (chosen for this replacement). */
    static final String INVALID_VALUE = "4043";

    static void register(MobileApiServer server) {
        server.add("DeleteCard", Operation.Access.SIGNED_IN, CardOperations::deleteCard);
        server.add("UpdateCard", Operation.Access.SIGNED_IN, CardOperations::updateCard);
        server.add("GetCardAlerts", Operation.Access.SIGNED_IN, CardOperations::cardAlerts);
        server.add("getCardBlock", Operation.Access.SIGNED_IN, CardOperations::cardBlock);
        server.add("updateCardBlock", Operation.Access.SIGNED_IN, CardOperations::updateCardBlock);
    }

    /**
     * The signed-in user's card named by the pan field (x_pan or pan), else answers 4007; the
     * user field (userName) must be the signed-in user, else 4006. Returns null once answered.
     */
    static Bank.Card ownCard(Call call) {
        String userName = call.field("userName");
        if (!userName.isEmpty() && call.bank().user(userName) != call.user()) {
            call.fail(Call.REFUSED, "The request does not match the signed-in user.");
            return null;
        }
        Bank.Card card = call.bank().card(call.has("x_pan") ? call.field("x_pan") : call.field("pan"));
        if (card == null || !call.user().username.equals(card.owner)) {
            call.fail(CARD_NOT_AVAILABLE, CARD_NOT_AVAILABLE_MESSAGE);
            return null;
        }
        return card;
    }

    /** Removes the card (x_pan) from the user's cards; it stops being the receive account. */
    static void deleteCard(Call call) {
        Bank.Card card = ownCard(call);
        if (card == null) {
            return;
        }
        card.owner = null;
        if (card.pan.equals(call.user().receiveAccount)) {
            call.user().receiveAccount = "";
        }
        call.ok("");
    }

    /**
     * Stores a new expiry date (x_expiration_date, YYYY-MM) of the card (x_pan). A receive-only
     * card is not eligible (4042); a malformed or past month, or one more than 20 years ahead,
     * is refused (4043).
     */
    static void updateCard(Call call) {
        Bank.Card card = ownCard(call);
        if (card == null) {
            return;
        }
        if (!card.enrollmentCode.equals("1") && !card.enrollmentCode.equals("2")) {
            call.fail(CARD_NOT_ELIGIBLE, "The expiration date of this card cannot be changed.");
            return;
        }
        String date = call.field("x_expiration_date");
        YearMonth expiry;
        try {
            expiry = date.matches("\\d{4}-\\d{2}") ? YearMonth.parse(date) : null;
        } catch (DateTimeParseException e) {
            expiry = null;
        }
        YearMonth now = YearMonth.now();
        if (expiry == null || expiry.isBefore(now) || expiry.isAfter(now.plusYears(20))) {
            call.fail(INVALID_VALUE, "Please enter a valid expiration date.");
            return;
        }
        card.expiry = date;
        call.ok("");
    }

    /**
     * The card's (pan) alert settings in the shape AlertsXmlParser reads: each offered group with
     * its three channels in the order primary e-mail, SMS, secondary e-mail, then the threshold,
     * flags and the addresses alerts go to.
     */
    static void cardAlerts(Call call) {
        Bank.Card card = ownCard(call);
        if (card == null) {
            return;
        }
        Bank.User user = call.user();
        Bank.Alerts a = card.alerts;
        call.ok("<cardAlerts>"
                + group("highDollarAlert", a.highDollar)
                + el("highDollarThresholdAmount", a.highDollarThreshold)
                + group("internationalAlert", a.international)
                + group("internetAlert", a.internet)
                + group("fraudAlert", a.fraud)
                + group("systemAlerts", a.system)
                + el("fraudEnabled", a.fraudEnabled)
                + el("smsSupported", a.smsSupported)
                + el("smsEnrolled", a.smsEnrolled)
                + el("primaryCardAlertsEmail", user.email)
                + el("secondaryCardAlertsEmail", user.secondaryEmail)
                + el("mobileNumber", card.callbackNumber.isEmpty() ? user.phone : card.callbackNumber)
                + "</cardAlerts>");
    }

    private static String group(String tag, Bank.AlertChannels channels) {
        return channels == null ? "" : "<" + tag + ">" + el("primaryCardAlertsEmail", channels.primaryEmail)
                + el("sms", channels.sms) + el("secondaryCardAlertsEmail", channels.secondaryEmail) + "</" + tag + ">";
    }

    /** The card's (pan) block status with a message; a NOT_ALLOWED card is excluded from blocks. */
    static void cardBlock(Call call) {
        Bank.Card card = ownCard(call);
        if (card != null) {
            call.ok(blockReply(card));
        }
    }

    /**
     * Turns the card (pan) off (blockStatus BLOCKED) or on (NOT_BLOCKED). A card whose program
     * allows no block (NOT_ALLOWED) or another status value is refused (4043).
     */
    static void updateCardBlock(Call call) {
        Bank.Card card = ownCard(call);
        if (card == null) {
            return;
        }
        String status = call.field("blockStatus");
        if (card.blockStatus.equals("NOT_ALLOWED")) {
            call.fail(INVALID_VALUE, "This card cannot be blocked.");
        } else if (!status.equals("BLOCKED") && !status.equals("NOT_BLOCKED")) {
            call.fail(INVALID_VALUE, "Unknown block status.");
        } else {
            card.blockStatus = status;
            call.ok(blockReply(card));
        }
    }

    private static String blockReply(Bank.Card card) {
        String message = card.blockStatus.equals("BLOCKED")
                ? "Your card is off. Purchases and withdrawals are declined until you turn it on."
                : card.blockStatus.equals("NOT_BLOCKED") ? "Your card is on."
                : "Blocking is not available for this card.";
        return el("blockStatus", card.blockStatus) + el("message", message)
                + el("panExcludedFromAllBlocks", card.blockStatus.equals("NOT_ALLOWED"));
    }
}
