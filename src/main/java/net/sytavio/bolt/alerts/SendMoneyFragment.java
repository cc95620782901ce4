/*
 * Lets the user pick a card and a saved recipient, enter an amount and notes, and start a
 * person-to-person transfer through SOAP calls sent with Volley. onCreateView binds the views and
 * posts getRecipients. Its response fills the session's parallel recipient lists, binds the views
 * again, restores earlier selections from the arguments and session, and then attaches the
 * listeners. Next sends calculateServiceFee for recipients with active code "1" and opens the
 * review screen with the quoted figures. Other codes show a confirmation whose OK sends
 * notifyRecipient. Every response refreshes the session header and cookies, and an x_response of
 * "0" with error code "1000" logs the user out.
 */
package net.sytavio.bolt.alerts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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
import net.sytavio.bolt.CardAccountsFragment;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * context, progressDialog, hideKeyboard, suspendSession and resumeSession are not declared here,
 * so they are inherited through SessionFragment.
 */
public class SendMoneyFragment extends SessionFragment {
    /**
     * Transfer figures parsed from the calculateServiceFee or notifyRecipient response. Only the
     * last matching element in a response is kept, and calculateServiceFee passes them to the
     * review screen.
     */
    private String amountToTransfer;
    private String serviceFee;
    private String totalAmount;
    private String approvalPan;
    private String approvalNickName;
    private String approvalEmail;
    /**
     * Read from the response's return element and forwarded as ApprovalPinRequired.
     */
    private String pinVerificationRequired;
    /**
     * x_response of the latest response for each call. "0" marks a failure whose x_error_code
     * decides between logout and an error dialog.
     */
    private String calculateResponseCode;
    private String recipientsResponseCode;
    /**
     * SOAP envelopes kept in fields. Each one is rebuilt inside its request's getBody, so it
     * reflects field values at send time and not at enqueue time.
     */
    private String calculateServiceFeeRequest;
    private String getRecipientsRequest;
    private String notifyRecipientRequest;
    private String notifyResponseCode;
    /**
     * One shared listener for the add-recipient, next, cancel and info buttons (and the amount
     * field), dispatched on view id.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.btn_add_new_recipient:
                    hideKeyboard(view);

                    // Passes the same card details that restoreSelections read from the arguments,
                    // so the new-recipient screen can hand them back.
                    SendMoneyNewRecipientFragment sendMoneyNewRecipientFragment = SendMoneyNewRecipientFragment.newInstance(context);
                    Bundle bundleNewRecipient = new Bundle();
                    bundleNewRecipient.putString("AggregatorId", aggregatorId);
                    bundleNewRecipient.putString("SpinnerCard", SpinnerCard);
                    bundleNewRecipient.putString("CardNumber", CardLastFour);
                    bundleNewRecipient.putString("AccountName", accountName);
                    bundleNewRecipient.putString("CardExpiration", cardExpiration);
                    bundleNewRecipient.putString("AvailableBalance", availableBalance);
                    bundleNewRecipient.putString("LedgerBalance", ledgerBalance);
                    bundleNewRecipient.putString("BlockStatus", blockStatus);
                    bundleNewRecipient.putString("P2P", p2p);
                    bundleNewRecipient.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                    sendMoneyNewRecipientFragment.setArguments(bundleNewRecipient);

                    // replace without addToBackStack, so Back does not return to this screen.
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, sendMoneyNewRecipientFragment);
                    fragmentTransaction.commit();

                    break;

                case R.id.btn_next:
                    hideKeyboard(view);

                    // amountText still has the "$" prefix added by the amount TextWatcher. The
                    // calculateServiceFee body strips it.
                    amountText = amountField.getText().toString();
                    notesText = notesField.getText().toString();
                    notesText = notesText.trim();

                    // Only an empty field is rejected. A formatted "$0.00" passes this check.
                    if (amountText.length() == 0) {
                        if (isAdded())
                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "Please enter amount.", getActivity());
                        return;
                    }

                    if (!AppUtils.isNetworkAvailable(context)) {
                        if (isAdded())
                            AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), getActivity());
                        return;
                    }

                    // selectedCard equals "Select Card" only when the card spinner is showing its
                    // fallback list because the session has no masked card numbers. A null
                    // selectedCard passes.
                    if (selectedCard != null && selectedCard.equals("Select Card")) {
                        if (isAdded())
                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "Please select card to send money", context);
                        return;
                    }

                    // "Select Recipient" sits at position 0 of the recipient list, so this catches
                    // the user leaving the placeholder selected.
                    if (selectedRecipient != null && selectedRecipient.equals("Select Recipient")) {
                        if (isAdded())
                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "Please add new recipient or choose recipient from existing recipients.", context);
                        return;
                    }

                    // activeCode comes from the recipient spinner. "1" asks the server for a fee
                    // quote. Every other code shows this class's own confirmation dialog, whose OK
                    // calls notifyRecipient instead of moving to review.
                    switch (activeCode) {
                        case "1":
                            calculateServiceFee();
                            break;
                        case "2":
                            if (!isAdded())
                                return;
                            // Uses the private showAlertDialog below, not AppUtils, because that
                            // one triggers notifyRecipient on OK.
                            showAlertDialog(getString(R.string.dialog_title_alert), getString(R.string.notify_recipient_2), context);
                            break;
                        case "3":
                            if (!isAdded())
                                return;
                            showAlertDialog(getString(R.string.dialog_title_alert), getString(R.string.notify_recipient_3), context);
                            break;
                        default:
                            if (!isAdded())
                                return;
                            showAlertDialog(getString(R.string.dialog_title_alert), getString(R.string.invalid_recipient), context);
                            break;
                    }

                    break;

                case R.id.btn_cancel:

                    hideKeyboard(view);

                    // The route back depends on where the flow began. For any lookupKey other than
                    // these two, cancel only hides the keyboard.
                    if (session.lookupKey.equals("CardAction")) {
                        CardActionFragment cardActionFragment = CardActionFragment.newInstance(context);
                        Bundle bundle = new Bundle();
                        bundle.putString("AggregatorId", aggregatorId);
                        bundle.putString("CardNumber", CardLastFour);
                        bundle.putString("AccountName", accountName);
                        bundle.putString("CardExpiration", cardExpiration);
                        bundle.putString("AvailableBalance", availableBalance);
                        bundle.putString("LedgerBalance", ledgerBalance);
                        bundle.putString("BlockStatus", blockStatus);
                        bundle.putString("P2P", p2p);
                        bundle.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                        // Back=true is set only on this cancel path toward the card action screen.
                        bundle.putBoolean("Back", true);

                        cardActionFragment.setArguments(bundle);

                        FragmentTransaction cancelTransaction = getFragmentManager().beginTransaction();
                        cancelTransaction.replace(R.id.content_frame, cardActionFragment);
                        cancelTransaction.commit();

                    } else if (session.lookupKey.equals("NavigationMenu")) {
                        CardAccountsFragment cardAccountsFragment = CardAccountsFragment.newInstance(context);
                        FragmentManager fragmentManager = getFragmentManager();
                        // Inclusive pop removes the "root_fragment" entry and everything above it
                        // before the accounts list is pushed as a fresh back stack entry.
                        fragmentManager.popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        FragmentTransaction menuTransaction = fragmentManager.beginTransaction();
                        menuTransaction.replace(R.id.content_frame, cardAccountsFragment);
                        menuTransaction.addToBackStack(null);
                        menuTransaction.commit();
                    }

                    break;
                case R.id.img_info:
                    if (isAdded())
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "Enter the send amount as dollars and cents without a decimal. For example: To send $15.00, enter 1500.", context);
                    break;
            }
        }
    };
    /**
     * Captured in onCreateView and read later by restoreSelections, after the recipients response
     * arrives.
     */
    private Bundle arguments;
    private EditText notesField;
    private EditText amountField;

