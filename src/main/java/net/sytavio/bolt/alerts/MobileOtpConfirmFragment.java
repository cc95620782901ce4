/*
 * Shows the step where the user confirms enrolling a mobile number for card alerts, then routes to
 * the next screen. onCreateView copies the card details from the arguments into fields, binds the
 * two buttons and builds a middle text with two tappable spans. One span posts a
 * terms-and-conditions SOAP request and the other opens a mail app. Confirm posts an
 * UpdateCardAlerts SOAP request through the app's Volley queue, and its response can log the user
 * out, open the OTP screen or show an alert. "Not now" goes back to the screen named by PassFrom.
 * The shared SessionManager singleton supplies the cookies, session id and cardAlerts, and
 * receives each parsed response document; onCreateView must run before any click, since it sets
 * session and the button fields.
 */
package net.sytavio.bolt.alerts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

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
 * Holds the card details only to hand them on: every screen this one opens gets them back in a new
 * Bundle under the same keys.
 */
public class MobileOtpConfirmFragment extends SessionFragment {
    /**
     * Assigned in onCreateView, so it stays null until the view has been created, and the request
     * callbacks read it later.
     */
    SessionManager session = null;

    private TextView middleText;
    private Button confirmButton, notNowButton;

    /**
     * Each is read from the arguments under a key of the same name, or left null when there are no
     * arguments or no such key; passFrom decides where "Not now" goes.
     */
    private String aggregatorId, cardNumber, accountName, cardExpiration, availableBalance, ledgerBalance, blockStatus,
            p2p, passFrom, mobileEnrollmentCode;

    /**
     * The request strings are rebuilt on every getBody call; the three response fields are
     * overwritten by each parsed UpdateCardAlerts response.
     */
    private String termsRequest, updateCardAlertsRequest, responseCode, errorCode, errorMessage;

