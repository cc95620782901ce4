/*
 * Edits one card's high-dollar transaction alert: the threshold amount, which channels (primary
 * email, secondary email, SMS callback number) get it, and an optional block amount. onCreateView
 * reads the card details from the arguments, binds the views, loads the CardAlerts stored as JSON
 * in shared preferences into session.cardAlerts and fills the form; when blocking is allowed it
 * also fetches the block criteria with a SOAP GetCabCriteria call. The switch listener keeps
 * cardAlertSettings and blockSettings in step with the switches. Submit validates the form and
 * writes it into session.cardAlerts, then either saves it and moves to OTP confirmation (SMS
 * chosen but not verified) or posts UpdateCardAlerts. After a successful alert update,
 * submitAlertSettings posts UpdateCabCriteria only when the block settings differ from what
 * restoreBlockAmount recorded.
 */
package net.sytavio.bolt.alerts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.CriteriaXmlParser;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.alerts2.AlertRecipient;
import net.sytavio.bolt.alerts2.BlockState;
import net.sytavio.bolt.alerts2.CabCriteria;
import net.sytavio.bolt.alerts2.CardAlerts;
import net.sytavio.bolt.alerts2.SmsEnrollmentStatus;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

public class TransactionAmountFragment extends SessionFragment {

    private EditText alertAmountField;
    private EditText primaryEmailField;
    private EditText secondaryEmailField;
    private EditText callbackNumberField;
    private EditText blockAmountField;
    private SwitchCompat primaryEmailSwitch;
    private SwitchCompat secondaryEmailSwitch;
    private SwitchCompat callbackNumberSwitch;
    private SwitchCompat blockAmountSwitch;
    private Button cancelButton;
    private Button submitButton;
    /**
     * True while the one-time secondary-email warning is still due. bindListeners sets it and the
     * first focus on the secondary email field clears it.
     */
    private boolean secondaryEmailWarningShown;
    /**
     * Kept from getArguments so populateFields can check the PassFrom key.
     */
    private Bundle arguments;
    /**
     * Card details from the arguments. This screen only passes them on unchanged to
     * AlertsBlocksFragment or MobileOtpConfirmFragment.
     */
    private String aggregatorId;
    private String cardNumber;
    private String accountName;
    private String cardExpiration;
    private String availableBalance;
    private String ledgerBalance;
    private String blockStatus;
    private String p2pStatus;
    private String mobileEnrollmentCode;
    /**
     * Block criteria from the GetCabCriteria response. It stays null until that response is
     * parsed, so the switch listener checks for null before using it. getHighDollar20 holds the
     * block amount as a string.
     */
    private CabCriteria blockSettings;
    /**
     * Request bodies and response codes are kept in fields because the Volley callbacks are
     * anonymous classes that assign them.
     */
    private String cardAlertsRequest;
    private String alertsResponseCode;
    private String alertErrorMessage;
    private String cabUpdateRequest;
    private String cabUpdateResponseCode;
    private String errorCode;
    private String cabCriteriaRequest;
    private String cabResponseCode;
    private String cabErrorMessage;

    /**
     * Selection returned by getCardAlertSettings. The switch listener writes channel flags into it
     * and isVerificationPending reads its SMS flag.
     */
    private CardAlerts.AlertSelection cardAlertSettings = null;

    /**
     * Holds "-2" until restoreBlockAmount finds a stored block amount. hasBlockSettingsChanged
     * compares blockSettings against this value to decide whether a CAB update is needed.
     */
    private String savedBlockAmount = "-2";
    /**
     * Stays false unless restoreBlockAmount found a stored block amount. Compared with the switch
     * state in hasBlockSettingsChanged.
     */
    private boolean blockAmountEnabled;

    /**
     * Assigned in onCreateView before bindViews, which already writes session.cardAlerts.
     */
    SessionManager session = null;

    /**
     * Puts the context straight into the inherited field. Every navigation and dialog in this
     * class uses that field.
     */
    public static TransactionAmountFragment newInstance(Context context) {
        TransactionAmountFragment fragment = new TransactionAmountFragment();
        fragment.context = context;

        return fragment;
    }

    public TransactionAmountFragment() {
    }

    /**
     * Handles both buttons. Cancel returns to AlertsBlocksFragment with the same card arguments.
     * Submit runs its checks in a fixed order and can return early at any of them.
     */
    private final View.OnClickListener actionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            SessionFragment fragment = null;

            // fragment is set only on cancel and on the OTP path. The direct update path leaves it
            // null, so this screen stays up until a response dialog appears.
            switch (view.getId()) {

                case R.id.btn_cancel:
                    hideKeyboard(view);
                    fragment = AlertsBlocksFragment.newInstance(context);


                    //pass data to next fragment
                    Bundle argsCancel = new Bundle();
                    argsCancel.putString("AggregatorId", aggregatorId);
                    argsCancel.putString("CardNumber", cardNumber);
                    argsCancel.putString("AccountName", accountName);
                    argsCancel.putString("CardExpiration", cardExpiration);
                    argsCancel.putString("AvailableBalance", availableBalance);
                    argsCancel.putString("LedgerBalance", ledgerBalance);
                    argsCancel.putString("BlockStatus", blockStatus);
                    argsCancel.putString("P2P", p2pStatus);
                    argsCancel.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                    fragment.setArguments(argsCancel);

                    break;

                case R.id.btn_submit:

                    hideKeyboard(view);
                    // check if has internet connection
                    if (!AppUtils.isNetworkAvailable(context)) {
                        if (isAdded())
                            AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                                    getString(R.string.internet_message), getContext());
                        return;
                    }


