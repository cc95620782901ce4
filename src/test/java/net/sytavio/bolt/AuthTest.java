/*
 * Walks the flows reached from Login under Robolectric: device registration, password change and
 * reset, username recovery, enrolment and quick balance. The mock bank is reached through
 * AppDriver.server(). The field screen holds the current activity. The helpers type, click and
 * select act on it, and next, open and launch replace it, so a step must follow the screen change
 * it depends on. After the UI flow, a test usually checks the bank's users, cards, enrolments or
 * issued codes, which proves the request reached the server. The flows branch by card kind:
 * plastic cards take an SSN, PIN cards a callback number, ineligible cards a bank account, and
 * receive-only cards nothing more.
 */
package net.sytavio.bolt;

import static net.sytavio.bolt.AppDriver.awaitDialog;
import static net.sytavio.bolt.AppDriver.expect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.time.YearMonth;

import mobileapi.Bank;
import net.cnb.cardmanager.R;
import net.sytavio.bolt.ach.AddAccountActivity;
import net.sytavio.bolt.ach.AddAccountDialogActivity;
import net.sytavio.bolt.cache.CachePrefs;
import net.sytavio.bolt.deviceregistration.DeviceRegister1B;
import net.sytavio.bolt.deviceregistration.DeviceRegister2APlastic;
import net.sytavio.bolt.deviceregistration.DeviceRegister2BPin;
import net.sytavio.bolt.deviceregistration.DeviceRegister3;
import net.sytavio.bolt.userregistration.UserRegister1;
import net.sytavio.bolt.userregistration.UserRegister2APlastic;
import net.sytavio.bolt.userregistration.UserRegister2BPin;
import net.sytavio.bolt.userregistration.UserRegister3;
import net.sytavio.bolt.userregistration.UserRegisterFinal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Device registration, password change and reset, enrolment and quick balance, from Login's exits. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * The activity under test; every helper reads its views, so it must be set before the first
     * type or click.
     */
    private Activity screen;

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Idling the main looper after the click lets posted work run before the next step looks at
     * the screen, such as a started activity or a shown dialog.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compares each item with equals, so the spinner's items must be strings matching the text
     * exactly, such as a two-digit month. With no match the selection is left as it was. With
     * duplicates the last match wins.
     */
    private void select(int id, String item) {
        Spinner spinner = screen.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The card's expiry (YYYY-MM) in the replacement. */
    private static String expiry(String pan) {
        // Returns null-safe nothing: an unknown pan makes card return null here, so callers pass
        // only known pans.
        return AppDriver.server().bank().card(pan).expiry;
    }

    /**
     * Splits a YYYY-MM string: the characters from index 5 give the two-digit month, and the first
     * four give the year.
     */
    private void selectExpiry(String expiry) {
        select(R.id.sp_month, expiry.substring(5));
        select(R.id.sp_year, expiry.substring(0, 4));
    }

    private void next(Class<?> type) throws Exception {
        screen = AppDriver.next(type);
    }

    /** Signs bob in (device not registered), goes through the intro and picks card 0 (PIN) or 1 (plastic). */
    private void pickBobsCard(int card) throws Exception {
        // bob's device is not registered, so signing in leads into device registration rather than
        // to the menu.
        screen = AppDriver.open(AppDriver.signInIntent("bob", "Passw0rd2"));
        click(R.id.btn_submit);
        next(DeviceRegister1B.class);
        RadioGroup cards = screen.findViewById(R.id.radio_grp_cards);
        // The card list loads asynchronously; waiting for both radio buttons avoids checking a
        // card before it exists.
        assertTrue(AppDriver.idleUntil(() -> cards.getChildCount() == 2));
        // A negative value leaves no card checked, which deviceRegistrationChecks uses to reach
        // the no-card dialog.
        if (card >= 0) {
            cards.check(card);
        }
        click(R.id.btn_submit);
    }

    private void finishDeviceRegistration() throws Exception {
        next(DeviceRegister3.class);
        click(R.id.btn_done);
        expect(NavigationMenu.class);
        // The registration must reach the server, which records this device for bob as the entry
        // "null".
        assertTrue(AppDriver.server().bank().user("bob").devices.contains("null"));
    }

    @Test
    public void deviceIsRegisteredWithAPlasticCard() throws Exception {
        // Card 1 takes the plastic route, which is verified by expiry and the last four SSN
        // digits.
        pickBobsCard(1);
        next(DeviceRegister2APlastic.class);
        selectExpiry(expiry("5100876587658765"));
        type(R.id.et_ssn, "2222");
        click(R.id.btn_next);
        finishDeviceRegistration();
    }

    @Test
    public void deviceIsRegisteredWithAPinCard() throws Exception {
        // Card 0 takes the PIN route, which is verified by expiry and a callback number.
        pickBobsCard(0);
        next(DeviceRegister2BPin.class);
        selectExpiry(expiry("4000987698769876"));
        type(R.id.et_callback_number, "5551230002");
        click(R.id.btn_next);
        finishDeviceRegistration();
    }

    @Test
    public void requiredPasswordChangeLeadsToTheMenuAndTheNewPasswordSignsIn() throws Exception {
        // carol must change her password, so signing in opens PasswordChangeRequired instead of
        // the menu.
        screen = AppDriver.open(AppDriver.signInIntent("carol", "Passw0rd3"));
        assertTrue(screen instanceof PasswordChangeRequired);
        type(R.id.et_current_password, "Passw0rd3");
        type(R.id.et_new_password, "N3w!Passw0rd");
        type(R.id.et_confirm_password, "N3w!Passw0rd");
        click(R.id.btn_submit);
        next(PasswordChangeSuccess.class);
        click(R.id.btn_done);
        expect(NavigationMenu.class);
        // signInIntent with the new password resolves to NavigationMenu, which shows the server
        // now accepts it.
        assertEquals(NavigationMenu.class.getName(),
                AppDriver.signInIntent("carol", "N3w!Passw0rd").getComponent().getClassName());
    }

    /** Opens enrolment as Login's register link does and enters a card and, for a known card, its expiry. */
    private void enterCard(String pan, boolean acceptTerms) {
        // The card is looked up before typing. For a pan the bank does not know, such as a short
        // or empty one, it is null and no expiry is chosen.
        Bank.Card card = AppDriver.server().bank().card(pan);
        // An empty Intent matches how Login's register link opens the first enrolment screen.
        screen = AppDriver.launch(UserRegister1.class, new Intent());
        type(R.id.et_card_number, pan);
        if (card != null) {
            selectExpiry(card.expiry);
        }
        ((CheckBox) screen.findViewById(R.id.cb_terms)).setChecked(acceptTerms);
    }

    private void submitUser(String user, String password) {
        type(R.id.et_username, user);
        type(R.id.et_new_password, password);
        type(R.id.et_confirm_password, password);
        click(R.id.btn_submit);
    }

    /** Creates the user on UserRegister3, leaves the last enrolment screen and signs the new user in. */
    private void createUserWhoSignsIn(String user, String password, Class<?> last, int done) throws Exception {
        // A fresh user returns to Login rather than the menu; the closing sign-in check proves the
        // account works.
        submitUser(user, password);
        next(last);
        click(done);
        expect(Login.class);
        assertEquals(NavigationMenu.class.getName(),
                AppDriver.signInIntent(user, password).getComponent().getClassName());
    }

    @Test
    public void pinCardEnrolsANewUserWhoCanSignIn() throws Exception {
        // A PIN card needs only a callback number before the username step.
        enterCard("4000777788889999", true);
        click(R.id.btn_next);
        next(UserRegister2BPin.class);
        type(R.id.et_callback_number, "5551230007");
        click(R.id.btn_next);
        next(UserRegister3.class);
        createUserWhoSignsIn("gina", "Gina!pass1", UserRegisterFinal.class, R.id.done);
        // Enrolment must bind the card to the new user on the server.
        assertEquals("gina", AppDriver.server().bank().card("4000777788889999").owner);
    }

    @Test
    public void ineligibleCardEnrolsANewUserWithAVerifiedBankAccount() throws Exception {
        // This card is not eligible, so enrolment detours through adding and verifying a bank
        // account.
        enterCard("4000242424242424", true);
        click(R.id.btn_next);
        next(AddAccountDialogActivity.class);
        assertTrue(AppDriver.screenText(screen).contains("Card not eligible"));
        click(R.id.btn_next);
        next(AddAccountActivity.class);
        type(R.id.et_routing_no, "111000025");
        type(R.id.et_re_routing_no, "111000025");
        type(R.id.et_account_no, "987654321");
        type(R.id.et_re_account_no, "987654321");
        click(R.id.btn_next);
        next(UserRegister3.class);
        // The flag carried into UserRegister3 records that the account was verified on the way.
        assertTrue(screen.getIntent().getBooleanExtra(UserRegister3.EXTRA_ACH_VERIFIED, false));
        createUserWhoSignsIn("judy", "Judy!pass1", AccountActivation.class, R.id.btn_done);
        Bank.User judy = AppDriver.server().bank().user("judy");
        assertEquals("987654321", judy.receiveAccount);
        // The bank name is filled in by the server from routing number 111000025, not typed by the
        // user.
        assertEquals("Prairie Federal Bank", judy.achAccounts.get(0).bankName);
    }

    @Test
    public void plasticCardIsVerifiedByTheLastFourSsnDigits() throws Exception {
        enterCard("5100888899990000", true);
        click(R.id.btn_next);
        next(UserRegister2APlastic.class);
        type(R.id.et_ssn, "8888");
        click(R.id.btn_next);
        // The plastic route forwards the chosen expiry to UserRegister3 as CardExpirationDate.
        assertEquals(expiry("5100888899990000"), expect(UserRegister3.class).getStringExtra("CardExpirationDate"));
    }

    @Test
    public void receiveOnlyCardIsVerifiedWithoutFurtherInput() {
        enterCard("6011999900001111", true);
        click(R.id.btn_next);
        // A receive-only card skips straight to UserRegister3, carrying its number.
        assertEquals("6011999900001111", expect(UserRegister3.class).getStringExtra("CardNumber"));
        // The server records this enrolment with the value "null".
        assertEquals("null", AppDriver.server().bank().enrolments.get("6011999900001111"));
    }

    @Test
    public void termsLinkShowsTheProgramsTermsAndKeepsTheCard() throws Exception {
        enterCard("4000777788889999", true);
        // Leaving for the terms and coming back must keep the card number, the expiry year and the
        // accepted box.
        click(R.id.tv_terms_conditions);
        next(TermsConditions.class);
        assertTrue(AppDriver.screenText(screen).contains("First Community Bank card services terms, version 3."));
        click(R.id.btn_done);
        next(UserRegister1.class);
        assertEquals("4000777788889999", ((EditText) screen.findViewById(R.id.et_card_number)).getText().toString());
        assertEquals(expiry("4000777788889999").substring(0, 4), ((Spinner) screen.findViewById(R.id.sp_year)).getSelectedItem());
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_terms)).isChecked());
    }

    @Test
    public void scannedCardFillsTheCardFields() {
        YearMonth expiry = YearMonth.parse(expiry("4000777788889999"));
        // An empty pan selects no expiry, so the scan result alone must fill both fields.
        enterCard("", true);
        click(R.id.img_camera);
        CreditCard card = new CreditCard("4000777788889999", expiry.getMonthValue(), expiry.getYear(), null, null, null);
        // expect returns the intent that started the scanner; the scan result is fed back as that
        // activity's result.
        shadowOf(screen).receiveResult(expect(CardIOActivity.class), Activity.RESULT_OK,
                new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4000777788889999", ((EditText) screen.findViewById(R.id.et_card_number)).getText().toString());
        // YearMonth prints as YYYY-MM, so the text from index 5 is the two-digit month the spinner
        // should show.
        assertEquals(expiry.toString().substring(5), ((Spinner) screen.findViewById(R.id.sp_month)).getSelectedItem());
    }

    @Test
    public void forgottenPasswordIsReplacedByATemporaryOne() throws Exception {
        // The server is obtained before the screen is launched directly, so it is in place for the
        // screen's first request.
        AppDriver.server();
        screen = AppDriver.launch(PasswordReset1.class, new Intent());
        type(R.id.et_username, "nobody");
        click(R.id.btn_submit);
        // An unknown username keeps the user on this screen with a dialog.
        awaitDialog("We could not find a user with this username.");
        type(R.id.et_username, "alice");
        click(R.id.btn_submit);
        next(PasswordReset2.class);
        click(R.id.btn_ok);
        expect(Login.class);
        Bank.User alice = AppDriver.server().bank().user("alice");
        // The temporary password the server issued becomes alice's password, and she must change
        // it at her next sign-in.
        assertEquals(AppDriver.server().bank().issuedCode("alice/temporaryPassword"), alice.password);
        assertTrue(alice.mustChangePassword);
    }

    @Test
    public void forgottenUsernameIsSentToTheAddressOnFile() throws Exception {
        mobileapi.MobileApiServer server = AppDriver.server();
        screen = AppDriver.launch(Login.class, new Intent());
        click(R.id.tv_forgot_username);
        next(UsernameRecovery1.class);
        // An address without "@" is refused on the device, which the empty received list confirms:
        // no request was sent.
        type(R.id.et_email, "alice.example.com");
        click(R.id.btn_submit);
        awaitDialog(screen.getString(R.string.invalid_email_id));
        assertTrue(server.received().isEmpty());
        type(R.id.et_email, "alice@example.com");
        click(R.id.btn_submit);
        next(UsernameRecovery2.class);
        // The server issued alice's username to the address on file.
        assertEquals("alice", server.bank().issuedCode("alice@example.com/username"));
        click(R.id.btn_ok);
        expect(Login.class);
    }

    /** Swipes up on Login's quick balance view for a saved username. */
    private void swipeToQuickBalance(String quickBalance) throws Exception {
        AppDriver.server();
        Login login = AppDriver.launch(Login.class, new Intent());
        // The saved username, remember-me flag and quick balance setting ("1" on, "0" off) must be
        // stored before the swipe, which reads them.
        CachePrefs.saveCredentials("alice", null, login);
        CachePrefs.saveRememberMe("1", login);
        CachePrefs.saveQuickBalance(quickBalance, login);
        AppDriver.swipeUp(login.findViewById(R.id.tv_quick_balance));
        next(QuickBalance.class);
    }

    @Test
    public void quickBalanceListsTheSavedUsersCards() throws Exception {
        swipeToQuickBalance("1");
        // Balances load asynchronously; waiting for this figure means the list has loaded before
        // the text is checked.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(screen).contains("$305.25")));
        String text = AppDriver.screenText(screen);
        assertTrue(text, text.contains("First Community Bank") && text.contains("1234") && text.contains("$1200.50")
                && text.contains("$1250.75") && text.contains("Prairie State Credit Union") && text.contains("4444"));
    }

    @Test
    public void quickBalanceTurnedOffSaysSo() throws Exception {
        swipeToQuickBalance("0");
        assertTrue(AppDriver.screenText(screen).contains("The Quick Balance feature is turned off."));
    }

    @Test
    public void deviceRegistrationChecks() throws Exception {
        // No card is checked, so submitting must ask the user to pick one.
        pickBobsCard(-1);
        awaitDialog("Please select a card to complete device registration.");
        ((RadioGroup) screen.findViewById(R.id.radio_grp_cards)).check(1);
        click(R.id.btn_submit);
        next(DeviceRegister2APlastic.class);
        selectExpiry(expiry("5100876587658765"));
        // The wrong SSN digits keep the user on this screen with a dialog.
        type(R.id.et_ssn, "9999");
        click(R.id.btn_next);
        awaitDialog("The last four digits of the SSN do not match our records for this card.");
        YearMonth past = YearMonth.now().minusMonths(1);
        // The years offered start with this one, so in January no past expiry can be chosen.
        if (past.getYear() == YearMonth.now().getYear()) {
            selectExpiry(past.toString());
            click(R.id.btn_next);
            awaitDialog("Expiration date must be greater than present date.");
        }
    }

    @Test
    public void mismatchedNewPasswordsAreRefused() throws Exception {
        screen = AppDriver.open(AppDriver.signInIntent("carol", "Passw0rd3"));
        type(R.id.et_current_password, "Passw0rd3");
        type(R.id.et_new_password, "N3w!Passw0rd");
        // The confirmation differs from the new password in its last character only.
        type(R.id.et_confirm_password, "N3w!Passw0rx");
        click(R.id.btn_submit);
        awaitDialog(screen.getString(R.string.password_missmatch));
    }

    @Test
    public void enrolmentChecks() throws Exception {
        enterCard("4000777788889999", false);
        click(R.id.btn_next);
        awaitDialog("Please accept Terms & Conditions");
        // An eight-digit pan is too short to be a card number and is unknown to the bank, so no
        // expiry is chosen and the pan check fires.
        enterCard("40007777", true);
        click(R.id.btn_next);
        awaitDialog(screen.getString(R.string.Please_enter_correct_pan));
        String expiry = expiry("4000777788889999");
        // These extras stand in for what UserRegister1 passes, so later enrolment screens can be
        // launched directly.
        Intent card = new Intent().putExtra("CardNumber", "4000777788889999").putExtra("ExpMonth", expiry.substring(5))
                .putExtra("ExpYear", expiry.substring(0, 4));
        screen = AppDriver.launch(UserRegister2BPin.class, card);
        // A nine-digit number fails the 10-digit check.
        type(R.id.et_callback_number, "555123000");
        click(R.id.btn_next);
        awaitDialog("Please enter valid 10-digit mobile number.");
        screen = AppDriver.launch(UserRegister3.class, card);
        // The username "gi" is refused with the invalid-username message.
        submitUser("gi", "Gina!pass1");
        awaitDialog(screen.getString(R.string.inalid_username));
        // The verified flag alone is not enough: with this account not verified on the server,
        // creating the user is refused.
        screen = AppDriver.launch(UserRegister3.class, new Intent().putExtra(UserRegister3.EXTRA_ACH_VERIFIED, true)
                .putExtra("routing_number", "111000025").putExtra("account_number", "987654321"));
        submitUser("judy", "Judy!pass1");
        awaitDialog("Please verify your bank account before creating your username.");
        YearMonth past = YearMonth.now().minusMonths(1);
        // The years offered start with this one, so in January no past expiry can be chosen.
        if (past.getYear() == YearMonth.now().getYear()) {
            enterCard("4000777788889999", true);
            selectExpiry(past.toString());
            click(R.id.btn_next);
            awaitDialog("Expiration date must be greater than present date.");
        }
    }
}
