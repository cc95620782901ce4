/*
 * Drives the signed-in drawer screens through their refusal paths: a blank feedback form, a
 * malformed zip code, a wrong verification code on the profile, remember-me being switched off in
 * preferences, and an expired session. Each test signs in through AppDriver and opens a screen
 * with InfoTest.open. It proves a refusal by comparing the server's received-request count, or its
 * stored user data, before and after the action.
 */
package net.sytavio.bolt;

import static net.sytavio.bolt.AppDriver.awaitDialog;
import static net.sytavio.bolt.AppDriver.shown;
import static net.sytavio.bolt.AppDriver.signInToCards;
import static net.sytavio.bolt.InfoTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import mobileapi.MobileApiServer;
import net.cnb.cardmanager.R;
import net.sytavio.bolt.services.LogoutIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Checks and error paths of the drawer's feedback, profile, preference and page screens. */
@RunWith(RobolectricTestRunner.class)
public class InfoChecksTest {

    @Test
    public void emptyFeedbackIsRefusedAndNothingIsSent() throws Exception {
        MobileApiServer server = AppDriver.server();
        View feedback = open(signInToCards(), R.id.nav_feedback);
        // The count is taken after sign-in and after opening the screen, so only a request caused
        // by the submit click could change it.
        int sent = server.received().size();
        feedback.findViewById(R.id.btn_submit).performClick();
        awaitDialog("Please provide feedback");
        assertEquals(sent, server.received().size());
    }

    @Test
    public void profileChecksItsFieldsAndAWrongCodeShowsTheServersMessage() throws Exception {
        MobileApiServer server = AppDriver.server();
        NavigationMenu menu = signInToCards();
        View profile = open(menu, R.id.nav_user_profile);
        EditText zip = profile.findViewById(R.id.et_zipcode);
        // Four digits, one short of the five used later, so the zip check refuses the form and the
        // unchanged request count below shows nothing was sent.
        zip.setText("6270");
        int sent = server.received().size();
        profile.findViewById(R.id.btn_submit).performClick();
        awaitDialog(menu.getString(R.string.zipcode_validation));
        assertEquals(sent, server.received().size());

        // With five digits the form passes its checks and moves on to the verification code
        // screen.
        zip.setText("62704");
        profile.findViewById(R.id.btn_submit).performClick();
        assertTrue(AppDriver.idleUntil(() -> shown(menu) instanceof UpdateProfileOtpFragment));
        View otp = shown(menu).getView();
        String code = server.bank().issuedCode("alice/profileOtp");
        ((EditText) otp.findViewById(R.id.et_mobile_otp)).setText(code.equals("123456") ? "654321" : "123456");
        otp.findViewById(R.id.btn_submit).performClick();
        awaitDialog("The verification code is not valid.");
        // The refused code leaves the zip stored on the server unchanged.
        assertFalse("62704".equals(server.bank().user("alice").zip));
    }

    @Test
    public void rememberMeOffTurnsEveryPreferenceOff() throws Exception {
        View prefs = open(signInToCards(), R.id.nav_preferences);
        SwitchCompat quickBalance = prefs.findViewById(R.id.switchQuickBalance);
        SwitchCompat rememberMe = prefs.findViewById(R.id.switchRememberMe);
        // Both switches start on, so the test can see that turning remember-me off also clears
        // quick balance.
        quickBalance.setChecked(true);
        rememberMe.setChecked(true);
        // Sets the pressed state that a finger would leave, then the click toggles remember-me
        // off.
        rememberMe.setPressed(true);
        rememberMe.performClick();
        AppDriver.tapDialog(R.id.btn_done);
        assertFalse(quickBalance.isChecked() || rememberMe.isChecked());
    }

    @Test
    public void endedSessionSignsOutFromThePages() throws Exception {
        MobileApiServer server = AppDriver.server();
        NavigationMenu menu = signInToCards();
        // Every session is ended on the server before the page opens, so the request made by
        // opening help is refused.
        server.expireSessions();
        open(menu, R.id.nav_help);
        // Peeking waits without consuming the queued service; getNextStartedService below then
        // takes that same intent to check its class.
        assertTrue(AppDriver.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null));
        assertEquals(LogoutIntentService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
