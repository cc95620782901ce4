/*
 * Robolectric tests that drive the real add-card fragments through AppDriver helpers against the
 * test server from AppDriver.server(). Its bank records let each test check what the server
 * stored, not only what the screen shows. Most tests call enterCard to sign in and fill the first
 * form, then walk one branch chosen by the card number: PIN, SSN, receive-only, terms, cancel or
 * validation failures.
 */
package net.sytavio.bolt;

import static net.sytavio.bolt.AppDriver.awaitDialog;
import static net.sytavio.bolt.AppDriver.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.time.YearMonth;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.account.NoticeExtras;
import net.sytavio.bolt.ach.AddAccountDialogFragment;
import net.sytavio.bolt.addcard.AddCardAccountFragment;
import net.sytavio.bolt.addcard.AddCardFragment;
import net.sytavio.bolt.addcard.AddCardFragment2;
import net.sytavio.bolt.addcard.AddCardPinFragment;
import net.sytavio.bolt.addcard.AddCardSsnFragment;
import net.sytavio.bolt.addcard.AddCardTermsFragment;
import net.sytavio.bolt.receivecard.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The add-card flow from the cards screen's "+" (also from settings and Login's add-card start). */
@RunWith(RobolectricTestRunner.class)
public class AddCardTest extends AppDriver.FragmentScreens {

