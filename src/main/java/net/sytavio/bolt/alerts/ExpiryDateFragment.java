/*
 * Lets the user pick a new expiry month and year for a card and submits it as a SOAP UpdateCard
 * request through Volley. onCreateView reads the card's fields from the arguments, seeds the
 * picker from CardExpiration, then binds views and listeners. Submit checks the network and
 * isExpiryValid before calling updateCard. Any UpdateCard reply other than x_response "0" triggers
 * loadCards, which refreshes this card's balances, broadcasts the P2P flag and shows a dialog
 * whose OK opens CardActionFragment with the arguments plus the new expiry. Both requests share
 * the SessionManager singleton for session id, user name, cookies and the parsed response.
 */
package net.sytavio.bolt.alerts;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.Login;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.ach.AddAccountDialogFragment;
import net.sytavio.bolt.account.NoticeExtras;
import net.sytavio.bolt.alerts2.BlockState;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This Fragment use for use to change the card expiration date feature.
 *
 * @implSpec This class use for maintaining the expiration date validation.
 */
public class ExpiryDateFragment extends SessionFragment {
    /**
     * Bound in bindViews and given the shared clickListener; error 4007 disables both, so the form
     * can no longer be submitted from this view.
     */
    private Button submitButton, cancelButton;
    /**
     * Built only when the OK button of the 4006 alert is pressed.
     */
    private Intent launchIntent;
    /**
     * The error and response strings hold the values from the last "return" element of the most
     * recent reply. expiryYear and expiryMonth are set on Submit, with the month always two
     * digits, and cardExpiration is then rebuilt as year, "-", month. The remaining strings come
     * from the arguments and are passed on to CardActionFragment, except the two balances, which
     * loadCards may overwrite.
     */
    private String errorMessage, errorCode, responseCode,
            cardNumber, updateRequestXml,
            expiryYear, expiryMonth, cardExpiration, aggregatorId, accountName, availableBalance,
            ledgerBalance, blockStatus, p2pStatus, mobileEnrollmentCode;
    /**
     * Month/year picker whose values are read only on Submit; no change listener is attached.
     */
    private DatePicker expiryPicker;
    /**
     * Result of the P2P scan in loadCards, broadcast right after it is computed.
     */
    private boolean p2pEnabled;
    /**
     * Starting picker year and month parsed from the CardExpiration argument by splitting on "-".
     * The month keeps the argument's 1-based form, and both stay 0 without that argument.
     */
    private int yearValue, monthValue;
    /**
     * Captured once when the fragment object is created, so isExpiryValid compares against that
     * moment rather than the moment Submit is pressed.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Assigned from SessionManager.getInstance() in onCreateView. The request listeners and bodies
     * dereference it, so no request may be sent before the view is created.
     */
    SessionManager session = null;

