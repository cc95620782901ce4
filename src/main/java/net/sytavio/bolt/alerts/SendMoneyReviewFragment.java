/*
 * Shows the review step of a person-to-person money transfer and sends it to a SOAP web service.
 * onCreateView copies the transfer details from the fragment arguments into the shared
 * SessionManager and keeps the card and navigation values in local fields. bindViews fills the
 * screen from the session, and one click listener dispatches the buttons. Send posts one of two
 * Volley requests, chosen by approvalPinRequired. Each reply is parsed into session result fields
 * and then either opens the confirmation screen, shows the server's error, or logs out on error
 * code "1000". Cancel rebuilds the arguments and returns to the screen named by PassFrom.
 */
package net.sytavio.bolt.alerts;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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
import java.util.regex.Pattern;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds on SessionFragment, whose context, progressDialog, suspendSession, resumeSession and
 * hideKeyboard members are used throughout without being declared here.
 */
public class SendMoneyReviewFragment extends SessionFragment {

    /**
     * The callback phone number field. It is read once when Send is validated and again inside the
     * verify-PIN request's getBody, so the body carries whatever text the field holds when Volley
     * builds it.
     */
    private EditText callbackNumber;
    private Button sendButton, cancelButton;
    /**
     * Null until onCreateView assigns the singleton, so bindViews, both requests and the click
     * handlers all depend on onCreateView having run first.
     */
    private SessionManager session = null;
    private ImageButton infoButton, infoCallButton;

    /**
     * Most of these are copied from the arguments bundle and forwarded unchanged to the next
     * fragment. responseCode, errorMessage, errorCode and verifyResponseCode are filled from
     * server replies and keep their previous values when a reply lacks the matching element.
     * sendMoneyRequest and verifyPinRequest hold the last envelope that was built.
     */
    private String aggregatorId, spinnerCard, chooseRecipient, sendMoneyRequest, responseCode, errorMessage, errorCode,
            accountName, availableBalance, ledgerBalance, blockStatus, verifyPinRequest, verifyResponseCode,
            p2p, mobileEnrollmentCode, cardExpiration, cardNumber, passFrom, transferMessage;

    /**
     * Public no-argument constructor used by the fragment framework when it re-creates the
     * fragment; newInstance is the path that also sets context.
     */
    public SendMoneyReviewFragment() {
    }

    /**
     * Creates the fragment with the given context.
     *
     * @param context Context
     * @return SendMoneyReviewFragment
     */
    public static SendMoneyReviewFragment newInstance(Context context) {
        SendMoneyReviewFragment fragment = new SendMoneyReviewFragment();
        // The context is stored on the inherited field rather than in arguments; callers attach
        // the arguments bundle separately after this returns, as the navigation code in this class
        // does.
        fragment.context = context;
        return fragment;
    }

