/*
 * Shows the privacy policy screen. When the view is created, it posts a GetPrivacyPolicy SOAP
 * request through the app's Volley queue, carrying the session id, session cookie, app id XML,
 * escaped user name and device XML. The response first passes every SessionHeader element to
 * SessionManager. Each return element then decides the outcome: a response code of "0" is an
 * error, and error code 1000 ends the session. Any other code stores the policy text and version
 * in SessionManager and loads the text as a URL into a WebView. The done button is wired only
 * after a successful response and leads to AboutFragment.
 */
package net.sytavio.bolt;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Relies on progressDialog, context, suspendSession and resumeSession, which come from
 * SessionFragment and are not declared here.
 */
public class PrivacyPolicyFragment extends SessionFragment {

    /**
     * Rebuilt on every getBody call and holds the last SOAP envelope produced.
     */
    private String soapRequest;
    private Button doneButton;
    /**
     * These three fields are overwritten for each return element, so after the loop they hold the
     * values of the last one.
     */
    private String responseCode;
    private String errorMessage;
    private String errorCode;

    /**
     * Stores the given context in the inherited context field, which later dialogs, logout and the
     * AboutFragment creation all use.
     */
    public static PrivacyPolicyFragment newInstance(Context context) {
        PrivacyPolicyFragment f = new PrivacyPolicyFragment();
        f.context = context;
        return f;
    }

    /**
     * Assigned from SessionManager.getInstance() in onCreateView before fetchPrivacyPolicy runs,
     * and read and written by every callback below.
     */
    SessionManager session = null;

