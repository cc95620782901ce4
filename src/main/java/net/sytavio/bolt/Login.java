/*
 * Signs the user in and loads their accounts before opening the main menu. A Login tap, or a
 * recognised fingerprint that fills the form and taps for the user, runs validation and the
 * network check, then signIn. signIn posts through post, and its handler reads the reply through
 * readReply; on success it chains to requestUserCards, which opens NavigationMenu. Every step
 * shares the SessionManager singleton: credentials, the parsed reply document, session headers and
 * the account list are left there for later screens. onCreate must run initViews before
 * bindListeners and before the preference reads, because both use the views and activityContext
 * that initViews sets.
 */
package net.sytavio.bolt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.account.IndexedRecord;
import net.sytavio.bolt.account.NoticeExtras;
import net.sytavio.bolt.cache.CachePrefs;
import net.sytavio.bolt.deviceregistration.DeviceRegister1A;
import net.sytavio.bolt.fingerprint.FingerprintListener;
import net.sytavio.bolt.fingerprint.dialog.FingerprintDialogBuilder;
import net.sytavio.bolt.listeners.SwipeTouchListener;
import net.sytavio.bolt.services.InputValidator;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.SoapRequest;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.userregistration.UserRegister1;
import net.sytavio.bolt.util.AppConfig;
import net.sytavio.bolt.util.AppUtils;
import net.sytavio.bolt.util.BiometricUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Sign-in screen. Opened with the boolean extras appLaunch (from launch or the greeter) and
 * logoutValue (after the server ended the session). With fingerprint sign-in on and the
 * credentials saved, it offers the fingerprint prompt first.
 */
public class Login extends SessionBaseActivity implements FingerprintListener {

    /**
     * Reply code of urn:Login for a device that is not registered for the user. The code is not
     * named elsewhere in the app; the mobile API replacement in stubs/ answers the same.
     */
    private static final String DEVICE_NOT_REGISTERED = "4010";

    /**
     * Set to this activity in initViews and passed to every dialog and preference call; it is null
     * until initViews runs, which is why onCreate calls initViews before the remember-me check.
     */
    private Context activityContext;
    /**
     * Process-wide singleton taken in onCreate; sign-in copies the credentials, remember-me flag,
     * parsed reply and account list into it for the screens opened next.
     */
    private SessionManager sessionManager;
    private EditText usernameField, passwordField;
    private Button loginButton;
    private TextView logoutMessage, registerLink, forgotPasswordLink, forgotUsernameLink, quickBalanceView;
    /**
     * Captured from the form on each Login press and read again by signIn and by both reply
     * handlers, so a second press before a reply arrives replaces them.
     */
    private String username, password;

