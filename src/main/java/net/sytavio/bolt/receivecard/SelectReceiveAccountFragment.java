/*
 * Lets the user choose which card or ACH account receives payments, and saves that choice to the
 * server through SOAP requests. onCreateView binds the views, then populateAccounts scans the
 * shared SessionManager.accountList to build the spinner items and find a current default,
 * bindReceiveItems fills the card or account panel for that default or asks the server through
 * checkDefaultReceiveAccount, and setupSpinnerAdapter installs the list. The spinner listener
 * records the choice in selectedAccount, achSelected and selectedAch, and the submit button reads
 * those fields to post either a card or an ACH request. On a nonzero x_response,
 * loadCardsAndAccounts refreshes the shared account data, broadcasts the recomputed p2p flag and
 * returns to SettingsFragment.
 */
package net.sytavio.bolt.receivecard;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.alerts2.BlockState;
import net.sytavio.bolt.account.IndexedRecord;
import net.sytavio.bolt.account.NoticeDetails;
import net.sytavio.bolt.account.NoticeExtras;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.travelnotice.SpinnerAccountAdapter;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Extends SessionFragment and uses its context, progressDialog, suspendSession and resumeSession;
 * each success handler below wraps its work between suspendSession and resumeSession, while the
 * error handlers only dismiss the dialog.
 */
public class SelectReceiveAccountFragment extends SessionFragment {

    private Button submitButton, cancelButton;
    private ImageView accountBrandImage;
    private TextView accountTypeLabel, accountTypeText, accountNumberText;
    private TextView cardLabel, validThruText, availableBalanceText, ledgerBalanceText;
    private TextView cardStatusLabel, statusOnText, statusOffText;
    /**
     * accountLayout shows a default ACH account and cardLayout1 a default card; cardLayout3 and
     * cardLayout2 show the "0" and non-"0" outcomes of checkDefaultReceiveAccount.
     */
    private LinearLayout accountLayout, cardLayout1, cardLayout2, cardLayout3;
    private Spinner cardSpinner;
    /**
     * Recomputed after each reload of accounts: true when some card whose street value is not
     * BLOCKED has an email value of "1" or "3"; it is then sent by sendP2pBroadcast.
     */
    private boolean p2pEnabled;
    /**
     * selectedCardName and selectedCardNumber hold the default card found by populateAccounts, or
     * empty strings when there is none; selectedAccount is what submit sends, either a card owner
     * value, an ACH detail or the placeholder text "Select Card/Account".
     */
    private String selectedCardName, selectedCardNumber, selectedAccount, defaultCheckRequest, defaultResponseCode;
    /**
     * responseCode, errorMessage and errorCode keep the values from the last return element parsed
     * from a response; soapRequest keeps the last body built by a submit request.
     */
    private String soapRequest, responseCode, errorMessage, errorCode;
    /**
     * Spinner items, with positions matching the spinner; populateAccounts always puts the
     * placeholder record at index 0.
     */
    private ArrayList<IndexedRecord> accountItems;
    /**
     * Set together with selectedAch by onItemSelected; when true, selectedAch supplies the routing
     * value (getTag) and the account number (getDetail) for submitAchAccount.
     */
    private boolean achSelected = false;
    private NoticeDetails selectedAch;
    /**
     * Null until onCreateView assigns the SessionManager singleton; onResume and every request
     * handler read the shared lists, cookies and session fields through it.
     */
    private SessionManager sessionManager = null;

    /**
     * Keeps the given context in the inherited context field, which the dialogs, the broadcast and
     * the navigation in this class use.
     */
    public static SelectReceiveAccountFragment newInstance(Context context) {
        SelectReceiveAccountFragment fragment = new SelectReceiveAccountFragment();
        fragment.context = context;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: bindViews must fill the view fields before bindReceiveItems changes
        // their visibility, and bindReceiveItems (through populateAccounts) must build
        // accountItems before setupSpinnerAdapter and the spinner listener read it.
        View receiveCardView = inflater.inflate(R.layout.fragment_select_receive_card_accounts, container, false);
        sessionManager = SessionManager.getInstance();
        bindViews(receiveCardView);
        bindReceiveItems(receiveCardView);
        setListeners();
        setupSpinnerAdapter();
        return receiveCardView;
    }

    /**
     * Uses accountItems when it has at least one entry and enables submit; otherwise it shows a
     * lone placeholder and disables both the spinner and submit.
     */
    private void setupSpinnerAdapter() {
        SpinnerAccountAdapter adapter;
        // After populateAccounts, accountItems holds at least the placeholder, so this test passes
        // even when no real card or account was added; submit then stays enabled, and the submit
        // handler rejects the placeholder by its owner text.
        if ((accountItems != null) && (accountItems.size() > 0)) {
            adapter = new SpinnerAccountAdapter(context, accountItems);
            submitButton.setEnabled(true);
        } else {
            ArrayList<IndexedRecord> itemList = new ArrayList<IndexedRecord>();
            NoticeExtras holder = new NoticeExtras();
            holder.setOwner("Select Card/Account");
            itemList.add(holder);

            adapter = new SpinnerAccountAdapter(context, itemList);
            cardSpinner.setEnabled(false);
            submitButton.setEnabled(false);
        }

        cardSpinner.setAdapter(adapter);
    }

