/*
 * Lets a signed-in user send money to a new recipient. It collects an amount, a recipient email,
 * an optional nickname, notes and a source card, and can fill the recipient from the device's
 * contacts. Next runs local checks and then posts SOAP requests through the app's Volley queue. An
 * addVerifyRecipient response whose x_response is not "0" leads to calculateServiceFee, and a
 * calculateServiceFee response that is not "0" opens SendMoneyReviewFragment with the quoted
 * amounts. Error codes 4025 and 4028 from addVerifyRecipient instead offer a notifyRecipient call
 * through a confirm dialog. All three requests use the SessionManager from getInstance() for the
 * session ID, cookies and the parsed response document, and they pass results to each other
 * through this fragment's instance fields.
 */
package net.sytavio.bolt.alerts;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.InputValidator;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Uses context, progressDialog, hideKeyboard, suspendSession and resumeSession without declaring
 * them, so they come from SessionFragment. Card data arrives in the fragment arguments and is
 * passed back out on Cancel or forward to the review screen.
 */
public class SendMoneyNewRecipientFragment extends SessionFragment {
    private String accountName;
    /**
     * Holds the last addVerifyRecipient body built by getBody(). Each call to getBody() rebuilds
     * it from the current field values.
     */
    private String addVerifyRequestXml;
    /**
     * Holds the x_response text of the last addVerifyRecipient response. It is set only when that
     * response has a "return" element; otherwise it keeps its earlier value. The handler compares
     * it to "0" to choose between the error branches and the service-fee step.
     */
    private String addVerifyResponseCode;
    private String aggregatorId;
    private EditText amountField;
    /**
     * Holds the raw amount field text captured when Next is tapped, including the leading "$" (for
     * example "$15.00"). The "$" is removed only when the calculateServiceFee body is built.
     */
    private String amountText;
    /**
     * approvalAmount, serviceFee, totalAmount and responsePan are read from a p2pTransaction
     * element by any of the three response handlers. They are forwarded to the review screen only
     * from the service-fee handler.
     */
    private String approvalAmount;
    private Spinner cardSpinner;
    private Button cancelButton;
    private String cardExpiration;
    private String cardNumber;
    private String blockStatus;
    private String calcRequestXml;
    private String calcResponseCode;
    private String enrollmentCode;
    /**
     * errorCode and errorMessage are shared by all three response handlers, and each response
     * overwrites them before its branches read them.
     */
    private String errorCode;
    private String errorMessage;
    private EditText emailField;
    private String emailInput;
    private String fundTransferMessage;
    private ImageButton infoButton;
    private EditText nicknameField;
    private String nicknameInput;
    private Button nextButton;
    private EditText notesField;
    private String notes;
    /**
     * Stays null until onCreateView assigns the SessionManager instance, so every method that
     * reads it must run after the view is created.
     */
    SessionManager sessionData = null;
    private String p2p;
    private String passFrom;
    private String pinRequired;
    private String recipientEmail;
    private String recipientNickName;
    private String responsePan;
    /**
     * Holds the entry from eligibleCardNumbers at the spinner position, or "Select Card" when no
     * masked cards exist. It is sent as sendersPan in addVerifyRecipient and as x_pan in
     * calculateServiceFee.
     */
    private String selectedCard;
    private String serviceFee;
    /**
     * Holds the card label passed in as "SpinnerCard". It preselects the spinner in the CardAction
     * case and is passed on unchanged to the next fragment.
     */
    private String spinnerCard;
    private String totalAmount;
    private String availableBalance;
    private String ledgerBalance;
    private String notifyRequestXml;
    private String notifyResponseCode;

    /**
     * Keeps the caller's context in context for dialogs, toasts and requests. No arguments
     * are set here, so the caller must supply them.
     */
    public static SendMoneyNewRecipientFragment newInstance(Context context) {
        SendMoneyNewRecipientFragment cc = new SendMoneyNewRecipientFragment();
        cc.context = context;
        return cc;
    }

