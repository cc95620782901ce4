/*
 * Shows and edits a card's alert settings for transactions outside the US, together with a switch
 * that blocks such transactions. onCreateView binds the views, attaches the listeners and fills
 * the fields from card alerts stored as JSON in shared preferences; when blocking is allowed it
 * also asks the server for the block criteria. Switch toggles are written into the alertSettings
 * and blockSettings fields as they happen. Submit validates the secondary email and then takes one
 * of two paths: it saves the alerts locally and opens the mobile OTP screen, or it sends the
 * alerts to the server and, after a successful reply, sends any changed block criteria in a second
 * request. Each of the three requests is a SOAP POST on the application's Volley queue, and each
 * one stores response cookies in the session and sends them back in a Cookie header.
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

/**
 * Created through newInstance so that the inherited context field is set before onCreateView runs.
 * The card details it receives as arguments are passed unchanged to whichever screen it opens
 * next.
 */
public class TransactionOutsideUsFragment extends SessionFragment {
    /**
     * International alert selection taken from session.cardAlerts, or null when the stored title
     * preference does not name this screen. The toggle listener writes each alert switch change
     * into it.
     */
    private CardAlerts.AlertSelection alertSettings = null;

    private EditText primaryEmailField, secondaryEmailField, callbackNumberField;
    private Button cancelButton, submitButton;
    private SwitchCompat primaryEmailSwitch, secondaryEmailSwitch;
    private SwitchCompat callbackNumberSwitch, blockOutsideUsSwitch;

    /**
     * Server value of the outside-US block, recorded by syncBlockSwitch. It stays false until a
     * block criteria response has been parsed successfully.
     */
    private boolean blockOutsideUsChecked;
    /**
     * Block criteria parsed from the GetCabCriteria response. It is null until that response
     * yields a CabCriteria, and saveBlockSettings sends no block update while it is null.
     */
    private CabCriteria blockSettings;
    /**
     * True while the secondary email warning is still pending. bindListeners sets it to true, and
     * the first focus on the secondary email field clears it after the warning is shown.
     */
    private boolean secondaryEmailWarned;
    /**
     * Arguments of this fragment. onCreateView reads the card details from it, and populateFields
     * reads it again for the PassFrom marker.
     */
    private Bundle bundle;

