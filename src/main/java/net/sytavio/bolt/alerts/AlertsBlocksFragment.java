/*
 * Shows a card's alert categories and a temporary-block switch, and the screen becomes interactive
 * only after SOAP replies arrive. onCreateView restores the card arguments and, when online,
 * starts loadCardAlerts. That response stores the alerts in the shared session, then either binds
 * the rows directly (block status NOT_ALLOWED) or chains into fetchCardBlock, which reads the
 * block state and then labels rows, attaches listeners and sets the switch. Moving the switch
 * sends updateCardBlock; its response reapplies the state and calls loadUserCards, which refreshes
 * the account list and broadcasts a P2P flag. Row taps and done replace this fragment in
 * content_frame, passing the same nine card values onward.
 */
package net.sytavio.bolt.alerts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import net.sytavio.bolt.AlertsXmlParser;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.account.NoticeExtras;
import net.sytavio.bolt.alerts2.BlockState;
import net.sytavio.bolt.alerts2.CardAlerts;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Uses the inherited context, progressDialog, suspendSession and resumeSession throughout. Each
 * response listener brackets its work between suspendSession and resumeSession, and context is
 * assigned by newInstance.
 */
public class AlertsBlocksFragment extends SessionFragment {

    private final static String logTag = AlertsBlocksFragment.class.getSimpleName();
    private TextView transactionAmountView;
    private TextView internetView;
    private TextView transactionUsView;
    /**
     * Container of the fraud row. Its clickability is copied from the fraud text view's enabled
     * state in bindClickListeners.
     */
    private LinearLayout suspectedFraudLayout;
    private TextView fraudAlertView;
    private TextView notificationView;
    private Button doneButton;
    private SwitchCompat tempBlockSwitch;
    /**
     * Current block state, held as one of the BlockState names and always compared
     * case-insensitively. It starts from the BlockStatus argument, is overwritten from
     * session.cardBlockStatus by applyBlockStatusUi, and is forwarded to every fragment this
     * screen opens. While it is null, the switch listener sends no request.
     */
    private String blockStatus;
    /**
     * aggregatorId, accountName, cardExpiration, mobileEnrollmentCode and p2pValue are only copied
     * from the arguments into the bundles of the fragments opened from here.
     */
    private String aggregatorId;
    /**
     * Compared with each NoticeExtras owner when done is pressed, to find this card's balances in
     * the session account list.
     */
    private String cardNumber;
    private String accountName;
    private String cardExpiration;
    /**
     * Starts from the arguments and is replaced from the session account list when done is pressed
     * on a NOT_BLOCKED card. It becomes "NA" when the matching entry has no value.
     */
    private String availableBalance;
    private String ledgerBalance;
    private String mobileEnrollmentCode;
    private String p2pValue;
    /**
     * Same bundle reference that was handed to setArguments. restoreArguments uses it when
     * getArguments returns null.
     */
    private Bundle savedArguments;
    /**
     * Written only by the exception branch of loadCardAlerts. loadUserCards declares its own local
     * with this name, which hides this field.
     */
    private String responseCode;
    /**
     * Set by loadUserCards from each return element. The other response handlers use locals of the
     * same name.
     */
    private String errorCode;
    /**
     * Recomputed from the account list on each loadUserCards response and then broadcast, whether
     * true or false.
     */
    private boolean p2pEnabled;
    /**
     * Holds the last envelope built by the GetCardAlerts getBody. The other two request fields of
     * this kind keep their own last envelope the same way.
     */
    private String alertsSoapRequest;
    /**
     * The x_response of the last return element in the latest GetCardAlerts reply. If a reply
     * fails to parse, the value from an earlier call remains; blockResponseCode and
     * updateResponseCode behave the same way.
     */
    private String alertsResponseCode;
    private TextView blockMessageView;
    private String blockSoapRequest;
    private String blockResponseCode;
    private String updateSoapRequest;
    private String updateResponseCode;
    private String errorLongMessage;

    /**
     * Assigned from SessionManager.getInstance in onCreateView. Request bodies, headers, listeners
     * and click handlers all read it, so none of them may run before onCreateView.
     */
    SessionManager session = null;

