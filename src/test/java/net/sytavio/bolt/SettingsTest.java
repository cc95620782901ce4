/*
 * Drives the settings screens and bank (ACH) account forms through the fragment helpers in
 * AppDriver.FragmentScreens. Those helpers share the current activity, the container id in frame,
 * and the screen on display. Most tests sign in, open a settings entry from the drawer, and act on
 * it. Each result is checked twice: once on screen, and once in the fake bank's user records.
 * Because the tests change that shared bank state, some of them put the user's receive account
 * back afterwards. Dialogs are awaited by their text, then closed with a tap, followed by a short
 * idle.
 */
package net.sytavio.bolt;

import static net.sytavio.bolt.AppDriver.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import mobileapi.Bank;
import net.cnb.cardmanager.R;
import net.sytavio.bolt.account.NoticeDetails;
import net.sytavio.bolt.account.NoticeExtras;
import net.sytavio.bolt.ach.AddAccountActivity;
import net.sytavio.bolt.ach.AddAccountDialogFragment;
import net.sytavio.bolt.ach.AddUpdateAchAccountFragment;
import net.sytavio.bolt.addcard.AddCardAccountFragment;
import net.sytavio.bolt.addcard.AddCardFragment;
import net.sytavio.bolt.receivecard.ChangePasswordFragment;
import net.sytavio.bolt.receivecard.DeleteAccountFragment;
import net.sytavio.bolt.receivecard.SelectReceiveAccountFragment;
import net.sytavio.bolt.receivecard.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings (receive account, password, account deletion) and bank (ACH) accounts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppDriver.FragmentScreens {

    /**
     * Reads text from the fragment on display now, so it must follow an await of the screen that
     * holds id.
     */
    private String text(int id) {
        return AppDriver.text(screen().getView(), id);
    }

    /** Selects the spinner row whose card number, account number or text is item. */
    private void select(int id, String item) {
        // A row can be a NoticeExtras (matched by getOwner) or a NoticeDetails (matched by
        // getDetail). Any other row is compared as it is.
        Spinner spinner = (Spinner) view(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            Object entry = spinner.getItemAtPosition(i);
            if (item.equals(entry instanceof NoticeExtras ? ((NoticeExtras) entry).getOwner()
                    : entry instanceof NoticeDetails ? ((NoticeDetails) entry).getDetail() : entry)) {
                // The loop does not stop at a match, so if several rows match, the last one ends
                // up selected.
                spinner.setSelection(i);
            }
        }
        // The 100 ms idle lets the spinner's selection listener run before the next step reads the
        // form.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void dialogClick(int id) {
        AppDriver.tapDialog(id);
        // The same idle follows the tap, so the dialog's callback has run before the next await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void openSettings(int item, Class<?> type) {
        ((NavigationMenu) activity).navigationView.getMenu().performIdentifierAction(R.id.nav_setttings, 0);
        await(SettingsFragment.class);
        // The item is tapped on the settings screen, and the test waits until the requested
        // fragment replaces it.
        click(item);
        await(type);
    }

    private void fillBankAccount(String routing, String reRouting, String account, String reAccount) {
        type(R.id.et_routing_no, routing);
        type(R.id.et_re_routing_no, reRouting);
        type(R.id.et_account_no, account);
        type(R.id.et_re_account_no, reAccount);
        // The form is always submitted after the four fields are typed. Callers then await
        // whichever dialog or screen the input leads to.
        click(R.id.btn_next);
    }

    /** The cards screen's list, laid out tall enough to hold every row. */
    private RecyclerView cards() {
        await(CardAccountsFragment.class);
        RecyclerView list = activity.findViewById(R.id.card_accounts_list);
        // The list is measured and laid out by hand at 1000 × 8000. Without a layout,
        // findViewHolderForAdapterPosition returns null, and a short height would leave later rows
        // unbound.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 8000);
        return list;
    }

    /** Opens the last row of the cards screen (the bank account added last). */
    private void openLastRow() {
        RecyclerView list = cards();
        // The position is getItemCount() − 1. An empty list would give −1, and
        // findViewHolderForAdapterPosition would return null.
        list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView.performClick();
        await(AddUpdateAchAccountFragment.class);
    }

    @Test
    public void receiveAccountIsSetToACardThenToABankAccount() throws Exception {
        Bank.User alice = AppDriver.server().bank().user("alice");
        // The receive account is set to the first card before sign-in, so the screen opens showing
        // its last four digits, 1234.
        alice.receiveAccount = "4000123412341234";
        signIn("alice", "Passw0rd1");
        openSettings(R.id.tv_receieve_card, SelectReceiveAccountFragment.class);
        assertEquals("1234", text(R.id.tv_card_number));
        select(R.id.sp_receive_card, "6011555566667777");
        click(R.id.btn_submit);
        await(SettingsFragment.class);
        assertEquals("6011555566667777", alice.receiveAccount);
        click(R.id.tv_receieve_card);
        await(SelectReceiveAccountFragment.class);
        assertEquals("7777", text(R.id.tv_card_number));

        select(R.id.sp_receive_card, "000123456789");
        click(R.id.btn_submit);
        await(SettingsFragment.class);
        assertEquals("000123456789", alice.receiveAccount);
        click(R.id.tv_receieve_card);
        await(SelectReceiveAccountFragment.class);
        assertTrue(view(R.id.ll_receive_account).isShown());
        // A bank account shows as "x" and its last four digits, so "000123456789" appears as
        // "x6789".
        assertEquals("x6789", text(R.id.tv_account_number));
        // The receive account is put back to the card it started the test with.
        alice.receiveAccount = "4000123412341234";
    }

    @Test
    public void bankAccountIsAddedEditedAndRemoved() throws Exception {
        signIn("alice", "Passw0rd1");
        int accounts = AppDriver.server().bank().user("alice").achAccounts.size();
        click(R.id.imgBtnAddCard);
        await(AddCardFragment.class);
        type(R.id.et_card_number, "4000987698769876");
        String expiry = AppDriver.server().bank().card("4000987698769876").expiry;
        // The expiry is read by position. For a value such as "2030-08", substring(0, 4) gives the
        // year "2030", and substring(5) gives the month "08".
        select(R.id.sp_month, expiry.substring(5));
        select(R.id.sp_year, expiry.substring(0, 4));
        ((CheckBox) view(R.id.cb_terms)).setChecked(true);
        click(R.id.btn_next);
        await(AddAccountDialogFragment.class);
        click(R.id.btn_next);
        await(AddUpdateAchAccountFragment.class);
        fillBankAccount("021000021", "021000021", "5550001234", "5550001234");
        await(AddCardAccountFragment.class);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(activity).contains("ACCOUNT ADDED")));
        click(R.id.btn_done);
        awaitDialog("Account added successfully.");
        dialogClick(R.id.btn_ok);
        // The new account's number ends in 1234, and the cards list shows it as "x1234".
        assertTrue(AppDriver.dump(cards()).contains("x1234"));

        openLastRow();
        fillBankAccount("021000021", "021000021", "5550009876", "5550009876");
        awaitDialog(activity.getString(R.string.account_updated_success));
        dialogClick(R.id.btn_ok);
        assertTrue(AppDriver.dump(cards()).contains("x9876"));

        openLastRow();
        click(R.id.tv_delete_account);
        // Removal goes through two dialogs: a confirmation first, then the success message.
        dialogClick(R.id.btn_confirm);
        awaitDialog(activity.getString(R.string.dialog_message_remove_ach_account));
        dialogClick(R.id.btn_ok);
        assertFalse(AppDriver.dump(cards()).contains("x9876"));
        // The account count is back to the value read at the start, so the add and the removal
        // cancel out in the user's records.
        assertEquals(accounts, AppDriver.server().bank().user("alice").achAccounts.size());
    }

    @Test
    public void changedPasswordSignsInNextTime() throws Exception {
        signIn("grace", "Passw0rd7");
        openSettings(R.id.tv_change_password, ChangePasswordFragment.class);
        type(R.id.et_current_password, "Passw0rd7");
        type(R.id.et_new_password, "Newpass!8");
        // The confirmation differs from the new password, so the first submit is refused with the
        // mismatch message.
        type(R.id.et_confirm_password, "Newpass!9");
        click(R.id.btn_submit);
        awaitDialog(activity.getString(R.string.password_missmatch));
        dialogClick(R.id.btn_ok);
        type(R.id.et_confirm_password, "Newpass!8");
        click(R.id.btn_submit);
        awaitDialog(activity.getString(R.string.settings_password_changed));
        await(SettingsFragment.class);
        // A sign-in with the new password reaching NavigationMenu shows that the server stored it.
        assertEquals(NavigationMenu.class.getName(), AppDriver.signInIntent("grace", "Newpass!8").getComponent().getClassName());
    }

    @Test
    public void deletedUserCanNoLongerSignIn() throws Exception {
        signIn("henry", "Passw0rd8");
        openSettings(R.id.tv_delete_account, DeleteAccountFragment.class);
        click(R.id.btn_delete);
        awaitDialog(activity.getString(R.string.settings_delete_confirm));
        dialogClick(R.id.btn_ok);
        awaitDialog(activity.getString(R.string.settings_account_deleted));
        dialogClick(R.id.btn_ok);
        assertEquals(Login.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        // The user record is gone from the fake bank, and a later sign-in with the old credentials
        // is refused.
        assertNull(AppDriver.server().bank().user("henry"));
        AppDriver.typeSignIn("henry", "Passw0rd8");
        awaitDialog("Invalid username or password.");
    }

    @Test
    public void bankAccountFormChecksEachFieldAndTheRoutingNumber() {
        // The server's request count is taken before the activity is launched, so the final
        // assertion counts only requests sent by this form.
        int sent = AppDriver.server().received().size();
        activity = AppDriver.launch(AddAccountActivity.class, new Intent().putExtra("isEditMode", false));
        // frame is pointed at this activity's container, so await() looks there for the fragment.
        frame = R.id.add_update_ach_container;
        await(AddUpdateAchAccountFragment.class);
        // Each row holds the routing number, routing confirmation, account number, account
        // confirmation and the expected dialog. "07100001" has eight digits, so it fails the
        // nine-digit check.
        String[][] cases = {{"07100001", "07100001", "1234", "1234", activity.getString(R.string.rtn_9_digit_message)},
                {"071000013", "071000014", "1234", "1234", activity.getString(R.string.rtn_mismatch_message)},
                {"071000013", "071000013", "1234", "1235", activity.getString(R.string.acc_mismatch_message)},
                {"071000013", "071000013", "0000", "0000", activity.getString(R.string.acc_invalid)},
                {"123456789", "123456789", "1234", "1234", "The routing number 123456789 is not valid."}};
        for (String[] c : cases) {
            fillBankAccount(c[0], c[1], c[2], c[3]);
            awaitDialog(c[4]);
            dialogClick(R.id.btn_ok);
        }
        // Across the five cases the assertion allows exactly one request. The last case is the
        // only one whose message names the routing number itself.
        assertEquals(1, AppDriver.server().received().size() - sent);
    }

    @Test
    public void noReceiveAccountPlaceholderIsRefused() throws Exception {
        Bank.User alice = AppDriver.server().bank().user("alice");
        alice.receiveAccount = "";
        signIn("alice", "Passw0rd1");
        openSettings(R.id.tv_receieve_card, SelectReceiveAccountFragment.class);
        assertTrue(AppDriver.idleUntil(() -> view(R.id.ll_receive_card_3).isShown()));
        // The receive account is restored before submitting. The assertion that follows shows that
        // submit sends no request while nothing is selected on screen.
        alice.receiveAccount = "4000123412341234";
        int sent = AppDriver.server().received().size();
        click(R.id.btn_submit);
        awaitDialog("Please select card/account");
        dialogClick(R.id.btn_ok);
        assertEquals(sent, AppDriver.server().received().size());
    }
}
