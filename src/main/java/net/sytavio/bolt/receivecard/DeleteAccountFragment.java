/*
 * Two dialogs frame one SOAP call. A two-button confirmation's OK sends DeleteUserAccount, and on
 * success a one-button notice's OK wipes local data and starts Login. showDialog builds both, and
 * its confirm flag picks the layout and the OK action. Like the password screen, the reply handler
 * stores session headers in SessionManager and then branches on x_response and x_error_code.
 */
package net.sytavio.bolt.receivecard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.Login;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.cache.CachePrefs;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.SoapRequest;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Deletes the signed-in user's account from the user settings. The user confirms in a dialog;
 * DeleteUserAccount then removes the user, and the app clears its saved data and returns to
 * Login. Cancel returns to SettingsFragment.
 */
public class DeleteAccountFragment extends SessionFragment {
    /**
     * The singleton, set in onCreateView; deleteAccount reads the user name from it, and the
     * notice's OK clears its session.
     */
    private SessionManager sessionManager = null;

    /**
     * The context is set only through this factory, like the other settings screens.
     */
    public static DeleteAccountFragment newInstance(Context context) {
        DeleteAccountFragment fragment = new DeleteAccountFragment();
        fragment.context = context;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_delete_account, container, false);
        sessionManager = SessionManager.getInstance();
        Button deleteButton = view.findViewById(R.id.btn_delete);
        Button cancelButton = view.findViewById(R.id.btn_cancel);
        deleteButton.setOnClickListener(v -> {
            // Only opens the confirmation; nothing is sent until its OK is tapped.
            showDialog(getString(R.string.settings_delete_account), getString(R.string.settings_delete_confirm), true);
        });
        cancelButton.setOnClickListener(v -> {
            // A plain replace with no back stack entry, so Back from settings does not come back
            // here.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, SettingsFragment.newInstance(context));
            transaction.commit();
        });
        return view;
    }

    /**
     * A dialog that cannot be cancelled. As the confirmation, its OK sends the delete request and
     * Cancel closes it; after the deletion, its OK clears the saved data and opens Login.
     */
    private void showDialog(String title, String message, final boolean confirm) {
        // confirm picks the two-button layout; both layouts are used with tv_title, tv_description
        // and btn_ok, which the lines below look up.
        View view = LayoutInflater.from(context).inflate(confirm ? R.layout.dialog_simple_alert_confirm : R.layout.dialog_simple_alert, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();
        // Back and taps outside cannot close it, so after the deletion the notice can only be left
        // through OK and its cleanup.
        dialog.setCancelable(false);
        ((TextView) view.findViewById(R.id.tv_title)).setText(title);
        ((TextView) view.findViewById(R.id.tv_description)).setText(message);
        if (confirm) {
            // Cancel is wired only for the confirmation; it just closes the dialog and sends
            // nothing.
            view.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        }
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            // Dismissed before either action, so the dialog is gone when the progress dialog or
            // Login appears.
            dialog.dismiss();
            if (confirm) {
                deleteAccount();
            } else {
                // Saved preferences and the in-memory session are both cleared before Login
                // starts.
                CachePrefs.clearAll(context);
                sessionManager.clearSession();
                Intent intent = new Intent(context, Login.class);
                // CLEAR_TOP drops activities above an existing Login instance, and finish() closes
                // this fragment's activity as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("appLaunch", false);
                startActivity(intent);
                getActivity().finish();
            }
        });
        dialog.show();
    }

    /**
     * Sends DeleteUserAccount with the user name. "1" shows the deletion message;
     * code 1000 ends the session; any other failure shows the server's message.
     */
    private void deleteAccount() {
        progressDialog.show();
        // Only the escaped user name and the device XML are sent; this screen asks for no
        // password.
        String input = "<userdetails xsi:type=\"urn:DeleteUserAccountInput\"><x_username xsi:type=\"xsd:string\">" + sessionManager.escapeXml(sessionManager.userName) + "</x_username>" + BOLTApplication.getInstance().deviceXml + "</userdetails>";
        // true puts the session id in the header, so the request relies on the user still being
        // signed in.
        new SoapRequest("DeleteUserAccount", true, input, response -> {
            suspendSession();
            AppUtils.logInfo("---DeleteUserAccount Response---");
            progressDialog.dismiss();
            sessionManager.responseDocument = XmlParser.parseXml(response);
            NodeList sessionHeaderNodeList = sessionManager.responseDocument.getElementsByTagName("SessionHeader");
            for (int s = 0; s < sessionHeaderNodeList.getLength(); s++) {
                sessionManager.parseSessionHeader((Element) sessionHeaderNodeList.item(s));
            }
            Element element = (Element) sessionManager.responseDocument.getElementsByTagName("return").item(0);
            String responseCode = XmlParser.getChildText(element, "x_response");
            String errorCode = XmlParser.getChildText(element, "x_error_code");
            if (responseCode.equalsIgnoreCase("1")) {
                // Success clears nothing yet, since the notice's OK does that; resumeSession still
                // runs right after the notice is shown.
                showDialog(getString(R.string.settings_delete_account), getString(R.string.settings_account_deleted), false);
            } else if (errorCode.equalsIgnoreCase("1000")) {
                // Same handling as the other signed-in calls: the flag and state are set first,
                // then logout.
                sessionManager.flagged = true;
                sessionManager.sessionState = 1;
                sessionManager.logout(context);
            } else if (isAdded()) {
                // Skipped once the fragment is detached, because getString needs an attached
                // fragment.
                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), XmlParser.getChildText(element, "x_error_longmessage"), context);
            }
            resumeSession();
        }, error -> {
            // Only a non-null error on an attached fragment gets the alert; dismissal always
            // happens.
            if (error != null && isAdded())
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            progressDialog.dismiss();
        }).send();
    }
}
