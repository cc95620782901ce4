/*
 * Loads the about content with a GetAbout SOAP call and shows it in a WebView with a Done button.
 * onCreateView takes the shared SessionManager and calls fetchAbout, which queues a Volley POST.
 * The request body carries the session id and escaped username, and its headers carry the session
 * cookie. In the reply, each SessionHeader is passed back to the session, then each return element
 * either fills the WebView, forces a logout, or raises an alert. Links inside the page open a
 * PrivacyPolicyFragment or an external viewer, and Done goes back to the card accounts screen.
 */
package net.sytavio.bolt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

public class AboutFragment extends SessionFragment {
    /**
     * Overwritten for each return element in the reply, so with several return elements the last
     * one's values remain.
     */
    private String soapRequest, responseCode, errorCode, errorMessage;
    private Button doneButton;
    SessionManager session = null;

    /**
     * The given context is stored on the fragment, and dialogs, logout and the next fragments are
     * later built with it.
     */
    public static AboutFragment newInstance(Context context){
        AboutFragment fragment = new AboutFragment();
        fragment.context = context;
        return fragment;
    }

    /**
     * Shows the progress dialog before queuing the request; the success listener and the error
     * listener each dismiss it.
     */
    private void fetchAbout(final View rootView){
        progressDialog.show();
        Request<String> getAboutRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl,
                response -> {
                    AppUtils.logInfo("---GetAbout Response---" + response);
                    // suspendSession is called before any parsing and resumeSession after every
                    // return element is handled, so the two bracket the whole success path.
                    suspendSession();
                    progressDialog.dismiss();

                    // Each SessionHeader in the reply is handed to parseSessionHeader before the
                    // return elements are read.
                    session.responseDocument = XmlParser.parseXml(response);

                    NodeList nl = session.responseDocument.getElementsByTagName("SessionHeader");
                    for (int i = 0; i < nl.getLength(); i++) {
                        final Element el = (Element) nl.item(i);
                        session.parseSessionHeader(el);
                    }

                    session.responseDocument = XmlParser.parseXml(response);

                    nl = session.responseDocument.getElementsByTagName("return");
                    for(int i=0;i<nl.getLength();i++) {
                        Element element = (Element) nl.item(i);
                        responseCode = XmlParser.getChildText(element,"x_response");
                        errorMessage = XmlParser.getChildText(element,"x_error_longmessage");
                        errorCode = XmlParser.getChildText(element,"x_error_code");

                        // A response code other than "0" takes the display path: x_text becomes
                        // infoMessage, which setupWebView loads as a URL, and x_version is stored
                        // as greetingText.
                        if(!responseCode.equalsIgnoreCase("0")){
                            session.infoMessage = XmlParser.getChildText(element,"x_text");
                            session.greetingText = XmlParser.getChildText(element,"x_version");

                            setupWebView(rootView);
                            setDoneClickListener();

                        } else if(errorCode.equalsIgnoreCase("1000")) {
                            // Error code 1000 with response code "0" flags the session, sets
                            // sessionState to 1 and logs out through the stored context.
                            session.flagged = true;
                            session.sessionState = 1;
                            session.logout(context);
                        } else {
                            // getString needs the fragment to be attached, so a detached fragment
                            // shows no alert.
                            if(isAdded()) {
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                            }
                        }
                    }

                    resumeSession();
                },
                error -> {
                    // The alert is skipped when the fragment is no longer attached, but the
                    // progress dialog is dismissed either way.
                    if (error != null && isAdded()) {
                            AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                    }
                    progressDialog.dismiss();
                }){

            @Override
            public byte[] getBody() {

                // The session id is inserted as is, while the username goes through escapeXml;
                // appIdXml and deviceXml are spliced in as prebuilt XML.
                soapRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">"
                        + "<soapenv:Header>"
                        + "<SessionHeader><sessionId>" + session.getSessionId() + "</sessionId></SessionHeader>"
                        + "</soapenv:Header>"
                        + "<soapenv:Body>"
                        + "<urn:GetAbout soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                        + "<!--Use Application Id-->"
                        + "<appid xsi:type=\"urn:GetAboutInputAppId\">"
                        + BOLTApplication.getInstance().appIdXml
                        + "</appid>"
                        + "<card xsi:type=\"urn:GetAboutInput\">"
                        + "<!--You may enter the following items in any order-->"
                        + "<x_username xsi:type=\"xsd:string\">" + escapeXml(session.userName) +  "</x_username>"
                        + BOLTApplication.getInstance().deviceXml
                        + "</card>"
                        + "</urn:GetAbout>"
                        + "</soapenv:Body>"
                        + "</soapenv:Envelope>";
                try {
                    AppUtils.logInfo("---GetAbout Request---" + soapRequest);
                    // getParamsEncoding is UTF-8 in Volley unless overridden, matching the charset
                    // in the Content-Type header. If the encoding is unsupported, the body becomes
                    // the exception message's bytes, and a null message throws
                    // NullPointerException.
                    return soapRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                        return Objects.requireNonNull(uee.getMessage()).getBytes();                }
                }

            // Volley calls this on its worker thread before the string reaches the success
            // listener, so cookies from this reply are stored before its body is parsed.
            @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // store the session cookies from the response headers
            session.storeCookies(response.allHeaders);

            return super.parseNetworkResponse(response);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> params = super.getHeaders();

            Map<String, String> headers2 = new HashMap<>();

            // A null or empty result is swapped for a fresh map so the putAll below always gets a
            // non-null argument.
            if (params == null || params.equals(Collections.emptyMap())) {
                params = new HashMap<>();
            }

            // The SOAPAction header carries the service URL string itself.
            headers2.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
            headers2.put("Content-Type", "text/xml; charset=utf-8");
            // adding the session cookie to the request
            headers2.put("Cookie", session.getCookie());

            // Entries from super.getHeaders are copied last, so a same-named header there replaces
            // the one set above; Volley's default returns an empty map, leaving only these three.
            headers2.putAll(params);
            return headers2;
        }
    };

        // AppUtils supplies the timeout and retry settings before the request goes into the
        // application's shared queue.
        getAboutRequest.setRetryPolicy(AppUtils.getRetryPolicy());

        BOLTApplication.getInstance().addToRequestQueue(getAboutRequest);
    }

    /**
     * Replaces the five XML special characters with entities. For example, "a<b" becomes "a&lt;b".
     * A null value returns null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // Capacity starts at the input length and grows as entities are added; for example, "a'b"
        // grows from 3 to 8 characters.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void setupWebView(View rootView){
        final WebView webView = rootView.findViewById(R.id.aboutwebview);
        // 0x00000000 is fully transparent ARGB, so the layout behind the WebView shows through.
        webView.setBackgroundColor(0x00000000);
        if(session.infoMessage != null){
            webView.loadUrl(session.infoMessage);
        }
        webView.setHorizontalScrollBarEnabled(false);
        // Returning true keeps every clicked link out of this WebView. URLs containing
        // "privacypolicy" replace content_frame with PrivacyPolicyFragment without a back stack
        // entry, and any other URL goes to an ACTION_VIEW intent.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.contains("privacypolicy")){
                    PrivacyPolicyFragment current = PrivacyPolicyFragment.newInstance(context);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, current);
                    transaction.commit();
                } else {
                    view.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                }
                return true;
            }
        });
        // doneButton is assigned only here, so setDoneClickListener must run after this method or
        // it would dereference null.
        doneButton = rootView.findViewById(R.id.btn_done);
    }

    private void setDoneClickListener() {
        doneButton.setOnClickListener(doneClickListener);
    }

    /**
     * Pops back stack entries down to and including the one named "root_fragment". It then shows
     * CardAccountsFragment in content_frame as a new unnamed back stack entry.
     */
    private final View.OnClickListener doneClickListener = v -> {
        if (v.getId() == R.id.btn_done) {
            CardAccountsFragment fragment2 = CardAccountsFragment.newInstance(context);
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment2);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        // The session is fetched before fetchAbout because the request body, headers and listeners
        // all read it.
        session = SessionManager.getInstance();

        // Each creation of this view sends a new GetAbout request.
        fetchAbout(rootView);

        return rootView;
    }
}
