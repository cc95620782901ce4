/*
 * Shows the registration-complete screen and, when Done is pressed, sends a
 * GetUserCardsAndACHAccounts SOAP request for the session's user through the shared Volley queue.
 * The reply is parsed into the shared SessionManager: session headers are applied first, then each
 * return element is routed by x_response and x_error_code to NavigationMenu,
 * PasswordChangeRequired, Login or an alert. Cookies from the reply are stored before the response
 * listener runs, and the session is suspended while the reply is handled. Back presses are
 * ignored.
 */
package net.sytavio.bolt.deviceregistration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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
import net.sytavio.bolt.Login;
import net.sytavio.bolt.NavigationMenu;
import net.sytavio.bolt.PasswordChangeRequired;
import net.sytavio.bolt.Screen;
import net.sytavio.bolt.SessionBaseActivity;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeviceRegister3 extends SessionBaseActivity implements Screen {

    /**
     * Reused for both Login launches: the 1000 branch and the OK button of this class's alert.
     */
    private Intent loginIntent;
    private Intent passwordChangeIntent;
    private Intent navigationIntent;

    private String errorMessage;
    private String errorCode;

    /**
     * Set in bindViews; the click handler passes it to requestUserCards, and the dialogs are built
     * on it.
     */
    private Context context;

    SessionManager sessionManager = null;

    private Button doneButton;

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deviceregsucess);
        sessionManager = SessionManager.getInstance();
        bindViews();
        setListeners();
    }

    public void bindViews() {

        context = this;

        doneButton = findViewById(R.id.btn_done);
    }

    public void setListeners() {
        doneButton.setOnClickListener(onClickListener);
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.btn_done) {
                // Each press builds and queues a new request, even if an earlier one is still
                // pending.
                requestUserCards(context);
            }
        }
    };

    private void requestUserCards(Context context) {
        // progressDialog comes from SessionBaseActivity and is checked for null before use here
        // and in the response listener.
        if(progressDialog!=null){
            progressDialog.show();
        }
            StringRequest requestStringGet = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
                suspendSession();
                AppUtils.logInfo("getUserCardsAndACHAccounts response -DevRegis3");
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }
                    // A null body and a document that XmlParser could not build both lead to the
                    // connection alert.
                    if (response != null) {
                        sessionManager.responseDocument = XmlParser.parseXml(response);

                        if (sessionManager.responseDocument != null) {
                            // Session headers are applied to SessionManager before any result is
                            // acted on.
                            NodeList nodeListReturn = sessionManager.responseDocument.getElementsByTagName("SessionHeader");
                            for (int i = 0; i < nodeListReturn.getLength(); i++) {
                                Element returnElement = (Element) nodeListReturn.item(i);
                                sessionManager.parseSessionHeader(returnElement);
                            }
                            NodeList nodeList = sessionManager.responseDocument.getElementsByTagName("return");
                            // Each return element is acted on as the loop reaches it, not only the
                            // last one.
                            for (int i = 0; i < nodeList.getLength(); i++) {
                                Element returnElement = (Element) nodeList.item(i);

                                String responseCode = XmlParser.getChildText(returnElement, "x_response");
                                errorMessage = XmlParser.getChildText(returnElement, "x_error_longmessage");
                                errorCode = XmlParser.getChildText(returnElement, "x_error_code");

                                // x_response "0" is handled by error code, and "1" loads the
                                // details and opens the menu. Any other value shows nothing, and
                                // the listener only resumes the session.
                                if (responseCode.equalsIgnoreCase("0")) {

                                    // 4021: the user has to change the password first
                                    if (errorCode.equalsIgnoreCase("4021")) {
                                        // For 4021, the fingerprint and quick-balance preferences
                                        // are both saved as "0". Remember-me copies the session
                                        // flag: "0" is saved as "0", and any other value as "1".
                                        net.sytavio.bolt.cache.CachePrefs.saveFingerprint("0", getApplicationContext());
                                        net.sytavio.bolt.cache.CachePrefs.saveQuickBalance("0", getApplicationContext());

                                        if (sessionManager.rememberMeFlag.equals("0")) {
                                            net.sytavio.bolt.cache.CachePrefs.saveRememberMe("0", getApplicationContext());
                                        } else {
                                            net.sytavio.bolt.cache.CachePrefs.saveRememberMe("1", getApplicationContext());
                                        }
                                        passwordChangeIntent = new Intent(DeviceRegister3.this, PasswordChangeRequired.class);
                                        // PasswordChangeRequired is started without finishing this
                                        // activity.
                                        startActivity(passwordChangeIntent);
                                    } else if (errorCode.equalsIgnoreCase("4006")) {
                                        // 4006 uses this class's alert, whose OK leads to Login;
                                        // any code not matched here is shown through
                                        // AppUtils.showAlertDialog instead.
                                        if (!isDestroyed())
                                            showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                                    } else if (errorCode.equalsIgnoreCase("1000")) {
                                        // selectedIndex is set on the shared SessionManager before
                                        // Login is reopened with CLEAR_TOP and this activity is
                                        // finished.
                                        sessionManager.selectedIndex = 1;
                                        loginIntent = new Intent(DeviceRegister3.this, Login.class);
                                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        loginIntent.putExtra("appLaunch", false);
                                        startActivity(loginIntent);
                                        finish();
                                    } else {
                                        if (!isDestroyed())
                                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                                    }
                                } else if (responseCode.equalsIgnoreCase("1")) {


                                    // x_details elements are searched across the whole document,
                                    // not only inside this return element, and passed to
                                    // parseDetails with false.
                                    NodeList nodeListUserDetailsReturn = sessionManager.responseDocument.getElementsByTagName("x_details");
                                    if (nodeListUserDetailsReturn != null) {

                                        sessionManager.parseDetails(nodeListUserDetailsReturn, false);

                                    }
                                    // loading is set on the singleton before NavigationMenu
                                    // starts; this activity is not finished.
                                    SessionManager.getInstance().loading = true;
                                    navigationIntent = new Intent(DeviceRegister3.this, NavigationMenu.class);
                                    startActivity(navigationIntent);

                                }
                            }
                        } else {
                            AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                        }
                    } else {
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                    }

                // Runs on every path through the listener, including the alert branches, so the
                // session suspended at the top is always resumed.
                resumeSession();

            }, error -> {
                // A failed request shows the connection alert. The session is neither suspended
                // nor resumed on this path.
                if (error != null) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                }
                progressDialog.dismiss();
            }) {

                // Keeps the session cookie from the response headers
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    // Runs before the response listener, so the cookies this reply carries are in
                    // SessionManager before any screen it opens makes its next request.
                    sessionManager.storeCookies(response.allHeaders);
                    AppUtils.logInfo("daoClass.latestCookie : ");

                    return super.parseNetworkResponse(response);
                }

                // SOAP request body
                @Override
                public byte[] getBody() {

                    // Built when Volley sends the request. The session id goes into the SOAP
                    // header, appIdXml inside appid, and the user name followed by the
                    // application's deviceExtendedXml inside achaccountdetails.
                    String soapRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">\n" +
                            "<soapenv:Header><SessionHeader><sessionId>" + sessionManager.getSessionId() + "</sessionId></SessionHeader></soapenv:Header>" +
                            "   <soapenv:Body>\n" +
                            "      <urn:GetUserCardsAndACHAccounts soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                            "         <appid xsi:type=\"urn:GetUserCardsAndACHAccountsInputAppId\">\n" + BOLTApplication.getInstance().appIdXml +
                            "         </appid>\n" +
                            "         <achaccountdetails xsi:type=\"urn:GetUserCardsAndACHAccountsInput\">\n" +
                            "            <!--You may enter the following 2 items in any order-->\n" +
                            "            <x_username xsi:type=\"xsd:string\">" + sessionManager.userName + "</x_username>\n" +
                            BOLTApplication.getInstance().deviceExtendedXml +
                            "         </achaccountdetails>\n" +
                            "      </urn:GetUserCardsAndACHAccounts>\n" +
                            "   </soapenv:Body>\n" +
                            "</soapenv:Envelope>";

                    try {

                        AppUtils.logInfo("getUserCardsAndACHAccounts - request =");
                        // Volley's parameter encoding is UTF-8 unless overridden, which matches
                        // the charset declared in the Content-Type header.
                        return soapRequest.getBytes(getParamsEncoding());
                    } catch (UnsupportedEncodingException uee) {
                        return Objects.requireNonNull(uee.getMessage()).getBytes();
                    }
                }

                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = super.getHeaders();
                    // A null or empty base map becomes an empty one. Base headers are copied last,
                    // so a base header with the same name replaces the fixed SOAPAction,
                    // Content-Type or Cookie value.
                    Map<String, String> baseHeaders = headers == null || headers.equals(Collections.emptyMap()) ? new HashMap<>() : headers;
                    Map<String, String> requestHeaders = new HashMap<>();
                    requestHeaders.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                    requestHeaders.put("Content-Type", "text/xml; charset=utf-8");
                    requestHeaders.put("Cookie", sessionManager.getCookie());
                    requestHeaders.putAll(baseHeaders);

                    return requestHeaders;
                }
            };

            requestStringGet.setRetryPolicy(AppUtils.getRetryPolicy());

            // Building the request sends nothing; adding it to the application's shared queue
            // dispatches it.
            BOLTApplication.getInstance().addToRequestQueue(requestStringGet);
        
    }
    /**
     * The dialog is built only when the inflater service is available; otherwise nothing is shown.
     */
    private void showAlertDialog(String title, String description, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (null != inflater) {

            View view = inflater.inflate(R.layout.dialog_simple_alert, null);
            builder.setView(view);
            final AlertDialog dialog = builder.create();
            // Because the dialog cannot be cancelled, the OK button below is the only way to close
            // it.
            dialog.setCancelable(false);

            ((TextView) view.findViewById(R.id.tv_title)).setText(title);
            ((TextView) view.findViewById(R.id.tv_description)).setText(description);

            // Confirming the alert returns to the login screen
            view.findViewById(R.id.btn_ok).setOnClickListener(view1 -> {
                dialog.dismiss();
                loginIntent = new Intent(DeviceRegister3.this, Login.class);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                loginIntent.putExtra("appLaunch", false);
                startActivity(loginIntent);
                finish();
            });

            dialog.show();

        }

    }
}
