/*
 * Shows and edits one card's alert channels and its block on card-not-present transactions. The
 * alert channels are primary email, secondary email and SMS. onCreateView copies the navigation
 * arguments, binds the views and attaches listeners. It then loads saved CardAlerts from shared
 * preferences into the switches. When blocking is allowed, it also posts a GetCabCriteria SOAP
 * request whose result fills alertSettings and sets the block switch. Submit validates the form,
 * then either saves the alerts and moves to OTP confirmation, or posts UpdateCardAlerts, followed
 * by UpdateCabCriteria when block settings changed. State is shared through the SessionManager
 * singleton dao, which holds the session id, cookies, the parsed response document and the card
 * alerts across these requests.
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
import androidx.fragment.app.FragmentManager;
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
 * The context and progressDialog fields used throughout are inherited from the superclass
 * hierarchy, since this class declares neither.
 */
public class CardAlertsFragment extends SessionFragment {
    /**
     * primaryEmailField and callbackNumberField show stored values, or the "none" string when
     * empty; only the secondary email text is read back on submit.
     */
    private EditText primaryEmailField,
            secondaryEmailField,
            callbackNumberField;
    /**
     * The three alert switches map to the primary email, secondary email and SMS flags of
     * cardAlerts; blockInternetSwitch maps to the card-not-present flag of alertSettings.
     */
    private SwitchCompat primaryEmailSwitch,
            secondaryEmailSwitch,
            callbackNumberSwitch,
            blockInternetSwitch;
    private Button cancelButton,
            submitButton;
    /**
     * Copied from the fragment arguments in onCreateView and passed on unchanged to whichever
     * fragment comes next, so that screen can be rebuilt with the same card context.
     */
    private String blockStatus,
            availableBalance,
            ledgerBalance,
            cardNumber,
            cardExpiration,
            accountName,
            aggregatorId,
            p2pStatus,
            mobileEnrollmentCode;
    //Alert Response and Error Details
    private String errorMessage,
            updateCardAlertsResponseCode,
            updateCardAlertsRequest,
            getCabCriteriaResponseCode,
            getCabCriteriaRequest,
            updateCabCriteriaRequest,
            updateCabCriteriaResponseCode,
            errorLongMessage,
            errorCode;
    /**
     * Holds the CabCriteria parsed from the GetCabCriteria response. It stays null until that
     * response arrives with a parsable result, so code reached before then has to check it, as the
     * block switch listener does.
     */
    private CabCriteria alertSettings;

    /**
     * The single alert selection picked by findAlertSettings from dao.cardAlerts; the switch
     * listener and needsMobileOtp read and write it.
     */
    private CardAlerts.AlertSelection cardAlerts = null;
    /**
     * Compared against alertSettings.getHighDollar20() in hasBlockSettingsChanged to decide
     * whether UpdateCabCriteria must be sent.
     */
    private String previousBlockLimit = "-2";
    /**
     * wasBlockEnabled keeps the card-not-present value loaded from the server for change
     * detection; focusAlertShown lets the secondary email warning show once per setListeners call.
     */
    private boolean wasBlockEnabled, focusAlertShown;
    /**
     * Assigned in onCreateView before bindViews, because bindViews already reads and writes
     * dao.cardAlerts.
     */
    SessionManager dao = null;
    private Bundle fragmentArgs;

