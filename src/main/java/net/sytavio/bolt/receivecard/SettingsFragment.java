/*
 * Shows a user settings menu whose five entries each swap a different fragment into
 * R.id.content_frame. onCreateView inflates the layout, fetches the SessionManager singleton,
 * binds the views and then attaches one shared listener, which branches on the clicked view's id.
 * Done pops the back stack through the "root_fragment" entry and shows the card accounts list,
 * adding that transaction to the back stack. The other four entries replace the content without
 * adding to the back stack. Add card also sets sessionManager.lookupKey and passes a "PassFrom"
 * argument of "UserSettings".
 */
package net.sytavio.bolt.receivecard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.CardAccountsFragment;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.addcard.AddCardFragment;
import net.sytavio.bolt.services.SessionManager;

public class SettingsFragment extends SessionFragment {
    /**
     * Assigned in onCreateView; the add-card branch of the listener dereferences it, so it must be
     * set before any click.
     */
    private SessionManager sessionManager = null;
    private TextView receiveCardText, changePasswordText, addCardText, deleteAccountText;
    private Button doneButton;

    /**
     * The context goes into the context field inherited from SessionFragment and is passed on to
     * each fragment this screen opens.
     */
    public static SettingsFragment newInstance(Context context) {
        SettingsFragment fragment = new SettingsFragment();
        fragment.context = context;
        return fragment;
    }

    /**
     * Binds the views
     *
     * @param view the inflated layout
     */
    private void bindViews(View view) {

        // The ids must exist in fragment_user_settings, or these fields stay null and
        // setClickListeners fails.
        receiveCardText = view.findViewById(R.id.tv_receieve_card);
        changePasswordText = view.findViewById(R.id.tv_change_password);
        addCardText = view.findViewById(R.id.tv_add_card);
        deleteAccountText = view.findViewById(R.id.tv_delete_account);
        doneButton = view.findViewById(R.id.btn_done);

    }

    /**
     * Sets the click listeners to the Views
     */
    private void setClickListeners() {

        // Every view gets the same listener, which tells them apart by id.
        receiveCardText.setOnClickListener(onClickListener);
        changePasswordText.setOnClickListener(onClickListener);
        addCardText.setOnClickListener(onClickListener);
        deleteAccountText.setOnClickListener(onClickListener);
        doneButton.setOnClickListener(onClickListener);



    }


    /**
     * Created with the fragment instance, so it already exists when setClickListeners runs.
     */
    private final View.OnClickListener onClickListener = view -> {
        Fragment fragment = null;
        FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction;
        switch (view.getId()) {
            case R.id.tv_receieve_card:
                fragment = SelectReceiveAccountFragment.newInstance(context);
                fragmentManager = getFragmentManager();
                if (fragment != null) {
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    // This replace is not added to the back stack, so pressing back does not
                    // reverse it.
                    fragmentTransaction.commit();
                }
                break;
            case R.id.tv_change_password:
                fragment = ChangePasswordFragment.newInstance(context);
                if (fragment != null) {
                    fragmentManager = getFragmentManager();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.commit();
                }
                break;
            case R.id.tv_add_card:
                fragment = AddCardFragment.newInstance(context);
                // lookupKey is set on the shared session before the add-card screen opens.
                sessionManager.lookupKey = "UserSettings";
                Bundle bundle = new Bundle();
                // The "PassFrom" argument marks this settings screen as the caller of
                // AddCardFragment.
                bundle.putString("PassFrom", "UserSettings");
                fragment.setArguments(bundle);
                if (fragment != null) {
                    fragmentManager = getFragmentManager();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.commit();
                }
                break;
            case R.id.tv_delete_account:
                fragment = DeleteAccountFragment.newInstance(context);
                if (fragment != null) {
                    fragmentManager = getFragmentManager();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.commit();
                }
                break;

            case R.id.btn_done:
                CardAccountsFragment cardAccountsFragment = CardAccountsFragment.newInstance(context);
                fragmentManager = getFragmentManager();
                // Inclusive popping removes the "root_fragment" entry together with every entry
                // above it.
                fragmentManager.popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.replace(R.id.content_frame, cardAccountsFragment);
                // A null back stack name means pressing back undoes this replace.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_user_settings, container, false);
        sessionManager = SessionManager.getInstance();
        bindViews(view);
        // Must follow bindViews, because it sets listeners on the fields that bindViews fills.
        setClickListeners();
        return view;
    }
}
