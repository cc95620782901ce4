/*
 * Lists the session's cards and accounts and, on first display, may prompt the user to register a
 * fingerprint. onCreateView reads the shared SessionManager account list, builds the adapter with
 * this fragment as its row listener, and broadcasts a p2p flag derived from that list. Row taps
 * come back through the two onItemAction overloads, which copy row data into a Bundle and show
 * either the edit-account or the card-action fragment. The fingerprint callbacks store the sign-in
 * flag through CachePrefs, and newInstance sets the inherited context that every method here
 * reads.
 */
package net.sytavio.bolt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Objects;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.account.IndexedRecord;
import net.sytavio.bolt.account.NoticeDetails;
import net.sytavio.bolt.account.NoticeExtras;
import net.sytavio.bolt.addcard.AddCardFragment;
import net.sytavio.bolt.ach.AddUpdateAchAccountFragment;
import net.sytavio.bolt.alerts.CardActionFragment;
import net.sytavio.bolt.alerts2.BlockState;
import net.sytavio.bolt.cache.CachePrefs;
import net.sytavio.bolt.fingerprint.FingerprintListener;
import net.sytavio.bolt.fingerprint.dialog.FingerprintDialogBuilder;
import net.sytavio.bolt.listeners.ItemActionListener;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.travelnotice.CardRecyclerAdapter;
import net.sytavio.bolt.util.AppConfig;
import net.sytavio.bolt.util.AppUtils;
import net.sytavio.bolt.util.BiometricUtils;

public class CardAccountsFragment extends SessionFragment implements FingerprintListener, ItemActionListener {
    private RecyclerView cardsList;
    private ImageButton addCardButton;
    private ImageButton deleteCardButton;
    private TextView addCardText;

    /**
     * Stays null until onCreateView fetches the singleton, so the click listener and the row
     * callbacks depend on the view having been created.
     */
    private SessionManager sessionManager = null;

    /**
     * Built in setupCardList during onCreateView; onResume calls notifyDataSetChanged on it, which
     * works because Android runs onCreateView before onResume.
     */
    private CardRecyclerAdapter cardsAdapter;

    /**
     * This one listener is shared by the add button, the add text and the delete button, but only
     * the two add ids lead anywhere; any other id, including the delete button's, falls through to
     * default and does nothing.
     */
    private final View.OnClickListener addCardClickListener = v -> {
        Fragment fragment;
        switch (v.getId()) {
            case R.id.imgBtnAddCard:
            case R.id.tv_add_card:

                fragment = AddCardFragment.newInstance(context);
                // The caller name is recorded on the shared SessionManager and also passed in the
                // arguments under PassFrom.
                sessionManager.lookupKey = "CardAndAccountsFragment";
                Bundle bundle = new Bundle();
                bundle.putString("PassFrom",
                        "CardAndAccountsFragment");
                fragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = getFragmentManager()
                        .beginTransaction();
                // The transaction is not added to the back stack, so pressing back does not return
                // to this list.
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction
                        .commit();
                break;

            default:
                break;
        }
    };

    /**
     * Passing this as the adapter's listener is what routes row taps to the onItemAction
     * overloads. A divider decoration is added on each call, and this method is called once per
     * onCreateView.
     */
    private void setupCardList(ArrayList<IndexedRecord> cardDetails) {
        cardsAdapter = new CardRecyclerAdapter(this, context, cardDetails);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        androidx.recyclerview.widget.DividerItemDecoration itemDecoration = new androidx.recyclerview.widget.DividerItemDecoration(cardsList.getContext(),
                layoutManager.getOrientation());
        cardsList.addItemDecoration(itemDecoration);
        cardsList.setLayoutManager(layoutManager);
        cardsList.setAdapter(cardsAdapter);
    }

    /**
     * Shows a dialog telling the user that no fingerprint is registered.
     */
    private void showNoFingerprintDialog(Context ctx) {
        //instantiate dialog view. Use custom layout for more control
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // If the inflater service is unavailable, no dialog is shown at all.
        LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (li != null) {
            @SuppressLint("InflateParams") View noFingerprintLayout = li.inflate(R.layout.dialog_no_fingerprint_registered, null);
            builder.setView(noFingerprintLayout);
            final AlertDialog fingerprintDialog = builder.create();
            // The dialog cannot be cancelled, so only Cancel or Settings closes it; Settings
            // dismisses it before opening the system security settings.
            fingerprintDialog.setCancelable(false);
            ((Button) noFingerprintLayout.findViewById(R.id.btn_cancel)).setOnClickListener(v -> fingerprintDialog.dismiss());
            ((Button) noFingerprintLayout.findViewById(R.id.btn_settings)).setOnClickListener(v -> {
                fingerprintDialog.dismiss();
                //starting activity
                startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            });

            //now that the dialog is set up, it's time to show it
            fingerprintDialog.show();
        }
    }