    /**
     * Each span runs from the first occurrence of its link text to the end of its last occurrence:
     * for "Read Terms now" with "Terms", indexOf is 5 and the end is 5 + 5 = 10. If the text is
     * missing, indexOf gives -1 and setSpan throws.
     */
    private void setLinkSpans(TextView textView, final String message,
                              final String linkText1, final ClickableSpan clickableSpan,
                              String linkText2, final ClickableSpan clickableSpan2){

        SpannableString spannableString = new SpannableString( message );
        // With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at the span start joins the link, but text
        // inserted at its end does not.
        spannableString.setSpan( clickableSpan, message.indexOf(linkText1), message.lastIndexOf(linkText1) + linkText1.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE );
        spannableString.setSpan( clickableSpan2, message.indexOf(linkText2), message.lastIndexOf(linkText2) + linkText2.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE );
        textView.setText( spannableString );
        // Without LinkMovementMethod, taps on the TextView never reach the ClickableSpan onClick
        // methods.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Opens a mail composer with the recipient and subject filled in; the user still has to send
     * the mail.
     */
    private void sendSupportEmail(String email, String subject){

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // When no app can handle mailto, the tap does nothing, because startActivity is skipped
        // instead of throwing ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Only stores the context; callers attach the card Bundle with setArguments after this
     * returns, before the fragment is shown.
     */
    public static MobileOtpConfirmFragment newInstance(Context pContext ) {
        MobileOtpConfirmFragment fragment = new MobileOtpConfirmFragment();
        fragment.context = pContext;
        return fragment;
    }

    // escapes a value for use as text inside the SOAP request
    private static String escapeXml(Object value) {
        // htmlEncode escapes <, >, &, ' and ", so "a<b" becomes "a&lt;b". String.valueOf turns
        // null into the text "null".
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_mobile_otp_confirm, container, false);

        rootView.setBackgroundColor(Color.WHITE);
        session = SessionManager.getInstance();

        Bundle args = getArguments();

        if(args != null) {

            aggregatorId = args.getString("AggregatorId");
            cardNumber = args.getString("CardNumber");
            accountName = args.getString("AccountName");
            cardExpiration = args.getString("CardExpiration");
            availableBalance = args.getString("AvailableBalance");
            ledgerBalance = args.getString("LedgerBalance");
            blockStatus = args.getString("BlockStatus");
            p2p = args.getString("P2P");
            mobileEnrollmentCode = args.getString("MobileEnrollmentCode");
            passFrom = args.getString("PassFrom");
        }

        // Views must be bound before setClickListeners, which attaches listeners to these
        // buttons.
        bindViews(rootView);
        setClickListeners();

        // termsLabel and email have two roles: they are the text that setLinkSpans searches for in
        // the message, and email is also the mail recipient.
        final String termsLabel = getString(R.string.terms_message);
        final String email = getString(R.string.terms_email);

        final ClickableSpan termsLinkLauncher = new ClickableSpan()
        {
            @Override
            public void onClick(View view) {
                requestTermsAndConditions();
            }
        };

        final ClickableSpan emailLinkLuncher = new ClickableSpan() {
            @Override
            public void onClick(View view) {

                // The subject is the app name string followed by " Android Support".
                sendSupportEmail(getString(R.string.terms_email), getString(R.string.msg_app_name) + " Android Support");
            }
        };

        // The literal phrase "displayed if possible" in this string is the placeholder; it is
        // replaced only when the session holds a non-empty mobile number, otherwise it is shown as
        // written.
        String mobileEnrollmentConfirm = getString(R.string.mobileenrollmentconfirm_middle);

        if (!TextUtils.isEmpty(session.cardAlerts.getMobileNumber())){
            mobileEnrollmentConfirm = mobileEnrollmentConfirm.replace("displayed if possible",
                    PhoneNumberUtils.formatNumber(session.cardAlerts.getMobileNumber()));
        }

        // The message must contain both termsLabel and email, or setLinkSpans fails on the missing
        // one.
        setLinkSpans(middleText, mobileEnrollmentConfirm, termsLabel, termsLinkLauncher, email, emailLinkLuncher);

        return rootView;
    }


    /**
     * One listener serves both buttons and tells them apart by view id.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.btn_confirm:
                    updateCardAlerts();
                    break;

                case R.id.btn_not_now:
                    Fragment fragment = null;

                    // Only these five callers are handled. Any other "PassFrom" leaves this screen
                    // showing.
                    switch (passFrom) {
                        // Every case sends the same ten keys, with PassFrom set to
                        // "MobileOTPConfirm" so that the target screen can tell it was reached
                        // from here.
                        case "TransactionAmount":
                            fragment = TransactionAmountFragment.newInstance(context);
                            Bundle args1 = new Bundle();
                            args1.putString("AggregatorId", aggregatorId);
                            args1.putString("CardNumber", cardNumber);
                            args1.putString("AccountName", accountName);
                            args1.putString("CardExpiration", cardExpiration);
                            args1.putString("AvailableBalance", availableBalance);
                            args1.putString("LedgerBalance", ledgerBalance);
                            args1.putString("BlockStatus", blockStatus);
                            args1.putString("PassFrom", "MobileOTPConfirm");
                            args1.putString("P2P", p2p);
                            args1.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                            fragment.setArguments(args1);
                            break;

                        case "InternetTransactions":
                            fragment = CardAlertsFragment.newInstance(context);
                            Bundle args2 = new Bundle();
                            args2.putString("AggregatorId", aggregatorId);
                            args2.putString("CardNumber", cardNumber);
                            args2.putString("AccountName", accountName);
                            args2.putString("CardExpiration", cardExpiration);
                            args2.putString("AvailableBalance", availableBalance);
                            args2.putString("LedgerBalance", ledgerBalance);
                            args2.putString("BlockStatus", blockStatus);
                            args2.putString("PassFrom", "MobileOTPConfirm");
                            args2.putString("P2P", p2p);
                            args2.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                            fragment.setArguments(args2);
                            break;

                        case "TransactionOutsideUS":
                            fragment = TransactionOutsideUsFragment.newInstance(context);
                            Bundle args3 = new Bundle();
                            args3.putString("AggregatorId", aggregatorId);
                            args3.putString("CardNumber", cardNumber);
                            args3.putString("AccountName", accountName);
                            args3.putString("CardExpiration", cardExpiration);
                            args3.putString("AvailableBalance", availableBalance);
                            args3.putString("LedgerBalance", ledgerBalance);
                            args3.putString("BlockStatus", blockStatus);
                            args3.putString("PassFrom", "MobileOTPConfirm");
                            args3.putString("P2P", p2p);
                            args3.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                            fragment.setArguments(args3);
                            // This case alone returns early when getFragmentManager() gives null.
                            if (getFragmentManager() == null) {
                                return;
                            }
                            break;

                        case "FraudAlerts":
                        case "NotificationAlerts":
                            // The two grouped cases share one Bundle and differ only in the
                            // fragment created, FraudAlertFragment or CardAlertsFragment2.
                            fragment = "FraudAlerts".equals(passFrom) ? FraudAlertFragment.newInstance(context) : CardAlertsFragment2.newInstance(context);
                            Bundle args4 = new Bundle();
                            args4.putString("AggregatorId", aggregatorId);
                            args4.putString("CardNumber", cardNumber);
                            args4.putString("AccountName", accountName);
                            args4.putString("CardExpiration", cardExpiration);
                            args4.putString("AvailableBalance", availableBalance);
                            args4.putString("LedgerBalance", ledgerBalance);
                            args4.putString("BlockStatus", blockStatus);
                            args4.putString("PassFrom", "MobileOTPConfirm");
                            args4.putString("P2P", p2p);
                            args4.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                            fragment.setArguments(args4);
                            break;

                        default:
                            return;
                    }

                    // The target replaces whatever is in content_frame; no back-stack entry is
                    // added, so Back does not return here.
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.commit();
                    break;
            }
        }
    };

    /**
     * Looks up the two buttons and the middle text in the inflated layout; the ids must exist in
     * fragment_mobile_otp_confirm.
     */
    private void bindViews(View rootView) {
        confirmButton = rootView.findViewById(R.id.btn_confirm);
        notNowButton = rootView.findViewById(R.id.btn_not_now);
        middleText = (TextView) rootView.findViewById(R.id.middle_text);
    }

    /**
     * Posts the confirmation. Volley calls getHeaders and getBody on a network thread and
     * parseNetworkResponse on a worker thread, then delivers onResponse or onErrorResponse on the
     * main thread, where the progress dialog shown here is dismissed.
     */
    private void updateCardAlerts() {
        progressDialog.show();

        // Request a string response from the provided URL.
        Request<String> stringRequest = new StringRequest( Request.Method.POST, ApiUrls.wsdlUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // suspendSession is called before the response is handled, and
                        // resumeSession is called at the end of onResponse in every branch,
                        // including after logout.
                        suspendSession();
                        AppUtils.logInfo("---UpdateCardAlerts Response---" + response);
                        suspendSession();
                        AppUtils.logInfo("---UpdateCardAlerts Response---" + response);

                        progressDialog.dismiss();
                        progressDialog.dismiss();
                        // The parsed document is kept on the shared session, where it replaces the
                        // previous response document.
                        session.responseDocument = XmlParser.parseXml(response);
                        NodeList n1 = session.responseDocument.getElementsByTagName("SessionHeader");

                        // Each SessionHeader element is passed to the session so that it can
                        // update its session data.
                        for (int i = 0; i < n1.getLength(); i++) {

                            Element e1 = (Element) n1.item(i);
                            session.parseSessionHeader(e1);
                        }

                        NodeList n = session.responseDocument.getElementsByTagName("return");

                        // If there are several return elements, the last one's values win; if
                        // there are none, the three fields keep the values from an earlier
                        // response.
                        for (int i = 0; i < n.getLength(); i++) {

                            Element e = (Element) n.item(i);
                            responseCode = XmlParser.getChildText(e, "x_response");
                            errorMessage = XmlParser.getChildText(e, "x_error_longmessage");
                            errorCode = XmlParser.getChildText(e, "x_error_code");
                        }

                        // Code "0" with error "1000" ends the session. "4037" opens mobile enrollment.
                        // Any other error code is shown as an alert only when isAdded() holds.
                        if (responseCode.equalsIgnoreCase("0")) {
                            // The 1000 case marks the session flagged with state 1 before calling
                            // logout. A response code other than "0" goes straight to
                            // resumeSession, with no change on screen.
                            if (errorCode.equalsIgnoreCase("1000")) {
                                session.flagged = true;
                                session.sessionState = 1;
                                session.logout(context);
                            } else if ("4037".equalsIgnoreCase(errorCode)) {

                                // The OTP screen gets the original PassFrom plus PassFrom1 =
                                // "MobileOTPConfirm", so it knows both the first caller and this
                                // step.
                                Fragment fragment = MobileOtpFragment.newInstance(context);
                                Bundle args = new Bundle();
                                args.putString("AggregatorId", aggregatorId);
                                args.putString("CardNumber", cardNumber);
                                args.putString("AccountName", accountName);
                                args.putString("CardExpiration", cardExpiration);
                                args.putString("AvailableBalance", availableBalance);
                                args.putString("LedgerBalance", ledgerBalance);
                                args.putString("BlockStatus", blockStatus);
                                args.putString("P2P", p2p);
                                args.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                                args.putString("PassFrom", passFrom);
                                args.putString("PassFrom1", "MobileOTPConfirm");
                                fragment.setArguments(args);
                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                fragmentTransaction.replace(R.id.content_frame, fragment);
                                fragmentTransaction.commit();

                            }
                            else {
                                // getString throws IllegalStateException on a fragment that is not
                                // attached, so the alert is skipped once the user has left this
                                // screen.
                                if (isAdded()) {
                                    AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                                }
                            }
                        }

                        resumeSession();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // The alert needs both a non-null error and isAdded(). The progress dialog is dismissed
                // either way.
                if ( error != null && isAdded() ) {

                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                            getString(R.string.internet_message), context);
                }

                progressDialog.dismiss();
            }
        }) {

            // Runs before either listener, so the cookies are already stored when onResponse
            // builds any follow-up request; super decodes the body using the charset in the
            // response headers.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                // keep the session cookies sent with the response
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");

                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {

                // The session id, user name and pan are escaped, while appIdXml,
                // cardAlerts.toString() and deviceXml are inserted as ready-made XML; mobileOTP is
                // sent empty.
                updateCardAlertsRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap" +
                        ".org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">\n" +
                        "<soapenv:Header><sessionId>"+ escapeXml(session.getSessionId()) +"</sessionId></soapenv:Header><soapenv:Body>" +
                        "<urn:UpdateCardAlerts soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<!--Use Application Id-->" +
                        "<appid xsi:type=\"urn:UpdateCardAlertsInputAppId\">" + BOLTApplication.getInstance().appIdXml +"</appid>" +
                        "<card xsi:type=\"urn:UpdateCardAlertsInput\"><!--You may enter the following 5 items in any order-->" +
                        "<userName xsi:type=\"xsd:string\">" + escapeXml(session.userName) + "</userName>" +
                        "<pan xsi:type=\"xsd:string\">" + escapeXml(session.pan) + "</pan>" +
                        session.cardAlerts.toString() +
                        "<mobileOTP xsi:type=\"xsd:int\"></mobileOTP>" + BOLTApplication.getInstance().deviceXml +
                        "</card>" +
                        "</urn:UpdateCardAlerts>" +
                        "</soapenv:Body>" +
                        "</soapenv:Envelope>";

                try {

                    AppUtils.logInfo("---UpdateCardAlerts Request---");
                    // The bytes use the charset from getParamsEncoding(), while the Content-Type header declares
                    // utf-8.
                    return updateCardAlertsRequest.getBytes(getParamsEncoding());

                } catch (UnsupportedEncodingException uee) {

                    // If the charset is rejected, the body sent is the exception message in the
                    // platform's default charset, not the envelope.
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Volley's base getHeaders returns an immutable empty map, so it is replaced with
                // a HashMap before use.
                Map<String, String> headers = super.getHeaders();

                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }

                // the SOAP headers come first, the inherited headers are added over them
                Map<String, String> requestHeaders = new HashMap<>();
                // SOAPAction carries the same URL that the request is posted to.
                requestHeaders.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                requestHeaders.put("Content-Type", "text/xml; charset=utf-8");
                requestHeaders.put("Cookie", session.getCookie());
                requestHeaders.putAll(headers);
                return requestHeaders;
            }
        };

        // Add the request to the RequestQueue.
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        // The shared retry policy governs timeouts and resends, and getBody is called again for
        // each resend.
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Fetches the terms for this aggregator through the same Volley pattern as updateCardAlerts.
     * This envelope has an empty SOAP header with no session id, and it sends an empty x_username.
     */
    private void requestTermsAndConditions() {

        // This fetches the terms and conditions and then opens the terms screen.
        progressDialog.show();

        // Request a string response from the provided URL.
        Request<String> stringRequest = new StringRequest( Request.Method.POST, ApiUrls.wsdlUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Brackets the handling with suspendSession and resumeSession, as in
                        // updateCardAlerts.
                        suspendSession();
                        AppUtils.logInfo("---GetTermsAndConditions Response---" + response);

                        progressDialog.dismiss();
                        session.responseDocument = XmlParser.parseXml(response);
                        NodeList n = session.responseDocument.getElementsByTagName("return");
                        // The last return element's x_text and x_version are stored on the shared
                        // session rather than passed in the Bundle.
                        for (int i = 0; i < n.getLength(); i++) {
                            Element e = (Element) n.item(i);
                            session.termsText = XmlParser.getChildText(e, "x_text");
                            session.termsVersion = XmlParser.getChildText(e, "x_version");
                        }

                        // No response code is checked here: the terms screen opens even when the
                        // text fields came back empty or were not present.
                        Fragment fragment = TermsFragment.newInstance(context);
                        Bundle args = new Bundle();
                        args.putString("AggregatorId", aggregatorId);
                        args.putString("CardNumber", cardNumber);
                        args.putString("AccountName", accountName);
                        args.putString("CardExpiration", cardExpiration);
                        args.putString("AvailableBalance", availableBalance);
                        args.putString("LedgerBalance", ledgerBalance);
                        args.putString("BlockStatus", blockStatus);
                        args.putString("PassFrom", passFrom);
                        // Like the OTP screen, TermsFragment gets the original PassFrom along with
                        // PassFrom1 = "MobileOTPConfirm".
                        args.putString("PassFrom1", "MobileOTPConfirm");
                        args.putString("P2P", p2p);
                        args.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                        fragment.setArguments(args);
                        FragmentManager fragmentManager = getFragmentManager();
                        // When the fragment is detached, getFragmentManager gives null and the
                        // navigation is dropped, but resumeSession still runs.
                        if (fragmentManager != null) {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.content_frame, fragment);
                            fragmentTransaction.commit();
                        }

                        resumeSession();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if ( error != null && isAdded() ) {

                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                            getString(R.string.internet_message), context);
                }

                progressDialog.dismiss();
            }
        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                // keep the session cookies sent with the response
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");

                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {

                // aggregatorId goes into an xsd:int element after escaping; a null id becomes the
                // text "null".
                termsRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap" +
                        ".org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header/><soapenv:Body><urn:GetTermsAndConditions soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><!--Use Application Id-->" +
                        "<appid xsi:type=\"urn:GetTermsAndConditionsInputAppId\">" + BOLTApplication.getInstance().appIdXml +
                        "</appid>" +
                        "<card xsi:type=\"urn:GetTermsAndConditionsInput\"><!--You may enter the following 3 items in any order-->" +
                        "<x_aggregator_id xsi:type=\"xsd:int\">" + escapeXml(aggregatorId) +
                        "</x_aggregator_id>" +
                        "<!--Optional:-->" +
                        "<x_username xsi:type=\"xsd:string\"></x_username>" +
                        BOLTApplication.getInstance().deviceXml +
                        "</card>" +
                        "</urn:GetTermsAndConditions></soapenv:Body></soapenv:Envelope>";

                try {

                    // This call writes the whole terms envelope to the log, unlike the update
                    // request, which logs only a marker.
                    AppUtils.logInfo("---GetTermsAndConditions Request---" + termsRequest);
                    return termsRequest.getBytes(getParamsEncoding());

                } catch (UnsupportedEncodingException uee) {

                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = super.getHeaders();

                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }

                // the SOAP headers come first, the inherited headers are added over them
                Map<String, String> requestHeaders = new HashMap<>();
                requestHeaders.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                requestHeaders.put("Content-Type", "text/xml; charset=utf-8");
                requestHeaders.put("Cookie", session.getCookie());
                requestHeaders.putAll(headers);
                return requestHeaders;
            }
        };

        // Add the request to the RequestQueue.
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Both buttons share buttonClickListener; bindViews must have run first, or the button fields
     * are still null.
     */
    private void setClickListeners() {

        confirmButton.setOnClickListener(buttonClickListener);
        notNowButton.setOnClickListener(buttonClickListener);
    }
}
