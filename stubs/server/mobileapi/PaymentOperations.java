// Test replacement of the bank's mobile API: recipients and person-to-person payments (send money).
package mobileapi;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import static mobileapi.Call.el;

/**
 * The signed-in user's recipients (kept per user) and payments from one of the user's cards to an
 * active recipient. A recipient is active ("1") when the e-mail is a bank user's with a card that
 * can receive; "2" not registered, "3" registered without such a card (set when it is added).
 */
public class PaymentOperations {

    /** The recipient has not registered (the app's own code: it offers notifyRecipient). */
    static final String RECIPIENT_NOT_REGISTERED = "4025";
    /** The recipient has not finished setting up (the app's own code: it offers notifyRecipient). */
    static final String RECIPIENT_NOT_READY = "4028";
    /** A recipient or payment the bank refuses (chosen for this replacement). */
    static final String REFUSED = "4044";
    /** Most one payment may move. */
    static final BigDecimal LIMIT = new BigDecimal("2500.00");
    /** Payments of this amount or more need the card's PIN, keyed in on a call to the callback number. */
    static final BigDecimal PIN_AMOUNT = new BigDecimal("500.00");
    static final String CLEARING_MESSAGE = "Money sent is usually available to the recipient within minutes."
            + "*Payments cannot be cancelled once sent.";

    static void register(MobileApiServer server) {
        server.add("getRecipients", Operation.Access.SIGNED_IN, PaymentOperations::recipients);
        server.add("addRecipient", Operation.Access.SIGNED_IN, PaymentOperations::addRecipient);
        server.add("updateRecipient", Operation.Access.SIGNED_IN, PaymentOperations::updateRecipient);
        server.add("deleteRecipient", Operation.Access.SIGNED_IN, PaymentOperations::deleteRecipient);
        server.add("notifyRecipient", Operation.Access.SIGNED_IN, PaymentOperations::notifyRecipient);
        server.add("addVerifyRecipient", Operation.Access.SIGNED_IN, PaymentOperations::addVerifyRecipient);
        server.add("calculateServiceFee", Operation.Access.SIGNED_IN, PaymentOperations::serviceFee);
        server.add("sendMoney", Operation.Access.SIGNED_IN, PaymentOperations::sendMoney);
        // Checks the session itself: its every answer carries p2ptransaction/x_response, where
        // the app reads this operation's result.
        server.add("sendMoneyVerifyPin", Operation.Access.NONE, PaymentOperations::sendMoneyVerifyPin);
    }

    /** The fee: 1 % of the amount, at least $0.50, rounded to cents. */
    static BigDecimal fee(BigDecimal amount) {
        return amount.multiply(new BigDecimal("0.01")).max(new BigDecimal("0.50")).setScale(2, RoundingMode.HALF_UP);
    }

    /** An answer held back until the operation knows how to wrap it; null while all is well. */
    private static final class Refusal {
        final String code, message;

        Refusal(String code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /** The userName field must be the signed-in user. */
    static Refusal checkUser(Call call) {
        return call.bank().user(call.field("userName")) == call.user() ? null
                : new Refusal(Call.REFUSED, "The request does not match the signed-in user.");
    }

    static Bank.Recipient find(Bank.User user, String email) {
        for (Bank.Recipient r : user.recipients) {
            if (r.email.equalsIgnoreCase(email.trim())) {
                return r;
            }
        }
        return null;
    }

    /** A new recipient's e-mail and nickname as a bank checks them, else the refusal. */
    static Refusal checkNew(Call call, String email, String nickname) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")) {
            return new Refusal(REFUSED, "Please enter a valid email address.");
        }
        if (!nickname.isEmpty() && (nickname.length() < 3 || nickname.length() > 50)) {
            return new Refusal(REFUSED, "Nickname must be between 3 to 50 characters.");
        }
        if (email.equalsIgnoreCase(call.user().email)) {
            return new Refusal(REFUSED, "You cannot add yourself as a recipient.");
        }
        return null;
    }