    /**
     * Selects every matching entry, so with duplicates the last one wins; NoticeExtras entries
     * match by owner, all others by equals.
     */
    private void select(int id, String item) {
        Spinner spinner = (Spinner) view(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            Object entry = spinner.getItemAtPosition(i);
            if (item.equals(entry instanceof NoticeExtras ? ((NoticeExtras) entry).getOwner() : entry)) {
                spinner.setSelection(i);
            }
        }
        // Idling the main looper for 100 ms lets the selection listeners run before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Signs in, taps the cards screen's "+" and types the card and, for a known card, its expiry. */
    private void enterCard(String user, String password, String pan) throws Exception {
        // Signs in through the shared helper, which leaves the cards screen showing.
        signIn(user, password);
        click(R.id.imgBtnAddCard);
        await(AddCardFragment.class);
        type(R.id.et_card_number, pan);
        // An unknown number, like the empty one in the cancel test, leaves the expiry spinners
        // untouched.
        if (AppDriver.server().bank().card(pan) != null) {
            selectExpiry(AppDriver.server().bank().card(pan).expiry);
        }
        ((CheckBox) view(R.id.cb_terms)).setChecked(true);
    }

    private void selectExpiry(String expiry) {
        // Expects yyyy-MM: for "2027-05", substring(5) gives month "05" and substring(0, 4) gives
        // year "2027".
        select(R.id.sp_month, expiry.substring(5));
        select(R.id.sp_year, expiry.substring(0, 4));
    }

    @Test
    public void pinCardIsAddedAndChosenToReceivePayments() throws Exception {
        enterCard("alice", "Passw0rd1", "4000444455556666");
        // This card goes through the PIN step, which asks for a callback number.
        click(R.id.btn_next);
        await(AddCardFragment2.class);
        assertTrue(AppDriver.screenText(activity).contains("Send money"));
        click(R.id.btn_next);
        await(AddCardPinFragment.class);
        type(R.id.et_callback_number, "5551230044");
        click(R.id.btn_next);
        await(AddCardAccountFragment.class);
        // Waits until the receive-card spinner has loaded more than its first entry before
        // choosing.
        assertTrue(AppDriver.idleUntil(() -> ((Spinner) view(R.id.sp_receive_card)).getCount() > 1));
        select(R.id.sp_receive_card, "4000444455556666");
        click(R.id.btn_done);
        awaitDialog("Card added successfully.");
        // Checks the server's record of the receiving account, not just the success message.
        assertEquals("4000444455556666", AppDriver.server().bank().user("alice").receiveAccount);
        tapDialog(R.id.btn_ok);
        await(CardAccountsFragment.class);
        // Waits for the card's last four digits to appear on the refreshed cards screen.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(activity).contains("6666")));
    }

    @Test
    public void plasticCardIsVerifiedByTheLastFourSsnDigits() throws Exception {
        enterCard("alice", "Passw0rd1", "5100444455556666");
        click(R.id.btn_next);
        await(AddCardFragment2.class);
        click(R.id.btn_next);
        await(AddCardSsnFragment.class);
        // Two digits trigger the length alert, which must be dismissed before the field is
        // retyped.
        type(R.id.et_ssn, "44");
        click(R.id.btn_next);
        awaitDialog("Please enter last four digits of SSN");
        tapDialog(R.id.btn_ok);
        type(R.id.et_ssn, "4444");
        click(R.id.btn_next);
        await(AddCardAccountFragment.class);
        // The card's owner on the server shows that the SSN check passed and the card was linked.
        assertEquals("alice", AppDriver.server().bank().card("5100444455556666").owner);
    }

    @Test
    public void receiveOnlyCardIsAddedFromTheEligibleServices() throws Exception {
        enterCard("alice", "Passw0rd1", "6011444455556666");
        click(R.id.btn_next);
        await(AddCardFragment2.class);
        assertTrue(AppDriver.screenText(activity).contains("Balance inquiry, card alerts and travel notices"));
        click(R.id.btn_next);
        await(AddCardAccountFragment.class);
        // This card skips any verification step and goes straight to the account screen.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(activity).contains("CARD ADDED")));
        assertEquals("alice", AppDriver.server().bank().card("6011444455556666").owner);
        // received() lists the operations the server got, which confirms that the receive-only
        // verification call was made.
        assertTrue(AppDriver.server().received().contains("addCardVerifyReceiveOnly"));
    }

    @Test
    public void termsLinkShowsTheTermsAndKeepsTheCard() throws Exception {
        enterCard("alice", "Passw0rd1", "4000444455556666");
        click(R.id.tv_terms_conditions);
        await(AddCardTermsFragment.class);
        assertTrue(AppDriver.screenText(activity).contains("First Community Bank card services terms"));
        click(R.id.btn_done);
        await(AddCardFragment.class);
        // Dashes are removed before comparing, since the field may show the number grouped with
        // them.
        assertEquals("4000444455556666", ((EditText) view(R.id.et_card_number)).getText().toString().replace("-", ""));
        // Rebuilds year-month from the spinners to compare with the server's expiry string.
        assertEquals(AppDriver.server().bank().card("4000444455556666").expiry, ((Spinner) view(R.id.sp_year)).getSelectedItem()
                + "-" + ((Spinner) view(R.id.sp_month)).getSelectedItem());
        assertTrue(((CheckBox) view(R.id.cb_terms)).isChecked());
    }

    @Test
    public void cancelReturnsToWhereTheFlowBegan() throws Exception {
        // An empty card number is enough, since only Cancel is used here.
        enterCard("alice", "Passw0rd1", "");
        click(R.id.btn_cancel);
        await(CardAccountsFragment.class);

        ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_setttings, 0);
        // The drawer menu action above opens settings, the second place the flow can start from.
        await(SettingsFragment.class);
        click(R.id.tv_add_card);
        await(AddCardFragment.class);
        click(R.id.btn_cancel);
        await(SettingsFragment.class);

        // This user's sign-in lands directly on AddCardFragment, so Cancel there starts Login and
        // finishes the activity instead of showing another fragment.
        activity = (FragmentActivity) AppDriver.signIn("dave", "Passw0rd4");
        await(AddCardFragment.class);
        click(R.id.btn_cancel);
        Intent login = AppDriver.nextStarted();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void formChecksAndIneligibleCard() throws Exception {
        enterCard("alice", "Passw0rd1", "4000444455556666");
        ((CheckBox) view(R.id.cb_terms)).setChecked(false);
        click(R.id.btn_next);
        awaitDialog("Please accept Terms & Conditions");
        tapDialog(R.id.btn_ok);
        ((CheckBox) view(R.id.cb_terms)).setChecked(true);
        // Eleven digits fail the card-number check.
        type(R.id.et_card_number, "12345678901");
        click(R.id.btn_next);
        awaitDialog(activity.getString(R.string.Please_enter_correct_pan));
        tapDialog(R.id.btn_ok);
        // One month before the current month.
        YearMonth past = YearMonth.now().minusMonths(1);
        type(R.id.et_card_number, "4000444455556666");
        // The years offered start with this one, so in January no past expiry can be chosen.
        if (past.getYear() == YearMonth.now().getYear()) {
            selectExpiry(past.toString());
            click(R.id.btn_next);
            awaitDialog("Expiration date must be greater than present date.");
            tapDialog(R.id.btn_ok);
        }
        // This card is known to the server but is not eligible, so the add-account dialog appears
        // instead of the next step.
        type(R.id.et_card_number, "4000987698769876");
        selectExpiry(AppDriver.server().bank().card("4000987698769876").expiry);
        click(R.id.btn_next);
        await(AddAccountDialogFragment.class);
        assertTrue(AppDriver.screenText(activity).contains("Card not eligible"));
    }
}
