/*
 * Checks that the recipient screens refuse bad input before any request goes out, and that a
 * failed recipient list leaves the user on the manage screen. Each test signs in to the cards
 * screen and opens a recipient screen through manage(). It then taps a button and answers the
 * dialog that is expected with its OK button. The tests finish by asking the fake server, through
 * received(), which requests reached it. A validation dialog alone does not prove a request was
 * held back, so the final assertFalse checks are what show it.
 */
package net.sytavio.bolt;

import static net.sytavio.bolt.AppDriver.dialog;
import static net.sytavio.bolt.AppDriver.pick;
import static net.sytavio.bolt.AppDriver.shown;
import static net.sytavio.bolt.AppDriver.signInToCards;
import static net.sytavio.bolt.AppDriver.type;
import static net.sytavio.bolt.RecipientsTest.manage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.recipient.AddRecipientFragment;
import net.sytavio.bolt.recipient.DeleteRecipientFragment;
import net.sytavio.bolt.recipient.EditRecipientFragment;
import net.sytavio.bolt.recipient.ManageRecipientFragment;
import net.sytavio.bolt.services.LogoutIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Recipient checks: e-mail and nickname, a recipient chosen, and a failed getRecipients. */
@RunWith(RobolectricTestRunner.class)
public class RecipientsTestChecks {

    @Test
    public void addNeedsAValidEmailAndANicknameOfThreeCharacters() throws Exception {
        NavigationMenu menu = signInToCards();
        View add = manage(menu, R.id.add_recipient, AddRecipientFragment.class);
        // An empty e-mail is refused first, so the nickname check is never reached on this tap.
        add.findViewById(R.id.btn_add).performClick();
        dialog(menu.getString(R.string.Emptymailiderror), R.id.btn_ok);
        // "dave@example" has no dot after the @ part, and it fails with the invalid-e-mail message
        // rather than the empty-e-mail one.
        type(add, R.id.et_new_recipient_email, "dave@example");
        add.findViewById(R.id.btn_add).performClick();
        dialog(menu.getString(R.string.InValidemailerror), R.id.btn_ok);
        type(add, R.id.et_new_recipient_email, "dave@example.com");
        // "Dv" has two characters, one short of the three-character minimum, so the e-mail check
        // passes and the nickname check fails.
        type(add, R.id.et_new_recipient_nickname, "Dv");
        add.findViewById(R.id.btn_add).performClick();
        dialog(menu.getString(R.string.Nicknameerror1), R.id.btn_ok);
        assertFalse(AppDriver.server().received().contains("addRecipient"));
    }

    @Test
    public void editAndDeleteNeedARecipientAndEditANicknameOfThreeCharacters() throws Exception {
        NavigationMenu menu = signInToCards();
        View edit = manage(menu, R.id.edit_recipient, EditRecipientFragment.class);
        edit.findViewById(R.id.btn_submit).performClick();
        // With no recipient picked, submit stops at the selection check before the nickname is
        // looked at.
        dialog("Please Select Recipient", R.id.btn_ok);
        pick(edit, R.id.sp_recipient, "Bobby (Active)");
        type(edit, R.id.et_recipient_nickname, "Bo");
        edit.findViewById(R.id.btn_submit).performClick();
        dialog("Nickname must be between 3 to 50 characters.", R.id.btn_ok);

        View delete = manage(menu, R.id.delete_recipient, DeleteRecipientFragment.class);
        delete.findViewById(R.id.btn_delete).performClick();
        dialog("Please Select Recipient", R.id.btn_ok);
        assertFalse(AppDriver.server().received().contains("updateRecipient"));
        assertFalse(AppDriver.server().received().contains("deleteRecipient"));
    }

    @Test
    public void failedGetRecipientsKeepsTheManageScreen() throws Exception {
        NavigationMenu menu = signInToCards();
        // Every request after this fails as an expired session, so the recipient list requested
        // when the edit or delete screen opens fails too.
        AppDriver.server().expireSessions();
        for (int item : new int[]{R.id.edit_recipient, R.id.delete_recipient}) {
            manage(menu, item, ManageRecipientFragment.class);
            // getNextStartedService below removes the intent it returns, so each pass of the loop
            // waits for a logout service started by its own menu item.
            assertTrue(AppDriver.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null));
            assertEquals(LogoutIntentService.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
            assertTrue(shown(menu) instanceof ManageRecipientFragment);
        }
    }
}
