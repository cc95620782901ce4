/*
 * Keeps one process-wide map of cookie values under fixed cookie names, filled by the
 * package-private setters and joined into a single Cookie header value.
 */
package net.sytavio.bolt.services;

import java.util.HashMap;

public class SessionCookies {

    private static SessionCookies instance = new SessionCookies();

    private HashMap<String, String> cookies;

    private SessionCookies() {
        cookies = new HashMap<>();
    }

    public static SessionCookies getInstance() {
        return instance;
    }

    void setTsCookie(String cookie) {

        // Values of five characters or fewer are ignored, so any value already stored stays. A
        // null value would throw.
        if ((cookie.isEmpty()) || (cookie.length() <= 5)) {
            return;
        }
        cookies.put("TS01875df8", cookie);
    }

    void setBigIpCookie(String cookie) {

        if ((cookie.isEmpty()) || (cookie.length() <= 5)) {
            return;
        }
        cookies.put("BIGipServerMobileProd2_Pool", cookie);
    }

    void setPhpSessionId(String cookie) {

        if ((cookie.isEmpty()) || (cookie.length() <= 5)) {
            return;
        }
        cookies.put("PHPSESSID", cookie);
    }

    /**
     * Values are joined with ";" in HashMap order, and the trailing separator is removed. For
     * example, "a=1" and "b=2" give "a=1;b=2", possibly in the other order. An empty map gives "".
     */
    String buildCookieHeader() {
        StringBuilder header = new StringBuilder();

        for (String key : cookies.keySet()) {
            header.append(cookies.get(key)).append(";");
        }

        if (header.length() > 1) {
            header = header.replace(header.length() - 1, header.length(), "");
        }
        else
        {
            header.append("");
        }
        return header.toString();
    }
}