    private final View.OnClickListener clickListener = view -> {
        if (view.getId() == R.id.btn_login) {
            // Only the username is trimmed; the password is sent exactly as typed, surrounding
            // spaces included.
            username = usernameField.getText().toString().trim();
            password = passwordField.getText().toString();
            // Validation runs before the network check, so an invalid form reports its field error
            // even when offline; 0 means valid and any other value is the string resource shown.
            int errorId = InputValidator.validateUsernameAndPassword(username, password, usernameField, passwordField);
            if (errorId != 0) {
                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), getString(errorId), activityContext);
            } else if (!AppUtils.isNetworkAvailable(activityContext)) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), activityContext);
            } else {
                // signIn reads the username and password captured just above.
                signIn();
            }
        } else if (view.getId() == R.id.tv_register) {
            startActivity(new Intent(Login.this, UserRegister1.class));
        } else if (view.getId() == R.id.tv_forgot_password) {
            startActivity(new Intent(Login.this, PasswordReset1.class));
        } else if (view.getId() == R.id.tv_forgot_username) {
            startActivity(new Intent(Login.this, UsernameRecovery1.class));
        }
    };

    /**
     * Posts an operation to the mobile API, with a progress dialog while it runs.
     */
    private void post(String operation, boolean withSession, String input, Response.Listener<String> listener) {
        // Shown here and dismissed either by readReply on a reply or by the error listener below,
        // so every request ends with the dialog closed.
        progressDialog.show();
        new SoapRequest(operation, withSession, input, listener, error -> {
            progressDialog.dismiss();
            // The error can arrive after the activity is gone; the dialog is then skipped,
            // although the progress dialog is still dismissed.
            if (!isDestroyed()) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), activityContext);
            }
        }).send();
    }

    /**
     * Parses a reply, stores its session id and returns its first return element, or null.
     */
    private Element readReply(String response) {
        // Every reply handler calls this first; suspendSession here pairs with the resumeSession
        // call that ends each handler on every branch, including a null reply.
        suspendSession();
        progressDialog.dismiss();
        Document document = XmlParser.parseXml(response);
        // The document, or null, is kept on the session manager; requestUserCards reads x_details
        // from it right after this returns.
        sessionManager.responseDocument = document;
        if (document == null) {
            return null;
        }
        // Each SessionHeader in the reply is handed to the session manager in document order, so a
        // reply with two headers applies both.
        NodeList headers = document.getElementsByTagName("SessionHeader");
        for (int i = 0; i < headers.getLength(); i++) {
            sessionManager.parseSessionHeader((Element) headers.item(i));
        }
        NodeList returns = document.getElementsByTagName("return");
        // Only the first return element is used; a reply without one yields null, which both
        // callers treat like a failed connection.
        return returns.getLength() > 0 ? (Element) returns.item(0) : null;
    }

    /**
     * Sends urn:Login. The operation and its x_password field are not named elsewhere in the app;
     * the mobile API replacement in stubs/ serves the same.
     */
    private void signIn() {
        // Username and password are escaped before going into the XML; the version string and the
        // application's device XML are inserted as they are.
        String input = "<userdetails xsi:type=\"urn:LoginInput\">" +
                "<x_username xsi:type=\"xsd:string\">" + sessionManager.escapeXml(username) + "</x_username>" +
                "<x_password xsi:type=\"xsd:string\">" + sessionManager.escapeXml(password) + "</x_password>" +
                "<x_application_version xsi:type=\"xsd:string\">" + getString(R.string.versionNumber) + "</x_application_version>" +
                BOLTApplication.getInstance().deviceXml +
                "</userdetails>";
        // The session flag is false here and true for GetUserCardsAndACHAccounts, which is sent
        // only after this reply reports success.
        post("Login", false, input, response -> {
            Element reply = readReply(response);
            if (reply == null) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), activityContext);
            } else {
                String responseCode = XmlParser.getChildText(reply, "x_response");
                String errorCode = XmlParser.getChildText(reply, "x_error_code");
                String errorMessage = XmlParser.getChildText(reply, "x_error_longmessage");
                // Credentials and the remember-me flag are stored for every reply that parses,
                // successful or not.
                sessionManager.userName = username;
                sessionManager.password = password;
                // Stored as the string "1" or "0", taken from the cached remember-me setting.
                sessionManager.rememberMeFlag = CachePrefs.isRememberMeEnabled(activityContext) ? "1" : "0";
                // Response code "1" is checked before any error code; on success the card list is
                // requested before any screen opens.
                if ("1".equals(responseCode)) {
                    sessionManager.eligible = false;
                    sessionManager.flagged = false;
                    requestUserCards();
                } else if ("4021".equals(errorCode)) {
                    // For code 4021, both the cached fingerprint and quick balance settings are
                    // set to "0" before the password change screen opens.
                    CachePrefs.saveFingerprint("0", activityContext);
                    CachePrefs.saveQuickBalance("0", activityContext);
                    startActivity(new Intent(Login.this, PasswordChangeRequired.class));
                } else if (DEVICE_NOT_REGISTERED.equals(errorCode)) {
                    startActivity(new Intent(Login.this, DeviceRegister1A.class));
                } else if ("4002".equals(errorCode) && errorMessage.contains("|")) {
                    sessionManager.showAppLinkDialog(getString(R.string.dialog_title_alert), errorMessage, activityContext);
                } else {
                    AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, activityContext);
                }
            }
            // Runs after every branch to balance the suspendSession call in readReply.
            resumeSession();
        });
    }

    /**
     * Loads the user's cards and ACH accounts, then opens the main menu; a user without a card
     * is taken to add one.
     */
    private void requestUserCards() {
        // Only the username and the extended device XML are sent; the password is not part of this
        // request.
        String input = "<achaccountdetails xsi:type=\"urn:GetUserCardsAndACHAccountsInput\">" +
                "<x_username xsi:type=\"xsd:string\">" + sessionManager.escapeXml(username) + "</x_username>" +
                BOLTApplication.getInstance().deviceExtendedXml +
                "</achaccountdetails>";
        post("GetUserCardsAndACHAccounts", true, input, response -> {
            Element reply = readReply(response);
            if (reply == null) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), activityContext);
            } else if ("1".equals(XmlParser.getChildText(reply, "x_response"))) {
                // true: the sign-in's list sets transactionSuccess (lastCardTransactionSuccess).
                sessionManager.parseDetails(sessionManager.responseDocument.getElementsByTagName("x_details"), true);
                sessionManager.loading = true;
                Intent navigationIntent = new Intent(Login.this, NavigationMenu.class);
                boolean hasCard = false;
                // hasCard becomes true if any parsed record is a NoticeExtras; a list with none,
                // including an empty list, leaves it false and NavigationMenu receives the action
                // "addcard".
                for (IndexedRecord record : sessionManager.accountList) {
                    hasCard |= record instanceof NoticeExtras;
                }
                if (!hasCard) {
                    navigationIntent.putExtra("net.sytavio.bolt.action", "addcard");
                }
                startActivity(navigationIntent);
            } else if ("1000".equals(XmlParser.getChildText(reply, "x_error_code"))) {
                // Error code 1000 flags the session, sets state 1 and logs out through the session
                // manager instead of showing the message.
                sessionManager.flagged = true;
                sessionManager.sessionState = 1;
                sessionManager.logout(activityContext);
            } else {
                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), XmlParser.getChildText(reply, "x_error_longmessage"), activityContext);
            }
            resumeSession();
        });
    }

    public void initViews() {
        activityContext = this;
        usernameField = findViewById(R.id.et_username);
        passwordField = findViewById(R.id.et_password);
        loginButton = findViewById(R.id.btn_login);
        logoutMessage = findViewById(R.id.tv_logout_message);
        registerLink = findViewById(R.id.tv_register);
        forgotPasswordLink = findViewById(R.id.tv_forgot_password);
        forgotUsernameLink = findViewById(R.id.tv_forgot_username);
        quickBalanceView = findViewById(R.id.tv_quick_balance);
    }

    /**
     * Needs initViews to have run; every view used here is null until then.
     */
    public void bindListeners() {
        loginButton.setOnClickListener(clickListener);
        registerLink.setOnClickListener(clickListener);
        forgotPasswordLink.setOnClickListener(clickListener);
        forgotUsernameLink.setOnClickListener(clickListener);
        // Swiping up opens the quick balance for the saved username; QuickBalance itself says
        // when the feature is off.
        quickBalanceView.setOnTouchListener(new SwipeTouchListener(this) {
            @Override
            public void onSwipeUp() {
                // The username comes from the saved preferences, not the form, so a swipe uses the
                // stored account even when another name is typed.
                sessionManager.userName = AppConfig.loginPrefs.getString("BOLT$_USERNAME", "");
                startActivity(new Intent(Login.this, QuickBalance.class));
            }

            // Downward swipes are ignored.
            @Override
            public void onSwipeDown() {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        sessionManager = SessionManager.getInstance();
        // Back on Login the user is signed out: the screens opened from here work again.
        sessionManager.eligible = false;
        // Assigned before initViews and the preference reads below; the swipe handler and
        // onSucceeded later read this same static field.
        AppConfig.loginPrefs = getSharedPreferences("BOLT$_USER_DATA", Context.MODE_PRIVATE);
        initViews();
        bindListeners();
        // The logout notice shows only when logoutValue is true; a missing extra hides it.
        logoutMessage.setVisibility(getIntent().getBooleanExtra("logoutValue", false) ? View.VISIBLE : View.GONE);
        if (CachePrefs.isRememberMeEnabled(activityContext)) {
            // With remember-me on, only the username is prefilled; the password field stays empty.
            usernameField.setText(AppConfig.loginPrefs.getString("BOLT$_USERNAME", ""));
        }
        // The prompt appears only with the fingerprint flag "1", a saved password, an enrolled
        // fingerprint and detected hardware; the && order means the biometric checks run only
        // after both preference checks pass.
        if ("1".equals(AppConfig.loginPrefs.getString("BOLT$_FINGERPRINT", "")) && !AppConfig.loginPrefs.getString("BOLT$_PASSWORD", "").isEmpty()
                && BiometricUtils.hasEnrolledFingerprints(this) && BiometricUtils.isFingerprintHardwareDetected(this)) {
            FingerprintDialogBuilder builder = new FingerprintDialogBuilder(this);
            builder.setTitle(getString(R.string.info_fingerprint));
            builder.setSubtitle(getString(R.string.fingerprint_login_desc));
            builder.setDescription(getString(R.string.fingerprint_signin_description));
            builder.setNegativeButtonText(getString(R.string.btn_cancel));
            // This activity is the listener, so the result arrives in onSucceeded or one of the
            // empty callbacks below.
            builder.build().authenticate(this);
        }
    }

    /**
     * A recognised finger signs in with the saved credentials through the same checks and
     * request as the form.
     */
    @Override
    public void onSucceeded() {
        // Both fields are overwritten from the preferences, so the click below validates and sends
        // the saved values rather than anything typed.
        usernameField.setText(AppConfig.loginPrefs.getString("BOLT$_USERNAME", ""));
        passwordField.setText(AppConfig.loginPrefs.getString("BOLT$_PASSWORD", ""));
        // performClick goes through clickListener with the login button's id, reaching the same
        // validation, network check and signIn as a tap.
        loginButton.performClick();
    }

    // Cancel, a failed touch or an error leaves the form to the user.
    @Override
    public void onCancelled() {
    }

    @Override
    public void onError(int errorCode, CharSequence errorString) {
    }

    @Override
    public void onHelp(int helpCode, CharSequence helpString) {
    }

    @Override
    public void onRetry() {
    }

    @Override
    public void onTimeout() {
    }

    @Override
    public void onFailed() {
    }

    @Override
    public void onLockout() {
    }

    @Override
    public void onStatus(String status) {
    }

    @Override
    public void onReset() {
    }
}
