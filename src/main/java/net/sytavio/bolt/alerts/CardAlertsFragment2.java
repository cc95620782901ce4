/*
 * A screen for a card's alert delivery settings: a read-only primary email, an editable secondary
 * email and a callback number, each with an on/off switch, with changes sent to a SOAP service.
 * onCreateView copies nine card arguments, loads the saved CardAlerts JSON into the SessionManager
 * singleton and ties the switches to the system-alert selection. When the card's block status
 * allows it, it also fetches CAB criteria into pendingRequest. Submit checks the secondary email,
 * then either saves and opens OTP confirmation (SMS on but not verified) or posts
 * UpdateCardAlerts. On success that post chains to UpdateCabCriteria and a success dialog that
 * returns to AlertsBlocksFragment. All three requests store cookies from each response and read
 * the session id, user name and PAN from the session.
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

public class CardAlertsFragment2 extends SessionFragment {

    //Response Code
    private String getCabResponseCode, updateCabResponseCode;

    /**
     * Card details received as arguments in onCreateView; they are only carried forward,
     * unchanged, in the Bundle of whichever fragment this screen navigates to next.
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


    //SOAP Request Body
    private String updateCardAlertsBody, getCabCriteriaBody, updateCabCriteriaBody;
    /**
     * Set from the last "return" element of an UpdateCardAlerts response; the value "0" marks a
     * failure.
     */
    private String updateCardAlertsResponseCode;
    /**
     * Error details parsed from the latest response; errorMessage is filled only by
     * requestCabCriteria, and the two update calls fill errorLongMessage.
     */
    private String errorMessage, errorCode, errorLongMessage;
    /**
     * Lets the secondary-email warning dialog appear only on the first focus after bindListeners
     * has run.
     */
    private boolean shouldWarnOnFocus;

    /**
     * CAB criteria parsed from the GetCabCriteria response; stays null unless that request
     * succeeds, and is what submitAlertSettings later sends back.
     */
    private CabCriteria pendingRequest;
    private EditText primaryEmailInput, secondaryEmailInput, callbackNumberInput;
    private SwitchCompat primaryEmailSwitch, secondaryEmailSwitch, callbackNumberSwitch;
    private Button submitButton, cancelButton;
    /**
     * The system-alert selection from the loaded CardAlerts; the three switches write into it
     * through toggleListener, and isCallbackVerificationRequired reads its SMS flag. It is null
     * when the stored title does not contain the notifications string.
     */
    private CardAlerts.AlertSelection alertToggles = null;

    /**
     * The shared SessionManager singleton, assigned in onCreateView before any method here reads
     * it.
     */
    SessionManager session = null;

    //Navigation Flow
    private final View.OnClickListener buttonClickListener = v -> {
        // Stays null on the submit path that calls updateCardAlerts, so no transaction is made
        // here; navigation for that path comes later from the success dialog.
        SessionFragment fragment = null;
        switch (v.getId()) {
            case R.id.btn_cancel:
                // Cancel button click
                hideKeyboard(v);
                // Cancel returns to the alerts/blocks screen without saving or sending anything;
                // the edits stay only in memory.
                fragment = AlertsBlocksFragment.newInstance(context);
                Bundle args1 = new Bundle();
                args1.putString("AggregatorId", aggregatorId);
                args1.putString("CardNumber", cardNumber);
                args1.putString("AccountName", accountName);
                args1.putString("CardExpiration", cardExpiration);
                args1.putString("AvailableBalance", availableBalance);
                args1.putString("LedgerBalance", ledgerBalance);
                args1.putString("BlockStatus", blockStatus);
                args1.putString("P2P", p2pStatus);
                args1.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                fragment.setArguments(args1);
                break;
            case R.id.btn_submit:
                // Submit button click
                hideKeyboard(v);
                // Without a network nothing is changed, not even the in-memory secondary email.
                if (!AppUtils.isNetworkAvailable(context)) {
                    if (isAdded())
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message),
                                getContext());
                    return;
                }
                if (hasSecondaryEmailChanged())
                    if (isSecondaryEmailValid()) {
                        //save secondary email
                        String secondaryEmail = secondaryEmailInput.getText().toString();
                        session.cardAlerts.setSecondaryEmail(secondaryEmail);
                    } else if (isAdded())
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "Secondary email is not a valid email", context);
                // An emptied secondary email clears the secondary-email flag on all five alert
                // categories, so no category keeps a delivery target that no longer exists.
                if (TextUtils.isEmpty(secondaryEmailInput.getText().toString())) {
                    //reset alertselection status
                    session.cardAlerts.getInternetAlert().setSecondaryCardAlertsEmail(false);
                    session.cardAlerts.getFraudAlert().setSecondaryCardAlertsEmail(false);
                    session.cardAlerts.getInternationalAlert().setSecondaryCardAlertsEmail(false);
                    session.cardAlerts.getSystemAlert().setSecondaryCardAlertsEmail(false);
                    session.cardAlerts.getHighDollarAlert().setSecondaryCardAlertsEmail(false);
                }
                // Stops an invalid email here; it also covers the case where the dialog above was
                // shown.
                if (!isSecondaryEmailValid())
                    return;
                // check if callback verification is required
                // checked, not verified -> verify
                // unchecked -> use default control flow
                // checked, verified -> use default control flow
                if (!isCallbackVerificationRequired())
                    updateCardAlerts();
                else {
                    // Writes session.cardAlerts, including the new secondary email, to the
                    // preferences key that loadAlertSettings reads, so the edits are on disk
                    // before this fragment is replaced.
                    saveAlertSettings(session.cardAlerts, context);
                    fragment = MobileOtpConfirmFragment.newInstance(context);
                    Bundle args2 = new Bundle();
                    args2.putString("AggregatorId", aggregatorId);
                    args2.putString("CardNumber", cardNumber);
                    args2.putString("AccountName", accountName);
                    args2.putString("CardExpiration", cardExpiration);
                    args2.putString("AvailableBalance", availableBalance);
                    args2.putString("LedgerBalance", ledgerBalance);
                    args2.putString("BlockStatus", blockStatus);
                    args2.putString("P2P", p2pStatus);
                    args2.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                    // Marks where the OTP flow started; populateAlertSettings checks for
                    // "MobileOTPConfirm" in the same key when the user comes back.
                    args2.putString("PassFrom", "NotificationAlerts");
                    fragment.setArguments(args2);
                }
                break;
            default:
                break;
        }
        if (fragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
    };

    /**
     * Maps each switch to one flag on alertToggles. CompoundButton calls it only when the checked
     * state actually changes, and for setChecked calls in code as well as user taps.
     */
    private final CompoundButton.OnCheckedChangeListener toggleListener = ((buttonView, isChecked) -> {
        switch (buttonView.getId()) {
            case R.id.sw_alert_primary_email:
                alertToggles.setPrimaryCardAlertsEmail(isChecked);
                break;
            case R.id.sw_alert_secondary_email:
                alertToggles.setSecondaryCardAlertsEmail(isChecked);
                break;
            case R.id.sw_alert_callback_number:
                alertToggles.setSms(isChecked);
                break;
            default:
                break;
        }
    });

    /**
     * An empty field counts as valid, because an empty secondary email means "no secondary email"
     * and is handled by clearing the category flags on submit.
     */
    private boolean isSecondaryEmailValid() {
        return TextUtils.isEmpty(secondaryEmailInput.getText().toString()) ||
                Patterns.EMAIL_ADDRESS.matcher(secondaryEmailInput.getText().toString()).matches();
    }

    /**
     * Example: SMS switched on with enrollment PENDING or any non-VERIFIED status returns true and
     * routes submit to OTP; SMS off returns false whatever the enrollment.
     */
    private boolean isCallbackVerificationRequired() {
        return alertToggles.getSms() && session.cardAlerts.getSmsEnrolled() != SmsEnrollmentStatus.VERIFIED;
    }

    /**
     * Runs after bindListeners, so every setChecked below that changes a switch also passes
     * through toggleListener and updates alertToggles. It reloads the settings from preferences,
     * replacing the copy bindViews loaded.
     */
    private void populateAlertSettings() {
        session.cardAlerts = loadAlertSettings(context);
        alertToggles = selectAlertSettings(session.cardAlerts);
        if (!TextUtils.isEmpty(session.cardAlerts.getPrimaryEmail())) {
            primaryEmailInput.setText(session.cardAlerts.getPrimaryEmail());
            primaryEmailSwitch.setChecked(alertToggles.getPrimaryCardAlertsEmail());
        } else {
            // With no primary email the field shows a "none" text and its switch is disabled, but
            // the checked state is still set from alertToggles further down.
            primaryEmailInput.setText(getString(R.string.string_none));
            primaryEmailSwitch.setEnabled(false);
        }
        if (!TextUtils.isEmpty(session.cardAlerts.getSecondaryEmail())) {
            secondaryEmailInput.setText(session.cardAlerts.getSecondaryEmail());
            secondaryEmailSwitch.setChecked(alertToggles.getSecondaryCardAlertsEmail());
            secondaryEmailSwitch.setEnabled(true);
        } else {
            // Setting the text to "" can fire the TextWatcher, which unchecks and disables the
            // switch; the setChecked calls below then restore the state from alertToggles.
            secondaryEmailSwitch.setChecked(alertToggles.getSecondaryCardAlertsEmail());
            secondaryEmailInput.setText("");
            secondaryEmailInput.setHint("Secondary Email");
            secondaryEmailSwitch.setEnabled(false);
        }
        if (!TextUtils.isEmpty(session.cardAlerts.getMobileNumber())) {
            callbackNumberInput.setText(PhoneNumberUtils.formatNumber(session.cardAlerts.getMobileNumber()));
            callbackNumberSwitch.setChecked(alertToggles.getSms());
        } else {
            callbackNumberInput.setText(getString(R.string.string_none));
        }
        // Forces primary email on when the stored title equals the notifications string and fraud
        // alerts are enabled. Trace: if the switch was off, setChecked(true) fires toggleListener,
        // setting the primary flag to true, so the reset from alertToggles below keeps it checked.
        if (getString(R.string.shazam_bolt_notifications).
                equals(readPreference(getString(R.string.sp_key_title), context)) && session.cardAlerts.getFraudEnabled()) {
            primaryEmailSwitch.setChecked(true);
            primaryEmailSwitch.setEnabled(false);
        }
        // Brings all three switches back to the selection's values after the branches above, which
        // may have changed them.
        primaryEmailSwitch.setChecked(alertToggles.getPrimaryCardAlertsEmail());
        secondaryEmailSwitch.setChecked(alertToggles.getSecondaryCardAlertsEmail());
        callbackNumberSwitch.setChecked(alertToggles.getSms());
        // Back from the OTP screens without a code, text messages are turned off.
        if (getArguments() != null && "MobileOTPConfirm".equals(getArguments().getString("PassFrom"))) {
            callbackNumberSwitch.setChecked(false);
        }
        // GetCabCriteria is requested only for a known block status that is not NOT_ALLOWED on a
        // PAN that is not excluded; otherwise pendingRequest stays null and submitAlertSettings
        // skips the CAB update.
        if (session.cardBlockStatus != null) {
            if (session.panExcluded || session.cardBlockStatus.equalsIgnoreCase(
                    BlockState.NOT_ALLOWED.name())) {
                AppUtils.logInfo("PAN excluded from all blocks.");
            } else
                requestCabCriteria();
        }

    }

    /**
     * setOn... calls replace the earlier listeners, but addTextChangedListener adds another
     * watcher each time; because each watcher does the same thing, extra copies do not change the
     * result.
     */
    private void bindListeners() {
        submitButton.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);
        primaryEmailSwitch.setOnCheckedChangeListener(toggleListener);
        secondaryEmailSwitch.setOnCheckedChangeListener(toggleListener);
        callbackNumberSwitch.setOnCheckedChangeListener(toggleListener);
        // This re-arms the one-time warning on every bindListeners call. requestCabCriteria calls
        // bindListeners again after a successful GetCabCriteria, so the warning can appear once
        // more after that.
        shouldWarnOnFocus = true;
        secondaryEmailInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && shouldWarnOnFocus) {
                shouldWarnOnFocus = false;
                if (isAdded())
                    AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                            "You are modifying this card’s secondary email address. " +
                                    "Modifying this secondary email address will affect all alerts for this card.", context);
            }
        });
        secondaryEmailInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Keeps the secondary switch usable only while the field has text; clearing the field
            // also unchecks it, and through toggleListener that clears the secondary flag.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && TextUtils.isEmpty(String.valueOf(s))) {
                    secondaryEmailSwitch.setChecked(false);
                    secondaryEmailSwitch.setEnabled(false);
                } else {
                    secondaryEmailSwitch.setEnabled(true);
                }
            }
        });
    }

    /**
     * Returns the stored string, or null when the key is missing; it gives "" only when the
     * preferences object is null or reading throws.
     */
    private String readPreference(String title, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("BOLT$_ALERTS_BLOCKS", Context.MODE_PRIVATE);
        String name = "";
        try {
            if (sharedPreferences != null) {
                name = sharedPreferences.getString(title, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Chooses the system-alert selection only when the stored title contains the notifications
     * string; for any other title it returns null.
     */
    private CardAlerts.AlertSelection selectAlertSettings(CardAlerts alertSettingsObject) {
        CardAlerts.AlertSelection selection = null;
        if (readPreference(getString(R.string.sp_key_title), context).contains(getString(R.string.shazam_bolt_notifications)))
            selection = alertSettingsObject.getSystemAlert();
        return selection;
    }


    /**
     * Because the dialog cannot be cancelled, its OK button is the only way out, and it always
     * navigates back to AlertsBlocksFragment with the card arguments.
     */
    private void showSimpleAlert(String strTitle, String strMsg, Context mContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.dialog_simple_alert, null);
        builder.setView(customView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        TextView tvTitle = customView.findViewById(R.id.tv_title);
        TextView tvDescription = customView.findViewById(R.id.tv_description);
        Button btOkay = customView.findViewById(R.id.btn_ok);
        tvTitle.setText(strTitle);
        tvDescription.setText(strMsg);
        btOkay.setOnClickListener(view -> {
            alertDialog.dismiss();
            SessionFragment fragment = AlertsBlocksFragment.newInstance(context);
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
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        });
        alertDialog.show();
    }

    /**
     * Final step of a successful submit: posts the fetched CAB criteria back as UpdateCabCriteria
     * and, on success, shows the dialog that leaves this screen.
     */
    private void sendUpdateCabCriteria(CabCriteria cabCriteria) {

        progressDialog.show();
        Request<String> jsonObjectRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            // Paired with resumeSession at the end of this handler; the Volley error path below
            // calls neither.
            suspendSession();
            AppUtils.logInfo("---UpdateCabCriteria Response---");
            progressDialog.dismiss();
            session.responseDocument = XmlParser.parseXml(response);
            NodeList nodeListHeader = session.responseDocument.getElementsByTagName("SessionHeader");
            // Session data in the response header is passed to the session before the result is
            // read.
            for (int i = 0; i < nodeListHeader.getLength(); i++) {
                Element element = (Element) nodeListHeader.item(i);
                session.parseSessionHeader(element);
            }
            NodeList nodeListReturn = session.responseDocument.getElementsByTagName("return");
            // When several "return" elements exist, the values of the last one are kept.
            for (int i = 0; i < nodeListReturn.getLength(); i++) {
                Element element = (Element) nodeListReturn.item(i);
                updateCabResponseCode = XmlParser.getChildText(element, "x_response");
                errorLongMessage = XmlParser.getChildText(element, "x_error_longmessage");
                errorCode = XmlParser.getChildText(element, "x_error_code");
            }
            // x_response "0" is a failure. Example: "0" with x_error_code "1000" logs the user
            // out; "0" with another code shows x_error_longmessage; any other x_response counts as
            // success.
            if (updateCabResponseCode.equalsIgnoreCase("0")) {
                if (errorCode.equalsIgnoreCase("1000")) {
                    session.logout(context);
                } else {
                    if (isAdded())
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorLongMessage, context);
                }
            } else {
                if (isAdded())
                    showSimpleAlert(getString(R.string.dialog_title_success), getString(R.string.dialog_message_alert_settings_success), context);
            }
            resumeSession();
        }, error -> {
            if (error != null && isAdded())
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            progressDialog.dismiss();
        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Volley calls this before delivering the response, so the new cookies are stored
                // before the success listener runs or any later request reads getCookie.
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // Built when Volley asks for the body, so the session id current at send time is
                // used; cabCriteria.toString() supplies the criteria XML inside the card element.
                updateCabCriteriaBody = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                        "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                        "xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header><SessionHeader><sessionId>" +
                        session.getSessionId() + "</sessionId></SessionHeader></soapenv:Header><soapenv:Body>" +
                        "<urn:UpdateCabCriteria soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<!--Use Application Id-->" +
                        "<appid xsi:type=\"urn:UpdateCabCriteriaInputAppId\">" +
                        BOLTApplication.getInstance().appIdXml + "</appid>" +
                        "<card xsi:type=\"urn:UpdateCabCriteriaInput\">" +
                        "<userName xsi:type=\"xsd:string\" xs:type=\"type:string\">" + session.userName + "</userName>" +
                        "<pan xsi:type=\"xsd:string\" xs:type=\"type:string\">" + session.pan + "</pan>" +
                        cabCriteria.toString() +
                        BOLTApplication.getInstance().deviceXml +
                        "</card></urn:UpdateCabCriteria></soapenv:Body></soapenv:Envelope>";


                try {
                    AppUtils.logInfo("---UpdateCabCriteria Request---");
                    return updateCabCriteriaBody.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uce) {
                    return Objects.requireNonNull(uce.getMessage()).getBytes();
                }

            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Request.getHeaders returns an empty map by default, which is replaced with a new
                // HashMap here.
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }
                Map<String, String> headerCurrent = new HashMap<>();
                headerCurrent.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headerCurrent.put("Content-Type", "text/xml; charset=utf-8");
                headerCurrent.put("Cookie", session.getCookie());
                // putAll runs last, so any header from the superclass with the same name overrides
                // SOAPAction, Content-Type or Cookie.
                headerCurrent.putAll(headers);
                return headerCurrent;
            }
        };
        // All three calls use the shared retry policy and the application-wide request queue.
        jsonObjectRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Uses commit rather than apply, so the JSON is written before the OTP screen replaces this
     * fragment.
     */
    @SuppressLint("ApplySharedPref")
    private void saveAlertSettings(CardAlerts alertSettings, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("BOLT$_ALERTS_BLOCKS", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String jsonString = new Gson().toJson(alertSettings);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Removing and committing before the put makes two synchronous writes; the final value
            // is the new JSON either way.
            editor.remove("cardalerts").commit();
            editor.putString("cardalerts", jsonString);
            editor.commit();
        }
    }

    /**
     * Keeps the given Context on the fragment; preferences, dialogs and logout in this class all
     * use this stored context.
     */
    public static CardAlertsFragment2 newInstance(Context context) {
        CardAlertsFragment2 fragment = new CardAlertsFragment2();
        fragment.context = context;
        return fragment;
    }

    /**
     * When CAB blocks do not apply (PAN excluded, no block status, or NOT_ALLOWED), the alert
     * update alone counts as done and success is shown at once.
     */
    private void submitAlertSettings(CabCriteria cabCriteria) {
        if (session.panExcluded || session.cardBlockStatus == null || session.cardBlockStatus.equalsIgnoreCase(
                BlockState.NOT_ALLOWED.name())) {
            if (isAdded())
                showSimpleAlert(getString(R.string.dialog_title_success), getString(R.string.dialog_message_alert_settings_success), context);
        } else
            sendUpdateCabCriteria(cabCriteria);
    }

    /**
     * Returns null when nothing is saved yet or when the JSON cannot be parsed, because the
     * exception is only printed.
     */
    private CardAlerts loadAlertSettings(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("BOLT$_ALERTS_BLOCKS", Context.MODE_PRIVATE);
        CardAlerts alertSettings = null;
        try {
            if (sharedPreferences != null) {
                String jsonString = sharedPreferences.getString("cardalerts", null);
                if (jsonString != null) {
                    alertSettings = new Gson().fromJson(jsonString, CardAlerts.class);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return alertSettings;
    }

    /**
     * Besides finding the views, this gives session.cardAlerts and alertToggles their first
     * values, which bindListeners and later submit handling rely on.
     */
    private void bindViews(View view) {
        if (this.blockStatus != null && this.blockStatus.equalsIgnoreCase(
                BlockState.NOT_ALLOWED.name())) {
            TextView tvHeader = view.findViewById(R.id.tv_alert_header);
            tvHeader.setText(getString(R.string.title_alerts));
        }
        primaryEmailInput = view.findViewById(R.id.et_primary_email);
        secondaryEmailInput = view.findViewById(R.id.et_secondary_email);
        callbackNumberInput = view.findViewById(R.id.et_callback_number);
        primaryEmailSwitch = view.findViewById(R.id.sw_alert_primary_email);
        secondaryEmailSwitch = view.findViewById(R.id.sw_alert_secondary_email);
        callbackNumberSwitch = view.findViewById(R.id.sw_alert_callback_number);
        cancelButton = view.findViewById(R.id.btn_cancel);
        submitButton = view.findViewById(R.id.btn_submit);
        // Loaded here and again in populateAlertSettings; the second load decides the values the
        // screen finally shows.
        session.cardAlerts = loadAlertSettings(context);
        alertToggles = selectAlertSettings(session.cardAlerts);
    }

    /**
     * First network step of submit: sends the whole session.cardAlerts and, on success, hands
     * pendingRequest to submitAlertSettings, which may chain to UpdateCabCriteria.
     */
    private void updateCardAlerts() {
        progressDialog.show();
        Request<String> jsonObjectRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            suspendSession();
            AppUtils.logInfo("---UpdateCardAlerts Response---");
            progressDialog.dismiss();
            session.responseDocument = XmlParser.parseXml(response);
            NodeList nodeListHeader = session.responseDocument.getElementsByTagName("SessionHeader");
            for (int i = 0; i < nodeListHeader.getLength(); i++) {
                Element element = (Element) nodeListHeader.item(i);
                session.parseSessionHeader(element);
            }
            NodeList nodeListReturn = session.responseDocument.getElementsByTagName("return");
            for (int i = 0; i < nodeListReturn.getLength(); i++) {
                Element element = (Element) nodeListReturn.item(i);
                updateCardAlertsResponseCode = XmlParser.getChildText(element, "x_response");
                errorLongMessage = XmlParser.getChildText(element, "x_error_longmessage");
                errorCode = XmlParser.getChildText(element, "x_error_code");
            }
            if (updateCardAlertsResponseCode.equalsIgnoreCase("0")) {
                if (errorCode.equalsIgnoreCase("1000")) {
                    session.logout(context);
                } else {
                    if (isAdded())
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorLongMessage, context);
                }
            } else {
                // Passes pendingRequest as set by the earlier GetCabCriteria call; it is sent only
                // when submitAlertSettings finds CAB blocks apply.
                submitAlertSettings(pendingRequest);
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
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // session.cardAlerts.toString() supplies the alert XML, and mobileOTP is sent
                // empty because this path runs only when no OTP check is required.
                updateCardAlertsBody = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                        "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                        "xmlns:urn=\"urn:ShazamMobileAPI\">\n" +
                        "<soapenv:Header><sessionId>" +
                        session.getSessionId() + "</sessionId></soapenv:Header><soapenv:Body><urn:UpdateCardAlerts soapenv:encodingStyle=" +
                        "\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<!--Use Application Id-->" +
                        "<appid xsi:type=\"urn:UpdateCardAlertsInputAppId\">" + BOLTApplication.getInstance().appIdXml + "</appid><card xsi:type=\"urn:UpdateCardAlertsInput\">" +
                        "<!--You may enter the following 5 items in any order-->" +
                        "<userName xsi:type=\"xsd:string\">" + session.userName + "</userName>" +
                        "<pan xsi:type=\"xsd:string\">" + session.pan + "</pan>" + session.cardAlerts.toString() +
                        "<mobileOTP xsi:type=\"xsd:int\"></mobileOTP>" +
                        BOLTApplication.getInstance().deviceXml + "</card></urn:UpdateCardAlerts></soapenv:Body></soapenv:Envelope>";

                try {
                    AppUtils.logInfo("---UpdateCardAlerts Request---");
                    return updateCardAlertsBody.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uce) {
                    return Objects.requireNonNull(uce.getMessage()).getBytes();
                }

            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }
                Map<String, String> headerCurrent = new HashMap<>();
                headerCurrent.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headerCurrent.put("Content-Type", "text/xml; charset=utf-8");
                headerCurrent.put("Cookie", session.getCookie());
                headerCurrent.putAll(headers);
                return headerCurrent;
            }
        };
        jsonObjectRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Loads the card's CAB criteria into pendingRequest for the later UpdateCabCriteria call, and
     * re-binds listeners once the load succeeds.
     */
    private void requestCabCriteria() {
        progressDialog.show();
        Request<String> jsonObjectRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            suspendSession();
            AppUtils.logInfo("---GetCabCriteria Response---");
            progressDialog.dismiss();
            session.responseDocument = XmlParser.parseXml(response);
            NodeList nodeListHeader = session.responseDocument.getElementsByTagName("SessionHeader");
            for (int i = 0; i < nodeListHeader.getLength(); i++) {
                Element element = (Element) nodeListHeader.item(i);
                session.parseSessionHeader(element);
            }
            NodeList nodeListReturn = session.responseDocument.getElementsByTagName("return");
            for (int i = 0; i < nodeListReturn.getLength(); i++) {
                Element element = (Element) nodeListReturn.item(i);
                getCabResponseCode = XmlParser.getChildText(element, "x_response");
            }
            try {
                // CriteriaXmlParser reads the raw response string again, separately from the DOM
                // document parsed above.
                CabCriteria output = new CriteriaXmlParser(response).parseCriteria();
                // getElementsByTagName returns a list, not null, so the response code is read
                // again from the first x_response; if that element is missing, item(0) is null and
                // the NullPointerException handler shows "Unable to get card block status".
                if (session.responseDocument.getElementsByTagName("x_error") != null) {
                    getCabResponseCode = session.responseDocument.getElementsByTagName("x_response").item(0).getFirstChild().getNodeValue();
                }
                // Same meaning as in the update calls: "0" is failure, and error code "1000" also
                // sets flagged and sessionState on the session before logging out.
                if ("0".equalsIgnoreCase(getCabResponseCode)) {
                    errorCode = session.responseDocument.getElementsByTagName("x_error_code").item(0).getFirstChild().getNodeValue();
                    errorMessage = session.responseDocument.getElementsByTagName("x_error_longmessage").item(0).getFirstChild().getNodeValue();
                    if ("1000".equalsIgnoreCase(errorCode)) {
                        session.flagged = true;
                        session.sessionState = 1;
                        session.logout(context);
                    } else if (isAdded())
                        AppUtils.showAlertDialog("Error", errorMessage, context);
                } else {
                    // A non-null parse result is kept for submit; a null result leaves
                    // pendingRequest as it was.
                    if (output instanceof CabCriteria) {
                        pendingRequest = output;
                    } else if ((Object) output instanceof Exception) {
                        if (nodeListHeader != null) {
                            getCabResponseCode = session.responseDocument.getElementsByTagName("x_response").item(0).getFirstChild().getNodeValue();
                        }
                        if ("0".equalsIgnoreCase(getCabResponseCode)) {
                            errorCode = session.responseDocument.getElementsByTagName("x_error_code").item(0).getFirstChild().getNodeValue();
                            errorMessage = session.responseDocument.getElementsByTagName("x_error_longmessage").item(0).getFirstChild().getNodeValue();
                            if ("1000".equalsIgnoreCase(errorCode)) {
                                session.flagged = true;
                                session.sessionState = 1;
                                session.logout(context);
                            } else if (isAdded())
                                AppUtils.showAlertDialog("Error", errorMessage, context);
                        }
                    }
                    bindListeners();
                }
            } catch (XmlPullParserException | IOException xppe) {
                xppe.printStackTrace();
            } catch (NullPointerException npe) {
                if (isAdded())
                    AppUtils.showAlertDialog("Error", "Unable to get card block status", context);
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
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // Asks only for the criteria of this user name and PAN; the reply is handled by
                // CriteriaXmlParser in the success listener.
                getCabCriteriaBody = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                        "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                        "xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header><SessionHeader><sessionId>" +
                        session.getSessionId() + "</sessionId></SessionHeader></soapenv:Header><soapenv:Body>" +
                        "<urn:GetCabCriteria soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<!--Use Application Id-->" +
                        "<appid xsi:type=\"urn:GetCabCriteriaInputAppId\">" +
                        BOLTApplication.getInstance().appIdXml + "</appid>" +
                        "<card xsi:type=\"urn:GetCabCriteriaInput\">" +
                        "<userName xsi:type=\"xsd:string\">" + session.userName + "</userName>" +
                        "<pan xsi:type=\"xsd:string\">" + session.pan + "</pan>" +
                        BOLTApplication.getInstance().deviceXml +
                        "</card></urn:GetCabCriteria></soapenv:Body></soapenv:Envelope>";


                try {
                    AppUtils.logInfo("---GetCabCriteria Request---");
                    return getCabCriteriaBody.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uce) {
                    return Objects.requireNonNull(uce.getMessage()).getBytes();
                }

            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }
                Map<String, String> headerCurrent = new HashMap<>();
                headerCurrent.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headerCurrent.put("Content-Type", "text/xml; charset=utf-8");
                headerCurrent.put("Cookie", session.getCookie());
                headerCurrent.putAll(headers);
                return headerCurrent;
            }
        };
        jsonObjectRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * A null stored email counts as changed even when the field is empty, so submit then stores ""
     * as the secondary email.
     */
    private boolean hasSecondaryEmailChanged() {
        return !secondaryEmailInput.getText().toString().equalsIgnoreCase(session.cardAlerts.getSecondaryEmail());
    }

    /**
     * Order matters: the session must be set before bindViews reads session.cardAlerts, and
     * listeners must be bound before populateAlertSettings so its setChecked calls update
     * alertToggles.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_notification_transaction, container, false);
        Bundle fragmentBundle = getArguments();
        if (fragmentBundle != null) {
            aggregatorId = fragmentBundle.getString("AggregatorId");
            cardNumber = fragmentBundle.getString("CardNumber");
            accountName = fragmentBundle.getString("AccountName");
            cardExpiration = fragmentBundle.getString("CardExpiration");
            availableBalance = fragmentBundle.getString("AvailableBalance");
            ledgerBalance = fragmentBundle.getString("LedgerBalance");
            blockStatus = fragmentBundle.getString("BlockStatus");
            p2pStatus = fragmentBundle.getString("P2P");
            mobileEnrollmentCode = fragmentBundle.getString("MobileEnrollmentCode");
        }
        // Taken before bindViews, which writes the loaded settings into session.cardAlerts.
        session = SessionManager.getInstance();
        bindViews(view);
        bindListeners();
        populateAlertSettings();
        return view;
    }
}
