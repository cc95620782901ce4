/*
 * Asks for a username and requests a temporary password through a SOAP SendTemporaryPassword call.
 * Submit copies the field into the username member, checks connectivity and InputValidator, and
 * only then calls sendTemporaryPassword. The getBody method of that request reads the same member.
 * Each faultcode element in the reply shows a dialog that leads back to Login. Within each return
 * element, x_response "1" opens PasswordReset2, and any other non-null code shows the service
 * message. A "0" reply with error 4006 also opens the Login dialog. Cancel goes to Login and back
 * is ignored.
 */
package net.sytavio.bolt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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
import net.sytavio.bolt.listeners.InputKeyListener;
import net.sytavio.bolt.util.AppUtils;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.InputValidator;
import net.sytavio.bolt.services.XmlParser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PasswordReset1 extends SessionBaseActivity implements Screen {
    /**
     * Shared session singleton, assigned in onCreate. The request supplies its cookie and receives
     * the parsed reply.
     */
    SessionManager sessionManager = null;
    private Context activityContext;
    private EditText usernameField;
    private Button cancelButton, submitButton;
    /**
     * The value the request body is built from. It is set only on submit.
     */
    private String username;
    /**
     * Handles both buttons. Each path hides the keyboard first.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_cancel) {
                hideKeyboard(v);
                // Cancel returns to Login with CLEAR_TOP and appLaunch=false, and finishes this
                // screen.
                Intent intent
                        = new Intent(
                        PasswordReset1.this,
                        Login.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("appLaunch", false);
                startActivity(intent);
                finish();

            } else if (id == R.id.btn_submit) {
                hideKeyboard(v);
                // The username is captured at submit time. The request body built later in getBody()
                // reads this field, not the EditText.
                username = usernameField.getText().toString();
                // When offline, the typed username is cleared before the alert, so the user must
                // enter it again.
                if (!AppUtils.isNetworkAvailable(activityContext)) {
                    clearUsername();
                    if (!isDestroyed()) {
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), activityContext);

                    }

                } else {
                    // The validator returns a string resource id for the error, or 0 for a valid
                    // name. Only 0 sends the request.
                    int errorId = InputValidator.validateRecoveryUsername(username);
                    if (errorId != 0) {
                        if (!isDestroyed()) {
                            showAlert(getString(R.string.dialog_title_alert), getString(errorId), activityContext);

                        }

                        // Focus goes back to the field so it can be corrected after the alert.
                        usernameField.requestFocus();
                    } else {
                        sendTemporaryPassword();

                    }
                }

            }
        }
    };
    /**
     * Holds the most recently built request body.
     */
    private String soapRequest;
    /**
     * Values from the last "return" element. They are not reset between submissions.
     */
    private String responseCode, errorMessage, errorCode;
    private Intent loginIntent;

    /**
     * Posts SendTemporaryPassword and acts on the reply. The spinner shown here is dismissed by
     * both listeners.
     */
    private void sendTemporaryPassword() {

        progressDialog.show();
        // method 1 is POST
        Request<String> sr = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {

            AppUtils.logInfo("---SendTemporaryPassword Response---" + response);
            progressDialog.dismiss();
            // The parsed reply is stored on the shared SessionManager, and the elements below are
            // read from it.
            sessionManager.responseDocument = XmlParser.parseXml(response);

            NodeList nlReservationList = sessionManager.responseDocument.getElementsByTagName("return");
            NodeList fault = sessionManager.responseDocument.getElementsByTagName("faultcode");
            // One Login dialog is shown for each faultcode element, using the System_Unavailable
            // text.
            for (int o = 0; o < fault.getLength(); o++) {

                if (!isDestroyed()) {
                    showAlertAndLogin(getString(R.string.dialog_title_alert), getString(R.string.System_Unavailable), activityContext);

                }
            }
            // The actions inside this loop run once for each "return" element. Afterward, the
            // fields hold the last element's values.
            for (int i = 0; i < nlReservationList.getLength(); i++) {

                Element element = (Element) nlReservationList.item(i);
                responseCode = XmlParser.getChildText(element, "x_response");
                errorMessage = XmlParser.getChildText(element, "x_error_longmessage");
                errorCode = XmlParser.getChildText(element, "x_error_code");
                // An element without x_response triggers nothing.
                if (responseCode != null) {
                    if ("1".equalsIgnoreCase(responseCode)) {
                        // Success opens PasswordReset2, and this activity stays on the stack.
                        loginIntent
                                = new Intent(
                                PasswordReset1.this,
                                PasswordReset2.class);
                        startActivity(loginIntent);
                    } else {
                        if (!isDestroyed()) {
                            // Each non-"1" code shows its long message here, including the 4006
                            // case handled again below.
                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, activityContext);

                        }

                    }
                }
            }

            // A "0" reply with error 4006 also opens the dialog that leads to Login; the loop above
            // has shown every other error's message.
            if (responseCode != null) {
                if (responseCode.equalsIgnoreCase("0")) {
                    if ("4006".equalsIgnoreCase(errorCode)) {
                        if (!isDestroyed()) {
                            showAlertAndLogin(getString(R.string.dialog_title_alert), errorMessage, activityContext);

                        }

                    }
                }
            }
            // Called once per successful reply, after all routing above.
            resumeSession();

        }, error -> {

            // A Volley error shows the generic internet alert, but only while the activity is
            // alive.
            if (error != null && !isDestroyed()) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), activityContext);

            }

            progressDialog.dismiss();
        }) {

            // Runs before the success listener, so the cookie from this reply is stored before the
            // reply is handled.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                // The cookie in response.allHeaders is stored before default handling, so later requests
                // send the latest cookie.
                sessionManager.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");

                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {


                // The header is empty. The username is HTML-encoded before insertion, the app
                // version comes from the versionNumber string, and deviceXml is appended
                // inside userdetails.
                soapRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">" +
                        "<soapenv:Header/>" +
                        "<soapenv:Body>" +
                        "<urn:SendTemporaryPassword soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<!--Use Application Id-->" +
                        "<appid xsi:type=\"urn:SendTemporaryPasswordInputAppId\">" +
                        BOLTApplication.getInstance().appIdXml
                        +
                        "</appid>" +
                        "<userdetails xsi:type=\"urn:SendTemporaryPasswordInput\">" +
                        "<!--You may enter the following 3 items in any order-->" +
                        "<x_username xsi:type=\"xsd:string\">" + TextUtils.htmlEncode(username) + "</x_username>" +
                        "<x_application_version xsi:type=\"xsd:string\">" + PasswordReset1.this.getString(R.string.versionNumber) + "</x_application_version>"

                        + BOLTApplication.getInstance().deviceXml
                        +

                        "</userdetails>" +
                        "</urn:SendTemporaryPassword>" +
                        "</soapenv:Body>" +
                        "</soapenv:Envelope>";

                // The body is logged and then encoded with Volley's parameter encoding, UTF-8
                // unless overridden.
                try {
                    AppUtils.logInfo("---SendTemporaryPassword Request---" + soapRequest);
                    return soapRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    // If that encoding is unsupported, the exception message is sent as the body.
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            // Builds the SOAP headers: the service URL as SOAPAction, an XML content type and the
            // session cookie. Headers from super are merged last and win on a key clash.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();

                if (headers == null
                        || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }

                Map<String, String> params = new HashMap<>();
                params.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                params.put("Content-Type", "text/xml; charset=utf-8");
                params.put("Cookie", sessionManager.getCookie());
                params.putAll(headers);
                return params;
            }
        };

        // The retry and timeout settings are shared through AppUtils.
        sr.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(sr);

    }

    /**
     * Empties the username field.
     */
    private void clearUsername() {
        usernameField.setText("");
    }

    /**
     * Shows a non-cancelable custom alert. Its OK button dismisses it, opens Login with CLEAR_TOP
     * and appLaunch=false, and finishes this screen. Without an inflater, nothing appears.
     */
    private void showAlertAndLogin(String title, String message, Context context) {
        AlertDialog.Builder mDialogBuilder
                = new  AlertDialog.Builder(context);
        AlertDialog mAlertDialog;
        LayoutInflater dialogInflater
                = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
                            view -> {
                                finalMAlertDialog.dismiss();
                                Intent loginIntent
                                        = new Intent(
                                        PasswordReset1.this, Login.class);
                                loginIntent.addFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                loginIntent.putExtra("appLaunch", false);
                                startActivity(loginIntent);
                                finish();
                            });
            mAlertDialog.show();
        }
    }

    /**
     * Looks up the username field and both buttons. Later setup steps and the click listener
     * depend on these references.
     */
    public void initViews() {
        activityContext = this;

        usernameField = findViewById(R.id.et_username);

        cancelButton = findViewById(R.id.btn_cancel);
        submitButton = findViewById(R.id.btn_submit);
    }

    /**
     * Replaces the field's default key handling with InputKeyListener. This needs usernameField to
     * be set already.
     */
    public void configureUsernameInput() {
        usernameField.setKeyListener(new InputKeyListener());
    }

    /**
     * Both buttons share one listener, which branches on the view id.
     */
    public void bindListeners() {
        cancelButton.setOnClickListener(buttonClickListener);
        submitButton.setOnClickListener(buttonClickListener);
    }

    /**
     * Shows a non-cancelable validation alert. OK dismisses it, toggles the soft keyboard and
     * returns focus to the username field, so the user stays on this screen.
     */
    public void showAlert(String title, String message, Context context) {
        AlertDialog.Builder mDialogBuilder
                = new  AlertDialog.Builder(context);
        AlertDialog mAlertDialog;
        LayoutInflater dialogInflater
                = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
                            view -> {
                                finalMAlertDialog.dismiss();
                                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                if (inputMethodManager != null) {
                                    inputMethodManager.toggleSoftInput(2, 0);
                                }

                                usernameField.requestFocus();
                            });
            mAlertDialog.show();
        }
    }

    /**
     * Back is ignored, so the user leaves only through Cancel, a successful submit or a dialog
     * that leads to Login.
     */
    @Override
    public void onBackPressed() {

        return;
    }

    /**
     * The view setup order matters. initViews must run first because setSecureInput, bindListeners
     * and configureUsernameInput all use the fields it sets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset_1);
        sessionManager = SessionManager.getInstance();
        initViews();
        AppUtils.setSecureInput(usernameField);
        bindListeners();
        configureUsernameInput();
    }
}