    private Button addRecipientButton;
    private Button nextButton;
    private Button cancelButton;
    private ImageButton infoButton;
    private Spinner cardSpinner;
    private Spinner recipientSpinner;
    private ArrayAdapter<String> spinnerAdapter;
    private String errorMessage;
    private String errorCode;

    private String aggregatorId;
    private String SpinnerCard;
    private String CardLastFour;
    /**
     * The unmasked number from session.eligibleCardNumbers at the card spinner's position, sent as
     * x_pan, or the fallback label when no cards exist.
     */
    private String selectedCard;
    /**
     * Spinner label as produced by buildRecipientLabel. It is forwarded as ChooseRecipient so the
     * label can be reselected on return.
     */
    private String selectedRecipient;
    private String recipientEmail;

    private String accountName;
    private String cardExpiration;
    private String availableBalance;
    private String ledgerBalance;
    private String blockStatus;
    private String p2p;
    private String mobileEnrollmentCode;
    private String amountText;
    private String notesText;
    /**
     * Index into the session recipient lists. It is the spinner position minus one, because
     * position 0 holds the "Select Recipient" placeholder.
     */
    private Integer selectedRecipientPosition;
    private String activeCode;
    private String p2pClearingMessage;
    /**
     * The SessionManager singleton, assigned in onCreateView before any request is made.
     */
    SessionManager session = null;

