/*
 * Settings form whose submit runs local validation, then a connectivity check, then one
 * ChangePassword SOAP call, so only a valid submit made while online reaches the server. The reply
 * handler first stores the parsed document and any session headers in the shared SessionManager,
 * then branches on the result. It wraps that work in suspendSession and resumeSession from
 * SessionFragment.
 */
package net.sytavio.bolt.receivecard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.services.InputValidator;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.SoapRequest;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Changes the signed-in user's password from the user settings. The current, new and confirmed
 * passwords are checked with InputValidator.validatePasswordChange, then sent as ChangePassword
 * (the operation the password-change screen after sign-in uses). Success and Cancel return to
 * SettingsFragment.
 */
public class ChangePasswordFragment extends SessionFragment {
    private EditText currentPasswordField, newPasswordField, confirmPasswordField;
    /**
     * Set to the singleton in onCreateView; this screen reads userName from it and writes
     * password, responseDocument and the session flags back into it.
     */
    private SessionManager sessionManager = null;

    /**
     * The context is set only through this factory, like the other settings screens.
     */
    public static ChangePasswordFragment newInstance(Context context) {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        fragment.context = context;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        sessionManager = SessionManager.getInstance();
        currentPasswordField = view.findViewById(R.id.et_current_password);
        newPasswordField = view.findViewById(R.id.et_new_password);
        confirmPasswordField = view.findViewById(R.id.et_confirm_password);
        Button submitButton = view.findViewById(R.id.btn_submit);
        Button cancelButton = view.findViewById(R.id.btn_cancel);
        // The keyboard is hidden before submit, so any alert that follows opens over the form
        // alone.
        submitButton.setOnClickListener(v -> {
            hideKeyboard(v);
            submit();
        });
        cancelButton.setOnClickListener(v -> showSettings());
        return view;
    }

    /**
     * Validates the three fields; the first failing rule is shown and nothing is sent.
     */
    private void submit() {
        String currentPassword = currentPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        // The confirmation goes straight into the call because only validation needs it; a
        // non-zero result is the string resource id of the first failed rule and goes directly to
        // getString.
        int message = InputValidator.validatePasswordChange(currentPassword, newPassword, confirmPasswordField.getText().toString());
        if (message != 0) {
            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), getString(message), context);
        } else if (!AppUtils.isNetworkAvailable(context)) {
            AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
        } else {
            changePassword(currentPassword, newPassword);
        }
    }

    private void showSettings() {
        // No addToBackStack call, so Back from the settings screen does not return to this form.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, SettingsFragment.newInstance(context));
        transaction.commit();
    }

    /**
     * Sends ChangePassword. "1" shows the success message and returns to the settings; code 1000
     * ends the session; any other failure shows the server's message.
     */
    private void changePassword(final String currentPassword, final String newPassword) {
        // Shown before the request is built; the reply handler dismisses it first, and the error
        // handler dismisses it last.
        progressDialog.show();
        // The user name and both passwords go through escapeXml before concatenation, so a '<' or
        // '&' in a password stays text; deviceXml is appended as ready-made XML.
        String input = "<userdetails xsi:type=\"urn:ChangePasswordInput\"><x_username xsi:type=\"xsd:string\">" + sessionManager.escapeXml(sessionManager.userName) + "</x_username><x_old_password xsi:type=\"xsd:string\">" + sessionManager.escapeXml(currentPassword) + "</x_old_password><x_new_password xsi:type=\"xsd:string\">" + sessionManager.escapeXml(newPassword) + "</x_new_password>" + BOLTApplication.getInstance().deviceXml + "</userdetails>";
        // true puts the current session id in the envelope header; the lambdas run later on the
        // main thread, possibly after this fragment has left the screen.
        new SoapRequest("ChangePassword", true, input, response -> {
            suspendSession();
            AppUtils.logInfo("---ChangePassword Response---");
            progressDialog.dismiss();
            sessionManager.responseDocument = XmlParser.parseXml(response);
            NodeList sessionHeaderNodeList = sessionManager.responseDocument.getElementsByTagName("SessionHeader");
            // Every SessionHeader in the reply is applied before the result is examined, on
            // success and failure alike.
            for (int s = 0; s < sessionHeaderNodeList.getLength(); s++) {
                sessionManager.parseSessionHeader((Element) sessionHeaderNodeList.item(s));
            }
            // Only the first return element is read, and both codes are compared as text, ignoring
            // case.
            Element element = (Element) sessionManager.responseDocument.getElementsByTagName("return").item(0);
            String responseCode = XmlParser.getChildText(element, "x_response");
            String errorCode = XmlParser.getChildText(element, "x_error_code");
            if (responseCode.equalsIgnoreCase("1")) {
                // The cached password changes only after the server accepts the change.
                sessionManager.password = newPassword;
                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), getString(R.string.settings_password_changed), context);
                showSettings();
            } else if (errorCode.equalsIgnoreCase("1000")) {
                // Both flags are set before logout is called, so logout sees them.
                sessionManager.flagged = true;
                sessionManager.sessionState = 1;
                sessionManager.logout(context);
            } else if (isAdded()) {
                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), XmlParser.getChildText(element, "x_error_longmessage"), context);
            }
            // Runs on every branch, including after logout and after the replace to settings.
            resumeSession();
        }, error -> {
            // A null error shows no alert, but the progress dialog is dismissed either way.
            if (error != null && isAdded())
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            progressDialog.dismiss();
        }).send();
    }
}
