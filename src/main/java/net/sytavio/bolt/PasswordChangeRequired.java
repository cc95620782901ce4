/*
 * Changes the password of the user who is already signed in. The submit path checks the network,
 * then validates, then changePassword builds the request from the username in SessionManager and
 * the two passwords the click listener captured. The reply handler parses the document, applies
 * every session header and reads the result fields of the last return element. It then stores the
 * new password and moves on, logs out on code 1000, or shows the server's message. initViews must
 * run before bindListeners, which uses the buttons it finds.
 */
package net.sytavio.bolt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.services.InputValidator;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.SoapRequest;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Opened with no extras when the server answers 4021: the password must be changed before the
 * user goes on. The current, new and confirmed passwords are checked with
 * InputValidator.validatePasswordChange and sent with ChangePassword; success opens
 * PasswordChangeSuccess, which loads the cards. Cancel returns to Login. Back is ignored.
 */
public class PasswordChangeRequired extends SessionBaseActivity implements Screen {
    /**
     * Singleton taken in onCreate; changePassword reads userName from it, which Login stores
     * before opening this screen.
     */
    SessionManager sessionManager = null;
    private Context activityContext;
    private EditText currentPasswordField, newPasswordField, confirmPasswordField;
    private Button cancelButton, submitButton;
    private String currentPassword, newPassword;
    /**
     * Overwritten by each reply from its last return element; a reply without one leaves the
     * values from an earlier reply in place.
     */
    private String responseCode, errorMessage, errorCode;

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The keyboard is hidden for both buttons before either action runs.
            hideKeyboard(v);
            if (v.getId() == R.id.btn_cancel) {
                Intent intent = new Intent(PasswordChangeRequired.this, Login.class);
                // CLEAR_TOP clears the activities above an existing Login in the task, and finish
                // also removes this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("appLaunch", false);
                startActivity(intent);
                finish();
            } else if (v.getId() == R.id.btn_submit) {
                currentPassword = currentPasswordField.getText().toString();
                newPassword = newPasswordField.getText().toString();
                // Unlike Login, the network check runs before validation, so an offline user sees
                // the connection alert even when the form is invalid.
                if (!AppUtils.isNetworkAvailable(activityContext)) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), activityContext);
                    return;
                }
                // 0 means valid; any other value is the string resource of the message shown.
                int errorId = InputValidator.validatePasswordChange(currentPassword, newPassword, confirmPasswordField.getText().toString());
                if (errorId != 0) {
                    AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), getString(errorId), activityContext);
                } else {
                    changePassword();
                }
            }
        }
    };

    /**
     * Sends ChangePassword for the signed-in user with the current and the new password. The
     * operation is not named elsewhere in the app; the mobile API replacement in stubs/ serves the
     * same.
     */
    private void changePassword() {
        // Both the reply handler and the error listener dismiss this dialog.
        progressDialog.show();
        String input = "<userdetails xsi:type=\"urn:ChangePasswordInput\">" +
                "<x_username xsi:type=\"xsd:string\">" + sessionManager.escapeXml(sessionManager.userName) + "</x_username>" +
                "<x_old_password xsi:type=\"xsd:string\">" + sessionManager.escapeXml(currentPassword) + "</x_old_password>" +
                "<x_new_password xsi:type=\"xsd:string\">" + sessionManager.escapeXml(newPassword) + "</x_new_password>" +
                BOLTApplication.getInstance().deviceXml + "</userdetails>";
        new SoapRequest("ChangePassword", true, input, response -> {
            AppUtils.logInfo("---ChangePassword Response---");
            // Paired with resumeSession on the early exit for a null document and at the normal
            // end.
            suspendSession();
            progressDialog.dismiss();
            sessionManager.responseDocument = XmlParser.parseXml(response);
            // A reply that does not parse is treated like a lost connection, and the handler
            // returns early.
            if (sessionManager.responseDocument == null) {
                if (!isDestroyed()) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), activityContext);
                }
                resumeSession();
                return;
            }
            NodeList sessionHeaders = sessionManager.responseDocument.getElementsByTagName("SessionHeader");
            for (int i = 0; i < sessionHeaders.getLength(); i++) {
                sessionManager.parseSessionHeader((Element) sessionHeaders.item(i));
            }
            NodeList returns = sessionManager.responseDocument.getElementsByTagName("return");
            // Every return element is read in turn, so when there are several the last one
            // decides.
            for (int i = 0; i < returns.getLength(); i++) {
                Element element = (Element) returns.item(i);
                responseCode = XmlParser.getChildText(element, "x_response");
                errorMessage = XmlParser.getChildText(element, "x_error_longmessage");
                errorCode = XmlParser.getChildText(element, "x_error_code");
            }
            if ("1".equals(responseCode)) {
                // On code "1" the session keeps the new password, so later reads of
                // sessionManager.password see it.
                sessionManager.password = newPassword;
                startActivity(new Intent(PasswordChangeRequired.this, PasswordChangeSuccess.class));
                finish();
            } else if ("1000".equals(errorCode)) {
                sessionManager.flagged = true;
                sessionManager.sessionState = 1;
                sessionManager.logout(activityContext);
            } else if (!isDestroyed()) {
                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, activityContext);
            }
            resumeSession();
        }, error -> {
            // A null error shows no alert, but the progress dialog is still dismissed.
            if (error != null && !isDestroyed()) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), activityContext);
            }
            progressDialog.dismiss();
        }).send();
    }

    public void initViews() {
        activityContext = this;
        currentPasswordField = findViewById(R.id.et_current_password);
        newPasswordField = findViewById(R.id.et_new_password);
        confirmPasswordField = findViewById(R.id.et_confirm_password);
        cancelButton = findViewById(R.id.btn_cancel);
        submitButton = findViewById(R.id.btn_submit);
    }

    public void bindListeners() {
        cancelButton.setOnClickListener(buttonClickListener);
        submitButton.setOnClickListener(buttonClickListener);
    }

    /**
     * Not calling super is what keeps Back from leaving this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change_required);
        sessionManager = SessionManager.getInstance();
        initViews();
        bindListeners();
    }
}
