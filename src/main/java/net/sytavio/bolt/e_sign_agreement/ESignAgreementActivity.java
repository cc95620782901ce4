/*
 * Shows an electronic signing agreement in a WebView and sends the user's accept or decline back
 * to the server as SOAP requests. onCreate sets up the WebView and the two buttons, then calls
 * loadAgreement. That request posts a getEsignAgreement envelope through the application's Volley
 * queue. Depending on the returned codes, it loads the agreement URL or an HTML message into the
 * WebView, or logs out. Accept calls respondToAgreement(true) directly, while decline first passes
 * through a confirmation dialog before calling respondToAgreement(false). Both requests share the
 * SessionManager singleton: they read its session id, user name and cookie, store response cookies
 * back into it, replace its responseDocument and re-parse any SessionHeader elements.
 */
package net.sytavio.bolt.e_sign_agreement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.SessionBaseActivity;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.termsAndConditionAcceptance.TermsAndConditionAcceptanceActivity;
import net.sytavio.bolt.util.AppConfig;
import net.sytavio.bolt.util.AppUtils;
import net.sytavio.bolt.cache.CachePrefs;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ESigning Agreement Screen
 **/

public class ESignAgreementActivity extends SessionBaseActivity {

    /**
     * Displays whatever the server returned: either the page at the agreement URL through loadUrl,
     * or an HTML message string through loadData.
     */
    private WebView webView;
    /**
     * Left visible until the WebView client reports that a page load has finished.
     */
    private ProgressBar progressBar;
    private Button acceptButton, declineButton;

    /**
     * Set in onCreate before any request is sent; the response callbacks and request overrides
     * read and write it.
     */
    private SessionManager session;

    /**
     * Holds the x_esign_agreement value from the most recent non-zero loadAgreement response.
     */
    private String eSignUrl;

    /**
     * The annotation only silences the lint warning about enabling JavaScript, which the agreement
     * page is given.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_e_sign_agreement);
        session = SessionManager.getInstance();
        // Keeps a touch outside the window from finishing the activity when it is shown with a
        // dialog theme.
        setFinishOnTouchOutside(false);

        webView = findViewById(R.id.webViewESign);
        progressBar = findViewById(R.id.progressBar);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);

        // Serves two jobs: it hides the progress bar once a page finishes loading, and it sends
        // link navigation out of the WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            // Returning true tells the WebView not to load the url itself, so a navigation the
            // page triggers opens through an ACTION_VIEW intent in another app instead.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Open links outside the WebView
                view.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });

        acceptButton = findViewById(R.id.btn_accept);
        declineButton = findViewById(R.id.btn_decline);

        // Accept sends the response at once; decline goes through showDeclineDialog and only sends
        // false after YES.
        acceptButton.setOnClickListener(view -> respondToAgreement(true));

        declineButton.setOnClickListener(
                view -> ESignAgreementActivity.this.showDeclineDialog(
                        ESignAgreementActivity.this));

        // The agreement request starts as soon as the views and listeners are ready.
        loadAgreement();

    }

    /**
     * Reuses the remove-card dialog layout, replacing its text and button labels so it asks
     * whether to decline the agreement.
     */
    private void showDeclineDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialog = inflater.inflate(R.layout.dialog_remove_card, null);
        builder.setView(dialog);

        final AlertDialog alertDialog = builder.create();
        // Back presses and outside touches do not close it, so the only exits are NO, YES or the
        // close icon.
        alertDialog.setCancelable(false);

        TextView textView = dialog.findViewById(R.id.tv_remove_card);
        textView.setText(activity.getString(R.string.e_sign_decline_message));

        // The cancel button of the layout becomes NO and only dismisses the dialog.
        Button btnSignout = dialog.findViewById(R.id.btn_cancel);
        btnSignout.setText("NO");
        btnSignout.setOnClickListener(view -> alertDialog.dismiss());

        // The confirm button of the layout becomes YES and carries the decline.
        Button btnCancel = dialog.findViewById(R.id.btn_confirm);
        btnCancel.setText("YES");
        btnCancel.setOnClickListener(view -> {
                    // The dialog is dismissed before the request starts, so it is not left over
                    // the progress dialog.
                    alertDialog.dismiss();
                    ESignAgreementActivity.this.respondToAgreement(false);
                }
        );

