/*
 * Shows the add-card terms text from the shared session and, on Done, returns to AddCardFragment.
 * The ExpMonth, ExpYear, CardNumber and PassFrom arguments are read in onCreateView and passed
 * back unchanged with Back set to true, so the earlier step receives its values again.
 */
package net.sytavio.bolt.addcard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.services.SessionManager;

public class AddCardTermsFragment extends SessionFragment {

    private String expMonth, expYear, cardNumber, passFrom;
    private Button doneButton;

    /**
     * Created with the fragment but attached only in setupListeners; it acts only on the Done
     * button.
     */
    private final OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_done) {
                final Fragment addCardFragment = AddCardFragment.newInstance(context);
                Bundle bundle = new Bundle();
                bundle.putString("CardNumber", cardNumber);
                bundle.putString("ExpMonth", expMonth);
                bundle.putString("ExpYear", expYear);
                bundle.putString("PassFrom", passFrom);
                bundle.putBoolean("Back", true);
                addCardFragment.setArguments(bundle);
                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Show the add-card step in the content frame
                ft.replace(R.id.content_frame, addCardFragment);
                ft.commit();
            }

        }
    };
    private SessionManager session = null;

    /**
     * Stores the context in the inherited field used when building the next fragment; the caller
     * sets the arguments.
     */
    public static AddCardTermsFragment newInstance(Context context) {
        AddCardTermsFragment frag = new AddCardTermsFragment();
        frag.context = context;
        return frag;

    }

    private void bindViews(View view) {
        TextView tv_terms = (TextView) view.findViewById(R.id.tv_terms);
        String terms = session.termsText;
        // If the session holds no terms text, the text view keeps the layout's own text.
        if (terms != null) {
            tv_terms.setText(terms);
        }
        doneButton = (Button) view.findViewById(R.id.btn_done);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terms_conditions1, container, false);
        // Fetched before bindViews, which reads termsText from it.
        session = SessionManager.getInstance();
        final Bundle args = getArguments();
        if (args != null) {
            expMonth = args.getString("ExpMonth");
            expYear = args.getString("ExpYear");
            cardNumber = args.getString("CardNumber");
            passFrom = args.getString("PassFrom");
        }
        bindViews(view);
        setupListeners();
        return view;
    }

    /**
     * Sets up the button listener.
     */
    public void setupListeners() {
        // Requires bindViews to have run first, since doneButton is assigned there.
        doneButton.setOnClickListener(clickListener);
    }

}
