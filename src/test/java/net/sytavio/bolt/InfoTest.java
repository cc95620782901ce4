/*
 * Exercises the drawer's information and account screens end to end against the server: the about
 * and help web pages, feedback submission, a profile e-mail change confirmed by a one-time code,
 * and the quick-balance and remember-me preferences. The static helpers open and loaded are also
 * used by other test classes. open returns the view of whatever fragment the menu shows after a
 * drawer item is chosen. loaded blocks until a WebView has loaded the expected URL. Each test then
 * checks both what the app shows and what the server stored.
 */
package net.sytavio.bolt;

import static net.sytavio.bolt.AppDriver.awaitDialog;
import static net.sytavio.bolt.AppDriver.shown;
import static net.sytavio.bolt.AppDriver.signInToCards;
import static net.sytavio.bolt.AppDriver.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import java.net.URL;
import java.util.Scanner;

import mobileapi.MobileApiServer;
import net.cnb.cardmanager.R;
import net.sytavio.bolt.services.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer's about, help, feedback, profile and login preference screens, one test a job. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    /** Taps a drawer item and returns the screen it shows. */
    static View open(NavigationMenu menu, int item) {
        menu.navigationView.getMenu().performIdentifierAction(item, 0);
        return shown(menu).getView();
    }

    /**
     * Fails the test unless the WebView with id web loads exactly url; only the last URL the
     * shadow recorded is compared, so a later load replaces an earlier one.
     */
    static void loaded(View screen, int web, String url) {
        WebView page = screen.findViewById(web);
        assertTrue(AppDriver.idleUntil(() -> url.equals(shadowOf(page).getLastLoadedUrl())));
    }

    @Test
    public void aboutShowsItsPageWhosePrivacyLinkOpensThePolicyAndDoneReturnsToCards() throws Exception {
        MobileApiServer server = AppDriver.server();
        NavigationMenu menu = signInToCards();
        View about = open(menu, R.id.nav_about);
        loaded(about, R.id.aboutwebview, server.pageUrl("about"));

        URL page = new URL(server.pageUrl("about"));
        // The \A delimiter matches only at the start of input, so next() returns the whole page as
        // one token.
        String html = new Scanner(page.openStream(), "UTF-8").useDelimiter("\\A").next();
        // The greedy leading .* makes the group capture the last href in the page, which is then
        // resolved against the about page's URL so a relative link becomes absolute.
        String link = new URL(page, html.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1")).toString();
        WebView web = about.findViewById(R.id.aboutwebview);
        // Hands the link to the page's own WebViewClient, as a tap inside the page would, so the
        // app's link handling opens the policy screen.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        View policy = shown(menu).getView();
        loaded(policy, R.id.policywebview, server.pageUrl("privacypolicy"));

        // Done on the policy screen goes back to about, whose page loads again; done there returns
        // to the cards list.
        policy.findViewById(R.id.btn_done).performClick();
        View aboutAgain = shown(menu).getView();
        loaded(aboutAgain, R.id.aboutwebview, server.pageUrl("about"));
        aboutAgain.findViewById(R.id.btn_done).performClick();
        assertTrue(shown(menu) instanceof CardAccountsFragment);
    }

    @Test
    public void helpShowsItsPageAndPhoneShowsTheDevice() throws Exception {
        MobileApiServer server = AppDriver.server();
        View help = open(signInToCards(), R.id.nav_help);
        loaded(help, R.id.helpwebview, server.pageUrl("help"));
        help.findViewById(R.id.btn_phone).performClick();
        String dialog = AppDriver.dialogText();
        // Each device detail is matched together with its surrounding double quotes, so a value
        // that happens to occur elsewhere in the text does not count.
        assertTrue(dialog, dialog.contains("\"" + Build.MODEL + "\"") && dialog.contains("\"Android\"")
                && dialog.contains("\"" + Build.VERSION.RELEASE + "\""));
    }

    @Test
    public void feedbackIsStoredAndTheSuccessDialogReturnsToCards() throws Exception {
        MobileApiServer server = AppDriver.server();
        NavigationMenu menu = signInToCards();
        View feedback = open(menu, R.id.nav_feedback);
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("Great app & fast");
        feedback.findViewById(R.id.btn_submit).performClick();
        awaitDialog("Thank you for your feedback.");
        assertTrue(server.bank().user("alice").feedback.contains("Great app & fast"));
        tapDialog(R.id.btn_ok);
        assertTrue(shown(menu) instanceof CardAccountsFragment);
    }

    @Test
    public void changedEmailIsSentWithTheCodeAndTheNextProfileShowsIt() throws Exception {
        MobileApiServer server = AppDriver.server();
        NavigationMenu menu = signInToCards();
        View profile = open(menu, R.id.nav_user_profile);
        EditText email = profile.findViewById(R.id.et_email);
        // The form starts filled with the e-mail the server holds for the user.
        assertEquals(server.bank().user("alice").email, email.getText().toString());
        email.setText("alice.new@example.com");
        profile.findViewById(R.id.btn_submit).performClick();
        assertTrue(AppDriver.idleUntil(() -> shown(menu) instanceof UpdateProfileOtpFragment));

        View otp = shown(menu).getView();
        ((EditText) otp.findViewById(R.id.et_mobile_otp)).setText(server.bank().issuedCode("alice/profileOtp"));
        otp.findViewById(R.id.btn_submit).performClick();
        awaitDialog(menu.getString(R.string.profile_update_success_title));
        assertEquals("alice.new@example.com", server.bank().user("alice").email);
        tapDialog(R.id.btn_ok);
        assertTrue(shown(menu) instanceof CardAccountsFragment);

        // Clears the session singleton, so the second sign-in starts a new session and the profile
        // below is filled from that sign-in.
        SessionManager.resetInstance();
        View next = open(signInToCards(), R.id.nav_user_profile);
        assertEquals("alice.new@example.com", ((EditText) next.findViewById(R.id.et_email)).getText().toString());
    }

    @Test
    public void quickBalanceTurnsOnRememberMeAndSaveMakesTheNextLoginOfferIt() throws Exception {
        MobileApiServer server = AppDriver.server();
        // Quick balance is stored off before sign-in, so the click below turns it on.
        server.bank().user("alice").preferences.put("quickBalance", "0");
        NavigationMenu menu = signInToCards();
        View prefs = open(menu, R.id.nav_preferences);
        SwitchCompat quickBalance = prefs.findViewById(R.id.switchQuickBalance);
        quickBalance.setPressed(true);
        quickBalance.performClick();
        // Turning quick balance on also switches remember-me on, which the next assertion checks.
        tapDialog(R.id.btnDone);
        assertTrue(((SwitchCompat) prefs.findViewById(R.id.switchRememberMe)).isChecked());

        prefs.findViewById(R.id.btn_save).performClick();
        assertTrue(AppDriver.idleUntil(() -> shown(menu) instanceof CardAccountsFragment));
        // Saving writes both preferences to the server as on.
        assertTrue(server.bank().user("alice").preference("quickBalance"));
        assertTrue(server.bank().user("alice").preference("rememberUsername"));

        // The appLaunch extra starts Login as an app launch would, and the remembered username is
        // already filled in.
        Login login = AppDriver.launch(Login.class, new Intent().putExtra("appLaunch", true));
        assertEquals("alice", ((EditText) login.findViewById(R.id.et_username)).getText().toString());
        AppDriver.swipeUp(login.findViewById(R.id.tv_quick_balance));
        android.app.Activity balances = AppDriver.next(QuickBalance.class);
        // Balances appear only after loading, so the test waits until the amount is on screen.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(balances).contains("1200.50")));
    }
}
