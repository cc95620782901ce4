/*
 * Shows the recipient management menu and, for edit and delete, first fetches the user's
 * recipients with a getRecipients SOAP call. loadRecipients posts the request and passes reply
 * headers to SessionManager in parseNetworkResponse. On success it rebuilds four parallel lists in
 * the shared SessionManager, then replaces this screen with EditRecipientFragment or
 * DeleteRecipientFragment, chosen by the type string passed in. Add opens AddRecipientFragment at
 * once without a request. Done pops the back stack through the root entry and shows
 * CardAccountsFragment.
 */
package net.sytavio.bolt.recipient;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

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
import net.sytavio.bolt.CardAccountsFragment;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ManageRecipientFragment extends SessionFragment {

    /**
     * Hold the values from the most recent reply; responseCode selects between the error path and
     * the list rebuild.
     */
    private String responseCode, requestXml, errorMessage, errorCode;
    private Button doneButton;
    private TextView addLabel, editLabel, deleteLabel;

    /**
     * Set in onCreateView; the lists written into it here are the ones the edit screen reads.
     */
    SessionManager sessionManager = null;

    // --------------------------------------- CREATE INSTANCE ----------------------------------------------------------------

    public static ManageRecipientFragment newInstance(Context context) {
        ManageRecipientFragment myFragment = new ManageRecipientFragment();
        // The Context is kept in the inherited field and passed on to every fragment this screen
        // opens.
        myFragment.context = context;
        return myFragment;
    }

    // ---------------------------------------- ON CREATE VIEW ----------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manage_recipient, container, false);
        sessionManager = SessionManager.getInstance();
        bindViews(rootView);                                        // Bind view
        setClickListeners();
        return rootView;
    }

    // --------------------------------------- BIND VIEW -----------------------------------------------------------------

    private void bindViews(View view) {
        addLabel = (TextView)view.findViewById(R.id.add_recipient);
        editLabel = (TextView)view.findViewById(R.id.edit_recipient);
        deleteLabel = (TextView)view.findViewById(R.id.delete_recipient);
        doneButton = (Button)view.findViewById(R.id.btn_done);
    }

    /**
     * type must be "Edit" or "Delete" for a successful load to change screens; any other string
     * still refreshes the lists but stays on this screen.
     */
    private void loadRecipients(final String type){

        progressDialog.show();

        Request<String> strRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logInfo("---getRecipients Response---" + response);
                        // Reply handling runs between suspendSession and resumeSession; the error
                        // listener calls neither and only dismisses the progress dialog.
                        suspendSession();

                        progressDialog.dismiss();

                        sessionManager.responseDocument = XmlParser.parseXml(response);

                        // Each return element sets responseCode. SessionHeader and x_error are
                        // searched across the whole document, so with several matches the last
                        // values stay in the fields.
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

                        // A null responseCode means no lists are rebuilt and no screen change
                        // happens. "0" means failure: error code 1000 logs out, and any other code
                        // shows the long message. Any other value means success.
                        if (responseCode != null) {
                            if (responseCode.equalsIgnoreCase("0")) {

                                if (errorCode.equalsIgnoreCase("1000")) {
                                    sessionManager.flagged = true;
                                    sessionManager.sessionState = 1;
                                    sessionManager.logout(context);
                                } else {
                                    if (isAdded()) {
                                        AppUtils.showAlertDialog("Error", errorMessage, context);
                                    }
                                }
                            } else {

                                // New lists replace the old ones, so a recipient no longer
                                // returned by the server disappears, and index i names the same
                                // recipient in all four. For example, two recipients elements give
                                // four lists of size two, and label i comes from
                                // formatStatus(activeCode, nickname) of element i.
                                sessionManager.recipientLabels = new ArrayList<>();
                                sessionManager.recipientEmails = new ArrayList<>();
                                sessionManager.recipientNicknames = new ArrayList<>();
                                sessionManager.recipientCodes = new ArrayList<>();

                                NodeList recipientList = sessionManager.responseDocument.getElementsByTagName("recipients");
                                for (int i = 0; i < recipientList.getLength(); i++) {
                                    Element recipients = (Element) recipientList.item(i);
                                    String nickname = XmlParser.getChildText(recipients, "nickName");
                                    String activeCode = XmlParser.getChildText(recipients, "activeCode");
                                    String emailId = XmlParser.getChildText(recipients, "emailId");

                                    sessionManager.recipientEmails.add(emailId);
                                    sessionManager.recipientNicknames.add(nickname);
                                    sessionManager.recipientCodes.add(activeCode);
                                    // EditRecipientFragment later inserts its prompt at the front
                                    // of recipientLabels, which makes it one longer than the other
                                    // three lists.
                                    sessionManager.recipientLabels.add(sessionManager.formatStatus(activeCode, nickname));
                                }
                            }
                            // The edit and delete screens read the recipient lists from
                            // SessionManager, not from fragment arguments; a failed reply keeps this screen.
                            if(!responseCode.equalsIgnoreCase("0") && type.equals("Edit")) {
                                // Show Edit Fragment
                                EditRecipientFragment editFragment = EditRecipientFragment.newInstance(context);
                                // The content frame is replaced without adding a back stack entry;
                                // the same pattern is used for the delete screen below.
                                if (editFragment != null) {
                                    FragmentManager myFragmentManager = getFragmentManager();
                                    if (myFragmentManager != null) {
                                        FragmentTransaction transaction = myFragmentManager.beginTransaction();
                                        transaction.replace(R.id.content_frame, editFragment);
                                        transaction.commit();
                                    }
                                }
                            }else if(!responseCode.equalsIgnoreCase("0") && type.equals("Delete")) {
                                // Show Delete Fragment
                                DeleteRecipientFragment deleteFragment = DeleteRecipientFragment.newInstance(context);
                                if (deleteFragment != null) {
                                    FragmentManager myFragmentManager = getFragmentManager();
                                    if (myFragmentManager != null) {
                                        FragmentTransaction transaction = myFragmentManager.beginTransaction();
                                        transaction.replace(R.id.content_frame, deleteFragment);
                                        transaction.commit();
                                    }
                                }
                            }
                        }

                        resumeSession();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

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

                // Volley calls this before delivering the reply, so SessionManager holds the new
                // headers before onResponse runs.
                sessionManager.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie : " + sessionManager.cookieHeader);

                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {

                // userName is taken from sessionManager.userName and sent with the application and
                // device XML.
                String sessionId = sessionManager.getSessionId();
                // No field is HTML-escaped here, and the request takes no input typed on this
                // screen.
                String appIdXml = BOLTApplication.getInstance().appIdXml;
                requestXml = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">"+
                        "<soapenv:Header>"+
                                "<SessionHeader>"+
                                    "<sessionId>"+sessionId+"</sessionId>"+
                                "</SessionHeader>"+
                        "</soapenv:Header>"+
                                "<soapenv:Body>"+
                                    "<urn:getRecipients soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"+
                                        "<urn:getRecipients xsi:type=\"urn:getRecipients\">"+
                                            "<!--Use Application Id-->"+
                                            appIdXml+
                                            "<userName xsi:type=\"xsd:string\">" + sessionManager.userName + "</userName>" +
                                            BOLTApplication.getInstance().deviceXml+
                                    "</urn:getRecipients>" +
                                "</urn:getRecipients>" +
                        "</soapenv:Body>" +
                    "</soapenv:Envelope>";

                try {
                    AppUtils.logInfo("---getRecipients Request---" + requestXml);
                    // Encoded with getParamsEncoding, UTF-8 by default in Volley, which matches
                    // the charset declared in the headers.
                    return requestXml.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return uee.getMessage().getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The base request's headers are added after the SOAP ones, so they win on any
                // shared key; a null or empty base map becomes a new map.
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

        // Queued asynchronously; the progress dialog stays up until one of the two listeners
        // dismisses it.
        strRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(strRequest);
    }
    
    private void setClickListeners() {

        // All four views share one click listener that switches on the view id.
        doneButton.setOnClickListener(buttonClickListener);
        addLabel.setOnClickListener(buttonClickListener);
        editLabel.setOnClickListener(buttonClickListener);
        deleteLabel.setOnClickListener(buttonClickListener);
    }

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            FragmentManager myFragmentManager = null;
            AddRecipientFragment addFragment;
            CardAccountsFragment cardsFragment;
            FragmentTransaction transaction;

            switch (v.getId()) {
                case R.id.add_recipient:
                    // load add recipient fragment
                    addFragment = AddRecipientFragment.newInstance(context);
                    transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, addFragment);
                    transaction.commit();
                    break;

                case R.id.edit_recipient:
                    // Edit and delete fetch the list first; the screen changes only inside
                    // onResponse, once the reply has been parsed.
                    loadRecipients("Edit");
                    break;

                case R.id.delete_recipient:
                    loadRecipients("Delete");
                    break;

                case R.id.btn_done:
                    cardsFragment = CardAccountsFragment.newInstance(context);
                    myFragmentManager = getFragmentManager();
                    if (myFragmentManager != null) {
                        // Pops back stack entries down to and including the one named
                        // root_fragment, then shows CardAccountsFragment as a new back stack
                        // entry.
                        myFragmentManager.popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        transaction = myFragmentManager.beginTransaction();
                        transaction.replace(R.id.content_frame, cardsFragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                    break;
            }
        }
        };
}