    /**
     * Non-cancelable alert used for error code 4006. Pressing OK always sends the user to Login
     * with CLEAR_TOP and appLaunch set to false. The activity is started only when getActivity() returns
     * non-null.
     */
    private void showSimpleAlert(String title, String description, final Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_simple_alert, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(false);
        TextView titleTxt = (TextView) dialogView.findViewById(R.id.tv_title);
        titleTxt.setText(title);
        TextView descTxt = (TextView) dialogView.findViewById(R.id.tv_description);
        descTxt.setText(description);
        Button okBtn = (Button) dialogView.findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(v -> {
            alertDialog.dismiss();
            // The intent is built from the fragment's context field; the context parameter only
            // builds and inflates the dialog.
            launchIntent = new Intent(ExpiryDateFragment.this.context, Login.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.putExtra("appLaunch", false);
            // Without an attached activity, the dialog closes and nothing else happens.
            if (getActivity() != null)
                getActivity().startActivity(launchIntent);
        });

        alertDialog.show();
    }

    /**
     * Replaces content_frame with an AddAccountDialogFragment set up to show an error page,
     * passing the error code, the change-expiry title, a heading and the message as arguments. The
     * transaction is added to the back stack, so Back returns to this picker. Only error 4042
     * reaches this method.
     */
    private void showErrorFragment(String orgCode, String errHead, String errMsg) {
        FragmentTransaction fragmentTransaction;
        Fragment fragment = AddAccountDialogFragment.newInstance(context);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isEditMode", false);
        bundle.putString("isComesFromNavigationMenu", "4");
        bundle.putString("errorCode", orgCode);
        bundle.putString("errorTopHead", getString(R.string.change_exp_date));
        bundle.putString("errorHead", errHead);
        bundle.putString("errorMessage", errMsg);
        fragment.setArguments(bundle);
        fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Stores the given context in the inherited context field, which the dialogs, broadcasts and
     * network check use. Arguments are not set here, so the caller supplies them with setArguments
     * before the view is created.
     */
    public static ExpiryDateFragment newInstance(Context context) {
        ExpiryDateFragment mFragment = new ExpiryDateFragment();
        mFragment.context = context;
        return mFragment;

    }

    /**
     * Uses the same non-cancelable layout as showSimpleAlert, but OK leads to the card's action
     * screen instead of login.
     */
    private void showSuccessAndNavigate(String title, String description, final Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_simple_alert, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(false);
        TextView titleTxt = (TextView) dialogView.findViewById(R.id.tv_title);
        titleTxt.setText(title);
        TextView descTxt = (TextView) dialogView.findViewById(R.id.tv_description);
        descTxt.setText(description);
        Button okBtn = (Button) dialogView.findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(v -> {
            alertDialog.dismiss();
            CardActionFragment cardVM = CardActionFragment.newInstance(ExpiryDateFragment.this.context);
            // Rebuilt from the picked values, so CardActionFragment receives the new expiry rather
            // than the CardExpiration argument.
            cardExpiration = expiryYear + "-" + expiryMonth;
            Bundle result = new Bundle();
            // The keys mirror the ones onCreateView reads. The balances are the ones loadCards
            // refreshed if it found the card, otherwise the argument values.
            result.putString("AggregatorId", aggregatorId);
            result.putString("CardNumber", cardNumber);
            result.putString("AccountName", accountName);
            result.putString("CardExpiration", cardExpiration);
            result.putString("AvailableBalance", availableBalance);
            result.putString("LedgerBalance", ledgerBalance);
            result.putString("BlockStatus", blockStatus);
            result.putString("P2P", p2pStatus);
            result.putString("MobileEnrollmentCode", mobileEnrollmentCode);
            cardVM.setArguments(result);
            // No addToBackStack here, so Back does not undo this replace.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, cardVM);
            fragmentTransaction.commit();
        });

        alertDialog.show();
    }

    /**
     * Fetches the user's cards and ACH accounts after a successful update. It is called only from
     * updateCard's success path, so session and the picked expiry are already set.
     */
    private void loadCards(final Context context) {
        if (progressDialog != null) {
            progressDialog.show();
        }
        // POSTs to the same wsdlUrl as UpdateCard; the anonymous subclass supplies the body, the
        // headers and the cookie capture.
        Request<String> stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl,
                response -> {
                    // Paired with the resumeSession() at the end of this listener, which every
                    // branch of the success listener reaches.
                    suspendSession();
                    AppUtils.logInfo("getUserCardsAndACHAccounts response -ExpiryDate");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (response != null) {
                        // The parsed document is stored on the shared session, replacing whatever
                        // a previous reply left there.
                        session.responseDocument = XmlParser.parseXml(response);
                        if (session.responseDocument != null) {
                            // Session headers are applied before the return elements are read, so
                            // later requests use the updated session values.
                            NodeList nodeList = session.responseDocument.getElementsByTagName("SessionHeader");
                            for (int i = 0; i < nodeList.getLength(); i++) {
                                Element nodeToElement = (Element) nodeList.item(i);
                                session.parseSessionHeader(nodeToElement);
                            }
                            NodeList nodeReturn = session.responseDocument.getElementsByTagName("return");
                            for (int i = 0; i < nodeReturn.getLength(); i++) {
                                Element nodeToElement = (Element) nodeReturn.item(i);
                                String xResponse = XmlParser.getChildText(nodeToElement, "x_response");
                                errorMessage = XmlParser.getChildText(nodeToElement, "x_error_longmessage");
                                errorCode = XmlParser.getChildText(nodeToElement, "x_error_code");
                                // x_response "0" carries an error. Code "1000" marks the session
                                // flagged, sets sessionState to 1 and relaunches login. Any other
                                // code only shows the server's long message.
                                if (xResponse.equalsIgnoreCase("0")) {
                                    if (errorCode.equalsIgnoreCase("1000")) {
                                        session.flagged = true;
                                        session.sessionState = 1;
                                        session.logout(context);
                                    } else {
                                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage,
                                                context);
                                    }
                                } else {
                                    // On "1" the x_details nodes are handed to the session, which
                                    // fills session.accountList for the loops below.
                                    if (xResponse.equalsIgnoreCase("1")) {
                                        // Searches the whole document, not just the current return
                                        // element, for x_details.
                                        NodeList detailList = session.responseDocument.getElementsByTagName("x_details");
                                        if (detailList != null) {
                                            session.parseDetails(detailList, false);
                                        }
                                    }
                                }
                            }
                            // Takes balances from the card whose getOwner() matches cardNumber,
                            // ignoring case, with "+" shown as "$" as on the alerts hub. A null
                            // value becomes the "not applicable" string.
                            // With no match, the values from the arguments are kept.
                            for (int i = 0; i < session.accountList.size(); i++) {
                                // Entries of other types in accountList are skipped by this scan
                                // and by the next one.
                                if (session.accountList.get(i) instanceof NoticeExtras) {
                                    NoticeExtras card = (NoticeExtras) session.accountList.get(i);
                                    if (card.getOwner().equalsIgnoreCase(cardNumber)) {
                                        // For example, a channel value "+25.00" becomes "$25.00".
                                        availableBalance = card.getChannel() == null ? null : card.getChannel().replace("+", "$");
                                        if (availableBalance == null) {
                                            availableBalance = getString(R.string.string_not_applicable);
                                        }
                                        // The ledger balance follows the same rule, taken from
                                        // getKind().
                                        ledgerBalance = card.getKind() == null ? null : card.getKind().replace("+", "$");
                                        if (ledgerBalance == null) {
                                            ledgerBalance = getString(R.string.string_not_applicable);
                                        }

                                    }
                                }
                            }
                            // True if any card not in state BLOCKED has getEmail() equal to "1" or
                            // "3". The loop stops at the first such card.
                            p2pEnabled = false;
                            for (int i = 0; i < session.accountList.size(); i++) {
                                if (session.accountList.get(i) instanceof NoticeExtras) {
                                    NoticeExtras card = (NoticeExtras) session.accountList.get(i);
                                    // A card counts as blocked when getStreet() equals the BLOCKED
                                    // name, ignoring case.
                                    if (!card.getStreet().equalsIgnoreCase(BlockState.BLOCKED.name())) {
                                        if (card.getEmail().equals("1") || card.getEmail().equals("3")) {
                                            p2pEnabled = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Sent even when the list has no qualifying card, in which case the
                            // value is false.
                            broadcastP2pStatus(p2pEnabled);
                            // The dialog is shown only when isAdded() returns true.
                            if (isAdded()) {
                                showSuccessAndNavigate(getString(R.string.dialog_title_change_exp_date),
                                        getString(R.string.dialog_message_change_exp_date_success), context);
                            }
                        } else {
                            // Reached when the reply text could not be parsed into a document.
                            AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                                    getString(R.string.internet_message), context);
                        }
                    } else {
                        // A null reply gets the same connection alert as an unparsable one.
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                                getString(R.string.internet_message), context);
                    }
                    resumeSession();
                }, error -> {

            // The error listener has no resumeSession because suspendSession is called only in the
            // success listener.
            if (error != null) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                        getString(R.string.internet_message), context);
            }

            progressDialog.dismiss();
        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The cookie is stored from each raw response before it is passed on for parsing.
                // getHeaders() of the next request then sends it in the Cookie header.
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                // The parent decodes the body into the String handed to the success listener.
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // The envelope carries the session id in the header. In the body it carries the
                // application's app id XML, the user name and the extended device XML, all joined
                // as text.
                String xmlString = "<soapenv:Envelope " +
                        "xmlns:xsi=" +
                        "\"http://www.w3.org/2001/XMLSchema-instance\" " +
                        "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas" +
                        ".xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">\n<soapenv:Header>" +
                        "<SessionHeader><sessionId>" +
                        session.getSessionId() +
                        "</sessionId></SessionHeader>" +
                        "</soapenv:Header>" +
                        "   <soapenv:Body>\n" +
                        "      <urn:GetUserCardsAndACHAccounts soapenv:encodingStyle=\"http://schemas.xmlsoap" +
                        ".org/soap/encoding/\">\n" +
                        "         <appid xsi:type=\"urn:GetUserCardsAndACHAccountsInputAppId\">\n" +
                        BOLTApplication.getInstance().appIdXml +
                        "         </appid>\n" +
                        "         <achaccountdetails xsi:type=\"urn:GetUserCardsAndACHAccountsInput\">\n" +
                        "            <!--You may enter the following 2 items in any order-->\n" +
                        "            <x_username xsi:type=\"xsd:string\">" +
                        session.userName +
                        "</x_username>\n" +
                        BOLTApplication.getInstance().deviceExtendedXml +
                        "         </achaccountdetails>\n" +
                        "      </urn:GetUserCardsAndACHAccounts>\n" +
                        "   </soapenv:Body>\n" +
                        "</soapenv:Envelope>";


                try {
                    AppUtils.logInfo("getUserCardsAndACHAccounts - request sent");
                    // Volley's default params encoding is UTF-8, matching the charset in the
                    // Content-Type header set below.
                    return xmlString.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException e) {
                    return Objects.requireNonNull(e.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                // Volley's base implementation returns an empty map; the merge below keeps
                // whatever the parent supplies.
                Map<String, String> params = super.getHeaders();

                if (params == null || params.equals(Collections.emptyMap())) {
                    params = new HashMap<>();
                }

                // A new map is filled rather than the parent's, since an empty map from
                // Collections.emptyMap() cannot be modified.
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headerMap.put("Content-Type", "text/xml; charset=utf-8");
                headerMap.put("Cookie", session.getCookie());
                // Copied last, so a parent header with the same name would replace one of the
                // three set above.
                headerMap.putAll(params);

                return headerMap;
            }
        };

        // Queued on the application-wide request queue; Volley delivers both listeners on the main
        // thread.
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Sends "SERVER_RESPONSE_ACTION" with the boolean extra "p2p_value" through LocalBroadcastManager. Nothing is
     * sent when context is null.
     */
    private void broadcastP2pStatus(boolean p2pEnabled) {
        Intent intent = new Intent("SERVER_RESPONSE_ACTION");
        intent.putExtra("p2p_value", p2pEnabled);
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Must run before setClickListeners, which needs both buttons bound here. The picker starts at
     * yearValue and monthValue, which are both 0 when no CardExpiration argument was given.
     * monthValue is the expiry's 1-based month; the picker reads it as 0-based, and day 0 of that
     * month is the last day of the expiry month.
     */
    public void bindViews(View view) {
        // The layout must contain dp_exp_date, btn_cancel and btn_submit, because init and
        // setClickListeners dereference them.
        expiryPicker = (DatePicker)
                view.findViewById(R.id.dp_exp_date);
        // No date-change listener is given; the chosen values are read from the picker on Submit.
        expiryPicker.init(yearValue, monthValue, 0, null);

        // Hide the day spinner so only month and year can be picked
        int dayId = Resources.getSystem().getIdentifier("day", "id", "android");
        if (dayId != 0) {
            View dayPicker = expiryPicker.findViewById(dayId);
            if (dayPicker != null) {
                dayPicker.setVisibility(View.GONE);
            }
        }
        // The month and year spinners are forced visible through the same lookup.
        int monthId = Resources.getSystem().getIdentifier("month", "id", "android");
        if (monthId != 0) {
            View monthPicker = expiryPicker.findViewById(monthId);
            if (monthPicker != null) {
                monthPicker.setVisibility(View.VISIBLE);
            }
        }
        int yearId = Resources.getSystem().getIdentifier("year", "id", "android");
        if (yearId != 0) {
            View yearPicker = expiryPicker.findViewById(yearId);
            if (yearPicker != null) {
                yearPicker.setVisibility(View.VISIBLE);
            }
        }
        // Bound last; setClickListeners relies on both being non-null.
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        submitButton = (Button) view.findViewById(R.id.btn_submit);
    }


    /**
     * Sends UpdateCard with the picked expiry. An x_response of "0" is an error and is dispatched
     * on its code below. Any other value is treated as success, which flags the session and chains
     * to loadCards. It runs only after Submit has set expiryYear and expiryMonth, which getBody
     * reads.
     */
    private void updateCard() {
        // Show Progress Dialog
        progressDialog.show();

        // Server request for Update Card
        Request<String> stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            // Balanced by resumeSession() on both early returns and at the end of this listener.
            suspendSession();
            AppUtils.logInfo("---  UpdateCard Response---");
            progressDialog.dismiss();
            session.responseDocument = XmlParser.parseXml(response);
            // An unparsable reply shows the connection alert and ends here; nothing is retried.
            if (session.responseDocument == null) {
                if (isAdded()) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                            getString(R.string.internet_message), context);
                }
                resumeSession();
                return;
            }
            NodeList nodeList = session.responseDocument.getElementsByTagName("SessionHeader");

            for (int i = 0; i < nodeList.getLength(); i++) {
                Element nodeToElement = (Element) nodeList.item(i);
                session.parseSessionHeader(nodeToElement);
            }
            NodeList nodeReturn = session.responseDocument.getElementsByTagName("return");
            // A reply without any return element is handled the same way, so responseCode is
            // assigned from this reply and not left over from an earlier one.
            if (nodeReturn.getLength() == 0) {
                if (isAdded()) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                            getString(R.string.internet_message), context);
                }
                resumeSession();
                return;
            }
            // With several return elements, each one overwrites the three fields, so only the last
            // one counts.
            for (int i = 0; i < nodeReturn.getLength(); i++) {
                Element nodeToElement = (Element) nodeReturn.item(i);
                responseCode = XmlParser.getChildText(nodeToElement, "x_response");
                errorMessage = XmlParser.getChildText(nodeToElement, "x_error_longmessage");
                errorCode = XmlParser.getChildText(nodeToElement, "x_error_code");
            }
            if (responseCode.equalsIgnoreCase("0")) {
                // 4006 sends the user to Login through showSimpleAlert.
                if (errorCode.equalsIgnoreCase("4006")) {
                    if (isAdded()) {
                        showSimpleAlert(getString(R.string.dialog_title_alert), errorMessage, context);
                    }
                } else if (errorCode.equalsIgnoreCase("4042")) {
                    // 4042 opens the error page with a fixed heading.
                    showErrorFragment(errorCode, "Card not eligible", errorMessage);
                } else if (errorCode.equalsIgnoreCase("4007")) {
                    // 4007 disables the picker and both buttons, so the card cannot be resubmitted
                    // from this view.
                    expiryPicker.setEnabled(false);
                    cancelButton.setEnabled(false);
                    submitButton.setEnabled(false);
                    if (isAdded()) {
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                                "Card is no longer available for this service; please contact your " +
                                        "financial institution.",
                                context);
                    }
                } else if (errorCode.equalsIgnoreCase("1000")) {
                    // 1000 is handled as in loadCards: the session is flagged, sessionState is set
                    // to 1 and logout is called.
                    session.flagged = true;
                    session.sessionState = 1;
                    session.logout(context);
                } else {
                    if (isAdded()) {
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                    }
                }
            } else {
                // Any non-"0" reply counts as success. loadCards shows the progress dialog again
                // and, when its reply arrives, the success dialog.
                session.flagged = true;
                loadCards(context);
            }
            resumeSession();
        }, error -> {
            // Failures that arrive after the fragment is detached are dropped without a dialog.
            if (error != null && isAdded()) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                        getString(R.string.internet_message), context);
            }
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
                // Recomputed each time Volley builds the body. For example, expiryMonth "03" gives
                // the picked year followed by "-03".
                cardExpiration = expiryYear.concat("-").concat(expiryMonth);
                // Kept in a field. It has the same envelope shape as loadCards but calls
                // UpdateCard, adds x_pan with the card number and x_expiration_date, and uses
                // deviceXml instead of deviceExtendedXml.
                updateRequestXml =
                        "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd" +
                                "=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"" +
                                " xmlns:urn=\"urn:ShazamMobileAPI\">" +
                                "<soapenv:Header>" +
                                "<SessionHeader>" +
                                "<sessionId>" + session.getSessionId() + "</sessionId> " +
                                "</SessionHeader>" +
                                "</soapenv:Header>" +
                                "<soapenv:Body>" +
                                "<urn:UpdateCard soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                                "<!--Use Application Id-->" +
                                "<appid xsi:type=\"urn:UpdateCardInputAppId\">" + BOLTApplication.getInstance().appIdXml +
                                "</appid>" +
                                "<card xsi:type=\"urn:UpdateCardInput\">" +
                                "<!--You may enter the following 4 items in any order-->" +
                                "<x_username xsi:type=\"xsd:string\">" + session.userName + "</x_username>" +
                                "<x_pan xsi:type=\"xsd:string\">" + cardNumber + "</x_pan>" +
                                "<x_expiration_date xsi:type=\"xsd:string\">" + cardExpiration + "</x_expiration_date>" +
                                BOLTApplication.getInstance().deviceXml +
                                "</card>" +
                                "</urn:UpdateCard>" +
                                "</soapenv:Body>" +
                                "</soapenv:Envelope>";

                try {
                    AppUtils.logInfo("---UpdateCard Request---");
                    return updateRequestXml.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException e) {
                    return Objects.requireNonNull(e.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                // Same header merge as in loadCards: SOAPAction, the XML content type and the
                // session cookie, with parent headers copied last.
                Map<String, String> params = super.getHeaders();

                if (params == null || params.equals(Collections.emptyMap())) {
                    params = new HashMap<>();
                }

                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headerMap.put("Content-Type", "text/xml; charset=utf-8");
                headerMap.put("Cookie", session.getCookie());
                headerMap.putAll(params);

                return headerMap;
            }
        };

        // Same retry policy and queue as loadCards.
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Cancel removes this fragment, commits, and calls popBackStack() on the manager. Submit reads the
     * picker, checks the network first, and validates the date before updating.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves both buttons and branches on the clicked view's id.
            switch (v.getId()) {
                case R.id.btn_cancel:
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction cancelTransaction = fragmentManager.beginTransaction();
                    cancelTransaction.remove(ExpiryDateFragment.this);
                    // commitAllowingStateLoss lets the removal go through even after the state has
                    // been saved, where commit() would throw.
                    cancelTransaction.commitAllowingStateLoss();
                    // Also pops the top back-stack entry, which returns to the previous screen
                    // when this fragment was added with one.
                    fragmentManager.popBackStack();
                    break;
                case R.id.btn_submit:
                    expiryYear = String.valueOf(expiryPicker.getYear());
                    // DatePicker months are 0-based, so index 2 becomes "3" here and then "03"
                    // below.
                    expiryMonth = String.valueOf(expiryPicker.getMonth() + 1);
                    if (expiryMonth.length() == 1) {
                        expiryMonth = "0".concat(expiryMonth);
                    }
                    // With no network, the date is neither validated nor sent.
                    if (!AppUtils.isNetworkAvailable(context)) {
                        if (isAdded()) {
                            AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                                    getString(R.string.internet_message), getContext());
                        }
                    } else {
                        if (isExpiryValid()) {
                            updateCard();
                        } else {
                            if (isAdded()) {
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                                        "Expiration date must be greater than present date.", context);
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Returns false for any year before the current one, compares months when the years are equal,
     * and accepts any later year. For example, if the current month is 3, month "03" of the
     * current year passes and "02" fails. Integer.parseInt reads "03" as 3.
     */
    private boolean isExpiryValid() {

        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        int currentYear = calendar.get(Calendar.YEAR);
        if (expiryMonth.equalsIgnoreCase("Month") || expiryYear.equalsIgnoreCase("Year")) {
            return false;
        }
        if (Integer.parseInt(expiryYear) < currentYear) {
            return false;
        } else {
            if (Integer.parseInt(expiryYear) == currentYear) {
                return !(Integer.parseInt(expiryMonth) < currentMonth);
            }
        }
        return true;
    }

    /**
     * Both buttons share one listener; onCreateView calls this right after bindViews.
     */
    public void setClickListeners() {
        submitButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
    }

    /**
     * Reads the card arguments into fields, derives the picker's start year and month from
     * CardExpiration, then binds views and listeners in that order.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_expiration_date, container, false);
        // Taken here, before any request can be made, since both requests read and write this
        // shared session.
        session = SessionManager.getInstance();
        final Bundle bundle = this.getArguments();
        if (bundle != null) {
            aggregatorId = bundle.getString("AggregatorId");
            accountName = bundle.getString("AccountName");
            availableBalance = bundle.getString("AvailableBalance");
            ledgerBalance = bundle.getString("LedgerBalance");
            blockStatus = bundle.getString("BlockStatus");
            p2pStatus = bundle.getString("P2P");
            mobileEnrollmentCode = bundle.getString("MobileEnrollmentCode");
            // This is the value matched against getOwner() in loadCards and sent as x_pan.
            cardNumber = bundle.getString("CardNumber");
            cardExpiration = bundle.getString("CardExpiration");
            if (cardExpiration != null) {
                // Splits "year-month" into two parts: the first becomes yearValue, the second
                // monthValue.
                String[] cardExpiryArray = cardExpiration.split("-");
                if (cardExpiryArray != null) {
                    yearValue = Integer.parseInt(cardExpiryArray[0]);
                    monthValue = Integer.parseInt(cardExpiryArray[1]);
                }
            }
        }
        bindViews(view);
        setClickListeners();
        return view;
    }

    /**
     * Reloads the same argument fields as onCreateView, so values changed since then, such as
     * balances set by loadCards, return to the argument values. yearValue and monthValue are
     * updated, but the picker is not re-initialised here.
     */
    @Override
    public void onResume() {
        super.onResume();
        final Bundle bundle = this.getArguments();
        if (bundle != null) {
            aggregatorId = bundle.getString("AggregatorId");
            accountName = bundle.getString("AccountName");
            availableBalance = bundle.getString("AvailableBalance");
            ledgerBalance = bundle.getString("LedgerBalance");
            blockStatus = bundle.getString("BlockStatus");
            p2pStatus = bundle.getString("P2P");
            mobileEnrollmentCode = bundle.getString("MobileEnrollmentCode");
            cardNumber = bundle.getString("CardNumber");
            cardExpiration = bundle.getString("CardExpiration");
            if (cardExpiration != null) {
                String[] cardExpiryArray = cardExpiration.split("-");
                if (cardExpiryArray != null) {
                    yearValue = Integer.parseInt(cardExpiryArray[0]);
                    monthValue = Integer.parseInt(cardExpiryArray[1]);
                }
            }
        }
    }

}
