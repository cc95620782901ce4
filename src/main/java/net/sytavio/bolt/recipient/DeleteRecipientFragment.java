/*
 * Lets the user pick one of the session's saved recipients from a spinner and remove it with a
 * SOAP deleteRecipient request. onCreateView takes the shared SessionManager, fills the spinner
 * from its recipientLabels, then attaches the listeners. A spinner selection records
 * selectedRecipient, selectedEmail and selectedPosition, which the Delete click and the request
 * body read later. Delete goes through a confirm dialog before deleteRecipient posts the envelope
 * through Volley, stores the response cookies and parses the reply into SessionManager. A success
 * dialog and Cancel both lead back to ManageRecipientFragment, and error code 1000 logs the user
 * out.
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
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeleteRecipientFragment extends SessionFragment {

    private Spinner recipientSpinner;
    private Button cancelButton;
    private Button deleteButton;
    /**
     * Holds the x_response text from the last parsed reply; it is a field, so a value from an
     * earlier reply stays until a new reply replaces it.
     */
    private String responseCode;
    private String selectedRecipient;
    private String selectedEmail;
    private String errorMessage;
    private String errorCode;
    private String requestBody;
    /**
     * Index into recipientEmails, recipientNicknames and recipientCodes, that is the spinner
     * position minus one; it stays null until a real recipient has been selected.
     */
    private Integer selectedPosition;
    ArrayAdapter<String> adapter;
    SessionManager sessionDao = null;

    /**
     * Shared by both buttons and told apart by view id in onClick.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int clickId = v.getId();
            // Cancel swaps ManageRecipientFragment into content_frame without contacting the
            // server.
            if (clickId == R.id.btn_cancel) {
                ManageRecipientFragment fragment = ManageRecipientFragment.newInstance(context);
                if (fragment != null) {
                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager != null) {
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.content_frame, fragment);
                        fragmentTransaction.commit();
                    }
                }
            } else if (clickId == R.id.btn_delete) {
                // Connectivity is checked first, so when offline the internet message appears even
                // while the placeholder is still selected.
                if (AppUtils.isNetworkAvailable(context)) {
                    if (selectedRecipient.equals("Select Recipient")) {
                        if (isAdded()) {
                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "Please Select Recipient", context);
                        }
                    } else {
                        // Keeps the label text before the first "(" as the display name. The email
                        // shown after it comes from recipientEmails, not from the label.
                        String[] textarray = selectedRecipient.split("\\(");
                        if (isAdded()) {
                            // For a label such as "Ann (x)", textarray[0] is "Ann ", and the
                            // stored email for that position follows it in brackets. Nothing is
                            // deleted until the user accepts this dialog.
                            showConfirmDialog("Confirm", "ARE YOU SURE YOU WANT TO REMOVE " + textarray[0] + "(" + selectedEmail + ")AS A RECIPIENT?", context);
                        }
                    }
                } else {
                    if (isAdded()) {
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), getContext());
                    }
                }

            }

        }
    };

    /**
     * Stores the caller's Context in the context field inherited from SessionFragment; the
     * adapter, dialogs and network check all use that value rather than getContext().
     */
    public static DeleteRecipientFragment newInstance(Context c) {
        DeleteRecipientFragment fragment = new DeleteRecipientFragment();
        fragment.context = c;
        return fragment;
    }

    private void bindViews(View view) {
        recipientSpinner = (Spinner) view.findViewById(R.id.sp_recipient);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        deleteButton = (Button) view.findViewById(R.id.btn_delete);
    }

    // Escapes XML special characters; null stays null.
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Shows the inherited progressDialog, builds an anonymous StringRequest and queues it. Volley
     * delivers onResponse and onErrorResponse on the main thread, and each path dismisses the
     * dialog.
     */
    private void deleteRecipient() {
        progressDialog.show();

        // Request a string response from the provided URL.
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logInfo("---deleteRecipient Response---" + response);
                        // suspendSession runs before parsing and resumeSession runs after it. This
                        // keeps the session paired around the response.
                        suspendSession();
                        progressDialog.dismiss();

                        // Replaces the document held on the shared SessionManager with the parsed
                        // reply before reading it.
                        sessionDao.responseDocument = XmlParser.parseXml(response);
                        NodeList returnNodes = sessionDao.responseDocument.getElementsByTagName("return");
                        // Each return element overwrites responseCode, errorMessage and errorCode,
                        // so the last one found decides the outcome. The SessionHeader and x_error
                        // lookups search the whole document, not just this element.
                        for (int i = 0; i < returnNodes.getLength(); i++) {
                            Element returnEle = (Element) returnNodes.item(i);
                            responseCode = XmlParser.getChildText(returnEle, "x_response");

                            NodeList SessionHeaderNode = sessionDao.responseDocument.getElementsByTagName("SessionHeader");

                            for (int col = 0; col < SessionHeaderNode.getLength(); col++) {
                                Element SessionHeaderEle = (Element) SessionHeaderNode.item(col);
                                // Lets SessionManager update its session data from every
                                // SessionHeader in the reply.
                                sessionDao.parseSessionHeader(SessionHeaderEle);
                            }


                            NodeList xerror = sessionDao.responseDocument.getElementsByTagName("x_error");
                            for (int m = 0; m < xerror.getLength(); m++) {
                                Element xerrorele = (Element) xerror.item(m);
                                errorMessage = XmlParser.getChildText(xerrorele, "x_error_longmessage");
                                errorCode = XmlParser.getChildText(xerrorele, "x_error_code");
                            }
                        }

                        // With no x_response, no dialog is shown, but the session is still
                        // resumed below.
                        if (responseCode != null) {

                            // "0" means failure. Any other non-null value is treated as success,
                            // so "1" shows the success dialog.
                            if (responseCode.equalsIgnoreCase("0")) {

                                // Code 1000 flags the session, sets sessionState to 1 and logs out
                                // through SessionManager; no error dialog is shown on this path.
                                if (errorCode.equalsIgnoreCase("1000")) {
                                    sessionDao.flagged = true;
                                    sessionDao.sessionState = 1;
                                    sessionDao.logout(context);
                                } else {
                                    if (isAdded()) {
                                        AppUtils.showAlertDialog("Error", errorMessage, context);
                                    }
                                }
                            } else {

                                if (isAdded()) {
                                    // Calls this fragment's own showAlertDialog, whose OK button
                                    // returns to ManageRecipientFragment, not the AppUtils
                                    // version.
                                    showAlertDialog("Delete Recipient", "Recipient successfully removed.", context);
                                }
                            }
                        }

                        resumeSession();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport or HTTP failure shows the internet message only while the fragment
                // is attached. The session is neither suspended nor resumed on this path.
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
                // store the session cookies from the response headers
                sessionDao.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie : " + sessionDao.cookieHeader);
                // Volley calls this on its worker thread before onResponse, so the cookies are
                // already stored when the reply is handled.
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // Rebuilt on every call and reads selectedPosition when the request is sent.
                // User-entered values go through escapeXml, so "Ann & Co" is sent as "Ann &amp;
                // Co". The two BOLTApplication fragments are inserted as-is.
                requestBody = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header><SessionHeader><sessionId>" + sessionDao.getSessionId() + "</sessionId></SessionHeader></soapenv:Header><soapenv:Body><urn:deleteRecipient soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><urn:deleteRecipient xsi:type=\"urn:deleteRecipient\"><!--Use Application Id-->"
                        + BOLTApplication.getInstance().appIdXml + "<recipient xsi:type=\"urn:Recipient\"><!--Optional:--><emailId xsi:type=\"xsd:string\">" + escapeXml(sessionDao.recipientEmails.get(selectedPosition)) + "</emailId><!--Optional:--><nickName xsi:type=\"xsd:string\">" + escapeXml(sessionDao.recipientNicknames.get(selectedPosition)) + "</nickName><activeCode xsi:type=\"xsd:short\">" + sessionDao.recipientCodes.get(selectedPosition) + "</activeCode><userName xsi:type=\"xsd:string\">" + escapeXml(sessionDao.userName) + "</userName></recipient>" + BOLTApplication.getInstance().deviceXml + "</urn:deleteRecipient></urn:deleteRecipient></soapenv:Body></soapenv:Envelope>";
                try {
                    AppUtils.logInfo("---deleteRecipient Request---" + requestBody);
                    // Volley's default params encoding is UTF-8, which matches the charset in the
                    // Content-Type header.
                    return requestBody.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return uee.getMessage().getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The default headers from Volley are an empty map; they are copied into params
                // last, so any entry of the same name would replace the three set below.
                Map<String, String> headers = super.getHeaders();
                if (headers == null
                        || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }
                Map<String, String> params = new HashMap<>();
                // The SOAPAction value is the WSDL URL itself.
                params.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                params.put("Content-Type", "text/xml; charset=utf-8");
                // Sends the cookie string built from what parseNetworkResponse stored on earlier
                // replies.
                params.put("Cookie", sessionDao.getCookie());
                params.putAll(headers);
                return params;
            }

        };


        // Timeout and retry behaviour come from AppUtils, not from Volley's defaults.
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        // Add the request to the RequestQueue.
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }

    private void setListeners() {
        deleteButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        recipientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Android also fires this for the initial position 0 once the adapter is set, so
                // the placeholder or the no-recipients label is handled here before any user
                // touch.
                selectedRecipient = recipientSpinner.getSelectedItem().toString();
                // These placeholder strings are matched by exact text, here and in the delete
                // click, so they must stay identical to the labels added in populateRecipientSpinner.
                if (!selectedRecipient.equals("Select Recipient")) {
                    // With the fallback adapter this label is the only item, so its first
                    // selection both disables Delete and shows the alert.
                    if (selectedRecipient.equals("No recipients are available for selection")) {
                        deleteButton.setEnabled(false);
                        if (isAdded()) {
                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "No recipients are available for selection.", context);
                        }
                    } else {
                        deleteButton.setEnabled(true);
                        // minus one for the "Select Recipient" entry
                        selectedEmail = sessionDao.recipientEmails.get(recipientSpinner.getSelectedItemPosition() - 1);
                        selectedPosition = recipientSpinner.getSelectedItemPosition() - 1;
                    }
                }

                // getCount counts the added placeholder or fallback label as well.
                if (recipientSpinner.getCount() > 0) {
                    AppUtils.logInfo("No recipients available to delete.");
                } else {
                    deleteButton.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void populateRecipientSpinner() {
        if (sessionDao.recipientLabels.size() > 0 && sessionDao.recipientLabels != null) {
            // Inserts into the session's own label list, which the adapter shows directly. This is
            // what makes spinner positions sit one ahead of recipientEmails, recipientNicknames and recipientCodes.
            sessionDao.recipientLabels.add(0, "Select Recipient");
            deleteButton.setEnabled(true);
            adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, sessionDao.recipientLabels);
        } else {
            // The fallback list holds a single label, which onItemSelected recognises by its exact
            // text.
            ArrayList<String> list = new ArrayList<>();
            list.add("No recipients are available for selection");
            deleteButton.setEnabled(false);
            adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, list);
        }

        recipientSpinner.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_delete_recipient, container, false);
        // sessionDao must be set before populateRecipientSpinner and the listeners run, because
        // each of them reads it.
        sessionDao = SessionManager.getInstance();

        bindViews(rootView);
        // The adapter is set before the listeners are attached in setListeners.
        populateRecipientSpinner();
        setListeners();

        return rootView;
    }

    /**
     * Builds a non-cancelable dialog from dialog_simple_alert_confirm. The button with id btn_ok,
     * held in cancelBtn, dismisses the dialog and starts deleteRecipient. The one with id
     * btn_cancel, held in okBtn, only dismisses it.
     */
    public void showConfirmDialog(String title, String msg, Context con) {
        AlertDialog.Builder build = new AlertDialog.Builder(con);
        LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_simple_alert_confirm, null);
        build.setView(view);

        final AlertDialog dialog = build.create();
        // Not cancelable, so back or an outside tap cannot close it; one of the two buttons must
        // be pressed.
        dialog.setCancelable(false);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        TextView tv_desc = (TextView) view.findViewById(R.id.tv_description);
        tv_title.setText(title);
        tv_desc.setText(msg);

        Button cancelBtn = (Button) view.findViewById(R.id.btn_ok);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                deleteRecipient();

            }
        });

        Button okBtn = (Button) view.findViewById(R.id.btn_cancel);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows a non-cancelable message dialog whose single btn_ok button always navigates back to
     * ManageRecipientFragment. That is why it is used only after a successful delete, while errors
     * go through AppUtils.showAlertDialog.
     */
    public void showAlertDialog(String title, String msg, Context con) {
        AlertDialog.Builder build = new AlertDialog.Builder(con);
        LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_simple_alert, null);
        build.setView(view);

        final AlertDialog dialog = build.create();
        dialog.setCancelable(false);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        TextView tv_desc = (TextView) view.findViewById(R.id.tv_description);
        tv_title.setText(title);
        tv_desc.setText(msg);

        Button cancelBtn = (Button) view.findViewById(R.id.btn_ok);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                // Uses the same content_frame replacement as the Cancel button.
                ManageRecipientFragment fragment = ManageRecipientFragment.newInstance(context);
                if (fragment != null) {
                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager != null) {
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.content_frame, fragment);
                        fragmentTransaction.commit();
                    }
                }

            }
        });
        dialog.show();
    }
}
