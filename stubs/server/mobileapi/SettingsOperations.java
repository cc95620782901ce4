// Test replacement of the bank's mobile API: the receive account (card or bank account), the
// user's bank (ACH) accounts, the bank-account check of enrolment, and deleting the user.
package mobileapi;

/** Operations of the user settings and the bank account screens. */
public class SettingsOperations {

    /** The routing number is not a bank's (the app's code; it counts these against a limit). */
    static final String INVALID_ROUTING = "4041";
    /** No receive account is set (chosen for this replacement; the app reads only x_response). */
    static final String NO_RECEIVE_ACCOUNT = "4044";
    /** The bank account is unknown, malformed or already added (chosen for this replacement). */
    static final String ACCOUNT_NOT_ACCEPTED = "4045";

    static void register(MobileApiServer server) {
        server.add("isDefaultReceiveCardOrAchAccountAvailable", Operation.Access.SIGNED_IN, SettingsOperations::defaultAvailable);
        server.add("setCardToReceivePayments", Operation.Access.SIGNED_IN, SettingsOperations::setCard);
        server.add("SetAchAccountToReceivePayments", Operation.Access.SIGNED_IN, SettingsOperations::setAchAccount);
        server.add("AddACHAccount", Operation.Access.SIGNED_IN, SettingsOperations::addAchAccount);
        server.add("UpdateACHAccount", Operation.Access.SIGNED_IN, SettingsOperations::updateAchAccount);
        server.add("DeleteACHAccount", Operation.Access.SIGNED_IN, SettingsOperations::deleteAchAccount);
        server.add("AddAchAccountVerify", Operation.Access.NONE, SettingsOperations::verifyAchAccount);
        server.add("DeleteUserAccount", Operation.Access.SIGNED_IN, SettingsOperations::deleteUser);
    }

    /** 1 when the user's receive account is one of the user's cards or bank accounts, else 0 / 4044. */
    static void defaultAvailable(Call call) {
        Bank.User user = call.user();
        Bank.Card card = call.bank().card(user.receiveAccount);
        if ((card != null && user.username.equals(card.owner)) || achAccount(user, null, user.receiveAccount) != null) {
            call.ok("");
        } else {
            call.fail(NO_RECEIVE_ACCOUNT, "No default receive card or bank account is set.");
        }
    }

    /** Makes the user's card x_pan the receive account; a blocked card or one without P2P is refused (4042). */
    static void setCard(Call call) {
        Bank.Card card = CardOperations.ownCard(call);
        if (card == null) {
            return;
        }
        if (card.blockStatus.equals("BLOCKED") || card.p2pEligibilityCode.equals("0")) {
            call.fail(CardOperations.CARD_NOT_ELIGIBLE, "This card cannot receive payments.");
            return;
        }
        call.user().receiveAccount = card.pan;
        call.ok("");
    }

    /** Makes the user's bank account (x_routing_number, x_account_number) the receive account. */
    static void setAchAccount(Call call) {
        Bank.AchAccount ach = achAccount(call.user(), call.field("x_routing_number"), call.field("x_account_number"));
        if (ach == null) {
            call.fail(ACCOUNT_NOT_ACCEPTED, "The bank account was not found.");
            return;
        }
        call.user().receiveAccount = ach.accountNumber;
        call.ok("");
    }

    /** Adds the bank account in achAccount after the checks of {@link #refused}. */
    static void addAchAccount(Call call) {
        Bank.User user = call.user();
        if (refused(call, user, null)) {
            return;
        }
        Bank.AchAccount ach = new Bank.AchAccount();
        ach.id = call.bank().nextId("A");
        store(call, ach);
        user.achAccounts.add(ach);
        call.ok("");
    }

    /**
     * Replaces the bank account x_old_routing_number / x_old_ach_account by the one in achAccount;
     * a receive account stays the receive account.
     */
    static void updateAchAccount(Call call) {
        Bank.User user = call.user();
        Bank.AchAccount ach = achAccount(user, call.field("x_old_routing_number"), call.field("x_old_ach_account"));
        if (ach == null) {
            call.fail(ACCOUNT_NOT_ACCEPTED, "The bank account was not found.");
            return;
        }
        if (refused(call, user, ach)) {
            return;
        }
        if (ach.accountNumber.equals(user.receiveAccount)) {
            user.receiveAccount = call.field("x_account_number");
        }
        store(call, ach);
        call.ok("");
    }