    /**
     * Method to show and initialize the view elements like EditText, Buttons, TextView etc.
     *
     * @param view root view
     */
    private void bindViews(View view) {
        // Reads the session.approval* values, so it must run after onCreateView has copied the
        // arguments bundle into the session.
        TextView txt_call_back_number = view.findViewById(R.id.tv_callback_number);
        TextView label_call_back_number = view.findViewById(R.id.lbl_callback_number);
        EditText et_amount_to_send = view.findViewById(R.id.et_amount_to_send);
        EditText et_service_fee = view.findViewById(R.id.et_service_fee);
        EditText et_total_amount = view.findViewById(R.id.et_total_amount);
        EditText et_send_money_card = view.findViewById(R.id.et_send_money_card);
        EditText et_recipient_nickname = view.findViewById(R.id.et_recipient_nickname);
        EditText et_recipient_email = view.findViewById(R.id.et_recipient_email);
        EditText et_notes = view.findViewById(R.id.et_notes);
        callbackNumber = view.findViewById(R.id.et_callback_number);
        TextView p2pErrorMessageTextView = view.findViewById(R.id.textViewErrorMessage);

        // The message is turned into HTML by formatHtml and then rendered through Html.fromHtml,
        // so its text before a "*" appears bold and the text after it appears as small print.
        transferMessage = formatHtml(transferMessage);
        p2pErrorMessageTextView.setText(Html.fromHtml(transferMessage));

        // Each amount must be a numeric string; it is parsed as a double and shown with two
        // decimals in US format. For example "15" becomes "$ 15.00" and "2.5" becomes "$ 2.50".
        et_amount_to_send.setText("$ " + String.format(Locale.US, "%.2f", Double.parseDouble(session.approvalAmount)));
        et_service_fee.setText("$ " + String.format(Locale.US, "%.2f", Double.parseDouble(session.approvalServiceFee)));
        et_total_amount.setText("$ " + String.format(Locale.US, "%.2f", Double.parseDouble(session.approvalTotalAmount)));
        // Shows only the last four characters of the card number after an "x". For example
        // "1234567890123456" becomes "x3456", so the value needs at least four characters.
        et_send_money_card.setText("x" + session.approvalPan.substring(session.approvalPan.length() - 4));
        et_recipient_nickname.setText(session.approvalName);
        et_recipient_email.setText(session.approvalEmail);
        et_notes.setText(session.savedNotes);

        sendButton = view.findViewById(R.id.btn_send);
        cancelButton = view.findViewById(R.id.btn_cancel);
        infoButton = view.findViewById(R.id.img_info);
        infoCallButton = view.findViewById(R.id.img_info_call);

        // A value of "1" reveals the callback number field and its info icon; any other value
        // hides them. The label is hidden in both branches.
        if (session.approvalPinRequired.equalsIgnoreCase("1")) {
            label_call_back_number.setVisibility(View.GONE);
            txt_call_back_number.setVisibility(View.VISIBLE);
            callbackNumber.setVisibility(View.VISIBLE);
            infoCallButton.setVisibility(View.VISIBLE);

        } else {
            label_call_back_number.setVisibility(View.GONE);
            txt_call_back_number.setVisibility(View.GONE);
            callbackNumber.setVisibility(View.GONE);
            infoCallButton.setVisibility(View.GONE);
        }
    }

    /**
     * Splits the text at "*" and uses only the first two pieces. The first piece becomes a bold
     * paragraph, and the second becomes a small paragraph that keeps the leading "*". Text with no
     * "*" is returned unchanged. For example "Fee applies*Limits apply" becomes "<p><b>Fee
     * applies</b></p></br></br><small><p>*Limits apply</p></small>".
     */
    private String formatHtml(String completeString) {
        String formattedString = completeString;
        if (completeString.contains("*")) {
            // split takes a regular expression, and a bare "*" is an invalid pattern, so
            // Pattern.quote makes it match the literal asterisk.
            String[] multipleStrings = completeString.split(Pattern.quote("*"));
            // A trailing "*", as in "abc*", yields a single piece because split drops trailing
            // empty strings, so the text stays unchanged. A leading "*", as in "*note", yields an
            // empty first piece and therefore an empty bold paragraph. Any text after a second "*"
            // is dropped.
            if (multipleStrings.length > 1) {
                formattedString = "<p><b>" + multipleStrings[0] + "</b></p>" + "</br>" + "</br>"
                        + "<small><p>" + "*" + multipleStrings[1]
                        + "</p></small>";
            }
        }

        return formattedString;
    }

