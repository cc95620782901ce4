/*
 * Drives the send-money flow from the drawer end to end against the fake server, and checks the
 * figures shown and the card balance the server keeps. review() fills in the form and stops at the
 * review screen, and several tests build on it. recipient() and available() read the server's bank
 * state directly, so the assertions do not depend only on what the screen shows. Amounts are typed
 * in cents: "1500" appears as "$ 15.00". The balance assertions take the card's starting available
 * balance of 1200.50 and subtract the totals shown.
 */
package net.sytavio.bolt;

import static net.sytavio.bolt.AppDriver.await;
import static net.sytavio.bolt.AppDriver.dialog;
import static net.sytavio.bolt.AppDriver.open;
import static net.sytavio.bolt.AppDriver.pick;
import static net.sytavio.bolt.AppDriver.signInToCards;
import static net.sytavio.bolt.AppDriver.text;
import static net.sytavio.bolt.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import mobileapi.Bank;
import net.cnb.cardmanager.R;
import net.sytavio.bolt.alerts.SendMoneyConfirmationFragment;
import net.sytavio.bolt.alerts.SendMoneyFragment;
import net.sytavio.bolt.alerts.SendMoneyNewRecipientFragment;
import net.sytavio.bolt.alerts.SendMoneyReviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Send money from the drawer: to a saved or a new recipient, with PIN verification, cancel from review. */
@RunWith(RobolectricTestRunner.class)
public class SendMoneyTest {
    /**
     * The label must match the spinner row exactly, because pick() selects by text.
     */
    static final String CARD = "First Community Bank **** **** **** 1234";

    /** Opens send money, chooses card and recipient, types the amount in cents and taps Next. */
    static View review(NavigationMenu menu, String recipient, String cents) {
        // The recipient is picked before the card, and the amount is typed after both. The same
        // order is used wherever this form is filled.
        View form = open(menu, R.id.nav_send_money, SendMoneyFragment.class);
        pick(form, R.id.sp_choose_recipient, recipient);
        pick(form, R.id.sp_choose_card, CARD);
        type(form, R.id.et_amount, cents);
        type(form, R.id.et_notes, "Dinner");
        form.findViewById(R.id.btn_next).performClick();
        return await(menu, SendMoneyReviewFragment.class);
    }

