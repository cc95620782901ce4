// Test replacement of the bank's mobile API: one SOAP request and its reply.
package mobileapi;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What an Operation sees of a request: the parsed envelope, its fields by tag name, the session
 * and the bank; and how it answers. The reply is a SOAP envelope with
 * SessionHeader/sessionId (while a session is live) and
 * return{x_response, x_error{x_error_code, x_error_shortmessage, x_error_longmessage}, payload}.
 * Payload XML must carry no whitespace between elements and no empty element the app reads
 * (its parsers call getFirstChild().getNodeValue() and cast child nodes to Element).
 */
public class Call {

    /** Unknown or ended session; the app returns to Login. */
    public static final String SESSION_EXPIRED = "1000";
    /** Wrong username or password. */
    public static final String INVALID_CREDENTIALS = "4001";
    /** Outdated app; the message is "text|store url" for the app's app-link dialog. */
    public static final String APP_UPDATE_REQUIRED = "4002";
    /** A refusal the app shows in a dialog whose OK returns to Login. */
    public static final String REFUSED = "4006";
    /** The device is not registered for the user (chosen for this replacement; see AuthOperations.login). */
    public static final String DEVICE_NOT_REGISTERED = "4010";
    /** The user must change the password before anything else. */
    public static final String PASSWORD_CHANGE_REQUIRED = "4021";
    /** Quick balance is turned off in the user's login preferences (chosen for this replacement). */
    public static final String QUICK_BALANCE_OFF = "4030";

    final MobileApiServer server;
    final String operation;
    final Document request;
    final Element operationElement;
    Session session;
    String reply;

    Call(MobileApiServer server, String operation, Document request, Element operationElement) {
        this.server = server;
        this.operation = operation;
        this.request = request;
        this.operationElement = operationElement;
    }

    /** The operation name without prefix, e.g. "Logout". */
    public String operation() {
        return operation;
    }

    /** The whole request envelope (namespace-unaware DOM; tag names keep their prefixes). */
    public Document request() {
        return request;
    }

    /** The body's operation element, e.g. urn:Logout. */
    public Element operationElement() {
        return operationElement;
    }

    /** Trimmed text of the first element with this tag inside the operation, "" if absent. */
    public String field(String tag) {
        Node node = operationElement.getElementsByTagName(tag).item(0);
        return node == null ? "" : node.getTextContent().trim();
    }

    public boolean has(String tag) {
        return operationElement.getElementsByTagName(tag).getLength() > 0;
    }

    /** All elements with this tag inside the operation, in document order. */
    public NodeList elements(String tag) {
        return operationElement.getElementsByTagName(tag);
    }

    /** The request's device/deviceExtended deviceId ("null" under Robolectric). */
    public String deviceId() {
        return field("deviceId");
    }

    public Bank bank() {
        return server.bank();
    }

    public MobileApiServer server() {
        return server;
    }

    /** The live session the request carried, or null. */
    public Session session() {
        return session;
    }

    /** The session's user, or null. */
    public Bank.User user() {
        return session == null ? null : session.user;
    }

    /** Opens a new session for the user on the request's device; the reply carries its id. */
    public Session startSession(Bank.User user) {
        session = server.newSession(user, deviceId());
        return session;
    }

    /** Ends the current session; the reply carries no session id. */
    public void endSession() {
        if (session != null) {
            session.ended = true;
            session = null;
        }
    }

    /** Success (x_response 1) with the given payload XML after x_error. */
    public void ok(String payloadXml) {
        reply(true, "0", "Success", "Success", payloadXml);
    }

    /** Failure (x_response 0) with the code and message. */
    public void fail(String code, String message) {
        reply(false, code, message, message, "");
    }

    /** The general answer; the other reply methods end here. */
    public void reply(boolean success, String code, String shortMessage, String longMessage, String payloadXml) {
        if (reply != null) {
            throw new IllegalStateException(operation + " answered twice");
        }
        reply = el("x_response", success ? "1" : "0")
                + "<x_error>" + el("x_error_code", code) + el("x_error_shortmessage", shortMessage)
                + el("x_error_longmessage", longMessage) + "</x_error>"
                + (payloadXml == null ? "" : payloadXml);
    }

    /** XML-escapes a value; null gives "". */
    public static String esc(Object value) {
        if (value == null) {
            return "";
        }
        String s = value.toString();
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** {@code <tag>escaped value</tag>}. */
    public static String el(String tag, Object value) {
        return "<" + tag + ">" + esc(value) + "</" + tag + ">";
    }
}
