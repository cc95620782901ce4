/*
 * Activity whose onCreate reads the extras, binds the views and wires one shared click listener.
 * Submit checks the network, then validates the input, then calls registerUser. registerUser
 * builds the request from the same extras, and its reply handler uses them again to choose the
 * next activity. Request state lives in fields: the click handler sets the username and password,
 * and the reply sets the response code and message.
 */
package net.sytavio.bolt.userregistration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.AccountActivation;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.Login;
import net.sytavio.bolt.Screen;
import net.sytavio.bolt.SessionBaseActivity;
import net.sytavio.bolt.services.InputValidator;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.SoapRequest;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Last enrolment step: the user chooses a username and password. Started with the verified card
 * (extras CardNumber, ExpMonth, ExpYear and, after a PIN or plastic check, CardExpirationDate) or,
 * for a card that cannot be enrolled, with EXTRA_ACH_VERIFIED and the verified bank account
 * (account_type, account_use, routing_number, account_number). The input is checked with
 * InputValidator.validateRegistrationCredentials and sent with RegisterUser; success opens
 * UserRegisterFinal, or AccountActivation on the bank-account path, each returning to Login.
 * Cancel returns to Login. Back is ignored.
 */
public class UserRegister3 extends SessionBaseActivity implements Screen {
    /**
     * Intent key; when true, the bank-account elements replace the card elements in the request
     * and success leads to AccountActivation.
     */
    public static final String EXTRA_ACH_VERIFIED = "achVerified";

    SessionManager sessionManager = null;
    private Context context;
    private EditText usernameField, passwordField, confirmPasswordField;
    private Button cancelButton, submitButton;
    private Bundle extras;
    /**
     * userName and password are captured at submit, so edits made while the request runs don't
     * change what was sent; responseCode and errorMessage hold the latest reply's values.
     */
    private String userName, password, responseCode, errorMessage;

    /**
     * One listener for both buttons, branching on the view id.
     */
    private final View.OnClickListener clickListener = v -> {
        hideKeyboard(v);
        if (v.getId() == R.id.btn_cancel) {
            Intent intent = new Intent(UserRegister3.this, Login.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("appLaunch", false);
            startActivity(intent);
            finish();
        } else if (v.getId() == R.id.btn_submit) {
            // Only the username is trimmed; the password is sent exactly as typed.
            userName = usernameField.getText().toString().trim();
            password = passwordField.getText().toString();
            // Here the network check comes before validation, so an offline user sees that alert
            // even with invalid input.
            if (!AppUtils.isNetworkAvailable(context)) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                return;
            }
            // 0 means valid; otherwise the result is the string resource id of the message to
            // show.
            int errorId = InputValidator.validateRegistrationCredentials(userName, password, confirmPasswordField.getText().toString());
            if (errorId != 0) {
                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), getString(errorId), context);
            } else {
                registerUser();
            }
        }
    };

    /** The element for one extra, its value XML-escaped; "" when the extra is absent. */
    private String field(String tag, String extra) {
        // Example: extra routing_number "123456789" gives x_routing_number typed xsd:string with
        // that text; a missing extra contributes nothing, so the element is absent rather than
        // empty.
        String value = extras.getString(extra);
        return value == null ? "" : "<" + tag + " xsi:type=\"xsd:string\">" + sessionManager.escapeXml(value) + "</" + tag + ">";
    }

    /**
     * Sends RegisterUser with the chosen username and password and either the card and the
     * accepted terms version or the bank account. The operation is not named elsewhere in the
     * app; the mobile API replacement in stubs/ serves the same.
     */
    private void registerUser() {
        progressDialog.show();
        // On the card path, ExpYear "2027" and ExpMonth "05" give x_expiration_date 2027-05; those
        // two extras and termsVersion are inserted without escapeXml.
        String account = extras.getBoolean(EXTRA_ACH_VERIFIED)
                ? field("x_account_type", "account_type") + field("x_account_use", "account_use")
                + field("x_routing_number", "routing_number") + field("x_account_number", "account_number")
                : field("x_pan", "CardNumber") + "<x_expiration_date xsi:type=\"xsd:string\">" + extras.getString("ExpYear") + "-"
                + extras.getString("ExpMonth") + "</x_expiration_date><x_terms_version xsi:type=\"xsd:string\">"
                + sessionManager.termsVersion + "</x_terms_version>";
        String input = "<userdetails xsi:type=\"urn:RegisterUserInput\">" +
                "<x_username xsi:type=\"xsd:string\">" + sessionManager.escapeXml(userName) + "</x_username>" +
                "<x_password xsi:type=\"xsd:string\">" + sessionManager.escapeXml(password) + "</x_password>" +
                account + BOLTApplication.getInstance().deviceXml + "</userdetails>";
        // false: the user has no session yet, so the envelope gets an empty header.
        new SoapRequest("RegisterUser", false, input, response -> {
            AppUtils.logInfo("---RegisterUser Response---");
            progressDialog.dismiss();
            sessionManager.responseDocument = XmlParser.parseXml(response);
            // Every return element is read and the last one wins; with none, both fields keep
            // their previous values.
            NodeList returns = sessionManager.responseDocument.getElementsByTagName("return");
            for (int i = 0; i < returns.getLength(); i++) {
                Element element = (Element) returns.item(i);
                responseCode = XmlParser.getChildText(element, "x_response");
                errorMessage = XmlParser.getChildText(element, "x_error_longmessage");
            }
            // "1".equals is used, so a missing code falls to the error branch.
            if ("1".equals(responseCode)) {
                // The same EXTRA_ACH_VERIFIED flag that shaped the request picks the next screen,
                // and finish() takes this one off the stack.
                startActivity(new Intent(UserRegister3.this, extras.getBoolean(EXTRA_ACH_VERIFIED)
                        ? AccountActivation.class : UserRegisterFinal.class));
                finish();
            } else if (!isDestroyed()) {
                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
            }
            // Runs on both outcomes, including after finish().
            resumeSession();
        }, error -> {
            // A null error shows no alert; the progress dialog is dismissed either way.
            if (error != null && !isDestroyed()) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            }
            progressDialog.dismiss();
        }).send();
    }

    @Override
    public void bindViews() {
        // context must be set before any click, because the listener's network check and alerts
        // use it.
        context = this;
        usernameField = findViewById(R.id.et_username);
        passwordField = findViewById(R.id.et_new_password);
        confirmPasswordField = findViewById(R.id.et_confirm_password);
        cancelButton = findViewById(R.id.btn_cancel);
        submitButton = findViewById(R.id.btn_submit);
    }

    @Override
    public void setClickListeners() {
        cancelButton.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
    }

    /**
     * Empty on purpose, so the only ways out are Cancel and a successful submit.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register_3);
        sessionManager = SessionManager.getInstance();
        // An empty Bundle stands in for missing extras, so getString returns null and getBoolean
        // returns false, which selects the card path.
        extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        bindViews();
        setClickListeners();
    }
}
