/*
 * Checks where signing in leads for each seeded user: the menu with a session and cards, an
 * add-card action for a user without a card, and the password-change and device-registration
 * screens. It also checks the failure paths for a wrong password, an empty field and an outdated
 * app, the remembered username after sign-out, and the enrolment and reset links. signInIntent
 * returns the intent that login starts, so most tests assert only on its class and extras.
 */
package net.sytavio.bolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import mobileapi.MobileApiServer;
import net.cnb.cardmanager.R;
import net.sytavio.bolt.account.NoticeExtras;
import net.sytavio.bolt.deviceregistration.DeviceRegister1A;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.userregistration.UserRegister1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void rightPasswordOpensTheMenuWithTheUsersSessionAndCards() {
        Intent next = AppDriver.signInIntent("alice", "Passw0rd1");
        assertEquals(NavigationMenu.class.getName(), next.getComponent().getClassName());
        // With no action extra the menu opens normally; a user without cards gets the "addcard"
        // action instead, as the next test shows.
        assertEquals(null, next.getStringExtra("net.sytavio.bolt.action"));
        SessionManager session = SessionManager.getInstance();
        assertEquals("alice", session.userName);
        assertFalse(session.getSessionId().isEmpty());
        // The session's account list begins with a NoticeExtras entry, and loading is still set
        // when the menu is started.
        assertTrue(session.accountList.get(0) instanceof NoticeExtras);
        assertTrue(session.loading);
    }

    @Test
    public void userWithoutCardIsSentToAddOne() {
        assertEquals("addcard", AppDriver.signInIntent("dave", "Passw0rd4").getStringExtra("net.sytavio.bolt.action"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() {
        Login login = AppDriver.typeSignIn("alice", "Wrong0pass");
        AppDriver.awaitDialog("Invalid username or password.");
        // After the refused password no screen is started and login stays open.
        assertEquals(null, AppDriver.nextStarted());
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyFieldShowsTheValidatorsMessageAndSendsNothing() {
        MobileApiServer server = AppDriver.server();
        // Only the username is filled, so the validator refuses before any request is made, and
        // the server's received list stays empty for the whole test.
        Login login = AppDriver.launch(Login.class, new Intent());
        ((EditText) login.findViewById(R.id.et_username)).setText("alice");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(AppDriver.dialogText().contains(login.getString(R.string.password_required)));
        assertTrue(server.received().isEmpty());
    }

    @Test
    public void passwordChangeAndUnregisteredDeviceHaveTheirScreens() {
        // Each user's stored state chooses the next screen: one must change the password first,
        // the other is on an unregistered device.
        assertEquals(PasswordChangeRequired.class.getName(),
                AppDriver.signInIntent("carol", "Passw0rd3").getComponent().getClassName());
        assertEquals(DeviceRegister1A.class.getName(),
                AppDriver.signInIntent("bob", "Passw0rd2").getComponent().getClassName());
    }

    @Test
    public void signedOutLoginSaysSoAndRemembersTheUsername() {
        AppDriver.server();
        Activity plain = AppDriver.launch(Login.class, new Intent());
        assertFalse(AppDriver.screenText(plain).contains(plain.getString(R.string.logged_out_message)));
        // Remember-me and the username are stored between the two launches, so the logged-out
        // login fills the username field; the first launch lacks the logoutValue extra and shows
        // no sign-out message.
        net.sytavio.bolt.cache.CachePrefs.saveRememberMe("1", plain);
        net.sytavio.bolt.cache.CachePrefs.saveCredentials("alice", null, plain);
        Activity after = AppDriver.launch(Login.class, new Intent().putExtra("logoutValue", true));
        assertTrue(AppDriver.screenText(after).contains(after.getString(R.string.logged_out_message)));
        assertEquals("alice", ((EditText) after.findViewById(R.id.et_username)).getText().toString());
    }

    @Test
    public void linksOpenEnrolmentAndPasswordReset() {
        AppDriver.server();
        Login login = AppDriver.launch(Login.class, new Intent());
        login.findViewById(R.id.tv_register).performClick();
        Intent register = AppDriver.nextStarted();
        assertEquals(UserRegister1.class.getName(), register.getComponent().getClassName());
        // Enrolment is started with no extras at all.
        assertEquals(null, register.getExtras());
        login.findViewById(R.id.tv_forgot_password).performClick();
        assertEquals(PasswordReset1.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }

    @Test
    public void outdatedAppVersionOffersTheStoreLink() {
        // Setting the server's minimum version to "2.0" makes sign-in stop at the update dialog.
        AppDriver.server().bank().minimumAppVersion = "2.0";
        AppDriver.typeSignIn("alice", "Passw0rd1");
        AppDriver.awaitDialog("A newer version of the app is required");
        AppDriver.tapDialog(R.id.btn_open);
        // The open button starts some activity; the test checks only that one was started.
        assertTrue(AppDriver.nextStarted() != null);
        // The cards request is never sent, so sign-in did not go on past the version check.
        assertFalse(AppDriver.server().received().contains("GetUserCardsAndACHAccounts"));
    }
}