    /**
     * Assigns the inherited context directly. The adapter, dialogs, CachePrefs calls and
     * broadcasts all use this field.
     */
    public static CardAccountsFragment newInstance(
            Context context) {
        CardAccountsFragment cardAcctsFragment = new CardAccountsFragment();
        cardAcctsFragment.context = context;
        return cardAcctsFragment;
    }

    private void bindViews(View view) {
        addCardButton = view.findViewById(R.id.imgBtnAddCard);
        addCardText = view.findViewById(R.id.tv_add_card);
        cardsList = view.findViewById(R.id.card_accounts_list);
        deleteCardButton = view.findViewById(R.id.imgBtnDeleteCard);
        // The delete button is always hidden here, although setClickListeners still gives it the
        // shared listener.
        deleteCardButton.setVisibility(View.GONE);
    }

    /**
     * @param value p2p flag to broadcast
     */
    private void broadcastP2pValue(boolean value) {
        // Receivers listening for SERVER_RESPONSE_ACTION read the boolean from the p2p_value
        // extra.
        Intent intent = new Intent("SERVER_RESPONSE_ACTION");
        intent.putExtra("p2p_value", value);
        // When context is null, no broadcast is sent.
        if (context != null)
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void setClickListeners() {
        addCardButton.setOnClickListener(addCardClickListener);
        addCardText.setOnClickListener(addCardClickListener);
        deleteCardButton.setOnClickListener(addCardClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View cardAccountsView = inflater.inflate(
                R.layout.fragment_card_balances, container, false);
        sessionManager = SessionManager.getInstance();
        bindViews(cardAccountsView);

        setClickListeners();

        SharedPreferences sharedpreferences = AppConfig.sessionPrefs;
        if (sharedpreferences != null) {
            // A missing key yields "", which is not "false", so only an explicit "false" stored
            // value starts the fingerprint flow.
            String value = sharedpreferences.getString("BOLT$_FINGERPRINT_REGISTER", "");
            if (Objects.equals(value, "false")) {
                //device supports fingerprint
                if (BiometricUtils.isFingerprintHardwareDetected(context)) {
                    // The supported flag is saved once a sensor is found, before the enrolment
                    // check. When no finger is enrolled, the no-fingerprint dialog is shown
                    // instead of the prompt.
                    CachePrefs.saveFingerprintRegister("true", context);
                    if (BiometricUtils.hasEnrolledFingerprints(context)) {

                        FingerprintDialogBuilder builder = new FingerprintDialogBuilder(context);

                        //set dialog title
                        builder.setTitle((getString(R.string.fingerprint_register)));

                        //set dialog message
                        builder.setSubtitle(getString(R.string.fingerprint_login_desc));
                        builder.setDescription(getString(R.string.fingerprint_description));
                        builder.setNegativeButtonText(getString(R.string.btn_cancel));
                        // Passing this to authenticate routes the outcome to onSucceeded,
                        // onFailed, onError, onReset and the other listener methods below.
                        builder.build().authenticate(this);
                    } else { //no fingerprint registered on the device
                        showNoFingerprintDialog(context);
                    }
                } else {
                    // When no sensor is found, the event is only logged and no dialog is shown.
                    AppUtils.logInfo(getString(R.string.biometric_error_hardware_not_supported)
                            + " OR\n " +
                            getString(R.string.biometric_error_fingerprint_not_available));
                }
            }
        }

        // The list is shown first, then scanned for the p2p flag. Only NoticeExtras items count;
        // the flag becomes true at the first one whose street is not BLOCKED (ignoring case) and
        // whose email is "1" or "3". For example, street "Active" with email "3" sets it and stops
        // the loop, while an empty list leaves it false.
        setupCardList(sessionManager.accountList);
        boolean isEDepositPos = false;
        for (int i = 0; i < sessionManager.accountList.size(); i++) {
            NoticeExtras obj;
            if (sessionManager.accountList.get(i) instanceof NoticeExtras) {
                obj = (NoticeExtras) sessionManager.accountList.get(i);
                String zcomment = obj.getStreet();
                //check with p2p status
                if (!zcomment.equalsIgnoreCase(BlockState.BLOCKED.name())&& (obj.getEmail().equals("1") || obj.getEmail().equals("3"))) {
                    isEDepositPos = true;
                    break;
                }
            }
        }
        // The flag is broadcast on every view creation, including false.
        broadcastP2pValue(isEDepositPos);
        return cardAccountsView;
    }

    @Override
    public void onError(int errorCode, CharSequence errString) {
        // onError, onFailed and onReset all turn fingerprint sign-in off ("0").
        SessionManager.getInstance().isDirty = false;
        // This value is written twice, back to back.
        CachePrefs.saveFingerprint("0", context);
        CachePrefs.saveFingerprint("0", context);
    }

    @Override
    public void onItemAction(View view, int position, NoticeDetails details) {
        // Opens the ACH form in edit mode, prefilled from the tapped record. The getters map
        // across: getComment to account_name, getName to account_type, getKind to account_use,
        // getDetail to account_number and getTag to routing_number.
        Fragment fragment = AddUpdateAchAccountFragment.newInstance(context);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isEditMode", true);
        // The flag is stored as the string "0", not as a boolean.
        bundle.putString("isComesFromNavigationMenu", "0");
        bundle.putString("account_name", details.getComment());
        bundle.putString("account_type", details.getName());
        bundle.putString("account_use", details.getKind());
        bundle.putString("account_number", details.getDetail());
        bundle.putString("routing_number", details.getTag());
        fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment);
        // As with add-card, replace is used without addToBackStack.
        fragmentTransaction.commit();
    }

    @Override
    public void onItemAction(View view, int position, NoticeExtras extras) {
        // The balances are read from the tapped row's TextViews, not from the record, so the
        // card-action screen receives exactly the text that was displayed.
        TextView availableBalanceTv = view.findViewById(R.id.tv_available_balance);
        TextView ledgerBalanceTv = view.findViewById(R.id.tv_ledger_balance);
        String availBal = availableBalanceTv.getText().toString();
        String ledgerBal = ledgerBalanceTv.getText().toString();

        // Card number, expiration and block status are also kept on the shared SessionManager,
        // alongside the copies in the Bundle.
        sessionManager.pan = extras.getOwner();
        sessionManager.cardExpiration = extras.getZone();
        sessionManager.cardBlockStatus = extras.getStreet();

        Bundle bundle = new Bundle();
        bundle.putString("AggregatorId", extras.getNote());
        bundle.putString("CardNumber", extras.getOwner());
        bundle.putString("AccountName", extras.getLabel());
        bundle.putString("CardExpiration", extras.getZone());
        bundle.putString("AvailableBalance", availBal);
        bundle.putString("LedgerBalance", ledgerBal);
        bundle.putString("BlockStatus", extras.getStreet());
        bundle.putString("P2P", extras.getEmail());
        bundle.putString("MobileEnrollmentCode", extras.getUrl());

        Fragment fragment = CardActionFragment.newInstance(context);
        fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // add is used instead of replace, so this list stays underneath the card-action fragment.
        // commitAllowingStateLoss lets the commit run even after state has been saved.
        fragmentTransaction.add(R.id.content_frame, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Status, help, cancel, retry, timeout and lockout events are ignored; only error, failure,
     * reset and success change the stored fingerprint flag.
     */
    @Override
    public void onStatus(String msg) {

    }

    @Override
    public void onHelp(int helpMsgId, CharSequence helpString) {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is refreshed first. The alert for an empty card list appears only while isAdded()
        // holds, and any exception is only logged.
        cardsAdapter.notifyDataSetChanged();

        try {
            if (isAdded()) {
                // An empty account list shows a fixed alert text each time the fragment resumes.
                if (sessionManager.accountList.size() == 0) {
                    AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "No available balance found for this user.", context);
                }
            }
        } catch (Exception e) {
            AppUtils.logError("Exception while setUserVisibleHint.");
        }
    }

    @Override
    public void onRetry() {

    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void onFailed() {
        // This clears the same flag and stores the same "0" as onError, but writes it once.
        SessionManager.getInstance().isDirty = false;
        CachePrefs.saveFingerprint("0", context);
    }

    @Override
    public void onLockout() {

    }

    @Override
    public void onReset() {
        SessionManager.getInstance().isDirty = false;
        CachePrefs.saveFingerprint("0", context);
    }

    @Override
    public void onSucceeded() {
        // Success turns fingerprint sign-in on ("1").
        CachePrefs.saveFingerprint("1", context);
        CachePrefs.saveFingerprint("1", context);
    }
}
