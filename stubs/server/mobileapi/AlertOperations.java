// Test replacement of the bank's mobile API: a card's alert settings, its block criteria and the
// text message enrolment of the number alerts are sent to.
package mobileapi;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import static mobileapi.Call.el;
import static mobileapi.CardOperations.INVALID_VALUE;

/** Operations of the alert settings screens the alerts hub opens, and of SMS enrolment. */
public class AlertOperations {

    /** Text message alerts chosen for a number that is not verified; a code was sent (the app's code). */
    static final String VERIFICATION_NEEDED = "4037";
    /** The verification code is not the one sent (chosen for this replacement). */
    static final String WRONG_CODE = "4038";
    /** A block needs an alert on the same transactions (chosen for this replacement). */
    static final String BLOCK_NEEDS_ALERT = "4044";

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /** The alert groups of cardAlerts, in the order of Bank.Alerts' fields below. */
    private static final String[] GROUPS = {"highDollarAlert", "internationalAlert", "internetAlert", "fraudAlert", "systemAlerts"};
    /** What a card without stored criteria blocks: nothing (criteria 18 card not present, 19 international, 20 high dollar). */
    private static final String[][] DEFAULT_CRITERIA = {{"Criteria18CardNotPresent", "false"}, {"Criteria18UserType", "2"},
            {"Criteria19International", "false"}, {"Criteria19UserType", "2"}, {"Criteria20HighDollar", "0"}, {"Criteria20UserType", "2"}};

    static void register(MobileApiServer server) {
        server.add("GetCabCriteria", Operation.Access.SIGNED_IN, AlertOperations::cabCriteria);
        server.add("UpdateCabCriteria", Operation.Access.SIGNED_IN, AlertOperations::updateCabCriteria);
        server.add("UpdateCardAlerts", Operation.Access.SIGNED_IN, AlertOperations::updateCardAlerts);
        server.add("resendActivationCode", Operation.Access.SIGNED_IN, AlertOperations::resendActivationCode);
    }

    /** Where the user's text message verification code is kept: bank.issuedCode("alice/mobileOtp"). */
    public static String codeKey(Bank.User user) {
        return user.username + "/mobileOtp";
    }

    /**
     * The card's (pan) block criteria as CriteriaXmlParser reads them: cabCriteria{Criteria*}, the
     * stored ones over the defaults. A card whose program allows no block is refused (4043).
     */
    static void cabCriteria(Call call) {
        Bank.Card card = CardOperations.ownCard(call);
        if (card == null || notBlockable(call, card)) {
            return;
        }
        StringBuilder xml = new StringBuilder("<cabCriteria>");
        for (String[] criterion : DEFAULT_CRITERIA) {
            if (!card.criteria.containsKey(criterion[0])) {
                xml.append(el(criterion[0], criterion[1]));
            }
        }
        for (Map.Entry<String, String> criterion : card.criteria.entrySet()) {
            xml.append(el(criterion.getKey(), criterion.getValue()));
        }
        call.ok(xml.append("</cabCriteria>").toString());
    }

    /**
     * Stores every Criteria* element of cabCriteria for the card (pan). Checks as the bank would:
     * flags true or false, user types 1 (bank) or 2 (card holder), amounts whole dollars (0 or -1:
     * no limit), other criteria not empty (-1: none), else 4043; a card whose program allows no
     * block, 4043; a block needs an alert channel on for the same transactions (4044: internet
     * alert for 18, international for 19, high dollar for 20).
     */
    static void updateCabCriteria(Call call) {
        Bank.Card card = CardOperations.ownCard(call);
        if (card == null || notBlockable(call, card)) {
            return;
        }
        Element criteria = (Element) call.elements("cabCriteria").item(0);
        Map<String, String> values = new LinkedHashMap<>();
        for (Node n = criteria == null ? null : criteria.getFirstChild(); n != null; n = n.getNextSibling()) {
            String name = n.getNodeName(), value = n.getTextContent().trim();
            if (!(n instanceof Element) || !name.startsWith("Criteria")) {
                continue;
            }
            boolean valid = name.endsWith("UserType") ? value.matches("[12]")
                    : name.matches("Criteria(13AllInternet|18CardNotPresent|19International)") ? value.matches("true|false")
                    : name.endsWith("Amount") || name.endsWith("HighDollar") ? value.matches("-1|0|[1-9]\\d{0,8}")
                    : !value.isEmpty();
            if (!valid) {
                call.fail(INVALID_VALUE, name.endsWith("HighDollar") ? "Block limit must be a whole dollar amount."
                        : "The block settings are not valid.");
                return;
            }
            values.put(name, value);
        }
        if (values.isEmpty()) {
            call.fail(INVALID_VALUE, "The block settings are not valid.");
            return;
        }
        Bank.Alerts alerts = card.alerts;
        if ("true".equals(values.get("Criteria18CardNotPresent")) && !on(alerts.internet)
                || "true".equals(values.get("Criteria19International")) && !on(alerts.international)
                || Integer.parseInt(values.getOrDefault("Criteria20HighDollar", "0")) > 0 && !on(alerts.highDollar)) {
            call.fail(BLOCK_NEEDS_ALERT, "To enable blocking, you must enable alerting");
            return;
        }
        card.criteria.putAll(values);
        call.ok("");
    }