    /**
     * Looks up the view fields once; other methods look up lbl_card and lbl_card_status again, and
     * find brandimage, brandimagetext and tv_card_number locally.
     */
    private void bindViews(View receiveCardView) {

        cancelButton = (Button) receiveCardView.findViewById(R.id.btn_cancel);
        submitButton = (Button) receiveCardView.findViewById(R.id.btn_submit);

        cardLabel = (TextView) receiveCardView.findViewById(R.id.lbl_card);
        validThruText = (TextView) receiveCardView.findViewById(R.id.tv_valid_thru);
        availableBalanceText = (TextView) receiveCardView.findViewById(R.id.tv_available_balance);
        ledgerBalanceText = (TextView) receiveCardView.findViewById(R.id.tv_ledger_balance);
        cardStatusLabel = (TextView) receiveCardView.findViewById(R.id.lbl_card_status);
        statusOnText = (TextView) receiveCardView.findViewById(R.id.tv_status_on);
        statusOffText = (TextView) receiveCardView.findViewById(R.id.tv_status_off);
        accountTypeLabel = (TextView) receiveCardView.findViewById(R.id.tv_txt_account_type);
        accountNumberText = (TextView) receiveCardView.findViewById(R.id.tv_account_number);

        cardSpinner = (Spinner) receiveCardView.findViewById(R.id.sp_receive_card);
        accountLayout = (LinearLayout) receiveCardView.findViewById(R.id.ll_receive_account);
        cardLayout1 = (LinearLayout) receiveCardView.findViewById(R.id.ll_receive_card_1);
        cardLayout2 = (LinearLayout) receiveCardView.findViewById(R.id.ll_receive_card_2);
        cardLayout3 = (LinearLayout) receiveCardView.findViewById(R.id.ll_receive_card_3);

        accountBrandImage = (ImageView) receiveCardView.findViewById(R.id.accBrandimage);
        accountTypeText = (TextView) receiveCardView.findViewById(R.id.accBrandimagetext);
    }