    // Edit Fields
    private String aggregatorId, cardNumber, accountName, cardExpiration, availableBalance, ledgerBalance, blockStatus, p2pStatus, mobileEnrollmentCode;
    /**
     * Request bodies and parsed response values of the three SOAP calls. errorCode is written by
     * all three response handlers, so it holds the value from whichever response was parsed last.
     */
    private String cabCriteriaRequest, cabResponseCode, cabErrorMessage, updateCabCriteriaRequest, updateResponseCode, updateErrorMessage, errorCode,	cardAlertsRequest, cardAlertsResponseCode;
    /**
     * Assigned from SessionManager.getInstance() in onCreateView before bindViews, which already
     * reads it. Every request and response handler uses it for the session id, cookies, user name,
     * pan and card alerts.
     */
    SessionManager session = null;
    /**
     * Gets the card's block criteria (userName, pan) from the server.
     */
    private void fetchCabCriteria() {
        // The progress dialog is shown here and dismissed by either the response listener or the
        // error listener.
        progressDialog.show();
        // SOAP Web Service to get the block criteria
        StringRequest request = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            // Response handling runs between suspendSession and resumeSession. The parse and null
            // failures caught below still reach resumeSession.
            suspendSession();
            AppUtils.logInfo("---GetCabCriteria Response---");
            progressDialog.dismiss();

            // The parsed document is stored on the shared session and replaces whatever the
            // previous call left there. Each SessionHeader element then updates session state
            // through parseSessionHeader.
            session.responseDocument = XmlParser.parseXml(response);
            NodeList n1 = session.responseDocument.getElementsByTagName("SessionHeader");
            for (int i = 0; i < n1.getLength(); i++)
            {
                Element e1 = (Element) n1.item(i);

                session.parseSessionHeader(e1);
            }

            // Read the response code
            NodeList n = session.responseDocument.getElementsByTagName("return");
            // When there are several return elements, the last one's x_response wins. When there
            // are none, cabResponseCode keeps its earlier value.
            for (int i = 0; i < n.getLength(); i++) {
                Element e = (Element) n.item(i);
                cabResponseCode = XmlParser.getChildText(e, "x_response");
            }

            try {
                // The raw response is parsed a second time by the criteria parser. Only a
                // CabCriteria result or an Exception result is acted on; any other result leaves
                // blockSettings unchanged.
                CriteriaXmlParser parser = new CriteriaXmlParser(response);
                Object result = parser.parseCriteria();
                if(session.responseDocument.getElementsByTagName("x_error") != null)
                {
                    // Reads x_response directly from the first matching element. If that element
                    // is absent, item(0) returns null and the NullPointerException is caught
                    // below, which shows the generic block status message.
                    cabResponseCode = session.responseDocument.getElementsByTagName("x_response").item(0).getFirstChild().getNodeValue();
                }
                // A response code of "0" marks a failure. Error code "1000" flags the session,
                // sets its state to 1 and logs out, and any other code shows the server's long
                // message. On this path the listeners are not rebound and the block switch is not
                // synced.
                if("0".equalsIgnoreCase(cabResponseCode))
                {
                    errorCode = session.responseDocument.getElementsByTagName("x_error_code").item(0).getFirstChild().getNodeValue();
                    cabErrorMessage = session.responseDocument.getElementsByTagName("x_error_longmessage").item(0).getFirstChild().getNodeValue();

                    if("1000".equalsIgnoreCase(errorCode))
                    {
                        session.flagged=true;
                        session.sessionState=1;
                        session.logout(context);
                    }
                    else
                    {
                        if(isAdded())
                            AppUtils.showAlertDialog("Error", cabErrorMessage, context);
                    }
                }
                else {
                    // Get the Criteria/Exception object
                    if (result instanceof CabCriteria) {
                        // It's a Criteria object
                        blockSettings = (CabCriteria) result;

                    } else if (result instanceof Exception) {
                        if(n1!=null)
                            cabResponseCode = session.responseDocument.getElementsByTagName("x_response").item(0).getFirstChild().getNodeValue();

                        // Same failure handling as the outer branch, applied when the criteria
                        // parser returned an Exception instead of criteria.
                        if("0".equalsIgnoreCase(cabResponseCode))
                        {
                            errorCode = session.responseDocument.getElementsByTagName("x_error_code").item(0).getFirstChild().getNodeValue();
                            cabErrorMessage = session.responseDocument.getElementsByTagName("x_error_longmessage").item(0).getFirstChild().getNodeValue();

                            if("1000".equalsIgnoreCase(errorCode))
                            {
                                session.flagged=true;
                                session.sessionState=1;
                                session.logout(context);
                            }
                            else
                            {
                                if(isAdded())
                                    AppUtils.showAlertDialog("Error", cabErrorMessage, context);
                            }

                        }
                    }
                    // Reached for every non-"0" code. bindListeners rearms the secondary email
                    // warning, and syncBlockSwitch dereferences blockSettings, so a parser
                    // Exception with no earlier criteria ends in the NullPointerException handler
                    // below.
                    bindListeners();
                    syncBlockSwitch();
                }
            } catch (XmlPullParserException e) {
                // Parser and IO errors are only printed. No dialog is shown and the block switch
                // keeps its previous state.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e){
                // Covers missing response elements and a null blockSettings in syncBlockSwitch.
                // Both show the same generic message.
                if(isAdded())
                    AppUtils.showAlertDialog("Error", "Unable to get card block status", context);
            }
            resumeSession();
        }, error -> {
            // Any Volley error shows the connection message when the fragment is still attached,
            // then the progress dialog is dismissed.
            if(error != null)
            {
                if(isAdded()) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                            getString(R.string.internet_message), context);
                }
            }
            progressDialog.dismiss();
        }) {
            /**
             * To fetch Cookie from response headers
             */
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Cookies from the full response header list go to the session before Volley
                // decodes the body, so the Cookie header of the next request carries them.
                session.storeCookies(response.allHeaders);

                return super.parseNetworkResponse(response);
            }

            /**
             * Builds the SOAP request body
             */
            @Override
            public byte[] getBody() {
                // The envelope is rebuilt on each getBody call from the current session id, user
                // name and pan, plus the application's appid and device XML fragments. It is also
                // kept in cabCriteriaRequest.
                cabCriteriaRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header><SessionHeader><sessionId>"+session.getSessionId()+"</sessionId></SessionHeader></soapenv:Header><soapenv:Body><urn:GetCabCriteria soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<!--Use Application Id-->" +
                        "<appid xsi:type=\"urn:GetCabCriteriaInputAppId\">"+ BOLTApplication.getInstance().appIdXml+"</appid>" +
                        "<card xsi:type=\"urn:GetCabCriteriaInput\">" +
                        "<userName xsi:type=\"xsd:string\">"+session.userName+"</userName><pan xsi:type=\"xsd:string\">"+session.pan+"</pan>"+BOLTApplication.getInstance().deviceXml+"</card>" +
                        "</urn:GetCabCriteria></soapenv:Body></soapenv:Envelope>";

                //String convert to byte array
                try {
                    AppUtils.logInfo("---GetCabCriteria Request---");
                    // getParamsEncoding returns Volley's default, UTF-8, which matches the charset
                    // declared in the Content-Type header.
                    return cabCriteriaRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    // Reached only if the encoding name is unsupported. In that case the exception
                    // message bytes are sent as the body.
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers from the base request are merged last, so any of them override the
                // SOAPAction, Content-Type or Cookie entries set here. A null or empty base map is
                // replaced by a new empty one before the merge.
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }
                Map<String, String> headers1 = new HashMap<>();
                // SOAPAction carries the service URL itself rather than an operation name.
                headers1.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers1.put("Content-Type", "text/xml; charset=utf-8");
                headers1.put("Cookie", session.getCookie());
                headers1.putAll(headers);
                return headers1;
            }
        };

        // Uses the shared retry policy. The request runs asynchronously, and Volley delivers the
        // listeners on the main thread.
        request.setRetryPolicy(AppUtils.getRetryPolicy());
        //add request to queue
        BOLTApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * The comparison ignores case, so changing only letter case counts as no change. A stored null
     * compared with any field text, even an empty one, counts as a change.
     */
    private boolean isSecondaryEmailChanged() {
        return !secondaryEmailField.getText().toString().equalsIgnoreCase(session.cardAlerts.getSecondaryEmail());
    }

    private boolean isSecondaryEmailValid() {
        boolean edt_secondaryEmail_valid;

        // Validate secondary email
        String secondary_pattern = secondaryEmailField.getText().toString();
        edt_secondaryEmail_valid = TextUtils.isEmpty(secondary_pattern) || Patterns.EMAIL_ADDRESS.matcher(secondary_pattern).matches();

        return edt_secondaryEmail_valid;
    }

    /**
     * True when at least one of the three alert switches is on. The block switch is not counted.
     */
    private boolean hasAnyAlertEnabled() {
        return primaryEmailSwitch.isChecked() || secondaryEmailSwitch.isChecked()  || callbackNumberSwitch.isChecked();
    }

    /**
     * True only when SMS alerts are selected and the card's SMS enrollment is in any state other
     * than VERIFIED. In that case submit routes to the OTP screen instead of sending the alerts.
     */
    private boolean needsVerification() {
        return alertSettings.getSms() && session.cardAlerts.getSmsEnrolled() != SmsEnrollmentStatus.VERIFIED;
    }

    /**
     * Reloads the card alerts and fills the fields and switches. The listeners are attached before
     * this runs, so each setChecked that changes a switch also runs alertToggleListener.
     */
    private void populateFields() {
        // Precondition: an alerts JSON entry must already be in shared preferences, and the stored
        // title must name this screen, so that both session.cardAlerts and alertSettings are
        // non-null.
        session.cardAlerts = loadAlerts(context);
        alertSettings = findAlertSettings(session.cardAlerts);

        // Populate primary email
        if (!TextUtils.isEmpty(session.cardAlerts.getPrimaryEmail())) {
            primaryEmailField.setText(session.cardAlerts.getPrimaryEmail());
            primaryEmailSwitch.setChecked(alertSettings.getPrimaryCardAlertsEmail());
        }
        else {
            primaryEmailField.setText(getString(R.string.string_none));
            primaryEmailSwitch.setEnabled(false);
        }

        // Populate secondary email
        if (!TextUtils.isEmpty(session.cardAlerts.getSecondaryEmail())) {
            secondaryEmailField.setText(session.cardAlerts.getSecondaryEmail());
            secondaryEmailSwitch.setChecked(alertSettings.getSecondaryCardAlertsEmail());
            secondaryEmailSwitch.setEnabled(true);
        }
        else {
            // With no secondary email, setText("") runs the TextWatcher, which unchecks and
            // disables the switch. The unconditional setChecked calls further down then restore
            // the stored selection on the disabled switch.
            secondaryEmailSwitch.setChecked(alertSettings.getSecondaryCardAlertsEmail());
            secondaryEmailField.setText("");
            secondaryEmailField.setHint("Secondary Email");
            secondaryEmailSwitch.setEnabled(false);
        }

        // Populate callback number
        if (!TextUtils.isEmpty(session.cardAlerts.getMobileNumber())) {
            // The stored mobile number is shown in the platform's default phone format. With no
            // number, the field shows "none" and the switch is left enabled.
            callbackNumberField.setText(PhoneNumberUtils.formatNumber(session.cardAlerts.getMobileNumber()));
            callbackNumberSwitch.setChecked(alertSettings.getSms());
        } else {
            callbackNumberField.setText(getString(R.string.string_none));
        }

        // These three calls apply the stored selections whichever branches ran above, overriding
        // anything the TextWatcher or the toggle listener changed in the meantime.
        primaryEmailSwitch.setChecked(alertSettings.getPrimaryCardAlertsEmail());
        secondaryEmailSwitch.setChecked(alertSettings.getSecondaryCardAlertsEmail());
        callbackNumberSwitch.setChecked(alertSettings.getSms());

        bundle = getArguments();

        if (bundle != null) {
            // Turn OFF the callback number when coming back from the MobileOTPConfirm screen
            if (bundle.getString("PassFrom") != null && Objects.equals(bundle.getString("PassFrom"), "MobileOTPConfirm")) {
                callbackNumberSwitch.setChecked(false);
            }
        }

        // Block criteria are fetched only when a block status is known, the pan is not excluded
        // and the status is not NOT_ALLOWED. An excluded pan or a NOT_ALLOWED status disables the
        // switch, and a null status leaves the switch as it is.
        if(session.cardBlockStatus != null)
        {
            if((session.panExcluded) || (session.cardBlockStatus.equalsIgnoreCase(BlockState.NOT_ALLOWED.name())))
                blockOutsideUsSwitch.setEnabled(false);
            else
            {
                blockOutsideUsSwitch.setEnabled(true);
                fetchCabCriteria();
            }
        }
    }

    /**
     * Attaches one click listener to both buttons and one toggle listener to all four switches,
     * and rearms the secondary email warning. It runs from onCreateView and again after a
     * successful criteria response.
     */
    private void bindListeners() {
        submitButton.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);
        primaryEmailSwitch.setOnCheckedChangeListener(alertToggleListener);
        secondaryEmailSwitch.setOnCheckedChangeListener(alertToggleListener);
        callbackNumberSwitch.setOnCheckedChangeListener(alertToggleListener);
        blockOutsideUsSwitch.setOnCheckedChangeListener(alertToggleListener);

        // Warn user when modifying secondary email address
        secondaryEmailWarned = true;
        // The warning shows only on the first focus after bindListeners rearmed the flag. Later
        // focus changes pass silently.
        secondaryEmailField.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && secondaryEmailWarned) {
                secondaryEmailWarned = false;
                if(isAdded())
                    AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "You are modifying this card\u2019s secondary email address. Modifying this secondary email address will affect all alerts for this card.", context);
            }
        });

        // Enable or disable the secondary email alert switch depending on whether the field is empty
        secondaryEmailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the field forces the secondary switch off and disables it. That also
                // runs the toggle listener, which may uncheck the block switch. Any text
                // re-enables the switch but leaves it unchecked.
                if((s!=null) && (TextUtils.isEmpty(String.valueOf(s)))){
                    secondaryEmailSwitch.setChecked(false);
                    secondaryEmailSwitch.setEnabled(false);
                } else {
                    secondaryEmailSwitch.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Called only from the criteria response handler, after bindListeners, so the change to the
     * block switch reaches alertToggleListener.
     */
    private void syncBlockSwitch() {
        // Records the server value as the baseline that hasBlockSettingsChanged compares against.
        // Requires blockSettings to be non-null.
        blockOutsideUsChecked = blockSettings.getInternational19();
        // setChecked fires the listener only when it changes the switch. A true server value with
        // no alert enabled therefore also turns the primary email switch on.
        blockOutsideUsSwitch.setChecked(blockOutsideUsChecked);
    }


    /**
     * Reads fields from shared preferences.
     * @param pref name of field to query
     * @param ctx context for this operation
     * @return value as string
     */
    private String readPreference(String pref, Context ctx) {
        // Returns null when the key is missing, because null is the default passed to getString.
        // The initial empty string is returned only if the lookup throws, for example when the key
        // holds a non-string value.
        String value = "";
        SharedPreferences prefs = ctx.getSharedPreferences("BOLT$_ALERTS_BLOCKS", Context.MODE_PRIVATE);

        // Attempt to get from shared prefs
        if (prefs != null) {
            try {
                value = prefs.getString(pref, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Returns the international alert settings when the stored title is the
     * transactions outside US title, otherwise null.
     * @param alerts contains true/false values for specific alerts
     * @return alert settings for transactions outside the US
     */
    private CardAlerts.AlertSelection findAlertSettings(CardAlerts alerts) {
        // contains is used rather than equals, so any stored title that includes the outside-US
        // title text matches. The title key must be stored before this screen opens.
        if (readPreference(getString(R.string.sp_key_title), context).contains(getString(R.string.transactionsoutsideustitle))) {
            return alerts.getInternationalAlert();
        }
        return null;
    }

    /* Behavior */

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stays null for unknown ids, which return early, so the transaction at the end runs
            // only with a target fragment.
            SessionFragment fragment = null;

            switch (view.getId()) {
                case R.id.btn_cancel:
                    // Hide keyboard
                    hideKeyboard(view);

                    // Respond to cancel button by navigating back
                    fragment = AlertsBlocksFragment.newInstance(context);
                    // The card details received in onCreateView are passed back so the alerts and
                    // blocks screen gets the same arguments it handed over.
                    Bundle bundle = new Bundle();
                    bundle.putString("AggregatorId", aggregatorId);
                    bundle.putString("CardNumber", cardNumber);
                    bundle.putString("AccountName", accountName);
                    bundle.putString("CardExpiration", cardExpiration);
                    bundle.putString("AvailableBalance", availableBalance);
                    bundle.putString("LedgerBalance", ledgerBalance);
                    bundle.putString("BlockStatus", blockStatus);
                    bundle.putString("P2P", p2pStatus);
                    bundle.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                    fragment.setArguments(bundle);
                    break;
                case R.id.btn_submit:
                    // Hide keyboard
                    hideKeyboard(view);

                    // Check connection
                    if(!AppUtils.isNetworkAvailable(context))
                    {
                        if (isAdded())
                            AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), getContext());
                        return;
                    }

                    // Blocking needs at least one alert
                    else if (isBlockingWithoutAlerts()) {
                        // Show popup and stay on screen
                        if(isAdded())
                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "To enable blocking, you must enable alerting", context);
                        return;
                    }

                    // Check if there's any change in the secondary email
                    if (isSecondaryEmailChanged()) {
                        if (isSecondaryEmailValid()) {
                            String secondaryEmail = secondaryEmailField.getText().toString();
                            session.cardAlerts.setSecondaryEmail(secondaryEmail);
                        }
                        else {
                            if(isAdded())
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "Secondary email is not a valid email", context);
                            return;
                        }
                    }

                    // If secondary email field is empty, reset secondary alert fields
                    if (TextUtils.isEmpty(secondaryEmailField.getText().toString())) {
                        session.cardAlerts.getHighDollarAlert().setSecondaryCardAlertsEmail(false);
                        session.cardAlerts.getInternationalAlert().setSecondaryCardAlertsEmail(false);
                        session.cardAlerts.getInternetAlert().setSecondaryCardAlertsEmail(false);
                        session.cardAlerts.getSystemAlert().setSecondaryCardAlertsEmail(false);
                        session.cardAlerts.getFraudAlert().setSecondaryCardAlertsEmail(false);
                    }

                    // Stop if the secondary email is invalid
                    if (!isSecondaryEmailValid()) {
                        return;
                    }

                    // Check mobile activation
                    else if (needsVerification()) {

                        // If not completed, save the alerts and show the mobile OTP screen
                        saveAlerts(session.cardAlerts, context);

                        fragment = MobileOtpConfirmFragment.newInstance(context);
                        bundle = new Bundle();
                        bundle.putString("AggregatorId", aggregatorId);
                        bundle.putString("CardNumber", cardNumber);
                        bundle.putString("AccountName", accountName);
                        bundle.putString("CardExpiration", cardExpiration);
                        bundle.putString("AvailableBalance", availableBalance);
                        bundle.putString("LedgerBalance", ledgerBalance);
                        bundle.putString("BlockStatus", blockStatus);
                        bundle.putString("P2P", p2pStatus);
                        bundle.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                        bundle.putString("PassFrom", "TransactionOutsideUS");
                        fragment.setArguments(bundle);
                    }

                    // Activation complete or does not need to be activated
                    else {
                        // No fragment change happens here. The success dialog shown after the
                        // requests finish handles navigation.
                        updateCardAlerts();
                        return;
                    }
                    break;
                default:
                    return;
            }

            // Runs for the cancel path and the OTP path. The replace is committed without adding
            // it to the back stack.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }
    };

    /**
     * Each alert switch writes its new value into alertSettings, and the block switch writes into
     * blockSettings. Programmatic setChecked calls that change a switch run this listener too.
     */
    private final CompoundButton.OnCheckedChangeListener alertToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Compute new alert setting
            switch (buttonView.getId()) {
                case R.id.sw_alert_primary_email:
                    alertSettings.setPrimaryCardAlertsEmail(isChecked);
                    break;
                case R.id.sw_alert_secondary_email:
                    alertSettings.setSecondaryCardAlertsEmail(isChecked);
                    break;
                case R.id.sw_alert_callback_number:
                    alertSettings.setSms(isChecked);
                    break;
                case R.id.sw_block_outside_us:
                    // Turning blocking on with no alert enabled turns the primary email alert on
                    // first, which re-enters this listener for the primary switch before the block
                    // value is recorded.
                    if (isChecked && !hasAnyAlertEnabled()) {
                        primaryEmailSwitch.setChecked(true);
                    }
                    blockSettings.setInternational19(isChecked);
                    // The CARD_HOLDER value is recorded as the recipient on every block switch
                    // change, on or off.
                    blockSettings.setUserType19(AlertRecipient.CARD_HOLDER.getvalue());
                    break;
                default:
                    break;
            }

            // If any setting is turned off, check if there is
            // any other alert type remaining -- if not, then
            // turn the block off
            if (!isChecked && !hasOtherAlertEnabled(buttonView.getId())) {
                blockOutsideUsSwitch.setChecked(false);
            }
        }
    };

    /**
     * Reports whether an alert switch other than the changed one is on. The block switch id and
     * any unknown id return false.
     */
    private boolean hasOtherAlertEnabled(int changedId) {
        switch (changedId) {
            case R.id.sw_alert_primary_email:
                return secondaryEmailSwitch.isChecked()  || callbackNumberSwitch.isChecked();
            case R.id.sw_alert_secondary_email:
                return primaryEmailSwitch.isChecked()  || callbackNumberSwitch.isChecked();
            case R.id.sw_alert_callback_number:
                return primaryEmailSwitch.isChecked()  || secondaryEmailSwitch.isChecked();
            default:
                return false;
        }
    }

    // True when blocking is on but no alert is enabled
    private boolean isBlockingWithoutAlerts() {
        return blockOutsideUsSwitch.isChecked() && !primaryEmailSwitch.isChecked() && !secondaryEmailSwitch.isChecked() && !callbackNumberSwitch.isChecked();
    }

    /**
     * Sends the XML form of the criteria as the block update. On success, the dialog shown by this
     * class's showAlertDialog leads back to the alerts and blocks screen.
     */
    private void updateCabCriteria(final CabCriteria criteria)
    {
        progressDialog.show();
        // SOAP Web Service to update block settings
        StringRequest request = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            suspendSession();
            AppUtils.logInfo("---UpdateCabCriteria Response---");

            progressDialog.dismiss();
            session.responseDocument = XmlParser.parseXml(response);
            // The loop keeps the values from the last return element. Without any return element,
            // the three fields keep whatever the previous response left in them.
            int i = 0;
            NodeList n1 = session.responseDocument.getElementsByTagName("SessionHeader");
            for (int headerIndex = 0; headerIndex < n1.getLength(); headerIndex++)
            {
                Element e1 = (Element) n1.item(headerIndex);

                session.parseSessionHeader(e1);
            }

            // Read the response fields
            NodeList n = session.responseDocument.getElementsByTagName("return");
            while (i < n.getLength()) {
                Element e = (Element) n.item(i);
                updateResponseCode = XmlParser.getChildText(e, "x_response");
                updateErrorMessage = XmlParser.getChildText(e, "x_error_longmessage");
                errorCode = XmlParser.getChildText(e, "x_error_code");
                i++;
            }

            // Code "0" is a failure: error code "1000" logs out without flagging the session, and
            // other codes show the server's long message. Any other response code is treated as
            // success.
            if(updateResponseCode.equalsIgnoreCase("0"))
            {
                if(errorCode.equalsIgnoreCase("1000"))
                    session.logout(context);
                else
                {
                    if(isAdded())
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), updateErrorMessage, context);
                }
            }
            else {
                // Notify user of success
                if(isAdded())
                    showAlertDialog(getString(R.string.dialog_title_success), getString(R.string.dialog_message_alert_settings_success), context);
            }

            resumeSession();

        }, error -> {
            if(error != null)
            {
                if(isAdded())
                {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                            getString(R.string.internet_message), context);
                }
            }
            progressDialog.dismiss();
        }) {

            /**
             * To fetch Cookie from response headers
             */
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                session.storeCookies(response.allHeaders);
                return super.parseNetworkResponse(response);
            }

            /**
             * Builds the SOAP request body
             */
            @Override
            public byte[] getBody() {

                // criteria.toString supplies the criteria elements inside the card element,
                // between the pan and the device XML. The result is also kept in
                // updateCabCriteriaRequest.
                updateCabCriteriaRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">" +
                        "<soapenv:Header><SessionHeader><sessionId>" + session.getSessionId() + "</sessionId></SessionHeader></soapenv:Header><soapenv:Body>" +
                        "<urn:UpdateCabCriteria soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<!--Use Application Id-->" +
                        "<appid xsi:type=\"urn:UpdateCabCriteriaInputAppId\">" + BOLTApplication.getInstance().appIdXml + "</appid>" +
                        "<card xsi:type=\"urn:UpdateCabCriteriaInput\">" +
                        "<userName xsi:type=\"xsd:string\" xs:type=\"type:string\">" + session.userName + "</userName>" +
                        "<pan xsi:type=\"xsd:string\" xs:type=\"type:string\">" + session.pan + "</pan>" +
                        criteria.toString() +
                        BOLTApplication.getInstance().deviceXml +
                        "</card>" +
                        "</urn:UpdateCabCriteria></soapenv:Body></soapenv:Envelope>";

                //String convert to byte array
                try {
                    AppUtils.logInfo("---UpdateCabCriteria Request---");
                    return updateCabCriteriaRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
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
        request.setRetryPolicy(AppUtils.getRetryPolicy());
        //add request to queue
        BOLTApplication.getInstance().addToRequestQueue(request);
    }

    // True when the block switch changed or the high dollar value is not "-2"
    private boolean hasBlockSettingsChanged() {
        // Example: baseline false, switch false and high dollar value "-2" give false, so no
        // update is sent. Any other high dollar value, including null, forces an update even when
        // the switch is unchanged.
        return blockOutsideUsChecked != blockOutsideUsSwitch.isChecked()
                || !"-2".equals(blockSettings.getHighDollar20());
    }

    /**
     * Sends the card alert settings to the server, then saves the block settings.
     */
    private void updateCardAlerts() {
        // The progress dialog is dismissed when this response arrives, and updateCabCriteria shows
        // it again if a block update follows.
        progressDialog.show();
        // SOAP Web Service to update card alerts
        StringRequest request = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            suspendSession();
            AppUtils.logInfo("---UpdateCardAlerts Response---");
            progressDialog.dismiss();
            session.responseDocument = XmlParser.parseXml(response);
            int i = 0;
            NodeList n1 = session.responseDocument.getElementsByTagName("SessionHeader");
            for (int headerIndex = 0; headerIndex < n1.getLength(); headerIndex++)
            {
                Element e1 = (Element) n1.item(headerIndex);

                session.parseSessionHeader(e1);
            }

            // Read the response fields
            NodeList n = session.responseDocument.getElementsByTagName("return");
            // As in the block update handler, the last return element decides the response code,
            // message and error code.
            while (i < n.getLength()) {
                Element e = (Element) n.item(i);
                cardAlertsResponseCode = XmlParser.getChildText(e, "x_response");
                updateErrorMessage = XmlParser.getChildText(e, "x_error_longmessage");
                errorCode = XmlParser.getChildText(e, "x_error_code");
                i++;
            }

            // Only a non-"0" code reaches saveBlockSettings, so block criteria are not sent when
            // the alert update fails or the request errors.
            if(cardAlertsResponseCode.equalsIgnoreCase("0"))
            {
                if(errorCode.equalsIgnoreCase("1000"))
                    session.logout(context);
                else
                {
                    if(isAdded())
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), updateErrorMessage, context);
                }
            }
            else {
                // Save block settings
                saveBlockSettings(blockSettings);
            }
            resumeSession();
        }, error -> {
            if(error != null)
            {
                if(isAdded()) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                            getString(R.string.internet_message), context);
                }
            }
            progressDialog.dismiss();
        }) {

            /**
             * To fetch Cookie from response headers
             */
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                session.storeCookies(response.allHeaders);
                return super.parseNetworkResponse(response);
            }

            /**
             * Builds the SOAP request body
             */
            @Override
            public byte[] getBody() {
                // session.cardAlerts.toString supplies the alert elements, and mobileOTP is sent
                // empty. The result is also kept in cardAlertsRequest.
                cardAlertsRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">\n"+
                        "<soapenv:Header><sessionId>"+session.getSessionId()+"</sessionId></soapenv:Header><soapenv:Body>" +
                        "<urn:UpdateCardAlerts soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<!--Use Application Id-->" +
                        "<appid xsi:type=\"urn:UpdateCardAlertsInputAppId\">"+ BOLTApplication.getInstance().appIdXml+"</appid>" +
                        "<card xsi:type=\"urn:UpdateCardAlertsInput\">" +
                        "<!--You may enter the following 5 items in any order-->" +
                        "<userName xsi:type=\"xsd:string\">"+session.userName+"</userName><pan xsi:type=\"xsd:string\">"+session.pan+"</pan>"+
                        session.cardAlerts.toString()+"<mobileOTP xsi:type=\"xsd:int\"></mobileOTP>"+BOLTApplication.getInstance().deviceXml+"</card>" +
                        "</urn:UpdateCardAlerts></soapenv:Body></soapenv:Envelope>";

                //String convert to byte array
                try {
                    AppUtils.logInfo("---UpdateCardAlerts Request---");
                    return cardAlertsRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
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

        request.setRetryPolicy(AppUtils.getRetryPolicy());
        //add request to queue
        BOLTApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Writes the current switch state into blockSettings before hasBlockSettingsChanged compares it with
     * the baseline.
     */
    private void updateBlockOutsideUs(boolean enable) {
        // Mutates the shared blockSettings object, which is the same object saveBlockSettings
        // later passes to updateCabCriteria.
        blockSettings.setInternational19(enable);
        blockSettings.setUserType19(AlertRecipient.CARD_HOLDER.getvalue());
    }

    /**
     * Sends the block settings to the server when blocking is allowed and
     * the settings changed; otherwise reports success to the user.
     */
    private void saveBlockSettings(CabCriteria criteria) {
        // When blocks are disabled, not allowed, or no block status or criteria were loaded,
        // nothing is sent and success is reported.
        if(session.panExcluded || session.cardBlockStatus == null || blockSettings == null || session.cardBlockStatus.equalsIgnoreCase(BlockState.NOT_ALLOWED.name()))
        {
            // Every success path shown here ends on the alerts and blocks screen through this
            // class's showAlertDialog.
            if(isAdded())
                showAlertDialog(getString(R.string.dialog_title_success), getString(R.string.dialog_message_alert_settings_success), context);
        }
        else
        {
            // If anything in this block throws NumberFormatException, the message is shown and
            // execution falls through to the update call below.
            try {
                // Get new block settings
                updateBlockOutsideUs(blockOutsideUsSwitch.isChecked());

                // Nothing changed, just report success
                if (!hasBlockSettingsChanged()) {
                    if(isAdded())
                        showAlertDialog(getString(R.string.dialog_title_success), getString(R.string.dialog_message_alert_settings_success), context);
                    return;
                }
            } catch (NumberFormatException e) {
                // Inform user to enter block limit
                if(isAdded())
                    AppUtils.showAlertDialog("Invalid input", "Block limit must be a dollar amount.", context);
            }
            // criteria is the blockSettings reference passed in by updateCardAlerts, already
            // updated from the switch above.
            updateCabCriteria(criteria);
        }
    }

    /**
     * Shows a simple alert dialog
     * @param title the text to show in the title
     * @param message the text to display in the main part of dialog
     * @param ctx the calling context
     */
    private void showAlertDialog(String title, String message, Context ctx) {

        // Dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // Unlike AppUtils.showAlertDialog, this dialog cannot be cancelled, and its OK button
        // replaces this screen with the alerts and blocks screen, passing the same card arguments.
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Dialog UI components
        View loginView = inflater.inflate(R.layout.dialog_simple_alert, null);
        builder.setView(loginView);
        // With setCancelable(false), neither the back button nor an outside touch dismisses the
        // dialog; only OK does.
        final AlertDialog dialog = builder.create();

        // Set text, listeners, and show
        dialog.setCancelable(false);
        ((TextView) loginView.findViewById(R.id.tv_title)).setText(title);
        ((TextView) loginView.findViewById(R.id.tv_description)).setText(message);
        ((Button) loginView.findViewById(R.id.btn_ok)).setOnClickListener(view -> {
            // Builds the next fragment from the stored context and commits through this fragment's
            // manager. It runs only on the OK click, after the caller checked isAdded before
            // showing the dialog.
            dialog.dismiss();
            SessionFragment fragment = AlertsBlocksFragment.newInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString("AggregatorId", aggregatorId);
            bundle.putString("CardNumber", cardNumber);
            bundle.putString("AccountName", accountName);
            bundle.putString("CardExpiration", cardExpiration);
            bundle.putString("AvailableBalance", availableBalance);
            bundle.putString("LedgerBalance", ledgerBalance);
            bundle.putString("BlockStatus", blockStatus);
            bundle.putString("P2P", p2pStatus);
            bundle.putString("MobileEnrollmentCode", mobileEnrollmentCode);
            fragment.setArguments(bundle);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        });

        dialog.show();
    }

    /**
     * Saves the card alerts to shared preferences as json.
     */
    @SuppressLint("ApplySharedPref")
    private void saveAlerts(CardAlerts alerts, Context ctx) {
        // The whole CardAlerts object is serialized by Gson, with its field names as JSON keys.
        // The remove is committed on its own before the put, and both commits write synchronously.
        SharedPreferences pref = ctx.getSharedPreferences("BOLT$_ALERTS_BLOCKS", Context.MODE_PRIVATE);
        if (pref != null) {
            Gson gson = new Gson();
            String json = gson.toJson(alerts);
            SharedPreferences.Editor editor = pref.edit();
            editor.remove("cardalerts").commit();
            editor.putString("cardalerts", json); // Save as json
            editor.commit();
        }
    }

    /**
     * Returns null when the preferences are null, when no entry exists, or when Gson fails on the
     * stored JSON. In the last case the exception is only printed.
     */
    private CardAlerts loadAlerts(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("BOLT$_ALERTS_BLOCKS", Context.MODE_PRIVATE);
        try {
            if (preferences != null) {
                String alerts = preferences.getString("cardalerts", null);
                if (alerts != null) {
                    Gson gson = new Gson();
                    return gson.fromJson(alerts, CardAlerts.class);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /* Initialization */

    /**
     * Initializes all UI components for this fragment.
     */
    private void bindViews(View v) {
        // These ids must match the ids the click and toggle listeners switch on.
        primaryEmailField = v.findViewById(R.id.et_primary_email);
        secondaryEmailField = v.findViewById(R.id.et_secondary_email);
        callbackNumberField = v.findViewById(R.id.et_callback_number);
        primaryEmailSwitch = v.findViewById(R.id.sw_alert_primary_email);
        secondaryEmailSwitch = v.findViewById(R.id.sw_alert_secondary_email);
        callbackNumberSwitch = v.findViewById(R.id.sw_alert_callback_number);
        blockOutsideUsSwitch = v.findViewById(R.id.sw_block_outside_us);
        cancelButton = v.findViewById(R.id.btn_cancel);
        submitButton = v.findViewById(R.id.btn_submit);
        // Requires session and context, both of which are set before bindViews runs.
        session.cardAlerts = loadAlerts(context);     // To get the latest changes without API call
        alertSettings = findAlertSettings(session.cardAlerts);
    }

    /**
     * Sets the inherited context that dialogs, preferences and navigation in this class use.
     */
    public static TransactionOutsideUsFragment newInstance(Context ctx) {
        TransactionOutsideUsFragment f = new TransactionOutsideUsFragment();
        f.context = ctx;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Card details come from the arguments. Without arguments they stay null and are passed on
        // as null.
        View v = inflater.inflate(R.layout.fragment_transaction_outside_usa, container, false);
        bundle = getArguments();
        if (bundle != null) {
            aggregatorId = bundle.getString("AggregatorId");
            cardNumber = bundle.getString("CardNumber");
            accountName = bundle.getString("AccountName");
            cardExpiration = bundle.getString("CardExpiration");
            availableBalance = bundle.getString("AvailableBalance");
            ledgerBalance = bundle.getString("LedgerBalance");
            blockStatus = bundle.getString("BlockStatus");
            p2pStatus = bundle.getString("P2P");
            mobileEnrollmentCode = bundle.getString("MobileEnrollmentCode");
        }
        // A NOT_ALLOWED status from the arguments hides the block row, keeping its space because
        // it is INVISIBLE, and retitles the header to plain alerts. The switch itself is handled
        // by populateFields using the session's block status.
        if(blockStatus != null) {
            if (blockStatus.equalsIgnoreCase(BlockState.NOT_ALLOWED.name())) {
                LinearLayout ll1 = v.findViewById(R.id.ll_block);
                ll1.setVisibility(View.INVISIBLE);
                TextView tv1 = v.findViewById(R.id.tv_alert_header);
                tv1.setText(getString(R.string.title_alerts));
            }
        }

        // Must be set before bindViews, which loads the alerts into the session.
        session = SessionManager.getInstance();

        // Initialize local data
        bindViews(v);
        // The listeners go on before populateFields so that its setChecked calls run the toggle
        // listener. populateFields may start the criteria request, whose successful response calls
        // bindListeners again.
        bindListeners();
        populateFields();

        return v;
    }
}
