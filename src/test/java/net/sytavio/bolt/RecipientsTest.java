/*
 * Tests adding, editing and deleting payment recipients from the drawer, and checks that each
 * change shows in the recipient spinners of the manage screens and of send money. manage opens the
 * manage screen and taps one of its actions; listed waits until a spinner holds a label. Contacts
 * is a content provider that one test registers under the contacts authority, so the result of the
 * contact picker is read from fixed rows.
 */
package net.sytavio.bolt;

import static net.sytavio.bolt.AppDriver.await;
import static net.sytavio.bolt.AppDriver.dialog;
import static net.sytavio.bolt.AppDriver.open;
import static net.sytavio.bolt.AppDriver.pick;
import static net.sytavio.bolt.AppDriver.position;
import static net.sytavio.bolt.AppDriver.signInToCards;
import static net.sytavio.bolt.AppDriver.text;
import static net.sytavio.bolt.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.alerts.SendMoneyFragment;
import net.sytavio.bolt.recipient.AddRecipientFragment;
import net.sytavio.bolt.recipient.DeleteRecipientFragment;
import net.sytavio.bolt.recipient.EditRecipientFragment;
import net.sytavio.bolt.recipient.ManageRecipientFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Manage recipients from the drawer: add (typed or from contacts), edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class RecipientsTest {

    /** Opens manage recipients and taps one of its items (add, edit, delete). */
    static View manage(NavigationMenu menu, int item, Class<? extends androidx.fragment.app.Fragment> type) {
        // The item is clicked on the manage screen's view, and the result is the view of the
        // fragment type passed in.
        open(menu, R.id.nav_recipient, ManageRecipientFragment.class).findViewById(item).performClick();
        return await(menu, type);
    }

    static boolean listed(View screen, int spinner, String label) {
        // position gives -1 for an absent label, so this is true only once the spinner lists it.
        return AppDriver.idleUntil(() -> position(screen.findViewById(spinner), label) >= 0);
    }

    /** The device's contacts: one person, Ann Lee, with one phone number and one e-mail. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // A query without selection arguments is the lookup of the picked contact and gets one
            // row holding only a lookup key; the uri is never read, so any contact id gives the
            // same person.
            if (args == null) {
                MatrixCursor picked = new MatrixCursor(new String[]{"lookup"});
                picked.addRow(new Object[]{"ann"});
                return picked;
            }
            // Every other query gets one row; data1 holds the phone number when args[1] is the
            // phone item type, otherwise the e-mail.
            MatrixCursor rows = new MatrixCursor(new String[]{"has_phone_number", "display_name", "data1", "data2", "data3", "data5"});
            boolean phone = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(args[1]);
            rows.addRow(new Object[]{"1", "Ann Lee", phone ? "5551230099" : "ann.lee@example.org", 2, "Lee", ""});
            return rows;
        }

        @Override
        public boolean onCreate() {
            // Reports the provider ready; the write methods below change nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Test
    public void addedRecipientIsInTheNextListAndInSendMoney() throws Exception {
        NavigationMenu menu = signInToCards();
        View add = manage(menu, R.id.add_recipient, AddRecipientFragment.class);
        type(add, R.id.et_new_recipient_email, "dave@example.com");
        type(add, R.id.et_new_recipient_nickname, "Davey");
        add.findViewById(R.id.btn_add).performClick();
        // The success dialog is confirmed with OK before the lists are checked.
        dialog(menu.getString(R.string.Recipient_successfully_added), R.id.btn_ok);

        View edit = manage(menu, R.id.edit_recipient, EditRecipientFragment.class);
        // A newly added recipient is listed as Inactive, both in edit and in send money.
        assertTrue(listed(edit, R.id.sp_recipient, "Davey (Inactive)"));
        assertTrue(listed(open(menu, R.id.nav_send_money, SendMoneyFragment.class), R.id.sp_choose_recipient, "Davey (Inactive)"));
    }

    @Test
    public void addFromContactsFillsNameAndEmail() throws Exception {
        // Registers Contacts under the contacts authority and grants read permission, so the
        // fragment's contact queries reach this provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        NavigationMenu menu = signInToCards();
        View add = manage(menu, R.id.add_recipient, AddRecipientFragment.class);
        add.findViewById(R.id.imageViewContact).performClick();
        // The contact icon starts a pick activity for result; the test answers it directly with a
        // data URI whose id the provider never reads.
        ShadowActivity.IntentForResult pick = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(menu).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7")));
        // The nickname takes the contact's display name, and the e-mail field takes its e-mail
        // row.
        assertEquals("Ann Lee", text(add, R.id.et_new_recipient_nickname));
        assertEquals("ann.lee@example.org", text(add, R.id.et_new_recipient_email));
    }

    @Test
    public void editedNicknameShowsInTheList() throws Exception {
        NavigationMenu menu = signInToCards();
        View edit = manage(menu, R.id.edit_recipient, EditRecipientFragment.class);
        // Choosing a recipient fills in its e-mail before the nickname is changed.
        pick(edit, R.id.sp_recipient, "Landlord (Inactive)");
        assertEquals("rent@example.net", text(edit, R.id.et_recipient_email));
        type(edit, R.id.et_recipient_nickname, "Landlady");
        edit.findViewById(R.id.btn_submit).performClick();
        dialog("Recipient successfully updated.", R.id.btn_ok);
        assertTrue(listed(manage(menu, R.id.edit_recipient, EditRecipientFragment.class), R.id.sp_recipient, "Landlady (Inactive)"));
    }

    @Test
    public void deletedRecipientIsGoneFromTheList() throws Exception {
        NavigationMenu menu = signInToCards();
        View delete = manage(menu, R.id.delete_recipient, DeleteRecipientFragment.class);
        pick(delete, R.id.sp_recipient, "Bobby (Active)");
        delete.findViewById(R.id.btn_delete).performClick();
        // Deleting asks for confirmation and then reports success; both dialogs need OK.
        dialog("ARE YOU SURE YOU WANT TO REMOVE Bobby (bob@example.com)AS A RECIPIENT?", R.id.btn_ok);
        dialog("Recipient successfully removed.", R.id.btn_ok);
        View again = manage(menu, R.id.delete_recipient, DeleteRecipientFragment.class);
        // Waiting for a remaining recipient makes sure the list has loaded before the deleted one
        // is checked as absent with -1.
        assertTrue(listed(again, R.id.sp_recipient, "Landlord (Inactive)"));
        assertEquals(-1, position(again.findViewById(R.id.sp_recipient), "Bobby (Active)"));
    }
}
