/*
 * The second registration screen fetches the user's cards with a SOAP GetUserCardList POST through
 * the shared Volley queue and shows one radio button per card. Submit then opens a plastic-card
 * step or a PIN step, depending on the chosen card's enrollment code. The request reads the
 * session id, user name and cookie from the SessionManager singleton, and parseNetworkResponse
 * stores the reply's cookies back before the listener runs. The listener either handles an error
 * code or fills parallel lists whose indexes match the radio button ids, and the check-change
 * listener copies the chosen entry out of them.
 */
package net.sytavio.bolt.deviceregistration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.Login;
import net.sytavio.bolt.Screen;
import net.sytavio.bolt.SessionBaseActivity;
import net.sytavio.bolt.StringUtils;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeviceRegister1B extends SessionBaseActivity implements Screen {
    /**
     * Reused for the jump to Login on error code 1000 and for the jump to DeviceRegister1A on
     * cancel.
     */
    private Intent loginIntent;

    private Button cancelButton;
    private Button submitButton;

    /**
     * Set in bindViews and used as the context for the network check and for every dialog.
     */
    private Context activityContext;

    /**
     * Rebuilt on each getBody call, so it always carries the current session id and user name.
     */
    private String requestBody;
    private String cardType;
    private String lastFourDigits;
    /**
     * These come from the last return element of the latest reply.
     */
    private String responseCode, errorMessage, errorCode;

    private RadioGroup cardRadioGroup;

    /**
     * These are parallel lists in card order: one PAN and one enrollment code per cardLite, plus
     * the last four characters of each PAN. Index i matches radio button id i.
     */
    public ArrayList<String> panNumbers = new ArrayList<>();
    public ArrayList<String> enrollmentCodes = new ArrayList<>();
    public ArrayList<String> lastFourList = new ArrayList<>();

    SessionManager sessionManager = null;

    @Override
    public void bindViews() {
        activityContext = this;
        cardRadioGroup = findViewById(R.id.radio_grp_cards);
        cancelButton = findViewById(R.id.btn_cancel);
        submitButton = findViewById(R.id.btn_submit);
    }

    @Override
    public void setClickListeners() {
        cancelButton.setOnClickListener(buttonClickListener);
        submitButton.setOnClickListener(buttonClickListener);
    }

    @Override
    public void onBackPressed() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deviceregistration_1b);
        // This must be set before fetchCardList or the radio listener read session fields.
        sessionManager = SessionManager.getInstance();
        // bindViews runs before the network check because it sets activityContext, which both the
        // check and the offline alert use.
        bindViews();
        setClickListeners();

        // When offline, neither the request nor the radio listener is set up, so the alert appears
        // over an empty list.
        if (!AppUtils.isNetworkAvailable(activityContext)) {
            // isDestroyed keeps a dialog from being shown for an activity that has already been
            // torn down.
            if (!isDestroyed()) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), activityContext);
            }
        } else {
            fetchCardList();

            // checkedId is the index given by setId in fetchCardList, so it selects the matching
            // list entries; cardType is what submit reads later.
            cardRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                // find which radio button is selected
                sessionManager.footerText = panNumbers.get(checkedId);
                cardType = enrollmentCodes.get(checkedId);
            });

        }
    }

    private void fetchCardList() {
        // The progress dialog is dismissed in both the response listener and the error listener.
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            AppUtils.logInfo("---GetUserCardList Response---" + response);

            // suspendSession and resumeSession bracket all handling of the reply, including the
            // error branches.
            suspendSession();

            progressDialog.dismiss();
            // The parsed document is kept on the session singleton, and each SessionHeader element
            // in it is passed to parseSessionHeader.
            sessionManager.responseDocument = XmlParser.parseXml(response);
            NodeList nodesOfSessionHeader = sessionManager.responseDocument.getElementsByTagName("SessionHeader");

            for (int i = 0; i < nodesOfSessionHeader.getLength(); i++) {
                Element element = (Element) nodesOfSessionHeader.item(i);
                sessionManager.parseSessionHeader(element);
            }

            NodeList nl = sessionManager.responseDocument.getElementsByTagName("return");

            // If there are several return elements, the values of the last one win.
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                responseCode = XmlParser.getChildText(e, "x_response");
                errorMessage = XmlParser.getChildText(e, "x_error_longmessage");
                errorCode = XmlParser.getChildText(e, "x_error_code");
            }

            // An x_response of "0" takes the error path, where x_error_code picks what happens.
            // Code 4006 shows this class's dialog, whose OK returns to Login. Code 1000 sets
            // flagged, sets sessionState to 1 and goes straight to Login. Any other code shows a
            // plain alert with the long message.
            if (responseCode.equalsIgnoreCase("0")) {
                if (errorCode.equalsIgnoreCase("4006")) {
                    if (!isDestroyed()) {
                        showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, activityContext);
                    }
                } else if (errorCode.equalsIgnoreCase("1000")) {
                    sessionManager.flagged = true;
                    sessionManager.sessionState = 1;
                    loginIntent = new Intent(DeviceRegister1B.this, Login.class);
                    loginIntent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    loginIntent.putExtra("appLaunch", false);
                    startActivity(loginIntent);
                    finish();

                } else {
                    if (!isDestroyed()) {
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, activityContext);
                    }
                }
            } else {

                // cardCount comes from counting "<cardLite" in the raw text, not from the parsed
                // lists. The button loop below indexes lastFourList and enrollmentCodes up to
                // cardCount, so each list must hold at least that many entries.
                sessionManager.cardCount = StringUtils.countOccurrences(response, "<cardLite");

                NodeList nodesOfXDetails = sessionManager.responseDocument.getElementsByTagName("x_details");

                // This is null when no x_details has a cardLite child, and the loop condition then
                // skips card parsing.
                NodeList cardsList = getCardLiteNodes(nodesOfXDetails);

                for (int i = 0; cardsList != null && i < cardsList.getLength() && cardsList.item(i) != null; i++) {
                    if (cardsList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        NodeList childNodes = cardsList.item(i).getChildNodes();

                        // Only element children are read, so whitespace text between tags is
                        // ignored. Each value is taken from the element's first child node, which
                        // is its text.
                        for (int j = 0; j < childNodes.getLength() && childNodes.item(j) != null; j++) {
                            if (childNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                Element element = (Element) childNodes.item(j);

                                if ("x_pan".equals(element.getNodeName())) {
                                    panNumbers.add(childNodes.item(j).getFirstChild().getNodeValue());
                                    lastFourDigits = panNumbers.get(i);
                                    // Keeps the last four characters: a PAN ending in 5678 gives
                                    // "5678", which the button below shows as "x5678".
                                    lastFourDigits = lastFourDigits.substring(lastFourDigits.length() - 4);
                                    lastFourList.add(lastFourDigits);
                                }
                                if ("x_mobile_enrollment_code".equals(element.getNodeName())) {
                                    enrollmentCodes.add(childNodes.item(j).getFirstChild().getNodeValue());
                                }
                            }
                        }
                    }
                }
                // Add a radio button for each card, hiding cards with enrollment code "0"
                for (int i = 0; i < sessionManager.cardCount; i++) {
                    RadioButton radioButton = new RadioButton(this);
                    radioButton.setText("x" + lastFourList.get(i));
                    // The id equals the list index, which the check-change listener relies on;
                    // three cards get ids 0, 1 and 2.
                    radioButton.setId(i);
                    radioButton.setTextColor(ContextCompat.getColor(this, R.color.black));
                    // A hidden button still uses its index, so the ids stay in line with the
                    // lists.
                    if (enrollmentCodes.get(i).equalsIgnoreCase("0")) {
                        radioButton.setVisibility(View.GONE);
                    }
                    cardRadioGroup.addView(radioButton);
                }

            }
            resumeSession();

        },
                error -> {
                    // The error listener shows only the connectivity alert and dismisses the
                    // progress dialog; it does not call resumeSession.
                    if ((error != null)) {
                        if (!isDestroyed()) {
                            AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), activityContext);
                        }
                    }
                    progressDialog.dismiss();
                }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Volley calls this on a worker thread before delivering the reply, so the cookies
                // are stored before the listener runs.
                sessionManager.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie : " + sessionManager.cookieHeader);
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // The session id, user name, app id XML, version string and device XML are joined
                // straight into the envelope text.
                requestBody = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                        "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                        "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                        "xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header><SessionHeader><sessionId>" +
                        sessionManager.getSessionId() +
                        "</sessionId>" +
                        "</SessionHeader>" +
                        "</soapenv:Header><soapenv:Body><urn:GetUserCardList soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<!--Use Application Id--><appid xsi:type=\"urn:GetUserCardListInputAppId\">" +
                        BOLTApplication.getInstance().appIdXml +
                        "</appid>" +
                        "<userdetails xsi:type=\"urn:GetUserCardListInput\">" +
                        "<!--You may enter the following 3 items in any order-->" +
                        "<x_username xsi:type=\"xsd:string\">" + sessionManager.userName + "</x_username>" +
                        "<x_application_version xsi:type=\"xsd:string\">" +
                        getString(R.string.versionNumber) +
                        "</x_application_version>" +

                        BOLTApplication.getInstance().deviceXml +
                        "</userdetails>" +
                        "</urn:GetUserCardList>" +
                        "</soapenv:Body>" +
                        "</soapenv:Envelope>";

                try {
                    AppUtils.logInfo("---GetUserCardList Request---" + requestBody);
                    // Unless it is overridden, getParamsEncoding is Volley's default UTF-8, which
                    // matches the charset sent in Content-Type.
                    return requestBody.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Volley's base getHeaders returns an immutable empty map, which is replaced with
                // a HashMap here.
                Map<String, String> params = super.getHeaders();

                if (params == null || params.equals(Collections.emptyMap())) {
                    params = new HashMap<>();
                }
                Map<String, String> headers;
                headers = new HashMap<>();
                headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers.put("Content-Type", "text/xml; charset=utf-8");
                headers.put("Cookie", sessionManager.getCookie());
                // putAll runs last, so any superclass header with the same name replaces the
                // SOAPAction, Content-Type or Cookie set above.
                headers.putAll(params);

                return headers;
            }
        };

        // Retry settings come from AppUtils, and the request does not start until it is added to
        // the application-wide queue.
        request.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Looks through each x_details element for a direct cardLite child and, when one is found,
     * returns every cardLite under that x_details. A later x_details with cards replaces an
     * earlier list, and null is returned when none has cards. The child-name test ignores case,
     * but getElementsByTagName matches case exactly.
     */
    private NodeList getCardLiteNodes(NodeList nodesOfXDetails) {
        NodeList cardLiteList = null;

        for (int i = 0; i < nodesOfXDetails.getLength(); i++) {
            if (nodesOfXDetails.item(i).getNodeType() == Node.ELEMENT_NODE) {
                NodeList xDetailNodes = nodesOfXDetails.item(i).getChildNodes();
                Element eElement = (Element) nodesOfXDetails.item(i);

                for (int j = 0; j < xDetailNodes.getLength() && xDetailNodes.item(j) != null; j++) {
                    if (xDetailNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
                        Element childElement = (Element) xDetailNodes.item(j);
                        String nodeName = childElement.getNodeName();
                        if (nodeName.equalsIgnoreCase("cardLite")) {
                            cardLiteList = eElement.getElementsByTagName("cardLite");
                        }
                        if (nodeName.equalsIgnoreCase("achAccounts")) {
                            eElement.getElementsByTagName("achAccounts");
                        }
                    }
                }
            }
        }
        return cardLiteList;
    }

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_cancel:
                    // Starts a new DeviceRegister1A without finishing this screen.
                    loginIntent = new Intent(DeviceRegister1B.this, DeviceRegister1A.class);
                    startActivity(loginIntent);
                    break;
                case R.id.btn_submit:
                    // A value of -1 means no button is checked, which includes the case where no
                    // cards were loaded.
                    if (cardRadioGroup.getCheckedRadioButtonId() == -1) {
                        if (!isDestroyed()) {
                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "Please select a card to complete device registration.", activityContext);
                        }
                    } else {
                        // Enrollment code "2" leads to the plastic-card step, and any other code
                        // leads to the PIN step.
                        if (cardType.equalsIgnoreCase("2")) {
                            Intent intent = new Intent(DeviceRegister1B.this, net.sytavio.bolt.deviceregistration.DeviceRegister2APlastic.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(DeviceRegister1B.this, DeviceRegister2BPin.class);
                            startActivity(intent);
                        }
                    }
                    break;
            }

        }
    };

    // Show @Alerts
    private void showAlertDialog(String msg, String message, Context activityContext) {
        // Builds a dialog from dialog_simple_alert that can't be cancelled, so its OK button is
        // the only way out. OK dismisses the dialog, returns to Login with CLEAR_TOP and finishes
        // this screen. It is used for error code 4006.
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        LayoutInflater alertInflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View reportFraudDialogView = alertInflater.inflate(R.layout.dialog_simple_alert, null);
        builder.setView(reportFraudDialogView);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        TextView title = reportFraudDialogView.findViewById(R.id.tv_title);
        TextView description = reportFraudDialogView.findViewById(R.id.tv_description);
        Button okButton = reportFraudDialogView.findViewById(R.id.btn_ok);

        title.setText(msg);
        description.setText(message);
        final AlertDialog finalDialog = dialog;
        okButton.setOnClickListener(view -> {
            finalDialog.dismiss();
            Intent intent = new Intent(DeviceRegister1B.this, Login.class);
            intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("appLaunch", false);
            startActivity(intent);
            finish();
        });
        dialog.show();
    }
}
