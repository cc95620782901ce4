/*
 * Starts username recovery from an e-mail address. Submit captures the trimmed address, computes
 * the validation result, then checks the network before acting on that result. When both pass,
 * sendUsername sends the request without a session and handles each return element of the reply in
 * turn. The SessionManager singleton only holds the parsed reply document. initViews must run
 * before bindListeners, which uses the buttons it finds.
 */
package net.sytavio.bolt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.services.InputValidator;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.SoapRequest;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * First username recovery step. It asks for the e-mail address on file and asks the bank to send
 * the username there. Success opens UsernameRecovery2, and Cancel returns to Login. Back is ignored.
 */
public class UsernameRecovery1 extends SessionBaseActivity implements Screen {
    SessionManager sessionManager = null;
    private Context activityContext;
    private EditText emailField;
    private Button cancelButton, submitButton;
    /**
     * Trimmed address captured on each Submit press and read by sendUsername.
     */
    private String email;
    private final View.OnClickListener buttonClickListener = v -> {
        hideKeyboard(v);
        if (v.getId() == R.id.btn_cancel) {
            Intent intent = new Intent(UsernameRecovery1.this, Login.class);
            // CLEAR_TOP clears the activities above an existing Login in the task, and finish also
            // removes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("appLaunch", false);
            startActivity(intent);
            finish();
        } else if (v.getId() == R.id.btn_submit) {
            email = emailField.getText().toString().trim();
            // 0 means valid. Any other value is a string resource id for the message shown.
            int errorId = InputValidator.validateRequiredEmail(email);
            // The network check decides first, so an offline user gets the connection alert even
            // when the address is invalid.
            if (!AppUtils.isNetworkAvailable(activityContext)) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), activityContext);
            } else if (errorId != 0) {
                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), getString(errorId), activityContext);
            } else {
                sendUsername();
            }
        }
    };

    /**
     * Sends SendUsername with the address. The app's code names no operation for this; the
     * operation and its x_email_address field are chosen here, and the mobile API replacement in
     * stubs/ serves the same. Code "1" opens UsernameRecovery2, any other shows the long message.
     */
    private void sendUsername() {
        // Dismissed by both the reply handler and the error listener.
        progressDialog.show();
        // The address is encoded with TextUtils.htmlEncode rather than the session's escapeXml;
        // the request carries no username.
        String input = "<userdetails xsi:type=\"urn:SendUsernameInput\">" +
                "<x_email_address xsi:type=\"xsd:string\">" + TextUtils.htmlEncode(email) + "</x_email_address>" +
                "<x_application_version xsi:type=\"xsd:string\">" + getString(R.string.versionNumber) + "</x_application_version>" +
                BOLTApplication.getInstance().deviceXml +
                "</userdetails>";
        // Sent with the session flag false, as the user is not signed in here.
        new SoapRequest("SendUsername", false, input, response -> {
            AppUtils.logInfo("---SendUsername Response---" + response);
            progressDialog.dismiss();
            sessionManager.responseDocument = XmlParser.parseXml(response);
            NodeList returns = sessionManager.responseDocument.getElementsByTagName("return");
            for (int i = 0; i < returns.getLength(); i++) {
                Element element = (Element) returns.item(i);
                // The branch is chosen per return element; for code "1" UsernameRecovery2 opens
                // while this screen stays beneath it.
                if ("1".equals(XmlParser.getChildText(element, "x_response"))) {
                    startActivity(new Intent(UsernameRecovery1.this, UsernameRecovery2.class));
                } else if (!isDestroyed()) {
                    AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), XmlParser.getChildText(element, "x_error_longmessage"), activityContext);
                }
            }
            resumeSession();
        }, error -> {
            progressDialog.dismiss();
            // The alert is skipped if the activity was destroyed while the request was running.
            if (!isDestroyed()) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), activityContext);
            }
        }).send();
    }

    public void initViews() {
        activityContext = this;
        emailField = findViewById(R.id.et_email);
        cancelButton = findViewById(R.id.btn_cancel);
        submitButton = findViewById(R.id.btn_submit);
    }

    public void bindListeners() {
        cancelButton.setOnClickListener(buttonClickListener);
        submitButton.setOnClickListener(buttonClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_username_recovery_1);
        // Taken before any request; the reply handler stores its parsed document here.
        sessionManager = SessionManager.getInstance();
        initViews();
        bindListeners();
    }
}
