/*
 * Shows the result of a money transfer using values held in the shared SessionManager. When the
 * done button is pressed, it posts a SOAP request for the user's cards and accounts and then moves
 * to the next screen. onCreateView copies the card arguments into fields, fills the summary views
 * and wires the button. A click calls fetchUserCards, whose Volley callbacks parse the XML reply
 * into the session, broadcast whether any unblocked account qualifies for p2p, and replace the
 * content frame. The session id and cookies travel through the SessionManager singleton: cookies
 * are stored from each response and sent back on the next request.
 */
package net.sytavio.bolt.alerts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.CardAccountsFragment;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.account.NoticeExtras;
import net.sytavio.bolt.alerts2.BlockState;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SendMoneyConfirmationFragment extends SessionFragment {
    /**
     * Assigned in onCreateView from SessionManager.getInstance() and null until then, so
     * populateViews and fetchUserCards both need onCreateView to have run first.
     */
    SessionManager dao = null;
    /**
     * These card fields are copied from the arguments in onCreateView and handed back to
     * CardActionFragment under the same keys; only the two balances change on the way.
     */
    private String aggregatorId;
    private String cardNumber;
    private String accountName;
    private String cardExpiration;
    private String availableBalance;
    private String ledgerBalance;
    private String blockStatus;
    private String p2p;
    private String mobileEnrollmentCode;
    private Button doneButton;
    /**
     * Overwritten for each "return" element in the reply, so after the loop they hold the last
     * element's values.
     */
    private String errorCode;
    private String errorMessage;
    /**
     * Reset to false before every scan of dao.accountList, so a value from an earlier reply never
     * carries over.
     */
    private boolean p2pEnabled;

    /**
     * Only sets the inherited context. The caller must attach the card arguments with
     * setArguments, because onCreateView reads them from getArguments().
     */
    public static SendMoneyConfirmationFragment newInstance(Context frameActivity) {
        SendMoneyConfirmationFragment fragment = new SendMoneyConfirmationFragment();
        fragment.context = frameActivity;
        return fragment;
    }

    private void fetchUserCards(final Context context) {
        if (null != progressDialog)
            progressDialog.show();
        // The request body, headers and cookie capture come from the overrides in the anonymous
        // subclass below. Volley calls the response lambda after parseNetworkResponse has stored
        // the cookies.
        StringRequest req = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl,
                response -> {
                    // Paired with resumeSession at the end of this handler. Every if/else branch
                    // in between falls through to that call rather than returning.
                    suspendSession();
                    AppUtils.logInfo("getUserCardsAndACHAccounts response received -SendMoney");
                    if (null != progressDialog)
                        progressDialog.dismiss();
                    if (null != response) {
                        dao.responseDocument = XmlParser.parseXml(response);
                        if (null != dao.responseDocument) {
                            // Session headers are parsed before the "return" elements, so the
                            // session state is updated before any logout or details parsing uses
                            // it.
                            NodeList nodeHeaderList = dao.responseDocument.getElementsByTagName("SessionHeader");
                            for (int i = 0; i < nodeHeaderList.getLength(); i++) {
                                Element dateListElement = (Element) nodeHeaderList.item(i);
                                //setting the session manager
                                dao.parseSessionHeader(dateListElement);
                            }
                            NodeList nList = dao.responseDocument.getElementsByTagName("return");
                            for (int j = 0; j < nList.getLength(); j++) {
                                Element dateListElement = (Element) nList.item(j);
                                String xResponse = XmlParser.getChildText(dateListElement, "x_response");
                                errorMessage = XmlParser.getChildText(dateListElement, "x_error_longmessage");
                                errorCode = XmlParser.getChildText(dateListElement, "x_error_code");
                                // Only "0" and "1" are handled. For "0", error code 1000 flags the
                                // session, sets sessionState to 1 and logs out; any other code
                                // shows the long message. Any other x_response value is ignored.
                                if (xResponse.equalsIgnoreCase("0")) {
                                    if (errorCode.equalsIgnoreCase("1000")) {
                                        dao.flagged = true;
                                        dao.sessionState = 1;
                                        dao.logout(context);
                                    } else {
                                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                                    }
                                } else if (xResponse.equalsIgnoreCase("1")) {
                                    // The x_details nodes are looked up in the whole document, not
                                    // under the current return element.
                                    NodeList nodeList = dao.responseDocument.getElementsByTagName("x_details");
                                    if (null != nodeList) {
                                        dao.parseDetails(nodeList, false);
                                    }

                                }
                            }
                            // This scan runs whatever x_response was, so an error reply still
                            // broadcasts a status based on the current accountList. Entries that
                            // are not NoticeExtras are skipped. The scan stops at the first entry
                            // that is not BLOCKED and whose getEmail is "1" or "3". For example,
                            // [BLOCKED with "1", unblocked with "2", unblocked with "3"] gives
                            // true at the third entry.
                            p2pEnabled = false;
                            for (int index = 0; index < dao.accountList.size(); index++) {
                                if (dao.accountList.get(index) instanceof NoticeExtras) {
                                    NoticeExtras noticeExtras = (NoticeExtras) dao.accountList.get(index);
                                    if (!(noticeExtras.getStreet().equalsIgnoreCase(BlockState.BLOCKED.name()))) {
                                        if (noticeExtras.getEmail().equals("1") || noticeExtras.getEmail().equals("3")) {
                                            p2pEnabled = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            broadcastP2pStatus(p2pEnabled);
                            FragmentTransaction transaction;
                            // The session's lookupKey picks the destination: "CardAction" goes
                            // back to the card screen, and anything else, including null, goes to
                            // the card list.
                            if (null != this.dao.lookupKey && this.dao.lookupKey.equals("CardAction")) {
                                CardActionFragment cardActionFragment = CardActionFragment.newInstance(context);
                                // The card screen receives balances derived from the stored ones
                                // and dao.resultTotalAmount, instead of the values it passed in.
                                String newAbl = AppUtils.subtractAmounts(availableBalance, dao.resultTotalAmount);
                                String newLbl = AppUtils.subtractAmounts(ledgerBalance, dao.resultTotalAmount);
                                Bundle arguments = new Bundle();
                                arguments.putString("AggregatorId", aggregatorId);
                                arguments.putString("CardNumber", cardNumber);
                                arguments.putString("AccountName", accountName);
                                arguments.putString("CardExpiration", cardExpiration);
                                arguments.putString("AvailableBalance", newAbl);
                                arguments.putString("LedgerBalance", newLbl);
                                arguments.putString("BlockStatus", blockStatus);
                                arguments.putString("P2P", p2p);
                                arguments.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                                cardActionFragment.setArguments(arguments);
                                FragmentManager fragmentManager = getFragmentManager();
                                transaction = fragmentManager.beginTransaction();
                                transaction.replace(R.id.content_frame, cardActionFragment);
                            } else {
                                // The card list branch first pops the back stack up to and
                                // including the entry named "root_fragment". It then adds its own
                                // unnamed back stack entry, which the CardAction branch does not
                                // do.
                                CardAccountsFragment cardAccountsFragment = CardAccountsFragment.newInstance(context);
                                FragmentManager fragmentManager = getFragmentManager();
                                fragmentManager.popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                transaction = fragmentManager.beginTransaction();
                                transaction.replace(R.id.content_frame, cardAccountsFragment);
                                transaction.addToBackStack(null);
                            }
                            // One commit serves both branches; each has already assigned
                            // transaction before this point.
                            transaction.commit();
                        } else {
                            // A document that fails to parse and a null response both show the
                            // same internet message.
                            AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                        }
                    } else {
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                    }
                    resumeSession();
                }, error -> {
            // The failure path shows the internet message and dismisses the dialog, but it skips
            // the suspendSession/resumeSession pair the success path uses.
            if (null != error) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            }
            progressDialog.dismiss();
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                //saving the cookies received from the response header
                dao.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                String body;
                // The session id goes into the SOAP header and dao.userName into x_username. The
                // app id and device fragments from BOLTApplication are spliced in as ready-made
                // XML markup.
                String result = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">\n" +
                        "<soapenv:Header><SessionHeader><sessionId>" + dao.getSessionId() + "</sessionId></SessionHeader></soapenv:Header>   <soapenv:Body>\n" +
                        "      <urn:GetUserCardsAndACHAccounts soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                        "         <appid xsi:type=\"urn:GetUserCardsAndACHAccountsInputAppId\">\n" +
                        (BOLTApplication.getInstance().appIdXml) +
                        "         </appid>\n" +
                        "         <achaccountdetails xsi:type=\"urn:GetUserCardsAndACHAccountsInput\">\n" +
                        "            <!--You may enter the following 2 items in any order-->\n" +
                        "            <x_username xsi:type=\"xsd:string\">" + dao.userName + "</x_username>\n" +
                        (BOLTApplication.getInstance().deviceExtendedXml) +
                        "         </achaccountdetails>\n" +
                        "      </urn:GetUserCardsAndACHAccounts>\n" +
                        "   </soapenv:Body>\n" +
                        "</soapenv:Envelope>";

                try {
                    body = result;
                    AppUtils.logInfo("getUserCardsAndACHAccounts - request sent");
                    // getParamsEncoding() is Volley's request parameter encoding, UTF-8 by
                    // default, which matches the charset in the Content-Type header.
                    return body.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A null or empty map from super is swapped for a new HashMap, so the putAll below
                // always has a map to copy.
                Map<String, String> headers = super.getHeaders();
                if (headers == null
                        || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }
                Map<String, String> params = new HashMap<>();
                // The SOAPAction header carries the service URL itself.
                params.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                params.put("Content-Type", "text/xml; charset=utf-8");
                params.put("Cookie", dao.getCookie());
                // putAll runs last, so any header from super with the same key as SOAPAction,
                // Content-Type or Cookie replaces the value set here.
                params.putAll(headers);
                return params;
            }
        };
        // The retry policy from AppUtils decides the timeout and retry count before the request
        // joins the shared queue.
        req.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(req);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout
                .fragment_send_money_confirmation, container, false);
        dao = SessionManager.getInstance();
        Bundle arguments = getArguments();
        // Without arguments every card field stays null, and those nulls are what the CardAction
        // branch later passes on, including to subtractAmounts.
        if (null != arguments) {
            aggregatorId = arguments.getString("AggregatorId");
            accountName = arguments.getString("AccountName");
            cardExpiration = arguments.getString("CardExpiration");
            availableBalance = arguments.getString("AvailableBalance");
            ledgerBalance = arguments.getString("LedgerBalance");
            blockStatus = arguments.getString("BlockStatus");
            p2p = arguments.getString("P2P");
            mobileEnrollmentCode = arguments.getString("MobileEnrollmentCode");
            cardNumber = arguments.getString("CardNumber");
        }
        // populateViews must run before setDoneClickListener because it is the method that assigns
        // doneButton.
        populateViews(v);
        setDoneClickListener();
        return v;
    }

    /**
     * populateViews() method will populates necessary data's in the XML layout file
     */
    private void populateViews(View v) {
        TextView amountSent = (TextView) v.findViewById(R.id.tv_amount_sent);
        TextView serviceFee = (TextView) v.findViewById(R.id.tv_service_fee);
        TextView totalAmount = (TextView) v.findViewById(R.id.tv_total_amount);
        TextView transactionType = (TextView) v.findViewById(R.id.tv_transaction_type);
        TextView cardEndingIn = (TextView) v.findViewById(R.id.tv_card_ending_in);
        TextView senderZipCode = (TextView) v.findViewById(R.id.tv_sender_zip_code);
        TextView sendAccountType = (TextView) v.findViewById(R.id.tv_send_account_type);
        TextView confirmationNumber = (TextView) v.findViewById(R.id.tv_confirmation_number);
        // The session values must be numeric strings, or parseDouble throws. Locale.US keeps a dot
        // as the decimal separator, so "12.5" is shown as "$ 12.50".
        amountSent.setText("$ " + String.format(Locale.US, "%.2f", Double.parseDouble(dao.resultAmount)));
        serviceFee.setText("$ " + String.format(Locale.US, "%.2f", Double.parseDouble(dao.resultServiceFee)));
        totalAmount.setText("$ " + String.format(Locale.US, "%.2f", Double.parseDouble(dao.resultTotalAmount)));
        transactionType.setText(dao.resultTransactionType);
        String cardNumber = dao.resultPan;
        // dao.resultPan must hold at least four characters, or substring throws. This uses the
        // session's number, not the cardNumber argument field, which the local variable shadows
        // here.
        String lastFour = cardNumber.substring(cardNumber.length() - 4);
        // For example, a resultPan of "1234567890123456" is shown as "x3456".
        cardEndingIn.setText("x" + lastFour);
        senderZipCode.setText(dao.resultSenderZipCode);
        sendAccountType.setText(dao.resultAccountType);
        confirmationNumber.setText(dao.resultReferenceNumber);
        doneButton = (Button) v.findViewById(R.id.btn_done);
    }

    /**
     * A broadcastP2pStatus() method will broadcast the p2p response through a local broadcast
     */
    private void broadcastP2pStatus(boolean p2p) {
        // Receivers must register with LocalBroadcastManager for "SERVER_RESPONSE_ACTION" and read
        // the boolean extra "p2p_value". Nothing is sent while context is null.
        Intent intent = new Intent("SERVER_RESPONSE_ACTION");
        intent.putExtra("p2p_value", p2p);
        if (null != context) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * setDoneClickListener() method will set a click listener for the done button click
     */
    private void setDoneClickListener() {
        // Calling this before populateViews would throw, because doneButton would still be null.
        doneButton.setOnClickListener(doneClickListener);
    }

    /**
     * A doneClickListener reloads the user's cards when the done button is clicked
     */
    private final View.OnClickListener doneClickListener = view -> {
        // Only btn_done starts the reload; any other view id falls through to the empty default
        // case.
        switch (view.getId()) {
            case R.id.btn_done:
                fetchUserCards(context);
                break;
            default:
                break;
        }
    };

}