    /**
     * Handles both buttons. Cancel and the OTP branch of submit each build a fragment and fall
     * through to the shared transaction at the end. The submit path that calls updateCardAlerts
     * returns early, because navigation then waits for the response dialog.
     */
    private final View.OnClickListener onButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SessionFragment fragment;
            switch (v.getId()) {
                case R.id.btn_cancel:
                    hideKeyboard(v);
                    fragment = AlertsBlocksFragment.newInstance(context);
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
                    break;
                case R.id.btn_submit:
                    hideKeyboard(v);
                    // Offline submits stop before any local state is changed or saved.
                    if (!AppUtils.isNetworkAvailable(context)) {
                        if (isAdded()) {
                            AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                                    getString(R.string.internet_message), getContext());
                        }
                        return;
                    }
                    // A block with no alert channel on is rejected, which matches the switch
                    // listener forcing primary email on when the block is turned on.
                    if (isBlockEnabledWithoutAlerts()) {
                        if (isAdded()) {
                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                                    "To enable blocking, you must enable alerting", context);
                        }
                        return;
                    }
                    if (isSecondaryEmailChanged()) {
                        if (isSecondaryEmailValid()) {
                            final String email = secondaryEmailField.getText().toString();
                            dao.cardAlerts.setSecondaryEmail(email);
                        } else {
                            if (isAdded()) {
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                                        "Secondary email is not a valid email", context);
                            }
                        }
                    }

                    // Without a secondary email no alert type can be sent to it
                    if (TextUtils.isEmpty(secondaryEmailField.getText().toString())) {
                        dao.cardAlerts.getHighDollarAlert().setSecondaryCardAlertsEmail(false);
                        dao.cardAlerts.getInternationalAlert().setSecondaryCardAlertsEmail(false);
                        dao.cardAlerts.getInternetAlert().setSecondaryCardAlertsEmail(false);
                        dao.cardAlerts.getSystemAlert().setSecondaryCardAlertsEmail(false);
                        dao.cardAlerts.getFraudAlert().setSecondaryCardAlertsEmail(false);
                    }

                    // An empty field passes, so clearing the secondary email is allowed; a
                    // non-empty invalid address stops here after the dialog shown above.
                    if (!isSecondaryEmailValid()) {
                        return;
                    }

                    if (needsMobileOtp()) {
                        // SMS alerts need the mobile number confirmed by OTP first
                        saveCardAlerts(dao.cardAlerts, context);
                        fragment = MobileOtpConfirmFragment.newInstance(context);
                        Bundle mobileArgs = new Bundle();
                        mobileArgs.putString("AggregatorId", aggregatorId);
                        mobileArgs.putString("CardNumber", cardNumber);
                        mobileArgs.putString("AccountName", accountName);
                        mobileArgs.putString("CardExpiration", cardExpiration);
                        mobileArgs.putString("AvailableBalance", availableBalance);
                        mobileArgs.putString("LedgerBalance", ledgerBalance);
                        mobileArgs.putString("BlockStatus", blockStatus);
                        mobileArgs.putString("P2P", p2pStatus);
                        mobileArgs.putString("MobileEnrollmentCode", mobileEnrollmentCode);

                        // Tags the arguments so the next screen knows which alert screen sent it.
                        mobileArgs.putString("PassFrom", "InternetTransactions");
                        fragment.setArguments(mobileArgs);
                    } else {
                        // The request runs asynchronously; its response decides whether to show an
                        // error or continue to the block settings, so no transaction happens here.
                        updateCardAlerts();
                        return;
                    }
                    break;
                default:
                    return;
            }
            // Replaces whatever is in content_frame; reached only by cancel or the OTP branch,
            // each of which has assigned fragment.
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment);
            fragmentTransaction.commit();
        }
    };

    /**
     * Writes each toggle into cardAlerts or alertSettings. Listeners are attached before
     * bindAlertSettings runs, so its programmatic setChecked calls also pass through here whenever
     * they change a switch's state.
     */
    private final CompoundButton.OnCheckedChangeListener onSwitchCheckedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.sw_alert_primary_email:
                    cardAlerts.setPrimaryCardAlertsEmail(isChecked);
                    break;

                case R.id.sw_alert_secondary_email:
                    cardAlerts.setSecondaryCardAlertsEmail(isChecked);
                    break;

                case R.id.sw_alert_callback_number:
                    cardAlerts.setSms(isChecked);
                    break;
                case R.id.sw_block_internet_transaction:
                    // Turning the block on with every channel off checks primary email, which
                    // re-enters this listener for the primary switch before the block case
                    // finishes.
                    if (isChecked && !isAnyAlertEnabled()) {
                        primaryEmailSwitch.setChecked(true);
                    }
                    // alertSettings is still null before GetCabCriteria returns, so a toggle at
                    // that point changes only the switch.
                    if (alertSettings != null) {
                        alertSettings.setCardNotPresent(isChecked);
                        alertSettings.setUserType18(AlertRecipient.CARD_HOLDER.getvalue());
                    }
                    break;
            }
            if (!isChecked) {//if we're disabling any of them, politely untoggle the block option
                // For example, unchecking primary email while secondary and SMS are off makes
                // isAlertEnabled false, so the block switch is unchecked too. For the block switch
                // itself isAlertEnabled always returns false, and re-unchecking an unchecked
                // switch fires no further event.
                if (!isAlertEnabled(buttonView.getId())) {
                    blockInternetSwitch.setChecked(false);
                }
            }
        }

    };

    /**
     * Posts GetCabCriteria and, on a successful response, stores the parsed CabCriteria,
     * re-attaches listeners and restores the block switch; failures show a dialog, or log out on
     * error code 1000.
     */
    private void fetchCabCriteria() {
        progressDialog.show();
        StringRequest postRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl,
                response -> {
                    // Paired with resumeSession at the end of this handler.
                    suspendSession();
                    AppUtils.logInfo("---GetCabCriteria Response---");
                    progressDialog.dismiss();
                    // Each response replaces the parsed document kept on dao.
                    dao.responseDocument = XmlParser.parseXml(response);

                    // Any SessionHeader elements in the response update the session data held by
                    // dao before the result is examined.
                    NodeList nList = dao.responseDocument.getElementsByTagName("SessionHeader");
                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        Element header = (Element) nList.item(temp);
                        dao.parseSessionHeader(header);
                    }
                    // With several return elements, the x_response of the last one is kept.
                    nList = dao.responseDocument.getElementsByTagName("return");
                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        Element node = (Element) nList.item(temp);
                        getCabCriteriaResponseCode = XmlParser.getChildText(node, "x_response");
                    }

                    try {
                        // parseCriteria yields either a CabCriteria or an Exception object, which
                        // the instanceof checks below tell apart.
                        Object object = new CriteriaXmlParser(response).parseCriteria();
                        // getElementsByTagName returns a list, possibly empty, so this re-reads
                        // the code from the first x_response element. If that element is missing,
                        // item(0) is null and the NullPointerException handler below reports it.
                        if (dao.responseDocument.getElementsByTagName("x_error") != null) {
                            getCabCriteriaResponseCode =
                                    dao.responseDocument.getElementsByTagName("x_response").item(0)
                                            .getFirstChild().getNodeValue();
                        }
                        // A response code of "0" marks a failure whose details are in x_error_code
                        // and x_error_longmessage.
                        if ("0".equalsIgnoreCase(getCabCriteriaResponseCode)) {
                            errorCode =
                                    dao.responseDocument.getElementsByTagName("x_error_code").item(
                                            0).getFirstChild().getNodeValue();
                            errorMessage =
                                    dao.responseDocument.getElementsByTagName("x_error_longmessage")
                                            .item(0).getFirstChild().getNodeValue();
                            // Error code 1000 marks the session as flagged, sets sessionState to 1
                            // and logs out instead of showing the message.
                            if ("1000".equalsIgnoreCase(errorCode)) {

                                dao.flagged = true;
                                dao.sessionState = 1;
                                dao.logout(context);

                            } else {
                                if (isAdded()) {

                                    AppUtils.showAlertDialog("Error", errorMessage, context);
                                }

                            }

                        } else {
                            if (object instanceof CabCriteria) {
                                // Only this branch supplies the alertSettings that
                                // setBlockEnabled, hasBlockSettingsChanged and restoreBlockState
                                // read.
                                alertSettings = (CabCriteria) object;

                            } else if (object instanceof Exception) {
                                if (nList != null) {
                                    getCabCriteriaResponseCode =
                                            dao.responseDocument.getElementsByTagName("x_response")
                                                    .item(0).getFirstChild().getNodeValue();
                                }
                                if ("0".equalsIgnoreCase(getCabCriteriaResponseCode)) {
                                    errorCode = dao.responseDocument
                                            .getElementsByTagName("x_error_code").item(0)
                                            .getFirstChild().getNodeValue();
                                    errorMessage = dao.responseDocument
                                            .getElementsByTagName("x_error_longmessage").item(0)
                                            .getFirstChild().getNodeValue();
                                    if ("1000".equalsIgnoreCase(errorCode)) {
                                        dao.flagged = true;
                                        dao.sessionState = 1;
                                        dao.logout(context);

                                    } else {
                                        if (isAdded()) {
                                            AppUtils.showAlertDialog("Error",
                                                    errorMessage, context);
                                        }
                                    }

                                }
                            }
                            // Runs again once criteria are known, which also resets the one-time
                            // secondary email warning.
                            setListeners();
                            // Setting the switch goes through the switch listener, so a
                            // server-side block with no channel enabled also turns primary email
                            // on.
                            restoreBlockState();
                        }
                    } catch (XmlPullParserException | IOException e) {
                        e.printStackTrace();
                    } catch (NullPointerException nle) {
                        if (isAdded()) {
                            AppUtils.showAlertDialog("Error",
                                    "Unable to get card block status", context);
                        }
                    }
                    resumeSession();

                }, error -> {
            // Any transport error, including a timeout after the retry policy, shows the
            // connection message; session suspension is not touched on this path.
            if (error != null) {
                if (isAdded()) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                            getString(R.string.internet_message), context);
                }
            }
            progressDialog.dismiss();
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                // Cookies from every response are stored before parsing, so the next request's
                // Cookie header carries them.
                dao.storeCookies(response.allHeaders);

                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // Volley calls this when sending, so the session id, user name and PAN are read at
                // that moment and concatenated as-is into the XML; the text is also kept in
                // getCabCriteriaRequest.
                getCabCriteriaRequest =
                        "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header><SessionHeader><sessionId>"
                                + dao.getSessionId() + "</sessionId></SessionHeader></soapenv:Header>"
                                + "<soapenv:Body><urn:GetCabCriteria soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><!--Use Application Id-->"
                                + "<appid xsi:type=\"urn:GetCabCriteriaInputAppId\">"
                                + BOLTApplication.getInstance().appIdXml + "</appid><card xsi:type=\"urn:GetCabCriteriaInput\"><userName xsi:type=\"xsd:string\">"
                                + dao.userName + "</userName><pan xsi:type=\"xsd:string\">"
                                + dao.pan + "</pan>"
                                + BOLTApplication.getInstance().deviceXml + "</card>"
                                + "</urn:GetCabCriteria></soapenv:Body></soapenv:Envelope>";
                try {
                    AppUtils.logInfo("---GetCabCriteria Request---");

                    // Volley's default params encoding is UTF-8, which matches the charset in the
                    // Content-Type header.
                    return getCabCriteriaRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    // If the encoding is rejected, the body sent is the exception message instead
                    // of the envelope.
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }

            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Superclass headers are merged last, so any of them override the three set below.
                Map<String, String> superHeaders = super.getHeaders();
                if (null == superHeaders || superHeaders.equals(Collections.emptyMap())) {
                    superHeaders = new HashMap<>();
                }

                Map<String, String> headers = new HashMap<>();
                headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers.put("Content-Type", "text/xml; charset=utf-8");
                headers.put("Cookie", dao.getCookie());
                headers.putAll(superHeaders);

                return headers;
            }
        };

        postRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * A null stored address makes equalsIgnoreCase return false, so any field text then counts as
     * changed.
     */
    private boolean isSecondaryEmailChanged() {
        return !secondaryEmailField.getText().toString()
                .equalsIgnoreCase(dao.cardAlerts.getSecondaryEmail());
    }

    /**
     * Empty counts as valid, meaning "no secondary email"; anything else must match the Android
     * email address pattern.
     */
    private boolean isSecondaryEmailValid() {
        return TextUtils.isEmpty(secondaryEmailField.getText().toString())
                || Patterns.EMAIL_ADDRESS.matcher(secondaryEmailField.getText().toString()).matches();
    }

    private boolean isAnyAlertEnabled() {

        return primaryEmailSwitch.isChecked()
                || secondaryEmailSwitch.isChecked()
                || callbackNumberSwitch.isChecked();
    }

    /**
     * True only when SMS is selected for this alert and the card's SMS enrollment is not VERIFIED;
     * that sends submit to OTP confirmation instead of updating.
     */
    private boolean needsMobileOtp() {
        return (cardAlerts.getSms()
                && dao.cardAlerts.getSmsEnrolled() != SmsEnrollmentStatus.VERIFIED);
    }

    /**
     * Reloads saved alerts into the form. Each channel switch is enabled only when its address or
     * number exists, the block switch is enabled unless blocking is excluded or not allowed, and
     * in that enabled case block criteria are fetched.
     */
    private void bindAlertSettings() {
        dao.cardAlerts = readCardAlerts(context);
        cardAlerts = findAlertSettings(dao.cardAlerts);
        if (!TextUtils.isEmpty(dao.cardAlerts.getPrimaryEmail())) {
            primaryEmailField.setText(dao.cardAlerts.getPrimaryEmail());
            primaryEmailSwitch.setChecked(cardAlerts.getPrimaryCardAlertsEmail());
        } else {
            // With no primary email the field shows the "none" string and its switch is disabled.
            primaryEmailField.setText(getString(R.string.string_none));
            primaryEmailSwitch.setEnabled(false);
        }
        if (!TextUtils.isEmpty(dao.cardAlerts.getSecondaryEmail())) {
            secondaryEmailField.setText(dao.cardAlerts.getSecondaryEmail());
            secondaryEmailSwitch.setChecked(cardAlerts.getSecondaryCardAlertsEmail());
            secondaryEmailSwitch.setEnabled(true);
        } else {
            // Without a secondary email the switch still shows the stored flag but cannot be
            // changed until text is typed.
            secondaryEmailSwitch.setChecked(cardAlerts.getSecondaryCardAlertsEmail());
            secondaryEmailField.setText("");
            secondaryEmailField.setHint("Secondary Email");
            secondaryEmailSwitch.setEnabled(false);
        }


        if (!TextUtils.isEmpty(dao.cardAlerts.getMobileNumber())) {
            callbackNumberField.setText(
                    PhoneNumberUtils.formatNumber(dao.cardAlerts.getMobileNumber()));
            callbackNumberSwitch.setChecked(cardAlerts.getSms());
        } else {
            callbackNumberField.setText(getString(R.string.string_none));
        }

        fragmentArgs = getArguments();
        if (fragmentArgs != null) {
            if (fragmentArgs.getString("PassFrom") != null) {
                // A return from OTP confirmation first clears the SMS switch here.
                if (Objects.equals(fragmentArgs.getString("PassFrom"), "MobileOTPConfirm")) {
                    callbackNumberSwitch.setChecked(false);
                }
            }

        }

        // These calls come last, so all three channel switches end up matching cardAlerts whatever
        // the branches above set.
        primaryEmailSwitch.setChecked(cardAlerts.getPrimaryCardAlertsEmail());
        secondaryEmailSwitch.setChecked(cardAlerts.getSecondaryCardAlertsEmail());
        callbackNumberSwitch.setChecked(cardAlerts.getSms());

        //setup button status dynamically.
        if (dao.cardBlockStatus != null) {
            // When cardBlockStatus is null, neither branch runs: the block switch keeps its layout
            // state and no criteria are fetched.
            if (dao.panExcluded || dao.cardBlockStatus.equalsIgnoreCase(BlockState.NOT_ALLOWED.name())) {
                blockInternetSwitch.setEnabled(false);

            } else {
                blockInternetSwitch.setEnabled(true);
                fetchCabCriteria();

            }
        }
    }

    /**
     * Called from onCreateView and again after criteria load.
     */
    private void setListeners() {
        submitButton.setOnClickListener(onButtonClickListener);
        cancelButton.setOnClickListener(onButtonClickListener);
        primaryEmailSwitch.setOnCheckedChangeListener(onSwitchCheckedListener);
        secondaryEmailSwitch.setOnCheckedChangeListener(onSwitchCheckedListener);
        callbackNumberSwitch.setOnCheckedChangeListener(onSwitchCheckedListener);
        blockInternetSwitch.setOnCheckedChangeListener(onSwitchCheckedListener);

        focusAlertShown = true;
        // The warning shows only on the first focus after each setListeners call.
        secondaryEmailField.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && focusAlertShown) {
                focusAlertShown = false;
                if (isAdded()) {
                    AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                            "You are modifying this card’s secondary email address. " +
                                    "Modifying this secondary email address will affect all alerts for this card.",
                            context);
                }
            }
        });

        secondaryEmailField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the field unchecks and disables the secondary switch; the uncheck goes
                // through the switch listener and can also clear the block.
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
     * Says whether another channel would still be on if switchId were off. For example, for the
     * primary id with secondary off and SMS on it returns true. The block id and unknown ids
     * return false.
     */
    private boolean isAlertEnabled(int switchId) {
        switch (switchId) {
            case R.id.sw_alert_primary_email:
                return (secondaryEmailSwitch.isChecked() || callbackNumberSwitch.isChecked());

            case R.id.sw_alert_secondary_email:
                return (primaryEmailSwitch.isChecked() || callbackNumberSwitch.isChecked());

            case R.id.sw_alert_callback_number:
                return (primaryEmailSwitch.isChecked() || secondaryEmailSwitch.isChecked());

            case R.id.sw_block_internet_transaction:
                break;
        }
        return false;
    }

    /**
     * Requires alertSettings to be non-null; it records the block state with the card-holder
     * recipient type.
     */
    private void setBlockEnabled(boolean isEnabled) {
        alertSettings.setCardNotPresent(isEnabled);
        alertSettings.setUserType18(AlertRecipient.CARD_HOLDER.getvalue());
    }

    /**
     * For example, a block loaded as false and a switch now on gives true; otherwise the limit
     * from getHighDollar20 is compared with previousBlockLimit.
     */
    private boolean hasBlockSettingsChanged() {
        return wasBlockEnabled != blockInternetSwitch.isChecked()
                || !previousBlockLimit.equals(alertSettings.getHighDollar20());
    }

    private boolean isBlockEnabledWithoutAlerts() {
        return blockInternetSwitch.isChecked()
                && !primaryEmailSwitch.isChecked()
                && !secondaryEmailSwitch.isChecked()
                && !callbackNumberSwitch.isChecked();
    }


    /**
     * Posts UpdateCardAlerts built from dao.cardAlerts. A non-zero response code continues to
     * submitAlertSettings, a "0" code shows the error, and error code 1000 logs out.
     */
    private void updateCardAlerts() {

        progressDialog.show();
        StringRequest postRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl,
                response -> {
                    suspendSession();

                    AppUtils.logInfo("---UpdateCardAlerts Response---");
                    progressDialog.dismiss();
                    dao.responseDocument = XmlParser.parseXml(response);

                    NodeList nList = dao.responseDocument.getElementsByTagName("SessionHeader");
                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        Element header = (Element) nList.item(temp);
                        dao.parseSessionHeader(header);
                    }
                    // As in fetchCabCriteria, the last return element sets the code, message and
                    // error code.
                    nList = dao.responseDocument.getElementsByTagName("return");
                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        Element node = (Element) nList.item(temp);
                        updateCardAlertsResponseCode =
                                XmlParser.getChildText(node, "x_response");
                        errorLongMessage =
                                XmlParser.getChildText(node, "x_error_longmessage");
                        errorCode =
                                XmlParser.getChildText(node, "x_error_code");
                    }
                    if (updateCardAlertsResponseCode.equalsIgnoreCase("0")) {
                        if (errorCode.equalsIgnoreCase("1000")) {

                            dao.logout(context);

                        } else {
                            if (isAdded()) {
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                                        errorLongMessage, context);
                            }
                        }

                    } else {
                        // alertSettings may still be null here if criteria were never loaded;
                        // submitAlertSettings then shows the success dialog directly.
                        submitAlertSettings(alertSettings);
                    }
                    resumeSession();

                }, error -> {
            if (error != null) {
                if (isAdded()) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                            getString(R.string.internet_message), context);
                }
            }
            progressDialog.dismiss();
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                dao.storeCookies(response.allHeaders);
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // The alert elements come from dao.cardAlerts.toString(), and the mobileOTP
                // element is sent empty.
                updateCardAlertsRequest =
                        "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">\n"
                                + "<soapenv:Header><sessionId>"
                                + dao.getSessionId() + "</sessionId></soapenv:Header><soapenv:Body>"
                                + "<urn:UpdateCardAlerts soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><!--Use Application Id-->"
                                + "<appid xsi:type=\"urn:UpdateCardAlertsInputAppId\">"
                                + BOLTApplication.getInstance().appIdXml
                                + "</appid><card xsi:type=\"urn:UpdateCardAlertsInput\"><!--You may enter the following 5 items in any order--><userName xsi:type=\"xsd:string\">"
                                + dao.userName + "</userName><pan xsi:type=\"xsd:string\">"
                                + dao.pan + "</pan>" + dao.cardAlerts.toString()

                                + "<mobileOTP xsi:type=\"xsd:int\"></mobileOTP>"
                                + BOLTApplication.getInstance().deviceXml + "</card></urn:UpdateCardAlerts></soapenv:Body></soapenv:Envelope>";
                try {
                    AppUtils.logInfo("---UpdateCardAlerts Request---");
                    return updateCardAlertsRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> superHeaders = super.getHeaders();
                if (null == superHeaders || superHeaders.equals(Collections.emptyMap())) {
                    superHeaders = new HashMap<>();
                }

                Map<String, String> headers = new HashMap<>();
                headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers.put("Content-Type",
                        "text/xml; charset=utf-8");
                headers.put("Cookie",dao.getCookie());
                headers.putAll(superHeaders);

                return headers;
            }
        };

        postRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(postRequest);


    }

    /**
     * Records the server's card-not-present value for later change detection, then mirrors it on
     * the switch.
     */
    private void restoreBlockState() {
        wasBlockEnabled = alertSettings.getCardNotPresent();
        blockInternetSwitch.setChecked(wasBlockEnabled);
    }

    /**
     * Returns the stored string, or null when the key is absent; "" remains only if the read
     * throws, such as when a non-string value is stored under that key.
     */
    private String readPreference(String key, Context context) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("BOLT$_ALERTS_BLOCKS", Context.MODE_PRIVATE);
        String preference = "";
        if (sharedPreferences != null) {
            try {
                preference = sharedPreferences.getString(key, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return preference;
    }

    /**
     * Returns the internet alert when the saved screen title contains the internet-and-phone title
     * string; for any other title it returns null.
     */
    private CardAlerts.AlertSelection findAlertSettings(CardAlerts cardAlerts) {
        String alertsUiType = readPreference(getString(R.string.sp_key_title),
                context);
        if (alertsUiType.contains(getString(R.string.internetandphonetransactionstitle))) {
            return cardAlerts.getInternetAlert();
        }
        return null;
    }

    /**
     * The order matters: dao must be set before bindViews, and listeners are attached before
     * bindAlertSettings so its setChecked calls reach cardAlerts and alertSettings.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fragment_internet_phone_transaction, container, false);

        fragmentArgs = getArguments();
        if (fragmentArgs != null) {
            aggregatorId = fragmentArgs.getString("AggregatorId");
            cardNumber = fragmentArgs.getString("CardNumber");
            accountName = fragmentArgs.getString("AccountName");
            cardExpiration = fragmentArgs.getString("CardExpiration");
            availableBalance = fragmentArgs.getString("AvailableBalance");
            ledgerBalance = fragmentArgs.getString("LedgerBalance");
            blockStatus = fragmentArgs.getString("BlockStatus");
            p2pStatus = fragmentArgs.getString("P2P");
            mobileEnrollmentCode = fragmentArgs.getString("MobileEnrollmentCode");

        }
        // When blocking is not allowed, the block row is hidden but keeps its space (INVISIBLE),
        // and the header switches to the alerts-only title.
        if (blockStatus != null) {
            if (blockStatus.equalsIgnoreCase(BlockState.NOT_ALLOWED.name())) {
                LinearLayout ll_block = rootView.findViewById(R.id.ll_block);
                ll_block.setVisibility(View.INVISIBLE);
                TextView alertHeader = rootView.findViewById(R.id.tv_alert_header);
                alertHeader.setText(getString(R.string.title_alerts));
            }
        }
        dao = SessionManager.getInstance();
        bindViews(rootView);
        setListeners();
        bindAlertSettings();
        return rootView;
    }

    /**
     * Stores the given context directly in the inherited context field, which the request, dialog
     * and preference code all use.
     */
    public static CardAlertsFragment newInstance(Context context) {
        CardAlertsFragment fragment = new CardAlertsFragment();
        fragment.context = context;
        return fragment;
    }

    /**
     * Sends UpdateCabCriteria only when blocking applies to this card, criteria exist and the
     * block state or limit differs from what was loaded; every other path ends at the success
     * dialog.
     */
    private void submitAlertSettings(CabCriteria cabCriteria) {

        if (!dao.panExcluded && dao.cardBlockStatus != null && cabCriteria != null
                && !dao.cardBlockStatus.equalsIgnoreCase(BlockState.NOT_ALLOWED.name())) {
            try {
                setBlockEnabled(blockInternetSwitch.isChecked());
                if (!hasBlockSettingsChanged()) {
                    if (isAdded()) {
                        showAlertDialog(
                                getString(R.string.dialog_title_success),
                                getString(R.string.dialog_message_alert_settings_success), context);
                    }
                    return;
                }
            } catch (NumberFormatException nfe) {
                if (isAdded()) {
                    AppUtils.showAlertDialog("Invalid input",
                            "Block limit must be a dollar amount.", context);
                }

            }
            sendUpdateCabCriteria(cabCriteria);
        } else {
            if (isAdded()) {
                showAlertDialog(
                        getString(R.string.dialog_title_success),
                        getString(R.string.dialog_message_alert_settings_success), context);
            }
        }

    }

    /**
     * Deserializes the JSON stored under "cardalerts"; it yields null when nothing is saved or
     * Gson fails.
     */
    private CardAlerts readCardAlerts(Context context) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("BOLT$_ALERTS_BLOCKS", Context.MODE_PRIVATE);
        CardAlerts readCardAlerts = null;
        if (sharedPreferences != null) {
            try {
                String json = sharedPreferences.getString("cardalerts", null);

                if (json != null) {
                    Gson gson = new Gson();
                    readCardAlerts = gson.fromJson(json, CardAlerts.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return readCardAlerts;
    }

    private void bindViews(View rootView) {
        primaryEmailField = (EditText) rootView.findViewById(R.id.et_primary_email);
        secondaryEmailField = (EditText) rootView.findViewById(R.id.et_secondary_email);
        callbackNumberField = (EditText) rootView.findViewById(R.id.et_callback_number);

        primaryEmailSwitch = (SwitchCompat) rootView.findViewById(R.id.sw_alert_primary_email);
        secondaryEmailSwitch = (SwitchCompat) rootView.findViewById(R.id.sw_alert_secondary_email);
        callbackNumberSwitch = (SwitchCompat) rootView.findViewById(R.id.sw_alert_callback_number);

        blockInternetSwitch =
                (SwitchCompat) rootView.findViewById(R.id.sw_block_internet_transaction);

        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
        submitButton = (Button) rootView.findViewById(R.id.btn_submit);

        // Loading the alerts here gives the listeners attached next in onCreateView a selection to
        // write into.
        dao.cardAlerts = readCardAlerts(context);
        cardAlerts = findAlertSettings(dao.cardAlerts);
    }


    /**
     * The parameter shadows the field of the same name; its toString() supplies the criteria
     * elements of the request.
     */
    private void sendUpdateCabCriteria(CabCriteria alertSettings) {
        progressDialog.show();
        StringRequest postRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl,
                response -> {
                    suspendSession();

                    AppUtils.logInfo("---UpdateCabCriteria Response---");
                    progressDialog.dismiss();
                    dao.responseDocument = XmlParser.parseXml(response);

                    NodeList nList = dao.responseDocument.getElementsByTagName("SessionHeader");
                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        Element header = (Element) nList.item(temp);
                        dao.parseSessionHeader(header);
                    }
                    nList = dao.responseDocument.getElementsByTagName("return");
                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        Element node = (Element) nList.item(temp);
                        updateCabCriteriaResponseCode =
                                XmlParser.getChildText(node, "x_response");
                        errorLongMessage =
                                XmlParser.getChildText(node, "x_error_longmessage");
                        errorCode =
                                XmlParser.getChildText(node, "x_error_code");
                    }
                    if (updateCabCriteriaResponseCode.equalsIgnoreCase("0")) {
                        if (errorCode.equalsIgnoreCase("1000")) {

                            dao.logout(context);

                        } else {
                            if (isAdded()) {
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                                        errorLongMessage, context);
                            }
                        }

                    } else {
                        // A non-zero code shows the success dialog, whose OK button returns to
                        // AlertsBlocksFragment.
                        if (isAdded()) {
                            showAlertDialog(
                                    getString(R.string.dialog_title_success),
                                    getString(R.string.dialog_message_alert_settings_success), context);
                        }
                    }
                    resumeSession();

                }, error -> {
            if (error != null) {
                if (isAdded()) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                            getString(R.string.internet_message), context);
                }
            }
            progressDialog.dismiss();
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                dao.storeCookies(response.allHeaders);
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // Like the other envelopes, it is built on send, so it reflects alertSettings as
                // modified by setBlockEnabled.
                updateCabCriteriaRequest =
                        "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header><SessionHeader><sessionId>"
                                + dao.getSessionId() + "</sessionId></SessionHeader></soapenv:Header>"
                                + "<soapenv:Body><urn:UpdateCabCriteria soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><!--Use Application Id-->"
                                + "<appid xsi:type=\"urn:UpdateCabCriteriaInputAppId\">"
                                + BOLTApplication.getInstance().appIdXml + "</appid>"
                                + "<card xsi:type=\"urn:UpdateCabCriteriaInput\"><userName xsi:type=\"xsd:string\" xs:type=\"type:string\">"
                                + dao.userName + "</userName>"
                                + "<pan xsi:type=\"xsd:string\" xs:type=\"type:string\">"
                                + dao.pan + "</pan>" + alertSettings.toString()
                                + BOLTApplication.getInstance().deviceXml + "</card></urn:UpdateCabCriteria>"
                                + "</soapenv:Body></soapenv:Envelope>";


                try {
                    AppUtils.logInfo("---UpdateCabCriteria Request---");
                    return updateCabCriteriaRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }

            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> superHeaders = super.getHeaders();
                if (null == superHeaders || superHeaders.equals(Collections.emptyMap())) {
                    superHeaders = new HashMap<>();
                }

                Map<String, String> headers = new HashMap<>();
                headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers.put("Content-Type",
                        "text/xml; charset=utf-8");
                headers.put("Cookie", dao.getCookie());
                headers.putAll(superHeaders);

                return headers;
            }
        };

        postRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(postRequest);


    }

    /**
     * Writes synchronously with commit; the key is removed and committed first, then the new JSON
     * is put and committed.
     */
    @SuppressLint("ApplySharedPref")
    private void saveCardAlerts(CardAlerts cardAlerts, Context context) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("BOLT$_ALERTS_BLOCKS", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            Gson gson = new Gson();
            String json = gson.toJson(cardAlerts);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("cardalerts").commit();
            editor.putString("cardalerts", json);
            editor.commit();
        }
    }

    /**
     * Unlike AppUtils.showAlertDialog, this dialog cannot be cancelled, and its OK button
     * navigates back to AlertsBlocksFragment with this screen's arguments, so it is used only for
     * success messages.
     */
    private void showAlertDialog(String title, String desc, Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewInflated = layoutInflater.inflate(R.layout.dialog_simple_alert, null);
        alertDialogBuilder.setView(viewInflated);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        TextView tvTitle = viewInflated.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        TextView tvDescription = viewInflated.findViewById(R.id.tv_description);
        tvDescription.setText(desc);
        viewInflated.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            alertDialog.dismiss();
            AlertsBlocksFragment fragment = AlertsBlocksFragment.newInstance(CardAlertsFragment.this.context);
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

            FragmentManager fragmentManager = getFragmentManager();
            // The fragment manager can be null once the fragment is detached, in which case the
            // dialog just closes.
            if (fragmentManager != null) {
                FragmentTransaction fragmentTransaction =
                        fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.commit();
            }
        });
        alertDialog.show();
    }
}
