/*
 * Checks the send-money form's validation order, and the two cases where a recipient is offered a
 * notification instead of being paid. The first test fixes one missing field per tap, so each
 * dialog proves that the check before it passed. The checks run in this order: amount, card,
 * recipient chosen, recipient active. The second test works on the new-recipient form: it refuses
 * a malformed e-mail before any request, and offers a reminder to an unregistered address. Both
 * tests confirm these effects through the fake server's received list and the notification count
 * on the server-side recipient.
 */
package net.sytavio.bolt;

import static net.sytavio.bolt.AppDriver.await;
import static net.sytavio.bolt.AppDriver.dialog;
import static net.sytavio.bolt.AppDriver.open;
import static net.sytavio.bolt.AppDriver.pick;
import static net.sytavio.bolt.AppDriver.signInToCards;
import static net.sytavio.bolt.AppDriver.type;
import static net.sytavio.bolt.SendMoneyTest.CARD;
import static net.sytavio.bolt.SendMoneyTest.recipient;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.alerts.SendMoneyFragment;
import net.sytavio.bolt.alerts.SendMoneyNewRecipientFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Send money's checks: amount, card and recipient chosen, an inactive recipient, a new recipient's e-mail. */
@RunWith(RobolectricTestRunner.class)
public class SendMoneyTestChecks {

    @Test
    public void nextNeedsAmountCardAndAnActiveRecipientAndOffersToNotifyAnInactiveOne() throws Exception {
        NavigationMenu menu = signInToCards();
        View form = open(menu, R.id.nav_send_money, SendMoneyFragment.class);
        pick(form, R.id.sp_choose_recipient, "Bobby (Active)");
        // The recipient is set and the amount is empty, so the amount check fails first.
        form.findViewById(R.id.btn_next).performClick();
        dialog("Please enter amount.", R.id.btn_ok);

        type(form, R.id.et_amount, "1500");
        form.findViewById(R.id.btn_next).performClick();
        dialog("Please select card to send money", R.id.btn_ok);

        pick(form, R.id.sp_choose_card, CARD);
        // Moving the spinner back to its "Select Recipient" row clears the recipient chosen above,
        // while the card stays set.
        pick(form, R.id.sp_choose_recipient, "Select Recipient");
        form.findViewById(R.id.btn_next).performClick();
        dialog("Please add new recipient or choose recipient from existing recipients.", R.id.btn_ok);

        pick(form, R.id.sp_choose_recipient, "Landlord (Inactive)");
        form.findViewById(R.id.btn_next).performClick();
        dialog(menu.getString(R.string.invalid_recipient), R.id.btn_ok);
        // The inactive recipient's notification count goes up on the server, and it happens after
        // the dialog, so the test waits for it.
        assertTrue(AppDriver.idleUntil(() -> recipient("rent@example.net").notifications == 1));
        assertTrue(AppDriver.server().received().contains("notifyRecipient"));
        // No fee is asked for, so the inactive recipient stops the flow before the review step.
        assertFalse(AppDriver.server().received().contains("calculateServiceFee"));
    }

    @Test
    public void newRecipientNeedsAValidEmailAndAnUnregisteredOneIsOfferedAReminder() throws Exception {
        NavigationMenu menu = signInToCards();
        open(menu, R.id.nav_send_money, SendMoneyFragment.class).findViewById(R.id.btn_add_new_recipient).performClick();
        View form = await(menu, SendMoneyNewRecipientFragment.class);
        pick(form, R.id.sp_choose_card, CARD);
        type(form, R.id.et_amount, "1500");
        type(form, R.id.et_new_recipient_email, "bob@example");
        form.findViewById(R.id.btn_next).performClick();
        dialog(menu.getString(R.string.InValidemailerror), R.id.btn_ok);
        // A malformed e-mail is refused on the device, and the add-and-verify request is never
        // sent.
        assertFalse(AppDriver.server().received().contains("addVerifyRecipient"));

        type(form, R.id.et_new_recipient_email, "stranger@example.org");
        form.findViewById(R.id.btn_next).performClick();
        // An address with no account reaches the server, which reports it unregistered, and a
        // reminder notification is recorded against it.
        dialog("has not registered", R.id.btn_ok);
        assertTrue(AppDriver.idleUntil(() -> recipient("stranger@example.org").notifications == 1));
    }
}
