/*
 * Shows terms text taken from the SessionManager singleton and, when the done button is tapped,
 * replaces the content frame with either an OTP confirmation screen or a card action screen.
 * onCreateView inflates the layout and copies the card details from the argument bundle into
 * fields. It then calls bindViews to fill the text and find the button, and setDoneClickListener
 * to attach the handler. The handler later reads those fields back and forwards them under the
 * same keys. The context given to newInstance is handed on to whichever fragment comes next.
 */
package net.sytavio.bolt.alerts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.Objects;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.services.SessionManager;

/**
 * Shows the Terms and Conditions text.
 * <p/>
 * ** Layout : fragment_terms_conditions1.xml
 */

public class TermsFragment extends SessionFragment {
    /**
     * Read from getArguments in onCreateView and read again in the click handler, where it decides
     * the next screen.
     */
    Bundle fragmentArgs;
    /**
     * Assigned in onCreateView before bindViews reads termsText from it, so bindViews must not run
     * earlier.
     */
    SessionManager termsProvider = null;
    /**
     * Set only through newInstance and passed unchanged to the next fragment's newInstance.
     */
    private Context context5;
    private Button doneButton;
    /**
     * Copied from the arguments in onCreateView and written back under the same keys into the next
     * fragment's bundle; a key missing from the arguments stays null and is forwarded as null.
     */
    private String aggregatorId, cardNumber, cardExpiration, availableBalance,
            ledgerBalance, blockStatus, accountName, p2p, mobileEnrollmentCode, passFrom;

    /**
     * Creates the fragment with no argument bundle; callers attach arguments separately if the
     * card details should appear.
     */
    public static TermsFragment newInstance(final Context context) {
        final TermsFragment fragment = new TermsFragment();
        fragment.context5 = context;
        return fragment;
    }

    private void bindViews(final View view) {
        final TextView tvTermsConditions = (TextView) view
                .findViewById(R.id.tv_terms);
        // When termsText is null, the text view keeps whatever text the layout gives it.
        final String termsText = termsProvider.termsText;
        if (termsText != null) {
            tvTermsConditions.setText(termsText);
        }
        doneButton = (Button) view.findViewById(R.id.btn_done);
    }

    /**
     * Must run after bindViews, which assigns doneButton.
     */
    private void setDoneClickListener() {
        doneButton.setOnClickListener(doneClickListener);
    }

    /**
     * The handler reads the fields filled in onCreateView at the time of the click, not when the
     * listener is created.
     */
    private final View.OnClickListener doneClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // The id check keeps the navigation tied to the done button even if the listener is
            // attached elsewhere.
            if (v.getId() == R.id.btn_done) {
                //Done button
                final Bundle bundle = new Bundle();
                bundle.putString("AggregatorId", aggregatorId);
                bundle.putString("CardNumber", cardNumber);
                bundle.putString("AccountName", accountName);
                bundle.putString("CardExpiration", cardExpiration);
                bundle.putString("AvailableBalance", availableBalance);
                bundle.putString("LedgerBalance", ledgerBalance);
                bundle.putString("BlockStatus", blockStatus);
                bundle.putString("P2P", p2p);
                bundle.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                bundle.putString("PassFrom", passFrom);

                fragmentArgs = getArguments();
                Fragment fragment = null;
                // Only a "PassFrom1" value of "MobileOTPConfirm" leads to the OTP screen; missing
                // arguments, a missing key or any other value lead to CardActionFragment. This key
                // is separate from "PassFrom", which is forwarded.
                if (fragmentArgs != null && fragmentArgs.getString("PassFrom1") != null && Objects.equals(fragmentArgs.getString("PassFrom1"), "MobileOTPConfirm")) {
                    fragment = MobileOtpConfirmFragment.newInstance(context5);
                } else {
                    fragment = CardActionFragment.newInstance(context5);
                }
                // Both targets get the same bundle, built from the fields rather than from the
                // current arguments.
                fragment.setArguments(bundle);
                final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                // replace swaps this fragment out of content_frame, and the transaction is not
                // added to the back stack.
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.commit();
            }
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_terms_conditions1, container,
                false);

        // Must run before bindViews, which dereferences termsProvider.
        termsProvider = SessionManager.getInstance();
        fragmentArgs = getArguments();
        if (fragmentArgs != null) {
            aggregatorId = fragmentArgs.getString("AggregatorId");
            cardNumber = fragmentArgs.getString("CardNumber");
            accountName = fragmentArgs.getString("AccountName");
            cardExpiration = fragmentArgs.getString("CardExpiration");
            availableBalance = fragmentArgs.getString("AvailableBalance");
            ledgerBalance = fragmentArgs.getString("LedgerBalance");
            blockStatus = fragmentArgs.getString("BlockStatus");
            p2p = fragmentArgs.getString("P2P");
            mobileEnrollmentCode = fragmentArgs
                    .getString("MobileEnrollmentCode");
            passFrom = fragmentArgs.getString("PassFrom");
        }

        // bindViews assigns doneButton, so it has to come before setDoneClickListener.
        bindViews(view);
        setDoneClickListener();
        return view;
    }
}