    /** Adds a recipient with the active code its e-mail earns. */
    static Bank.Recipient add(Call call, String email, String nickname) {
        Bank.Recipient r = new Bank.Recipient();
        r.id = call.bank().nextId("R");
        r.email = email;
        r.nickname = nickname.isEmpty() ? email : nickname;
        r.activeCode = "2";
        for (Bank.User u : call.bank().users) {
            if (u.email.equalsIgnoreCase(email)) {
                r.activeCode = "3";
                for (Bank.Card c : call.bank().cardsOf(u)) {
                    if (Arrays.asList("1", "2", "3").contains(c.p2pEligibilityCode) && !"BLOCKED".equals(c.blockStatus)) {
                        r.activeCode = "1";
                    }
                }
            }
        }
        call.user().recipients.add(r);
        return r;
    }

    static String recipientXml(String element, Bank.Recipient r) {
        return "<" + element + ">" + el("nickName", r.nickname) + el("activeCode", r.activeCode)
                + el("emailId", r.email) + "</" + element + ">";
    }

    /** The user's recipients, one recipients{nickName, activeCode, emailId} each. */
    static void recipients(Call call) {
        Refusal refusal = checkUser(call);
        if (refusal != null) {
            call.fail(refusal.code, refusal.message);
            return;
        }
        StringBuilder xml = new StringBuilder();
        for (Bank.Recipient r : call.user().recipients) {
            xml.append(recipientXml("recipients", r));
        }
        call.ok(xml.toString());
    }

    /** Adds recipient{emailId, nickName}; an empty nickname becomes the e-mail. */
    static void addRecipient(Call call) {
        String email = call.field("emailId"), nickname = call.field("nickName");
        Refusal refusal = checkUser(call);
        if (refusal == null) {
            refusal = checkNew(call, email, nickname);
        }
        if (refusal == null && find(call.user(), email) != null) {
            refusal = new Refusal(REFUSED, "This recipient already exists.");
        }
        if (refusal != null) {
            call.fail(refusal.code, refusal.message);
            return;
        }
        add(call, email, nickname);
        call.ok("");
    }

    /** Renames the recipient with the e-mail emailId; the active code stays the bank's. */
    static void updateRecipient(Call call) {
        String nickname = call.field("nickName");
        Refusal refusal = checkUser(call);
        Bank.Recipient r = find(call.user(), call.field("emailId"));
        if (refusal == null && r == null) {
            refusal = new Refusal(REFUSED, "Recipient not found.");
        }
        if (refusal == null && !nickname.isEmpty() && (nickname.length() < 3 || nickname.length() > 50)) {
            refusal = new Refusal(REFUSED, "Nickname must be between 3 to 50 characters.");
        }
        if (refusal != null) {
            call.fail(refusal.code, refusal.message);
            return;
        }
        r.nickname = nickname.isEmpty() ? r.email : nickname;
        call.ok("");
    }

    /** Removes the recipient with the e-mail emailId. */
    static void deleteRecipient(Call call) {
        Refusal refusal = checkUser(call);
        Bank.Recipient r = find(call.user(), call.field("emailId"));
        if (refusal == null && r == null) {
            refusal = new Refusal(REFUSED, "Recipient not found.");
        }
        if (refusal != null) {
            call.fail(refusal.code, refusal.message);
            return;
        }
        call.user().recipients.remove(r);
        call.ok("");
    }

    /** Sends a recipient who cannot receive yet (recipientEmailId) a reminder; counted on it. */
    static void notifyRecipient(Call call) {
        Refusal refusal = checkUser(call);
        Bank.Recipient r = find(call.user(), call.field("recipientEmailId"));
        if (refusal == null && r == null) {
            refusal = new Refusal(REFUSED, "Recipient not found.");
        }
        if (refusal == null && "1".equals(r.activeCode)) {
            refusal = new Refusal(REFUSED, "This recipient can already receive money.");
        }
        if (refusal != null) {
            call.fail(refusal.code, refusal.message);
            return;
        }
        r.notifications++;
        call.ok("");
    }

