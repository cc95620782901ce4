// Test replacement of the bank's mobile API: one signed-in session.
package mobileapi;

/**
 * A session opened by a sign-in. Its id travels in SessionHeader/sessionId and as the PHPSESSID
 * cookie. It ends on Logout, after the server's idle time, or on MobileApiServer.expireSessions().
 */
public class Session {
    public final String id;
    public final Bank.User user;
    /** The device the user signed in from. */
    public final String deviceId;
    long lastUsed = System.currentTimeMillis();
    boolean ended;

    Session(String id, Bank.User user, String deviceId) {
        this.id = id;
        this.user = user;
        this.deviceId = deviceId;
    }

    public boolean isEnded() {
        return ended;
    }
}