    /**
     * When populateAccounts reports a default, this walks sessionManager.accountList again,
     * filling the card panel for the matching card and the account panel for an ACH record with
     * status "1". Without a default it asks the server instead, so the panels shown depend on that
     * response.
     */
    private void bindReceiveItems(View receiveCardView) {
        boolean itemPopulated = populateAccounts(receiveCardView);

        if (itemPopulated) {
            cardLayout1.setVisibility(View.VISIBLE);
            int itemSize = sessionManager.accountList.size();
            for (int itemIndex = 0; itemIndex < itemSize; itemIndex++) {
                if (sessionManager.accountList.get(itemIndex) instanceof NoticeExtras) {
                    NoticeExtras extras = (NoticeExtras) sessionManager.accountList.get(itemIndex);
                    // A card matches when its label contains selectedCardName and its owner
                    // contains selectedCardNumber, the values populateAccounts took from the card
                    // whose phone value is "1".
                    if (extras != null && extras.getLabel().contains(selectedCardName) && extras.getOwner().contains(selectedCardNumber)) {
                        selectedAccount = extras.getOwner();
                        String cardName = extras.getLabel();
                        String validThruDate = extras.getZone();
                        String image = extras.getNote();
                        // isBlocked is read from blockStatusList at the same index as this card,
                        // so both lists must hold their entries in the same order. BLOCKED shows
                        // the off label, NOT_BLOCKED the on label, NOT_ALLOWED hides the status
                        // label and both values, and any other text leaves the layout defaults.
                        String isBlocked = sessionManager.blockStatusList.get(itemIndex);
                        if (isBlocked.equalsIgnoreCase(BlockState.BLOCKED.name())) {
                            statusOffText.setVisibility(View.VISIBLE);
                        } else if (isBlocked.equalsIgnoreCase(BlockState.NOT_ALLOWED.name())) {
                            cardStatusLabel = (TextView) receiveCardView.findViewById(R.id.lbl_card_status);
                            cardStatusLabel.setVisibility(View.INVISIBLE);
                            statusOnText.setVisibility(View.INVISIBLE);
                            statusOffText.setVisibility(View.INVISIBLE);
                        } else if (isBlocked.equalsIgnoreCase(BlockState.NOT_BLOCKED.name())) {
                            statusOnText.setVisibility(View.VISIBLE);
                        }

                        String availBalance = extras.getChannel();
                        String ledgBalance = extras.getKind();
                        
                        // The zone value must contain "-": its first two parts are swapped around
                        // a slash, so "ab-cd" is shown as "cd/ab", and a value without "-" has no
                        // thruDates[1] to read.
                        if ((validThruDate != null) && (!validThruDate.isEmpty())) {
                            String[] thruDates = validThruDate.split("-");
                            String expireDate = (thruDates[1]) + "/" + thruDates[0];
                            validThruText.setText(expireDate);
                        }

                        // Each balance is shown with every "+" replaced by "$", so "+12.50"
                        // becomes "$12.50"; a null balance shows the not-applicable string.
                        if (availBalance != null)
                            availableBalanceText.setText(availBalance.replace("+", "$"));
                        else
                            availableBalanceText.setText(getString(R.string.string_not_applicable));

                        if (ledgBalance != null)
                            ledgerBalanceText.setText(ledgBalance.replace("+", "$"));
                        else
                            ledgerBalanceText.setText(getString(R.string.string_not_applicable));

                        // The card logo URL is imageBaseUrl + note + "/logo.jpg"; Glide.with(this)
                        // ties the load to this fragment's lifecycle, and the listener switches
                        // between the image and brandimagetext, which shows the card name when
                        // loading fails.
                        if (image != null) {

                            ImageView brandImage = (ImageView) receiveCardView.findViewById(R.id.brandimage);
                            TextView brandImageText = (TextView) receiveCardView.findViewById(R.id.brandimagetext);

                            try {
                                if ((brandImage != null) && (brandImageText != null)) {
                                    if (image != null) {
                                        if (!image.isEmpty()) {
                                            String imageurl = ApiUrls.imageBaseUrl + image + "/logo.jpg";
                                            RequestBuilder<Drawable> builder = Glide.with(this).load(imageurl);
                                            builder.listener(new RequestListener<Drawable>() {
                                                @Override
                                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                    brandImage.setVisibility(View.GONE);
                                                    brandImageText.setVisibility(View.VISIBLE);
                                                    if (cardName != null)
                                                        brandImageText.setText(cardName);
                                                    // Returning false in both callbacks lets Glide
                                                    // continue its normal handling, setting the loaded
                                                    // drawable or any error drawable on the target.
                                                    return false;
                                                }

                                                @Override
                                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                    brandImage.setVisibility(View.VISIBLE);
                                                    brandImageText.setVisibility(View.GONE);
                                                    return false;
                                                }
                                            });
                                            builder.into(brandImage);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // Exceptions while building the Glide request are only logged; the
                                // image and text views keep whatever visibility they already had.
                                AppUtils.logError("Exception using Glide - " + ex);
                            }
                        }
                    }
                }
                else if (sessionManager.accountList.get(itemIndex) instanceof NoticeDetails) {
                    NoticeDetails details = (NoticeDetails) sessionManager.accountList.get(itemIndex);
                    // An ACH record with status "1" is shown in the account panel, and cardLayout1
                    // and cardLayout3 are hidden, even if this loop filled the card panel earlier.
                    if (details.getStatus() != null && details.getStatus().equalsIgnoreCase("1")) {
                        accountLayout.setVisibility(View.VISIBLE);
                        cardLayout1.setVisibility(View.GONE);
                        cardLayout3.setVisibility(View.GONE);

                        String accNumber = details.getDetail();
                        // Only the last four characters are kept behind an "x", so "123456789"
                        // shows as "x6789"; a detail of four characters or fewer is shown whole.
                        if (details.getDetail().length() > 4) {
                            accNumber = "x" + details.getDetail().substring((details.getDetail().length()) - 4);
                        }
                        accountNumberText.setText(accNumber);
                        // The name is upper-cased and given a suffix, so "checking" shows as
                        // "CHECKING ACCOUNT".
                        accountTypeLabel.setText(String.format("%s ACCOUNT", details.getName().toUpperCase()));
                        String imgDisplayText = details.getComment();
                        if (imgDisplayText != null) {
                            accountTypeText.setText(imgDisplayText);
                        }

                        try {
                            if (details.getTag() != null) {
                                if (accountBrandImage != null && accountTypeText != null) {
                                    if (details.getTag() != null) {
                                        if (!details.getTag().isEmpty()) {
                                            // Same logo pattern as the card panel, keyed by
                                            // getTag, with accountTypeText showing the comment
                                            // text when the image fails to load.
                                            String imageurl = ApiUrls.imageBaseUrl + details.getTag() + "/logo.jpg";
                                            RequestBuilder<Drawable> builder = Glide.with(this).load(imageurl);
                                            builder.listener(new RequestListener<Drawable>() {
                                                @Override
                                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                    accountBrandImage.setVisibility(View.GONE);
                                                    accountTypeText.setVisibility(View.VISIBLE);
                                                    if (imgDisplayText != null) {
                                                        accountTypeText.setText(imgDisplayText);
                                                    }
                                                    return false;
                                                }

                                                @Override
                                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                    accountBrandImage.setVisibility(View.VISIBLE);
                                                    accountTypeText.setVisibility(View.GONE);
                                                    return false;
                                                }
                                            });
                                            builder.into(accountBrandImage);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            AppUtils.logError("Exception using Glide - " + ex);
                        }
                    }
                }
            }
        } else {
            // Ask the server whether a default receive card or ACH account is available
            checkDefaultReceiveAccount();
        }

    }

    /**
     * Rebuilds accountItems from sessionManager.accountList and returns whether a default receive
     * target exists: a card whose phone value is "1", or an ACH record whose status is "1". Cards
     * with an email value of "1" or "2" and ACH records with status "0" follow the placeholder;
     * the default card itself is left out.
     */
    private boolean populateAccounts(View receiveCardView) {
        boolean isDefaultSet;
        // The placeholder sits at index 0 so spinner positions map directly onto accountItems; its
        // owner text is the value the submit handler tests for.
        accountItems = new ArrayList<IndexedRecord>();

        NoticeExtras holder = new NoticeExtras();
        holder.setOwner("Select Card/Account");
        accountItems.add(holder);

        // Reset on each build, so both stay empty when no card has a phone value of "1".
        selectedCardNumber = "";
        selectedCardName = "";

        isDefaultSet = false;
        int size = sessionManager.accountList.size();

        for (int curItem = 0; curItem < size; curItem++) {
            if (sessionManager.accountList.get(curItem) instanceof NoticeExtras) {
                NoticeExtras extras = (NoticeExtras) sessionManager.accountList.get(curItem);

                String cardName = extras.getLabel();
                // getPhone, getEmail and getOwner are dereferenced without null checks, so every
                // card record must carry these values.
                String rcvSetIndicator = extras.getPhone();
                String pan = extras.getOwner();

                // A card whose default receive code is "1" is the current default receive card. It is
                // shown in the card panel with its number and skipped from the spinner list by the
                // continue.
                if (rcvSetIndicator.equalsIgnoreCase("1")) {
                    // If several cards carry "1", each overwrites these fields, so
                    // bindReceiveItems matches against the last one in accountList.
                    selectedCardNumber = pan;
                    selectedCardName = cardName;

                    cardLabel = (TextView) receiveCardView.findViewById(R.id.lbl_card);
                    cardLabel.setVisibility(View.VISIBLE);
                    TextView cardNumberText = (TextView) receiveCardView.findViewById(R.id.tv_card_number);
                    // This shows the last four digits of pan, whatever its length. A pan shorter
                    // than four characters throws StringIndexOutOfBoundsException.
                    cardNumberText.setText(pan.substring(pan.length() - 4));

                    accountLayout.setVisibility(View.GONE);
                    cardLayout3.setVisibility(View.GONE);
                    cardLayout1.setVisibility(View.VISIBLE);
                    isDefaultSet = true;
                    continue;
                }

                String receiveEnabled = extras.getEmail();
                // Non-default cards are listed only for an email value of "1" or "2"; a card with
                // "3", for example, is skipped here even though it can still turn on p2p in
                // loadCardsAndAccounts.
                if (receiveEnabled.equalsIgnoreCase("1") || (receiveEnabled.equalsIgnoreCase("2"))) {
                    accountItems.add(extras);
                }
            } else if (sessionManager.accountList.get(curItem) instanceof NoticeDetails) {
                NoticeDetails details = (NoticeDetails) sessionManager.accountList.get(curItem);
                String setStatus = details.getStatus();
                // ACH records with status "0" are selectable; a null status is neither listed nor
                // treated as a default.
                if (setStatus != null && setStatus.equalsIgnoreCase("0")) {
                    accountItems.add(details);
                }

                // An ACH record with status "1" marks a default but is not added to the spinner
                // list.
                if (details.getStatus() != null) {
                    if (details.getStatus().equalsIgnoreCase("1")) {
                        isDefaultSet = true;
                    }
                }
            }
        }

        return isDefaultSet;
    }

    /**
     * An empty accountList on resume shows a dialog whose OK button leads back to
     * SettingsFragment; isAdded guards getString, which needs an attached fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (isAdded() && sessionManager.accountList.size() == 0) {
                String msg = "No receive enabled cards are available for selection.";
                showAlertDialog(getString(R.string.dialog_title_alert), msg, context);
            }
        } catch (Exception ex) {
            AppUtils.logError("Exception while setUserVisibleHint.");
        }
    }

    /**
     * Builds a non-cancelable dialog from dialog_simple_alert, so OK is the only way out: it
     * dismisses the dialog and replaces content_frame with a new SettingsFragment. The passed
     * context builds and inflates the dialog, while navigation uses this fragment's own context
     * field.
     */
    public void showAlertDialog(String title, String message, Context context) {
        // Build an AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.dialog_simple_alert, null);

        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);

        TextView titleText = (TextView) view.findViewById(R.id.tv_title);
        TextView messageText = (TextView) view.findViewById(R.id.tv_description);
        Button okButton = (Button) view.findViewById(R.id.btn_ok);

        titleText.setText(title);
        messageText.setText(message);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                SettingsFragment fragment = SettingsFragment.newInstance(SelectReceiveAccountFragment.this.context);
                if (fragment != null) {
                    FragmentTransaction manager = getFragmentManager().beginTransaction();
                    manager.replace(R.id.content_frame, fragment);
                    manager.commit();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Both buttons share clickListener, which dispatches by view id, and the spinner listener
     * keeps the submit state in step with the selection.
     */
    private void setListeners() {
        cancelButton.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
        cardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes accountItems directly, which matches because
                // setupSpinnerAdapter builds the adapter from accountItems whenever it is
                // non-empty; picking the placeholder, a NoticeExtras, sets selectedAccount to
                // "Select Card/Account".
                IndexedRecord record = accountItems.get(position);

                // An ACH choice sends its detail as selectedAccount and sets achSelected; a card
                // choice sends its owner value and clears achSelected, so the submit handler calls
                // submitCard.
                if (record instanceof NoticeDetails) {
                    selectedAch = (NoticeDetails) record;
                    achSelected = true;
                    selectedAccount = selectedAch.getDetail();
                } else if (record instanceof NoticeExtras) {
                    NoticeExtras extras = (NoticeExtras) record;
                    achSelected = false;
                    selectedAccount = extras.getOwner();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Submit checks that something other than the placeholder is chosen, then posts either the ACH
     * or the card request; cancel goes straight back to SettingsFragment without saving anything.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_submit:
                    // selectedAccount is set only by onItemSelected, so this relies on the spinner
                    // having reported a selection before submit is pressed.
                    if (selectedAccount.equals("Select Card/Account")) {
                        if (isAdded()) {
                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "Please select card/account", context);
                        }
                    } else {
                        if (achSelected) {
                            String bankAba = selectedAch.getTag();
                            String accountNumber = selectedAch.getDetail();
                            submitAchAccount(bankAba, accountNumber);
                        } else
                            submitCard();
                    }
                    break;

                case R.id.btn_cancel:
                    SettingsFragment fragment = SettingsFragment.newInstance(context);
                    if (fragment != null) {
                        FragmentTransaction manager = getFragmentManager().beginTransaction();
                        manager.replace(R.id.content_frame, fragment);
                        manager.commit();
                    }
                    break;
            }
        }
    };

    // Escapes XML special characters in values placed into SOAP requests
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again. For example, "A&B<" becomes "A&amp;B&lt;". A null value is returned as null, and
        // concatenating null into the envelope writes the text "null".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Posts setCardToReceivePayments with the session id, the user name and selectedAccount as
     * x_pan, together with the app-id and device XML from the application singleton. The handler
     * refreshes the session from SessionHeader, reads the last return element, logs out on error
     * code 1000 when x_response is "0", shows the server's message for other "0" responses, and
     * otherwise reloads cards and accounts.
     */
    private void submitCard() {
        // Set default-receive card/account to server
        progressDialog.show();
        // With Volley's default delivery, both callbacks run on the main thread, so the handlers
        // change views and fragment state directly.
        Request<String> request = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            suspendSession();
            AppUtils.logInfo("---setCardToReceivePayments Response---");
            progressDialog.dismiss();
            // The parsed document replaces sessionManager.responseDocument, which every request in
            // this class shares.
            sessionManager.responseDocument = XmlParser.parseXml(response);
            NodeList sessionHeaderNodeList = sessionManager.responseDocument.getElementsByTagName("SessionHeader");
            for (int s = 0; s < sessionHeaderNodeList.getLength(); s++) {
                Element sessionHeaderElement = (Element) sessionHeaderNodeList.item(s);
                sessionManager.parseSessionHeader(sessionHeaderElement);
            }

            int i;

            NodeList nodeList = sessionManager.responseDocument.getElementsByTagName("return");
            // When several return elements exist, each overwrites the three fields, so only the
            // last decides the outcome; with none, the fields keep values from an earlier
            // response.
            for (i = 0; i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                responseCode = XmlParser.getChildText(element, "x_response");
                errorMessage = XmlParser.getChildText(element, "x_error_longmessage");
                errorCode = XmlParser.getChildText(element, "x_error_code");
            }

            // Any x_response other than "0" counts as success here and triggers
            // loadCardsAndAccounts, which shows the progress dialog again.
            if (responseCode.equalsIgnoreCase("0")) {
                // Error code 1000 sets the flagged field, sets sessionState to 1 and logs out;
                // every other "0" case shows the server's long message.
                if (errorCode.equalsIgnoreCase("1000")) {
                    sessionManager.flagged = true;
                    sessionManager.sessionState = 1;
                    sessionManager.logout(context);
                } else {
                    if (isAdded())
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                }
            } else {
                // Display cards and accounts
                loadCardsAndAccounts(context);
            }
            resumeSession();
        }, error -> {
            // Network errors show the generic internet message, and the progress dialog is
            // dismissed either way; this path never calls suspendSession or resumeSession.
            if (error != null && isAdded())
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            progressDialog.dismiss();
        }) {
            // Runs on Volley's worker thread before delivery and stores the cookies from the
            // response headers, so the Cookie header of the next request carries them.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                sessionManager.storeCookies(response.allHeaders);

                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // Rebuilt on each getBody call; the session id, user name and selectedAccount pass
                // through escapeXml, while appIdXml and deviceXml are concatenated as they are.
                soapRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header><SessionHeader><sessionId>" + escapeXml(sessionManager.getSessionId()) + "</sessionId></SessionHeader></soapenv:Header><soapenv:Body><urn:setCardToReceivePayments soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><urn:setCardToReceivePayments xsi:type=\"urn:setCardToReceivePayments\"><!--Use Application Id-->" + BOLTApplication.getInstance().appIdXml + "<userName xsi:type=\"xsd:string\">" + escapeXml(sessionManager.userName) + "</userName><x_pan xsi:type=\"xsd:string\">" + escapeXml(selectedAccount) + "</x_pan>" + BOLTApplication.getInstance().deviceXml + "</urn:setCardToReceivePayments></urn:setCardToReceivePayments></soapenv:Body></soapenv:Envelope>";
                try {
                    AppUtils.logInfo("---setCardToReceivePayments Request---");
                    // getParamsEncoding is Volley's request encoding, UTF-8 by default, matching
                    // the charset in the Content-Type header.
                    return soapRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    // If the encoding is not supported, the exception message is sent as the body
                    // instead of the envelope.
                    return uee.getMessage().getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                //載入 Header.
                Map<String, String> parentHeaders = super.getHeaders();
                // Header 為空 map.
                if (parentHeaders == null || parentHeaders.equals(Collections.EMPTY_MAP)) {
                    parentHeaders = new HashMap<>();
                }
                Map<String, String> headers = new HashMap<>();
                // SOAPAction carries the service URL; the parent headers are added last, so a
                // header of the same name from the superclass replaces these values.
                headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers.put("Content-Type", "text/xml; charset=utf-8");
                headers.put("Cookie", sessionManager.getCookie());
                headers.putAll(parentHeaders);
                return headers;
            }
        };
        // Uses the shared retry policy from AppUtils and the application-wide request queue.
        request.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Posts GetUserCardsAndACHAccounts and, on success, lets sessionManager.parseDetails refresh
     * the shared account data from the x_details elements, recomputes p2pEnabled from the
     * refreshed accountList, broadcasts it and returns to SettingsFragment. It is called only
     * after a successful card or ACH submit.
     */
    private void loadCardsAndAccounts(Context context) {
        if (progressDialog != null) {
            progressDialog.show();
        }
        Request<String> request = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            suspendSession();
            AppUtils.logInfo("getUserCardsAndACHAccounts response -SelectReceiveCardAcc");

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // A null response, or a document that fails to parse, shows the internet message
            // instead of refreshing data or navigating.
            if (response != null) {
                sessionManager.responseDocument = XmlParser.parseXml(response);
                if (sessionManager.responseDocument != null) {
                    NodeList sessionHeaderNodeList = sessionManager.responseDocument.getElementsByTagName("SessionHeader");
                    for (int s = 0; s < sessionHeaderNodeList.getLength(); s++) {
                        Element sessionHeaderElement = (Element) sessionHeaderNodeList.item(s);
                        sessionManager.parseSessionHeader(sessionHeaderElement);
                    }

                    NodeList nodeList = sessionManager.responseDocument.getElementsByTagName("return");
                    // Unlike the submit handlers, each return element is acted on inside the loop
                    // rather than only the last one.
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Element element = (Element) nodeList.item(i);
                        defaultResponseCode = XmlParser.getChildText(element, "x_response");
                        errorMessage = XmlParser.getChildText(element, "x_error_longmessage");
                        errorCode = XmlParser.getChildText(element, "x_error_code");

                        // For "0", error code 1000 logs out and other codes show the message; for
                        // "1", every x_details element in the whole document is passed to
                        // parseDetails.
                        if (defaultResponseCode.equalsIgnoreCase("0")) {

                            if (errorCode.equalsIgnoreCase("1000")) {
                                sessionManager.flagged = true;
                                sessionManager.sessionState = 1;
                                sessionManager.logout(context);
                            } else if (isAdded()) {
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                            }

                        } else if (defaultResponseCode.equalsIgnoreCase("1")) {
                            NodeList ele = sessionManager.responseDocument.getElementsByTagName("x_details");
                            if (ele != null) {
                                sessionManager.parseDetails(ele, false);
                            }
                        }
                    }

                    // p2pEnabled is reset first, so ACH records and blocked cards can never leave
                    // it true from an earlier reload.
                    p2pEnabled = false;
                    int size = sessionManager.accountList.size();
                    for (int cardIndex = 0; cardIndex < size; cardIndex++) {
                        if (sessionManager.accountList.get(cardIndex) instanceof NoticeExtras) {
                            NoticeExtras bean = (NoticeExtras) sessionManager.accountList.get(cardIndex);
                            // A card turns p2p on when its street value is not BLOCKED and its
                            // email value is "1" or "3", and the loop stops at the first such
                            // card; a card with "2" is listed for receiving but does not count
                            // here.
                            if (!bean.getStreet().equalsIgnoreCase(BlockState.BLOCKED.name())) {
                                if (bean.getEmail().equals("1") || bean.getEmail().equals("3")) {
                                    p2pEnabled = true;
                                    break;
                                }
                            }

                        }
                    }

                    sendP2pBroadcast(p2pEnabled);

                    // Navigation happens after the loop even if a "0" response showed a message;
                    // isAdded keeps the transaction from running on a detached fragment.
                    SettingsFragment fragment = SettingsFragment.newInstance(context);
                    if (fragment != null && isAdded()) {
                        FragmentTransaction manager = getFragmentManager().beginTransaction();
                        manager.replace(R.id.content_frame, fragment);
                        manager.commit();
                    }

                    resumeSession();
                } else if (isAdded()) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                }
            } else if (isAdded()) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            }
            resumeSession();
        }, error -> {
            if (error != null && isAdded()) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            }
            progressDialog.dismiss();
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                sessionManager.storeCookies(response.allHeaders);

                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // The user name is escaped, appIdXml is wrapped in an appid element, and
                // deviceExtendedXml is concatenated as it is; the newlines and spaces between
                // elements are sent as part of the body.
                String request = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">\n" +
                        "<soapenv:Header><SessionHeader><sessionId>" + escapeXml(sessionManager.getSessionId()) + "</sessionId></SessionHeader></soapenv:Header>" +
                        "   <soapenv:Body>\n" +
                        "      <urn:GetUserCardsAndACHAccounts soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                        "         <appid xsi:type=\"urn:GetUserCardsAndACHAccountsInputAppId\">\n" + BOLTApplication.getInstance().appIdXml +
                        "         </appid>\n" +
                        "         <achaccountdetails xsi:type=\"urn:GetUserCardsAndACHAccountsInput\">\n" +
                        "            <!--You may enter the following 2 items in any order-->\n" +
                        "            <x_username xsi:type=\"xsd:string\">" + escapeXml(sessionManager.userName) + "</x_username>\n" +
                        BOLTApplication.getInstance().deviceExtendedXml +
                        "         </achaccountdetails>\n" +
                        "      </urn:GetUserCardsAndACHAccounts>\n" +
                        "   </soapenv:Body>\n" +
                        "</soapenv:Envelope>";
                try {
                    AppUtils.logInfo("getUserCardsAndACHAccounts - request =");
                    return request.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    // requireNonNull throws NullPointerException when the encoding exception has
                    // no message.
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Load default Headers.
                Map<String, String> parentHeaders = super.getHeaders();
                Map<String, String> headers;

                // Same header merge as the other requests: a copy of the parent headers is added
                // last and wins on a name clash.
                if (parentHeaders == null || parentHeaders.equals(Collections.EMPTY_MAP)) {
                    headers = new HashMap<>();
                } else {
                    headers = parentHeaders;
                }

                //put your own headers

                Map<String, String> myHeaders = new HashMap<>();
                myHeaders.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                myHeaders.put("Content-Type", "text/xml; charset=utf-8");
                myHeaders.put("Cookie", sessionManager.getCookie());
                myHeaders.putAll(headers);

                return myHeaders;
            }


        };

        request.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Posts SetAchAccountToReceivePayments with the routing value and account number taken from
     * selectedAch by the submit handler; the response handling matches submitCard and ends in
     * loadCardsAndAccounts when x_response is not "0".
     */
    private void submitAchAccount(String bankAba, String accountNumber) {

        progressDialog.show();

        Request<String> request = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            suspendSession();
            AppUtils.logInfo("---SetAchAccountToReceivePayments Response---");
            progressDialog.dismiss();
            sessionManager.responseDocument = XmlParser.parseXml(response);
            NodeList sessionHeaderNodeList = sessionManager.responseDocument.getElementsByTagName("SessionHeader");
            for (int s = 0; s < sessionHeaderNodeList.getLength(); s++) {
                Element sessionHeaderElement = (Element) sessionHeaderNodeList.item(s);
                sessionManager.parseSessionHeader(sessionHeaderElement);
            }

            int i;

            NodeList nodeList = sessionManager.responseDocument.getElementsByTagName("return");
            for (i = 0; i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                responseCode = XmlParser.getChildText(element, "x_response");
                errorMessage = XmlParser.getChildText(element, "x_error_longmessage");
                errorCode = XmlParser.getChildText(element, "x_error_code");
            }


            if (responseCode.equalsIgnoreCase("0")) {
                if (errorCode.equalsIgnoreCase("1000")) {
                    sessionManager.flagged = true;
                    sessionManager.sessionState = 1;
                    sessionManager.logout(context);
                } else {
                    if (isAdded())
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                }
            } else {
                // Display cards and accounts
                loadCardsAndAccounts(context);
            }
            resumeSession();
        }, error -> {
            if (error != null && isAdded())
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            progressDialog.dismiss();
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                sessionManager.storeCookies(response.allHeaders);

                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // bankAba goes into x_routing_number and accountNumber into x_account_number, both
                // escaped; unlike submitCard, selectedAccount itself is not sent.
                soapRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">\n" +
                        "<soapenv:Header><SessionHeader><sessionId>" + escapeXml(sessionManager.getSessionId()) + "</sessionId></SessionHeader></soapenv:Header>" +
                        "   <soapenv:Body>\n" +
                        "      <urn:SetAchAccountToReceivePayments soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                        "         <appid xsi:type=\"urn:SetAchAccountToReceivePaymentsInputAppId\">\n" + BOLTApplication.getInstance().appIdXml +
                        "         </appid>\n" +
                        "         <details xsi:type=\"urn:SetAchAccountToReceivePaymentsInput\">\n" +
                        "            <!--You may enter the following 4 items in any order-->\n" +
                        "            <!--Optional:-->\n" +
                        "            <x_username xsi:type=\"xsd:string\">" + escapeXml(sessionManager.userName) + "</x_username>\n" +
                        BOLTApplication.getInstance().deviceExtendedXml +
                        "            <x_routing_number xsi:type=\"xsd:string\">" + escapeXml(bankAba) + "</x_routing_number>\n" +
                        "            <x_account_number xsi:type=\"xsd:string\">" + escapeXml(accountNumber) + "</x_account_number>\n" +
                        "         </details>\n" +
                        "      </urn:SetAchAccountToReceivePayments>\n" +
                        "   </soapenv:Body>\n" +
                        "</soapenv:Envelope>";
                try {
                    AppUtils.logInfo("---SetAchAccountToReceivePayments Request---");
                    return soapRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return uee.getMessage().getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> parentHeaders = super.getHeaders();
                Map<String, String> headers;

                // A null or empty parent map becomes a fresh HashMap, so putAll below always has a
                // map to copy.
                if (parentHeaders == null || parentHeaders.equals(Collections.EMPTY_MAP)) {
                    headers = new HashMap<>();
                } else {
                    headers = parentHeaders;
                }

                Map<String, String> myHeaders = new HashMap<>();
                myHeaders.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                myHeaders.put("Content-Type", "text/xml; charset=utf-8");
                myHeaders.put("Cookie", sessionManager.getCookie());
                myHeaders.putAll(headers);

                return myHeaders;
            }
        };
        request.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Sends a local broadcast with action SERVER_RESPONSE_ACTION and the boolean extra p2p_value,
     * which reaches only receivers registered in this app through LocalBroadcastManager; nothing
     * is sent when context is null.
     */
    private void sendP2pBroadcast(boolean value) {
        Intent i = new Intent("SERVER_RESPONSE_ACTION");
        i.putExtra("p2p_value", value);
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }

    /**
     * Runs from onCreateView when no default was found locally, so progressDialog must already
     * exist by then. It shows cardLayout3 for x_response "0" and cardLayout2 for any other value,
     * hiding the account panel in both cases.
     */
    private void checkDefaultReceiveAccount() {
        progressDialog.show();
        Request<String> request = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            suspendSession();
            AppUtils.logInfo("---isDefaultReceiveCardOrAchAccountAvailable Response---");

            progressDialog.dismiss();
            sessionManager.responseDocument = XmlParser.parseXml(response);
            NodeList sessionHeaderNodeList = sessionManager.responseDocument.getElementsByTagName("SessionHeader");
            for (int s = 0; s < sessionHeaderNodeList.getLength(); s++) {
                Element sessionHeaderElement = (Element) sessionHeaderNodeList.item(s);
                sessionManager.parseSessionHeader(sessionHeaderElement);
            }

            NodeList nodeList = sessionManager.responseDocument.getElementsByTagName("return");
            // The last return element wins, as in the submit handlers; defaultResponseCode is
            // shared with loadCardsAndAccounts.
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                defaultResponseCode = XmlParser.getChildText(element, "x_response");
                errorMessage = XmlParser.getChildText(element, "x_error_longmessage");
                errorCode = XmlParser.getChildText(element, "x_error_code");
            }
            // A null x_response would throw here, because equalsIgnoreCase is called on the parsed
            // value itself.
            if (defaultResponseCode.equalsIgnoreCase("0")) {
                AppUtils.logInfo("Default receive card is not set.");
                accountLayout.setVisibility(View.GONE);
                cardLayout3.setVisibility(View.VISIBLE);
            } else {
                accountLayout.setVisibility(View.GONE);
                cardLayout3.setVisibility(View.GONE);
                cardLayout2.setVisibility(View.VISIBLE);
            }
            resumeSession();
        }, error -> {
            if (error != null && isAdded())
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            progressDialog.dismiss();
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                sessionManager.storeCookies(response.allHeaders);

                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // The body is kept in defaultCheckRequest; appIdXml is wrapped in an appid
                // element, and deviceXml follows the escaped user name inside userdetails.
                defaultCheckRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header><SessionHeader><sessionId>" + escapeXml(sessionManager.getSessionId()) + "</sessionId></SessionHeader></soapenv:Header><soapenv:Body><urn:isDefaultReceiveCardOrAchAccountAvailable soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><!--Use Application Id--><appid xsi:type=\"urn:isDefaultReceiveCardOrAchAccountAvailableInputAppId\">" + BOLTApplication.getInstance().appIdXml + "</appid><userdetails xsi:type=\"urn:isDefaultReceiveCardOrAchAccountAvailableInput\"><!--You may enter the following item in any order--><x_username xsi:type=\"xsd:string\">" + escapeXml(sessionManager.userName) + "</x_username>" + BOLTApplication.getInstance().deviceXml + "</userdetails></urn:isDefaultReceiveCardOrAchAccountAvailable></soapenv:Body></soapenv:Envelope>";
                try {
                    AppUtils.logInfo("---isDefaultReceiveCardOrAchAccountAvailable Request---");
                    return defaultCheckRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return uee.getMessage().getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Load default Headers.
                Map<String, String> parentHeaders = super.getHeaders();
                Map<String, String> headers;

                if (parentHeaders == null || parentHeaders.equals(Collections.EMPTY_MAP)) {
                    headers = new HashMap<>();
                } else {
                    headers = parentHeaders;
                }

                //put your own headers

                Map<String, String> myHeaders = new HashMap<>();
                myHeaders.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                myHeaders.put("Content-Type", "text/xml; charset=utf-8");
                myHeaders.put("Cookie", sessionManager.getCookie());
                myHeaders.putAll(headers);

                return myHeaders;
            }

        };
        // Queued like the other requests; the panels change only when the response arrives, after
        // onCreateView has already returned the view.
        request.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(request);

    }

}
