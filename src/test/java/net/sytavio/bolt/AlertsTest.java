/*
 * Exercises the card alert screens end to end under Robolectric. Each test resets one seeded card
 * on the in-process mobile API, signs in and walks from the card list to the alerts hub. It then
 * changes switches or fields, submits, and checks both the stored record and what the screen shows
 * when reopened. The helpers hub, tap, settle and ok share the activity held in screen, so hub()
 * must run first. Every tap waits until no progress dialog shows, so the asserts read a settled
 * screen. Text-message enrolment adds a verification step whose code is read back from the bank's
 * issued codes.
 */
package net.sytavio.bolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mobileapi.AlertOperations;
import mobileapi.Bank;
import net.cnb.cardmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The alert settings screens the alerts hub of alice's first card opens: one test a job, then the checks. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * Must match a card the server seeds; every assertion on stored state reads the object
     * bank.card(PAN) returns.
     */
    static final String PAN = "4000123412341234";
    /**
     * Substring looked for in the dialog after a successful submit; the fraud screen answers with
     * a different message.
     */
    static final String SAVED = "Your alert settings have been saved.";
    Bank bank;
    Bank.Card card;
    /**
     * Set by hub() to the activity signIn opens; tap, checked and text all look up views in it, so
     * none of them works before hub().
     */
    Activity screen;

    @Before
    public void resetCard() {
        // AppDriver.server() also clears the previous test's process state, so calling it in
        // @Before gives each test a fresh server and a fresh request count.
        bank = AppDriver.server().bank();
        // Holding the bank's monitor keeps these writes together for any other code that
        // synchronizes on the same object.
        synchronized (bank) {
            card = bank.card(PAN);
            card.owner = "alice";
            card.blockStatus = "NOT_BLOCKED";
            // A new Alerts object and empty criteria undo whatever the previous test saved, so
            // each test starts from defaults (the amount screen shows 500, primary email is on).
            card.alerts = new Bank.Alerts();
            card.criteria.clear();
            bank.user("alice").secondaryEmail = "alice.archer@example.org";
            // Cleared so that issuedCode returns only codes sent during this test.
            bank.issuedCodes.clear();
        }
    }

    /** Signs alice in, taps her first card on the cards screen, then Alerts: the alerts hub. */
    void hub() throws Exception {
        screen = AppDriver.signIn("alice", "Passw0rd1");
        // Waits for the list, its adapter and at least one row; asking for a view holder earlier
        // would give null.
        assertTrue(AppDriver.idleUntil(() -> screen.findViewById(R.id.card_accounts_list) != null
                && ((RecyclerView) screen.findViewById(R.id.card_accounts_list)).getAdapter() != null
                && ((RecyclerView) screen.findViewById(R.id.card_accounts_list)).getAdapter().getItemCount() > 0));
        RecyclerView cards = screen.findViewById(R.id.card_accounts_list);
        // Robolectric does not lay views out on its own, and RecyclerView creates view holders
        // only during layout; without measure and layout, findViewHolderForAdapterPosition(0)
        // returns null. A 1000 by 4000 box is large enough for the first row.
        cards.measure(0, 0);
        cards.layout(0, 0, 1000, 4000);
        cards.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The card's detail screen with the alerts entry appears only after a request, so the tap
        // waits for it.
        assertTrue(AppDriver.idleUntil(() -> screen.findViewById(R.id.tv_alert) != null));
        tap(R.id.tv_alert);
    }

    /** Runs the main looper until no request is pending (its progress dialog is gone). */
    static void settle() {
        // A showing ProgressDialog means a request still awaits its reply; idleUntil separately
        // waits for the in-flight count to reach zero.
        AppDriver.idleUntil(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    void tap(int id) {
        screen.findViewById(id).performClick();
        // Settling after every tap means the next line sees the result of any request the tap
        // started.
        settle();
    }

    boolean checked(int id) {
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }

    TextView text(int id) {
        return screen.findViewById(id);
    }

    /** Taps OK on the dialog shown last. */
    static void ok() {
        // Acts on ShadowDialog's latest dialog, so it must directly follow the step that showed
        // the expected dialog.
        AppDriver.tapDialog(R.id.btn_ok);
        settle();
    }

    @Test
    public void internetAndPhoneAlertsAndBlockAreStoredAndShownAgain() throws Exception {
        hub();
        tap(R.id.tv_internet);
        tap(R.id.sw_alert_secondary_email);
        tap(R.id.sw_block_internet_transaction);
        tap(R.id.btn_submit);
        assertTrue(AppDriver.dialogText().contains(SAVED));
        assertTrue(card.alerts.internet.secondaryEmail);
        // The block switch is stored as a criteria string rather than as a channel flag.
        assertEquals("true", card.criteria.get("Criteria18CardNotPresent"));
        ok();
        // Reopening from the hub rebuilds the screen from the server's reply, so the checks prove
        // the values round-trip and do not merely linger in the old view.
        tap(R.id.tv_internet);
        assertTrue(checked(R.id.sw_alert_secondary_email));
        assertTrue(checked(R.id.sw_block_internet_transaction));
    }

    @Test
    public void notificationChannelsAreStoredAndShownAgain() throws Exception {
        hub();
        tap(R.id.tv_notification);
        assertTrue(checked(R.id.sw_alert_primary_email));
        tap(R.id.sw_alert_secondary_email);
        tap(R.id.btn_submit);
        assertTrue(AppDriver.dialogText().contains(SAVED));
        assertTrue(card.alerts.system.secondaryEmail);
        ok();
        tap(R.id.tv_notification);
        assertTrue(checked(R.id.sw_alert_secondary_email));
    }

    @Test
    public void transactionAmountAlertIsStoredAndShownAgain() throws Exception {
        hub();
        tap(R.id.tv_transaction_amount);
        // 500 comes from the fresh Alerts object set in resetCard.
        assertEquals("500", text(R.id.et_alert_amount).getText().toString());
        text(R.id.et_alert_amount).setText("250");
        tap(R.id.sw_alert_secondary_email);
        tap(R.id.btn_submit);
        assertTrue(AppDriver.dialogText().contains(SAVED));
        assertEquals(250, card.alerts.highDollarThreshold);
        // Primary email starts on, so turning on secondary email leaves both set.
        assertTrue(card.alerts.highDollar.secondaryEmail && card.alerts.highDollar.primaryEmail);
        ok();
        tap(R.id.tv_transaction_amount);
        assertEquals("250", text(R.id.et_alert_amount).getText().toString());
        assertTrue(checked(R.id.sw_alert_secondary_email));
    }

    @Test
    public void outsideUsAlertAndBlockAreStoredAndShownAgain() throws Exception {
        // Set before hub() so the screen loads with primary email off; the following steps show
        // that turning the block on switches primary email on with it.
        card.alerts.international.primaryEmail = false;
        hub();
        tap(R.id.tv_transaction_us);
        assertFalse(checked(R.id.sw_alert_primary_email));
        tap(R.id.sw_block_outside_us);
        assertTrue(checked(R.id.sw_alert_primary_email));
        tap(R.id.btn_submit);
        assertTrue(AppDriver.dialogText().contains(SAVED));
        assertTrue(card.alerts.international.primaryEmail);
        assertEquals("true", card.criteria.get("Criteria19International"));
        ok();
        tap(R.id.tv_transaction_us);
        assertTrue(checked(R.id.sw_block_outside_us));
        assertTrue(checked(R.id.sw_alert_primary_email));
    }

    @Test
    public void suspectedFraudSecondaryEmailIsStoredWithThePrimaryKeptOn() throws Exception {
        hub();
        tap(R.id.tv_fraud_alert);
        assertTrue(checked(R.id.sw_alert_primary_email));
        // On the fraud screen the primary email switch is shown on but disabled, so it cannot be
        // cleared.
        assertFalse(screen.findViewById(R.id.sw_alert_primary_email).isEnabled());
        text(R.id.et_secondary_email).setText("alice.new@example.org");
        tap(R.id.sw_alert_secondary_email);
        tap(R.id.btn_submit);
        assertTrue(AppDriver.dialogText().contains("Alert setting modifications have been accepted"));
        // Saving the fraud alert also updates the user's secondary email, which is read back
        // through bank.user.
        assertEquals("alice.new@example.org", bank.user("alice").secondaryEmail);
        assertTrue(card.alerts.fraud.secondaryEmail && card.alerts.fraud.primaryEmail);
        ok();
        tap(R.id.tv_fraud_alert);
        assertEquals("alice.new@example.org", text(R.id.et_secondary_email).getText().toString());
        assertTrue(checked(R.id.sw_alert_secondary_email));
    }

    @Test
    public void notificationTextMessagesNotNowReturnsToNotificationsWithThemOff() throws Exception {
        hub();
        tap(R.id.tv_notification);
        tap(R.id.sw_alert_callback_number);
        tap(R.id.btn_submit);
        // Declining the text-message prompt must bring back the notifications fragment with the
        // switch off again.
        tap(R.id.btn_not_now);
        assertTrue(((NavigationMenu) screen).getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof net.sytavio.bolt.alerts.CardAlertsFragment2);
        assertFalse(checked(R.id.sw_alert_callback_number));
    }

    /** Opens internet alerts, turns on text messages and confirms: the bank answers 4037. */
    void askForCode() throws Exception {
        hub();
        tap(R.id.tv_internet);
        tap(R.id.sw_alert_callback_number);
        tap(R.id.btn_submit);
        // Turning text messages on leads first to a confirm page showing the phone number, before
        // any code is sent.
        assertNotNull(screen.findViewById(R.id.btn_confirm));
        assertTrue(text(R.id.middle_text).getText().toString().contains("555-123-0001"));
        tap(R.id.btn_confirm);
        assertNotNull(screen.findViewById(R.id.et_mobile_otp));
    }

    @Test
    public void smsEnrolmentVerifiesTheNumberWithTheCodeSent() throws Exception {
        askForCode();
        // codeKey gives the key under which the bank keeps the code issued to this user.
        String first = bank.issuedCode(AlertOperations.codeKey(bank.user("alice")));
        assertNotNull(first);
        // The resend issues another code, so the key is read again after the resend and the newest
        // code is typed.
        tap(R.id.btn_resendOTP);
        assertTrue(AppDriver.dialogText().contains("A new verification code has been sent."));
        ok();
        String code = bank.issuedCode(AlertOperations.codeKey(bank.user("alice")));
        // The server's received log shows that the resend reached the API and was not only handled
        // on screen.
        assertTrue(AppDriver.server().received().contains("resendActivationCode"));
        text(R.id.et_mobile_otp).setText(code);
        tap(R.id.btn_submit);
        assertTrue(AppDriver.dialogText().contains(SAVED));
        assertEquals("VERIFIED", card.alerts.smsEnrolled);
        assertTrue(card.alerts.internet.sms);
    }

    @Test
    public void shortOrWrongCodesAreRefused() throws Exception {
        askForCode();
        text(R.id.et_mobile_otp).setText("12345");
        // Five digits keep the submit button disabled, so no request can be sent.
        assertFalse(screen.findViewById(R.id.btn_submit).isEnabled());
        String code = bank.issuedCode(AlertOperations.codeKey(bank.user("alice")));
        // Changing only the first digit keeps the length but makes the code differ: "123456"
        // becomes "923456", and "923456" becomes "123456".
        String wrong = (code.charAt(0) == '9' ? "1" : "9") + code.substring(1);
        text(R.id.et_mobile_otp).setText(wrong);
        tap(R.id.btn_submit);
        assertTrue(AppDriver.dialogText().contains("The verification code is not correct."));
        assertEquals("NOT_VERIFIED", card.alerts.smsEnrolled);
        assertFalse(card.alerts.internet.sms);
    }

    @Test
    public void invalidSecondaryEmailIsNotSent() throws Exception {
        hub();
        tap(R.id.tv_internet);
        text(R.id.et_secondary_email).setText("alice.example.org");
        // Equal counts before and after submit show that the invalid address was rejected on the
        // device without a request.
        int sent = AppDriver.server().received().size();
        tap(R.id.btn_submit);
        assertTrue(AppDriver.dialogText().contains("Secondary email is not a valid email"));
        assertEquals(sent, AppDriver.server().received().size());
        assertNotEquals("alice.example.org", bank.user("alice").secondaryEmail);
    }

    /** The internet block is on while every internet alert was turned off: the bank refuses the blocks sent. */
    @Test
    public void blockWithoutAnyAlertIsRefused() throws Exception {
        // The internet block lives in criteria and not in the channels object, so both are set
        // before hub() loads the screens.
        card.alerts.internet = new Bank.AlertChannels();
        card.alerts.internet.primaryEmail = false;
        card.criteria.put("Criteria18CardNotPresent", "true");
        hub();
        tap(R.id.tv_transaction_us);
        tap(R.id.sw_block_outside_us);
        tap(R.id.btn_submit);
        assertTrue(AppDriver.dialogText().contains("To enable blocking, you must enable alerting"));
        // The refused save leaves the international criterion unset.
        assertEquals(null, card.criteria.get("Criteria19International"));
    }
}
