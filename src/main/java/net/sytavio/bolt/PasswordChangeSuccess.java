/*
 * Shows a screen with one Done button that, when pressed, posts a SOAP GetUserCardsAndACHAccounts
 * request and sends the user to a screen chosen from the reply. The request takes the session id,
 * user name and cookie from the shared SessionManager singleton. The response listener writes the
 * parsed document, session headers and account details back into that singleton. A "0" reply with
 * error 4021 resets cached preferences and opens PasswordChangeRequired, 4006 and 1000 lead to
 * Login, other errors show an alert, and any other response code opens NavigationMenu. onCreate
 * must fetch the SessionManager before the button is wired, because the request code dereferences
 * it.
 */
package net.sytavio.bolt;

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
import net.sytavio.bolt.cache.CachePrefs;
import net.sytavio.bolt.util.AppUtils;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.XmlParser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PasswordChangeSuccess extends SessionBaseActivity implements Screen {
    /**
     * Shared session singleton, assigned in onCreate. It is null before then, and every request
     * callback here uses it.
     */
    SessionManager sessionManager = null;
    /**
     * Each intent is rebuilt right before it is started, so these fields carry nothing from one
     * reply to the next.
     */
    private Intent navigationIntent, loginIntent, changePasswordIntent;
    private Context activityContext;
    /**
     * Values from the last "return" element parsed. They are never reset before a new request, so
     * a reply without such an element leaves the earlier values in place.
     */
    private String responseCode, errorMessage, errorCode;
    private Button doneButton;
    /**
     * Only the Done button id is handled. Pressing it either warns about connectivity or starts
     * the card request.
     */
    private final View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_done) {
                // The connectivity alert needs a live activity. When the device is offline and the
                // activity is still alive, the request is not sent.
                if (!AppUtils.isNetworkAvailable(activityContext) && !isDestroyed()) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), activityContext);


                } else {

                    loadUserCards(activityContext);
                }
            }
        }
    };

    /**
     * Posts GetUserCardsAndACHAccounts and routes on the reply. A spinner is shown while the
     * request runs. The success listener parses the XML and acts on x_response and x_error_code,
     * and the error listener only reports a connection problem.
     */
    private void loadUserCards(final Context ctx) {

        // progressDialog is inherited and may be null here, so showing and dismissing it are both
        // guarded on this path.
        if (progressDialog != null) {
            progressDialog.show();
        }

        // method 1 is POST
        Request<String> sr = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, s -> {
            // Opens the suspend/resume bracket around reply handling. The matching resumeSession
            // calls come at the end of this listener.
            suspendSession();
            AppUtils.logInfo("getUserCardsAndACHAccounts response - PasswordChangeSuccess" + s);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (s != null) {

                // The parsed document is kept on the shared SessionManager. parseXml can return
                // null, which falls through to the connectivity alert below.
                sessionManager.responseDocument = XmlParser.parseXml(s);
                if (sessionManager.responseDocument != null) {

                    NodeList nlSessionHeader = sessionManager.responseDocument.getElementsByTagName("SessionHeader");
                    // Each SessionHeader element in the reply is handed to parseSessionHeader,
                    // before the return elements are read.
                    for (int i = 0; i < nlSessionHeader.getLength(); i++) {
                        Element element = (Element) nlSessionHeader.item(i);
                        sessionManager.parseSessionHeader(element);
                    }

                    NodeList nlReservationList = sessionManager.responseDocument.getElementsByTagName("return");
                    // The actions inside this loop run once for each "return" element. The three
                    // fields end up holding the values of the last one, and the code after the
                    // loop acts on those.
                    for (int i = 0; i < nlReservationList.getLength(); i++) {
                        Element element = (Element) nlReservationList.item(i);
                        responseCode = XmlParser.getChildText(element, "x_response");
                        errorMessage = XmlParser.getChildText(element, "x_error_longmessage");
                        errorCode = XmlParser.getChildText(element, "x_error_code");
                        if (responseCode.equalsIgnoreCase("0")) {
                            // Inside the loop, error 1000 flags the session, sets sessionState to
                            // 1 and logs out. Any other "0" error shows its long message right
                            // away.
                            if (errorCode.equalsIgnoreCase("1000")) {
                                sessionManager.flagged = true;
                                sessionManager.sessionState = 1;
                                sessionManager.logout(ctx);
                            } else {
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, ctx);
                            }
                        } else if (responseCode.equalsIgnoreCase("1")) {
                            // x_details is looked up across the whole document, not just under
                            // this element, and is parsed with the flag set to false.
                            NodeList nlAccountDetails = sessionManager.responseDocument.getElementsByTagName("x_details");
                            if (nlAccountDetails != null) {

                                sessionManager.parseDetails(nlAccountDetails, false);
                            }
                        }

                    }


                    // A null code means no x_response was read, so a generic service-error alert
                    // is shown instead of routing.
                    if (responseCode == null) {
                        if (!isDestroyed()) {
                            AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.serviceerrormessage), ctx);
                        }
                    } else if (responseCode.equalsIgnoreCase("0")) {

                        // For 4021, the fingerprint and quick-balance preferences are saved as
                        // "0". Remember-me mirrors rememberMeFlag: "0" stays "0" and any other
                        // value becomes "1". This activity is not finished when
                        // PasswordChangeRequired opens.
                        if (errorCode.equalsIgnoreCase("4021")) {
                            CachePrefs.saveFingerprint("0", getApplicationContext());
                            CachePrefs.saveQuickBalance("0", getApplicationContext());
                            if (sessionManager.rememberMeFlag.equals("0")) {
                                CachePrefs.saveRememberMe("0", getApplicationContext());
                            } else {
                                CachePrefs.saveRememberMe("1", getApplicationContext());
                            }

                            changePasswordIntent = new Intent(PasswordChangeSuccess.this, PasswordChangeRequired.class);
                            startActivity(changePasswordIntent);
                        } else if (errorCode.equalsIgnoreCase("4006")) {


                            if (!isDestroyed()) {
                                showAlertAndLogin(getString(R.string.dialog_title_alert), errorMessage, ctx);

                            }
                        } else if (errorCode.equalsIgnoreCase("1000")) {
                            // For 1000, Login is opened with CLEAR_TOP and appLaunch=false, and
                            // this screen is finished.
                            sessionManager.sessionState = 1;
                            loginIntent
                                    = new Intent(
                                    PasswordChangeSuccess.this, Login.class);
                            loginIntent.addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            loginIntent.putExtra("appLaunch", false);
                            startActivity(loginIntent);
                            finish();
                        } else {
                            if (!isDestroyed()) {
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, ctx);

                            }

                        }
                    } else {
                        // Any non-null code other than "0" (for example "1") opens NavigationMenu
                        // without finishing this activity.
                        navigationIntent = new Intent(PasswordChangeSuccess.this, NavigationMenu.class);
                        startActivity(navigationIntent);
                    }

                    resumeSession();

                } else {
                    // The reply text could not be parsed into a document, so it is reported like a
                    // connection failure.
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), ctx);

                }
            } else {

                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), ctx);
            }
            // Runs on every success path, including a null body and an unparseable body.
            resumeSession();

        }, error -> {
            // Any Volley error is shown as the generic internet message.
            if (error != null) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), ctx);
            }

            progressDialog.dismiss();
        }) {

            // Volley calls this before the success listener runs. Storing the headers here means
            // the cookie from this reply is already saved when the listener acts on it.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The cookie in response.allHeaders is stored before default handling, so the next request
                // sends the latest cookie.
                sessionManager.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");

                // The default StringRequest parsing decodes the body using the charset given in
                // the response headers.
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // The session id goes in the SOAP header. The username, appId and
                // deviceExtendedXml are concatenated directly into the body.
                String result
                        = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">\n" +
                        "<soapenv:Header><SessionHeader><sessionId>" + sessionManager.getSessionId() + "</sessionId></SessionHeader></soapenv:Header>" +
                        "   <soapenv:Body>\n" +
                        "      <urn:GetUserCardsAndACHAccounts soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                        "         <appid xsi:type=\"urn:GetUserCardsAndACHAccountsInputAppId\">\n" + BOLTApplication.getInstance().appIdXml
                        +

                        "         </appid>\n" +
                        "         <achaccountdetails xsi:type=\"urn:GetUserCardsAndACHAccountsInput\">\n" +
                        "            <!--You may enter the following 2 items in any order-->\n" +
                        "            <x_username xsi:type=\"xsd:string\">" + sessionManager.userName + "</x_username>\n"

                        + BOLTApplication.getInstance().deviceExtendedXml
                        +


                        "         </achaccountdetails>\n" +
                        "      </urn:GetUserCardsAndACHAccounts>\n" +
                        "   </soapenv:Body>\n" +
                        "</soapenv:Envelope>";
                try {
                    AppUtils.logInfo("getUserCardsAndACHAccounts - request =" + result);
                    // getParamsEncoding is Volley's request encoding, which is UTF-8 unless
                    // overridden.
                    return result.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    // If that encoding is unsupported, the exception message itself becomes the
                    // body.
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            // Builds the SOAP headers. The SOAPAction value is the service URL and the cookie
            // comes from SessionManager. Headers from super are added last, so on a key clash they
            // replace the three set here.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();

                if (headers == null
                        || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<String, String>();
                }

                Map<String, String> params = new HashMap<String, String>();
                params.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                params.put("Content-Type", "text/xml; charset=utf-8");
                params.put("Cookie", sessionManager.getCookie());
                params.putAll(headers);
                return params;
            }
        };

        // The retry and timeout settings come from AppUtils.
        sr.setRetryPolicy(AppUtils.getRetryPolicy());
        // Queues the request on the application-wide Volley queue. The listeners then run on the
        // main thread.
        BOLTApplication.getInstance().addToRequestQueue(sr);

    }

    /**
     * Shows a non-cancelable custom alert whose OK button returns to Login with CLEAR_TOP and
     * appLaunch=false, then finishes this screen. If no inflater is available, nothing is shown.
     */
    private void showAlertAndLogin(String title, String message, Context context) {
        AlertDialog.Builder mDialogBuilder = new  AlertDialog.Builder(context);
        AlertDialog mAlertDialog;
        LayoutInflater dialogInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (dialogInflater != null) {
            View dialogView = dialogInflater.inflate(R.layout.dialog_simple_alert, null);
            mDialogBuilder.setView(dialogView);
            mAlertDialog = mDialogBuilder.create();
            mAlertDialog.setCancelable(false);
            TextView tv_title = dialogView.findViewById(R.id.tv_title);
            tv_title.setText(title);
            TextView tv_message = dialogView.findViewById(R.id.tv_description);
            tv_message.setText(message);

            final AlertDialog finalMAlertDialog = mAlertDialog;

            dialogView
                    .findViewById(R.id.btn_ok)
                    .setOnClickListener(
                            v -> {
                                finalMAlertDialog.dismiss();
                                navigationIntent
                                        = new Intent(
                                        PasswordChangeSuccess.this, Login.class);
                                navigationIntent.addFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                navigationIntent.putExtra("appLaunch", false);
                                startActivity(navigationIntent);
                                finish();
                            });
            mAlertDialog.show();
        }
    }

    /**
     * Keeps the activity as the context for alerts and the request. It must run before
     * bindListeners.
     */
    public void initViews() {
        activityContext = this;
        doneButton = findViewById(R.id.btn_done);
    }

    public void bindListeners() {
        doneButton.setOnClickListener(doneClickListener);
    }

    /**
     * Back is ignored, so the user can only leave this screen through Done.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    /**
     * The order matters here. The layout must be set before the view lookups, and the
     * SessionManager must be fetched before any click can start a request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change_sucess);
        sessionManager = SessionManager.getInstance();
        initViews();
        bindListeners();

    }
}