    /**
     * One listener shared by the five alert rows and the done button, dispatching on view id. Each
     * row case opens its settings fragment; done returns to the card action screen.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            switch (view.getId()) {
                case R.id.tv_transaction_amount:
                    openTransactionAmount();
                    break;
                case R.id.tv_internet:
                    openInternetAndPhone();
                    break;
                case R.id.tv_transaction_us:
                    openTransactionsOutsideUs();
                    break;
                case R.id.tv_fraud_alert:
                    openSuspectedFraud();
                    break;
                case R.id.tv_notification:
                    openNotifications();
                    break;
                case R.id.btn_done:
                    // Balances are refreshed only for a NOT_BLOCKED card. Otherwise the values
                    // received in the arguments are passed on unchanged.
                    if (blockStatus.equalsIgnoreCase(BlockState.NOT_BLOCKED.name())) {
                        // Scans every entry of the session account list that is a NoticeExtras and
                        // whose owner equals cardNumber. If several match, the values of the last
                        // one stay.
                        for (int i = 0; i < session.accountList.size(); i++) {
                            if (session.accountList.get(i) instanceof NoticeExtras) {
                                NoticeExtras noticeExtras = (NoticeExtras) session.accountList.get(i);

                                if (noticeExtras.getOwner().equals(cardNumber)) {
                                    availableBalance = noticeExtras.getChannel();
                                    ledgerBalance = noticeExtras.getKind();

                                    if (availableBalance != null) {
                                        // Every "+" in the text becomes a dollar sign, so
                                        // "+125.00" is shown as "$125.00".
                                        availableBalance = availableBalance.replace("+", "$");
                                    } else {
                                        availableBalance = "NA";
                                    }

                                    if (ledgerBalance != null) {
                                        ledgerBalance = ledgerBalance.replace("+", "$");
                                    } else {
                                        ledgerBalance = "NA";
                                    }
                                }
                            }
                        }
                    }

                    // Hands the card action screen all nine card values, including any balances
                    // refreshed above and the current block state.
                    final Fragment cardActionFragment = CardActionFragment.newInstance(context);
                    final Bundle args = new Bundle();
                    args.putString("AggregatorId", aggregatorId);
                    args.putString("CardNumber", cardNumber);
                    args.putString("AccountName", accountName);
                    args.putString("CardExpiration", cardExpiration);
                    args.putString("AvailableBalance", availableBalance);
                    args.putString("LedgerBalance", ledgerBalance);
                    args.putString("BlockStatus", blockStatus);
                    args.putString("P2P", p2pValue);
                    args.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                    cardActionFragment.setArguments(args);
                    final FragmentTransaction cardActionTransaction = getFragmentManager().beginTransaction();
                    cardActionTransaction.replace(R.id.content_frame, cardActionFragment);
                    cardActionTransaction.commit();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs only inside the response chain, after bindViewsWithLabels has looked the rows up again,
     * so listeners land on those views. In both flows it runs after setAlertViewsEnabled, so the
     * fraud row's enabled state set here from getFraudEnabled overrides the one set from
     * getFraudAlert.
     */
    private void bindClickListeners() {
        transactionAmountView.setOnClickListener(this.clickListener);
        internetView.setOnClickListener(this.clickListener);
        fraudAlertView.setOnClickListener(this.clickListener);
        transactionUsView.setOnClickListener(this.clickListener);
        notificationView.setOnClickListener(this.clickListener);
        doneButton.setOnClickListener(this.clickListener);

        if (!session.cardAlerts.getFraudEnabled()) {
            fraudAlertView.setEnabled(false);
        } else {
            fraudAlertView.setEnabled(true);
        }
        // The surrounding layout is clickable only when the fraud row itself is enabled.
        suspectedFraudLayout.setClickable(fraudAlertView.isEnabled());

        // checked means the card is active (not blocked)
        tempBlockSwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            // Turning the switch on requests NOT_BLOCKED and turning it off requests BLOCKED. For
            // example, with blockStatus BLOCKED, switching on calls
            // updateCardBlock("NOT_BLOCKED"). The field is not changed here; it changes only when
            // a response reaches applyBlockStatusUi.
            if (isChecked) {

                // Offline, only the connection dialog appears and the switch stays where the user
                // moved it. isAdded guards getString, which throws when the fragment is not
                // attached.
                if (!AppUtils.isNetworkAvailable(context)) {
                    if (!isAdded()) {
                        return ;
                    } else {
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                        return ;
                    }
                }

                // A NOT_ALLOWED card never produces a request; applyBlockStatusUi also disables
                // the switch in that state.
                if (blockStatus != null) {
                    if (blockStatus.equalsIgnoreCase(BlockState.NOT_ALLOWED.name())) {
                        AppUtils.logInfo("Card Block Status is NOT_ALLOWED");
                        return ;
                    }
                }

                // Returning when the state already matches keeps applyBlockStatusUi's own
                // setChecked call from sending a second update. A null status also sends nothing.
                if (blockStatus != null) {
                    if (blockStatus.equalsIgnoreCase(BlockState.NOT_BLOCKED.name())) {
                        return ;
                    } else {
                        updateCardBlock(BlockState.NOT_BLOCKED.name());
                    }
                }
            } else {

                // The off branch repeats the same checks in the same order, but targets BLOCKED.
                if (!AppUtils.isNetworkAvailable(context)) {
                    if (!isAdded()) {
                        return;
                    } else {
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                        return;
                    }
                }

                if (blockStatus != null) {
                    if (blockStatus.equalsIgnoreCase(BlockState.NOT_ALLOWED.name())) {
                        AppUtils.logInfo("Card Block Status is NOT_ALLOWED");
                        return;
                    }
                }

                if (blockStatus != null) {
                    if (blockStatus.equalsIgnoreCase(BlockState.BLOCKED.name())) {
                        return;
                    } else {
                        updateCardBlock(BlockState.BLOCKED.name());
                    }
                }
            }
        });
    }

    /**
     * Copies session.cardBlockStatus into blockStatus and the switch. The field is set before
     * setChecked because setChecked fires the switch listener, which then finds the new state
     * already in place and returns without calling updateCardBlock. NOT_ALLOWED disables the
     * switch and leaves its checked state; an unrecognised value changes neither. A null session
     * status throws NullPointerException, which both response handlers that call this method catch
     * and report.
     */
    private void applyBlockStatusUi() {
        if (session.cardBlockStatus.equalsIgnoreCase(BlockState.NOT_BLOCKED.name())) {
            blockStatus = "NOT_BLOCKED";
            tempBlockSwitch.setEnabled(true);
            tempBlockSwitch.setChecked(true);
        }
        if (session.cardBlockStatus.equalsIgnoreCase(BlockState.BLOCKED.name())) {
            blockStatus = "BLOCKED";
            tempBlockSwitch.setEnabled(true);
            tempBlockSwitch.setChecked(false);
        }
        if (session.cardBlockStatus.equalsIgnoreCase(BlockState.NOT_ALLOWED.name())) {
            blockStatus = "NOT_ALLOWED";
            tempBlockSwitch.setEnabled(false);
        }
        // The message comes from the most recent getCardBlock or updateCardBlock response.
        blockMessageView.setText(session.blockMessage);
    }

    /**
     * Builds an HTML string of the label resource followed by the detail in small text on a second
     * line, then parses it with the one-argument Html.fromHtml. For example, label L and detail D
     * become "L<br><small>D</small>". The detail text is parsed as HTML along with the label.
     */
    @SuppressWarnings("deprecation")
    private void setLabelWithDetail(final int labelResourceId, final String detail, final TextView view) {
        final String detailHtml = "<br><small>" + detail + "</small>";
        final String labelHtml = context.getString(labelResourceId) + detailHtml;
        view.setText(Html.fromHtml(labelHtml));
    }

    /**
     * Writes one string into the private preferences file shared with saveCardStatus. It removes
     * the key and commits, then puts the new value and commits again; commit finishes the write
     * before the caller goes on to the fragment transaction.
     */
    @SuppressLint("ApplySharedPref")
    private void storeAlertPref(String key, String value, Context context) {
        final SharedPreferences preferences = context.getSharedPreferences("BOLT$_ALERTS_BLOCKS", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key).commit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    /**
     * Makes each row clickable and enabled exactly when its alert is enabled: high-dollar for
     * amount, internet, fraud, international for outside-U.S., and system for notifications. Any
     * exception, such as a missing alert object, is logged and stops the sequence, so the rows
     * after the failing one keep their earlier state.
     */
    private void setAlertViewsEnabled(CardAlerts cardAlerts) {
        try {
            transactionAmountView.setClickable(cardAlerts.getHighDollarAlert().isEnabled());
            transactionAmountView.setEnabled(cardAlerts.getHighDollarAlert().isEnabled());

            internetView.setClickable(cardAlerts.getInternetAlert().isEnabled());
            internetView.setEnabled(cardAlerts.getInternetAlert().isEnabled());

            fraudAlertView.setClickable(cardAlerts.getFraudAlert().isEnabled());
            fraudAlertView.setEnabled(cardAlerts.getFraudAlert().isEnabled());

            transactionUsView.setClickable(cardAlerts.getInternationalAlert().isEnabled());
            transactionUsView.setEnabled(cardAlerts.getInternationalAlert().isEnabled());

            notificationView.setClickable(cardAlerts.getSystemAlert().isEnabled());
            notificationView.setEnabled(cardAlerts.getSystemAlert().isEnabled());
        } catch (Exception e) {
            Log.e(logTag, e.toString());
        }
    }

    /**
     * Serialises the whole CardAlerts object to JSON with Gson and stores it under "cardalerts" in
     * the same preferences file as storeAlertPref. Any earlier copy is replaced through two
     * synchronous commits.
     */
    @SuppressLint("ApplySharedPref")
    private void saveCardStatus(CardAlerts cardAlerts, Context context) {
        final SharedPreferences preferences = context.getSharedPreferences("BOLT$_ALERTS_BLOCKS", Context.MODE_PRIVATE);
        if (preferences != null) {
            Gson gson = new Gson();
            String json = gson.toJson(cardAlerts);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.remove("cardalerts").commit();
            editor.putString("cardalerts", json);
            editor.commit();
        }
    }

    /**
     * Sets the inherited context field directly, and the requests, dialogs and preference writes
     * in this class read that field. A fragment created with the no-argument constructor alone
     * gets no context from this class.
     */
    public static AlertsBlocksFragment newInstance(Context context) {
        AlertsBlocksFragment fragment = new AlertsBlocksFragment();
        fragment.context = context;
        return fragment;
    }

    /**
     * Posts GetUserCardsAndACHAccounts for session.userName and passes the reply's x_details nodes
     * to session.parseDetails. It then derives the P2P flag from session.accountList and
     * broadcasts it. It is called from updateCardBlock's response after the switch state has been
     * reapplied.
     */
    private void loadUserCards(Context context) {
        if (progressDialog != null) {
            progressDialog.show();
        }

        // Volley delivers this listener on the main thread, so the dialog and view calls in it run
        // on the UI thread.
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            suspendSession();
            AppUtils.logInfo("getUserCardsAndACHAccounts response -AlertBlocks" + response);
            if (progressDialog != null)
                progressDialog.dismiss();

            if (response != null) {
                // The parsed document is stored on the session, replacing any earlier one, rather
                // than being kept in a local.
                session.responseDocument = XmlParser.parseXml(response);
                if (session.responseDocument != null) {

                    // Every SessionHeader in the reply is handed to the session before any result
                    // code is examined.
                    final NodeList sessionNodes = session.responseDocument.getElementsByTagName("SessionHeader");
                    for (int j = 0; j < sessionNodes.getLength(); j++) {
                        Element element = (Element) sessionNodes.item(j);
                        session.parseSessionHeader(element);
                    }

                    final NodeList nodeList = session.responseDocument.getElementsByTagName("return");
                    for (int i = 0; i < nodeList.getLength(); i++) {

                        Element element = (Element) nodeList.item(i);

                        // Here a local responseCode hides the field. "0" means failure: error code
                        // "1000" flags the session, sets sessionState to 1 and logs out, while any
                        // other code shows x_error_longmessage. "1" passes every x_details node in
                        // the document, not only this element's, to parseDetails.
                        String responseCode = XmlParser.getChildText(element, "x_response");
                        errorLongMessage = XmlParser.getChildText(element, "x_error_longmessage");
                        errorCode = XmlParser.getChildText(element, "x_error_code");

                        if (responseCode.equalsIgnoreCase("0")) {
                            if (errorCode.equalsIgnoreCase("1000")) {
                                session.flagged = true;
                                session.sessionState = 1;
                                session.logout(context);
                            } else {
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorLongMessage, context);
                            }
                        } else if (responseCode.equalsIgnoreCase("1")) {
                            final NodeList xmlDetails = session.responseDocument.getElementsByTagName("x_details");
                            if (xmlDetails != null) {
                                session.parseDetails(xmlDetails, false);
                            }
                        }
                    }

                    // P2P is on when any NoticeExtras entry whose getStreet is not BLOCKED has
                    // getEmail equal to "1" or "3". For example, entries (BLOCKED, "1") and
                    // (NOT_BLOCKED, "3") give true from the second entry, and the loop stops
                    // there.
                    p2pEnabled = false;
                    for (int i = 0; i < session.accountList.size(); i++) {
                        if (session.accountList.get(i) instanceof NoticeExtras) {
                            NoticeExtras noticeExtras = (NoticeExtras) session.accountList.get(i);
                            if (!noticeExtras.getStreet().equalsIgnoreCase(BlockState.BLOCKED.name())) {
                                if (noticeExtras.getEmail().equals("1") || noticeExtras.getEmail().equals("3")) {
                                    p2pEnabled = true;
                                    break;
                                }
                            }
                        }
                    }
                    sendP2pBroadcast(p2pEnabled);
                    resumeSession();
                } else {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                }
            } else {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            }
            // Reached on all three success outcomes: a parsed reply, an unparseable reply, and a
            // null response.
            resumeSession();
        }, error -> {
            // A transport or server error shows only the connection dialog. No retry is made
            // beyond the one set by the retry policy.
            if (error != null) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                        getString(R.string.internet_message), context);
            }
            progressDialog.dismiss();
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs on Volley's network thread before delivery. Cookies from every response
                // header are stored before the listener runs, so the next request's Cookie header
                // carries them.
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie stored");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // The session id goes inside SessionHeader, and the user name and device XML go
                // inside achaccountdetails. Values are concatenated as they are, so they must
                // already be valid XML text.
                String httpPostBody = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">\n" +
                        "<soapenv:Header><SessionHeader><sessionId>" + session.getSessionId() + "</sessionId></SessionHeader></soapenv:Header> " +
                        "  <soapenv:Body>\n" +
                        "      <urn:GetUserCardsAndACHAccounts soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                        "         <appid xsi:type=\"urn:GetUserCardsAndACHAccountsInputAppId\">\n"
                        + BOLTApplication.getInstance().appIdXml +
                        "         </appid>\n" +
                        "         <achaccountdetails xsi:type=\"urn:GetUserCardsAndACHAccountsInput\">\n" +
                        "            <!--You may enter the following 2 items in any order-->\n" +
                        "            <x_username xsi:type=\"xsd:string\">" + session.userName + "</x_username>\n"
                        + BOLTApplication.getInstance().deviceExtendedXml +
                        "         </achaccountdetails>\n" +
                        "      </urn:GetUserCardsAndACHAccounts>\n" +
                        "   </soapenv:Body>\n" +
                        "</soapenv:Envelope>";

                try {
                    AppUtils.logInfo("getUserCardsAndACHAccounts - request sent");
                    // Encodes with Volley's parameter encoding. If that encoding is unsupported,
                    // the exception message's bytes are sent as the body instead, and a null
                    // message makes requireNonNull throw.
                    return httpPostBody.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Custom headers go in first and Volley's headers are copied over them, so any key
                // that super also returns replaces the custom value. An empty or null base map is
                // replaced with a HashMap before the merge.
                Map<String, String> headersSys = super.getHeaders();
                Map<String, String> headersCustom = new HashMap<>();

                if (headersSys == null || headersSys.equals(Collections.emptyMap())) {
                    headersSys = new HashMap<>();
                }

                // SOAPAction is the endpoint URL itself. The Cookie header holds whatever
                // parseNetworkResponse stored from an earlier reply.
                headersCustom.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headersCustom.put("Content-Type", "text/xml; charset=utf-8");
                headersCustom.put("Cookie", session.getCookie());
                headersCustom.putAll(headersSys);
                return headersCustom;
            }
        };
        // Retries and timeout come from the shared AppUtils policy, and the request goes on the
        // application-wide queue.
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * First step of the screen's load chain, called from onCreateView with the inflated root view.
     * The view is passed on so later steps can label rows and find the message view in it. Posts
     * GetCardAlerts for session.pan, stores the parsed alerts in the session and preferences, then
     * finishes setup itself or hands over to fetchCardBlock.
     */
    private void loadCardAlerts(View view) {
        // Shown here and dismissed by the error listener, by the NOT_ALLOWED branch below, or by
        // fetchCardBlock's response.
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            AppUtils.logInfo("---Get Card Alerts Response---" + response);
            suspendSession();
            CardAlerts cardAlerts;
            Document responseDocument = XmlParser.parseXml(response);

            if (responseDocument != null) {
                final NodeList sessionNodes = responseDocument.getElementsByTagName("SessionHeader");
                for (int j = 0; j < sessionNodes.getLength(); j++) {
                    Element element = (Element) sessionNodes.item(j);
                    session.parseSessionHeader(element);
                }

                // Leaves alertsResponseCode at the x_response of the last return element.
                final NodeList nodeList = responseDocument.getElementsByTagName("return");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element element = (Element) nodeList.item(i);
                    alertsResponseCode = XmlParser.getChildText(element, "x_response");
                }
            }

            try {
                String errorCode;
                String errorLongMessage;
                // AlertsXmlParser parses the raw response a second time, separately from the DOM
                // document above. Its parse errors go to the XmlPullParserException and
                // IOException catches, which skip fetchCardBlock and all row binding.
                cardAlerts = new AlertsXmlParser(response).parseAlerts();

                // The failure case is checked first. With x_response "0", the first x_error_code
                // and x_error_longmessage in the document decide between logout for "1000" and an
                // error dialog. A missing node throws NullPointerException, which is handled by
                // the catch below.
                if ("0".equalsIgnoreCase(alertsResponseCode) && responseDocument != null) {
                    errorCode = responseDocument.getElementsByTagName("x_error_code").item(0).getFirstChild().getNodeValue();
                    errorLongMessage = responseDocument.getElementsByTagName("x_error_longmessage").item(0).getFirstChild().getNodeValue();

                    if ("1000".equalsIgnoreCase(errorCode)) {
                        session.flagged = true;
                        session.sessionState = 1;
                        session.logout(context);
                    } else {
                        if (isAdded()) {
                            AppUtils.showAlertDialog("Error", errorLongMessage, context);
                        }
                    }
                } else if (cardAlerts instanceof CardAlerts) {
                    session.cardAlerts = cardAlerts;
                    saveCardStatus(session.cardAlerts, context);
                    setAlertViewsEnabled(session.cardAlerts);
                } else if ((Object) cardAlerts instanceof Exception) {
                    if (responseDocument.getElementsByTagName("x_error") != null) {
                        responseCode = responseDocument.getElementsByTagName("x_response").item(0).getFirstChild().getNodeValue();
                    }
                    if ("0".equalsIgnoreCase(responseCode)) {
                        errorCode = responseDocument.getElementsByTagName("x_error_code").item(0).getFirstChild().getNodeValue();
                        errorLongMessage = responseDocument.getElementsByTagName("x_error_longmessage").item(0).getFirstChild().getNodeValue();
                        if ("1000".equalsIgnoreCase(errorCode)) {
                            session.flagged = true;
                            session.sessionState = 1;
                            session.logout(context);
                        } else {
                            if (isAdded()) {
                                AppUtils.showAlertDialog("Error", errorLongMessage, context);
                            }
                        }
                    }
                }
                // Connectivity is checked again before the next step. Offline, the listener
                // returns before resumeSession and before the block state is requested.
                if (!AppUtils.isNetworkAvailable(context)) {
                    if (!isAdded()) {
                        return ;
                    } else {
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                        return ;
                    }
                }
                // For NOT_ALLOWED cards the block state is not fetched, so this branch dismisses
                // the progress dialog and binds the rows itself. applyBlockStatusUi does not run
                // here, and onCreateView has already hidden the switch section.
                if (blockStatus != null && blockStatus.equalsIgnoreCase(BlockState.NOT_ALLOWED.name())) {
                    progressDialog.dismiss();
                    bindViewsWithLabels(view);
                    bindClickListeners();
                } else {
                    fetchCardBlock(view);
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                // A NullPointerException from any missing node in this step also shows the
                // block-status message.
                if (isAdded()) {
                    AppUtils.showAlertDialog("Error", "Unable to get card block status", context);
                }
            } catch (IOException e) {
                e.printStackTrace();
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
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie stored");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // Unlike the other three envelopes, this one puts sessionId directly in the SOAP
                // header without a SessionHeader wrapper.
                alertsSoapRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">"
                        + "<soapenv:Header><sessionId>" + session.getSessionId() + "</sessionId></soapenv:Header>"
                        + "<soapenv:Body>"
                        + "<urn:GetCardAlerts soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                        + "<!--Use Application Id-->"
                        + "<appid xsi:type=\"urn:GetCardAlertsInputAppId\">"
                        + BOLTApplication.getInstance().appIdXml
                        + "</appid>"
                        + "<card xsi:type=\"urn:GetCardAlertsInput\">"
                        + "<!--You may enter the following 3 items in any order-->"
                        + "<userName xsi:type=\"xsd:string\">" + session.userName + "</userName>"
                        + "<pan xsi:type=\"xsd:string\">" + session.pan + "</pan>"
                        + BOLTApplication.getInstance().deviceXml
                        + "</card>"
                        + "</urn:GetCardAlerts>"
                        + "</soapenv:Body>"
                        + "</soapenv:Envelope>";

                try {
                    AppUtils.logInfo("---GetCardAlerts Request---");
                    return alertsSoapRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headersSys = super.getHeaders();
                Map<String, String> headersCustom = new HashMap<>();

                if (headersSys == null || headersSys.equals(Collections.emptyMap())) {
                    headersSys = new HashMap<>();
                }

                headersCustom.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headersCustom.put("Content-Type", "text/xml; charset=utf-8");
                headersCustom.put("Cookie", session.getCookie());
                headersCustom.putAll(headersSys);
                return headersCustom;
            }
        };
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Second step of the load chain, reached after an alerts response for cards not marked
     * NOT_ALLOWED. It reads blockStatus, message and panExcludedFromAllBlocks into the session. It
     * then labels rows, attaches listeners and sets the switch in that order, so the listener
     * exists when applyBlockStatusUi changes the switch and the field-first update keeps that
     * change from sending a request.
     */
    private void fetchCardBlock(View view) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            suspendSession();
            AppUtils.logInfo("GetCardBlock response - " + response);
            // Dismisses the dialog shown by loadCardAlerts as soon as any response arrives.
            progressDialog.dismiss();
            String errorCode;
            String errorLongmessage;
            Document responseDocument = XmlParser.parseXml(response);

            if (responseDocument != null) {
                final NodeList sessionNodes = responseDocument.getElementsByTagName("SessionHeader");
                for (int i = 0; i < sessionNodes.getLength(); i++) {
                    Element element = (Element) sessionNodes.item(i);
                    session.parseSessionHeader(element);
                }

                final NodeList nodeList = responseDocument.getElementsByTagName("return");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element element = (Element) nodeList.item(i);
                    blockResponseCode = XmlParser.getChildText(element, "x_response");
                }
            }

            try {
                // A null blockResponseCode, as from a reply with no return elements, counts as
                // success and goes to the else branch.
                if ("0".equalsIgnoreCase(blockResponseCode)) {
                    errorCode = responseDocument.getElementsByTagName("x_error_code").item(0).getFirstChild().getNodeValue();
                    errorLongmessage = responseDocument.getElementsByTagName("x_error_longmessage").item(0).getFirstChild().getNodeValue();

                    if ("1000".equalsIgnoreCase(errorCode)) {
                        session.flagged = true;
                        session.sessionState = 1;
                        session.logout(context);
                    } else {
                        if (isAdded()) {
                            AppUtils.showAlertDialog("Error", errorLongmessage, context);
                        }
                    }
                } else {
                    // Each value is the text of the first element with that tag anywhere in the
                    // document. A missing element or an empty one throws NullPointerException,
                    // which is caught below; no rows are bound in that case.
                    session.cardBlockStatus = responseDocument.getElementsByTagName("blockStatus").item(0).getFirstChild().getNodeValue();
                    session.blockMessage = responseDocument.getElementsByTagName("message").item(0).getFirstChild().getNodeValue();

                    blockMessageView = view.findViewById(R.id.block_message);
                    blockMessageView.setText(session.blockMessage);

                    String panExcludedFromAllBlocks = responseDocument.getElementsByTagName("panExcludedFromAllBlocks").item(0).getFirstChild().getNodeValue();
                    // Only "true" or "false", in any letter case, changes session.panExcluded. Any
                    // other text leaves the earlier value.
                    if (panExcludedFromAllBlocks.equalsIgnoreCase("true")) {
                        session.panExcluded = true;
                    } else if (panExcludedFromAllBlocks.equalsIgnoreCase("false")) {
                        session.panExcluded = false;
                    }
                }
                // Binding also runs after the error dialog for a "0" reply. In that case the rows
                // and switch are set up from whatever state the session already holds.
                bindViewsWithLabels(view);
                bindClickListeners();
                applyBlockStatusUi();
            } catch (NullPointerException e) {
                if (isAdded()) {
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
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie stored");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // The getCardBlock element wraps a second element of the same name that carries
                // the typed fields, with an extra xs namespace declared. User name, pan and the
                // app and device XML are concatenated in as they are.
                blockSoapRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                        "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                        "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                        "xmlns:urn=\"urn:ShazamMobileAPI\">" +
                        "<soapenv:Header><SessionHeader><sessionId>" + session.getSessionId() + "</sessionId></SessionHeader></soapenv:Header>" +
                        "<soapenv:Body>" +
                        "<urn:getCardBlock soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<urn:getCardBlock xsi:type=\"urn:getCardBlock\" xs:type=\"type:getCardBlock\" xmlns:xs=\"http://www.w3.org/2000/XMLSchema-instance\">" +
                        "<!--Use Application Id-->" +
                        BOLTApplication.getInstance().appIdXml +
                        "<userName xsi:type=\"xsd:string\" xs:type=\"type:string\">" + session.userName + "</userName>" +
                        "<pan xsi:type=\"xsd:string\" xs:type=\"type:string\">" + session.pan + "</pan>" +
                        BOLTApplication.getInstance().deviceXml +
                        "</urn:getCardBlock>" +
                        "</urn:getCardBlock>" +
                        "</soapenv:Body>" +
                        "</soapenv:Envelope>";

                try {
                    AppUtils.logInfo("GetCardBlock request sent");
                    return blockSoapRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headersSys = super.getHeaders();
                Map<String, String> headersCustom = new HashMap<>();

                if (headersSys == null || headersSys.equals(Collections.emptyMap())) {
                    headersSys = new HashMap<>();
                }

                headersCustom.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headersCustom.put("Content-Type", "text/xml; charset=utf-8");
                headersCustom.put("Cookie", session.getCookie());
                headersCustom.putAll(headersSys);
                return headersCustom;
            }
        };
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Sends the requested state, a BlockState name, for session.pan. The parameter hides the
     * blockStatus field. getBody sends the parameter, while this.blockStatus in the listeners
     * reads the field, which keeps the state from before the request until applyBlockStatusUi
     * runs.
     */
    private void updateCardBlock(String blockStatus) {
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            suspendSession();
            AppUtils.logInfo("Update card block response - " + response);
            // Dismisses the dialog shown at the start of this method once any response arrives.
            progressDialog.dismiss();
            String errorCode;
            String errorLongMessage;
            Document responseDocument = XmlParser.parseXml(response);

            if (responseDocument != null) {
                final NodeList sessionNodes = responseDocument.getElementsByTagName("SessionHeader");
                for (int i = 0; i < sessionNodes.getLength(); i++) {
                    Element element = (Element) sessionNodes.item(i);
                    session.parseSessionHeader(element);
                }

                final NodeList nodeList = responseDocument.getElementsByTagName("return");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element element = (Element) nodeList.item(i);
                    updateResponseCode = XmlParser.getChildText(element, "x_response");
                }
            }

            try {
                // A "0" reply leaves the state unchanged, but applyBlockStatusUi and loadUserCards
                // still run below and redraw the switch from the old session status. For example,
                // a failed attempt to block a NOT_BLOCKED card turns the switch back on.
                if ("0".equalsIgnoreCase(updateResponseCode) && responseDocument != null) {
                    errorCode = responseDocument.getElementsByTagName("x_error_code").item(0).getFirstChild().getNodeValue();
                    errorLongMessage = responseDocument.getElementsByTagName("x_error_longmessage").item(0).getFirstChild().getNodeValue();
                    if ("1000".equalsIgnoreCase(errorCode)) {
                        session.flagged = true;
                        session.sessionState = 1;
                        session.logout(context);
                    } else {
                        if (isAdded()) {
                            AppUtils.showAlertDialog("Error", errorLongMessage, context);
                        }
                    }
                } else {
                    if (session != null && responseDocument != null) {
                        session.cardBlockStatus = responseDocument.getElementsByTagName("blockStatus").item(0).getFirstChild().getNodeValue();
                        session.blockMessage = responseDocument.getElementsByTagName("message").item(0).getFirstChild().getNodeValue();
                        // If the value read is null, the session falls back to the state held
                        // before the request.
                        if (session.cardBlockStatus == null) {
                            session.cardBlockStatus = this.blockStatus;
                        }
                    }
                }
                applyBlockStatusUi();
                // Reloads the account list and re-sends the P2P broadcast after every response
                // that reaches this point.
                loadUserCards(context);
            } catch (NullPointerException e) {
                if (isAdded()) {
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
            // On a transport error the switch is set back to match the unchanged field, checked
            // only when that is NOT_BLOCKED. This setChecked fires the listener, which runs its
            // connectivity check and then finds the state already matching, so it sends nothing.
            tempBlockSwitch.setChecked(BlockState.NOT_BLOCKED.name().equalsIgnoreCase(this.blockStatus));
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie stored");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // Here blockStatus is the method parameter, the requested state, not the field.
                updateSoapRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                        "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                        "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                        "xmlns:urn=\"urn:ShazamMobileAPI\">" +
                        "<soapenv:Header><SessionHeader><sessionId>" + session.getSessionId() + "</sessionId></SessionHeader></soapenv:Header>" +
                        "<soapenv:Body>" +
                        "<urn:updateCardBlock soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<urn:updateCardBlock xsi:type=\"urn:updateCardBlock\" xs:type=\"type:updateCardBlock\" xmlns:xs=\"http://www.w3.org/2000/XMLSchema-instance\">" +
                        "<!--Use Application Id-->" +
                        BOLTApplication.getInstance().appIdXml +
                        "<userName xsi:type=\"xsd:string\" xs:type=\"type:string\">" + session.userName + "</userName>" +
                        "<pan xsi:type=\"xsd:string\" xs:type=\"type:string\">" + session.pan + "</pan>" +
                        "<blockStatus xsi:type=\"urn:cardBlockStatus\" xs:type=\"type:cardBlockStatus\">" + blockStatus + "</blockStatus>" +
                        BOLTApplication.getInstance().deviceXml +
                        "</urn:updateCardBlock>" +
                        "</urn:updateCardBlock>" +
                        "</soapenv:Body>" +
                        "</soapenv:Envelope>";

                try {
                    AppUtils.logInfo("Update card block request sent");
                    return updateSoapRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headersSys = super.getHeaders();
                Map<String, String> headersCustom = new HashMap<>();

                if (headersSys == null || headersSys.equals(Collections.emptyMap())) {
                    headersSys = new HashMap<>();
                }

                headersCustom.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headersCustom.put("Content-Type", "text/xml; charset=utf-8");
                headersCustom.put("Cookie", session.getCookie());
                headersCustom.putAll(headersSys);
                return headersCustom;
            }
        };
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * First lookup of the message view, the five rows, the fraud container and the switch in the
     * freshly inflated layout, before any response has arrived.
     */
    private void bindViews(View view) {
        blockMessageView = view.findViewById(R.id.block_message);
        transactionAmountView = view.findViewById(R.id.tv_transaction_amount);
        internetView = view.findViewById(R.id.tv_internet);
        transactionUsView = view.findViewById(R.id.tv_transaction_us);
        suspectedFraudLayout = view.findViewById(R.id.ll_suspected_fraud_alert);
        fraudAlertView = view.findViewById(R.id.tv_fraud_alert);
        notificationView = view.findViewById(R.id.tv_notification);
        doneButton = view.findViewById(R.id.btn_done);
        tempBlockSwitch = view.findViewById(R.id.sw_temporary_card_block);
    }

    /**
     * Looks the same views up again in the given root view and gives each of the five rows its
     * label plus the shared detail line. It runs in the response chain just before
     * bindClickListeners, which needs these references.
     */
    private void bindViewsWithLabels(View view) {
        // Every row shares the detail "(<cardLabel> | <formatted phone>)", e.g. "(Checking 1234 |
        // 555-0100)", cardLabel being the card name and its last 4 digits.
        String detail = "(" + session.cardLabel + " | " + PhoneNumberUtils.formatNumber(session.phoneNumber) + ")";
        blockMessageView = view.findViewById(R.id.block_message);
        transactionAmountView = view.findViewById(R.id.tv_transaction_amount);
        setLabelWithDetail(R.string.transaction_amount, detail, transactionAmountView);
        internetView = view.findViewById(R.id.tv_internet);
        setLabelWithDetail(R.string.internet_amp_phone_transactions, detail, internetView);
        transactionUsView = view.findViewById(R.id.tv_transaction_us);
        setLabelWithDetail(R.string.transaction_outside_u_s, detail, transactionUsView);
        suspectedFraudLayout = view.findViewById(R.id.ll_suspected_fraud_alert);
        fraudAlertView = view.findViewById(R.id.tv_fraud_alert);
        setLabelWithDetail(R.string.suspected_fraud_alerts, detail, fraudAlertView);
        notificationView = view.findViewById(R.id.tv_notification);
        setLabelWithDetail(R.string.shazam_bolt_notifications, detail, notificationView);
        doneButton = view.findViewById(R.id.btn_done);
        tempBlockSwitch = view.findViewById(R.id.sw_temporary_card_block);
    }

    /**
     * Sends the flag as boolean extra p2p_value on a local broadcast with action
     * SERVER_RESPONSE_ACTION, so only receivers in this process get it. Nothing is sent when
     * context is null.
     */
    private void sendP2pBroadcast(boolean value) {
        final Intent intent = new Intent("SERVER_RESPONSE_ACTION");
        intent.putExtra("p2p_value", value);
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Passes the bundle to the framework and also keeps the same reference in savedArguments,
     * which restoreArguments falls back on.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        savedArguments = args;
    }

    /**
     * Reads the nine card values from args, or from savedArguments when args is null. With
     * neither, the fields keep their current values. A key missing from the bundle sets its field
     * to null.
     */
    private void restoreArguments(Bundle args) {
        if (args == null) {
            args = savedArguments;
        }
        if (args != null) {

            aggregatorId = args.getString("AggregatorId");
            cardNumber = args.getString("CardNumber");
            accountName = args.getString("AccountName");
            cardExpiration = args.getString("CardExpiration");
            availableBalance = args.getString("AvailableBalance");
            ledgerBalance  = args.getString("LedgerBalance");
            blockStatus = args.getString("BlockStatus");
            p2pValue = args.getString("P2P");
            mobileEnrollmentCode = args.getString("MobileEnrollmentCode");
        }
    }

    /**
     * Each of the five open methods builds the same nine-key bundle from the current fields,
     * records a screen title in preferences under the sp_key_title key, and replaces this fragment
     * in content_frame. This one opens the fraud alert screen.
     */
    private void openSuspectedFraud() {
        Fragment suspecteFraudFragment = FraudAlertFragment.newInstance(context);
        Bundle args = new Bundle();
        args.putString("AggregatorId", aggregatorId);
        args.putString("CardNumber", cardNumber);
        args.putString("AccountName", accountName);
        args.putString("CardExpiration", cardExpiration);
        args.putString("AvailableBalance", availableBalance);
        args.putString("LedgerBalance", ledgerBalance);
        args.putString("BlockStatus", blockStatus);
        args.putString("P2P", p2pValue);
        args.putString("MobileEnrollmentCode", mobileEnrollmentCode);
        suspecteFraudFragment.setArguments(args);
        // The title is committed synchronously, so it is stored before the next screen's
        // transaction is committed.
        storeAlertPref(getString(R.string.sp_key_title), getString(R.string.suspectedfraudtitle), context);
        final FragmentTransaction suspectedFraudTransaction = getFragmentManager().beginTransaction();
        suspectedFraudTransaction.replace(R.id.content_frame, suspecteFraudFragment);
        suspectedFraudTransaction.commit();
    }

    private void openInternetAndPhone() {
        // Internet and phone alerts open CardAlertsFragment. This method and
        // openTransactionsOutsideUs skip the transaction when there is no fragment manager.
        Fragment cardAlertsFragment = CardAlertsFragment.newInstance(context);
        Bundle args = new Bundle();
        args.putString("AggregatorId", aggregatorId);
        args.putString("CardNumber", cardNumber);
        args.putString("AccountName", accountName);
        args.putString("CardExpiration", cardExpiration);
        args.putString("AvailableBalance", availableBalance);
        args.putString("LedgerBalance", ledgerBalance);
        args.putString("BlockStatus", blockStatus);
        args.putString("P2P", p2pValue);
        args.putString("MobileEnrollmentCode", mobileEnrollmentCode);
        cardAlertsFragment.setArguments(args);
        storeAlertPref(getString(R.string.sp_key_title), getString(R.string.internetandphonetransactionstitle), context);

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            final FragmentTransaction internetAndPhoneTransaction = fragmentManager.beginTransaction();
            internetAndPhoneTransaction.replace(R.id.content_frame, cardAlertsFragment);
            internetAndPhoneTransaction.commit();
        }
    }

    private void openTransactionsOutsideUs() {
        // Opens the outside-U.S. screen and records its own title.
        Fragment betweeDatesFragment = TransactionOutsideUsFragment.newInstance(context);
        final Bundle args = new Bundle();
        args.putString("AggregatorId", aggregatorId);
        args.putString("CardNumber", cardNumber);
        args.putString("AccountName", accountName);
        args.putString("CardExpiration", cardExpiration);
        args.putString("AvailableBalance", availableBalance);
        args.putString("LedgerBalance", ledgerBalance);
        args.putString("BlockStatus", blockStatus);
        args.putString("P2P", p2pValue);
        args.putString("MobileEnrollmentCode", mobileEnrollmentCode);
        betweeDatesFragment.setArguments(args);
        storeAlertPref(getString(R.string.sp_key_title), getString(R.string.transactionsoutsideustitle), context);

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            final FragmentTransaction betweeDatesFragmentTransaction = fragmentManager.beginTransaction();
            betweeDatesFragmentTransaction.replace(R.id.content_frame, betweeDatesFragment);
            betweeDatesFragmentTransaction.commit();
        }
    }

    private void openTransactionAmount() {
        Fragment amountFragment = TransactionAmountFragment.newInstance(context);
        final Bundle args = new Bundle();
        args.putString("AggregatorId", aggregatorId);
        args.putString("CardNumber", cardNumber);
        args.putString("AccountName", accountName);
        args.putString("CardExpiration", cardExpiration);
        args.putString("AvailableBalance", availableBalance);
        args.putString("LedgerBalance", ledgerBalance);
        args.putString("BlockStatus", blockStatus);
        args.putString("P2P", p2pValue);
        args.putString("MobileEnrollmentCode", mobileEnrollmentCode);
        amountFragment.setArguments(args);
        // The title ends with the high-dollar threshold from session.cardAlerts; for example, a
        // threshold of 250 gives the title string followed by 250. This requires the alerts
        // already stored by loadCardAlerts.
        storeAlertPref(getString(R.string.sp_key_title), getString(R.string.transactionovertitle) + session.cardAlerts.getHighDollarThresholdAmount(), context);

        final FragmentTransaction amountFragmentTransaction = getFragmentManager().beginTransaction();
        amountFragmentTransaction.replace(R.id.content_frame, amountFragment);
        amountFragmentTransaction.commit();
    }

    private void openNotifications() {
        // Notifications open CardAlertsFragment2 and reuse the notifications label as the title.
        Fragment notificationAlertsFragment = CardAlertsFragment2.newInstance(context);
        final Bundle args = new Bundle();
        args.putString("AggregatorId", aggregatorId);
        args.putString("CardNumber", cardNumber);
        args.putString("AccountName", accountName);
        args.putString("CardExpiration", cardExpiration);
        args.putString("AvailableBalance", availableBalance);
        args.putString("LedgerBalance", ledgerBalance);
        args.putString("BlockStatus", blockStatus);
        args.putString("P2P", p2pValue);
        args.putString("MobileEnrollmentCode", mobileEnrollmentCode);
        notificationAlertsFragment.setArguments(args);
        storeAlertPref(getString(R.string.sp_key_title), getString(R.string.shazam_bolt_notifications), context);

        final FragmentTransaction notificationAlertsFragmentTransaction = getFragmentManager().beginTransaction();
        notificationAlertsFragmentTransaction.replace(R.id.content_frame, notificationAlertsFragment);
        notificationAlertsFragmentTransaction.commit();
    }

    /**
     * Chooses the layout from the BlockStatus argument before any request is made. NOT_ALLOWED
     * hides the temporary block section and uses the alerts-only headline; any other value, null
     * included, shows the section with the alerts-and-blocks headline.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_alerts_blocks, container, false);
        bindViews(view);
        restoreArguments(getArguments());

        if (blockStatus != null && blockStatus.equalsIgnoreCase(BlockState.NOT_ALLOWED.name())) {
            LinearLayout temporaryBlock = view.findViewById(R.id.ll_temp_block);
            temporaryBlock.setVisibility(View.GONE);
            TextView headline = view.findViewById(R.id.headline);
            headline.setText(getResources().getString(R.string.title_set_alerts));
        } else {
            LinearLayout temporaryBlock = view.findViewById(R.id.ll_temp_block);
            temporaryBlock.setVisibility(View.VISIBLE);
            TextView headline = view.findViewById(R.id.headline);
            headline.setText(getResources().getString(R.string.title_set_alerts_blocks));
        }
        // The session must be set before loadCardAlerts, because its body, headers and listeners
        // all read it.
        session = SessionManager.getInstance();
        // Offline, no request is made, and the rows stay unlabelled and without listeners until
        // the view is created again.
        if (!AppUtils.isNetworkAvailable(context)) {
            if (isAdded()) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            }
        } else {
            loadCardAlerts(view);
        }
        return view;
    }
}