        ImageButton imgClose = dialog.findViewById(R.id.img_close);
        imgClose.setOnClickListener(v -> alertDialog.dismiss());
        alertDialog.show();
    }

    /**
     * Fetches the agreement with the current session id and user name. progressDialog, which is
     * not declared here, is shown now and dismissed on both the success and the error path.
     */
    public void loadAgreement() {

        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl,
                response -> {
                    // Paired with resumeSession at the end of this handler, bracketing all
                    // processing of the response.
                    suspendSession();
                    AppUtils.logInfo("Get e-sign agreement response -" + response);
                    progressDialog.dismiss();
                    // Overwrites the shared responseDocument, so any earlier parsed response is
                    // lost.
                    session.responseDocument = XmlParser.parseXml(response);

                    // SessionHeader elements update session state before any return element is
                    // acted on.
                    NodeList nList = session.responseDocument.getElementsByTagName("SessionHeader");
                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        Element eElement = (Element) nList.item(temp);
                        session.parseSessionHeader(eElement);
                    }


                    // Each return element is handled in document order. A response with none
                    // updates only the session header.
                    NodeList nodeList = session.responseDocument.getElementsByTagName("return");

                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Element elem = (Element) nodeList.item(i);

                        String errorCode = XmlParser.getChildText(elem, "x_response");
                        String longMessage = XmlParser.getChildText(elem, "x_error_longmessage");
                        String errorCd = XmlParser.getChildText(elem, "x_error_code");


                        // Outcome table for each return element. If x_response is "0" and
                        // x_error_code is 4006, the long message is shown as HTML. If x_response
                        // is "0" and the code is 1000, the session ends through logout. Any other
                        // code with "0" does nothing. Any x_response other than "0" loads the
                        // x_esign_agreement URL.
                        if (errorCode.equalsIgnoreCase("0")) {
                            if (errorCd.equalsIgnoreCase("4006")) {
                                // The activity may have been destroyed while the request was in
                                // flight, and this guard skips loading the message in that case.
                                if (!this.isDestroyed())
                                    webView.loadData(longMessage, "Text/html", "UTF-8");
                            } else if (errorCd.equalsIgnoreCase("1000")) {
                                // flagged and sessionState are set before logout runs.
                                session.flagged = true;
                                session.sessionState = 1;
                                session.logout(ESignAgreementActivity.this);
                            }

                        } else {
                            // A non-zero x_response means the agreement URL is present, so it is
                            // saved and opened in the WebView.
                            eSignUrl = XmlParser.getChildText(elem, "x_esign_agreement");
                            webView.loadUrl(eSignUrl);
                        }
                    }
                    resumeSession();
                }, error -> {
            // The connection alert is shown only while the activity is alive.
            if (error != null && !this.isDestroyed()) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string
                        .internet_message), ESignAgreementActivity.this);
            }
            progressDialog.dismiss();
        }
        ) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Cookies from every response are saved before normal parsing, so later calls to
                // getCookie send them back.
                session.storeCookies(response.allHeaders);
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // The envelope is built when Volley asks for the body, so it carries the session
                // id and user name current at send time. The application's appIdXml and deviceXml
                // fragments are inserted verbatim into the userdetails and appid elements.
                String getEsignAgreement = "<soapenv:Envelope xmlns:xsi=\"http://www.w3" +
                        ".org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3" +
                        ".org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap" +
                        ".org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">" +
                        "<soapenv:Header><SessionHeader> <sessionId>" + session.getSessionId() + "" +
                        "</sessionId></SessionHeader></soapenv:Header>" +
                        "<soapenv:Body>" +
                        "      <urn:getEsignAgreement soapenv:encodingStyle=\"http://schemas" +
                        ".xmlsoap.org/soap/encoding/\">\n" +
                        "         <appid xsi:type=\"urn:getEsignAgreementInputAppId\">\n" +
                        BOLTApplication.getInstance().appIdXml +
                        "         </appid>\n" +
                        "         <userdetails xsi:type=\"urn:getEsignAgreementInput\">\n" +
                        "            <!--You may enter the following 2 items in any order-->\n" +
                        "            <!--Optional:-->\n" +
                        "            <x_username xsi:type=\"xsd:string\">" + session
                        .userName + "</x_username>\n" +
                        BOLTApplication.getInstance().deviceXml +
                        "         </userdetails>\n" +
                        "      </urn:getEsignAgreement>\n" +
                        "   </soapenv:Body>\n" +
                        "</soapenv:Envelope>\n";
                try {
                    // Volley's default params encoding is UTF-8, which matches the charset
                    // declared in the Content-Type header.
                    return getEsignAgreement.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params;
                // Volley's base request returns an empty map here, in which case a new empty map
                // is used.
                Map<String, String> headers = super.getHeaders();

                if (headers == null
                        || headers.equals(Collections.emptyMap())) {
                    params = new HashMap<>();
                } else {
                    params = headers;
                }


                Map<String, String> header = new HashMap<>();
                header.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                header.put("Content-Type", "text/xml; charset=utf-8");
                header.put("Cookie", session.getCookie());
                // Base-class headers are added last, so any with the same name replace the
                // SOAPAction, Content-Type or Cookie set above.
                header.putAll(params);
                return header;
            }
        };

        // The retry policy comes from AppUtils and is shared with other requests that use it.
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Posts acceptDeclineEsignAgreement with continueWithAccept written as the literal true or
     * false. On a non-zero x_response it then either moves on to terms acceptance or logs out, and
     * closes this screen.
     */
    public void respondToAgreement(final boolean continueWithAccept) {

        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl,
                response -> {
                    // Bracketed with resumeSession exactly as in loadAgreement.
                    suspendSession();
                    AppUtils.logInfo("Post e-sign agreement response -" + response);
                    progressDialog.dismiss();
                    session.responseDocument = XmlParser.parseXml(response);

                    NodeList nList = session.responseDocument.getElementsByTagName("SessionHeader");
                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        Element eElement = (Element) nList.item(temp);
                        session.parseSessionHeader(eElement);
                    }


                    NodeList nodeList = session.responseDocument.getElementsByTagName("return");

                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Element elem = (Element) nodeList.item(i);

                        String errorCode = XmlParser.getChildText(elem, "x_response");
                        XmlParser.getChildText(elem, "x_error_longmessage");
                        String errorCd = XmlParser.getChildText(elem, "x_error_code");


                        // As in loadAgreement, x_response "0" with code 1000 flags the session and
                        // logs out.
                        if (errorCode.equalsIgnoreCase("0")) {
                            if (errorCd.equalsIgnoreCase("4006")) {
                                this.isDestroyed();
                            } else if (errorCd.equalsIgnoreCase("1000")) {
                                session.flagged = true;
                                session.sessionState = 1;
                                session.logout(ESignAgreementActivity.this);
                            }

                        } else {
                            // After an accept, TermsAndConditionAcceptanceActivity opens only when
                            // termsRequired equals "true", ignoring case. Otherwise the screen
                            // simply closes.
                            if (continueWithAccept) {
                                if (session.termsRequired.equalsIgnoreCase("true")) {
                                    startActivity(new Intent(
                                            ESignAgreementActivity.this, TermsAndConditionAcceptanceActivity.class));
                                }
                            } else {
                                // On decline, the session is flagged and logout is marked. If
                                // remember-me is "0", the cache and session are cleared before
                                // logout runs.
                                session.flagged = true;
                                // loggedOut is set on the singleton itself, the same object held
                                // in session.
                                SessionManager.getInstance().loggedOut = true;
                                // A missing remember-me value defaults to "", which is not "0", so
                                // the cache and session data are kept in that case.
                                String rememberMe = AppConfig.loginPrefs.getString("BOLT$_REMEMBER_ME", "");

                                if (rememberMe.equals("0")) {
                                    CachePrefs.clearAll(getApplicationContext());
                                    session.clearSession();
                                }
                                session.logout(ESignAgreementActivity.this);
                            }

                            // Runs for both accept and decline, so this activity closes even after
                            // starting the terms screen.
                            finish();
                        }
                    }
                    resumeSession();
                }, error -> {
            if (error != null && !this.isDestroyed()) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string
                        .internet_message), ESignAgreementActivity.this);
            }
            progressDialog.dismiss();
        }
        ) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Stores response cookies just as in loadAgreement.
                session.storeCookies(response.allHeaders);
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // The envelope is built at send time, and the boolean is concatenated as the text
                // true or false.
                String eSignRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3" +
                        ".org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3" +
                        ".org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas" +
                        ".xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">" +
                        "<soapenv:Header><SessionHeader> <sessionId>" + session.getSessionId() + "" +
                        "</sessionId></SessionHeader></soapenv:Header>" +
                        "<soapenv:Body>" +
                        "      <urn:acceptDeclineEsignAgreement soapenv:encodingStyle=\""
                        + "http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                        "         <appid xsi:type=\"urn:acceptDeclineEsignAgreementInputAppId\">\n"
                        + BOLTApplication.getInstance().appIdXml +
                        "         </appid>\n" +
                        "         <userdetails xsi:type=\"urn:acceptDeclineEsignAgreementInput\">\n" +
                        "            <!--You may enter the following 3 items in any order-->\n" +
                        "            <x_username xsi:type=\"xsd:string\">" + session.userName + "</x_username>\n" +
                        "            <x_is_esign_agreement_accepted xsi:type=\"xsd:boolean\">" + continueWithAccept + "</x_is_esign_agreement_accepted>\n" +
                        BOLTApplication.getInstance().deviceXml +
                        "         </userdetails>\n" +
                        "      </urn:acceptDeclineEsignAgreement>\n" +
                        "   </soapenv:Body>\n" +
                        "</soapenv:Envelope>";
                try {
                    // Encoded with Volley's params encoding, UTF-8 by default, to match the
                    // Content-Type charset.
                    return eSignRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params;
                Map<String, String> headers = super.getHeaders();

                if (headers == null
                        || headers.equals(Collections.emptyMap())) {
                    params = new HashMap<>();
                } else {
                    params = headers;
                }


                Map<String, String> header = new HashMap<>();
                // The headers are built the same way as in loadAgreement, with base-class headers
                // overriding these on a name clash.
                header.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                header.put("Content-Type", "text/xml; charset=utf-8");
                header.put("Cookie", session.getCookie());
                header.putAll(params);
                return header;
            }
        };

        // The request is sent through the same queue and retry policy as the agreement request.
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }
}
