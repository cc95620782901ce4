/*
 * Lets the user pick one saved recipient, change its nickname and send an updateRecipient SOAP
 * call. onCreateView binds the views, fills the spinner from the recipient lists held in the
 * shared SessionManager and wires the listeners. Selecting an item copies that recipient's email
 * and nickname into the inputs and records its list index. Submit validates the input, then
 * updateRecipient builds the envelope in getBody, sends the stored cookie in getHeaders, hands
 * reply headers to SessionManager in parseNetworkResponse and reads the reply in onResponse. A
 * success shows a dialog whose OK returns to ManageRecipientFragment, and cancel returns there
 * directly.
 */
package net.sytavio.bolt.recipient;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.listeners.EmailKeyListener;
import net.sytavio.bolt.listeners.NicknameKeyListener;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EditRecipientFragment extends SessionFragment {

    /**
     * Text of the current spinner item; it is compared against the two fixed prompt strings to
     * tell whether a real recipient is chosen.
     */
    private String selectedRecipient;
    /**
     * Index into recipientEmails, recipientNicknames and recipientCodes. It is one less than the
     * spinner position because the prompt row sits at position 0, and getBody reads recipientCodes
     * at this index.
     */
    private Integer selectedIndex;
    /**
     * responseCode, errorMessage and errorCode keep the last values read from a reply. nickname
     * and email are captured on submit and read later by getBody when Volley sends the request.
     */
    private String responseCode, requestXml, nickname, email, errorMessage, errorCode;
    private Spinner recipientSpinner;
    private EditText emailInput, nicknameInput;
    private Button submitButton;
    private Button cancelButton;

    ArrayAdapter<String> recipientAdapter;

    /**
     * Shared singleton, set in onCreateView; it supplies the session id, cookie, user name and the
     * parallel recipient lists this screen reads.
     */
    SessionManager sessionManager = null;

    // --------------------------------------- CREATE INSTANCE ----------------------------------------------------------------

    public static EditRecipientFragment newInstance(Context context) {
        // Stores the caller's Context in the inherited context field; the request callbacks and
        // most dialogs use it rather than the attached activity.
        EditRecipientFragment myFragment = new EditRecipientFragment();
        myFragment.context = context;
        return myFragment;
    }

    // ---------------------------------------- ON CREATE VIEW ----------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_recipient, container, false);
        // sessionManager must be set before populateRecipientSpinner, which reads its lists, and
        // before setListeners, whose callbacks use it.
        sessionManager = SessionManager.getInstance();
        bindViews(rootView);                                        // Bind view
        // Runs after bindViews because it touches recipientSpinner and submitButton. Setting the
        // adapter also makes the Spinner report its first row to onItemSelected.
        populateRecipientSpinner();
        setListeners();
        return rootView;
    }

    // --------------------------------------- BIND VIEW -----------------------------------------------------------------

    private void bindViews(View view) {
        emailInput = (EditText) view.findViewById(R.id.et_recipient_email);
        nicknameInput = (EditText) view.findViewById(R.id.et_recipient_nickname);
        recipientSpinner = (Spinner) view.findViewById(R.id.sp_recipient);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        submitButton = (Button) view.findViewById(R.id.btn_submit);
    }

    private void updateRecipient() {

        // The dialog is dismissed in both the success and the error listener.
        progressDialog.show();

        Request<String> strRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logInfo("---updateRecipient Response---" + response);
                        // suspendSession and resumeSession from SessionFragment bracket the reply
                        // handling; the error listener calls neither.
                        suspendSession();

                        progressDialog.dismiss();

                        sessionManager.responseDocument = XmlParser.parseXml(response);

                        // Each return element sets responseCode. The SessionHeader and x_error
                        // lookups search the whole document, so when there are several matches the
                        // values read last are kept.
                        NodeList returnList = sessionManager.responseDocument.getElementsByTagName("return");
                        for (int temp = 0; temp < returnList.getLength(); temp++) {

                            Element returnElement = (Element) returnList.item(temp);
                            responseCode = XmlParser.getChildText(returnElement, "x_response");

                            NodeList authList =
                                    sessionManager.responseDocument.getElementsByTagName("SessionHeader");
                            for (int sh = 0; sh < authList.getLength(); sh++) {
                                Element auth = (Element) authList.item(sh);
                                sessionManager.parseSessionHeader(auth);
                            }
                            NodeList errorList =
                                    sessionManager.responseDocument.getElementsByTagName("x_error");

                            for (int i = 0; i < errorList.getLength(); i++) {
                                Element error = (Element) errorList.item(i);
                                errorMessage = XmlParser.getChildText(error, "x_error_longmessage");
                                errorCode = XmlParser.getChildText(error, "x_error_code");
                            }
                        }

                        // A null responseCode skips both branches and shows nothing. An x_response
                        // of "0" means failure and any other value means success. For example, "0"
                        // with x_error_code "1000" logs out, "0" with any other code shows the
                        // long message, and "1" shows the success dialog.
                        if (responseCode != null) {
                            if (responseCode.equalsIgnoreCase("0")) {

                                if (errorCode.equalsIgnoreCase("1000")) {
                                    sessionManager.flagged = true;
                                    sessionManager.sessionState = 1;
                                    sessionManager.logout(context);
                                } else {
                                    // isAdded skips the dialog when the fragment was detached
                                    // while the request was pending.
                                    if (isAdded()) {
                                        AppUtils.showAlertDialog("Error", errorMessage, context);
                                    }
                                }
                            } else {
                                if (isAdded()) {
                                    // Uses this class's own dialog, so closing it also navigates
                                    // back to ManageRecipientFragment, while the error dialogs
                                    // leave the form open.
                                    showAlertDialog("Edit Recipient", "Recipient successfully updated.", context);
                                }
                            }
                        }
                        resumeSession();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Any Volley failure is reported with the generic internet message and no
                        // body is parsed.
                        if (error != null) {
                            if (isAdded()) {
                                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                            }
                        }
                        progressDialog.dismiss();
                    }
                }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                // Volley calls this before either listener, so the reply headers reach
                // SessionManager before onResponse handles the body.
                sessionManager.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie : " + sessionManager.cookieHeader);

                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {

                // getBody runs when Volley sends the request, so it uses the nickname, email and
                // selectedIndex captured at submit time.
                String sessionId = sessionManager.getSessionId();
                String appIdXml = BOLTApplication.getInstance().appIdXml;
                // Only email and nickname pass through TextUtils.htmlEncode, so characters such as
                // & or < in them become entities and keep the XML well formed. The session id,
                // activeCode, userName and the application and device XML fragments are inserted
                // as they are.
                requestXml = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">" +
                        "<soapenv:Header>" +
                                "<SessionHeader>" +
                                        "<sessionId>" + sessionId + "</sessionId>" +
                                "</SessionHeader>" +
                        "</soapenv:Header>" +
                                "<soapenv:Body>" +
                                        "<urn:updateRecipient soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                                                "<urn:updateRecipient xsi:type=\"urn:updateRecipient\">" +
                                                        "<!--Use Application Id-->" +
                                                        appIdXml +
                                                        "<recipient xsi:type=\"urn:Recipient\">" +
                                                                "<!--Optional:-->" +
                                                                "<emailId xsi:type=\"xsd:string\">"+TextUtils.htmlEncode(email)+"</emailId>" +
                                                                "<!--Optional:-->" +
                                                                "<nickName xsi:type=\"xsd:string\">"+TextUtils.htmlEncode(nickname)+"</nickName>" +
                                                                "<activeCode xsi:type=\"xsd:short\">" + sessionManager.recipientCodes.get(selectedIndex) + "</activeCode>" +
                                                                "<userName xsi:type=\"xsd:string\">" + sessionManager.userName + "</userName>" +
                                                        "</recipient>" +
                                                                BOLTApplication.getInstance().deviceXml +
                                                "</urn:updateRecipient>" +
                                        "</urn:updateRecipient>" +
                                "</soapenv:Body>" +
                        "</soapenv:Envelope>";

                try {
                    AppUtils.logInfo("---updateRecipient Request---" + requestXml);
                    // Encoded with getParamsEncoding, which is UTF-8 in Volley unless overridden
                    // and matches the charset in the Content-Type header.
                    return requestXml.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return uee.getMessage().getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The base request's headers are copied over the SOAP ones last, so on a shared
                // key such as Cookie the base value wins. A null or empty base map is replaced by
                // a new HashMap before the merge.
                Map<String, String> headers = super.getHeaders();

                if (headers == null
                        || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }
                Map<String, String> headersSys = new HashMap<>();
                headersSys.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headersSys.put("Content-Type", "text/xml; charset=utf-8");
                headersSys.put("Cookie", sessionManager.getCookie());

                headersSys.putAll(headers);

                return headersSys;
            }
        };

        // Retry behaviour comes from AppUtils. The request runs asynchronously on the
        // application's shared queue, so updateRecipient returns at once.
        strRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(strRequest);
    }

    /**
     * Called only when submit finds no network, so the user has to retype both fields.
     */
    private void clearInputs() {
        emailInput.setText("");
        nicknameInput.setText("");
    }

    private void setListeners() {

        emailInput.setKeyListener(new EmailKeyListener());
        nicknameInput.setKeyListener(new NicknameKeyListener());

        // Both buttons share one listener that switches on the view id.
        submitButton.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);
        recipientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The item text decides the state. The prompt disables nickname editing. The
                // no-recipients notice disables editing and submit and shows an alert. Any other
                // row fills the form.
                selectedRecipient = recipientSpinner.getSelectedItem().toString();

                if(!(selectedRecipient.equals("Select Recipient"))){

                    if((selectedRecipient.equals("No recipients are available for selection."))){
                        nicknameInput.setEnabled(false);
                        submitButton.setEnabled(false);
                        if (isAdded()) {
                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                                    "No recipients are available for selection.", context);
                        }
                    }else{
                        // Show Edit Form
                        nicknameInput.setEnabled(true);
                        // Spinner positions are one ahead of the recipient lists because
                        // populateRecipientSpinner inserted the prompt at position 0. For example,
                        // choosing position 3 loads recipientEmails[2] and recipientNicknames[2]
                        // and sets selectedIndex to 2.
                        emailInput.setText(sessionManager.recipientEmails.get(recipientSpinner.getSelectedItemPosition() - 1));
                        nicknameInput.setText(sessionManager.recipientNicknames.get(recipientSpinner.getSelectedItemPosition() - 1));
                        selectedIndex = recipientSpinner.getSelectedItemPosition() - 1;
                    }
                }else{
                    nicknameInput.setEnabled(false);
                }

                if(recipientSpinner.getCount() > 0) {
                    AppUtils.logInfo("No recipients available to edit.");
                }else{
                    submitButton.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            FragmentManager myFragmentManager = null;
            switch (v.getId()) {
                case R.id.btn_submit:

                    hideKeyboard(v);
                    // nickname and email are kept in fields because getBody builds the envelope
                    // later, outside this click handler.
                    nickname = nicknameInput.getText().toString();
                    email = emailInput.getText().toString();

                    // Without a network the inputs are cleared and no request is made; this dialog
                    // uses getActivity rather than the stored context.
                    if(!(AppUtils.isNetworkAvailable(context))){
                        clearInputs();
                        if (isAdded()) {
                            AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                                    getString(R.string.internet_message), getActivity());
                        }
                    }else{

                        // Checks run in order: the prompt still selected, then the nickname
                        // length. Only lengths 1 and 2 are rejected, so an empty nickname or one
                        // of three or more characters goes on to updateRecipient; "Al" is refused
                        // and "Ali" is sent.
                        if (selectedRecipient.equals("Select Recipient")) {
                            if (isAdded()) {
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                                        "Please Select Recipient", context);
                            }
                        } else if ((nickname.length() > 0) && (nickname.length() < 3)) {
                            if (isAdded()) {
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                                        "Nickname must be between 3 to 50 characters.", context);
                            }
                        } else {
                            // Proceed with Request if network is available.
                            updateRecipient();
                        }
                    }
                    break;

                case R.id.btn_cancel:
                    hideKeyboard(v);
                    // Replaces the content frame with a new ManageRecipientFragment without adding
                    // a back stack entry.
                    ManageRecipientFragment myFragment = ManageRecipientFragment.newInstance(context);
                    if (myFragment != null) {
                        myFragmentManager = getFragmentManager();
                        if (myFragmentManager != null) {
                            FragmentTransaction transaction = myFragmentManager.beginTransaction();
                            transaction.replace(R.id.content_frame, myFragment);
                            transaction.commit();
                        }
                    }
                    break;
            }
        }

    };

    private void populateRecipientSpinner() {

        if (sessionManager.recipientLabels != null && sessionManager.recipientLabels.size() > 0) {
            // The prompt is inserted into the SessionManager list itself. Spinner position 0 is
            // therefore the prompt, and each real recipient sits one place later than in the
            // email, nickname and code lists.
            sessionManager.recipientLabels.add(0, "Select Recipient");   // prompt entry as first item
            recipientAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, sessionManager.recipientLabels);
            submitButton.setEnabled(true);
        } else {
            // With a null or empty list, a local one-item list is shown and submit is disabled;
            // the shared list is left untouched.
            ArrayList<String> recipientLabels = new ArrayList<>();
            recipientLabels.add("No recipients are available for selection.");
            recipientAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, recipientLabels);
            submitButton.setEnabled(false);
        }

        // Fill the list
        recipientSpinner.setAdapter(recipientAdapter);
    }

    /**
     * Builds a non-cancelable dialog from dialog_simple_alert, so OK is the only way to close it.
     * OK replaces the content frame with ManageRecipientFragment and then dismisses the dialog. It
     * is used for the success message.
     */
    public void showAlertDialog(String title, String message, Context context) {

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialoglayout = inflater.inflate(R.layout.dialog_simple_alert, null);
        alertDialog.setView(dialoglayout);

        final AlertDialog dialog = alertDialog.create();
        dialog.setCancelable(false);

        TextView titleView = (TextView) dialoglayout.findViewById(R.id.tv_title);
        titleView.setText(title);

        TextView messageView = (TextView) dialoglayout.findViewById(R.id.tv_description);
        messageView.setText(message);

        Button okButton = (Button) dialoglayout.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManageRecipientFragment myFragment = ManageRecipientFragment.newInstance(EditRecipientFragment.this.context);
                if (myFragment != null) {
                    FragmentManager myFragmentManager = getFragmentManager();
                    if (myFragmentManager != null) {
                        FragmentTransaction transaction = myFragmentManager.beginTransaction();
                        transaction.replace(R.id.content_frame, myFragment);
                        transaction.commit();
                    }
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
