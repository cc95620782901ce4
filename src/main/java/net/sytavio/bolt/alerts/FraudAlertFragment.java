/*
 * Shows where a card's fraud alerts are sent (primary email, secondary email, SMS to the callback
 * number) and sends the user's choices to a SOAP web service. onCreateView copies the card
 * arguments into fields, then runs bindViews, setupListeners and bindCardAlerts in that order.
 * Together they load the saved CardAlerts from shared preferences, tie the switches to the fraud
 * AlertSelection, and fetch the card's block criteria into pendingAction. Submit either opens
 * MobileOtpConfirmFragment for an unverified SMS number or posts UpdateCardAlerts, and after that
 * succeeds, UpdateCabCriteria with pendingAction. All three requests are Volley POSTs that save
 * response cookies and send the session cookie back.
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

/**
 * Lets the user choose where the fraud alerts of a card are sent.
 */

public class FraudAlertFragment extends SessionFragment {

    /**
     * Holds the latest arguments read; bindCardAlerts reads them again to see which screen sent
     * the user here.
     */
    private Bundle bundle;
    /**
     * Request bodies, rebuilt and stored each time Volley asks the matching request for its body.
     */
    private String getCabCriteriaXml;
    private String updateCabCriteriaXml;
    private String updateCardAlertsXml;
    /**
     * Card details received as arguments and passed on unchanged when leaving for
     * AlertsBlocksFragment or MobileOtpConfirmFragment; null when the arguments lack a key.
     */
    private String aggregatorId, cardNumber, accountName, cardExpiration;
    private String availableBalance, ledgerBalance, blockStatus, p2pStatus, mobileEnrollmentCode;
    /**
     * The x_response values of GetCabCriteria, UpdateCardAlerts and UpdateCabCriteria, in that
     * order; the value "0" sends each handler down its error branch.
     */
    private String cabResponseStatus, cardResponseCode, cabResponseCode;
    /**
     * Shared by all three response handlers, so each field holds whatever the most recent response
     * set.
     */
    private String errorCode, errorMessage, errorDescription;
    /**
     * The fraud selection taken from the loaded CardAlerts. The switch listener writes into it and
     * isCallbackUnverified reads its SMS flag. It is null when the stored alert title does not
     * contain the suspected-fraud title.
     */
    private CardAlerts.AlertSelection alertFlags = null;
    /**
     * Session singleton, assigned in onCreateView before any view is bound; its cardAlerts, pan,
     * userName and cookies feed every request here.
     */
    SessionManager session = null;
    private EditText primaryEmailInput, secondaryEmailInput, callbackNumberInput;
    private SwitchCompat primaryEmailSwitch, secondaryEmailSwitch, callbackSwitch;
    private Button cancelButton, submitButton;
    /**
     * Criteria returned by GetCabCriteria. submitAlertChanges sends it once UpdateCardAlerts
     * succeeds, and skips the criteria update while it is null.
     */
    private CabCriteria pendingAction;
    /**
     * One-shot flag: the first focus of the secondary email field after setupListeners shows a
     * warning and clears the flag.
     */
    private boolean focusWarningPending;