    /**
     * Adds recipient{emailId, nickName} (kept when it exists) for a payment from sendersPan and
     * answers recipient{nickName, emailId} when it can receive, else 4025 / 4028.
     */
    static void addVerifyRecipient(Call call) {
        String email = call.field("emailId"), nickname = call.field("nickName");
        Refusal refusal = checkUser(call);
        if (refusal == null) {
            refusal = checkCard(call, call.field("sendersPan"));
        }
        Bank.Recipient r = find(call.user(), email);
        if (refusal == null && r == null) {
            refusal = checkNew(call, email, nickname);
            if (refusal == null) {
                r = add(call, email, nickname);
            }
        }
        if (refusal == null) {
            refusal = checkActive(r);
        }
        if (refusal != null) {
            call.fail(refusal.code, refusal.message);
            return;
        }
        call.ok(recipientXml("recipient", r));
    }

    /** The user's card pan, if it may send money. */
    static Refusal checkCard(Call call, String pan) {
        Bank.Card card = call.bank().card(pan);
        if (card == null || !call.user().username.equals(card.owner)) {
            return new Refusal(CardOperations.CARD_NOT_AVAILABLE, CardOperations.CARD_NOT_AVAILABLE_MESSAGE);
        }
        if (!("1".equals(card.p2pEligibilityCode) || "3".equals(card.p2pEligibilityCode)) || "BLOCKED".equals(card.blockStatus)) {
            return new Refusal(REFUSED, "This card cannot be used to send money.");
        }
        return null;
    }

    static Refusal checkActive(Bank.Recipient r) {
        if ("1".equals(r.activeCode)) {
            return null;
        }
        if ("3".equals(r.activeCode)) {
            return new Refusal(RECIPIENT_NOT_READY, r.email + " has not finished setting up to receive money. Tap OK to send a reminder.");
        }
        return new Refusal(RECIPIENT_NOT_REGISTERED, r.email + " has not registered to receive money yet. Tap OK to send a reminder.");
    }

    /** A payment as the request (p2pTransactionLite) describes it, checked as the bank would. */
    private static final class Payment {
        Bank.Card card;
        Bank.Recipient recipient;
        BigDecimal amount, fee, total;
        Refusal refusal;
        boolean pinRequired;
    }

    static Payment payment(Call call) {
        Payment p = new Payment();
        p.refusal = checkUser(call);
        if (p.refusal == null) {
            p.refusal = checkCard(call, call.field("x_pan"));
        }
        if (p.refusal != null) {
            return p;
        }
        p.card = call.bank().card(call.field("x_pan"));
        p.recipient = find(call.user(), call.field("emailId"));
        if (p.recipient == null) {
            p.refusal = new Refusal(REFUSED, "Please add the recipient before sending money.");
            return p;
        }
        if (checkActive(p.recipient) != null) {
            p.refusal = new Refusal(REFUSED, "This recipient cannot receive money yet.");
            return p;
        }
        try {
            p.amount = new BigDecimal(call.field("amountToTranser")).setScale(2, RoundingMode.UNNECESSARY);
        } catch (ArithmeticException | NumberFormatException e) {
            p.amount = null;
        }
        if (p.amount == null || p.amount.signum() <= 0) {
            p.refusal = new Refusal(REFUSED, "Please enter a valid amount.");
            return p;
        }
        if (p.amount.compareTo(LIMIT) > 0) {
            p.refusal = new Refusal(REFUSED, "The most you can send in one payment is $" + LIMIT + ".");
            return p;
        }
        p.fee = fee(p.amount);
        p.total = p.amount.add(p.fee);
        if (p.card.availableBalance == null || p.total.compareTo(new BigDecimal(p.card.availableBalance)) > 0) {
            p.refusal = new Refusal(REFUSED, "Insufficient funds: the total of $" + p.total + " is more than the available balance.");
            return p;
        }
        p.pinRequired = p.amount.compareTo(PIN_AMOUNT) >= 0;
        return p;
    }