    /**
     * Scans alice's saved recipients in the fake bank and returns the first one whose e-mail is
     * equal. It returns null when none matches, so a caller that reads a field from the result
     * fails with a NullPointerException.
     */
    static Bank.Recipient recipient(String email) {
        for (Bank.Recipient r : AppDriver.server().bank().user("alice").recipients) {
            if (r.email.equals(email)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Reads the balance the server holds, not the one on screen, so the test can confirm that
     * money actually left the card.
     */
    static double available() {
        return Double.parseDouble(AppDriver.server().bank().card("4000123412341234").availableBalance);
    }

    @Test
    public void sendToSavedRecipientShowsFeeAndReferenceAndLowersTheBalance() throws Exception {
        NavigationMenu menu = signInToCards();
        View review = review(menu, "Bobby (Active)", "1500");
        // 1500 cents gives $15.00. With the $0.50 service fee the total is $15.50, and the total
        // is what gets charged.
        assertEquals("$ 15.00", text(review, R.id.et_amount_to_send));
        assertEquals("$ 0.50", text(review, R.id.et_service_fee));
        assertEquals("$ 15.50", text(review, R.id.et_total_amount));
        assertEquals("bob@example.com", text(review, R.id.et_recipient_email));
        review.findViewById(R.id.btn_send).performClick();

        View done = await(menu, SendMoneyConfirmationFragment.class);
        assertTrue(text(done, R.id.tv_confirmation_number).startsWith("P2P"));
        assertEquals("$ 15.50", text(done, R.id.tv_total_amount));
        // 1200.50 − 15.50 = 1185.00. The 0.001 tolerance allows for double rounding.
        assertEquals(1200.50 - 15.50, available(), 0.001);
        done.findViewById(R.id.btn_done).performClick();
        await(menu, CardAccountsFragment.class);
        // The cards screen may draw before it shows the fresh balance, so the test waits until the
        // text contains 1185.00.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(menu).contains("1185.00")));
    }

    @Test
    public void sendToNewRecipientAddsAndVerifiesItFirst() throws Exception {
        NavigationMenu menu = signInToCards();
        View form = open(menu, R.id.nav_send_money, SendMoneyFragment.class);
        // The "Select Recipient" row is chosen before tapping Add New Recipient, so the
        // new-recipient path starts with no saved recipient selected.
        pick(form, R.id.sp_choose_recipient, "Select Recipient");
        form.findViewById(R.id.btn_add_new_recipient).performClick();
        View added = await(menu, SendMoneyNewRecipientFragment.class);
        pick(added, R.id.sp_choose_card, CARD);
        type(added, R.id.et_new_recipient_nickname, "Erin E");
        type(added, R.id.et_new_recipient_email, "erin@example.com");
        type(added, R.id.et_amount, "2000");
        added.findViewById(R.id.btn_next).performClick();

        View review = await(menu, SendMoneyReviewFragment.class);
        assertEquals("Erin E", text(review, R.id.et_recipient_nickname));
        assertEquals("$ 20.50", text(review, R.id.et_total_amount));
        // The recipient is already on the server with activeCode "1" when review shows, so it was
        // added and verified before the money is sent.
        Bank.Recipient erin = recipient("erin@example.com");
        assertEquals("1", erin.activeCode);
        review.findViewById(R.id.btn_send).performClick();
        assertTrue(text(await(menu, SendMoneyConfirmationFragment.class), R.id.tv_confirmation_number).startsWith("P2P"));
    }

    @Test
    public void largeAmountNeedsThePinCallToTheNumberOnFile() throws Exception {
        NavigationMenu menu = signInToCards();
        // 50000 cents is $500.00, and this amount brings up the callback-number field that the
        // smaller sends do not show.
        View review = review(menu, "Bobby (Active)", "50000");
        assertTrue(review.findViewById(R.id.et_callback_number).isShown());
        type(review, R.id.et_callback_number, "5550000000");
        review.findViewById(R.id.btn_send).performClick();
        // A number that differs from the one on file is refused, and the balance assertion after
        // it shows that nothing was charged.
        dialog("could not be verified", R.id.btn_ok);
        assertEquals(1200.50, available(), 0.001);

        type(review, R.id.et_callback_number, "5551230001");
        review.findViewById(R.id.btn_send).performClick();
        View done = await(menu, SendMoneyConfirmationFragment.class);
        // $500.00 plus a $5.00 fee gives $505.00, and 1200.50 − 505.00 = 695.50 remains.
        assertEquals("$ 505.00", text(done, R.id.tv_total_amount));
        assertEquals(1200.50 - 505.00, available(), 0.001);
    }

    @Test
    public void cancelFromReviewRestoresTheEnteredValues() throws Exception {
        NavigationMenu menu = signInToCards();
        review(menu, "Bobby (Active)", "1234").findViewById(R.id.btn_cancel).performClick();
        View form = await(menu, SendMoneyFragment.class);
        // Once the form is restored, "1234" cents shows as "$12.34". The test waits for this
        // because the restore may happen after the fragment appears.
        assertTrue(AppDriver.idleUntil(() -> "$12.34".equals(text(form, R.id.et_amount))));
        assertEquals("Dinner", text(form, R.id.et_notes));
        assertEquals("Bobby (Active)", ((Spinner) form.findViewById(R.id.sp_choose_recipient)).getSelectedItem());
        assertEquals(CARD, ((Spinner) form.findViewById(R.id.sp_choose_card)).getSelectedItem());
    }
}