    /**
     * This method is to get privacy policy
     */
    private void fetchPrivacyPolicy(View v) {

        // The dialog is dismissed on both the success and the error path below.
        progressDialog.show();
        Request<String> stringRequest2 = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {

            AppUtils.logInfo("---GetPrivacyPolicy Response---" + response);

            // Paired with resumeSession at the end of this listener, around the handling of the
            // response.
            this.suspendSession();

            progressDialog.dismiss();

            session.responseDocument = XmlParser.parseXml(response);


            // Session header values are handed to SessionManager before any result element is
            // read.
            NodeList sessionHeaderNode = session.responseDocument.getElementsByTagName("SessionHeader");

            for (int i = 0; i < sessionHeaderNode.getLength(); i++) {
                Element element = (Element) sessionHeaderNode.item(i);
                session.parseSessionHeader(element);
            }

            session.responseDocument = XmlParser.parseXml(response);

            NodeList policyNode = session.responseDocument.getElementsByTagName("return");

            for (int i = 0; i < policyNode.getLength(); i++) {
                Element element = (Element) policyNode.item(i);

                responseCode = XmlParser.getChildText(element, "x_response");
                errorMessage = XmlParser.getChildText(element, "x_error_longmessage");
                errorCode = XmlParser.getChildText(element, "x_error_code");

                // Example: x_response "0" with x_error_code "1000" flags the session, sets
                // sessionState to 1 and logs out. Code "0" with any other error code shows
                // x_error_longmessage. Any x_response other than "0" is treated as success.
                if (responseCode.equalsIgnoreCase("0")) {
                    if (errorCode.equalsIgnoreCase("1000")) {
                        session.flagged = true;
                        session.sessionState = 1;
                        session.logout(context);
                    } else {
                        // The isAdded check keeps getString from running when the fragment is no
                        // longer attached by the time the response arrives.
                        if (isAdded())
                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                    }
                } else {
                    // x_text is later passed to WebView.loadUrl, so the value is used as an
                    // address, not as markup.
                    session.privacyPolicyText = XmlParser.getChildText(element, "x_text");
                    session.privacyPolicyVersion = XmlParser.getChildText(element, "x_version");
                    showPolicyWebView(v);
                    // Must follow showPolicyWebView, because that method is what looks up
                    // doneButton.
                    setDoneClickListener();
                }
            }

            this.resumeSession();

        }, error -> {
            // Any Volley error, including a timeout after the retry policy gives up, shows the
            // generic connection alert.
            if (error != null) {
                if (isAdded())
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                            getString(R.string.internet_message),
                            context);
            }
            progressDialog.dismiss();
        })

        {
            // Runs on Volley's network thread before the response listener, so the cookies stored
            // here are in place for the Cookie header of the next request.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                // Keep the session cookie from the response headers
                session.storeCookies(response.allHeaders);

                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // The user name is HTML-escaped so characters such as < or & stay text inside the
                // envelope. appIdXml and deviceXml are inserted as ready-formed XML.
                soapRequest = "<soapenv:Envelope" +
                        " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
                        " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"" +
                        " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"" +
                        " xmlns:urn=\"urn:ShazamMobileAPI\">" +
                        "<soapenv:Header>" +
                        "<SessionHeader>" +
                        "<sessionId>" + session.getSessionId() + "</sessionId>" +
                        "</SessionHeader>" +
                        "</soapenv:Header>" +
                        "<soapenv:Body>" +
                        "<urn:GetPrivacyPolicy soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<!--Use Application Id-->" +
                        "<appid xsi:type=\"urn:GetPrivacyPolicyInputAppId\">" +
                        BOLTApplication.getInstance().appIdXml +
                        "</appid>" +
                        "<card xsi:type=\"urn:GetPrivacyPolicyInput\">" +
                        "<!--You may enter the following items in any order-->" +
                        "<x_username xsi:type=\"xsd:string\">" + (session.userName == null ? null : TextUtils.htmlEncode(session.userName)) + "</x_username>" +
                        BOLTApplication.getInstance().deviceXml +
                        "</card></urn:GetPrivacyPolicy></soapenv:Body>" +
                        "</soapenv:Envelope>";

                try {
                    AppUtils.logInfo("---GetPrivacyPolicy Request---");

                    // Volley's default params encoding is UTF-8, which matches the charset in the
                    // Content-Type header.
                    return soapRequest.getBytes(getParamsEncoding());

                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }

            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> header = super.getHeaders();
                // Volley's base getHeaders returns an empty immutable map, which is replaced here
                // with a mutable one.
                if (header == null || header.equals(Collections.emptyMap())) {
                    header = new HashMap<>();
                }

                Map<String, String> headers = new HashMap<>();
                headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers.put("Content-Type", "text/xml; charset=utf-8");
                headers.put("Cookie", session.getCookie());

                // Copied last, so any header from the base class overrides the SOAPAction,
                // Content-Type or Cookie value set above.
                headers.putAll(header);

                return headers;
            }
        };

        stringRequest2.setRetryPolicy(AppUtils.getRetryPolicy());

        BOLTApplication.getInstance().addToRequestQueue(stringRequest2);
    }

    private void showPolicyWebView(View v) {

        WebView policyWebView = (WebView) v.findViewById(R.id.policywebview);
        // A fully transparent background lets the layout behind the WebView show through.
        policyWebView.setBackgroundColor(0x00000000);

        String url = session.privacyPolicyText;
        // If no policy text is stored, the WebView stays blank, but doneButton is still looked up
        // below.
        if (url != null) {
            policyWebView.loadUrl(url);
        }
        policyWebView.setHorizontalScrollBarEnabled(false);
        doneButton = (Button) v.findViewById(R.id.btn_done);

    }

    /**
     * Sets the listener of the done button.
     */
    private void setDoneClickListener() {

        doneButton.setOnClickListener(doneClickListener);

    }

    /**
     * Pops the back stack down to and including the entry named root_fragment, then shows
     * AboutFragment in content_frame without adding this step to the back stack.
     */
    private final View.OnClickListener doneClickListener = view -> {
        switch (view.getId()) {
            case R.id.btn_done:
                final AboutFragment targetFragment = AboutFragment.newInstance(context);

                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.replace(R.id.content_frame, targetFragment);

                fragmentTransaction.commit();
                break;

            default:
                break;

        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_privacy_policy, container, false);

        session = SessionManager.getInstance();

        // A new request is sent each time the view is created. The view is passed along so the
        // WebView and done button can be found when the response arrives.
        fetchPrivacyPolicy(v);
        return v;
    }

}
