/*
 * Shows a help page fetched from a SOAP service, with a Done button and a phone-info dialog.
 * onCreateView inflates the layout and posts a GetHelp request through the app's Volley queue; the
 * body carries the session id and user name from SessionManager, and the headers add the SOAP
 * action, content type and stored cookie. On a success response, the help URL and version are
 * stored on SessionManager, the WebView loads that URL, and only then are the buttons wired, so
 * they do nothing until such a reply arrives. Done clears the back stack up to root_fragment and
 * shows the card list.
 */
package net.sytavio.bolt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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

public class HelpFragment extends SessionFragment {

    /**
     * Assigned in onCreateView before requestHelp runs; the request callbacks and getBody all read
     * it.
     */
    SessionManager sessionManager = null;
    private Button doneButton, phoneButton;
    private String soapRequestBody;
    /**
     * These three are overwritten for each return element, so after the loop they hold the last
     * element's values.
     */
    private String responseCode;
    private String responseMessage;
    private String responseText;

    private final View.OnClickListener clickListener = view -> {
        switch (view.getId()) {
            case R.id.btn_done:

                CardAccountsFragment fragment = CardAccountsFragment.newInstance(context);
                FragmentManager fragmentManager = getFragmentManager();
                // POP_BACK_STACK_INCLUSIVE removes the root_fragment entry itself as well as
                // everything above it. A fresh card list is then added as one unnamed back-stack
                // entry.
                fragmentManager.popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;

            case R.id.btn_phone:
                showPhoneInfoDialog(context);
                break;

            default:
                break;
        }
    };

    public static HelpFragment newInstance(Context context) {
        HelpFragment helpFragment = new HelpFragment();
        helpFragment.context = context;
        return helpFragment;
    }

    /**
     * Displays phone model number, os name, os version and network operator
     *
     * @param context - Context to display phone information
     */
    private static void showPhoneInfoDialog(final Context context) {
        //instantiate dialog view. Use custom layout for more control
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Fills the four TextViews from BOLTApplication's static device fields, with the OS line
        // always "Android". If the inflater is unavailable, nothing is shown.
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (li != null) {
            @SuppressLint("InflateParams")
            View phoneInfoLayout = li.inflate(R.layout.dialog_phone_info, null);
            builder.setView(phoneInfoLayout);
            final AlertDialog phoneInfoDialog = builder.create();
            phoneInfoDialog.setCancelable(false);
            TextView model = phoneInfoLayout.findViewById(R.id.model);
            TextView os = phoneInfoLayout.findViewById(R.id.os);
            TextView osversion = phoneInfoLayout.findViewById(R.id.osversion);
            TextView network = phoneInfoLayout.findViewById(R.id.network);

            model.setText(BOLTApplication.deviceModel);
            String OS = "Android";
            os.setText(OS);
            osversion.setText(BOLTApplication.osVersion);
            network.setText(BOLTApplication.networkName);

            Button okBtn = (phoneInfoLayout.findViewById(R.id.btn_ok));
            okBtn.setOnClickListener(v -> phoneInfoDialog.dismiss());
            //now that the dialog is set up, it's time to show it
            phoneInfoDialog.show();
        }
    }

