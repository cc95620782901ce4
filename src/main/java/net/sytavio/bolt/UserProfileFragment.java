/*
 * Edits the user's profile through a second step that verifies a code. Fields are filled from the
 * SessionManager singleton when the view is created. Submit checks the network, validates, copies
 * the trimmed values back into the session and calls requestVerificationCode. On the accepted
 * reply, requestVerificationCode replaces this fragment with UpdateProfileOtpFragment. Cancel
 * discards the edits and returns to a fresh CardAccountsFragment. The session object is the only
 * channel to the next fragment, so the values must be stored before the request is sent.
 */
package net.sytavio.bolt;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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
 * Shows the profile fields NavigationMenu stored from GetUserProfile and lets the user change
 * them. Submit checks the fields with InputValidator, keeps them in the session, asks the bank to
 * send a verification code (SendProfileOtp) and opens UpdateProfileOtpFragment, which sends
 * UpdateUserProfile with the session fields and that code.
 */
public class UserProfileFragment extends SessionFragment {
    private EditText firstNameInput, middleInitialInput, lastNameInput, phoneInput, addressInput,
            cityInput, stateInput, zipCodeInput, emailInput, secondaryEmailInput;
    /**
     * Taken from the last return element of each SendProfileOtp reply and kept from one reply to
     * the next.
     */
    private String responseCode, errorCode, errorMessage;

    /**
     * Set in onCreateView; the click listener and the reply handler rely on it, and they can only
     * run after the view exists.
     */
    SessionManager session = null;

    /**
     * The given context is stored on the fragment and used for every dialog, network check and
     * replacement fragment created here.
     */
    public static UserProfileFragment newInstance(Context context) {
        UserProfileFragment fragment = new UserProfileFragment();
        fragment.context = context;
        return fragment;
    }

    private final View.OnClickListener clickListener = v -> {
        hideKeyboard(v);
        if (v.getId() == R.id.btn_cancel) {
            // Pops back to and including the entry named root_fragment, then shows a fresh
            // CardAccountsFragment as a new back-stack entry; edits made here never reach the
            // session.
            CardAccountsFragment fragment = CardAccountsFragment.newInstance(context);
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if (v.getId() == R.id.btn_submit) {
            // The network is checked before validation, so an offline user sees only the
            // connection alert.
            if (!AppUtils.isNetworkAvailable(context)) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                return;
            }
            // The middle initial is not passed to the validator, so any value there is accepted;
            // the arguments follow the validator's order, with email before state and zip code.
            int validator = InputValidator.validateContactDetailsWithSecondaryEmail(text(firstNameInput),
                    text(lastNameInput), text(phoneInput), text(addressInput), text(cityInput), text(emailInput),
                    text(stateInput), text(zipCodeInput), text(secondaryEmailInput));
            if (validator != 0) {
                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), getString(validator), context);
                return;
            }
            // UpdateProfileOtpFragment sends the profile from these session fields.
            session.givenName = text(firstNameInput);
            // All ten values are stored trimmed and only after validation passes, so a rejected
            // form leaves the previous session values unchanged.
            session.middleInitial = text(middleInitialInput);
            session.familyName = text(lastNameInput);
            session.phoneNumber = text(phoneInput);
            session.addressLine = text(addressInput);
            session.city = text(cityInput);
            session.state = text(stateInput);
            session.zipCode = text(zipCodeInput);
            session.email = text(emailInput);
            session.secondaryEmail = text(secondaryEmailInput);
            // The stored values stay in the session even if this request then fails.
            requestVerificationCode();
        }
    };

    /**
     * Trims surrounding whitespace, so a field holding only spaces is validated and stored as
     * empty.
     */
    private static String text(EditText input) {
        return input.getText().toString().trim();
    }

    /**
     * Asks the bank to send the verification code that UpdateUserProfile needs. The operation
     * name SendProfileOtp is this app's choice; the stubs/ replacement uses the same.
     */
    private void requestVerificationCode() {
        // Dismissed by both the reply handler and the error listener.
        progressDialog.show();
        String input = "<userdetails xsi:type=\"urn:SendProfileOtpInput\">"
                + "<x_username xsi:type=\"xsd:string\">" + session.escapeXml(session.userName) + "</x_username>"
                + BOLTApplication.getInstance().deviceXml + "</userdetails>";
        new SoapRequest("SendProfileOtp", true, input, response -> {
            AppUtils.logInfo("---SendProfileOtp Response---" + response);
            // Paired with the resumeSession call that ends this handler.
            suspendSession();
            progressDialog.dismiss();

            session.responseDocument = XmlParser.parseXml(response);
            NodeList headers = session.responseDocument.getElementsByTagName("SessionHeader");
            for (int i = 0; i < headers.getLength(); i++) {
                session.parseSessionHeader((Element) headers.item(i));
            }
            NodeList returns = session.responseDocument.getElementsByTagName("return");
            // Each return element overwrites the fields, so when there are several the last one
            // decides.
            for (int i = 0; i < returns.getLength(); i++) {
                Element element = (Element) returns.item(i);
                responseCode = XmlParser.getChildText(element, "x_response");
                errorCode = XmlParser.getChildText(element, "x_error_code");
                errorMessage = XmlParser.getChildText(element, "x_error_longmessage");
            }
            if (!"0".equals(responseCode)) {
                if (isAdded()) {
                    // isAdded guards against a fragment detached while waiting; unlike Cancel,
                    // this replacement is not added to the back stack.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, UpdateProfileOtpFragment.newInstance(context));
                    transaction.commit();
                }
            } else if ("1000".equals(errorCode)) {
                session.flagged = true;
                session.sessionState = 1;
                session.logout(context);
            } else if (isAdded()) {
                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
            }
            resumeSession();
        }, error -> {
            // A null error shows no alert, but the progress dialog is still dismissed.
            if (error != null && isAdded()) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            }
            progressDialog.dismiss();
        }).send();
    }

    /**
     * Finds an EditText in the inflated view, fills it with the given session value and returns it
     * for the field assignment.
     */
    private EditText bind(View v, int id, String value) {
        EditText input = v.findViewById(id);
        input.setText(value);
        return input;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_profile, container, false);
        v.setBackgroundColor(Color.WHITE);
        // Fetched before the bind calls below, which read their values from it.
        session = SessionManager.getInstance();
        firstNameInput = bind(v, R.id.et_first_name, session.givenName);
        middleInitialInput = bind(v, R.id.et_middle_initial, session.middleInitial);
        lastNameInput = bind(v, R.id.et_last_name, session.familyName);
        phoneInput = bind(v, R.id.et_phone, session.phoneNumber);
        addressInput = bind(v, R.id.et_address, session.addressLine);
        cityInput = bind(v, R.id.et_city, session.city);
        stateInput = bind(v, R.id.et_state, session.state);
        zipCodeInput = bind(v, R.id.et_zipcode, session.zipCode);
        emailInput = bind(v, R.id.et_email, session.email);
        secondaryEmailInput = bind(v, R.id.et_secondary_email, session.secondaryEmail);
        Button submitButton = v.findViewById(R.id.btn_submit);
        Button cancelButton = v.findViewById(R.id.btn_cancel);
        submitButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        return v;
    }
}