    /**
     * Stores the card's (pan) alert settings from cardAlerts: the channels of the groups offered
     * for the card, the high dollar threshold and the user's secondary e-mail. The primary e-mail,
     * the mobile number and the fraudEnabled/smsSupported/smsEnrolled flags are the bank's and stay.
     * Checks (4043): a threshold of whole dollars, at least 1; a secondary e-mail empty or valid, and
     * present when alerts go to it; text messages only where supported; while fraud alerts are
     * enabled, fraud alerts and notifications (systemAlerts) go to the primary e-mail.
     * Text messages to a number not verified: without mobileOTP the bank sends a new 6-digit code
     * and answers 4037; the code sent verifies the number (smsEnrolled VERIFIED) and the settings
     * are stored; another code answers 4038.
     */
    static void updateCardAlerts(Call call) {
        Bank.Card card = CardOperations.ownCard(call);
        if (card == null) {
            return;
        }
        Element sent = (Element) call.elements("cardAlerts").item(0);
        if (sent == null) {
            call.fail(INVALID_VALUE, "The alert settings are missing.");
            return;
        }
        Bank.Alerts alerts = card.alerts;
        Bank.AlertChannels[] groups = {alerts.highDollar, alerts.international, alerts.internet, alerts.fraud, alerts.system};
        boolean sms = false, secondary = false;
        for (int i = 0; i < GROUPS.length; i++) {
            Element group = child(sent, GROUPS[i]);
            if (groups[i] != null && group != null) {
                groups[i] = new Bank.AlertChannels();
                groups[i].primaryEmail = "true".equals(text(child(group, "primaryCardAlertsEmail")));
                groups[i].sms = "true".equals(text(child(group, "sms")));
                groups[i].secondaryEmail = "true".equals(text(child(group, "secondaryCardAlertsEmail")));
                sms |= groups[i].sms;
                secondary |= groups[i].secondaryEmail;
            }
        }
        String threshold = text(child(sent, "highDollarThresholdAmount"));
        String secondaryEmail = text(child(sent, "secondaryCardAlertsEmail"));
        String problem = !threshold.matches("[1-9]\\d{0,8}") ? "Please enter an alert amount of at least $1."
                : !secondaryEmail.isEmpty() && !EMAIL.matcher(secondaryEmail).matches() ? "Secondary email is not a valid email"
                : secondary && secondaryEmail.isEmpty() ? "Please enter a secondary email to send alerts to it."
                : sms && !alerts.smsSupported ? "Text message alerts are not available for this card."
                : alerts.fraudEnabled && !(primary(groups[3]) && primary(groups[4]))
                ? "Fraud alerts and notifications always go to the primary email." : null;
        if (problem != null) {
            call.fail(INVALID_VALUE, problem);
            return;
        }
        if (sms && !alerts.smsEnrolled.equals("VERIFIED")) {
            String key = codeKey(call.user()), code = call.field("mobileOTP");
            if (code.isEmpty()) {
                call.bank().issueCode(key, 6);
                call.fail(VERIFICATION_NEEDED, "Please enter the verification code we sent to your mobile number.");
                return;
            }
            if (!code.equals(call.bank().issuedCode(key))) {
                call.fail(WRONG_CODE, "The verification code is not correct. Please try again.");
                return;
            }
            call.bank().issuedCodes.remove(key);
            alerts.smsEnrolled = "VERIFIED";
        }
        alerts.highDollar = groups[0];
        alerts.international = groups[1];
        alerts.internet = groups[2];
        alerts.fraud = groups[3];
        alerts.system = groups[4];
        alerts.highDollarThreshold = Integer.parseInt(threshold);
        call.user().secondaryEmail = secondaryEmail;
        call.ok("");
    }

    /** Sends a new code for the user's (x_username) pending text message verification; none pending: 4043. */
    static void resendActivationCode(Call call) {
        String key = codeKey(call.user());
        if (call.bank().issuedCode(key) == null) {
            call.fail(INVALID_VALUE, "There is no verification code to send again.");
            return;
        }
        call.bank().issueCode(key, 6);
        call.ok("");
    }

    private static boolean notBlockable(Call call, Bank.Card card) {
        if (card.blockStatus.equals("NOT_ALLOWED")) {
            call.fail(INVALID_VALUE, "Blocking is not available for this card.");
            return true;
        }
        return false;
    }

    private static boolean on(Bank.AlertChannels channels) {
        return channels != null && (channels.primaryEmail || channels.sms || channels.secondaryEmail);
    }

    private static boolean primary(Bank.AlertChannels channels) {
        return channels == null || channels.primaryEmail;
    }

    /** The first child element of parent with this tag (not deeper ones), or null. */
    private static Element child(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(tag)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element element) {
        return element == null ? "" : element.getTextContent().trim();
    }
}