    /**
     * Sends the money transfer request without PIN verification.
     */
    private void sendMoney() {
        // call web service
        progressDialog.show();
        // Posts the plain sendMoney operation. Volley delivers the reply lambda on the main
        // thread, where suspendSession at the start and resumeSession at the end bracket all the
        // parsing and navigation.
        Request<String> request = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            // display response
            suspendSession();
            AppUtils.logInfo("---Send Money Response---");
            progressDialog.dismiss();
            // The parsed document is kept on the shared session. Each loop below keeps the values
            // of the last matching element when a tag appears more than once.
            session.responseDocument = XmlParser.parseXml(response);

            // Each SessionHeader element in the reply is handed to the session so it can update
            // its own state before the result is examined.
            NodeList sessionHeaderNodeList = session.responseDocument.getElementsByTagName("SessionHeader");
            for (int temp = 0; temp < sessionHeaderNodeList.getLength(); temp++) {
                Element sessionHeader = (Element) sessionHeaderNodeList.item(temp);
                session.parseSessionHeader(sessionHeader);
            }

            // The outcome comes from the "return" element. If the reply has none, these three
            // fields keep whatever they held before this call.
            NodeList returnList = session.responseDocument.getElementsByTagName("return");
            for (int temp = 0; temp < returnList.getLength(); temp++) {
                Element returnElement = (Element) returnList.item(temp);
                responseCode = XmlParser.getChildText(returnElement, "x_response");
                errorMessage = XmlParser.getChildText(returnElement, "x_error_longmessage");
                errorCode = XmlParser.getChildText(returnElement, "x_error_code");
            }

            // The transaction result is stored on the session rather than in the bundle, so later
            // screens read it from there. The tag names, including "amountToTranser", must match
            // the reply exactly and are the same names the request body uses.
            NodeList p2pTransactionResultNodeList = session.responseDocument.getElementsByTagName("p2pTransactionResult");
            for (int temp = 0; temp < p2pTransactionResultNodeList.getLength(); temp++) {
                Element element = (Element) p2pTransactionResultNodeList.item(temp);
                session.resultAmount = XmlParser.getChildText(element, "amountToTranser");
                session.resultServiceFee = XmlParser.getChildText(element, "serviceFee");
                session.resultTotalAmount = XmlParser.getChildText(element, "totalAmount");
                session.resultTransactionType = XmlParser.getChildText(element, "transactionType");
                session.resultPan = XmlParser.getChildText(element, "x_pan");
                session.resultAccountType = XmlParser.getChildText(element, "x_account_type");
                session.resultReferenceNumber = XmlParser.getChildText(element, "referenceNumber");
                session.resultTransactionTime = XmlParser.getChildText(element, "transactionTime");
                session.resultSenderZipCode = XmlParser.getChildText(element, "senderZipCode");
                session.resultMemo = XmlParser.getChildText(element, "memo");
            }

            // getElementsByTagName searches the whole document, so any "recipient" element
            // anywhere in the reply feeds these two fields.
            NodeList recipientNodeList = session.responseDocument.getElementsByTagName("recipient");
            for (int temp = 0; temp < recipientNodeList.getLength(); temp++) {
                Element element = (Element) recipientNodeList.item(temp);
                session.resultRecipientNickName = XmlParser.getChildText(element, "nickName");
                session.resultRecipientEmail = XmlParser.getChildText(element, "emailId");
            }

            // A response code of "0" is the failure path. Error code "1000" flags the session,
            // sets sessionState to 1 and logs out, and any other error code shows the server's
            // long message. Any response code other than "0" counts as sent.
            if (responseCode.equalsIgnoreCase("0")) {
                if (errorCode.equalsIgnoreCase("1000")) {
                    session.flagged = true;
                    session.sessionState = 1;
                    session.logout(context);
                } else {
                    // The reply can arrive after the fragment has been detached, and getString
                    // would then throw, so the alert is only shown while isAdded is true.
                    if (isAdded())
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                }

            } else {
                // flagged is set both here and on the "1000" logout path.
                session.flagged = true;
                // The confirmation screen receives the card and account values but not
                // ChooseRecipient or PassFrom. The transaction details reach it through the
                // session.
                Fragment fragment = SendMoneyConfirmationFragment.newInstance(context);
                Bundle bundle = new Bundle();
                bundle.putString("AggregatorId", aggregatorId);
                bundle.putString("SpinnerCard", spinnerCard);
                bundle.putString("CardNumber", cardNumber);
                bundle.putString("AccountName", accountName);
                bundle.putString("CardExpiration", cardExpiration);
                bundle.putString("AvailableBalance", availableBalance);
                bundle.putString("LedgerBalance", ledgerBalance);
                bundle.putString("BlockStatus", blockStatus);
                bundle.putString("P2P", p2p);
                bundle.putString("MobileEnrollmentCode", mobileEnrollmentCode);

                fragment.setArguments(bundle);
                // commitAllowingStateLoss is used because the reply may arrive after the activity
                // has saved its state, when a plain commit would throw.
                if (isAdded()) {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
            // Pairs with suspendSession at the top of this handler and runs on every reply path,
            // including logout and the error alert.
            resumeSession();
        }, error -> {
            // error in getting response
            if (error != null) {
                // Every network error produces the same connectivity message, whatever its cause.
                // The progress dialog is dismissed even when no alert can be shown.
                if (isAdded())
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            }
            progressDialog.dismiss();
        }) {

            // Runs on Volley's network thread before the reply is delivered. It stores the
            // response cookies so the next request's getHeaders can send them back through
            // session.getCookie.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // store the session cookies from the response headers
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie : [hidden]");
                return super.parseNetworkResponse(response);
            }

            // request body: the SOAP envelope
            @Override
            public byte[] getBody() {
                // Called when Volley sends the request, so every value is read from the session at
                // that moment rather than when Send was tapped. The email, name and memo go
                // through escapeXml, while the session id, active code, user name, card number and
                // amount are inserted as they are stored. appIdXml and deviceXml are ready-made
                // XML fragments that are inserted raw.
                final String sessionId = session.getSessionId();
                final String appIdXml = BOLTApplication.getInstance().appIdXml;
                final String emailID = session.escapeXml(session.approvalEmail);

                final String recipientName = session.escapeXml(session.approvalName);
                final String strActiveCode = session.activeCode;
                final String userName = session.userName;
                final String strPan = session.approvalPan;
                final String amtToTx = session.approvalAmount;
                final String deviceXml = BOLTApplication.getInstance().deviceXml;
                // The sendMoney element appears twice: the outer one names the operation and the
                // inner one is the typed parameter that wraps the application id, the
                // p2pTransactionLite block and the device XML. The amount goes in exactly as
                // stored, for example "15.00".
                sendMoneyRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">" +
                        "<soapenv:Header><SessionHeader><sessionId>" + sessionId + "</sessionId></SessionHeader></soapenv:Header>" +
                        "<soapenv:Body><urn:sendMoney soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<urn:sendMoney xsi:type=\"urn:sendMoney\">" +
                        "<!--Use Application Id-->" + appIdXml +
                        "<p2pTransactionLite xsi:type=\"urn:P2PTransactionLite\">" +
                        "<!--Optional:-->" +
                        "<recipient xsi:type=\"urn:Recipient\">" +
                        "<emailId xsi:type=\"xsd:string\">" + emailID + "</emailId>" +
                        "<!--Optional:-->" +
                        "<nickName xsi:type=\"xsd:string\">" + recipientName + "</nickName>" +
                        "<!--Optional:-->" +
                        "<activeCode xsi:type=\"xsd:short\">" + strActiveCode + "</activeCode>" +
                        "<userName xsi:type=\"xsd:string\">" + userName + "</userName>" +
                        "</recipient>" +
                        "<!--Optional:-->" +
                        "<x_pan xsi:type=\"xsd:string\">" + strPan + "</x_pan>" +
                        "<amountToTranser xsi:type=\"xsd:double\">" + amtToTx + "</amountToTranser>" +
                        "<!--Optional:-->" +
                        "<memo xsi:type=\"xsd:string\">" + session.escapeXml(session.savedNotes) + "</memo>" +
                        "</p2pTransactionLite>" + deviceXml +
                        "</urn:sendMoney>" +
                        "</urn:sendMoney>" +
                        "</soapenv:Body>" +
                        "</soapenv:Envelope>";

                try {
                    AppUtils.logInfo("---sendMoney Request---");
                    // getParamsEncoding is Volley's parameter encoding, UTF-8 by default, which
                    // matches the charset declared in the Content-Type header.
                    return sendMoneyRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    // If the encoding is unsupported, the body sent becomes the bytes of the
                    // exception message instead of the envelope.
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Starts from the base request's headers and replaces a null or empty map with a
                // new one so putAll below always has a map to copy.
                Map<String, String> filteredHeaders = super.getHeaders();
                if (filteredHeaders == null
                        || filteredHeaders.equals(Collections.emptyMap())) {
                    filteredHeaders = new HashMap<>();
                }

                Map<String, String> headers = new HashMap<>();
                // The SOAPAction header carries the endpoint URL string itself rather than an
                // operation name.
                headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers.put("Content-Type", "text/xml; charset=utf-8");

                // need to "manually" set the session cookie
                headers.put("Cookie", session.getCookie());
                // Copied last, so any base header with the same key overrides the SOAPAction,
                // Content-Type or Cookie values set above.
                headers.putAll(filteredHeaders);
                return headers;
            }
        };
        // Uses the app-wide retry policy from AppUtils, and the shared application queue sends the
        // request.
        request.setRetryPolicy(AppUtils.getRetryPolicy());
        // add the request object to the queue to be executed
        BOLTApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Sends the money transfer request with a callback number for PIN verification.
     */
    private void sendMoneyVerifyPin() {
        // call web service
        progressDialog.show();
        // Mirrors sendMoney but calls the sendMoneyVerifyPin operation and adds the callback
        // number. It reads the outcome from the "p2ptransaction" element and the error details
        // from the "x_error" element instead of "return".
        Request<String> request = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            // display response
            suspendSession();
            AppUtils.logInfo("---Send Money Verify PIN Response---");
            progressDialog.dismiss();
            session.responseDocument = XmlParser.parseXml(response);

            NodeList sessionHeaderNodeList = session.responseDocument.getElementsByTagName("SessionHeader");
            for (int temp = 0; temp < sessionHeaderNodeList.getLength(); temp++) {
                Element sessionHeader = (Element) sessionHeaderNodeList.item(temp);
                session.parseSessionHeader(sessionHeader);
            }

            // The outcome code here sits under a lowercase-t "p2ptransaction" element, which is a
            // different tag from the "p2pTransactionResult" read below.
            NodeList p2pTransactionNodeList = session.responseDocument.getElementsByTagName("p2ptransaction");
            for (int temp = 0; temp < p2pTransactionNodeList.getLength(); temp++) {
                Element returnElement = (Element) p2pTransactionNodeList.item(temp);
                verifyResponseCode = XmlParser.getChildText(returnElement, "x_response");
            }

            NodeList p2pTransactionResultNodeList = session.responseDocument.getElementsByTagName("p2pTransactionResult");
            for (int temp = 0; temp < p2pTransactionResultNodeList.getLength(); temp++) {
                Element element = (Element) p2pTransactionResultNodeList.item(temp);
                session.resultAmount = XmlParser.getChildText(element, "amountToTranser");
                session.resultServiceFee = XmlParser.getChildText(element, "serviceFee");
                session.resultTotalAmount = XmlParser.getChildText(element, "totalAmount");
                session.resultTransactionType = XmlParser.getChildText(element, "transactionType");
                session.resultPan = XmlParser.getChildText(element, "x_pan");
                session.resultAccountType = XmlParser.getChildText(element, "x_account_type");
                session.resultReferenceNumber = XmlParser.getChildText(element, "referenceNumber");
                session.resultTransactionTime = XmlParser.getChildText(element, "transactionTime");
                session.resultSenderZipCode = XmlParser.getChildText(element, "senderZipCode");
                session.resultMemo = XmlParser.getChildText(element, "memo");
            }

            NodeList recipientNodeList = session.responseDocument.getElementsByTagName("recipient");
            for (int temp = 0; temp < recipientNodeList.getLength(); temp++) {
                Element element = (Element) recipientNodeList.item(temp);
                session.resultRecipientNickName = XmlParser.getChildText(element, "nickName");
                session.resultRecipientEmail = XmlParser.getChildText(element, "emailId");
            }

            // The last x_error element is kept on the session as errorElement. If the reply has
            // none, errorMessage and errorCode keep their previous values.
            NodeList xErrorNodeList = session.responseDocument.getElementsByTagName("x_error");
            for (int temp = 0; temp < xErrorNodeList.getLength(); temp++) {

                session.errorElement = (Element) xErrorNodeList.item(temp);

                errorMessage = XmlParser.getChildText(session.errorElement, "x_error_longmessage");
                errorCode = XmlParser.getChildText(session.errorElement, "x_error_code");

            }

            // Same branching as in sendMoney: "0" with error code "1000" logs out, "0" with any
            // other code shows the message, and any other value opens the confirmation screen.
            if (verifyResponseCode.equalsIgnoreCase("0")) {

                if (errorCode.equalsIgnoreCase("1000")) {
                    session.flagged = true;
                    session.sessionState = 1;
                    session.logout(context);
                } else {
                    if (isAdded())
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                }

            } else {
                // The session is flagged on this path as well as on the "1000" logout path.
                session.flagged = true;

                Fragment fragment = SendMoneyConfirmationFragment.newInstance(context);
                Bundle bundle = new Bundle();
                bundle.putString("AggregatorId", aggregatorId);
                bundle.putString("SpinnerCard", spinnerCard);
                bundle.putString("CardNumber", cardNumber);
                bundle.putString("AccountName", accountName);
                bundle.putString("CardExpiration", cardExpiration);
                bundle.putString("AvailableBalance", availableBalance);
                bundle.putString("LedgerBalance", ledgerBalance);
                bundle.putString("BlockStatus", blockStatus);
                bundle.putString("P2P", p2p);
                bundle.putString("MobileEnrollmentCode", mobileEnrollmentCode);

                fragment.setArguments(bundle);
                if (isAdded()) {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
            resumeSession();
        }, error -> {
            // error in getting response
            if (error != null) {
                if (isAdded())
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            }
            progressDialog.dismiss();
        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // store the session cookies from the response headers
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie : [hidden]");
                return super.parseNetworkResponse(response);
            }

            // request body: the SOAP envelope
            @Override
            public byte[] getBody() {
                // Built the same way as the sendMoney body, with values read from the session when
                // Volley sends the request.
                final String sessionId = session.getSessionId();
                final String appIdXml = BOLTApplication.getInstance().appIdXml;
                final String emailID = session.escapeXml(session.approvalEmail);
                final String recipientName = session.escapeXml(session.approvalName);
                final String strActiveCode = session.activeCode;
                final String userName = session.userName;
                final String strPan = session.approvalPan;
                final String amtToTx = session.approvalAmount;
                final String deviceXml = BOLTApplication.getInstance().deviceXml;
                // Differs from the sendMoney envelope in the operation name and in the escaped
                // callbackNumber element, which follows p2pTransactionLite and precedes the device
                // XML.
                verifyPinRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">" +
                        "<soapenv:Header><SessionHeader><sessionId>" + sessionId + "</sessionId></SessionHeader></soapenv:Header>" +
                        "<soapenv:Body><urn:sendMoneyVerifyPin soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<urn:sendMoneyVerifyPin xsi:type=\"urn:sendMoneyVerifyPin\">" +
                        "<!--Use Application Id-->" + appIdXml +
                        "<p2pTransactionLite xsi:type=\"urn:P2PTransactionLite\">" +
                        "<!--Optional:-->" +
                        "<recipient xsi:type=\"urn:Recipient\">" +
                        "<emailId xsi:type=\"xsd:string\">" + emailID + "</emailId>" +
                        "<!--Optional:-->" +
                        "<nickName xsi:type=\"xsd:string\">" + recipientName + "</nickName>" +
                        "<activeCode xsi:type=\"xsd:short\">" + strActiveCode + "</activeCode>" +
                        "<userName xsi:type=\"xsd:string\">" + userName + "</userName>" +
                        "</recipient>" +
                        "<x_pan xsi:type=\"xsd:string\">" + strPan + "</x_pan>" +
                        "<amountToTranser xsi:type=\"xsd:double\">" + amtToTx + "</amountToTranser>" +
                        "<memo xsi:type=\"xsd:string\">" + session.escapeXml(session.savedNotes) + "</memo>" +
                        "</p2pTransactionLite>" +
                        "<callbackNumber xsi:type=\"xsd:string\">" + session.escapeXml(callbackNumber.getText().toString()) + "</callbackNumber>" +
                        deviceXml +
                        "</urn:sendMoneyVerifyPin>" +
                        "</urn:sendMoneyVerifyPin>" +
                        "</soapenv:Body>" +
                        "</soapenv:Envelope>";

                try {
                    AppUtils.logInfo("---Login Request---");
                    // Encoded with Volley's parameter encoding, as in sendMoney.
                    return verifyPinRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    // If the encoding is unsupported, the body becomes the bytes of the exception
                    // message.
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Header handling is the same as in sendMoney. Base headers are merged last and
                // win on duplicate keys.
                Map<String, String> filteredHeaders = super.getHeaders();
                if (filteredHeaders == null
                        || filteredHeaders.equals(Collections.emptyMap())) {
                    filteredHeaders = new HashMap<>();
                }

                Map<String, String> headers = new HashMap<>();
                // The SOAPAction header again carries the endpoint URL string.
                headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers.put("Content-Type", "text/xml; charset=utf-8");

                // need to "manually" set the session cookie
                headers.put("Cookie", session.getCookie());
                headers.putAll(filteredHeaders);
                return headers;
            }
        };
        // Same retry policy and shared queue as sendMoney.
        request.setRetryPolicy(AppUtils.getRetryPolicy());
        // add the request object to the queue to be executed
        BOLTApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * All four buttons share one listener that dispatches on view id. This must run after
     * bindViews, because the button fields are null until then.
     */
    private void setClickListeners() {
        // Attaches the click listener to the buttons
        sendButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        infoButton.setOnClickListener(clickListener);
        infoCallButton.setOnClickListener(clickListener);
    }

    /**
     * Created with the fragment, so it exists before setClickListeners attaches it.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

            switch (view.getId()) {

                // Cancel returns to the previous screen with enough arguments for that screen to
                // rebuild its state, including the notes and the amount.
                case R.id.btn_cancel:
                    hideKeyboard(view);

                    Fragment fragment = null;
                    // Only "SendMoney" and "SendMoneyNewRecipient" choose a screen. For any other
                    // value the fragment stays null and the bundle below is built but not used.
                    if (passFrom.equals("SendMoney")) {
                        fragment = SendMoneyFragment.newInstance(context);

                    } else if (passFrom.equals("SendMoneyNewRecipient")) {
                        fragment = SendMoneyNewRecipientFragment.newInstance(context);

                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("AggregatorId", aggregatorId);
                    bundle.putString("SpinnerCard", spinnerCard);
                    bundle.putString("ChooseRecipient", chooseRecipient);
                    bundle.putString("CardNumber", cardNumber);
                    bundle.putString("AccountName", accountName);
                    bundle.putString("CardExpiration", cardExpiration);
                    bundle.putString("AvailableBalance", availableBalance);
                    bundle.putString("LedgerBalance", ledgerBalance);
                    bundle.putString("BlockStatus", blockStatus);
                    bundle.putString("P2P", p2p);
                    bundle.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                    bundle.putString("Notes", session.savedNotes);
                    bundle.putString("ApprovalAmount", session.approvalAmount);
                    // Marks this screen as the origin so the previous screen can tell where it was
                    // reopened from.
                    bundle.putString("PassFrom", "SendMoneyReview");

                    if (fragment != null) {
                        fragment.setArguments(bundle);
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.content_frame, fragment);
                        // A plain commit is used here because the action comes from a click while
                        // the fragment is on screen.
                        fragmentTransaction.commit();
                    }
                    break;

                case R.id.btn_send:
                    hideKeyboard(view);

                    // The connectivity check comes first, and with no network the handler returns
                    // before any request is built. This alert uses getActivity as its context
                    // rather than the stored context.
                    if (!AppUtils.isNetworkAvailable(context)) {
                        if (isAdded())
                            AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), getActivity());
                        return;
                    }

                    // "0" sends without PIN verification; any other value requires a valid
                    // callback number first.
                    if (session.approvalPinRequired.equalsIgnoreCase("0")) {
                        sendMoney();
                    } else {

                        // Only the length is checked. An empty field and anything under 10
                        // characters get the same alert, while 10 or more characters pass. For
                        // example "555123" is rejected and "5551234567" is accepted. This code
                        // does not check for digits.
                        if (!callbackNumber.getText().toString().equalsIgnoreCase("")) {
                            if (callbackNumber.getText().toString().length() < 10) {
                                if (isAdded())
                                    AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "Please enter valid 10-digit mobile number.", context);
                            } else {
                                sendMoneyVerifyPin();
                            }
                        } else {
                            if (isAdded())
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "Please enter valid 10-digit mobile number.", context);
                        }
                    }

                    break;
                // Both info icons only show fixed explanatory text.
                case R.id.img_info:
                    if (isAdded())
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "Enter the send amount as dollars and cents without a decimal. For example: To send $15.00, enter 1500.", context);
                    break;

                // Explains that pressing Send triggers a phone call for PIN verification to the
                // number entered.
                case R.id.img_info_call:
                    if (isAdded())
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "Please provide your phone number.\nOnce you press Send,\nyou'll immediately receive a phone call to\nverify your PIN.", context);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is bound and returned below, after the arguments have been copied.
        View v = inflater.inflate(R.layout.fragment_send_money_review, container, false);

        // Get the Session Manager
        session = SessionManager.getInstance();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // These values go onto the shared session because bindViews and both request bodies
            // read them from there. Each time the view is created, they are overwritten with the
            // arguments.
            session.approvalAmount = bundle.getString("ApprovalAmount");
            session.approvalServiceFee = bundle.getString("ApprovalServiceFee");
            session.approvalTotalAmount = bundle.getString("ApprovalTotalAmount");
            session.approvalPan = bundle.getString("ApprovalPan");
            session.approvalName = bundle.getString("ApprovalName");
            session.approvalEmail = bundle.getString("ApprovalEmail");
            session.savedNotes = bundle.getString("Notes");
            session.activeCode = bundle.getString("ActiveCode");
            session.approvalPinRequired = bundle.getString("ApprovalPinRequired");

            // These values stay in local fields and are only forwarded in the bundles built on
            // cancel or after a successful send.
            aggregatorId = bundle.getString("AggregatorId");
            chooseRecipient = bundle.getString("ChooseRecipient");
            spinnerCard = bundle.getString("SpinnerCard");
            accountName = bundle.getString("AccountName");
            cardExpiration = bundle.getString("CardExpiration");
            availableBalance = bundle.getString("AvailableBalance");
            ledgerBalance = bundle.getString("LedgerBalance");
            blockStatus = bundle.getString("BlockStatus");
            p2p = bundle.getString("P2P");
            mobileEnrollmentCode = bundle.getString("MobileEnrollmentCode");
            passFrom = bundle.getString("PassFrom");
            cardNumber = bundle.getString("CardNumber");

            // Defaults to an empty string when the key is absent, and formatHtml returns an empty
            // string unchanged.
            transferMessage = bundle.getString("p2pFundTransferMessage", "");
        }

        // bindViews must run first, because it assigns the four buttons that setClickListeners
        // attaches listeners to.
        bindViews(v);
        // Attaches the listeners to the buttons that bindViews has just assigned.
        setClickListeners();

        // Returns the inflated view with its fields filled and listeners attached.
        return v;

    }
}