    /**
     * The progress dialog shown here is dismissed in both the success and error listeners. Because
     * the view is passed through to bindHelpView, the WebView and buttons are bound only on a
     * non-zero response.
     */
    private void requestHelp(View view) {
        progressDialog.show();
        Request<String> request = new StringRequest(Request.Method.POST,
                ApiUrls.wsdlUrl, response -> {
            AppUtils.logInfo("---GetHelp Response received---");
            // suspendSession is called before the response is parsed, and resumeSession after the
            // return loop, so all parsing happens between the two calls.
            suspendSession();
            progressDialog.dismiss();

            sessionManager.responseDocument = XmlParser.parseXml(response);

            // Extract SessionHeader
            NodeList nSessionList = sessionManager.responseDocument
                    .getElementsByTagName("SessionHeader");
            // Each SessionHeader element is passed to parseSessionHeader before the return
            // elements are read.
            for (int s = 0; s < nSessionList.getLength(); s++) {
                Element element = (Element) nSessionList.item(s);
                sessionManager.parseSessionHeader(element);
            }
            sessionManager.responseDocument = XmlParser.parseXml(response);
            NodeList nList = sessionManager.responseDocument
                    .getElementsByTagName("return");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Element element = (Element) nList.item(temp);
                // All three fields are read before the response code is tested, so the error
                // message and code are available to the failure branch.
                responseCode = XmlParser.getChildText(element,
                        "x_response");
                responseMessage = XmlParser
                        .getChildText(element, "x_error_longmessage");
                responseText = XmlParser
                        .getChildText(element, "x_error_code");
                // An x_response of "0" is a failure. x_error_code "1000" marks the session expired
                // (state 1) and hands off to the session manager. Any other code shows
                // x_error_longmessage, but only while isAdded() holds.
                if (responseCode
                        .equalsIgnoreCase("0")) {
                    // error code 1000 is handed over to the session manager
                    if (responseText
                            .equalsIgnoreCase("1000")) {
                        sessionManager.flagged = true;
                        sessionManager.sessionState = 1;
                        sessionManager.logout(context);
                    } else {
                        if (isAdded()) {
                            AppUtils.showAlertDialog(
                                    getString(R.string.dialog_title_alert),
                                    responseMessage, context);
                        }
                    }
                } else {
                    // A non-"0" x_response takes this branch: x_text becomes the URL that
                    // bindHelpView loads, and x_version is stored alongside it.
                    sessionManager.helpUrl = XmlParser
                            .getChildText(element, "x_text");
                    sessionManager.helpVersion = XmlParser
                            .getChildText(element, "x_version");
                    bindHelpView(view);
                    setClickListeners();
                }
            }
            resumeSession();

        }, error -> {
            // An alert appears only for a non-null error while isAdded() holds. The progress dialog is
            // dismissed either way.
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
                // Every response header is passed to storeCookies before Volley's default string
                // parsing runs, so this happens on both success and error responses that reach
                // parsing.
                sessionManager.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // The envelope is built when Volley asks for the body, so it uses the session id,
                // user name and device XML current at send time. The result is also kept in
                // soapRequestBody.
                soapRequestBody = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">" +
                        "<soapenv:Header>" +
                        "<SessionHeader>" +
                        "<sessionId>"
                        + sessionManager.getSessionId() + "</sessionId></SessionHeader></soapenv:Header>" +
                        "<soapenv:Body><urn:GetHelp soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<!--Use Application Id-->" +
                        "<appid xsi:type=\"urn:GetHelpInputAppId\">" + BOLTApplication.getInstance().appIdXml + "</appid>" +
                        "<card xsi:type=\"urn:GetHelpInput\">" +
                        "<!--You may enter the following items in any order-->" +
                        "<x_username xsi:type=\"xsd:string\">" + sessionManager.userName + "</x_username>" +
                        BOLTApplication.getInstance().deviceXml +
                        "</card>" +
                        "</urn:GetHelp>" +
                        "</soapenv:Body>" +
                        "</soapenv:Envelope>";
                try {

                    AppUtils.logInfo("---GetHelp Request sent---");

                    // getParamsEncoding returns Volley's default, UTF-8, unless a subclass
                    // overrides it; this matches the charset named in the Content-Type header.
                    return soapRequestBody.getBytes(getParamsEncoding());

                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Volley's base getHeaders returns an empty map by default, which is replaced by a
                // new HashMap here.
                Map<String, String> headers = super.getHeaders();

                if (headers == null
                        || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }

                Map<String, String> newHeaders = new HashMap<>();
                newHeaders.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                newHeaders.put("Content-Type",
                        "text/xml; charset=utf-8");
                newHeaders.put("Cookie", sessionManager.getCookie());
                // The headers from super are copied in last, so any key they share with these
                // three overrides the values set here.
                newHeaders.putAll(headers);

                return newHeaders;
            }
        };
        // The shared retry policy is applied before the request joins the application queue, which
        // sends it asynchronously.
        request.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(request);
    }

    private void bindHelpView(View helpView) {
        WebView htmlWebView = helpView.findViewById(R.id.helpwebview);
        // A colour of 0 is fully transparent, so the layout behind the WebView shows through.
        htmlWebView.setBackgroundColor(0);
        final String url = sessionManager.helpUrl;
        // When helpUrl is null, the WebView is left empty, but the buttons are still bound.
        if (url != null)
            htmlWebView.loadUrl(url);
        htmlWebView.setHorizontalScrollBarEnabled(false);
        // The buttons are looked up only here, so setClickListeners must run after bindHelpView or
        // it would dereference null fields.
        doneButton = helpView.findViewById(R.id.btn_done);
        phoneButton = helpView.findViewById(R.id.btn_phone);
    }

    private void setClickListeners() {
        doneButton.setOnClickListener(clickListener);
        phoneButton.setOnClickListener(clickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new GetHelp request is posted every time the view is created, and the view is returned
        // before any response arrives.
        View helpView = inflater.inflate(R.layout.fragment_help, container, false);
        sessionManager = SessionManager.getInstance();
        requestHelp(helpView);
        return helpView;
    }
}