                    // When both rules fail, the blocking-without-alerts check runs first, so only
                    // its message is shown.
                    if (isBlockingWithoutAlerts() || isBlockAmountBelowMinimum()) {

                        if (isBlockingWithoutAlerts()) {
                            if (isAdded())
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                                        "To enable blocking, you must enable alerting", context);
                            return;
                        }
                        if (isBlockAmountBelowMinimum()) {
                            if (isAdded())
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                                        "To enable blocking, you must enter at least $1", context);

                            return;
                        }
                    }


                    // The threshold changes only when the field is non-empty and all digits. For
                    // example "250" becomes 250, while "25.5" or "" leave the stored amount as it
                    // was.
                    if (!TextUtils.isEmpty(alertAmountField.getText())) {

                        if (TextUtils.isDigitsOnly(alertAmountField.getText())) {

                            int hdtAlertAmount = Integer.parseInt(String.valueOf(alertAmountField.getText()));

                            session.cardAlerts.setHighDollarThresholdAmount(hdtAlertAmount);

                        }

                    }

                    if ((hasSecondaryEmailChanged())) {
                        if (isSecondaryEmailValid()) {
                            String secondaryEmail = secondaryEmailField.getText().toString();
                            session.cardAlerts.setSecondaryEmail(secondaryEmail);
                        } else {
                            if (isAdded())
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                                        "Secondary email is not a valid email", context);
                        }

                    }

                    // An empty secondary email turns off secondary delivery on all five alert
                    // types, not only the high-dollar one.
                    if (TextUtils.isEmpty(secondaryEmailField.getText().toString())) {
                        session.cardAlerts.getHighDollarAlert().setSecondaryCardAlertsEmail(false);
                        session.cardAlerts.getInternationalAlert().setSecondaryCardAlertsEmail(false);
                        session.cardAlerts.getInternetAlert().setSecondaryCardAlertsEmail(false);
                        session.cardAlerts.getSystemAlert().setSecondaryCardAlertsEmail(false);
                        session.cardAlerts.getFraudAlert().setSecondaryCardAlertsEmail(false);
                    }

                    // Only continue with a valid secondary email
                    if (isSecondaryEmailValid()) {

                        // Update cardalerts settings
                        if (isVerificationPending()) {

                            // Saved before the fragment switch so the pending settings are kept in
                            // preferences when this screen is replaced.
                            saveCardAlerts(session.cardAlerts, context);

                            // Proceed to confirmation request and then issue
                            // update
                            fragment = MobileOtpConfirmFragment.newInstance(context);
                            Bundle args = new Bundle();
                            args.putString("AggregatorId", aggregatorId);
                            args.putString("CardNumber", cardNumber);
                            args.putString("AccountName", accountName);
                            args.putString("CardExpiration", cardExpiration);
                            args.putString("AvailableBalance", availableBalance);
                            args.putString("LedgerBalance", ledgerBalance);
                            args.putString("BlockStatus", blockStatus);
                            args.putString("P2P", p2pStatus);
                            args.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                            args.putString("PassFrom", "TransactionAmount");
                            fragment.setArguments(args);

                        } else {
                            // No verification needed: the update is sent now, and on success the
                            // block criteria step follows.
                            updateCardAlerts();

                        }
                    }

                    break;

                default:
                    break;

            }

            // If any fragment selected then change
            if (null != fragment) {
                FragmentTransaction
                        ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.commit();
            }

        }
    };

    /**
     * Posts UpdateCardAlerts built from session.cardAlerts. An x_response of "0" marks failure:
     * error code "1000" logs the session out, and any other code shows the server's long message.
     * Any other x_response continues to submitAlertSettings with the current blockSettings.
     */
    private void updateCardAlerts() {

        progressDialog.show();

        Request<String> postRequest = new StringRequest(Request.Method.POST,
                ApiUrls.wsdlUrl, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {

                AppUtils.logInfo("--update card alerts - response --");
                // suspendSession and resumeSession bracket the whole response handling. Error
                // paths that return early from later methods still reach resumeSession here.
                suspendSession();
                progressDialog.dismiss();

                session.responseDocument = XmlParser.parseXml(response);
                // Every SessionHeader element is passed to the session so it can take in the
                // returned session data.
                NodeList nodeListHeader = session.responseDocument.getElementsByTagName("SessionHeader");
                for (int i = 0; i < nodeListHeader.getLength(); i++) {
                    Element headerElement = (Element) nodeListHeader.item(i);
                    session.parseSessionHeader(headerElement);
                }

                NodeList nodeListReturn = session.responseDocument.getElementsByTagName("return");
                // If several return elements exist, the last one's values are kept.
                for (int i = 0; i < nodeListReturn.getLength(); i++) {
                    Element returnElement = (Element) nodeListReturn.item(i);
                    alertsResponseCode = XmlParser.getChildText(returnElement, "x_response");
                    alertErrorMessage = XmlParser.getChildText(returnElement, "x_error_longmessage");
                    errorCode = XmlParser.getChildText(returnElement, "x_error_code");

                }

                if (alertsResponseCode.equalsIgnoreCase("0")) {

                    if (errorCode.equalsIgnoreCase("1000")) {
                        session.logout(context);

                    } else {
                        if (isAdded())
                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                                    alertErrorMessage, context);
                    }

                } else {
                    // Alert settings were accepted; submitAlertSettings decides between reporting
                    // success and sending a CAB update.
                    submitAlertSettings(blockSettings);
                }

                resumeSession();
            }

        }, new com.android.volley.Response.ErrorListener() {
            // Only a non-null error shows the connection dialog, but the progress dialog is
            // dismissed in every case.
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (isAdded())
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                                getString(R.string.internet_message), context);
                }
                progressDialog.dismiss();
            }
        }) {


            // Volley calls this on its network thread before delivery. It stores the cookies from
            // all response headers so the next request's Cookie header carries them.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);

            }


            @Override
            public byte[] getBody() {

                // Built when Volley asks for the body, so it uses the session id and card alert
                // values current at send time. Here the session id sits directly in the SOAP
                // header, while both CAB requests wrap it in SessionHeader.
                cardAlertsRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
                        " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"" +
                        " xmlns:urn=\"urn:ShazamMobileAPI\">\n" +
                        "<soapenv:Header><sessionId>" + session.getSessionId() + "</sessionId></soapenv:Header>" +
                        "<soapenv:Body><urn:UpdateCardAlerts soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<!--Use Application Id--><appid xsi:type=\"urn:UpdateCardAlertsInputAppId\">" + BOLTApplication.getInstance().appIdXml +
                        "</appid>" +
                        "<card xsi:type=\"urn:UpdateCardAlertsInput\"><!--You may enter the following 5 items in any order-->" +
                        "<userName xsi:type=\"xsd:string\">" + session.userName + "</userName>" +
                        "<pan xsi:type=\"xsd:string\">" + session.pan + "</pan>" +
                        session.cardAlerts.toString() + "<mobileOTP xsi:type=\"xsd:int\"></mobileOTP>" +
                        BOLTApplication.getInstance().deviceXml +
                        "</card>" +
                        "</urn:UpdateCardAlerts>" +
                        "</soapenv:Body></soapenv:Envelope>";

                try {

                    AppUtils.logInfo("--update card alerts - request --");

                    // getParamsEncoding defaults to UTF-8 in Volley, which matches the charset in
                    // the Content-Type header.
                    return cardAlertsRequest.getBytes(getParamsEncoding());

                } catch (UnsupportedEncodingException unSupportEx) {

                    return Objects.requireNonNull(unSupportEx.getMessage()).getBytes();
                }
            }


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = super.getHeaders();
                if (headers == null
                        || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<String, String>();
                }

                Map<String, String> headers1 = new HashMap<>();
                headers1.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers1.put("Content-Type", "text/xml; charset=utf-8");
                headers1.put("Cookie", session.getCookie());
                headers1.putAll(headers);
                return headers1;
            }

        };

        postRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Posts GetCabCriteria for the current card. It reads the response twice: as a DOM for the
     * session header and codes, and with CriteriaXmlParser, which returns either a CabCriteria or
     * an Exception. On a non-failure code it stores the criteria, binds listeners again and shows
     * the saved block amount.
     */
    private void getCabCriteria() {

        progressDialog.show();

        Request<String> postRequest = new StringRequest(Request.Method.POST,
                ApiUrls.wsdlUrl, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {

                AppUtils.logInfo("--get cab - response --");
                suspendSession();
                progressDialog.dismiss();

                session.responseDocument = XmlParser.parseXml(response);
                NodeList nodeListHeader = session.responseDocument.getElementsByTagName("SessionHeader");
                for (int i = 0; i < nodeListHeader.getLength(); i++) {
                    Element headerElement = (Element) nodeListHeader.item(i);
                    session.parseSessionHeader(headerElement);
                }

                NodeList nodeListReturn = session.responseDocument.getElementsByTagName("return");
                for (int i = 0; i < nodeListReturn.getLength(); i++) {
                    Element returnElement = (Element) nodeListReturn.item(i);

                    cabResponseCode = XmlParser.getChildText(returnElement, "x_response");

                }

                // The DOM lookups below call item(0) without checking. A response without
                // x_response, x_error_code or x_error_longmessage throws NullPointerException,
                // which the handler at the end turns into the block-status error dialog.
                try {

                    CriteriaXmlParser criteriaXmlParser = new CriteriaXmlParser(response);
                    Object result = criteriaXmlParser.parseCriteria();

                    // Error Check
                    if (session.responseDocument.getElementsByTagName("x_error") != null) {
                        // Replaces the code found in the return loop with the text of the first
                        // x_response node in the document.
                        cabResponseCode = session.responseDocument.getElementsByTagName("x_response").item(0).getFirstChild().getNodeValue();
                    }

                    // "0" is failure. Error "1000" flags the session and sets sessionState to 1
                    // before logging out, which the alert update paths do not do.
                    if ("0".equalsIgnoreCase(cabResponseCode)) {

                        errorCode = session.responseDocument.getElementsByTagName("x_error_code").item(0).getFirstChild().getNodeValue();
                        cabErrorMessage = session.responseDocument.getElementsByTagName("x_error_longmessage").item(0).getFirstChild().getNodeValue();
                        if ("1000".equalsIgnoreCase(errorCode)) {
                            session.flagged = true;
                            session.sessionState = 1;
                            session.logout(context);
                        } else {
                            if (isAdded())
                                AppUtils.showAlertDialog("Error", cabErrorMessage, context);
                        }

                    } else {

                        if (result instanceof CabCriteria) {

                            CabCriteria cab
                                    = (CabCriteria) result;
                            blockSettings = cab;

                        } else if (result instanceof Exception) {

                            if (nodeListHeader != null) {
                                cabResponseCode = session.responseDocument.getElementsByTagName("x_response").item(0).getFirstChild().getNodeValue();
                            }

                            if ("0".equalsIgnoreCase(cabResponseCode)) {
                                errorCode = session.responseDocument.getElementsByTagName("x_error_code").item(0).getFirstChild().getNodeValue();
                                cabErrorMessage = session.responseDocument.getElementsByTagName("x_error_longmessage").item(0).getFirstChild().getNodeValue();
                                if ("1000".equalsIgnoreCase(errorCode)) {
                                    session.flagged = true;
                                    session.sessionState = 1;
                                    session.logout(context);
                                } else {
                                    if (isAdded())
                                        AppUtils.showAlertDialog("Error", cabErrorMessage, context);
                                }
                            }

                        }

                        // Reached after any non-"0" response. bindListeners runs again,
                        // re-registering the same listeners and re-arming the secondary-email
                        // warning. If the parse gave no CabCriteria, blockSettings may still be
                        // null, and restoreBlockAmount then ends in the NullPointerException
                        // handler below.
                        bindListeners();
                        restoreBlockAmount();

                    }


                } catch (XmlPullParserException | IOException e) {

                    e.printStackTrace();
                } catch (NullPointerException nullEx) {
                    if (isAdded())
                        AppUtils.showAlertDialog("Error", "Unable to get card block status", context);
                }


                resumeSession();

            }

        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (isAdded())
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                                getString(R.string.internet_message), context);
                }
                progressDialog.dismiss();
            }
        }) {


            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);

            }


            @Override
            public byte[] getBody() {

                // Same envelope layout as the update call but with no criteria body: only the user
                // name, PAN and device data identify the card.
                cabCriteriaRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
                        " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"" +
                        " xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header><SessionHeader><sessionId>" + session.getSessionId() + "</sessionId></SessionHeader></soapenv:Header>" +
                        "<soapenv:Body><urn:GetCabCriteria soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<!--Use Application Id--><appid xsi:type=\"urn:GetCabCriteriaInputAppId\">" + BOLTApplication.getInstance().appIdXml + "</appid>" +
                        "<card xsi:type=\"urn:GetCabCriteriaInput\"><userName xsi:type=\"xsd:string\">" + session.userName + "</userName>" +
                        "<pan xsi:type=\"xsd:string\">" + session.pan + "</pan>" +
                        BOLTApplication.getInstance().deviceXml +
                        "</card></urn:GetCabCriteria></soapenv:Body></soapenv:Envelope>";

                try {

                    AppUtils.logInfo("--get cab - request --");

                    return cabCriteriaRequest.getBytes(getParamsEncoding());

                } catch (UnsupportedEncodingException unSupportEx) {

                    return Objects.requireNonNull(unSupportEx.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = super.getHeaders();
                if (headers == null
                        || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }

                Map<String, String> headers1 = new HashMap<>();
                headers1.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers1.put("Content-Type", "text/xml; charset=utf-8");
                headers1.put("Cookie", session.getCookie());
                headers1.putAll(headers);
                return headers1;
            }

        };

        postRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(postRequest);

    }

    /**
     * Compared without case. If no secondary email is stored, equalsIgnoreCase(null) is false, so
     * any text, even empty, counts as changed.
     */
    private boolean hasSecondaryEmailChanged() {
        return !secondaryEmailField.getText().toString().
                equalsIgnoreCase(session.cardAlerts.getSecondaryEmail());
    }

    /**
     * Empty counts as valid so the user can clear the secondary email. Anything else must match
     * Android's email pattern.
     */
    private boolean isSecondaryEmailValid() {
        return TextUtils.isEmpty(secondaryEmailField.getText().toString()) ||
                Patterns.EMAIL_ADDRESS.matcher(secondaryEmailField.getText().toString()).matches();
    }

    /**
     * Used when the block switch turns on, to decide whether primary email must be switched on for
     * it.
     */
    private boolean hasAnyAlertEnabled() {
        return primaryEmailSwitch.isChecked() || secondaryEmailSwitch.isChecked() || callbackNumberSwitch.isChecked();
    }

    /**
     * cardAlertSettings holds the high-dollar alert selection (see getCardAlertSettings).
     */
    private boolean isVerificationPending() {
        // Checked on submit before any network call; true sends the user to OTP confirmation
        // instead of posting the update.
        return cardAlertSettings.getSms() && session.cardAlerts.getSmsEnrolled() != SmsEnrollmentStatus.VERIFIED;
    }

    /**
     * Runs after bindListeners, so every setText and setChecked below also goes through the text
     * watcher and switchListener. A switch that changes state writes its value back into
     * cardAlertSettings.
     */
    private void populateFields() {

        // Reloads the stored alerts and selection that bindViews already loaded, so the form shows
        // the preference values.
        session.cardAlerts = loadCardAlerts(context);

        cardAlertSettings = getCardAlertSettings(session.cardAlerts);

        // No primary email: the field shows the "none" string and the switch is disabled, though
        // its checked state is still set at the end.
        if (!TextUtils.isEmpty(session.cardAlerts.getPrimaryEmail())) {

            primaryEmailField.setText(session.cardAlerts.getPrimaryEmail());
            primaryEmailSwitch.setChecked(cardAlertSettings.getPrimaryCardAlertsEmail());

        } else {

            primaryEmailField.setText(getString(R.string.string_none));
            primaryEmailSwitch.setEnabled(false);

        }

        if (!TextUtils.isEmpty(session.cardAlerts.getSecondaryEmail())) {
            secondaryEmailField.setText(session.cardAlerts.getSecondaryEmail());
            secondaryEmailSwitch.setChecked(cardAlertSettings.getSecondaryCardAlertsEmail());
            secondaryEmailSwitch.setEnabled(true);

        } else {

            // With no secondary email the text is cleared; the watcher then unchecks and disables
            // the switch, and switchListener writes false into the selection.
            secondaryEmailSwitch.setChecked(cardAlertSettings.getSecondaryCardAlertsEmail());
            secondaryEmailField.setText("");
            secondaryEmailField.setHint("Secondary Email");
            secondaryEmailSwitch.setEnabled(false);

        }

        if (!TextUtils.isEmpty(session.cardAlerts.getMobileNumber())) {

            // Shown in formatted form; only the switch state is saved back, never this text.
            callbackNumberField.setText(PhoneNumberUtils.formatNumber(session.cardAlerts.getMobileNumber()));
            callbackNumberSwitch.setChecked(cardAlertSettings.getSms());

        } else {

            callbackNumberField.setText(getString(R.string.string_none));

        }

        // Re-applies all three switch states after the branches, from whatever the selection holds
        // now.
        primaryEmailSwitch.setChecked(cardAlertSettings.getPrimaryCardAlertsEmail());
        secondaryEmailSwitch.setChecked(cardAlertSettings.getSecondaryCardAlertsEmail());
        callbackNumberSwitch.setChecked(cardAlertSettings.getSms());

        arguments = getArguments();

        // Coming back from OTP confirmation turns SMS off. Through switchListener this also clears
        // SMS in cardAlertSettings.
        if (arguments != null && arguments.getString("PassFrom") != null
                && Objects.equals(arguments.getString("PassFrom"), "MobileOTPConfirm")) {

            callbackNumberSwitch.setChecked(false);
        }
        // With no known block status, the block controls keep their layout state and no criteria
        // are fetched. Excluded PANs and NOT_ALLOWED disable them; otherwise the criteria request
        // starts.
        if (session.cardBlockStatus != null) {
            if (session.panExcluded || session.cardBlockStatus.equalsIgnoreCase(BlockState.NOT_ALLOWED.name())) {
                blockAmountSwitch.setEnabled(false);
                blockAmountField.setEnabled(false);
            } else {
                blockAmountSwitch.setEnabled(true);
                blockAmountField.setEnabled(true);
                getCabCriteria();
            }
        }
    }

    /**
     * Called from onCreateView and again after the criteria arrive. Registering the same listeners
     * twice replaces the click and switch listeners, but addTextChangedListener adds a second text
     * watcher.
     */
    private void bindListeners() {

        submitButton.setOnClickListener(actionListener);
        cancelButton.setOnClickListener(actionListener);

        primaryEmailSwitch.setOnCheckedChangeListener(switchListener);
        secondaryEmailSwitch.setOnCheckedChangeListener(switchListener);
        callbackNumberSwitch.setOnCheckedChangeListener(switchListener);
        blockAmountSwitch.setOnCheckedChangeListener(switchListener);

        // Re-armed on every call, so the warning can show again after the criteria response.
        secondaryEmailWarningShown = true;

        secondaryEmailField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                // Warns only on the first focus after arming, not on every focus change.
                if (hasFocus && secondaryEmailWarningShown) {
                    secondaryEmailWarningShown = false;
                    if (isAdded())
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                                "You are modifying this card\u2019s secondary email address. Modifying this secondary email address will affect all alerts for this card.",
                                context);
                }

            }
        });

        secondaryEmailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text disables the secondary switch and turns it off, so secondary delivery
                // cannot be on without an address. Any text enables it again but leaves it
                // unchecked.
                if (s != null && TextUtils.isEmpty(String.valueOf(s))) {
                    secondaryEmailSwitch.setChecked(false);
                    secondaryEmailSwitch.setEnabled(false);
                } else {
                    secondaryEmailSwitch.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }


    /**
     * The three channel switches write their flag into cardAlertSettings. The block switch updates
     * the amount field and blockSettings. After any switch turns off, blocking is forced off if no
     * other channel is still on.
     */
    private final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            switch (buttonView.getId()) {

                case R.id.sw_alert_primary_email:

                    cardAlertSettings.setPrimaryCardAlertsEmail(isChecked);

                    break;

                case R.id.sw_alert_secondary_email:

                    cardAlertSettings.setSecondaryCardAlertsEmail(isChecked);

                    break;

                case R.id.sw_alert_callback_number:

                    cardAlertSettings.setSms(isChecked);

                    break;

                case R.id.sw_block_amount:


                    if (isChecked) {

                        // Turning blocking on with no channel on checks primary email. That
                        // setChecked re-enters this listener and sets the primary flag too.
                        if (!hasAnyAlertEnabled()) {
                            primaryEmailSwitch.setChecked(true);
                        }

                    }

                    blockAmountField.setEnabled(isChecked);

                    // Before the criteria arrive only the field's enabled state changes; no block
                    // values are recorded.
                    if (blockSettings == null) {
                        break;
                    }

                    if (isChecked) {

                        // A saved amount other than "0" or "-1" is put back into the field;
                        // otherwise the field keeps its text. The field text then becomes the
                        // block amount with the card holder as user type.
                        if (blockSettings.getHighDollar20() != null && !blockSettings.getHighDollar20().trim().equals("0")
                                && !blockSettings.getHighDollar20().trim().equals("-1")) {
                            blockAmountField.setText(blockSettings.getHighDollar20());
                        } else if (blockAmountField.getText().toString() == null) {
                            blockAmountField.setText(getString(R.string.str_amount_100));
                        }

                        blockSettings.setHighDollar20(blockAmountField.getText().toString());
                        blockSettings.setUserType20(AlertRecipient.CARD_HOLDER.getvalue());

                    } else {
                        // "0" is the value both this listener and setBlockAmount use for no block.
                        blockSettings.setHighDollar20("0");
                    }

                    break;
            }

            // hasAlertEnabled looks at the other two channels. Example: primary and SMS on with
            // blocking on; turning SMS off keeps blocking because primary is on; turning primary
            // off then leaves none, so blocking is turned off. For the block switch itself it
            // returns false, and the setChecked(false) changes nothing.
            if (!isChecked && !hasAlertEnabled(buttonView.getId())) {
                blockAmountSwitch.setChecked(false);
            }

        }
    };

    /**
     * An empty value, "0" or "-1" all mean no block. Only a real amount is recorded in the fields
     * that hasBlockSettingsChanged compares against.
     */
    private void restoreBlockAmount() {

        // The local savedBlockAmount hides the field of the same name; the field is written only
        // through this at the end. Example: "150" turns the switch on, shows 150 and records
        // "150"; "-1" leaves blocking off.
        String savedBlockAmount = TextUtils.isEmpty(blockSettings.getHighDollar20()) ? null : blockSettings.getHighDollar20();
        if (savedBlockAmount == null || savedBlockAmount.trim().equals("0") || savedBlockAmount.trim().equals("-1")) {

            blockAmountEnabled = false;
            // The block switch listener is already bound, so this setChecked runs its off branch
            // too and writes "0" into blockSettings.
            blockAmountSwitch.setChecked(false);
            blockAmountField.setEnabled(false);

            // The default amount is put in only when the field is empty, so turning the switch on
            // later starts from it.
            if (blockAmountField.getText().toString().equals("")) {
                blockAmountField.setText(getString(R.string.str_amount_100));
            }

        } else {

            // Runs the switch listener's on branch, which copies the saved amount into the field
            // before the setText below sets the same value.
            blockAmountSwitch.setChecked(true);
            blockAmountField.setEnabled(true);
            blockAmountEnabled = true;
            this.savedBlockAmount = savedBlockAmount;
            blockAmountField.setText(savedBlockAmount);
        }

    }

    /**
     * Reads one string from the shared alert preferences file (mode 0 is private). A missing key
     * or any read error, such as a non-string value under the key, gives "".
     */
    private String getAlertsPref(String key, Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "BOLT$_ALERTS_BLOCKS", 0);

        String alertPref = "";
        try {

            if (sp != null) {
                alertPref = sp.getString(key, "");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return alertPref;
    }

    /**
     * Returns the high-dollar alert. Enables the amount field only when the enabled-alerts
     * preference contains the transaction-over title. Otherwise the field stays disabled.
     */
    private CardAlerts.AlertSelection getCardAlertSettings(CardAlerts alerts) {

        String enabledAlerts = getAlertsPref(getString(R.string.sp_key_title), context);

        // Disabled first, so the amount field stays read-only unless the enabled-alerts string
        // mentions this alert.
        alertAmountField.setEnabled(false);

        CardAlerts.AlertSelection alertSettings = alerts.getHighDollarAlert();
        // A plain substring test on the stored preference string.
        if (enabledAlerts.contains(getString(R.string.transactionovertitle))) {
            alertSettings = alerts.getHighDollarAlert();
            alertAmountField.setEnabled(true);
            alertAmountField.setText(String.valueOf(alerts.getHighDollarThresholdAmount()));
        }


        return alertSettings;

    }

    /**
     * Unlike AppUtils.showAlertDialog, this dialog cannot be cancelled, and its OK button returns
     * to AlertsBlocksFragment. It is called only to report a successful save.
     */
    private void showAlertDialog(String title, String message, Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_simple_alert, null);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);

        TextView tvTitle = dialogView.findViewById(R.id.tv_title);
        tvTitle.setText(title);

        TextView tvMessage = dialogView.findViewById(R.id.tv_description);
        tvMessage.setText(message);

        Button btnOK = dialogView.findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                // The fragment's own context is used, not the dialog's context parameter.
                AlertsBlocksFragment fragment = AlertsBlocksFragment.newInstance(TransactionAmountFragment.this.context);

                //pass data to next fragment
                Bundle args = new Bundle();
                args.putString("AggregatorId", aggregatorId);
                args.putString("CardNumber", cardNumber);
                args.putString("AccountName", accountName);
                args.putString("CardExpiration", cardExpiration);
                args.putString("AvailableBalance", availableBalance);
                args.putString("LedgerBalance", ledgerBalance);
                args.putString("BlockStatus", blockStatus);
                args.putString("P2P", p2pStatus);
                args.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                fragment.setArguments(args);

                FragmentTransaction
                        ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.commit();
            }
        });

        alertDialog.show();
    }

    /**
     * Posts UpdateCabCriteria with the criteria serialized by cab.toString(). Failure is handled
     * like the alert update: "1000" logs out, any other error shows its message. Success shows the
     * success dialog that navigates back.
     */
    private void updateCabCriteria(CabCriteria cab) {

        progressDialog.show();

        Request<String> postRequest = new StringRequest(Request.Method.POST,
                ApiUrls.wsdlUrl, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {

                AppUtils.logInfo("--update CAB -- response --");
                suspendSession();
                progressDialog.dismiss();

                session.responseDocument = XmlParser.parseXml(response);
                NodeList nodeListHeader = session.responseDocument.getElementsByTagName("SessionHeader");
                for (int i = 0; i < nodeListHeader.getLength(); i++) {
                    Element headerElement = (Element) nodeListHeader.item(i);
                    session.parseSessionHeader(headerElement);
                }

                NodeList nodeListReturn = session.responseDocument.getElementsByTagName("return");
                for (int i = 0; i < nodeListReturn.getLength(); i++) {
                    Element returnElement = (Element) nodeListReturn.item(i);
                    // The long message goes into alertErrorMessage, the field the alert update
                    // also uses, and not into cabErrorMessage.
                    cabUpdateResponseCode = XmlParser.getChildText(returnElement, "x_response");
                    alertErrorMessage = XmlParser.getChildText(returnElement, "x_error_longmessage");
                    errorCode = XmlParser.getChildText(returnElement, "x_error_code");
                }

                if (cabUpdateResponseCode.equalsIgnoreCase("0")) {

                    if (errorCode.equalsIgnoreCase("1000")) {
                        session.logout(context);

                    } else {
                        if (isAdded())
                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                                    alertErrorMessage, context);
                    }

                } else {
                    if (isAdded())
                        showAlertDialog(getString(R.string.dialog_title_success),
                                getString(R.string.dialog_message_alert_settings_success), context);
                }

                resumeSession();
            }

        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (isAdded())
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                                getString(R.string.internet_message), context);
                }
                progressDialog.dismiss();
            }
        }) {


            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);

            }


            @Override
            public byte[] getBody() {

                // userName and pan also carry an xs:type attribute that the other two envelopes do
                // not send.
                cabUpdateRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
                        " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"" +
                        " xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header><SessionHeader><sessionId>" + session.getSessionId() + "</sessionId></SessionHeader></soapenv:Header>" +
                        "<soapenv:Body><urn:UpdateCabCriteria soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<!--Use Application Id--><appid xsi:type=\"urn:UpdateCabCriteriaInputAppId\">" + BOLTApplication.getInstance().appIdXml + "</appid>" +
                        "<card xsi:type=\"urn:UpdateCabCriteriaInput\"><userName xsi:type=\"xsd:string\" xs:type=\"type:string\">" + session.userName + "</userName>" +
                        "<pan xsi:type=\"xsd:string\" xs:type=\"type:string\">" + session.pan + "</pan>" +
                        cab.toString() + BOLTApplication.getInstance().deviceXml +
                        "</card></urn:UpdateCabCriteria></soapenv:Body></soapenv:Envelope>";

                try {

                    AppUtils.logInfo("--update CAB -- request --");

                    return cabUpdateRequest.getBytes(getParamsEncoding());

                } catch (UnsupportedEncodingException unSupportEx) {

                    return Objects.requireNonNull(unSupportEx.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = super.getHeaders();
                if (headers == null
                        || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }

                Map<String, String> headers1 = new HashMap<>();
                headers1.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers1.put("Content-Type", "text/xml; charset=utf-8");
                headers1.put("Cookie", session.getCookie());
                headers1.putAll(headers);
                return headers1;
            }
        };

        postRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Stores the whole CardAlerts as Gson JSON under "cardalerts" in the shared preferences file
     * that loadCardAlerts reads. commit is synchronous, so the value is on disk before the submit
     * handler replaces this fragment.
     */
    @SuppressLint("ApplySharedPref")
    private void saveCardAlerts(CardAlerts alerts, Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "BOLT$_ALERTS_BLOCKS", 0);

        if (sp != null) {

            Gson gson = new Gson();

            String json = gson.toJson(alerts);

            SharedPreferences.Editor editor = sp.edit();

            // The old entry is removed and committed before the new one is written.
            editor.remove("cardalerts").commit();
            editor.putString("cardalerts", json);
            editor.commit();

        }
    }

    private void submitAlertSettings(CabCriteria cab) {

        // With blocking disabled, not allowed or of unknown status, only alerts were updated, so
        // success is reported without any CAB call.
        if (session.panExcluded || session.cardBlockStatus == null || session.cardBlockStatus.equalsIgnoreCase(BlockState.NOT_ALLOWED.name())) {
            if (isAdded())
                showAlertDialog(getString(R.string.dialog_title_success),
                        getString(R.string.dialog_message_alert_settings_success), context);
            return;
        }

        try {

            // Copies the switch and field into blockSettings first, so the comparison below sees
            // what would be sent.
            setBlockAmount(blockAmountSwitch.isChecked());
            // Example: a saved block of "150" with the switch on and field "150" is unchanged, so
            // success is reported without a call; a field of "200" goes on to updateCabCriteria.
            if (!hasBlockSettingsChanged()) {
                if (isAdded())
                    showAlertDialog(getString(R.string.dialog_title_success),
                            getString(R.string.dialog_message_alert_settings_success), context);
                return;
            }


        } catch (NumberFormatException e) {
            if (isAdded())
                AppUtils.showAlertDialog("Invalid input", "Block limit must be a dollar amount.", context);
        }

        // Reached when the block settings changed, and also after the invalid-input dialog.
        updateCabCriteria(cab);

    }


    /**
     * Returns null when nothing is stored under "cardalerts" or the JSON cannot be parsed; the
     * exception is only printed.
     */
    private CardAlerts loadCardAlerts(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "BOLT$_ALERTS_BLOCKS", 0);

        CardAlerts alerts = null;
        try {

            if (sp != null) {

                String userJSON = sp.getString("cardalerts", null);

                if (userJSON != null) {

                    Gson gson = new Gson();
                    alerts = gson.fromJson(userJSON, CardAlerts.class);

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return alerts;

    }


    /**
     * Besides looking up views, loads the stored alerts into the session and sets up the amount
     * field through getCardAlertSettings. populateFields repeats both steps.
     */
    private void bindViews(View alertFields) {

        alertAmountField = alertFields.findViewById(R.id.et_alert_amount);
        primaryEmailField = alertFields.findViewById(R.id.et_primary_email);
        secondaryEmailField = alertFields.findViewById(R.id.et_secondary_email);
        callbackNumberField = alertFields.findViewById(R.id.et_callback_number);
        blockAmountField = alertFields.findViewById(R.id.et_block_amount);

        primaryEmailSwitch = alertFields.findViewById(R.id.sw_alert_primary_email);
        secondaryEmailSwitch = alertFields.findViewById(R.id.sw_alert_secondary_email);
        callbackNumberSwitch = alertFields.findViewById(R.id.sw_alert_callback_number);
        blockAmountSwitch = alertFields.findViewById(R.id.sw_block_amount);

        cancelButton = alertFields.findViewById(R.id.btn_cancel);
        submitButton = alertFields.findViewById(R.id.btn_submit);

        session.cardAlerts = loadCardAlerts(context);

        cardAlertSettings = getCardAlertSettings(session.cardAlerts);

    }

    /**
     * Says whether either of the other two channels is still on. Any other id, including the block
     * switch, gives false.
     */
    private boolean hasAlertEnabled(int alertId) {

        switch (alertId) {
            case R.id.sw_alert_callback_number:
                return primaryEmailSwitch.isChecked() || secondaryEmailSwitch.isChecked();
            case R.id.sw_alert_primary_email:
                return secondaryEmailSwitch.isChecked() || callbackNumberSwitch.isChecked();
            case R.id.sw_alert_secondary_email:
                return primaryEmailSwitch.isChecked() || callbackNumberSwitch.isChecked();
            default:
                return false;
        }

    }

    /**
     * blockSettings must be non-null. The field text is copied without any numeric check; the only
     * numeric test is isBlockAmountBelowMinimum on submit.
     */
    private void setBlockAmount(boolean isChecked) {
        if (isChecked) {
            String blockAmount = blockAmountField.getText().toString();
            blockSettings.setHighDollar20(blockAmount);
        } else {
            blockSettings.setHighDollar20("0");
        }

        blockSettings.setUserType20(AlertRecipient.CARD_HOLDER.getvalue());
    }

    /**
     * Parse errors count as not below minimum. Example: "0" gives true; "" or "12.50" throw
     * NumberFormatException and give false, so this check lets them through.
     */
    private boolean isBlockAmountBelowMinimum() {
        boolean cancel = false;
        try {
            if (blockAmountSwitch.isChecked() && blockAmountField != null &&
                    Integer.valueOf(blockAmountField.getText().toString()) < 1) {
                cancel = true;
            }
        } catch (Exception ex) {
            cancel = false;
        }
        return cancel;
    }

    /**
     * Changed unless both the on/off state and the amount string match what restoreBlockAmount
     * recorded. The string comparison is exact, so "0150" differs from "150".
     */
    private boolean hasBlockSettingsChanged() {
        return !(blockAmountEnabled == blockAmountSwitch.isChecked() && savedBlockAmount.equals(blockSettings.getHighDollar20()));
    }

    /**
     * Only the three channel switches count as alerts; the threshold amount does not.
     */
    private boolean isBlockingWithoutAlerts() {
        return blockAmountSwitch.isChecked() && !primaryEmailSwitch.isChecked() && !secondaryEmailSwitch.isChecked() && !callbackNumberSwitch.isChecked();
    }

    /**
     * Order matters: arguments first so the block section can be hidden, then the session, since
     * bindViews writes session.cardAlerts, then listeners before populateFields so that filling
     * the form runs through them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {


        View alertFields = inflater.inflate(R.layout.fragment_transaction_amount,
                container, false);

        arguments = getArguments();

        // Without arguments every card field stays null and is passed on as null.
        if (arguments != null) {
            aggregatorId = arguments.getString("AggregatorId");
            cardNumber = arguments.getString("CardNumber");
            accountName = arguments.getString("AccountName");
            cardExpiration = arguments.getString("CardExpiration");
            availableBalance = arguments.getString("AvailableBalance");
            ledgerBalance = arguments.getString("LedgerBalance");
            blockStatus = arguments.getString("BlockStatus");
            p2pStatus = arguments.getString("P2P");
            mobileEnrollmentCode = arguments.getString("MobileEnrollmentCode");


        }

        // Uses the BlockStatus argument, while populateFields decides on session.cardBlockStatus.
        // INVISIBLE keeps the block section's space in the layout.
        if (blockStatus != null && blockStatus.equalsIgnoreCase(BlockState.NOT_ALLOWED.name())) {
            LinearLayout llBlock = alertFields.findViewById(R.id.ll_block);
            llBlock.setVisibility(View.INVISIBLE);

            TextView tvAlertHeader = alertFields.findViewById(R.id.tv_alert_header);
            TextView tvAlertSubHeader = alertFields.findViewById(R.id.tv_alert_subheader);

            tvAlertHeader.setText(getString(R.string.title_alerts));
            tvAlertSubHeader.setText(getString(R.string.transaction_amount_sub_headline));


        }


        // A shared instance, so card alerts, cookies and block status set here are seen by the
        // other screens that use the session.
        session = SessionManager.getInstance();

        bindViews(alertFields);
        bindListeners();
        populateFields();

        return alertFields;
    }

}