    /** The fee for a payment: pinVerificationRequired, p2pTransaction, clearing message, recipient. */
    static void serviceFee(Call call) {
        Payment p = payment(call);
        if (p.refusal != null) {
            call.fail(p.refusal.code, p.refusal.message);
            return;
        }
        call.ok(el("pinVerificationRequired", p.pinRequired ? "1" : "0")
                + "<p2pTransaction>" + el("x_pan", p.card.pan) + el("amountToTranser", p.amount)
                + el("serviceFee", p.fee) + el("totalAmount", p.total) + "</p2pTransaction>"
                + el("p2pFundTransferClearingMsg", CLEARING_MESSAGE)
                + "<recipient>" + el("nickName", p.recipient.nickname) + el("emailId", p.recipient.email) + "</recipient>");
    }

    /** Moves a payment that needs no PIN: the card's available balance drops by the total. */
    static void sendMoney(Call call) {
        Payment p = payment(call);
        if (p.refusal == null && p.pinRequired) {
            p.refusal = new Refusal(REFUSED, "A payment of this amount needs PIN verification.");
        }
        if (p.refusal != null) {
            call.fail(p.refusal.code, p.refusal.message);
            return;
        }
        call.ok(transfer(call, p));
    }

    /**
     * Moves a payment after the card's PIN was keyed in on a call to callbackNumber, which must
     * be the card's number on file. Every answer carries p2ptransaction{x_response}.
     */
    static void sendMoneyVerifyPin(Call call) {
        Session s = call.session();
        Payment p = new Payment();
        if (s == null) {
            p.refusal = new Refusal(Call.SESSION_EXPIRED, "Your session has expired. Please sign in again.");
        } else if (!s.user.devices.contains(s.deviceId)) {
            p.refusal = new Refusal(Call.DEVICE_NOT_REGISTERED, AuthOperations.DEVICE_NOT_REGISTERED_MESSAGE);
        } else {
            p = payment(call);
        }
        String number = call.field("callbackNumber");
        if (p.refusal == null && !number.matches("\\d{10}")) {
            p.refusal = new Refusal(REFUSED, "Please enter valid 10-digit mobile number.");
        } else if (p.refusal == null && !number.equals(p.card.callbackNumber)) {
            p.refusal = new Refusal(REFUSED, "The PIN could not be verified on a call to " + number + ".");
        }
        if (p.refusal != null) {
            call.reply(false, p.refusal.code, p.refusal.message, p.refusal.message,
                    "<p2ptransaction>" + el("x_response", "0") + "</p2ptransaction>");
            return;
        }
        call.ok("<p2ptransaction>" + el("x_response", "1") + "</p2ptransaction>" + transfer(call, p));
    }

    /**
     * Books the payment and returns p2pTransactionResult and recipient. A recipient user whose
     * receive card is blocked cannot take it: that user's lastCardTransactionSuccess turns false
     * (true again when the receive card takes a payment).
     */
    static String transfer(Call call, Payment p) {
        p.card.availableBalance = new BigDecimal(p.card.availableBalance).subtract(p.total).setScale(2, RoundingMode.HALF_UP).toPlainString();
        for (Bank.User u : call.bank().users) {
            Bank.Card to = call.bank().card(u.receiveAccount);
            if (u.email.equalsIgnoreCase(p.recipient.email) && to != null) {
                u.lastCardTransactionSuccess = !"BLOCKED".equals(to.blockStatus);
            }
        }
        return "<p2pTransactionResult>" + el("amountToTranser", p.amount) + el("serviceFee", p.fee)
                + el("totalAmount", p.total) + el("transactionType", "Send Money") + el("x_pan", p.card.pan)
                + el("x_account_type", p.card.accountType) + el("referenceNumber", call.bank().nextId("P2P"))
                + el("transactionTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                + el("senderZipCode", call.user().zip) + el("memo", call.field("memo")) + "</p2pTransactionResult>"
                + "<recipient>" + el("nickName", p.recipient.nickname) + el("emailId", p.recipient.email) + "</recipient>";
    }
}
