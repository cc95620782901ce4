/*
 * Robolectric tests that a signed-in session ends with a logout and a return to Login, triggered
 * either by the server expiring sessions or by the idle alarm. Robolectric only records started
 * services, so both tests run LogoutIntentService by hand through runStartedLogoutService. Both
 * then check, through assertLoginAfterLogout, that Login opened with logoutValue set and that the
 * server received Logout. The alarm test also checks that a later screen launch is redirected to
 * Login.
 */
package net.sytavio.bolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import mobileapi.MobileApiServer;
import net.sytavio.bolt.services.LogoutIntentService;
import net.sytavio.bolt.services.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /** Runs the service the app started, as Android would. */
    private static void runStartedLogoutService() {
        // Takes the recorded service starts in order, so if another service was started first, the
        // class-name check fails.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LogoutIntentService.class.getName(), service.getComponent().getClassName());
        // create() followed by handleIntent() runs the service's work synchronously on the test
        // thread.
        Robolectric.buildIntentService(LogoutIntentService.class, service).create().handleIntent();
    }

    private static void assertLoginAfterLogout(MobileApiServer server) {
        Intent login = AppDriver.expect(Login.class);
        assertTrue(login.getBooleanExtra("logoutValue", false));
        assertTrue(server.received().contains("Logout"));
    }

    @Test
    public void sessionEndedByTheServerReturnsToLogin() throws Exception {
        Intent menu = AppDriver.signInIntent("alice", "Passw0rd1");
        MobileApiServer server = AppDriver.server();
        // Sessions expire before the menu opens, so the menu's first server call meets an ended
        // session and SessionManager sets flagged.
        server.expireSessions();
        AppDriver.open(menu);
        assertTrue(AppDriver.idleUntil(() -> SessionManager.getInstance().flagged));
        runStartedLogoutService();
        assertLoginAfterLogout(server);
    }

    @Test
    public void idleAlarmLogsOutAndTheNextScreenOpensLogin() throws Exception {
        AppDriver.signIn("alice", "Passw0rd1");
        MobileApiServer server = AppDriver.server();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertTrue(AppDriver.idleUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm must trigger more than 6 × 60 × 1000 = 360000 ms from now.
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() > 6 * 60 * 1000);
        PendingIntent operation = alarm.operation;
        assertNotNull(operation);
        // Sends the alarm's operation directly instead of waiting for its trigger time.
        operation.send();
        // The wait's result is not asserted; runStartedLogoutService fails anyway if no service
        // was started.
        AppDriver.idleUntil(() -> false == shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().isEmpty());
        runStartedLogoutService();
        assertTrue(SessionManager.getInstance().eligible);
        assertLoginAfterLogout(server);

        AppDriver.launch(QuickBalance.class, new Intent());
        Intent login = AppDriver.nextStarted();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // The default is true, so this passes only when the extra is present and false.
        assertFalse(login.getBooleanExtra("appLaunch", true));
    }
}
