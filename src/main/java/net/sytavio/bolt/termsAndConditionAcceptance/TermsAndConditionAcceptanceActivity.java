/*
 * Shows the terms and conditions and sends the user's accept or decline choice. onCreate fetches
 * the text with a SOAP GetTermsAndConditions POST queued through Volley, keeps the text and
 * version on the shared SessionManager, and displays the text. The accept button posts
 * AcceptTermsAndConditions carrying that stored version, so it relies on the fetch having finished
 * first. Both requests build headers the same way and save response cookies into the session for
 * later calls. Decline asks for confirmation, then flags the session, may clear cached login data,
 * logs out and closes the screen.
 */
package net.sytavio.bolt.termsAndConditionAcceptance;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.SessionBaseActivity;
import net.sytavio.bolt.cache.CachePrefs;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppConfig;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every server call here reads and writes the SessionManager singleton held in session, which is
 * assigned in onCreate before any request is built.
 */
public class TermsAndConditionAcceptanceActivity extends SessionBaseActivity {

    private Button acceptButton;
    private Button declineButton;
    private TextView termsText;
    private SessionManager session;
    /**
     * Holds the last fetch body built, and is rebuilt each time Volley asks for the body.
     */
    private String termsRequest;
    /**
     * Holds the last accept body built, and is rebuilt on every getBody call, including retries.
     */
    private String acceptRequest;

