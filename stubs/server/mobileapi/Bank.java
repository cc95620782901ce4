// Test replacement of the bank's mobile API: the bank's state, kept in memory and seeded from
// the plain data file stubs/data/mobileapi.json (on the test classpath as /mobileapi.json).
package mobileapi;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Users, cards, ACH accounts, recipients, destinations and travel notices of the bank. The JSON
 * keys are the field names below. Operations run one at a time under this object's lock; tests
 * may read and change it between requests (register a device, read an issued code, a balance).
 */
public class Bank {

    public static class User {
        public String username, password;
        public boolean mustChangePassword;
        /** Device ids registered for this user; the sign-in device must be one of them. */
        public List<String> devices = new ArrayList<>();
        public String firstName = "", middleInitial = "", lastName = "", email = "", secondaryEmail = "",
                phone = "", address = "", city = "", state = "", zip = "";
        public boolean esignPending;
        /** Aggregator id to the terms version this user accepted. */
        public Map<String, String> termsAccepted = new HashMap<>();
        /** Login preferences "quickBalance", "fingerprint", "rememberUsername": "1" on, "0" off. */
        public Map<String, String> preferences = new HashMap<>();
        /** PAN or ACH account number that receives payments; "" for none. */
        public String receiveAccount = "";
        /** False once a payment to this user could not be received (the receive card was blocked). */
        public boolean lastCardTransactionSuccess = true;
        public List<AchAccount> achAccounts = new ArrayList<>();
        public List<Recipient> recipients = new ArrayList<>();
        /** Feedback texts the user sent (AddFeedBack). */
        public List<String> feedback = new ArrayList<>();

        public boolean preference(String name) {
            return "1".equals(preferences.get(name));
        }
    }

    public static class Card {
        public String pan, owner, aggregatorId;
        /** YYYY-MM */
        public String expiry;
        public String last4Ssn;
        /** "1" PIN card, "2" plastic card, anything else receive-only. */
        public String enrollmentCode = "0";
        public String callbackNumber = "";
        /** null for cards without a balance inquiry (receive-only). */
        public String ledgerBalance, availableBalance;
        public String accountType = "Checking";
        /** BLOCKED, NOT_BLOCKED or NOT_ALLOWED (the app's BlockState names). */
        public String blockStatus = "NOT_BLOCKED";
        /** "1"/"3" may send money, "2" receive only, "0" none. */
        public String p2pEligibilityCode = "0";
        /** The card's program needs its aggregator's current terms accepted. */
        public boolean termsRequired;
        /** The card's alert settings (GetCardAlerts answers them, UpdateCardAlerts changes them). */
        public Alerts alerts = new Alerts();
        /** Block criteria by element name, e.g. Criteria18CardNotPresent (GetCabCriteria, UpdateCabCriteria). */
        public Map<String, String> criteria = new LinkedHashMap<>();
        public List<TravelNotice> travelNotices = new ArrayList<>();
    }

    /**
     * A card's alert settings, the app's CardAlerts. Alerts go to the user's e-mail (primary),
     * secondaryEmail and the card's callbackNumber (SMS). A null group is not offered for the card.
     */
    public static class Alerts {
        public AlertChannels highDollar = new AlertChannels(), international = new AlertChannels(),
                internet = new AlertChannels(), fraud = new AlertChannels(), system = new AlertChannels();
        public int highDollarThreshold = 500;
        public boolean fraudEnabled = true, smsSupported = true;
        /** NOT_VERIFIED, VERIFIED or STOPPED_AFTER_VERIFIED (the app's SmsEnrollmentStatus). */
        public String smsEnrolled = "NOT_VERIFIED";
    }

    /** The channels one alert group goes to, the app's CardAlerts.AlertSelection. */
    public static class AlertChannels {
        public boolean primaryEmail = true, sms, secondaryEmail;
    }

    public static class Aggregator {
        public String id, name, termsVersion, termsText;
    }

    public static class AchAccount {
        public String id, accountType, accountUse, routingNumber, accountNumber, bankName;
    }

    public static class Recipient {
        /** activeCode "1" active, "0" inactive, "2" not registered, "3" not set up to receive. */
        public String id, nickname, email, activeCode = "1";
        /** Reminders sent to the recipient (notifyRecipient). */
        public int notifications;
    }

    public static class TravelNotice {
        /** destinationIds: comma-separated destination ids. */
        public String id, tripName, startDate, endDate, submissionDate, fiName, note, destinationIds;
    }

    public static class Destination {
        public String id, name;
    }

    /** Lowest x_application_version allowed to sign in. */
    public String minimumAppVersion = "1.0";
    public List<User> users = new ArrayList<>();
    public List<Card> cards = new ArrayList<>();
    public List<Aggregator> aggregators = new ArrayList<>();
    public List<Destination> destinations = new ArrayList<>();
    /** Routing number to the name of the bank it belongs to (bank accounts may only be held there). */
    public Map<String, String> routingBanks = new HashMap<>();

    /** Codes and usernames the bank sent out of band (SMS, e-mail), by key such as "alice/mobileOtp". */
    public final transient Map<String, String> issuedCodes = new HashMap<>();
    /** Cards (PAN) and bank accounts ("routing/account") verified for online enrolment and not yet given to a user, to the verifying device id. */
    public final transient Map<String, String> enrolments = new HashMap<>();
    private transient int lastId = 1000;
    private final transient SecureRandom random = new SecureRandom();

    /** Reads the seed data file from the classpath. */
    public static Bank seed() {
        try (InputStream in = Bank.class.getResourceAsStream("/mobileapi.json")) {
            if (in == null) {
                throw new IllegalStateException("/mobileapi.json is not on the classpath");
            }
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            return new Gson().fromJson(reader, Bank.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user with this name (case-insensitive), or null. */
    public synchronized User user(String username) {
        for (User u : users) {
            if (username != null && u.username.equalsIgnoreCase(username.trim())) {
                return u;
            }
        }
        return null;
    }

    public synchronized Card card(String pan) {
        for (Card c : cards) {
            if (c.pan.equals(pan)) {
                return c;
            }
        }
        return null;
    }

    /** The user's cards in data-file order. */
    public synchronized List<Card> cardsOf(User user) {
        List<Card> result = new ArrayList<>();
        for (Card c : cards) {
            if (user.username.equals(c.owner)) {
                result.add(c);
            }
        }
        return result;
    }

    public synchronized Aggregator aggregator(String id) {
        for (Aggregator a : aggregators) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    /** True when the card's program asks for terms newer than the ones the user accepted. */
    public synchronized boolean termsPending(User user, Card card) {
        Aggregator a = aggregator(card.aggregatorId);
        return card.termsRequired && a != null && !a.termsVersion.equals(user.termsAccepted.get(a.id));
    }

    /** A new id for a created record, e.g. nextId("R") gives "R1001". */
    public synchronized String nextId(String prefix) {
        return prefix + (++lastId);
    }

    /** Makes a new numeric code of the given length, stores it under key and returns it. */
    public synchronized String issueCode(String key, int digits) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            code.append(random.nextInt(10));
        }
        issuedCodes.put(key, code.toString());
        return code.toString();
    }

    /** The code last issued under key, or null. */
    public synchronized String issuedCode(String key) {
        return issuedCodes.get(key);
    }
}