    /**
     * Handles Cancel and Submit. Cancel returns to AlertsBlocksFragment at once. Submit validates
     * the form and then either opens the OTP screen or starts the UpdateCardAlerts request.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.btn_cancel:

                    hideKeyboard(v);
                    // The nine card arguments are forwarded so AlertsBlocksFragment can show the
                    // same card.
                    AlertsBlocksFragment alertsBlocksFragment = AlertsBlocksFragment.newInstance(context);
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
                    alertsBlocksFragment.setArguments(args);

                    // The replace is not added to the back stack, so Back does not return to this
                    // form.
                    FragmentTransaction cancelbutton = getFragmentManager().beginTransaction();
                    cancelbutton.replace(R.id.content_frame, alertsBlocksFragment);
                    cancelbutton.commit();

                    break;

                case R.id.btn_submit:

                    hideKeyboard(v);

                    // This check comes before any field is touched, so an offline submit leaves
                    // session.cardAlerts as it was.
                    if(!AppUtils.isNetworkAvailable(context)){
                        {
                            if (isAdded()) {
                                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), getContext());
                            }
                            return;
                        }
                    }

                    if (hasSecondaryEmailChanged()) {
                        if (isSecondaryEmailValid()) {
                            final String secondaryEmail = secondaryEmailInput.getText().toString();
                            session.cardAlerts.setSecondaryEmail(secondaryEmail);
                        } else {
                            if (isAdded()) {
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "Secondary email is not a valid email", context);
                            }
                        }
                    }

                    if (TextUtils.isEmpty(secondaryEmailInput.getText().toString())) {
                        session.cardAlerts.getSystemAlert().setSecondaryCardAlertsEmail(false);
                        session.cardAlerts.getInternationalAlert().setSecondaryCardAlertsEmail(false);
                        session.cardAlerts.getHighDollarAlert().setSecondaryCardAlertsEmail(false);
                        session.cardAlerts.getInternetAlert().setSecondaryCardAlertsEmail(false);
                        session.cardAlerts.getFraudAlert().setSecondaryCardAlertsEmail(false);
                    }
                    // Stops an invalid submit after the dialog above, before anything is saved or
                    // sent.
                    if (!isSecondaryEmailValid()) {
                        return;
                    }
                    // SMS is chosen but the number is not verified. The edits are saved and the
                    // user goes to MobileOtpConfirmFragment with PassFrom "FraudAlerts"; no
                    // request is sent from here.
                    if (isCallbackUnverified()) {
                        // Saved first because loadCardAlerts reads this same preferences key
                        // whenever a new view of this fragment is built.
                        saveCardAlerts(session.cardAlerts, context);
                        MobileOtpConfirmFragment mobileOtpConfirmFragment = MobileOtpConfirmFragment.newInstance(context);
                        args = new Bundle();
                        args.putString("AggregatorId", aggregatorId);
                        args.putString("CardNumber", cardNumber);
                        args.putString("AccountName", accountName);
                        args.putString("CardExpiration", cardExpiration);
                        args.putString("AvailableBalance", availableBalance);
                        args.putString("LedgerBalance", ledgerBalance);
                        args.putString("BlockStatus", blockStatus);
                        args.putString("P2P", p2pStatus);
                        args.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                        args.putString("PassFrom", "FraudAlerts");
                        mobileOtpConfirmFragment.setArguments(args);
                        FragmentTransaction confirmOtp = getFragmentManager().beginTransaction();
                        confirmOtp.replace(R.id.content_frame, mobileOtpConfirmFragment);
                        confirmOtp.commit();
                        break;
                    }else{
                        // With SMS off or already verified, UpdateCardAlerts runs, and its
                        // response handler goes on to the criteria update.
                        updateCardAlerts();
                    }

                    break;

                default:
                    break;
            }
        }
    };

    // Whether the entered secondary email differs from the stored one.
    boolean hasSecondaryEmailChanged() {
        // Also true when no secondary email is stored, since equalsIgnoreCase(null) returns false.
        return !secondaryEmailInput.getText().toString().equalsIgnoreCase(session.cardAlerts.getSecondaryEmail());
    }

    /**
     * Each switch writes its state straight into alertFlags. The setChecked calls in
     * bindCardAlerts fire this listener too whenever they change a switch, so they also update the
     * flags.
     */
    private final CompoundButton.OnCheckedChangeListener checkedListener = (buttonView, isChecked) -> {
        switch (buttonView.getId()) {

            case R.id.sw_alert_primary_email:
                alertFlags.setPrimaryCardAlertsEmail(isChecked);
                break;

            case R.id.sw_alert_secondary_email:
                alertFlags.setSecondaryCardAlertsEmail(isChecked);
                break;

            case R.id.sw_alert_callback_number:
                // The callback switch drives the SMS flag that isCallbackUnverified checks on
                // submit.
                alertFlags.setSms(isChecked);
                break;

            default:
                break;
        }
    };



    private boolean isSecondaryEmailValid() {
        return TextUtils.isEmpty(secondaryEmailInput.getText().toString()) || Patterns.EMAIL_ADDRESS.matcher(secondaryEmailInput.getText().toString()).matches();
    }

    /**
     * True only when SMS is switched on and the card's SMS enrollment is anything other than
     * VERIFIED; submit then routes to the OTP screen.
     */
    private boolean isCallbackUnverified() {
        return alertFlags.getSms() && session.cardAlerts.getSmsEnrolled() != SmsEnrollmentStatus.VERIFIED;
    }