    /**
     * Builds the screen in a fixed order: read the arguments, find the views, restore or preselect
     * the card and fields, then attach the listeners. The listeners come last, so the restored
     * text does not go through the amount TextWatcher.
     */
    @Override
    @SuppressLint("DefaultLocale")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_send_money_new_recipient, container, false);
        // Must be assigned before setupCardSpinner and the restore branches below, because both
        // read session fields.
        this.sessionData = SessionManager.getInstance();
        // When getArguments() gives null, every card field stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.spinnerCard = bundle.getString("SpinnerCard");
            this.aggregatorId = bundle.getString("AggregatorId");
            this.cardNumber = bundle.getString("CardNumber");
            this.accountName = bundle.getString("AccountName");
            this.cardExpiration = bundle.getString("CardExpiration");
            this.availableBalance = bundle.getString("AvailableBalance");
            this.ledgerBalance = bundle.getString("LedgerBalance");
            this.blockStatus = bundle.getString("BlockStatus");
            this.p2p = bundle.getString("P2P");
            this.enrollmentCode = bundle.getString("MobileEnrollmentCode");
            this.passFrom = bundle.getString("PassFrom");
        }
        // Has to run before any setText or spinner call below, because those calls use the view
        // fields that bindViews assigns.
        bindViews(rootView);
        // Both branches restore the same values when PassFrom is "SendMoneyReview". They differ
        // only in the card fallback: the CardAction case preselects the incoming spinnerCard, and
        // any other lookupKey starts at the first spinner item.
        if (this.sessionData.lookupKey.equals("CardAction")) {
            String str = this.passFrom;
            if (str != null && str.equals("SendMoneyReview")) {
                // Preselects the masked card that the spinner listener last stored in the session,
                // so the card chosen before going to review is shown again.
                setupCardSpinner(this.sessionData.selectedMaskedCard);
                String str2 = this.sessionData.approvalName;
                if (str2 != null) {
                    this.nicknameField.setText(str2);
                }
                String str3 = this.sessionData.approvalEmail;
                if (str3 != null) {
                    this.emailField.setText(str3);
                }
                String str4 = this.sessionData.approvalAmount;
                if (str4 != null) {
                    // Parses the saved amount and shows it with two decimals, so "15" becomes
                    // "$15.00". A value that is not a number makes parseDouble throw here.
                    Double valueOf = Double.valueOf(Double.parseDouble(str4));
                    this.amountField.setText(String.format("$%.2f", valueOf));
                }
                String str5 = this.sessionData.savedNotes;
                if (str5 != null) {
                    this.notesField.setText(str5);
                }
            } else {
                setupCardSpinner(this.spinnerCard);
            }
        } else {
            String str6 = this.passFrom;
            if (str6 != null && str6.equals("SendMoneyReview")) {
                // Same restore as the CardAction branch, using the card, name, email, amount and
                // notes kept in the session.
                setupCardSpinner(this.sessionData.selectedMaskedCard);
                String str7 = this.sessionData.approvalName;
                if (str7 != null) {
                    this.nicknameField.setText(str7);
                }
                String str8 = this.sessionData.approvalEmail;
                if (str8 != null) {
                    this.emailField.setText(str8);
                }
                String str9 = this.sessionData.approvalAmount;
                if (str9 != null) {
                    Double valueOf2 = Double.valueOf(Double.parseDouble(str9));
                    this.amountField.setText(String.format("$%.2f", valueOf2));
                }
                String str10 = this.sessionData.savedNotes;
                if (str10 != null) {
                    this.notesField.setText(str10);
                }
            } else {
                // With a null selection, setupCardSpinner selects position 0, which is the first
                // masked card or the "Select Card" placeholder.
                setupCardSpinner(null);
            }
        }
        // Bound after all restored text is set. If the TextWatcher were attached first, it would
        // reformat the restored "$15.00" as soon as it was set.
        bindListeners();
        return rootView;
    }

    /**
     * Handles the result of the READ_CONTACTS request made by the contact icon in bindViews.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 22 matches the request made from the contact icon. The outcome is read again from
        // checkSelfPermission, not from grantResults.
        if (requestCode == 22) {
            if (ContextCompat.checkSelfPermission(this.context, "android.permission.READ_CONTACTS") == 0) {
                // Continues straight to the picker once permission is granted, so the user does
                // not need to tap the icon again.
                openContactPicker();
            } else {
                Toast.makeText(this.context, "Permission is not granted, You are not able select contact information with this permission.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Receives the contact picked through openContactPicker and fills the nickname and email from
     * it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on RESULT_OK (-1) for request code 11, the code openContactPicker uses. A
        // cancelled pick changes nothing here, although the email was already cleared when the
        // icon was tapped.
        if (resultCode == -1 && requestCode == 11) {
            try {
                Uri contactUri = data.getData();
                // readContact returns null when the picked row has no lookup key. The next line
                // then throws, the catch below logs it, and the nickname field keeps its value.
                ContactDetails contactDetails = readContact(this.context, contactUri);
                this.nicknameField.setText(contactDetails.displayName);
                // One address is put in directly. Two or more open the list dialog, and picking
                // one fills the email. No address opens the dialog with only its OK button and the
                // not-found text.
                if (contactDetails.emails.size() > 0) {
                    if (contactDetails.emails.size() == 1) {
                        this.emailField.setText(contactDetails.emails.get(0));
                    } else {
                        showEmailSelectionDialog(true, contactDetails.emails, getString(R.string.email_found));
                    }
                } else {
                    showEmailSelectionDialog(false, contactDetails.emails, getString(R.string.email_not_found));
                }
            } catch (Exception e) {
                // Any failure while reading the contact is only printed, so the form stays as it
                // was.
                e.printStackTrace();
            }
        }
    }

    /**
     * Finds every view that the other methods use and sets up the contact icon. The icon clears
     * the email, then either asks for READ_CONTACTS with code 22 or opens the picker at once.
     */
    private void bindViews(View rootView) {
        this.notesField = (EditText) rootView.findViewById(R.id.et_notes);
        this.amountField = (EditText) rootView.findViewById(R.id.et_amount);
        this.nicknameField = (EditText) rootView.findViewById(R.id.et_new_recipient_nickname);
        this.emailField = (EditText) rootView.findViewById(R.id.et_new_recipient_email);
        this.nextButton = (Button) rootView.findViewById(R.id.btn_next);
        this.cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
        this.infoButton = (ImageButton) rootView.findViewById(R.id.img_info);
        this.cardSpinner = (Spinner) rootView.findViewById(R.id.sp_choose_card);
        ((ImageView) rootView.findViewById(R.id.imageViewContact)).setOnClickListener(v -> {
            // Clearing first means an email from an earlier pick cannot stay when the new contact
            // has no address or several.
            this.emailField.setText("");
            // A result other than 0 (PERMISSION_GRANTED) sends the request, and the answer comes
            // back in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this.context, "android.permission.READ_CONTACTS") != 0) {
                requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, 22);
            } else {
                openContactPicker();
            }
        });
    }

    /**
     * Turns a picked URI into a ContactDetails. It reads only the lookup key from the picked row,
     * then uses that key to query phone and email rows in ContactsContract.Data. It returns null
     * when the cursor is null or empty, or when the key is null.
     */
    private ContactDetails readContact(Context context, Uri contactUri) {
        Cursor cursor = context.getContentResolver().query(contactUri, new String[]{"lookup"}, null, null, null);
        ContactDetails contactDetails = null;
        if (cursor != null && cursor.moveToFirst()) {
            String str = cursor.getString(cursor.getColumnIndex("lookup"));
            if (str != null) {
                contactDetails = new ContactDetails();
                // Both fill methods change and return the same object, so the reassignments leave
                // the reference as it was.
                contactDetails = fillPhoneDetails(str, context, contactDetails);
                contactDetails = fillEmails(str, context, contactDetails);
            }
            cursor.close();
        }
        return contactDetails;
    }

    /**
     * Reads the first phone data row for the lookup key into contactDetails. The object is
     * returned unchanged when no phone row exists or when has_phone_number is not positive.
     */
    private ContactDetails fillPhoneDetails(String str, Context context, ContactDetails contactDetails) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, "lookup = ? AND mimetype = ?", new String[]{str, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null);
        if (cursor != null && cursor.getCount() > 0) {
            // Only the first matching row is used, even for contacts with several numbers.
            // has_phone_number is parsed as an int, so "1" passes and "0" skips the block.
            if (cursor.moveToNext() && Integer.parseInt(cursor.getString(cursor.getColumnIndex("has_phone_number"))) > 0) {
                String str2 = cursor.getString(cursor.getColumnIndex("display_name"));
                // For phone rows, data1 is the number, data2 the type code and data3 the label.
                // data3 is stored in familyName and data5 in middleName.
                String phoneLable = cursor.getString(cursor.getColumnIndex("data3"));
                String phoneType = cursor.getString(cursor.getColumnIndex("data5"));
                int phoneTypeInteger = cursor.getInt(cursor.getColumnIndex("data2"));
                String phoneNumber = cursor.getString(cursor.getColumnIndex("data1"));
                contactDetails.phone = phoneNumber;
                // This display_name is what onActivityResult puts in the nickname field.
                contactDetails.displayName = str2;
                contactDetails.familyName = phoneLable;
                contactDetails.middleName = phoneType;
                contactDetails.phoneType = phoneTypeInteger;
            }
            cursor.close();
        }
        return contactDetails;
    }

    /**
     * Appends the address (data1) of every email data row for the lookup key to
     * contactDetails.emails, in cursor order and keeping duplicates. The emails list must already
     * exist on the object.
     */
    private ContactDetails fillEmails(String str, Context context, ContactDetails contactDetails) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor emails = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, "lookup = ? AND mimetype = ?", new String[]{str, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, null);
        if (emails != null && emails.moveToFirst()) {
            // moveToFirst above has already placed the cursor on the first row, so the do-while
            // reads that row before moving on. A null or empty cursor skips the loop and leaves
            // the list empty.
            do {
                String emailAddress = emails.getString(emails.getColumnIndex("data1"));
                contactDetails.emails.add(emailAddress);
            } while (emails.moveToNext());
            emails.close();
        }
        return contactDetails;
    }

    /**
     * Starts the system picker, which returns its result to onActivityResult with request code 11.
     */
    private void openContactPicker() {
        // Picks from phone data rows, so only contacts with a number can be chosen. readContact
        // then uses the row's lookup key to reach the contact's email rows.
        Intent intent = new Intent("android.intent.action.PICK", ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, 11);
    }

    /**
     * Shows a dialog that cannot be cancelled by back or outside taps. With isFound it shows the
     * email list and Cancel; without it, it shows only the message and OK. It closes only by a
     * button or a tap on an email.
     */
    private void showEmailSelectionDialog(boolean isFound, ArrayList<String> list, String str) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        View view = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_simple_alert_email_selection, (ViewGroup) null);
        builder.setView(view);
        final AlertDialog a2 = builder.create();
        a2.setCancelable(false);
        ((TextView) view.findViewById(R.id.tv_title)).setText("Alert");
        ((TextView) view.findViewById(R.id.tv_description)).setText(str);
        ListView emailListView = (ListView) view.findViewById(R.id.listViewEmail);
        // The adapter reads the contact's email list directly, so the position of a tapped item
        // maps to the same address.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this.context, R.layout.select_dialog_singlechoice, list);
        emailListView.setAdapter(adapter);
        // Picking an address fills the email field and closes the dialog in one step.
        emailListView.setOnItemClickListener((adapterView, view2, i, id) -> {
            String email = adapter.getItem(i);
            this.emailField.setText(email);
            a2.dismiss();
        });
        // 0 is VISIBLE and 8 is GONE. When found, the list and Cancel show and OK is hidden; when
        // not found, only OK shows.
        emailListView.setVisibility(isFound ? 0 : 8);
        Button okButton = (Button) view.findViewById(R.id.btn_ok);
        okButton.setVisibility(isFound ? 8 : 0);
        okButton.setOnClickListener(view2 -> a2.dismiss());
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        cancelButton.setVisibility(isFound ? 0 : 8);
        cancelButton.setOnClickListener(view2 -> a2.dismiss());
        a2.show();
    }

    /**
     * Attaches the amount formatter, the notes Enter handler, the card spinner listener and the
     * shared click listener. It runs after the fields are restored in onCreateView.
     */
    private void bindListeners() {
        // The amount field shares clickListener. Its id matches none of the branches there, so a
        // click on it does nothing.
        this.amountField.setOnClickListener(this.clickListener);
        this.amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is left alone, so clearFields can set "" without the watcher running
                // its parse.
                if (!s.toString().equals("")) {
                    // The watcher is removed around its own setText, because that setText would
                    // otherwise call onTextChanged again without end. It is added back after the
                    // cursor is placed.
                    SendMoneyNewRecipientFragment.this.amountField.removeTextChangedListener(this);
                    // Treats every digit typed as cents. Removing "$", "," and "." turns "$0.150"
                    // into "0150", which is 150. At scale 2 that is 150.00, and dividing by 100
                    // gives 1.50. One more "0" gives "$1.500", then 1500, then "$15.00".
                    String cleanString = s.toString().replace("$", "").replaceAll("[$,.]", "");
                    BigDecimal parsed = new BigDecimal(cleanString);
                    // Rounding mode 3 is ROUND_FLOOR. divide(BigDecimal, int) keeps this value's
                    // scale of 2, so the result always has exactly two decimals, such as "0.01"
                    // after typing "1".
                    String formated = String.valueOf(parsed.setScale(2, 3).divide(new BigDecimal(100), 3));
                    String s2 = "$" + formated;
                    SendMoneyNewRecipientFragment.this.amountField.setText(s2);
                    // Puts the cursor after the last digit; the +1 covers the "$" prefix that is
                    // not counted in formated.
                    SendMoneyNewRecipientFragment.this.amountField.setSelection(formated.length() + 1);
                    SendMoneyNewRecipientFragment.this.amountField.addTextChangedListener(this);
                }
            }

            @Override
            public void afterTextChanged(Editable edta) {
            }
        });
        // Returning true on the ACTION_DOWN of Enter (66) uses up that key, so no line break goes
        // into the notes. Every other key, including Enter's ACTION_UP, returns false and is
        // handled normally.
        this.notesField.setOnKeyListener((view, keyCode, keyevent) -> {
            // hide the keyboard when Enter is pressed in the notes field
            if (keyevent.getAction() != KeyEvent.ACTION_DOWN || keyCode != 66) {
                return false;
            }
            InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(this.notesField.getWindowToken(), 0);
                return true;
            }
            return true;
        });
        // Keeps selectedCard and sessionData.selectedMaskedCard in step with the spinner.
        this.cardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                SendMoneyNewRecipientFragment sendMoneyNewRecipientFragment = SendMoneyNewRecipientFragment.this;
                // eligibleCardNumbers and cardMaskedNumbers are read at the same spinner position, so both lists must
                // follow the order of the spinner's adapter. selectedCard is assigned only here.
                if (sendMoneyNewRecipientFragment.sessionData.cardMaskedNumbers == null || sendMoneyNewRecipientFragment.sessionData.cardMaskedNumbers.isEmpty()) {
                    // The placeholder text is exactly what the Next check compares against, so the
                    // user is told to choose a card.
                    sendMoneyNewRecipientFragment.selectedCard = "Select Card";
                    return;
                }
                // Indexes eligibleCardNumbers by the spinner position, so that list must have at
                // least as many entries as cardMaskedNumbers.
                sendMoneyNewRecipientFragment.selectedCard = sendMoneyNewRecipientFragment.sessionData.eligibleCardNumbers.get(SendMoneyNewRecipientFragment.this.cardSpinner.getSelectedItemPosition());
                // Stores the masked label in the session so that coming back from review with
                // PassFrom "SendMoneyReview" can preselect it.
                SendMoneyNewRecipientFragment.this.sessionData.selectedMaskedCard = SendMoneyNewRecipientFragment.this.sessionData.cardMaskedNumbers.get(SendMoneyNewRecipientFragment.this.cardSpinner.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Next, Cancel and Info share one listener, which branches on the view id.
        this.nextButton.setOnClickListener(this.clickListener);
        this.cancelButton.setOnClickListener(this.clickListener);
        this.infoButton.setOnClickListener(this.clickListener);
    }

    /**
     * Handles Cancel, Next and Info by view id. Next is the only entry point to the request chain.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int vId = view.getId();
            if (vId == R.id.btn_cancel) {
                SendMoneyNewRecipientFragment.this.hideKeyboard(view);
                // Cancel goes back to SendMoneyFragment with the card arguments this screen
                // received, an empty ChooseRecipient and PassFrom "SendMoneyNewRecipient". The
                // entered form values are not passed on.
                Fragment schedule = SendMoneyFragment.newInstance(SendMoneyNewRecipientFragment.this.context);
                Bundle bundle = new Bundle();
                bundle.putString("AggregatorId", SendMoneyNewRecipientFragment.this.aggregatorId);
                bundle.putString("SpinnerCard", SendMoneyNewRecipientFragment.this.spinnerCard);
                bundle.putString("ChooseRecipient", "");
                bundle.putString("CardNumber", SendMoneyNewRecipientFragment.this.cardNumber);
                bundle.putString("AccountName", SendMoneyNewRecipientFragment.this.accountName);
                bundle.putString("CardExpiration", SendMoneyNewRecipientFragment.this.cardExpiration);
                bundle.putString("AvailableBalance", SendMoneyNewRecipientFragment.this.availableBalance);
                bundle.putString("LedgerBalance", SendMoneyNewRecipientFragment.this.ledgerBalance);
                bundle.putString("BlockStatus", SendMoneyNewRecipientFragment.this.blockStatus);
                bundle.putString("P2P", SendMoneyNewRecipientFragment.this.p2p);
                bundle.putString("MobileEnrollmentCode", SendMoneyNewRecipientFragment.this.enrollmentCode);
                bundle.putString("PassFrom", "SendMoneyNewRecipient");
                schedule.setArguments(bundle);
                FragmentTransaction transaction = SendMoneyNewRecipientFragment.this.getFragmentManager().beginTransaction();
                // Replaces the content frame without calling addToBackStack.
                transaction.replace(R.id.content_frame, schedule);
                transaction.commit();
            } else if (vId == R.id.btn_next) {
                SendMoneyNewRecipientFragment.this.hideKeyboard(view);
                SendMoneyNewRecipientFragment sendMoneyNewRecipientFragment = SendMoneyNewRecipientFragment.this;
                // The four inputs are copied into fields before the checks because the request
                // bodies read these fields later, when Volley calls getBody().
                sendMoneyNewRecipientFragment.amountText = sendMoneyNewRecipientFragment.amountField.getText().toString();
                SendMoneyNewRecipientFragment sendMoneyNewRecipientFragment2 = SendMoneyNewRecipientFragment.this;
                sendMoneyNewRecipientFragment2.notes = sendMoneyNewRecipientFragment2.notesField.getText().toString();
                SendMoneyNewRecipientFragment sendMoneyNewRecipientFragment3 = SendMoneyNewRecipientFragment.this;
                sendMoneyNewRecipientFragment3.emailInput = sendMoneyNewRecipientFragment3.emailField.getText().toString();
                SendMoneyNewRecipientFragment sendMoneyNewRecipientFragment4 = SendMoneyNewRecipientFragment.this;
                sendMoneyNewRecipientFragment4.nicknameInput = sendMoneyNewRecipientFragment4.nicknameField.getText().toString();
                // The first check that fails shows its alert and stops. The order is network,
                // empty amount, validateEmail result above 0, empty email, nickname length, then
                // the card placeholder.
                if (AppUtils.isNetworkAvailable(SendMoneyNewRecipientFragment.this.context)) {
                    if (SendMoneyNewRecipientFragment.this.amountText.length() == 0) {
                        if (SendMoneyNewRecipientFragment.this.isAdded()) {
                            AppUtils.showAlertDialog(SendMoneyNewRecipientFragment.this.getString(R.string.dialog_title_alert), "Please enter amount.", SendMoneyNewRecipientFragment.this.getActivity());
                        }
                    } else if (InputValidator.validateEmail(SendMoneyNewRecipientFragment.this.emailInput) > 0) {
                        if (SendMoneyNewRecipientFragment.this.isAdded()) {
                            AppUtils.showAlertDialog(SendMoneyNewRecipientFragment.this.getString(R.string.dialog_title_alert), SendMoneyNewRecipientFragment.this.getString(R.string.InValidemailerror), SendMoneyNewRecipientFragment.this.context);
                        }
                    } else if ("".equalsIgnoreCase(SendMoneyNewRecipientFragment.this.emailInput)) {
                        if (SendMoneyNewRecipientFragment.this.isAdded()) {
                            AppUtils.showAlertDialog(SendMoneyNewRecipientFragment.this.getString(R.string.dialog_title_alert), SendMoneyNewRecipientFragment.this.getString(R.string.Emptyemailerror), SendMoneyNewRecipientFragment.this.context);
                        }
                    } else if (SendMoneyNewRecipientFragment.this.nicknameField.getText().toString().length() > 0 && SendMoneyNewRecipientFragment.this.nicknameField.getText().toString().length() < 3) {
                        if (SendMoneyNewRecipientFragment.this.isAdded()) {
                            AppUtils.showAlertDialog(SendMoneyNewRecipientFragment.this.getString(R.string.dialog_title_alert), SendMoneyNewRecipientFragment.this.getString(R.string.Nicknameerror1), SendMoneyNewRecipientFragment.this.context);
                        }
                    } else if (SendMoneyNewRecipientFragment.this.selectedCard == null || !SendMoneyNewRecipientFragment.this.selectedCard.equals("Select Card")) {
                        SendMoneyNewRecipientFragment.this.requestAddVerifyRecipient();
                    } else if (SendMoneyNewRecipientFragment.this.isAdded()) {
                        AppUtils.showAlertDialog(SendMoneyNewRecipientFragment.this.getString(R.string.dialog_title_alert), "Please select card to send money", SendMoneyNewRecipientFragment.this.context);
                    }
                } else if (SendMoneyNewRecipientFragment.this.isAdded()) {
                    AppUtils.showAlertDialog(SendMoneyNewRecipientFragment.this.getString(R.string.internet_msg_title), SendMoneyNewRecipientFragment.this.getString(R.string.internet_message), SendMoneyNewRecipientFragment.this.getActivity());
                }
            } else if (vId == R.id.img_info && SendMoneyNewRecipientFragment.this.isAdded()) {
                // This hint matches the amount TextWatcher, which reads the digits as cents:
                // typing 1500 shows "$15.00".
                AppUtils.showAlertDialog(SendMoneyNewRecipientFragment.this.getString(R.string.dialog_title_alert), "Enter the send amount as dollars and cents without a decimal. For example: To send $15.00, enter 1500.", SendMoneyNewRecipientFragment.this.context);
            }
        }
    };

    /**
     * Fills the card spinner from sessionData.cardMaskedNumbers, or from a single "Select Card"
     * entry when that list is null or empty. It then selects the given label, or position 0 when
     * selected is null.
     */
    private void setupCardSpinner(String selected) {
        ArrayAdapter<String> adapter;
        ArrayList<String> list = this.sessionData.cardMaskedNumbers;
        if (list == null || list.size() <= 0) {
            ArrayList<String> listm = new ArrayList<>();
            listm.add("Select Card");
            adapter = new ArrayAdapter<>(this.context, android.R.layout.simple_list_item_1, listm);
        } else {
            // The adapter reads the session list directly, so spinner positions line up with the
            // indexes into eligibleCardNumbers in the selection listener.
            adapter = new ArrayAdapter<>(this.context, android.R.layout.simple_list_item_1, this.sessionData.cardMaskedNumbers);
        }
        this.cardSpinner.setAdapter(adapter);
        if (selected != null) {
            // Finds the label by equality in the adapter's list. A label that is not in the list
            // gives -1.
            int spinnerPosition = adapter.getPosition(selected);
            this.cardSpinner.setSelection(spinnerPosition);
        } else {
            this.cardSpinner.setSelection(0);
        }
    }

    /**
     * Posts addVerifyRecipient with the captured email, nickname, user name and selectedCard. The
     * response handler either stops with an alert, logs out, offers a notify call, or goes on to
     * requestServiceFee.
     */
    private void requestAddVerifyRecipient() {
        // The progress dialog is dismissed by the response and error listeners once the call
        // finishes.
        this.progressDialog.show();
        Request<String> strReq = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            AppUtils.logInfo("---addVerifyRecipient---Response--" + response);
            suspendSession();
            SendMoneyNewRecipientFragment.this.progressDialog.dismiss();
            SendMoneyNewRecipientFragment sendMoneyNewRecipientFragment = SendMoneyNewRecipientFragment.this;
            // Replaces the shared responseDocument on the session, so whatever read it earlier now
            // sees this response.
            sendMoneyNewRecipientFragment.sessionData.responseDocument = XmlParser.parseXml(response);
            NodeList nl = SendMoneyNewRecipientFragment.this.sessionData.responseDocument.getElementsByTagName("SessionHeader");
            // Each SessionHeader element is passed to the session to be parsed, before the body
            // fields below are read.
            for (int i = 0; i < nl.getLength(); i++) {
                Element element = (Element) nl.item(i);
                SendMoneyNewRecipientFragment.this.sessionData.parseSessionHeader(element);
            }
            NodeList nl2 = SendMoneyNewRecipientFragment.this.sessionData.responseDocument.getElementsByTagName("return");
            // If several "return" elements are present, the last one's values win.
            for (int i2 = 0; i2 < nl2.getLength(); i2++) {
                Element element2 = (Element) nl2.item(i2);
                SendMoneyNewRecipientFragment.this.addVerifyResponseCode = XmlParser.getChildText(element2, "x_response");
                SendMoneyNewRecipientFragment.this.pinRequired = XmlParser.getChildText(element2, "pinVerificationRequired");
                SendMoneyNewRecipientFragment.this.errorMessage = XmlParser.getChildText(element2, "x_error_longmessage");
                SendMoneyNewRecipientFragment.this.errorCode = XmlParser.getChildText(element2, "x_error_code");
            }
            NodeList nl3 = SendMoneyNewRecipientFragment.this.sessionData.responseDocument.getElementsByTagName("p2pTransaction");
            for (int i3 = 0; i3 < nl3.getLength(); i3++) {
                Element element3 = (Element) nl3.item(i3);
                SendMoneyNewRecipientFragment.this.approvalAmount = XmlParser.getChildText(element3, "amountToTranser");
                SendMoneyNewRecipientFragment.this.serviceFee = XmlParser.getChildText(element3, "serviceFee");
                SendMoneyNewRecipientFragment.this.totalAmount = XmlParser.getChildText(element3, "totalAmount");
                SendMoneyNewRecipientFragment.this.responsePan = XmlParser.getChildText(element3, "x_pan");
            }
            NodeList nl4 = SendMoneyNewRecipientFragment.this.sessionData.responseDocument.getElementsByTagName("recipient");
            for (int i4 = 0; i4 < nl4.getLength(); i4++) {
                Element element4 = (Element) nl4.item(i4);
                SendMoneyNewRecipientFragment.this.recipientNickName = XmlParser.getChildText(element4, "nickName");
                SendMoneyNewRecipientFragment.this.recipientEmail = XmlParser.getChildText(element4, "emailId");
            }
            // Only an x_response of "0" goes to the error branches. Any other value moves on to
            // the service-fee request.
            if (SendMoneyNewRecipientFragment.this.addVerifyResponseCode.equalsIgnoreCase("0")) {
                // Code 1000 clears amount and notes, marks the session as logged out with state 1,
                // and calls logout.
                if (SendMoneyNewRecipientFragment.this.errorCode.equalsIgnoreCase("1000")) {
                    SendMoneyNewRecipientFragment.this.clearFields();
                    SendMoneyNewRecipientFragment sendMoneyNewRecipientFragment2 = SendMoneyNewRecipientFragment.this;
                    sendMoneyNewRecipientFragment2.sessionData.loggedOut = true;
                    sendMoneyNewRecipientFragment2.sessionData.sessionState = 1;
                    sendMoneyNewRecipientFragment2.sessionData.logout(sendMoneyNewRecipientFragment2.context);
                } else if (SendMoneyNewRecipientFragment.this.errorCode.equalsIgnoreCase("4025")) {
                    if (SendMoneyNewRecipientFragment.this.isAdded()) {
                        SendMoneyNewRecipientFragment sendMoneyNewRecipientFragment3 = SendMoneyNewRecipientFragment.this;
                        sendMoneyNewRecipientFragment3.showAlertDialog(sendMoneyNewRecipientFragment3.getString(R.string.dialog_title_alert), SendMoneyNewRecipientFragment.this.errorMessage, SendMoneyNewRecipientFragment.this.context);
                    }
                } else if (SendMoneyNewRecipientFragment.this.errorCode.equalsIgnoreCase("4028")) {
                    if (SendMoneyNewRecipientFragment.this.isAdded()) {
                        SendMoneyNewRecipientFragment sendMoneyNewRecipientFragment4 = SendMoneyNewRecipientFragment.this;
                        sendMoneyNewRecipientFragment4.showAlertDialog(sendMoneyNewRecipientFragment4.getString(R.string.dialog_title_alert), SendMoneyNewRecipientFragment.this.errorMessage, SendMoneyNewRecipientFragment.this.context);
                    }
                } else {
                    // Any other error code clears amount and notes and shows the server's long
                    // message, with no follow-up request.
                    SendMoneyNewRecipientFragment.this.clearFields();
                    if (SendMoneyNewRecipientFragment.this.isAdded()) {
                        AppUtils.showAlertDialog(SendMoneyNewRecipientFragment.this.getString(R.string.dialog_title_alert), SendMoneyNewRecipientFragment.this.errorMessage, SendMoneyNewRecipientFragment.this.context);
                    }
                }
            } else {
                // Moves on to the next step, which starts its own request and shows the progress
                // dialog again.
                SendMoneyNewRecipientFragment.this.requestServiceFee();
            }
            // Runs after whichever branch ran, matching the suspendSession call at the start of
            // this handler.
            SendMoneyNewRecipientFragment.this.resumeSession();
        }, (error) -> {
            // Any Volley error shows the generic connection message, and only while the fragment
            // is attached. This listener only dismisses the dialog and does not call
            // suspendSession or resumeSession.
            if (error != null && SendMoneyNewRecipientFragment.this.isAdded()) {
                AppUtils.showAlertDialog(SendMoneyNewRecipientFragment.this.getString(R.string.internet_msg_title), SendMoneyNewRecipientFragment.this.getString(R.string.internet_message), SendMoneyNewRecipientFragment.this.context);
            }
            SendMoneyNewRecipientFragment.this.progressDialog.dismiss();
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Passes response.allHeaders to storeCookies before delegating to the superclass.
                SendMoneyNewRecipientFragment.this.sessionData.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // The body is built when getBody() is called, from the field values at that moment, and
                // is kept in addVerifyRequestXml. Email and nickname go through
                // TextUtils.htmlEncode, so characters such as '<' and '&' in them do not break the
                // envelope.
                SendMoneyNewRecipientFragment.this.addVerifyRequestXml = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header><SessionHeader><sessionId>" + SendMoneyNewRecipientFragment.this.sessionData.getSessionId() + "</sessionId></SessionHeader></soapenv:Header><soapenv:Body><urn:addVerifyRecipient soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><urn:addVerifyRecipient xsi:type=\"urn:addVerifyRecipient\"><!--Use Application Id-->" + BOLTApplication.getInstance().appIdXml + "<recipient xsi:type=\"urn:Recipient\"><!--Optional:--><userName xsi:type=\"xsd:string\">" + SendMoneyNewRecipientFragment.this.sessionData.userName + "</userName><emailId xsi:type=\"xsd:string\">" + TextUtils.htmlEncode(SendMoneyNewRecipientFragment.this.emailInput) + "</emailId><!--Optional:--><nickName xsi:type=\"xsd:string\">" + TextUtils.htmlEncode(SendMoneyNewRecipientFragment.this.nicknameInput) + "</nickName><activeCode xsi:type=\"xsd:short\"></activeCode></recipient><sendersPan xsi:type=\"xsd:string\">" + SendMoneyNewRecipientFragment.this.selectedCard + "</sendersPan>" + BOLTApplication.getInstance().deviceXml + "</urn:addVerifyRecipient></urn:addVerifyRecipient></soapenv:Body></soapenv:Envelope>";
                try {
                    AppUtils.logInfo("---addVerifyRecipient---Request--");
                    return SendMoneyNewRecipientFragment.this.addVerifyRequestXml.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    // If the encoding is not supported, the body sent is the exception message in
                    // the platform's default charset.
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                Map<String, String> immutableMap;
                // Volley's base getHeaders() returns an empty map by default. An empty or null
                // result becomes a new HashMap so the merge below has a map to copy.
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    immutableMap = new HashMap<>();
                } else {
                    immutableMap = headers;
                }
                Map<String, String> headers2 = new HashMap<>();
                headers2.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers2.put("Content-Type", "text/xml; charset=utf-8");
                headers2.put("Cookie", SendMoneyNewRecipientFragment.this.sessionData.getCookie());
                // The superclass headers are copied last, so any of them with the same key
                // replaces the SOAPAction, Content-Type or Cookie set above.
                headers2.putAll(immutableMap);
                return headers2;
            }
        };
        // The retry policy comes from AppUtils, and the request joins the app-wide queue held by
        // BOLTApplication.
        strReq.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Posts notifyRecipient with only the user name and the recipient email. It is reached only
     * from the OK button of showAlertDialog after an addVerifyRecipient error of 4025 or 4028.
     */
    private void requestNotifyRecipient() {
        this.progressDialog.show();
        Request<String> strReq = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            AppUtils.logInfo("---notifyRecipient---Response--" + response);
            suspendSession();
            SendMoneyNewRecipientFragment.this.progressDialog.dismiss();
            SendMoneyNewRecipientFragment sendMoneyNewRecipientFragment = SendMoneyNewRecipientFragment.this;
            // Parses the response the same way as addVerifyRecipient, except that its x_response
            // is stored in notifyResponseCode.
            sendMoneyNewRecipientFragment.sessionData.responseDocument = XmlParser.parseXml(response);
            NodeList nl = SendMoneyNewRecipientFragment.this.sessionData.responseDocument.getElementsByTagName("SessionHeader");
            for (int i = 0; i < nl.getLength(); i++) {
                Element element = (Element) nl.item(i);
                SendMoneyNewRecipientFragment.this.sessionData.parseSessionHeader(element);
            }
            NodeList nl2 = SendMoneyNewRecipientFragment.this.sessionData.responseDocument.getElementsByTagName("return");
            for (int i2 = 0; i2 < nl2.getLength(); i2++) {
                Element element2 = (Element) nl2.item(i2);
                SendMoneyNewRecipientFragment.this.notifyResponseCode = XmlParser.getChildText(element2, "x_response");
                SendMoneyNewRecipientFragment.this.pinRequired = XmlParser.getChildText(element2, "pinVerificationRequired");
                SendMoneyNewRecipientFragment.this.errorMessage = XmlParser.getChildText(element2, "x_error_longmessage");
                SendMoneyNewRecipientFragment.this.errorCode = XmlParser.getChildText(element2, "x_error_code");
            }
            NodeList nl3 = SendMoneyNewRecipientFragment.this.sessionData.responseDocument.getElementsByTagName("p2pTransaction");
            for (int i3 = 0; i3 < nl3.getLength(); i3++) {
                Element element3 = (Element) nl3.item(i3);
                SendMoneyNewRecipientFragment.this.approvalAmount = XmlParser.getChildText(element3, "amountToTranser");
                SendMoneyNewRecipientFragment.this.serviceFee = XmlParser.getChildText(element3, "serviceFee");
                SendMoneyNewRecipientFragment.this.totalAmount = XmlParser.getChildText(element3, "totalAmount");
                SendMoneyNewRecipientFragment.this.responsePan = XmlParser.getChildText(element3, "x_pan");
            }
            NodeList nl4 = SendMoneyNewRecipientFragment.this.sessionData.responseDocument.getElementsByTagName("recipient");
            for (int i4 = 0; i4 < nl4.getLength(); i4++) {
                Element element4 = (Element) nl4.item(i4);
                SendMoneyNewRecipientFragment.this.recipientNickName = XmlParser.getChildText(element4, "nickName");
                SendMoneyNewRecipientFragment.this.recipientEmail = XmlParser.getChildText(element4, "emailId");
            }
            // A response of "0" always clears amount and notes, then logs out on 1000 or shows the
            // server message. Any other response shows nothing; the handler only dismisses the
            // progress dialog and resumes the session.
            if (SendMoneyNewRecipientFragment.this.notifyResponseCode.equalsIgnoreCase("0")) {
                // The logout check is done before clearFields. Reading errorCode this way does not
                // depend on the clearing that follows.
                boolean isLogOut = SendMoneyNewRecipientFragment.this.errorCode.equalsIgnoreCase("1000");
                SendMoneyNewRecipientFragment.this.clearFields();
                if (isLogOut) {
                    SendMoneyNewRecipientFragment sendMoneyNewRecipientFragment2 = SendMoneyNewRecipientFragment.this;
                    sendMoneyNewRecipientFragment2.sessionData.loggedOut = true;
                    sendMoneyNewRecipientFragment2.sessionData.sessionState = 1;
                    sendMoneyNewRecipientFragment2.sessionData.logout(sendMoneyNewRecipientFragment2.context);
                } else if (SendMoneyNewRecipientFragment.this.isAdded()) {
                    AppUtils.showAlertDialog(SendMoneyNewRecipientFragment.this.getString(R.string.dialog_title_alert), SendMoneyNewRecipientFragment.this.errorMessage, SendMoneyNewRecipientFragment.this.context);
                }
            }
            SendMoneyNewRecipientFragment.this.resumeSession();
        }, (error) -> {
            if (error != null && SendMoneyNewRecipientFragment.this.isAdded()) {
                AppUtils.showAlertDialog(SendMoneyNewRecipientFragment.this.getString(R.string.internet_msg_title), SendMoneyNewRecipientFragment.this.getString(R.string.internet_message), SendMoneyNewRecipientFragment.this.context);
            }
            SendMoneyNewRecipientFragment.this.progressDialog.dismiss();
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Stores the response's cookies in the session before the superclass turns the
                // bytes into the response string, so the next request's Cookie header uses them.
                SendMoneyNewRecipientFragment.this.sessionData.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // Only the email is escaped, with TextUtils.htmlEncode. The user name and the XML
                // fragments from BOLTApplication are inserted as they are.
                SendMoneyNewRecipientFragment.this.notifyRequestXml = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header><SessionHeader><sessionId>" + SendMoneyNewRecipientFragment.this.sessionData.getSessionId() + "</sessionId></SessionHeader></soapenv:Header><soapenv:Body><urn:notifyRecipient soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><urn:notifyRecipient xsi:type=\"urn:notifyRecipient\"><!--Use Application Id-->" + BOLTApplication.getInstance().appIdXml + "<!--Optional:--><userName xsi:type=\"xsd:string\">" + SendMoneyNewRecipientFragment.this.sessionData.userName + "</userName><recipientEmailId xsi:type=\"xsd:string\">" + TextUtils.htmlEncode(SendMoneyNewRecipientFragment.this.emailInput) + "</recipientEmailId>" + BOLTApplication.getInstance().deviceXml + "</urn:notifyRecipient></urn:notifyRecipient></soapenv:Body></soapenv:Envelope>";
                try {
                    AppUtils.logInfo("---notifyRecipient---Request--");
                    return SendMoneyNewRecipientFragment.this.notifyRequestXml.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    // Falls back to the exception message as the body, as the other two requests
                    // do.
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                Map<String, String> immutableMap;
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    immutableMap = new HashMap<>();
                } else {
                    immutableMap = headers;
                }
                Map<String, String> headers2 = new HashMap<>();
                headers2.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers2.put("Content-Type", "text/xml; charset=utf-8");
                headers2.put("Cookie", SendMoneyNewRecipientFragment.this.sessionData.getCookie());
                headers2.putAll(immutableMap);
                return headers2;
            }
        };
        strReq.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Clears only amount and notes. The nickname, email and card selection stay, so the user can
     * retry without entering them again. The empty amount is ignored by the TextWatcher.
     */
    private void clearFields() {
        this.amountField.setText("");
        this.notesField.setText("");
    }

    // service fee
    private void requestServiceFee() {
        // Posts calculateServiceFee with the recipient, selectedCard, the amount without "$" and
        // the notes. On a response that is not "0" it opens SendMoneyReviewFragment with the
        // quote. It is called only from the addVerifyRecipient handler.
        this.progressDialog.show();
        Request<String> strReq = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            // Unlike the other two handlers, this one calls suspendSession before logging and
            // dismissing the progress dialog. It still pairs with the resumeSession call at the
            // end.
            suspendSession();
            AppUtils.logInfo("---calculateServiceFee Response---" + response);
            SendMoneyNewRecipientFragment.this.progressDialog.dismiss();
            SendMoneyNewRecipientFragment sendMoneyNewRecipientFragment = SendMoneyNewRecipientFragment.this;
            sendMoneyNewRecipientFragment.sessionData.responseDocument = XmlParser.parseXml(response);
            NodeList nl = SendMoneyNewRecipientFragment.this.sessionData.responseDocument.getElementsByTagName("SessionHeader");
            for (int i = 0; i < nl.getLength(); i++) {
                Element element = (Element) nl.item(i);
                SendMoneyNewRecipientFragment.this.sessionData.parseSessionHeader(element);
            }
            NodeList nl2 = SendMoneyNewRecipientFragment.this.sessionData.responseDocument.getElementsByTagName("return");
            for (int i2 = 0; i2 < nl2.getLength(); i2++) {
                Element element2 = (Element) nl2.item(i2);
                SendMoneyNewRecipientFragment.this.calcResponseCode = XmlParser.getChildText(element2, "x_response");
                SendMoneyNewRecipientFragment.this.pinRequired = XmlParser.getChildText(element2, "pinVerificationRequired");
                SendMoneyNewRecipientFragment.this.errorMessage = XmlParser.getChildText(element2, "x_error_longmessage");
                SendMoneyNewRecipientFragment.this.errorCode = XmlParser.getChildText(element2, "x_error_code");
            }
            NodeList nl3 = SendMoneyNewRecipientFragment.this.sessionData.responseDocument.getElementsByTagName("p2pTransaction");
            for (int i3 = 0; i3 < nl3.getLength(); i3++) {
                Element element3 = (Element) nl3.item(i3);
                SendMoneyNewRecipientFragment.this.approvalAmount = XmlParser.getChildText(element3, "amountToTranser");
                SendMoneyNewRecipientFragment.this.serviceFee = XmlParser.getChildText(element3, "serviceFee");
                SendMoneyNewRecipientFragment.this.totalAmount = XmlParser.getChildText(element3, "totalAmount");
                SendMoneyNewRecipientFragment.this.responsePan = XmlParser.getChildText(element3, "x_pan");
            }
            // Needs each p2pFundTransferClearingMsg element to have a child node, whose value
            // becomes fundTransferMessage. If several are present, the last one wins.
            NodeList nl4 = SendMoneyNewRecipientFragment.this.sessionData.responseDocument.getElementsByTagName("p2pFundTransferClearingMsg");
            for (int i4 = 0; i4 < nl4.getLength(); i4++) {
                Element element4 = (Element) nl4.item(i4);
                SendMoneyNewRecipientFragment.this.fundTransferMessage = element4.getFirstChild().getNodeValue();
                AppUtils.logInfo(SendMoneyNewRecipientFragment.this.fundTransferMessage);
            }
            NodeList nl5 = SendMoneyNewRecipientFragment.this.sessionData.responseDocument.getElementsByTagName("recipient");
            for (int i5 = 0; i5 < nl5.getLength(); i5++) {
                Element element5 = (Element) nl5.item(i5);
                SendMoneyNewRecipientFragment.this.recipientNickName = XmlParser.getChildText(element5, "nickName");
                SendMoneyNewRecipientFragment.this.recipientEmail = XmlParser.getChildText(element5, "emailId");
            }
            // "0" means an error here too: amount and notes are cleared, then 1000 logs out and
            // other codes show the server message.
            if (SendMoneyNewRecipientFragment.this.calcResponseCode.equalsIgnoreCase("0")) {
                boolean isLogOut = SendMoneyNewRecipientFragment.this.errorCode.equalsIgnoreCase("1000");
                SendMoneyNewRecipientFragment.this.clearFields();
                if (isLogOut) {
                    SendMoneyNewRecipientFragment sendMoneyNewRecipientFragment2 = SendMoneyNewRecipientFragment.this;
                    sendMoneyNewRecipientFragment2.sessionData.loggedOut = true;
                    sendMoneyNewRecipientFragment2.sessionData.sessionState = 1;
                    sendMoneyNewRecipientFragment2.sessionData.logout(sendMoneyNewRecipientFragment2.context);
                } else if (SendMoneyNewRecipientFragment.this.isAdded()) {
                    AppUtils.showAlertDialog(SendMoneyNewRecipientFragment.this.getString(R.string.dialog_title_alert), SendMoneyNewRecipientFragment.this.errorMessage, SendMoneyNewRecipientFragment.this.context);
                }
            } else {
                // The review screen gets the card arguments plus the quoted amount, fee, total and
                // PAN. ApprovalName and ApprovalEmail come from the response's recipient element,
                // not from the typed fields. Notes carries the raw notes text, ActiveCode is
                // empty, and PassFrom marks this screen as the origin.
                Fragment schedule = SendMoneyReviewFragment.newInstance(SendMoneyNewRecipientFragment.this.context);
                Bundle bundle = new Bundle();
                bundle.putString("AggregatorId", SendMoneyNewRecipientFragment.this.aggregatorId);
                bundle.putString("SpinnerCard", SendMoneyNewRecipientFragment.this.spinnerCard);
                bundle.putString("CardNumber", SendMoneyNewRecipientFragment.this.cardNumber);
                bundle.putString("AccountName", SendMoneyNewRecipientFragment.this.accountName);
                bundle.putString("CardExpiration", SendMoneyNewRecipientFragment.this.cardExpiration);
                bundle.putString("AvailableBalance", SendMoneyNewRecipientFragment.this.availableBalance);
                bundle.putString("LedgerBalance", SendMoneyNewRecipientFragment.this.ledgerBalance);
                bundle.putString("BlockStatus", SendMoneyNewRecipientFragment.this.blockStatus);
                bundle.putString("P2P", SendMoneyNewRecipientFragment.this.p2p);
                bundle.putString("p2pFundTransferMessage", SendMoneyNewRecipientFragment.this.fundTransferMessage);
                bundle.putString("MobileEnrollmentCode", SendMoneyNewRecipientFragment.this.enrollmentCode);
                bundle.putString("PassFrom", "SendMoneyNewRecipient");
                bundle.putString("ApprovalAmount", SendMoneyNewRecipientFragment.this.approvalAmount);
                bundle.putString("ApprovalServiceFee", SendMoneyNewRecipientFragment.this.serviceFee);
                bundle.putString("ApprovalTotalAmount", SendMoneyNewRecipientFragment.this.totalAmount);
                bundle.putString("ApprovalPan", SendMoneyNewRecipientFragment.this.responsePan);
                bundle.putString("ApprovalName", SendMoneyNewRecipientFragment.this.recipientNickName);
                bundle.putString("ApprovalEmail", SendMoneyNewRecipientFragment.this.recipientEmail);
                bundle.putString("Notes", SendMoneyNewRecipientFragment.this.notes);
                bundle.putString("ActiveCode", "");
                bundle.putString("ApprovalPinRequired", SendMoneyNewRecipientFragment.this.pinRequired);
                schedule.setArguments(bundle);
                // Replaces the content frame with the review fragment. No back stack entry is
                // added.
                FragmentTransaction transaction = SendMoneyNewRecipientFragment.this.getFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, schedule);
                transaction.commit();
            }
            SendMoneyNewRecipientFragment.this.resumeSession();
        }, (error) -> {
            if (error != null && SendMoneyNewRecipientFragment.this.isAdded()) {
                AppUtils.showAlertDialog(SendMoneyNewRecipientFragment.this.getString(R.string.internet_msg_title), SendMoneyNewRecipientFragment.this.getString(R.string.internet_message), SendMoneyNewRecipientFragment.this.context);
            }
            SendMoneyNewRecipientFragment.this.progressDialog.dismiss();
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Stores cookies before parsing, as in the other two requests.
                SendMoneyNewRecipientFragment.this.sessionData.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // The amount is sent as the field text without "$", so "$15.00" becomes "15.00"
                // for the xsd:double element. Nickname and memo go through
                // sessionData.escapeXml, while the email uses TextUtils.htmlEncode.
                SendMoneyNewRecipientFragment.this.calcRequestXml = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header><SessionHeader><sessionId>" + SendMoneyNewRecipientFragment.this.sessionData.getSessionId() + "</sessionId></SessionHeader></soapenv:Header><soapenv:Body><urn:calculateServiceFee soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><urn:calculateServiceFee xsi:type=\"urn:calculateServiceFee\"><!--Use Application Id-->" + BOLTApplication.getInstance().appIdXml + "<p2pTransactionLite xsi:type=\"urn:P2PTransactionLite\"><!--Optional:--><recipient xsi:type=\"urn:Recipient\"><!--Optional:--><emailId xsi:type=\"xsd:string\">" + TextUtils.htmlEncode(SendMoneyNewRecipientFragment.this.emailInput) + "</emailId><!--Optional:--><nickName xsi:type=\"xsd:string\">" + SendMoneyNewRecipientFragment.this.sessionData.escapeXml(SendMoneyNewRecipientFragment.this.nicknameInput) + "</nickName><activeCode xsi:type=\"xsd:short\"></activeCode><userName xsi:type=\"xsd:string\">" + SendMoneyNewRecipientFragment.this.sessionData.userName + "</userName></recipient><!--Optional:--><!--Optional:--><x_pan xsi:type=\"xsd:string\">" + SendMoneyNewRecipientFragment.this.selectedCard + "</x_pan><amountToTranser xsi:type=\"xsd:double\">" + SendMoneyNewRecipientFragment.this.amountText.replaceAll("[$]", "") + "</amountToTranser><!--Optional:--><memo xsi:type=\"xsd:string\">" + SendMoneyNewRecipientFragment.this.sessionData.escapeXml(SendMoneyNewRecipientFragment.this.notes) + "</memo></p2pTransactionLite>" + BOLTApplication.getInstance().deviceXml + "</urn:calculateServiceFee></urn:calculateServiceFee></soapenv:Body></soapenv:Envelope>";
                try {
                    AppUtils.logInfo("---calculateServiceFee Request---");
                    return SendMoneyNewRecipientFragment.this.calcRequestXml.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Same header merge as the other two requests: the superclass headers are copied
                // last and win on matching keys.
                Map<String, String> headers = super.getHeaders();
                Map<String, String> immutableMap;
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    immutableMap = new HashMap<>();
                } else {
                    immutableMap = headers;
                }
                Map<String, String> headers2 = new HashMap<>();
                headers2.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers2.put("Content-Type", "text/xml; charset=utf-8");
                headers2.put("Cookie", SendMoneyNewRecipientFragment.this.sessionData.getCookie());
                headers2.putAll(immutableMap);
                return headers2;
            }
        };
        // The request starts once it is added to the shared queue. The body is built only when
        // Volley calls getBody(), using the field values at that moment.
        strReq.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(strReq);
    }

    /**
     * A local confirm dialog used only for addVerifyRecipient codes 4025 and 4028, with the server
     * message as its text. OK dismisses the dialog and then starts requestNotifyRecipient; Cancel
     * only dismisses it.
     */
    private void showAlertDialog(String title, String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_simple_alert_confirm, (ViewGroup) null);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        // It cannot be cancelled, so the user must choose OK or Cancel before going on.
        alertDialog.setCancelable(false);
        ((TextView) view.findViewById(R.id.tv_title)).setText(title);
        ((TextView) view.findViewById(R.id.tv_description)).setText(message);
        ((Button) view.findViewById(R.id.btn_ok)).setOnClickListener(view2 -> {
            alertDialog.dismiss();
            // The notify request reads emailInput, which was captured when Next was tapped, not
            // the current text of the field.
            requestNotifyRecipient();
        });
        ((Button) view.findViewById(R.id.btn_cancel)).setOnClickListener(view2 -> alertDialog.dismiss());
        alertDialog.show();
    }

}