    // Escapes a value before it is placed into the SOAP envelope
    private static String escapeXml(Object value) {
        // The "&" replacement runs first, so entities added by the later replacements are not
        // escaped twice: "<" becomes "&lt;", not "&amp;lt;". A null value becomes the text "null".
        return String.valueOf(value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Sends the acceptance, with the terms version taken from session.termsVersion as last set by
     * the fetch response. The progress dialog shown here is dismissed in both the success and the
     * error callback.
     */
    private void acceptTermsAndConditions() {
        progressDialog.show();

        // Volley delivers this callback on the main thread, so the views and the dialog can be
        // touched directly.
        Request<String> stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            suspendSession();
            NodeList alNodeList;
            AppUtils.logInfo("AcceptTermsAndConditions - response received");
            progressDialog.dismiss();

            // Session headers are parsed before the return elements, so the session state is
            // updated before logout runs.
            session.responseDocument =XmlParser.parseXml(response);
            String elementName = "SessionHeader";
            NodeList alElementName = session.responseDocument.getElementsByTagName(elementName);
            for(int i=0;i<alElementName.getLength();i++){
                Element e = (Element) alElementName.item(i);
                session.parseSessionHeader(e);
            }

            // Each "return" element is checked on its own, so a response with several of them can
            // act more than once.
            alNodeList = session.responseDocument.getElementsByTagName("return");
            for (int i = 0; i < alNodeList.getLength(); i++) {
                Element e = (Element) alNodeList.item(i);
                String x_response = XmlParser.getChildText(e, "x_response");
                String x_error_longmessage = XmlParser.getChildText(e, "x_error_longmessage");
                String x_error_code = XmlParser.getChildText(e, "x_error_code");
                // Only x_response "0" together with error code "1000" flags the session, sets
                // sessionState to 1 and moves on. Any other x_response closes this screen.
                if (x_response.equalsIgnoreCase("0")) {
                    if (x_error_code.equalsIgnoreCase("4006")) {
                        isDestroyed();
                    }else if (x_error_code.equalsIgnoreCase("1000")) {
                        session.flagged = true;
                        session.sessionState = 1;
                        session.logout(TermsAndConditionAcceptanceActivity.this);
                    }

                } else {
                    // Any x_response other than "0" closes this screen, whatever the error code.
                    finish();
                }
            }
            // Runs after every return element is handled, including after logout or finish.
            resumeSession();

        }, error -> {
            // The alert only appears while the activity is still alive, so no dialog is attached
            // to a destroyed window.
            if (error != null && !isDestroyed()) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message) , TermsAndConditionAcceptanceActivity.this);
            }
            progressDialog.dismiss();

        }) {
            @Override
            public byte[] getBody() {
                String aggregatorId = session.aggregatorId;
                if (aggregatorId == null || aggregatorId.trim().equals("")) {
                    aggregatorId = session.currentAggregatorId;
                }
                // Only the username, device model and network name pass through escapeXml. The
                // session id, aggregator id, terms version, device id and OS version are inserted
                // as they are, and os is always "1".
                acceptRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
                        "   <soapenv:Header>" +
                        "      <SessionHeader>" +
                        "         <sessionId>" + session.getSessionId() + "</sessionId>" +
                        "      </SessionHeader>" +
                        "   </soapenv:Header>" +
                        "   <soapenv:Body>" +
                        "      <urn:AcceptTermsAndConditions soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "         <appid xsi:type=\"urn:AcceptTermsAndConditionsInputAppId\">" +
                        "            <x_appid xsi:type=\"xsd:string\">"+getString(R.string.appId)+"</x_appid>" +
                        "         </appid>" +
                        "         <card xmlns:xs=\"http://www.w3.org/2000/XMLSchema-instance\" xsi:type=\"urn:AcceptTermsAndConditionsInput\" xs:type=\"type:AcceptTermsAndConditionsInput\">" +
                        "            /*" +
                        "            <!--You may enter the following 4 items in any order-->" +
                        "            */" +
                        "            <x_aggregator_id xsi:type=\"xsd:int\" xs:type=\"type:int\">" + aggregatorId + "</x_aggregator_id>" +
                        "            <x_username xsi:type=\"xsd:string\" xs:type=\"type:string\">" + escapeXml(session.userName) + "</x_username>" +
                        "            <x_terms_version xsi:type=\"xsd:short\" xs:type=\"type:short\">" + session.termsVersion + "</x_terms_version>" +
                        "            <device xsi:type=\"urn:Device\" xs:type=\"type:Device\">" +
                        "               <deviceId xmlns:xn=\"http://www.w3.org/2000/xmlns/\" xsi:type=\"xsd:string\" xn:type=\"http://www.w3.org/2001/XMLSchema\">" + BOLTApplication.deviceId + "</deviceId>" +
                        "               <model xsi:type=\"xsd:string\" xs:type=\"type:string\">" + escapeXml(BOLTApplication.deviceModel) + "</model>" +
                        "               <os xsi:type=\"xsd:string\" xs:type=\"type:string\">" + "1" + "</os>" +
                        "               <osVersion xsi:type=\"xsd:string\" xs:type=\"type:string\">" + BOLTApplication.osVersion + "</osVersion>" +
                        "               <network xsi:type=\"xsd:string\" xs:type=\"type:string\">" + escapeXml(BOLTApplication.networkName) + "</network>" +
                        "            </device>" +
                        "         </card>" +
                        "      </urn:AcceptTermsAndConditions>" +
                        "   </soapenv:Body></soapenv:Envelope>";
                try {
                    AppUtils.logInfo("AcceptTermsAndConditions - request");

                    // Volley's default params encoding is UTF-8, which matches the charset in the
                    // Content-Type header below.
                    return acceptRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException encodingException) {

                    // If the encoding is unsupported, the exception message bytes are sent as the
                    // body instead.
                    return Objects.requireNonNull(encodingException.getMessage()).getBytes();
                }
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs before the response callback, so cookies from this reply are already stored
                // when the handler runs.
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley's own headers are added last by putAll, so they replace the three fixed
                // headers on any matching key. A null or empty map is swapped for a new HashMap
                // before that merge.
                Map<String, String> localHeaderMethod = super.getHeaders();

                if(null == localHeaderMethod
                        || localHeaderMethod.equals(Collections.emptyMap())) {

                    localHeaderMethod = new HashMap<>();
                }
                Map<String, String> headers = new HashMap<>();
                // SOAPAction carries the endpoint URL itself, not an operation name.
                headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers.put("Content-Type", "text/xml; charset=utf-8");
                headers.put("Cookie", session.getCookie());
                headers.putAll(localHeaderMethod);
                return headers;
            }
        };
        // Retries use the shared policy, and each retry calls getBody again, which rebuilds the
        // body from the current session values.
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Called once from onCreate. Each "return" element overwrites session.termsText and
     * session.termsVersion, so the last one wins. With none, the values already in the session are
     * kept and displayed.
     */
    private void fetchTermsAndConditions() {
        progressDialog.show();

        Request<String> stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            NodeList alNodeList;
            AppUtils.logInfo("---GetTermsAndConditions Response---" + response);
            suspendSession();
            progressDialog.dismiss();

            session.responseDocument = XmlParser.parseXml(response);
            alNodeList = session.responseDocument.getElementsByTagName("return");
            for (int i = 0; i < alNodeList.getLength(); i++) {
                Element e = (Element) alNodeList.item(i);
                session.termsText = XmlParser.getChildText(e, "x_text");
                session.termsVersion = XmlParser.getChildText(e, "x_version");
            }
            // Shows whatever the session holds after the loop, including text from an earlier
            // fetch if this response had no return element.
            termsText.setText(session.termsText);
            resumeSession();

        }, error -> {
            if (error != null && !isDestroyed()) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message) , TermsAndConditionAcceptanceActivity.this);
            }
            progressDialog.dismiss();

        }) {
            @Override
            public byte[] getBody() {

                String aggregator_id = session.aggregatorId;
                if (aggregator_id == null || aggregator_id.trim().equals("")) {
                    aggregator_id = session.currentAggregatorId;
                }

                // Unlike the accept body, this one has an empty SOAP header and an empty username.
                // The app id and device blocks come as ready-made XML from the application object.
                // The session cookie is still sent in the HTTP headers.
                termsRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header/><soapenv:Body><urn:GetTermsAndConditions soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><!--Use Application Id--><appid xsi:type=\"urn:GetTermsAndConditionsInputAppId\">"+ BOLTApplication.getInstance().appIdXml +"</appid><card xsi:type=\"urn:GetTermsAndConditionsInput\"><!--You may enter the following 3 items in any order--><x_aggregator_id xsi:type=\"xsd:int\">"+aggregator_id+"</x_aggregator_id><!--Optional:--><x_username xsi:type=\"xsd:string\"></x_username>"+ BOLTApplication.getInstance().deviceXml +"</card></urn:GetTermsAndConditions></soapenv:Body></soapenv:Envelope>";

                try {
                    AppUtils.logInfo("---GetTermsAndConditions Request---" + termsRequest);
                    return termsRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException encodingException) {
                    return Objects.requireNonNull(encodingException.getMessage()).getBytes();
                }
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> localHeaderMethod = super.getHeaders();

                if (null == localHeaderMethod
                        || localHeaderMethod.equals(Collections.emptyMap())) {

                    localHeaderMethod = new HashMap<>();
                }
                Map<String, String> headers = new HashMap<>();
                headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers.put("Content-Type", "text/xml; charset=utf-8");
                headers.put("Cookie", session.getCookie());
                headers.putAll(localHeaderMethod);
                return headers;
            }
        };
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_condition_acceptance);
        session = SessionManager.getInstance();
        bindViews();
        fetchTermsAndConditions();

    }

    /**
     * Accepting calls the server right away, while declining first asks for confirmation.
     */
    private void bindViews() {
        acceptButton = (Button) findViewById(R.id.btn_accept);
        declineButton = (Button) findViewById(R.id.btn_decline);
        termsText = (TextView) findViewById(R.id.tv_terms_n_condition);

        acceptButton.setOnClickListener(view -> acceptTermsAndConditions());

        declineButton.setOnClickListener(view -> showDeclineDialog(TermsAndConditionAcceptanceActivity.this));
    }


    /**
     * Reuses the remove-card dialog layout. btn_cancel is relabelled NO and only dismisses the
     * dialog, and btn_confirm is relabelled YES. The dialog is not cancelable, so only these
     * buttons or the close icon dismiss it.
     */
    private void showDeclineDialog(final Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.dialog_remove_card, null);
        builder.setView(convertView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        TextView txtRemoveCard = (TextView) convertView.findViewById(R.id.tv_remove_card);
        txtRemoveCard.setText(activity.getString(R.string.tnc_decline_message));

        Button okButton = (Button) convertView.findViewById(R.id.btn_cancel);
        okButton.setText("NO");
        okButton.setOnClickListener(view -> alertDialog.dismiss());


        Button cancelButton = (Button) convertView.findViewById(R.id.btn_confirm);
        cancelButton.setText("YES");
        // YES flags the session and marks it logged out before logout runs, then finishes this
        // screen.
        cancelButton.setOnClickListener(view -> {
            alertDialog.dismiss();
            session.flagged = true;
            SessionManager.getInstance().loggedOut = true;
            // Cached login data is cleared only when the stored remember-me value is exactly "0".
            // A missing key defaults to "", so the cache is kept.
            if (AppConfig.loginPrefs.getString("BOLT$_REMEMBER_ME", "").equals("0")) {
                // Clear the current login details from cache
                CachePrefs.clearAll(getApplicationContext());
                session.clearSession();
            }
            session.logout(TermsAndConditionAcceptanceActivity.this);
            finish();
        });

        ImageButton btnClose = (ImageButton) convertView.findViewById(R.id.img_close);
        btnClose.setOnClickListener(view -> alertDialog.dismiss());

        alertDialog.show();
    }
}