    /**
     * Runs from onCreateView and again after a successful GetCabCriteria. Each run re-arms
     * focusWarningPending, so the warning can show once more. The listeners are attached before
     * bindCardAlerts fills the views, which is why its setChecked and setText calls pass through
     * them.
     */
    private void setupListeners() {
        this.submitButton.setOnClickListener(this.clickListener);
        this.cancelButton.setOnClickListener(this.clickListener);
        this.primaryEmailSwitch.setOnCheckedChangeListener(this.checkedListener);
        this.secondaryEmailSwitch.setOnCheckedChangeListener(this.checkedListener);
        this.callbackSwitch.setOnCheckedChangeListener(this.checkedListener);
        focusWarningPending = true;
        this.secondaryEmailInput.setOnFocusChangeListener((v, hasFocus) -> {
            // The flag is cleared before the dialog opens, so focusing the field again does not
            // repeat the warning.
            if (hasFocus && FraudAlertFragment.this.focusWarningPending) {
                FraudAlertFragment.this.focusWarningPending = false;
                if (FraudAlertFragment.this.isAdded()) {
                    AppUtils.showAlertDialog(FraudAlertFragment.this.getString(R.string.dialog_title_alert), "You are modifying this card’s secondary email address. Modifying this secondary email address will affect all alerts for this card.", context);
                }
            }});
        this.secondaryEmailInput.addTextChangedListener(new TextWatcher () {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text enables the secondary switch. Empty text first unchecks it,
                // which clears the secondary flag through the checked listener, and then disables
                // it so it cannot be turned on without an address.
                if (s == null || !TextUtils.isEmpty(String.valueOf(s))) {
                    secondaryEmailSwitch.setEnabled(true);
                } else {
                    secondaryEmailSwitch.setChecked(false);
                    secondaryEmailSwitch.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }



    /**
     * Finds the views and loads the card alerts. bindCardAlerts repeats the load, so the values
     * assigned here are replaced before onCreateView returns.
     */
    private void bindViews(View view) {
        // A NOT_ALLOWED block status, compared ignoring case, swaps the header for the plain
        // alerts title.
        if(blockStatus!=null &&  blockStatus.equalsIgnoreCase(BlockState.NOT_ALLOWED.name())){
            TextView tv_alertHeader = view.findViewById(R.id.tv_alert_header);
            tv_alertHeader.setText(getString(R.string.title_alerts));
        }
        this.primaryEmailInput = (EditText)view.findViewById(R.id.et_primary_email);
        this.secondaryEmailInput = (EditText)view.findViewById(R.id.et_secondary_email);
        this.callbackNumberInput = (EditText)view.findViewById(R.id.et_callback_number);
        this.primaryEmailSwitch = (SwitchCompat)view.findViewById(R.id.sw_alert_primary_email);
        this.secondaryEmailSwitch = (SwitchCompat)view.findViewById(R.id.sw_alert_secondary_email);
        this.callbackSwitch = (SwitchCompat)view.findViewById(R.id.sw_alert_callback_number);
        this.cancelButton = (Button)view.findViewById(R.id.btn_cancel);
        this.submitButton = (Button)view.findViewById(R.id.btn_submit);
        session.cardAlerts = this.loadCardAlerts(context);
        alertFlags = this.getFraudAlertFlags(session.cardAlerts);
    }

    /**
     * Fills the views from the saved CardAlerts and the fraud selection, then starts
     * GetCabCriteria when the card takes blocks.
     */
    private void bindCardAlerts() {
        session.cardAlerts = loadCardAlerts(context);

        alertFlags = getFraudAlertFlags(session.cardAlerts);

        // Without a primary email the field shows the none text and its switch is disabled, so the
        // primary flag keeps its loaded value.
        if (!TextUtils.isEmpty(session.cardAlerts.getPrimaryEmail())) {
            primaryEmailInput.setText(session.cardAlerts.getPrimaryEmail());
            primaryEmailSwitch.setChecked(alertFlags.getPrimaryCardAlertsEmail());
        } else {
            primaryEmailInput.setText(getString(R.string.string_none));
            primaryEmailSwitch.setEnabled(false);
        }

        if (!TextUtils.isEmpty(session.cardAlerts.getSecondaryEmail())) {
            secondaryEmailInput.setText(session.cardAlerts.getSecondaryEmail());
            secondaryEmailSwitch.setChecked(alertFlags.getSecondaryCardAlertsEmail());
            secondaryEmailSwitch.setEnabled(true);
        } else {
            // The switch is set from the flag first. setText("") then runs the text watcher, whose
            // empty branch unchecks the switch and so clears the secondary flag.
            secondaryEmailSwitch.setChecked(alertFlags.getSecondaryCardAlertsEmail());
            secondaryEmailInput.setText("");
            secondaryEmailInput.setHint("Secondary Email");
            secondaryEmailSwitch.setEnabled(false);
        }

        if (!TextUtils.isEmpty(session.cardAlerts.getMobileNumber())) {
            // The stored number is shown formatted by PhoneNumberUtils; the raw value stays in
            // cardAlerts.
            callbackNumberInput.setText(PhoneNumberUtils.formatNumber(session.cardAlerts.getMobileNumber()));
            callbackSwitch.setChecked(alertFlags.getSms());
        } else {
            callbackNumberInput.setText(getString(R.string.string_none));
        }

        // This test is an exact match on the stored title. For the suspected-fraud title with
        // fraud alerts enabled, the primary switch is locked on. setChecked(true) also sets the
        // primary flag through the listener, so the reassignment below keeps it checked.
        if (getString(R.string.suspectedfraudtitle).equals(this.readAlertPref(getString(R.string.sp_key_title), context)) && this.session.cardAlerts.getFraudEnabled()) {
            this.primaryEmailSwitch.setChecked(true);
            this.primaryEmailSwitch.setEnabled(false);
        }

        // Final pass from the flags. Any call that changes a switch fires the listener with the
        // flag's own value, so the flags and switches end up in agreement.
        primaryEmailSwitch.setChecked(alertFlags.getPrimaryCardAlertsEmail());
        secondaryEmailSwitch.setChecked(alertFlags.getSecondaryCardAlertsEmail());
        callbackSwitch.setChecked(alertFlags.getSms());

        bundle = getArguments();
        // Coming back from the OTP screen with PassFrom "MobileOTPConfirm" turns the callback
        // switch off, which clears the SMS flag through the listener.
        if(bundle!=null && bundle.getString("PassFrom")!=null && Objects.equals(bundle.getString("PassFrom"), "MobileOTPConfirm"))
        {
            callbackSwitch.setChecked(false);
        }

        // Unless the card is excluded from blocks, load its block criteria
        if(session.cardBlockStatus != null) {
            // pendingAction stays null for excluded or NOT_ALLOWED cards and when cardBlockStatus
            // is null, so submit then skips UpdateCabCriteria.
            if (session.panExcluded || session.cardBlockStatus.equalsIgnoreCase(BlockState.NOT_ALLOWED.name())) {
                AppUtils.logInfo("PAN excluded from all blocks.");

            } else {
                requestCabCriteria();
            }
        }
    }

    /**
     * Reads a string from the alerts preferences file, the same file that saveCardAlerts and
     * loadCardAlerts use. Returns null when the key is absent, and "" only when no preferences
     * object is returned or getString throws.
     */
    private String readAlertPref(final String key, final Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences preferences = context.getSharedPreferences("BOLT$_ALERTS_BLOCKS", 0);
        String keyValue = "";
        if (preferences != null) {
            try {
                keyValue = preferences.getString(key, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return keyValue;
    }

    /**
     * Returns the fraud selection when the stored title contains the suspected-fraud title, and
     * null for any other title.
     */
    private CardAlerts.AlertSelection getFraudAlertFlags(final CardAlerts cardAlerts) {
        final String title = this.readAlertPref(getString(R.string.sp_key_title), context);
        CardAlerts.AlertSelection alertFlags = null;
        if (title.contains(getString(R.string.suspectedfraudtitle))) {
            alertFlags = cardAlerts.getFraudAlert();
        }

        return alertFlags;
    }


    /**
     * Success dialog built from dialog_simple_alert. It cannot be cancelled by Back or an outside
     * touch, and its OK button returns to AlertsBlocksFragment with the card arguments.
     */
    private void showAlertDialog(final String title, final String description, final Context context){
        final AlertDialog.Builder dialogBuilderOrderProcessed = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogViewOrderProcessed = inflater.inflate(R.layout.dialog_simple_alert, null);
        dialogBuilderOrderProcessed.setView(dialogViewOrderProcessed);
        AlertDialog alertDialog = dialogBuilderOrderProcessed.create();
        alertDialog.setCancelable(false);

        TextView tv_title = dialogViewOrderProcessed.findViewById(R.id.tv_title);
        tv_title.setText(title);
        TextView tv_description = dialogViewOrderProcessed.findViewById(R.id.tv_description);
        tv_description.setText(description);

        Button btn_ok = dialogViewOrderProcessed.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener((view -> {
            // Dismisses first, then replaces content_frame; this transaction is not added to the
            // back stack either.
            alertDialog.dismiss();
            AlertsBlocksFragment alertsBlocksFragment = AlertsBlocksFragment.newInstance(this.context);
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
            alertsBlocksFragment.setArguments(args);

            FragmentTransaction ftpayment = getFragmentManager().beginTransaction();
            ftpayment.replace(R.id.content_frame, alertsBlocksFragment);
            ftpayment.commit();
        }));
        alertDialog.show();
    }

    /**
     * Posts UpdateCabCriteria with the given criteria. It is reached only through
     * submitAlertChanges after UpdateCardAlerts has succeeded, and its success dialog ends the
     * submit.
     */
    private void updateCabCriteria(final CabCriteria cabCriteria) {
        progressDialog.show();
        StringRequest updateUserNumberSR = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            suspendSession();
            AppUtils.logInfo("---UpdateCabCriteria Response---" + response);
            progressDialog.dismiss();
            // The parsed document is kept on the session and replaces the previous response's.
            session.responseDocument = XmlParser.parseXml(response);
            NodeList nlheaderlist = session.responseDocument.getElementsByTagName("SessionHeader");
            // Every SessionHeader in the response is handed to the session before the result is
            // read.
            for(int headerIdx = 0; headerIdx < nlheaderlist.getLength(); headerIdx++) {
                Element sessionHeader = (Element) nlheaderlist.item(headerIdx);
                session.parseSessionHeader(sessionHeader);
            }
            NodeList nlAlertArchive = session.responseDocument.getElementsByTagName("return");
            // When several return elements exist, the last one's values win.
            for (int nlAlertArchiveIndex = 0; nlAlertArchiveIndex < nlAlertArchive.getLength(); nlAlertArchiveIndex++) {
                final Element node = (Element) nlAlertArchive.item(nlAlertArchiveIndex);
                cabResponseCode = XmlParser.getChildText(node, "x_response");
                errorMessage = XmlParser.getChildText(node, "x_error_longmessage");
                errorCode = XmlParser.getChildText(node, "x_error_code");
            }
            // "0" is the failure path: error code 1000 logs out, and any other code shows the
            // server's long message. Any other x_response is taken as success. Example: "1" shows
            // the success dialog, while "0" with code "2" shows the message.
            if(cabResponseCode.equalsIgnoreCase("0")) {
                if(errorCode.equalsIgnoreCase("1000")) {
                    session.logout(context);
                }else {
                    if (isAdded()) {
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                    }
                }
            }else if(isAdded()){
                showAlertDialog(getString(R.string.dialog_title_success), "Alert setting modifications have been accepted and applied to your account.", context);
            }
            // Pairs with the suspendSession call at the top of this handler.
            resumeSession();
        }, error -> {
            // Any non-null Volley error shows the no-internet message, whatever its cause.
            if (error != null) {
                if (isAdded()) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                }
            }
            progressDialog.dismiss();
        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Passes response.allHeaders to session.storeCookies before the parent handles the response,
                // so the Cookie header of later requests can use it.
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // Built on each getBody call. The criteria's toString and the application's appId
                // and device XML fragments go inside the card element as they are.
                updateCabCriteriaXml = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
                        " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                        "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                        "xmlns:urn=\"urn:ShazamMobileAPI\">" +
                        "<soapenv:Header>" +
                        "<SessionHeader>"+ "<sessionId>" + session.getSessionId() +"</sessionId>" + "</SessionHeader>" +
                        "</soapenv:Header>" +
                        "<soapenv:Body>" +
                        "<urn:UpdateCabCriteria soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<!--Use Application Id-->" +
                        "<appid xsi:type=\"urn:UpdateCabCriteriaInputAppId\">" +
                        BOLTApplication.getInstance().appIdXml +
                        "</appid>" +
                        "<card xsi:type=\"urn:UpdateCabCriteriaInput\">" +
                        "<userName xsi:type=\"xsd:string\" xs:type=\"type:string\">" + session.userName + "</userName>" +
                        "<pan xsi:type=\"xsd:string\" xs:type=\"type:string\">" + session.pan + "</pan>" +
                        cabCriteria.toString() +
                        BOLTApplication.getInstance().deviceXml +
                        "</card>" +
                        "</urn:UpdateCabCriteria>" +
                        "</soapenv:Body>" +
                        "</soapenv:Envelope>";
                try {
                    AppUtils.logInfo("---UpdateCabCriteria Request---");
                    // Volley's parameter encoding is UTF-8 unless overridden, matching the
                    // Content-Type header.
                    return updateCabCriteriaXml.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException e) {
                    // If the encoding is rejected, the bytes of the exception message are sent as
                    // the body.
                    return Objects.requireNonNull(e.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerParams = super.getHeaders();
                // A null or empty parent map is replaced by an empty HashMap so putAll below has a
                // map to copy.
                if (headerParams == null || headerParams.equals(Collections.emptyMap())) {
                    headerParams = new HashMap<>();
                }
                final Map<String, String> params = new HashMap<>();
                // SOAPAction carries the service URL string.
                params.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                params.put("Content-Type", "text/xml; charset=utf-8");
                params.put("Cookie", session.getCookie());
                // Parent headers are copied last, so any of them with the same name replaces
                // SOAPAction, Content-Type or Cookie.
                params.putAll(headerParams);
                return params;
            }
        };
        // AppUtils supplies the timeout and retry settings used by all three requests.
        updateUserNumberSR.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(updateUserNumberSR);
    }

    /**
     * commit writes synchronously, which is what the suppression covers. The JSON is therefore
     * written before the OTP screen replaces this fragment.
     */
    @SuppressLint("ApplySharedPref")
    private void saveCardAlerts(final CardAlerts cardAlertsObject, final Context context) {

        // Stores the whole CardAlerts as Gson JSON under "cardalerts"; loadCardAlerts reads the
        // same key back.
        final SharedPreferences sharedPreferences = context.getSharedPreferences("BOLT$_ALERTS_BLOCKS", 0);
        if (sharedPreferences != null) {
            Gson gson = new Gson();
            String cardAlertsJson = gson.toJson(cardAlertsObject);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The old entry is removed and committed on its own, then the new JSON is put and
            // committed, giving two synchronous writes.
            editor.remove("cardalerts").commit();
            editor.putString("cardalerts", cardAlertsJson);
            editor.commit();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_fraud_alert_transaction, container, false);
        // Arguments are read before binding because bindViews checks blockStatus.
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
        // The session must be set before bindViews, which assigns session.cardAlerts.
        session = SessionManager.getInstance();
        bindViews(rootView);
        setupListeners();
        bindCardAlerts();
        return rootView;
    }

    /**
     * Returns null when no JSON is stored or when Gson fails to parse it; the exception is only
     * printed.
     */
    private CardAlerts loadCardAlerts(final Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("BOLT$_ALERTS_BLOCKS", 0);
        CardAlerts cardAlertsObject = null;
        if (sharedPreferences != null) {
            try {
                String cardAlertsJson = sharedPreferences.getString("cardalerts", null);
                if (cardAlertsJson != null) {
                    Gson gson = new Gson();
                    cardAlertsObject = gson.fromJson(cardAlertsJson, CardAlerts.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return cardAlertsObject;
    }

    /**
     * Sets the context field that the listeners, dialogs and requests use.
     */
    public static FraudAlertFragment newInstance(Context context) {
        FraudAlertFragment fragment = new FraudAlertFragment();
        fragment.context = context;
        return fragment;
    }

    // Requests the card's block criteria (GetCabCriteria) and enables the listeners on success.
    private void requestCabCriteria() {
        // Both listeners below dismiss this progress dialog.
        progressDialog.show();

        // On success, the session headers are read, x_response is taken, and CriteriaXmlParser
        // turns the same response text into a CabCriteria.
        StringRequest sessionTimeMS = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            suspendSession();
            AppUtils.logInfo("---GetCabCriteria Response---" + response);
            progressDialog.dismiss();
            CabCriteria cabCriteria = null;
            session.responseDocument = XmlParser.parseXml(response);
            NodeList nlheaderlist = session.responseDocument.getElementsByTagName("SessionHeader");
            for(int headerIdx = 0; headerIdx < nlheaderlist.getLength(); headerIdx++) {
                Element sessionHeader = (Element) nlheaderlist.item(headerIdx);
                session.parseSessionHeader(sessionHeader);
            }
            NodeList nlAlertArchive = session.responseDocument.getElementsByTagName("return");
            for (int nlAlertArchiveIndex = 0; nlAlertArchiveIndex < nlAlertArchive.getLength(); nlAlertArchiveIndex++) {
                final Element node = (Element) nlAlertArchive.item(nlAlertArchiveIndex);
                cabResponseStatus = XmlParser.getChildText(node, "x_response");
            }

            try{
                // The raw response string is parsed a second time by CriteriaXmlParser. Its XML
                // errors are caught below and only printed.
                CriteriaXmlParser parser = new CriteriaXmlParser(response);
                cabCriteria = parser.parseCriteria();
                // x_response is read again, from the first such element in the document. item(0)
                // of an empty list is null, and the resulting NullPointerException reaches the
                // catch that shows the block-status error.
                if (this.session.responseDocument.getElementsByTagName("x_error") != null) {
                    NodeList cabXmlNodeList = this.session.responseDocument.getElementsByTagName("x_response");
                    cabResponseStatus = cabXmlNodeList.item(0).getFirstChild().getNodeValue();
                }
                // "0" is the failure path. Code 1000 flags the session, sets sessionState to 1 and
                // logs out; any other code shows the long description. setupListeners is not run
                // again on this path.
                if("0".equalsIgnoreCase(cabResponseStatus)){
                    NodeList cabXmlNodeList = this.session.responseDocument.getElementsByTagName("x_error_code");
                    errorCode = cabXmlNodeList.item(0).getFirstChild().getNodeValue();
                    cabXmlNodeList = this.session.responseDocument.getElementsByTagName("x_error_longmessage");
                    errorDescription = cabXmlNodeList.item(0).getFirstChild().getNodeValue();
                    if("1000".equalsIgnoreCase(errorCode)){
                        session.flagged = true;
                        session.sessionState = 1;
                        session.logout(context);
                    }else{
                        if(isAdded()){
                            AppUtils.showAlertDialog("Error", errorDescription, context);
                        }
                    }
                }else {
                    // A non-null criteria becomes pendingAction, which submit later passes to
                    // submitAlertChanges.
                    if(cabCriteria instanceof CabCriteria){
                        pendingAction = cabCriteria;
                    }else if((Object) cabCriteria instanceof Exception){
                        NodeList cabXmlNodeList;
                        if (nlheaderlist != null) {
                            cabXmlNodeList = this.session.responseDocument.getElementsByTagName("x_response");
                            cabResponseStatus = cabXmlNodeList.item(0).getFirstChild().getNodeValue();
                        }
                        if("0".equalsIgnoreCase(cabResponseStatus)){
                            cabXmlNodeList = this.session.responseDocument.getElementsByTagName("x_error_code");
                            errorCode = cabXmlNodeList.item(0).getFirstChild().getNodeValue();
                            cabXmlNodeList = this.session.responseDocument.getElementsByTagName("x_error_longmessage");
                            errorDescription = cabXmlNodeList.item(0).getFirstChild().getNodeValue();
                            if("1000".equalsIgnoreCase(errorCode)){
                                session.flagged = true;
                                session.sessionState = 1;
                                session.logout(context);
                            }else{
                                if(isAdded()){
                                    AppUtils.showAlertDialog("Error", errorDescription, context);
                                }
                            }
                        }
                    }
                    // Runs again after any non-"0" response, which re-arms the secondary email
                    // focus warning.
                    setupListeners();
                }
            }catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }
            catch (NullPointerException e) {
                if(isAdded()){
                    AppUtils.showAlertDialog("Error", "Unable to get card block status", context);
                }
            }
            resumeSession();
        }, error -> {
            if (error != null) {
                if (isAdded()) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                }
            }
            progressDialog.dismiss();
        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Cookies are saved here on Volley's worker thread, before the response listener
                // runs.
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // Same envelope shape as UpdateCabCriteria without the criteria: only the user
                // name, pan and the application and device fragments are sent.
                getCabCriteriaXml ="<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
                " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "xmlns:urn=\"urn:ShazamMobileAPI\">" +
                "<soapenv:Header>" +
                "<SessionHeader>"+ "<sessionId>" + session.getSessionId() +"</sessionId>" + "</SessionHeader>" +
                "</soapenv:Header>" +
                "<soapenv:Body>" +
                "<urn:GetCabCriteria soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<!--Use Application Id-->" +
                "<appid xsi:type=\"urn:GetCabCriteriaInputAppId\">"+
                BOLTApplication.getInstance().appIdXml+
                "</appid>" +
                "<card xsi:type=\"urn:GetCabCriteriaInput\">" +
                "<userName xsi:type=\"xsd:string\">" + session.userName +"</userName>" +
                "<pan xsi:type=\"xsd:string\">" + session.pan + "</pan>" +
                BOLTApplication.getInstance().deviceXml +
                "</card>" +
                "</urn:GetCabCriteria>" +
                "</soapenv:Body>" +
                "</soapenv:Envelope>";
                try {
                    AppUtils.logInfo("---GetCabCriteria Request---");
                    return getCabCriteriaXml.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException e) {
                    return Objects.requireNonNull(e.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Same header merge as the other two requests: parent headers override the three
                // set here.
                Map<String, String> headerParams = super.getHeaders();
                if (headerParams == null || headerParams.equals(Collections.emptyMap())) {
                    headerParams = new HashMap<>();
                }
                final Map<String, String> params = new HashMap<>();
                params.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                params.put("Content-Type", "text/xml; charset=utf-8");
                params.put("Cookie", session.getCookie());
                params.putAll(headerParams);

                return params;
            }
        };
        sessionTimeMS.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(sessionTimeMS);
    }

    // Sends the card's alert settings (UpdateCardAlerts), then the block criteria.
    private void updateCardAlerts() {
        // Posts the whole session.cardAlerts. Only a reply whose x_response is not "0" continues
        // to submitAlertChanges with pendingAction.
        progressDialog.show();
        StringRequest updateUserNumberSR = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            suspendSession();
            AppUtils.logInfo("---UpdateCardAlerts Response---" + response);
            progressDialog.dismiss();
            session.responseDocument = XmlParser.parseXml(response);
            NodeList nlheaderlist = session.responseDocument.getElementsByTagName("SessionHeader");
            for(int headerIdx = 0; headerIdx < nlheaderlist.getLength(); headerIdx++) {
                Element sessionHeader = (Element) nlheaderlist.item(headerIdx);
                session.parseSessionHeader(sessionHeader);
            }
            NodeList nlAlertArchive = session.responseDocument.getElementsByTagName("return");
            for (int nlAlertArchiveIndex = 0; nlAlertArchiveIndex < nlAlertArchive.getLength(); nlAlertArchiveIndex++) {
                final Element node = (Element) nlAlertArchive.item(nlAlertArchiveIndex);
                cardResponseCode = XmlParser.getChildText(node, "x_response");
                errorMessage = XmlParser.getChildText(node, "x_error_longmessage");
                errorCode = XmlParser.getChildText(node, "x_error_code");
            }
            // Failure: code 1000 logs out without setting session.flagged, and any other code
            // shows the long message. pendingAction is not sent.
            if(cardResponseCode.equalsIgnoreCase("0")) {
                if(errorCode.equalsIgnoreCase("1000")) {
                    session.logout(context);
                }else{
                    if (isAdded()) {
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                    }
                }
            }else {submitAlertChanges(pendingAction);}
            resumeSession();
        }, error -> {
            if (error != null) {
                if (isAdded()) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                }
            }
            progressDialog.dismiss();
        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Stores cookies before the response listener runs, as in the other two requests.
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // Here the session id sits directly in the SOAP header, without the SessionHeader
                // element the other two envelopes use. session.cardAlerts.toString() supplies the
                // alert fields, and mobileOTP is sent empty.
                updateCardAlertsXml = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
                        " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                        "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                        "xmlns:urn=\"urn:ShazamMobileAPI\">\n" +
                        "<soapenv:Header><sessionId>" + session.getSessionId() + "</sessionId></soapenv:Header>" +
                        "<soapenv:Body>" +
                        "<urn:UpdateCardAlerts soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<!--Use Application Id-->" +
                        "<appid xsi:type=\"urn:UpdateCardAlertsInputAppId\">" +
                        BOLTApplication.getInstance().appIdXml+
                        "</appid>" +
                        "<card xsi:type=\"urn:UpdateCardAlertsInput\">" +
                        "<!--You may enter the following 5 items in any order-->" +
                        "<userName xsi:type=\"xsd:string\">"+session.userName+"</userName>" +
                        "<pan xsi:type=\"xsd:string\">" + session.pan + "</pan>" +
                        session.cardAlerts.toString() +
                        "<mobileOTP xsi:type=\"xsd:int\"></mobileOTP>" +
                        BOLTApplication.getInstance().deviceXml +
                        "</card>" +
                        "</urn:UpdateCardAlerts>" +
                        "</soapenv:Body>" +
                        "</soapenv:Envelope>";
                try {
                    AppUtils.logInfo("---UpdateCardAlerts Request---");
                    return updateCardAlertsXml.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException e) {
                    return Objects.requireNonNull(e.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerParams = super.getHeaders();
                if (headerParams == null || headerParams.equals(Collections.emptyMap())) {
                    headerParams = new HashMap<>();
                }
                final Map<String, String> params = new HashMap<>();
                params.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                params.put("Content-Type", "text/xml; charset=utf-8");
                params.put("Cookie", session.getCookie());
                params.putAll(headerParams);

                return params;
            }
        };
        updateUserNumberSR.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(updateUserNumberSR);
    }
    /**
     * Excluded or NOT_ALLOWED cards, and cards whose criteria were never loaded, end with the
     * success dialog and send no criteria. Other cards need a network before UpdateCabCriteria is
     * sent.
     */
    private void submitAlertChanges(final CabCriteria cabCriteria) {
        // A null cabCriteria also covers a GetCabCriteria that failed, was skipped or had not
        // answered before submit. Example: cardBlockStatus "not_allowed" matches NOT_ALLOWED
        // ignoring case, so the success dialog shows at once.
        if (cabCriteria == null || session.panExcluded || BlockState.NOT_ALLOWED.name().equalsIgnoreCase(session.cardBlockStatus)) {
            if (isAdded()) {
                showAlertDialog(getString(R.string.dialog_title_success), getString(R.string.dialog_message_alert_settings_success), context);
            }
        } else {
            // The network is checked again after the UpdateCardAlerts round trip. Going offline
            // here leaves the alerts updated on the server and the criteria unsent.
            if (!AppUtils.isNetworkAvailable(context)) {
                if (isAdded()) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                }
            } else {
                updateCabCriteria(cabCriteria);
            }
        }
    }
}