    /**
     * Called only at the end of restoreSelections, after the spinners have adapters, so the first
     * selection events see populated lists.
     */
    private void setupListeners() {

        amountField.setOnClickListener(clickListener);

        // Reformats every change as dollars. All "$", "," and "." are stripped, the digits are
        // read as cents, and the result is shown with two decimals. Typing 1, 5, 0, 0 gives
        // "$0.01", "$0.15", "$1.50", "$15.00". Typing 5 after "$15.00" gives "15005" and then
        // "$150.05".
        amountField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field is left empty rather than becoming "$0.00", so clearFields really
                // clears it.
                if (!s.toString().equals("")) {
                    // The listener is detached while setText runs. Otherwise setText would call
                    // onTextChanged again on its own output.
                    amountField.removeTextChangedListener(this);

                    String value = s.toString().replace("$", "");
                    value = value.replaceAll("[$,.]", "");

                    BigDecimal baseValue = new BigDecimal(value);
                    // setScale(2) makes the value carry two decimals. divide with a rounding mode
                    // keeps that scale, so 1500 becomes 15.00, not 15.
                    baseValue = baseValue.setScale(2, BigDecimal.ROUND_FLOOR);
                    String formattedValue = String.valueOf(baseValue.divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR));

                    value = "$" + formattedValue;

                    amountField.setText(value);
                    // Puts the cursor after the "$" and all formatted digits, which is the end of
                    // the text.
                    amountField.setSelection(formattedValue.length() + 1);

                    amountField.addTextChangedListener(this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //required empty method
            }

            @Override
            public void afterTextChanged(Editable s) {
                //required empty method
            }
        });

        // Enter on the notes field hides the soft keyboard and consumes the key, so no newline is
        // inserted.
        notesField.setOnKeyListener((view, i, keyevent) -> {
            if ((keyevent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_ENTER)) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(notesField.getWindowToken(), 0);
                return true;
            }

            return false;
        });

        cardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Without masked cards the spinner holds only the fallback label, which is stored
                // as is. Otherwise eligibleCardNumbers and cardMaskedNumbers are parallel lists
                // read at the same spinner position.
                if (session.cardMaskedNumbers == null || session.cardMaskedNumbers.isEmpty()) {
                    selectedCard = cardSpinner.getSelectedItem().toString();
                    return;
                }
                selectedCard = session.eligibleCardNumbers.get(cardSpinner.getSelectedItemPosition());
                session.selectedMaskedCard = session.cardMaskedNumbers.get(cardSpinner.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //required empty method
            }
        });

        recipientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A list built by fetchRecipients has the placeholder at 0. Position 2, for
                // example, maps to index 1 in recipientEmails and recipientCodes.
                selectedRecipient = recipientSpinner.getSelectedItem().toString();

                if (selectedRecipient != null && !selectedRecipient.equals("Select Recipient")) {
                    recipientEmail = session.recipientEmails.get((recipientSpinner.getSelectedItemPosition() - 1));
                    activeCode = session.recipientCodes.get((recipientSpinner.getSelectedItemPosition() - 1));
                    selectedRecipientPosition = recipientSpinner.getSelectedItemPosition() - 1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //required empty method
            }
        });

        nextButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        addRecipientButton.setOnClickListener(clickListener);
        infoButton.setOnClickListener(clickListener);
    }

    /**
     * Runs after the recipients response. It fills both spinners and restores text depending on
     * session.lookupKey and the PassFrom argument, then attaches the listeners. Without arguments
     * the spinners get no adapter, but the listeners are still set.
     */
    @SuppressLint("DefaultLocale")
    private void restoreSelections() {

        if (arguments != null) {
            if (session.lookupKey != null && session.lookupKey.equals("CardAction")) {
                SpinnerCard = arguments.getString("SpinnerCard");
                aggregatorId = arguments.getString("AggregatorId");
                accountName = arguments.getString("AccountName");
                cardExpiration = arguments.getString("CardExpiration");
                availableBalance = arguments.getString("AvailableBalance");
                ledgerBalance = arguments.getString("LedgerBalance");
                blockStatus = arguments.getString("BlockStatus");
                p2p = arguments.getString("P2P");
                mobileEnrollmentCode = arguments.getString("MobileEnrollmentCode");
                CardLastFour = arguments.getString("CardNumber");

                // Objects.equals accepts a missing PassFrom, which counts as a fresh entry with
                // the card spinner set to SpinnerCard.
                if (!Objects.equals(arguments.getString("PassFrom"), "SendMoneyReview")) {
                    setupRecipientSpinner(null);
                    setupCardSpinner(SpinnerCard);
                } else {

                    if (session.approvalAmount != null) {
                        // approvalAmount "15" becomes "$15.00". The watcher then reparses it as
                        // 1500 cents and shows "$15.00" again, so the text is stable.
                        double amount = Double.parseDouble(session.approvalAmount);
                        amountField.setText(String.format("$%.2f", amount));
                    }

                    if (session.savedNotes != null)
                        notesField.setText(session.savedNotes);

                    String sel = arguments.getString("ChooseRecipient");
                    setupRecipientSpinner(sel);
                    // On return the card is found by its masked label, saved in
                    // session.selectedMaskedCard by the card spinner listener.
                    setupCardSpinner(session.selectedMaskedCard);
                }

            } else if (session.lookupKey != null && session.lookupKey.equals("NavigationMenu")) {

                // On this path PassFrom is required. requireNonNull throws if the argument is
                // absent.
                if (arguments != null && Objects.requireNonNull(arguments.getString("PassFrom")).equals("SendMoneyReview")) {

                    if (session.approvalAmount != null) {
                        double amount = Double.parseDouble(session.approvalAmount);
                        amountField.setText(String.format("$%.2f", amount));
                    }

                    if (session.savedNotes != null)
                        notesField.setText(session.savedNotes);

                    String sel = arguments.getString("ChooseRecipient");
                    setupRecipientSpinner(sel);
                    setupCardSpinner(session.selectedMaskedCard);
                } else if (arguments != null && Objects.requireNonNull(arguments.getString("PassFrom")).equals("SendMoneyNewRecipient")) {
                    // Coming back from adding a recipient resets both spinners to their first
                    // entry and clears the amount and notes.
                    setupRecipientSpinner(null);
                    setupCardSpinner(null);
                    amountField.setText("");
                    notesField.setText("");
                } else {
                    setupRecipientSpinner(null);
                    setupCardSpinner(null);
                }
            }

        }

        setupListeners();
    }

    /**
     * The returned text is both the spinner label and the value later matched by getPosition when
     * the recipient is reselected. A nickname "Sam" with code "1" becomes "Sam " plus the
     * R.string.active text.
     */
    private String buildRecipientLabel(String activeCode, String nickName) {

        // label the recipient as active or inactive based on its active code
        String recipientActive;
        if (activeCode.equalsIgnoreCase("1")) {
            recipientActive = getResources().getString(R.string.active);

        } else {
            recipientActive = getResources().getString(R.string.inactive);
        }

        return nickName + " " + recipientActive;
    }

    /**
     * A non-cancelable confirmation. OK dismisses it and sends notifyRecipient, and Cancel only
     * dismisses it.
     */
    private void showAlertDialog(String title, String message, Context context) {
        AlertDialog.Builder customdialog = new AlertDialog.Builder(context);
        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View diagLayout = factory.inflate(R.layout.dialog_simple_alert_confirm, null);
        customdialog.setView(diagLayout);
        AlertDialog dialog = customdialog.create();
        dialog.setCancelable(false);

        TextView dialogTitle = (TextView) diagLayout.findViewById(R.id.tv_title);
        dialogTitle.setText(title);
        TextView tvdescription = (TextView) diagLayout.findViewById(R.id.tv_description);
        tvdescription.setText(message);
        Button btnOk = (Button) diagLayout.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            notifyRecipient();
        });
        Button btnCancel = (Button) diagLayout.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Stores the given context on the inherited field. That field is used for adapters, dialogs,
     * the network check and logout.
     */
    public static SendMoneyFragment newInstance(Context context) {
        SendMoneyFragment fragment;
        fragment = new SendMoneyFragment();
        fragment.context = context;
        return fragment;
    }

    /**
     * The root view is passed along so the response handler can bind it and restore selections
     * once the recipient lists exist.
     */
    private void fetchRecipients(View view) {

        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            // suspendSession and resumeSession wrap the whole success handler. The error handler
            // calls neither.
            suspendSession();

            AppUtils.logInfo("---GetRecipients Response---" + response);

            progressDialog.dismiss();
            session.responseDocument = XmlParser.parseXml(response);

            // The response code is read from each "return" element, so the last one wins. The
            // nested loops rescan the whole document's SessionHeader and x_error elements on each
            // pass.
            NodeList nList = session.responseDocument.getElementsByTagName("return");
            for (int i = 0; i < nList.getLength(); i++) {
                Element returnElement = (Element) nList.item(i);
                recipientsResponseCode = XmlParser.getChildText(returnElement, "x_response");

                NodeList nList10 = session.responseDocument.getElementsByTagName("SessionHeader");
                for (int j = 0; j < nList10.getLength(); j++) {
                    Element SessionHeaderElement = (Element) nList10.item(j);
                    session.parseSessionHeader(SessionHeaderElement);
                }

                NodeList nList11 = session.responseDocument.getElementsByTagName("x_error");
                for (int k = 0; k < nList11.getLength(); k++) {
                    Element xerrorElement = (Element) nList11.item(k);
                    errorMessage = XmlParser.getChildText(xerrorElement, "x_error_longmessage");
                    errorCode = XmlParser.getChildText(xerrorElement, "x_error_code");
                }
            }

            // If the response has no return element the code stays null. Then nothing is bound or
            // restored, and the listeners are never attached.
            if (recipientsResponseCode != null) {
                if (recipientsResponseCode.equalsIgnoreCase("0")) {
                    // Error code "1000" is treated as a session timeout. The session is flagged,
                    // its state set to 1, and the user is logged out. Other failures show the
                    // server's long message.
                    boolean sessionTimeout = errorCode.equalsIgnoreCase("1000");

                    if (sessionTimeout) {
                        session.flagged = true;
                        session.sessionState = 1;
                        session.logout(context);
                    } else {
                        if (isAdded())
                            AppUtils.showAlertDialog("Error", errorMessage, context);
                    }
                } else {
                    // The lists are rebuilt from scratch. Index i in nicknames, emails and codes
                    // matches label i+1, because the placeholder is inserted at 0 first.
                    session.recipientNicknames = new ArrayList<>();
                    session.recipientEmails = new ArrayList<>();
                    session.recipientCodes = new ArrayList<>();
                    session.recipientLabels = new ArrayList<>();
                    session.recipientLabels.add(0, "Select Recipient");

                    // LOAD SELECT RECIPIENT DETAILS
                    NodeList nodeList2 = session.responseDocument.getElementsByTagName("recipients");

                    for (int m = 0; m < nodeList2.getLength(); m++) {
                        Element p2pElement = (Element) nodeList2.item(m);
                        String nickname = XmlParser.getChildText(p2pElement, "nickName");
                        String activeCode = XmlParser.getChildText(p2pElement, "activeCode");
                        String emailId = XmlParser.getChildText(p2pElement, "emailId");

                        session.recipientEmails.add(emailId);
                        session.recipientNicknames.add(nickname);
                        session.recipientCodes.add(activeCode);

                        session.recipientLabels.add(buildRecipientLabel(activeCode, nickname));
                    }
                }

                // Also runs after a failure response, so the spinners fall back to whatever
                // recipient and card lists the session already holds.
                bindViews(view);

                restoreSelections();
            }

            resumeSession();

        }, error -> {
            // The progress dialog is dismissed whether or not the fragment is still attached. The
            // alert is shown only while it is attached.
            if (error != null && isAdded())
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);

            progressDialog.dismiss();

        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Volley parses the response before delivering it to the listener, so cookies are
                // stored before the handler above runs.
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie : " + session.cookieHeader);
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {

                // Runs when Volley sends the request, so the session id and userName are read at
                // that moment.
                String sessionID = session.getSessionId();

                getRecipientsRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">" +
                        "<soapenv:Header><SessionHeader><sessionId>" + sessionID + "</sessionId></SessionHeader></soapenv:Header>" +
                        "<soapenv:Body><urn:getRecipients soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><urn:getRecipients xsi:type=\"urn:getRecipients\">" +
                        "<!--Use Application Id-->" + BOLTApplication.getInstance().appIdXml +
                        "<userName xsi:type=\"xsd:string\">" + session.userName + "</userName>" + BOLTApplication.getInstance().deviceXml +
                        "</urn:getRecipients></urn:getRecipients></soapenv:Body></soapenv:Envelope>";

                try {
                    AppUtils.logInfo("---getRecipients Request---" + getRecipientsRequest);
                    // getParamsEncoding is Volley's parameter charset. If encoding fails, the
                    // exception message bytes are sent instead.
                    return getRecipientsRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerBase = super.getHeaders();

                // A fresh map replaces a null or empty base, so the putAll below always has a map
                // to read.
                if (headerBase == null || headerBase.equals(Collections.emptyMap())) {
                    headerBase = new HashMap<>();
                }
                Map<String, String> headerNew = new HashMap<>();

                //add custom header entries
                headerNew.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headerNew.put("Content-Type", "text/xml; charset=utf-8");
                headerNew.put("Cookie", session.getCookie());

                //entries of the base headers override the custom ones
                headerNew.putAll(headerBase);

                return headerNew;
            }

        };
        // The retry policy comes from AppUtils, and the request runs on the application-wide
        // queue.
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }

    // Bind Views
    //--------------
    private void bindViews(View rootView) {

        notesField = rootView.findViewById(R.id.et_notes);
        amountField = rootView.findViewById(R.id.et_amount);
        nextButton = rootView.findViewById(R.id.btn_next);
        cancelButton = rootView.findViewById(R.id.btn_cancel);
        addRecipientButton = rootView.findViewById(R.id.btn_add_new_recipient);
        infoButton = rootView.findViewById(R.id.img_info);
        cardSpinner = rootView.findViewById(R.id.sp_choose_card);
        recipientSpinner = rootView.findViewById(R.id.sp_choose_recipient);

        // Every editor action is consumed (the handler returns true). A null event covers actions
        // that arrive without a key event.
        amountField.setOnEditorActionListener((v, actionId, event) -> {
            // hide the keyboard when search, done or an enter key is pressed
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                hideKeyboard(v);
            }
            return true;
        });
    }

    /**
     * pos is a masked card label and must equal an adapter entry exactly, because getPosition
     * matches with equals. A null pos selects the first entry.
     */
    private void setupCardSpinner(String pos) {
        if (session.cardMaskedNumbers != null && session.cardMaskedNumbers.size() > 0) {
            // The adapter is built over the session list itself, so the spinner position indexes
            // straight into cardMaskedNumbers.
            spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, session.cardMaskedNumbers);

        } else {
            ArrayList<String> fallBackList = new ArrayList<>();
            fallBackList.add("Select Card");
            spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, fallBackList);

        }

        cardSpinner.setAdapter(spinnerAdapter);
        if (pos != null) {
            int spinnerPosition = spinnerAdapter.getPosition(pos);
            cardSpinner.setSelection(spinnerPosition);
        } else
            cardSpinner.setSelection(0);
    }

    /**
     * pos must be a full label as built by buildRecipientLabel, including the active or inactive
     * suffix, for getPosition to find it.
     */
    private void setupRecipientSpinner(String pos) {
        if (session.recipientLabels != null && session.recipientLabels.size() > 0) {
            spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, session.recipientLabels);

        } else {
            ArrayList<String> fallBackList = new ArrayList<>();
            fallBackList.add("Select Recipient");
            spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, fallBackList);
        }

        recipientSpinner.setAdapter(spinnerAdapter);
        if (pos != null) {
            int spinnerPosition = spinnerAdapter.getPosition(pos);
            recipientSpinner.setSelection(spinnerPosition);
        } else
            recipientSpinner.setSelection(0);
    }

    /**
     * Sends the selected card, recipient, amount and memo for a fee quote. The response's
     * transfer, clearing message and recipient elements are parsed into fields. A code of "0"
     * clears the form and reports the error; any other code opens the review screen with those
     * values.
     */
    private void calculateServiceFee() {

        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {

            AppUtils.logInfo("--calculateServiceFee--response--" + response);
            suspendSession();

            progressDialog.dismiss();

            session.responseDocument = XmlParser.parseXml(response);
            NodeList nList9 = session.responseDocument.getElementsByTagName("SessionHeader");
            for (int i = 0; i < nList9.getLength(); i++) {
                Element SessionHeaderElement = (Element) nList9.item(i);
                session.parseSessionHeader(SessionHeaderElement);
            }

            NodeList nList = session.responseDocument.getElementsByTagName("return");
            for (int i = 0; i < nList.getLength(); i++) {
                Element returnElement = (Element) nList.item(i);
                calculateResponseCode = XmlParser.getChildText(returnElement, "x_response");
                pinVerificationRequired = XmlParser.getChildText(returnElement, "pinVerificationRequired");
                errorMessage = XmlParser.getChildText(returnElement, "x_error_longmessage");
                errorCode = XmlParser.getChildText(returnElement, "x_error_code");
            }

            NodeList p2pNodes = session.responseDocument.getElementsByTagName("p2pTransaction");
            for (int i = 0; i < p2pNodes.getLength(); i++) {
                Element p2pElement = (Element) p2pNodes.item(i);
                amountToTransfer = XmlParser.getChildText(p2pElement, "amountToTranser");
                serviceFee = XmlParser.getChildText(p2pElement, "serviceFee");
                totalAmount = XmlParser.getChildText(p2pElement, "totalAmount");
                approvalPan = XmlParser.getChildText(p2pElement, "x_pan");
            }

            NodeList p2pClearingNodes = session.responseDocument.getElementsByTagName("p2pFundTransferClearingMsg");
            for (int i = 0; i < p2pClearingNodes.getLength(); i++) {
                Element p2pClearingElement = (Element) p2pClearingNodes.item(i);
                // The clearing message is the value of the element's first child node, expected to
                // be its text.
                p2pClearingMessage = p2pClearingElement.getFirstChild().getNodeValue();
                AppUtils.logInfo(p2pClearingMessage);
            }

            NodeList recipientNodes = session.responseDocument.getElementsByTagName("recipient");
            for (int i = 0; i < recipientNodes.getLength(); i++) {
                Element recipientElement = (Element) recipientNodes.item(i);
                approvalNickName = XmlParser.getChildText(recipientElement, "nickName");
                approvalEmail = XmlParser.getChildText(recipientElement, "emailId");
            }

            if (calculateResponseCode.equalsIgnoreCase("0")) {
                boolean sessionTimeout = errorCode.equalsIgnoreCase("1000");
                // The amount and notes are cleared before the logout or error dialog, so the user
                // re-enters them.
                clearFields();

                if (sessionTimeout) {
                    session.flagged = true;
                    session.sessionState = 1;
                    session.logout(context);
                } else {
                    if (isAdded())
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                }

            } else {
                Fragment fragment;
                fragment = SendMoneyReviewFragment.newInstance(context);
                Bundle bundle = new Bundle();
                bundle.putString("AggregatorId", aggregatorId);
                bundle.putString("CardNumber", CardLastFour);
                bundle.putString("AccountName", accountName);
                bundle.putString("AvailableBalance", availableBalance);
                bundle.putString("LedgerBalance", ledgerBalance);
                bundle.putString("BlockStatus", blockStatus);
                bundle.putString("P2P", p2p);
                bundle.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                // Marks the origin for the review screen. restoreSelections handles PassFrom
                // "SendMoneyReview" when this screen is reopened.
                bundle.putString("PassFrom", "SendMoney");
                bundle.putString("p2pFundTransferMessage", p2pClearingMessage);
                bundle.putString("SpinnerCard", SpinnerCard);
                bundle.putString("CardExpiration", cardExpiration);
                bundle.putString("ChooseRecipient", selectedRecipient);
                bundle.putString("ApprovalAmount", amountToTransfer);
                bundle.putString("ApprovalServiceFee", serviceFee);
                bundle.putString("ApprovalTotalAmount", totalAmount);
                bundle.putString("ApprovalPan", approvalPan);
                bundle.putString("ApprovalName", approvalNickName);
                bundle.putString("ApprovalEmail", approvalEmail);
                bundle.putString("Notes", notesText);
                bundle.putString("ActiveCode", activeCode);
                bundle.putString("ApprovalPinRequired", pinVerificationRequired);
                fragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.commit();

            }

            resumeSession();

        }, error -> {
            if (error != null && isAdded())
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);

            progressDialog.dismiss();
        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie : " + session.cookieHeader);
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {

                String sessionID = session.getSessionId();

                calculateServiceFeeRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">" +
                        "<soapenv:Header><SessionHeader><sessionId>" + sessionID + "</sessionId></SessionHeader></soapenv:Header>" +
                        "<soapenv:Body><urn:calculateServiceFee soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><urn:calculateServiceFee xsi:type=\"urn:calculateServiceFee\">" +
                        "<!--Use Application Id-->" + BOLTApplication.getInstance().appIdXml +
                        "<p2pTransactionLite xsi:type=\"urn:P2PTransactionLite\"><!--Optional:--><recipient xsi:type=\"urn:Recipient\"><!--Optional:--><emailId xsi:type=\"xsd:string\">" + recipientEmail + "</emailId>" +
                        "<!--Optional:--><nickName xsi:type=\"xsd:string\">" + session.escapeXml(session.recipientNicknames.get(selectedRecipientPosition)) + "</nickName>" +
                        "<activeCode xsi:type=\"xsd:short\">" + activeCode + "</activeCode><userName xsi:type=\"xsd:string\">" + session.userName + "</userName></recipient>" +
                        "<!--Optional:-->" +
                        "<!--Optional:--><x_pan xsi:type=\"xsd:string\">" + selectedCard + "</x_pan><amountToTranser " +
                        "xsi:type=\"xsd:double\">" + amountText.replaceAll("[$]", "") + "</amountToTranser><!--Optional:--><memo xsi:type=\"xsd:string\">" + session.escapeXml(notesText) + "</memo>" +
                        "</p2pTransactionLite>" + BOLTApplication.getInstance().deviceXml +
                        "</urn:calculateServiceFee></urn:calculateServiceFee></soapenv:Body></soapenv:Envelope>";

                try {
                    String serviceFeeRequest = calculateServiceFeeRequest;
                    AppUtils.logInfo("--calculateServiceFee--request--" + serviceFeeRequest);
                    return calculateServiceFeeRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerBase = super.getHeaders();

                if (headerBase == null || headerBase.equals(Collections.emptyMap())) {
                    headerBase = new HashMap<>();
                }
                Map<String, String> headerNew = new HashMap<>();

                //add custom header entries
                headerNew.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headerNew.put("Content-Type", "text/xml; charset=utf-8");
                headerNew.put("Cookie", session.getCookie());

                //entries of the base headers override the custom ones
                headerNew.putAll(headerBase);

                return headerNew;
            }

        };
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Used for recipients whose active code is not "1". It sends only userName and recipientEmail.
     * On x_response "0" it clears the form and then logs out or shows the error. Any other code
     * leaves this screen as it is.
     */
    private void notifyRecipient() {

        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {

            AppUtils.logInfo("---notifyRecipient---Response--" + response);
            suspendSession();

            progressDialog.dismiss();

            session.responseDocument = XmlParser.parseXml(response);

            NodeList nList9 = session.responseDocument.getElementsByTagName("SessionHeader");
            for (int i = 0; i < nList9.getLength(); i++) {
                Element SessionHeaderElement = (Element) nList9.item(i);
                session.parseSessionHeader(SessionHeaderElement);
            }

            NodeList nList = session.responseDocument.getElementsByTagName("return");
            for (int i = 0; i < nList.getLength(); i++) {
                Element returnElement = (Element) nList.item(i);
                notifyResponseCode = XmlParser.getChildText(returnElement, "x_response");
                pinVerificationRequired = XmlParser.getChildText(returnElement, "pinVerificationRequired");
                errorMessage = XmlParser.getChildText(returnElement, "x_error_longmessage");
                errorCode = XmlParser.getChildText(returnElement, "x_error_code");
            }

            NodeList p2pNodes = session.responseDocument.getElementsByTagName("p2pTransaction");
            for (int i = 0; i < p2pNodes.getLength(); i++) {
                Element p2pElement = (Element) p2pNodes.item(i);

                amountToTransfer = XmlParser.getChildText(p2pElement, "amountToTranser");
                serviceFee = XmlParser.getChildText(p2pElement, "serviceFee");
                totalAmount = XmlParser.getChildText(p2pElement, "totalAmount");
                approvalPan = XmlParser.getChildText(p2pElement, "x_pan");
            }

            NodeList recipientNodes = session.responseDocument.getElementsByTagName("recipient");
            for (int i = 0; i < recipientNodes.getLength(); i++) {
                Element recipientElement = (Element) recipientNodes.item(i);

                approvalNickName = XmlParser.getChildText(recipientElement, "nickName");
                approvalEmail = XmlParser.getChildText(recipientElement, "emailId");
            }

            // Same failure handling as calculateServiceFee: "1000" logs out, and any other error
            // shows its long message.
            if (notifyResponseCode.equalsIgnoreCase("0")) {
                boolean sessionTimeout = errorCode.equalsIgnoreCase("1000");
                clearFields();

                if (sessionTimeout) {
                    session.flagged = true;
                    session.sessionState = 1;
                    session.logout(context);
                } else {
                    if (isAdded())
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                }
            }

            resumeSession();

        }, error -> {
            if (error != null && isAdded())
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);

            progressDialog.dismiss();

        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie : " + session.cookieHeader);

                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {

                String sessionID = session.getSessionId();

                notifyRecipientRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">" +
                        "<soapenv:Header><SessionHeader><sessionId>" + sessionID + "</sessionId></SessionHeader></soapenv:Header>" +
                        "<soapenv:Body><urn:notifyRecipient soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><urn:notifyRecipient xsi:type=\"urn:notifyRecipient\">" +
                        "<!--Use Application Id-->" + BOLTApplication.getInstance().appIdXml +
                        "<!--Optional:--><userName xsi:type=\"xsd:string\">" + session.userName + "</userName>" +
                        "<recipientEmailId xsi:type=\"xsd:string\">" + recipientEmail + "</recipientEmailId>" + BOLTApplication.getInstance().deviceXml +
                        "</urn:notifyRecipient></urn:notifyRecipient></soapenv:Body></soapenv:Envelope>";

                try {
                    AppUtils.logInfo("---notifyRecipient---Request--" + notifyRecipientRequest);
                    return notifyRecipientRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerBase = super.getHeaders();

                if (headerBase == null || headerBase.equals(Collections.emptyMap())) {
                    headerBase = new HashMap<>();
                }
                Map<String, String> headerNew = new HashMap<>();

                //add custom header entries
                headerNew.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headerNew.put("Content-Type", "text/xml; charset=utf-8");
                headerNew.put("Cookie", session.getCookie());

                //entries of the base headers override the custom ones
                headerNew.putAll(headerBase);

                return headerNew;
            }

        };
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);

    }

    /**
     * Setting "" on the amount field is left untouched by the watcher, so the field ends up empty.
     */
    private void clearFields() {
        amountField.setText("");
        notesField.setText("");
    }

    /**
     * Only binds the views and starts the recipients request. The spinners, saved text and
     * listeners are set up later, in the asynchronous response.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_send_money, container, false);

        arguments = getArguments();

        session = SessionManager.getInstance();

        // Bind the views in the layout
        bindViews(rootView);
        fetchRecipients(rootView);

        return rootView;
    }
}
