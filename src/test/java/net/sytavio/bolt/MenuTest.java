/*
 * Tests the signed-in menu and the flows around sign-in under Robolectric against MobileApiServer.
 * These cover drawer items and their screens, the cards list, pending e-sign and terms, logout
 * with quick balance, and fingerprint sign-in. Each test signs in through AppDriver, drives the
 * screens by taps, and checks both what they show and what the server's bank records. Tests that
 * need other server state change it through AppDriver.server() before signing in.
 */
package net.sytavio.bolt;

import static net.sytavio.bolt.AppDriver.next;
import static net.sytavio.bolt.AppDriver.shown;
import static net.sytavio.bolt.AppDriver.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import androidkeystore.AndroidKeyStoreStandIn;
import mobileapi.MobileApiServer;
import net.cnb.cardmanager.R;
import net.sytavio.bolt.cache.CachePrefs;
import net.sytavio.bolt.e_sign_agreement.ESignAgreementActivity;
import net.sytavio.bolt.services.LogoutIntentService;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.termsAndConditionAcceptance.TermsAndConditionAcceptanceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Waits until the drawer header shows the user's full name, so the profile has loaded before
     * the test reads any screen.
     */
    private static NavigationMenu signIn(String user, String password) throws Exception {
        NavigationMenu menu = (NavigationMenu) AppDriver.signIn(user, password);
        TextView name = menu.navigationView.getHeaderView(0).findViewById(R.id.tv_user_full_name);
        assertTrue(AppDriver.idleUntil(() -> name.getText().length() > 0));
        return menu;
    }

    /**
     * Measures and lays the list out at 1000 by 4000 pixels so its rows are bound and
     * findViewHolderForAdapterPosition returns them. It is called again after the screen changes.
     */
    private static RecyclerView cards(NavigationMenu menu) {
        RecyclerView list = menu.findViewById(R.id.card_accounts_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    /** Runs the logout service the app started and returns the screen it opens. */
    private static Intent loggedOut() {
        // Robolectric records started services instead of running them, so the logout service is
        // built and its intent handled here. It must then start Login with logoutValue set.
        Application app = RuntimeEnvironment.getApplication();
        Intent[] service = new Intent[1];
        AppDriver.idleUntil(() -> (service[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(LogoutIntentService.class.getName(), service[0].getComponent().getClassName());
        Robolectric.buildIntentService(LogoutIntentService.class, service[0]).create().handleIntent();
        Intent login = AppDriver.expect(Login.class);
        assertTrue(login.getBooleanExtra("logoutValue", false));
        return login;
    }

    @Test
    public void headerShowsProfileAndDrawerItemsOpenTheirScreens() throws Exception {
        NavigationMenu menu = signIn("alice", "Passw0rd1");
        assertEquals("Alice Archer", ((TextView) menu.navigationView.getHeaderView(0).findViewById(R.id.tv_user_full_name)).getText().toString());
        assertEquals("CardAccountsFragment", shown(menu).getClass().getSimpleName());
        // items and screens are paired by index, so both arrays must keep the same order and
        // length. The last tap leads back to the cards screen.
        int[] items = {R.id.nav_user_profile, R.id.nav_send_money, R.id.nav_recipient, R.id.nav_travel_notice, R.id.nav_atm,
                R.id.nav_setttings, R.id.nav_preferences, R.id.nav_feedback, R.id.nav_help, R.id.nav_about, R.id.nav_cards_accounts};
        String[] screens = {"UserProfileFragment", "SendMoneyFragment", "ManageRecipientFragment", "TravelNoticeFragment", "AtmLocatorHostFragment",
                "SettingsFragment", "LoginPreferencesFragment", "FeedbackFragment", "HelpFragment", "AboutFragment", "CardAccountsFragment"};
        for (int i = 0; i < items.length; i++) {
            menu.navigationView.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i], shown(menu).getClass().getSimpleName());
        }
    }

    @Test
    public void cardsListShowsCardsAndAchAccountsAndOpensThem() throws Exception {
        NavigationMenu menu = signIn("alice", "Passw0rd1");
        RecyclerView list = cards(menu);
        // Four rows: the cards and an ACH account, the account being at position 3.
        assertEquals(4, list.getAdapter().getItemCount());
        String text = AppDriver.screenText(menu);
        assertTrue(text, text.contains("•••• •••• •••• 1234") && text.contains("$1200.50") && text.contains("$305.25")
                && text.contains("x6789"));

        // Tapping a card opens its actions with the full card number as the CardNumber argument,
        // and stores it as SessionManager's pan.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Fragment actions = shown(menu);
        assertEquals("CardActionFragment", actions.getClass().getSimpleName());
        assertEquals("4000123412341234", actions.getArguments().getString("CardNumber"));
        assertEquals("4000123412341234", SessionManager.getInstance().pan);

        // commitNow removes the actions screen at once, so the cards list can be found and tapped
        // again.
        menu.getSupportFragmentManager().beginTransaction().remove(actions).commitNow();
        cards(menu).findViewHolderForAdapterPosition(3).itemView.performClick();
        Fragment ach = shown(menu);
        assertEquals("AddUpdateAchAccountFragment", ach.getClass().getSimpleName());
        // The ACH row opens the account form in edit mode with its account number.
        assertEquals("000123456789", ach.getArguments().getString("account_number"));
        assertTrue(ach.getArguments().getBoolean("isEditMode"));
    }

    @Test
    public void lastPaymentNotReceivedShowsTheBankAccountIntro() throws Exception {
        // For ivan, the cards item shows AddAccountDialogFragment instead of the cards list.
        NavigationMenu menu = signIn("ivan", "Passw0rd9");
        menu.navigationView.getMenu().performIdentifierAction(R.id.nav_cards_accounts, 0);
        assertEquals("AddAccountDialogFragment", shown(menu).getClass().getSimpleName());
        String text = AppDriver.screenText(menu);
        assertTrue(text, text.contains("Unable to Receive Money") && text.contains("Add a bank account to receive money."));
    }

    @Test
    public void pendingESignIsShownAndAcceptRecordsIt() throws Exception {
        MobileApiServer server = AppDriver.server();
        signIn("erin", "Passw0rd5");
        Activity esign = next(ESignAgreementActivity.class);
        WebView page = esign.findViewById(R.id.webViewESign);
        // The page is ready once the WebView's last loaded URL is the server's esign page.
        assertTrue(AppDriver.idleUntil(() -> server.pageUrl("esign").equals(shadowOf(page).getLastLoadedUrl())));

        esign.findViewById(R.id.btn_accept).performClick();
        // Accept finishes the activity and clears esignPending on the server, and no other
        // activity is started after it.
        assertTrue(AppDriver.idleUntil(esign::isFinishing));
        assertFalse(server.bank().user("erin").esignPending);
        assertNull(AppDriver.nextStarted());
    }

    @Test
    public void eSignAcceptGoesOnToTermsWhenTheyAreRequired() throws Exception {
        // With e-sign marked pending for frank before sign-in, e-sign shows first and terms follow
        // after accept.
        AppDriver.server().bank().user("frank").esignPending = true;
        signIn("frank", "Passw0rd6");
        next(ESignAgreementActivity.class).findViewById(R.id.btn_accept).performClick();
        next(TermsAndConditionAcceptanceActivity.class);
    }

    @Test
    public void eSignDeclineSignsOut() throws Exception {
        MobileApiServer server = AppDriver.server();
        signIn("erin", "Passw0rd5");
        next(ESignAgreementActivity.class).findViewById(R.id.btn_decline).performClick();
        tapDialog(R.id.btn_confirm);
        loggedOut();
        // Declining and confirming signs out and leaves the e-sign pending on the server.
        assertTrue(server.bank().user("erin").esignPending);
    }

    @Test
    public void newTermsAreShownAndAcceptRecordsTheVersion() throws Exception {
        MobileApiServer server = AppDriver.server();
        signIn("frank", "Passw0rd6");
        Activity terms = next(TermsAndConditionAcceptanceActivity.class);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(terms).contains("Prairie State Credit Union mobile terms, version 2")));

        terms.findViewById(R.id.btn_accept).performClick();
        assertTrue(AppDriver.idleUntil(terms::isFinishing));
        // Accepting records version "2" under key "102" in frank's termsAccepted.
        assertEquals("2", server.bank().user("frank").termsAccepted.get("102"));
    }

    @Test
    public void declineTermsSignsOut() throws Exception {
        MobileApiServer server = AppDriver.server();
        signIn("frank", "Passw0rd6");
        Activity terms = next(TermsAndConditionAcceptanceActivity.class);
        terms.findViewById(R.id.btn_decline).performClick();
        tapDialog(R.id.btn_confirm);
        loggedOut();
        // The decline keeps the version accepted before, "1".
        assertEquals("1", server.bank().user("frank").termsAccepted.get("102"));
    }

    @Test
    public void logoutConfirmedEndsTheSessionAndLoginsQuickBalanceWorksAgain() throws Exception {
        MobileApiServer server = AppDriver.server();
        NavigationMenu menu = signIn("alice", "Passw0rd1");
        // Kept so the server can be checked after logout, which must remove this session.
        String session = SessionManager.getInstance().getSessionId();
        menu.navigationView.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        tapDialog(R.id.btn_logout);
        Activity login = AppDriver.open(loggedOut());
        assertNull(server.session(session));
        // Remember-me and quick balance are saved in CachePrefs directly for alice. A swipe up
        // over tv_quick_balance then opens QuickBalance showing her card balance, and no other
        // screen is started.
        CachePrefs.saveCredentials("alice", null, login);
        CachePrefs.saveRememberMe("1", login);
        CachePrefs.saveQuickBalance("1", login);
        AppDriver.swipeUp(login.findViewById(R.id.tv_quick_balance));
        Activity balances = next(QuickBalance.class);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(balances).contains("1200.50")));
        assertNull(AppDriver.nextStarted());
    }

    /**
     * Sets up fingerprint hardware, enrolled or not, and installs AndroidKeyStoreStandIn. It also
     * calls AppDriver.server so the mobile API is up before sign-in.
     */
    private static ShadowFingerprintManager fingerprint(boolean enrolled) {
        AppDriver.server();
        AndroidKeyStoreStandIn.install();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager shadow = Shadow.extract(app.getSystemService(FingerprintManager.class));
        shadow.setHasEnrolledFingerprints(enrolled);
        shadow.setIsHardwareDetected(true);
        return shadow;
    }

    @Test
    public void fingerprintTurnedOnIsRegisteredOnTheCardsScreenAndSignsInFromLogin() throws Exception {
        ShadowFingerprintManager sensor = fingerprint(true);
        NavigationMenu menu = signIn("alice", "Passw0rd1");
        android.view.View prefs = InfoTest.open(menu, R.id.nav_preferences);
        android.view.View fingerprintSwitch = prefs.findViewById(R.id.switchLoginWithFingerprint);
        // Marked pressed before the click, as under a touch.
        fingerprintSwitch.setPressed(true);
        fingerprintSwitch.performClick();
        tapDialog(R.id.btnDone);
        prefs.findViewById(R.id.btn_save).performClick();
        // Saving asks to register a fingerprint. A successful scan stores "1" under
        // BOLT$_FINGERPRINT in BOLT$_USER_DATA.
        AppDriver.awaitDialog("Register Fingerprint");
        sensor.authenticationSucceeds();
        assertTrue(AppDriver.idleUntil(() -> "1".equals(RuntimeEnvironment.getApplication()
                .getSharedPreferences("BOLT$_USER_DATA", Context.MODE_PRIVATE).getString("BOLT$_FINGERPRINT", ""))));
        menu.navigationView.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        tapDialog(R.id.btn_logout);
        AppDriver.open(loggedOut());
        // After logout, Login prompts for a fingerprint. A failed scan starts nothing, and a
        // successful one starts NavigationMenu.
        AppDriver.awaitDialog("Place your finger on the sensor to sign in.");
        sensor.authenticationFails();
        assertNull(AppDriver.nextStarted());
        sensor.authenticationSucceeds();
        AppDriver.expect(NavigationMenu.class);
    }

    @Test
    public void withoutAnEnrolledFingerprintTheNoFingerprintDialogShows() throws Exception {
        fingerprint(false);
        // With no fingerprint enrolled and registration saved as "false", signing in shows the
        // no-fingerprint dialog.
        CachePrefs.saveFingerprintRegister("false", RuntimeEnvironment.getApplication());
        signIn("alice", "Passw0rd1");
        AppDriver.awaitDialog("No fingerprint is registered");
    }
}