    /** Removes the bank account (x_routing_number, x_account_number); it stops being the receive account. */
    static void deleteAchAccount(Call call) {
        Bank.User user = call.user();
        Bank.AchAccount ach = achAccount(user, call.field("x_routing_number"), call.field("x_account_number"));
        if (ach == null) {
            call.fail(ACCOUNT_NOT_ACCEPTED, "The bank account was not found.");
            return;
        }
        user.achAccounts.remove(ach);
        if (ach.accountNumber.equals(user.receiveAccount)) {
            user.receiveAccount = "";
        }
        call.ok("");
    }

    /**
     * Enrolment's check of a bank account before the user exists (no session): the routing and
     * account numbers of achAccount pass the checks of {@link #refused}; the account is then
     * recorded as verified on the request's device, for RegisterUser.
     */
    static void verifyAchAccount(Call call) {
        if (!refused(call, null, null)) {
            call.bank().enrolments.put(enrolmentKey(call), call.deviceId());
            call.ok("");
        }
    }

    /** The request's bank account as a key of Bank.enrolments: "routing/account". */
    static String enrolmentKey(Call call) {
        return call.field("x_routing_number") + "/" + call.field("x_account_number");
    }

    /**
     * Deletes the signed-in user (chosen for this replacement: the app's code has no such
     * operation; DeleteAccountFragment sends it): {@code urn:DeleteUserAccount} with
     * {@code userdetails{x_username, device}}. The signed-in session's user is deleted: the
     * user's cards are released, the user is removed and the session ends.
     */
    static void deleteUser(Call call) {
        Bank.User user = call.user();
        for (Bank.Card card : call.bank().cardsOf(user)) {
            card.owner = null;
        }
        call.bank().users.remove(user);
        call.endSession();
        call.ok("");
    }

    /**
     * Checks the bank account of the request as a bank would and answers when it refuses it: the
     * routing number must be 9 digits with a valid ABA check digit and belong to a known bank
     * (else 4041); the account number 4 to 17 digits, not all zeros; type Checking or Savings and
     * use Personal or Business when given; the user may not hold the account twice (4045).
     */
    static boolean refused(Call call, Bank.User user, Bank.AchAccount replaced) {
        String routing = call.field("x_routing_number"), number = call.field("x_account_number");
        String type = call.field("x_account_type"), use = call.field("x_account_use");
        if (!routing.matches("\\d{9}") || checkSum(routing) % 10 != 0 || !call.bank().routingBanks.containsKey(routing)) {
            call.fail(INVALID_ROUTING, "The routing number " + routing + " is not valid. Please check it and try again.");
        } else if (!number.matches("\\d{4,17}") || number.matches("0+")) {
            call.fail(ACCOUNT_NOT_ACCEPTED, "Please enter a valid account number of 4 to 17 digits.");
        } else if (user != null && !(type.matches("Checking|Savings") && use.matches("Personal|Business"))) {
            call.fail(ACCOUNT_NOT_ACCEPTED, "Please choose the account type and use.");
        } else if (user != null && achAccount(user, routing, number) != null && achAccount(user, routing, number) != replaced) {
            call.fail(ACCOUNT_NOT_ACCEPTED, "This bank account has already been added.");
        } else {
            return false;
        }
        return true;
    }

    /** 3, 7, 1 weights of an ABA routing number; a valid one sums to a multiple of 10. */
    private static int checkSum(String routing) {
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            sum += (routing.charAt(i) - '0') * new int[]{3, 7, 1}[i % 3];
        }
        return sum;
    }

    /** Copies the request's achAccount into the account; the bank name comes from the routing number. */
    static void store(Call call, Bank.AchAccount ach) {
        ach.accountType = call.field("x_account_type");
        ach.accountUse = call.field("x_account_use");
        ach.routingNumber = call.field("x_routing_number");
        ach.accountNumber = call.field("x_account_number");
        ach.bankName = call.bank().routingBanks.get(ach.routingNumber);
    }

    /** The user's bank account with this account number (and routing number unless null), or null. */
    static Bank.AchAccount achAccount(Bank.User user, String routing, String number) {
        for (Bank.AchAccount ach : user.achAccounts) {
            if (ach.accountNumber.equals(number) && (routing == null || ach.routingNumber.equals(routing))) {
                return ach;
            }
        }
        return null;
    }
}
