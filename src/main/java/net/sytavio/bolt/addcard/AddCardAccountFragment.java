/*
 * Shows the screen that follows adding a card or bank account. It asks the server over SOAP for
 * the user's cards and ACH accounts, then shows either the default card (a NoticeExtras whose
 * getPhone() is "1") or an account whose status is "1". The user can pick another entry from a
 * spinner, which is sent in a SetAchAccountToReceivePayments or setCardToReceivePayments request.
 * Each request is a Volley StringRequest posted to ApiUrls.wsdlUrl with the session id in the SOAP
 * header and the session cookie in the HTTP headers. onCreate reads the arguments, and
 * onCreateView starts fetchCardsAndAccounts with the inflated view; only that response binds the
 * views and fills the sections. After a set request succeeds, the list is fetched again with a
 * null view, so the response shows a success dialog whose OK button navigates away.
 */
package net.sytavio.bolt.addcard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.load.engine.GlideException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.CardAccountsFragment;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.account.IndexedRecord;
import net.sytavio.bolt.account.NoticeDetails;
import net.sytavio.bolt.account.NoticeExtras;
import net.sytavio.bolt.alerts2.BlockState;
import net.sytavio.bolt.receivecard.SettingsFragment;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.travelnotice.SpinnerAccountAdapter;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The context and progressDialog fields used throughout are inherited from SessionFragment. The
 * shared SessionManager holds the parsed response document, the account list and the cookies that
 * every request here reads and writes.
 */
public class AddCardAccountFragment extends SessionFragment {
    private ImageView accountBrandImage;
    private TextView accountBrandText;
    private LinearLayout accountLayout;
    private Button doneButton;
    private LinearLayout card1Layout;
    private LinearLayout card2Layout;
    private LinearLayout card3Layout;
    private TextView expiryDateText;
    private TextView accountTypeText;
    private TextView accountNumberText;
    private TextView statusOnText;
    private TextView statusOffText;
    private TextView cardStatusLabel;
    /**
     * Text of the current spinner choice: getDetail() for an account, getOwner() for a card, or
     * the "Select Card/Account" placeholder. The done handler branches on it, and
     * setCardToReceivePayments sends it as x_pan.
     */
    private String selectedCardOrAccount;
    /**
     * Set together with selectedCardId by loadCardsAndAccounts from the last card whose getPhone()
     * is "1", and reset to "" before each scan. updateCardView uses both to find that card again.
     */
    private String selectedCardNumber;
    private String selectedCardId;
    /**
     * Holds x_response from the last "return" element of the fetch response; "0" means an error
     * and "1" means details follow.
     */
    private String xResponse;
    private String responseStatus;
    private String errorMessage;
    private String errorCode;
    private SessionManager session = null;
    /**
     * Read from the "isComesFromACHAccount" argument. It switches the header and success text
     * between the account and card wording.
     */
    private boolean isAchAccount;
    private Spinner cardSpinner;
    /**
     * Entries offered by the spinner, rebuilt by loadCardsAndAccounts with the placeholder at
     * index 0. The spinner position indexes straight into this list.
     */
    private ArrayList<IndexedRecord> selectableItems;
    /**
     * True when the spinner's current entry is a NoticeDetails. The done handler then sends
     * selectedAccount through the ACH request instead of the card request.
     */
    private boolean isAccountSelected = false;
    private NoticeDetails selectedAccount;
    /**
     * Written by the getBody of both the ACH and the card request. It holds whichever body was
     * built last.
     */
    private String setCardRequestBody;
    /**
     * Recomputed on every fetch response and broadcast as "p2p_value" whether or not a view is
     * present.
     */
    private boolean hasActiveCard;
    /**
     * Read from the "isComesFromNavigationMenu" argument. The value "4" makes the success dialog
     * pop the back stack instead of opening CardAccountsFragment.
     */
    private String navigationSource = "";
    private String defaultCardRequestBody;
    private String defaultCardResponse;

    /**
     * Stores the caller's context in the inherited context field, which the network checks,
     * dialogs and broadcast use. No arguments bundle is attached here, so onCreate keeps its
     * defaults unless the caller sets arguments.
     */
    public static AddCardAccountFragment newInstance(Context context) {
        AddCardAccountFragment fragment = new AddCardAccountFragment();
        fragment.context = context;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the layout is inflated here. View lookups and listeners are set by bindViews once
        // the fetch response arrives, so nothing on screen is wired until then.
        View view = inflater.inflate(R.layout.fragment_add_card_accounts_final, container, false);
        view.setBackgroundColor(Color.WHITE);
        session = SessionManager.getInstance();
        // When offline, only an alert is shown. No request is made, so the views are never bound
        // and the done button gets no listener.
        if (AppUtils.isNetworkAvailable(context)) {
            fetchCardsAndAccounts(view);
        } else {
            if (isAdded()) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            }
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both arguments are optional. A missing key leaves isAchAccount false and
        // navigationSource "".
        if (getArguments() != null) {
            this.isAchAccount = getArguments().getBoolean("isComesFromACHAccount", false);
            this.navigationSource = getArguments().getString("isComesFromNavigationMenu", "");
        }
    }

    /**
     * Must run before updateCardView, loadCardsAndAccounts and setupSpinnerAdapter, which all use
     * the fields assigned here. It also attaches the spinner listener that keeps
     * selectedCardOrAccount and isAccountSelected in step with the choice.
     */
    private void bindViews(View view) {
        doneButton = view.findViewById(R.id.btn_done);
        expiryDateText = view.findViewById(R.id.tv_exp_date);
        cardStatusLabel = view.findViewById(R.id.lbl_card_status);
        statusOnText = view.findViewById(R.id.tv_status_on);
        statusOffText = view.findViewById(R.id.tv_status_off);
        accountTypeText = view.findViewById(R.id.tv_txt_account_type);
        accountNumberText = view.findViewById(R.id.tv_account_number);
        cardSpinner = view.findViewById(R.id.sp_receive_card);
        accountLayout = view.findViewById(R.id.ll_receive_account);
        card1Layout = view.findViewById(R.id.ll_receive_card_1);
        card2Layout = view.findViewById(R.id.ll_receive_card_2);
        card3Layout = view.findViewById(R.id.ll_receive_card_3);
        accountBrandImage = view.findViewById(R.id.accBrandimage);
        accountBrandText = view.findViewById(R.id.accBrandimagetext);
        TextView textViewAdded = view.findViewById(R.id.textViewAdded);
        if (isAchAccount) {
            textViewAdded.setText("ACCOUNT ADDED");
        } else {
            textViewAdded.setText("CARD ADDED");
        }
        cardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder NoticeExtras. Choosing it stores "Select
                // Card/Account" through the card branch, the text the done handler checks for.
                IndexedRecord item = selectableItems.get(position);
                if (item instanceof NoticeDetails) {
                    selectedAccount = (NoticeDetails) item;
                    isAccountSelected = true;
                    selectedCardOrAccount = selectedAccount.getDetail();
                } else if (item instanceof NoticeExtras) {
                    NoticeExtras card = (NoticeExtras) item;
                    isAccountSelected = false;
                    selectedCardOrAccount = card.getOwner();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Works in two modes. With a view, the response binds and fills the screen. With null, used
     * after a successful set request, the response only shows the success dialog. Both modes
     * reparse the session data and send the broadcast.
     */
    private void fetchCardsAndAccounts(final View view) {
        // The progress dialog is shown only if the inherited field is non-null.
        if (progressDialog != null) {
            progressDialog.show();
        }
        Request<String> getCardsRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl,
                response -> {
                    // Volley delivers this listener on the main thread after parseNetworkResponse
                    // has already stored the cookies.
                    suspendSession();
                    AppUtils.logInfo("getUserCardsAndACHAccounts response -AddCardAndAchAccFinal");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (response != null) {
                        // The parsed document is kept on the shared session, where each later
                        // request's response replaces it.
                        session.responseDocument = XmlParser.parseXml(response);
                        if (session.responseDocument != null) {
                            // Every SessionHeader element is handed to the session before the
                            // result codes are read, so the session data is refreshed even when
                            // the call reports an error.
                            NodeList sessionHeaderList = session.responseDocument.getElementsByTagName("SessionHeader");
                            for (int s = 0; s < sessionHeaderList.getLength(); s++) {
                                Element sessionHeader = (Element) sessionHeaderList.item(s);
                                session.parseSessionHeader(sessionHeader);
                            }
                            NodeList returnList = session.responseDocument.getElementsByTagName("return");
                            for (int r = 0; r < returnList.getLength(); r++) {
                                Element returnNode = (Element) returnList.item(r);
                                xResponse = XmlParser.getChildText(returnNode, "x_response");
                                errorMessage = XmlParser.getChildText(returnNode, "x_error_longmessage");
                                errorCode = XmlParser.getChildText(returnNode, "x_error_code");
                                // An x_response of "0" with error code "1000" flags the session,
                                // sets sessionState to 1 and logs out. Any other error code shows
                                // the long message in an alert.
                                if (xResponse.equalsIgnoreCase("0")) {
                                    if (errorCode.equalsIgnoreCase("1000")) {
                                        session.flagged = true;
                                        session.sessionState = 1;
                                        session.logout(context);
                                    } else {
                                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                                    }
                                } else if (xResponse.equalsIgnoreCase("1")) {
                                    NodeList detailsList = session.responseDocument.getElementsByTagName("x_details");
                                    if (detailsList != null) {
                                        session.parseDetails(detailsList, false);
                                    }
                                }
                            }
                            progressDialog.dismiss();
                            resumeSession();
                            // Finds the first card whose getStreet() is not BLOCKED (compared
                            // case-insensitively) and whose getEmail() is exactly "1" or "3". For
                            // example, "NOT_BLOCKED" with "3" sets the flag and stops the loop,
                            // while "NOT_BLOCKED" with "2" is skipped.
                            hasActiveCard = false;
                            for (int i = 0; i < session.accountList.size(); i++) {
                                if (session.accountList.get(i) instanceof NoticeExtras) {
                                    NoticeExtras extras = (NoticeExtras) session.accountList.get(i);
                                    if (!extras.getStreet().equalsIgnoreCase(BlockState.BLOCKED.name()) && (extras.getEmail().equals("1") || extras.getEmail().equals("3"))) {
                                        hasActiveCard = true;
                                        break;
                                    }
                                }
                            }
                            // The local broadcast goes out before the view check, so listeners
                            // hear the result in both the first load and the reload after a set
                            // request.
                            sendServerResponseBroadcast(hasActiveCard);
                            // The order matters: bindViews assigns the fields that updateCardView
                            // fills, and updateCardView builds selectableItems through
                            // loadCardsAndAccounts before setupSpinnerAdapter reads it.
                            if (view != null) {
                                bindViews(view);
                                updateCardView(view);
                                setDoneClickListener();
                                setupSpinnerAdapter();
                            } else {
                                if (isAdded()) {
                                    String message = isAchAccount ? "Account added successfully." : "Card added successfully.";
                                    showSuccessDialog(getString(R.string.dialog_title_success), message, context);
                                }
                            }
                        } else {
                            // A body that does not parse as XML gets the same connectivity alert
                            // as a null response.
                            AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                        }
                    } else {
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                    }
                    resumeSession();
                },
                error -> {
                    // On a Volley error, the alert appears only when an error object is passed.
                    // The progress dialog is dismissed either way.
                    if (error != null) {
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                    }
                    progressDialog.dismiss();
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The response's headers are handed to session.storeCookies before the default
                // parsing runs. The Cookie header of later requests comes from the same session.
                session.storeCookies(response.allHeaders);
                return super.parseNetworkResponse(response);
            }

            // Volley calls this when sending, so the envelope is built then from the current
            // session id, userName and the application's appIdXml and deviceExtendedXml fragments.
            @Override
            public byte[] getBody() {
                String getCardsRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">\n" +
                        "<soapenv:Header><SessionHeader><sessionId>" + session.getSessionId() + "</sessionId></SessionHeader></soapenv:Header>" +
                        "   <soapenv:Body>\n" +
                        "      <urn:GetUserCardsAndACHAccounts soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                        "         <appid xsi:type=\"urn:GetUserCardsAndACHAccountsInputAppId\">\n" +
                        BOLTApplication.getInstance().appIdXml + "         </appid>\n" +
                        "         <achaccountdetails xsi:type=\"urn:GetUserCardsAndACHAccountsInput\">\n" +
                        "            <!--You may enter the following 2 items in any order-->\n" +
                        "            <x_username xsi:type=\"xsd:string\">" + session.userName + "</x_username>\n" + BOLTApplication.getInstance().deviceExtendedXml +
                        "         </achaccountdetails>\n" +
                        "      </urn:GetUserCardsAndACHAccounts>\n" +
                        "   </soapenv:Body>\n" +
                        "</soapenv:Envelope>";
                try {
                    AppUtils.logInfo("getUserCardsAndACHAccounts - request =");
                    // The body is encoded with the charset name returned by getParamsEncoding(). If that name is
                    // not supported, the exception's message bytes are returned instead, and
                    // requireNonNull throws when the message is null.
                    return getCardsRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException e) {
                    return Objects.requireNonNull(e.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }
                Map<String, String> header = new HashMap<>();
                // SOAPAction carries the service URL as text; String.valueOf turns a null URL into
                // the string "null".
                header.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                header.put("Content-Type", "text/xml; charset=utf-8");
                header.put("Cookie", session.getCookie());
                // Entries from super.getHeaders() are copied last, so any of them with the same key replace
                // the SOAPAction, Content-Type or Cookie values set above. Swapping a null or
                // empty map for a new HashMap keeps putAll from receiving null.
                header.putAll(headers);
                return header;
            }
        };
        // The request runs asynchronously on the application's queue, so this method returns
        // before any view is bound.
        getCardsRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(getCardsRequest);
    }

    /**
     * loadCardsAndAccounts always puts the placeholder at index 0, so the list it builds is never
     * empty. With an empty list, this method shows a lone placeholder and disables the spinner.
     */
    private void setupSpinnerAdapter() {
        SpinnerAccountAdapter adapter;
        if (selectableItems.size() > 0) {
            adapter = new SpinnerAccountAdapter(context, selectableItems);
        } else {
            ArrayList<IndexedRecord> list = new ArrayList<>();
            NoticeExtras selectCard = new NoticeExtras();
            selectCard.setOwner("Select Card/Account");
            list.add(selectCard);
            adapter = new SpinnerAccountAdapter(context, list);
            cardSpinner.setEnabled(false);
        }
        cardSpinner.setAdapter(adapter);
    }

    /**
     * Attaches the shared listener field. It is called only from the fetch response that has a
     * view, after bindViews has set doneButton.
     */
    private void setDoneClickListener() {
        doneButton.setOnClickListener(doneClickListener);
    }

    /**
     * Created when the fragment is constructed, so the listener exists before any view does. It
     * reads the selection fields only when clicked.
     */
    private final View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The handler acts only for the done button's id, and it checks connectivity again
            // before sending anything.
            if (view.getId() == R.id.btn_done) {
                if (!AppUtils.isNetworkAvailable(context)) {
                    if (isAdded()) {
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                    }
                } else {
                    // The placeholder still chosen means nothing new to send. The success dialog
                    // is shown directly and no request is made.
                    if (selectedCardOrAccount.equals("Select Card/Account")) {
                        if (isAdded()) {
                            String message = isAchAccount ? "Account added successfully." : "Card added successfully.";
                            showSuccessDialog(getString(R.string.dialog_title_success), message, context);
                        }
                    } else if (isAccountSelected) {
                        String routingNumber = selectedAccount.getTag();
                        String accountNumber = selectedAccount.getDetail();
                        setAchAccountToReceivePayments(routingNumber, accountNumber);
                    } else {
                        setCardToReceivePayments();
                    }
                }
            }
        }
    };

    /**
     * Sends the chosen routing and account numbers for the session's user. On success, it
     * refetches with a null view so the reload ends in the success dialog.
     */
    private void setAchAccountToReceivePayments(String routingNumber, String accountNumber) {
        progressDialog.show();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl,
                response -> {
                    suspendSession();
                    AppUtils.logInfo("---SetAchAccountToReceivePayments Response---");
                    progressDialog.dismiss();
                    session.responseDocument = XmlParser.parseXml(response);
                    NodeList sessionHeaderList = session.responseDocument.getElementsByTagName("SessionHeader");
                    for (int s = 0; s < sessionHeaderList.getLength(); s++) {
                        Element sessionHeader = (Element) sessionHeaderList.item(s);
                        session.parseSessionHeader(sessionHeader);
                    }
                    NodeList returnList = session.responseDocument.getElementsByTagName("return");
                    // When there are several "return" elements, responseStatus, errorMessage and
                    // errorCode keep the values from the last one.
                    for (int r = 0; r < returnList.getLength(); r++) {
                        Element returnNode = (Element) returnList.item(r);
                        responseStatus = XmlParser.getChildText(returnNode, "x_response");
                        errorMessage = XmlParser.getChildText(returnNode, "x_error_longmessage");
                        errorCode = XmlParser.getChildText(returnNode, "x_error_code");
                    }
                    // Only "0" is treated as failure, with "1000" meaning logout. Any other value,
                    // "1" included, counts as success and starts the reload.
                    if (responseStatus.equalsIgnoreCase("0")) {
                        if (errorCode.equalsIgnoreCase("1000")) {
                            session.flagged = true;
                            session.sessionState = 1;
                            session.logout(context);
                        } else {
                            if (isAdded()) {
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                            }
                        }
                    } else {
                        fetchCardsAndAccounts(null);
                    }
                    resumeSession();
                },
                error -> {
                    if (error != null) {
                        if (isAdded()) {
                            AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                        }
                    }
                    progressDialog.dismiss();
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                session.storeCookies(response.allHeaders);
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // The body is rebuilt on each send with the routing and account numbers captured
                // when this method was called.
                setCardRequestBody = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">\n" +
                        "<soapenv:Header><SessionHeader><sessionId>" + session.getSessionId() + "</sessionId></SessionHeader></soapenv:Header>" +
                        "   <soapenv:Body>\n" +
                        "      <urn:SetAchAccountToReceivePayments soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                        "         <appid xsi:type=\"urn:SetAchAccountToReceivePaymentsInputAppId\">\n" +
                        BOLTApplication.getInstance().appIdXml + "         </appid>\n" +
                        "         <details xsi:type=\"urn:SetAchAccountToReceivePaymentsInput\">\n" +
                        "            <!--You may enter the following 4 items in any order-->\n" +
                        "            <!--Optional:-->\n" +
                        "            <x_username xsi:type=\"xsd:string\">" + session.userName + "</x_username>\n" + BOLTApplication.getInstance().deviceExtendedXml +
                        "            <x_routing_number xsi:type=\"xsd:string\">" + routingNumber + "</x_routing_number>\n" +
                        "            <x_account_number xsi:type=\"xsd:string\">" + accountNumber + "</x_account_number>\n" +
                        "         </details>\n" +
                        "      </urn:SetAchAccountToReceivePayments>\n" +
                        "   </soapenv:Body>\n" +
                        "</soapenv:Envelope>";
                try {
                    AppUtils.logInfo("---SetAchAccountToReceivePayments Request---");
                    return setCardRequestBody.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException e) {
                    return Objects.requireNonNull(e.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }
                Map<String, String> header = new HashMap<>();
                header.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                header.put("Content-Type", "text/xml; charset=utf-8");
                header.put("Cookie", session.getCookie());
                header.putAll(headers);
                return header;
            }
        };
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Rebuilds selectableItems and records the default card. It returns true when a default card
     * exists or any account has status "1". Because it touches accountLayout, card1Layout and
     * tv_card_number, bindViews must run first.
     */
    private boolean loadCardsAndAccounts(View view) {
        selectableItems = new ArrayList<>();
        NoticeExtras selectCard = new NoticeExtras();
        selectCard.setOwner("Select Card/Account");
        selectableItems.add(selectCard);
        // Both are reset to "" so a scan that finds no default card leaves nothing from an earlier
        // load.
        selectedCardId = "";
        selectedCardNumber = "";
        boolean hasP2PEnabledCard = false;
        for (int i = 0; i < session.accountList.size(); i++) {
            if (session.accountList.get(i) instanceof NoticeExtras) {
                NoticeExtras card = (NoticeExtras) session.accountList.get(i);
                String cardId = card.getLabel();
                String isDefaultCard = card.getPhone();
                String cardNumber = card.getOwner();
                // A card whose getPhone() is "1" is shown in card1Layout and is never added to the
                // spinner. With several such cards, the last one in the list fills the id, number
                // and text.
                if (isDefaultCard.equalsIgnoreCase("1")) {
                    selectedCardNumber = cardNumber;
                    selectedCardId = cardId;
                    TextView cardNumberText = view.findViewById(R.id.tv_card_number);
                    // This shows the last four characters of the card number. For a 16-digit
                    // "1234567812345678" the text becomes "5678".
                    cardNumberText.setText(cardNumber.substring(Math.max(0, cardNumber.length() - 4)));
                    accountLayout.setVisibility(View.GONE);
                    card1Layout.setVisibility(View.VISIBLE);
                    hasP2PEnabledCard = true;
                } else {
                    // Other cards are offered only when getEmail() is "1" or "2". For example, a
                    // card with "3" counts for hasActiveCard but is not selectable.
                    String cardStatus = card.getEmail();
                    if (cardStatus.equalsIgnoreCase("1") || cardStatus.equalsIgnoreCase("2")) {
                        selectableItems.add(card);
                    }
                }
            } else if (session.accountList.get(i) instanceof NoticeDetails) {
                NoticeDetails account = (NoticeDetails) session.accountList.get(i);
                // Accounts with status "0" become spinner choices. Status "1" marks an account
                // that is already set and turns the return value true.
                if (account.getStatus().equalsIgnoreCase("0")) {
                    selectableItems.add(account);
                }
                if (account.getStatus() != null && account.getStatus().equalsIgnoreCase("1")) {
                    hasP2PEnabledCard = true;
                }
            }
        }
        return hasP2PEnabledCard;
    }

    /**
     * With a default card or an active account, it fills card1Layout or accountLayout from
     * session.accountList. Otherwise it asks the server through checkDefaultReceiveCard which
     * empty-state layout to show.
     */
    private void updateCardView(View view) {
        boolean isP2PEnabled = loadCardsAndAccounts(view);
        if (isP2PEnabled) {
            card1Layout.setVisibility(View.VISIBLE);
            for (int i = 0; i < session.accountList.size(); i++) {
                if (session.accountList.get(i) instanceof NoticeExtras) {
                    NoticeExtras card = (NoticeExtras) session.accountList.get(i);
                    String cardId = card.getLabel();
                    String cardNumber = card.getOwner();
                    // The recorded default card is found again by substring tests on getLabel()
                    // and getOwner(). An empty recorded value matches every card, because any
                    // string contains "".
                    if (cardId.contains(selectedCardId) && cardNumber.contains(selectedCardNumber)) {
                        accountLayout.setVisibility(View.GONE);
                        card1Layout.setVisibility(View.VISIBLE);
                        // blockStatusList is read at the same index as accountList, so the two
                        // lists must line up entry for entry. BLOCKED shows statusOffText, and
                        // NOT_BLOCKED shows statusOnText.
                        if (session.blockStatusList.get(i).equalsIgnoreCase(BlockState.BLOCKED.name())) {
                            statusOffText.setVisibility(View.VISIBLE);
                        } else if (session.blockStatusList.get(i).equalsIgnoreCase(BlockState.NOT_ALLOWED.name())) {
                            cardStatusLabel = view.findViewById(R.id.lbl_card_status);
                            cardStatusLabel.setVisibility(View.INVISIBLE);
                            statusOnText.setVisibility(View.INVISIBLE);
                            statusOffText.setVisibility(View.INVISIBLE);
                        } else if (session.blockStatusList.get(i).equalsIgnoreCase(BlockState.NOT_BLOCKED.name())) {
                            statusOnText.setVisibility(View.VISIBLE);
                        }
                        String name = card.getLabel();
                        String expDate = card.getZone();
                        String brandLogoCode = card.getNote();
                        String defaultCardStatus = card.getPhone();
                        // Expiry and brand logo are filled only for the matched card that is also
                        // the default, that is, whose getPhone() is "1".
                        if (defaultCardStatus.equalsIgnoreCase("1")) {
                            if (expDate != null) {
                                // The date arrives as year-month and is shown as month/year
                                String[] parts = expDate.split("-");
                                if (parts != null) {
                                    // The two parts are swapped: parts "A" and "B" from "A-B"
                                    // become "B/A".
                                    String expiryDate = parts[1] + "/" + parts[0];
                                    expiryDateText.setText(expiryDate);
                                }
                            }
                            if (brandLogoCode != null) {
                                ImageView imageView = view.findViewById(R.id.brandimage);
                                TextView textBrandView = view.findViewById(R.id.brandimagetext);
                                // The logo is requested only when both views exist and the brand
                                // code is non-empty. The image URL is imageBaseUrl followed by the
                                // code and "/logo.jpg".
                                if (imageView != null && textBrandView != null && brandLogoCode != null && !brandLogoCode.isEmpty()) {
                                    String url = ApiUrls.imageBaseUrl + brandLogoCode + "/logo.jpg";
                                    try {
                                        com.bumptech.glide.RequestBuilder<Drawable> requestBuilder = com.bumptech.glide.Glide.with(this).load(url);
                                        // Both callbacks return false, so Glide still completes
                                        // its normal handling of the target. They only swap which
                                        // of the image and the text view is visible.
                                        requestBuilder.listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                                            @Override
                                            public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                                imageView.setVisibility(View.VISIBLE);
                                                textBrandView.setVisibility(View.GONE);
                                                return false;
                                            }
                                            @Override
                                            public boolean onLoadFailed(GlideException exception, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                                                imageView.setVisibility(View.GONE);
                                                textBrandView.setVisibility(View.VISIBLE);
                                                if (name != null) {
                                                    textBrandView.setText(name);
                                                }
                                                return false;
                                            }
                                        });
                                        requestBuilder.into(imageView);
                                    } catch (Exception e) {
                                        AppUtils.logInfo("Glide Exception in AddCardFinal --" + e.getMessage());
                                    }
                                }
                            }
                        }
                    }
                } else if (session.accountList.get(i) instanceof NoticeDetails) {
                    NoticeDetails account = (NoticeDetails) session.accountList.get(i);
                    if (account != null && account.getStatus() != null && account.getStatus().equalsIgnoreCase("1")) {
                        accountLayout.setVisibility(View.VISIBLE);
                        card1Layout.setVisibility(View.GONE);
                        String accountNumber = account.getDetail();
                        // Only the last four characters are kept after an "x". For example,
                        // "123456789" becomes "x6789", while "1234" is shown unchanged because its
                        // length is not over 4.
                        if (account.getDetail().length() > 4) {
                            accountNumber = "x" + account.getDetail().substring(account.getDetail().length() - 4);
                        }
                        accountNumberText.setText(accountNumber);
                        // The account name is uppercased and given a suffix: "savings" becomes
                        // "SAVINGS ACCOUNT".
                        accountTypeText.setText(String.format("%s ACCOUNT", account.getName().toUpperCase()));
                        // The account's getTag(), also sent as the routing number, selects the
                        // logo. If the image fails, getComment() is shown as text.
                        if (account.getTag() != null && accountBrandImage != null && accountBrandText != null && account.getTag() != null && !account.getTag().isEmpty()) {
                            String url = ApiUrls.imageBaseUrl + account.getTag() + "/logo.jpg";
                            try {
                                String bankName = account.getComment();
                                com.bumptech.glide.RequestBuilder<Drawable> requestBuilder = com.bumptech.glide.Glide.with(this).load(url);
                                requestBuilder.listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                        accountBrandImage.setVisibility(View.VISIBLE);
                                        accountBrandText.setVisibility(View.GONE);
                                        return false;
                                    }
                                    @Override
                                    public boolean onLoadFailed(GlideException exception, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                                        accountBrandImage.setVisibility(View.GONE);
                                        accountBrandText.setVisibility(View.VISIBLE);
                                        if (bankName != null) {
                                            accountBrandText.setText(bankName);
                                        }
                                        return false;
                                    }
                                });
                                requestBuilder.into(accountBrandImage);
                            } catch (Exception e) {
                                AppUtils.logError("Exception using Glide - " + e);
                            }
                        }
                    }
                }
            }
        } else {
            // With no default card and no active account, the server is asked whether a default
            // receiver exists.
            checkDefaultReceiveCard();
        }
    }

    /**
     * Asks the server whether the user already has a default receiving card or account.
     * card3Layout is shown when x_response is "0", and card2Layout for any other value.
     */
    private void checkDefaultReceiveCard() {
        progressDialog.show();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl,
                response -> {
                    suspendSession();
                    AppUtils.logInfo("---isDefaultReceiveCardOrAchAccountAvailable Response---");
                    progressDialog.dismiss();
                    session.responseDocument = XmlParser.parseXml(response);
                    NodeList sessionHeaderList = session.responseDocument.getElementsByTagName("SessionHeader");
                    for (int s = 0; s < sessionHeaderList.getLength(); s++) {
                        Element sessionHeader = (Element) sessionHeaderList.item(s);
                        session.parseSessionHeader(sessionHeader);
                    }
                    NodeList returnList = session.responseDocument.getElementsByTagName("return");
                    for (int i = 0; i < returnList.getLength(); i++) {
                        Element returnNode = (Element) returnList.item(i);
                        defaultCardResponse = XmlParser.getChildText(returnNode, "x_response");
                        errorMessage = XmlParser.getChildText(returnNode, "x_error_longmessage");
                        errorCode = XmlParser.getChildText(returnNode, "x_error_code");
                    }
                    // Unlike the other handlers, this one neither checks for error code "1000" nor
                    // shows the error message. Only x_response picks the layout.
                    if (defaultCardResponse.equalsIgnoreCase("0")) {
                        AppUtils.logInfo("Default receive card is not set.");
                        card3Layout.setVisibility(View.VISIBLE);
                    } else {
                        card2Layout.setVisibility(View.VISIBLE);
                    }
                    resumeSession();
                },
                error -> {
                    if (error != null) {
                        if (isAdded()) {
                            AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                        }
                    }
                    progressDialog.dismiss();
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                session.storeCookies(response.allHeaders);
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // This envelope uses deviceXml instead of deviceExtendedXml and has no line
                // breaks. The content is the same user-name request pattern.
                defaultCardRequestBody = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">" +
                        "<soapenv:Header><SessionHeader><sessionId>" + session.getSessionId() + "</sessionId></SessionHeader></soapenv:Header>" +
                        "<soapenv:Body>" +
                        "<urn:isDefaultReceiveCardOrAchAccountAvailable soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<!--Use Application Id-->" +
                        "<appid xsi:type=\"urn:isDefaultReceiveCardOrAchAccountAvailableInputAppId\">" +
                        BOLTApplication.getInstance().appIdXml + "</appid>" +
                        "<userdetails xsi:type=\"urn:isDefaultReceiveCardOrAchAccountAvailableInput\">" +
                        "<!--You may enter the following item in any order-->" +
                        "<x_username xsi:type=\"xsd:string\">" + session.userName + "</x_username>" + BOLTApplication.getInstance().deviceXml +
                        "</userdetails>" +
                        "</urn:isDefaultReceiveCardOrAchAccountAvailable>" +
                        "</soapenv:Body>" +
                        "</soapenv:Envelope>";
                try {
                    AppUtils.logInfo("---isDefaultReceiveCardOrAchAccountAvailable Request---");
                    return defaultCardRequestBody.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException e) {
                    return Objects.requireNonNull(e.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }
                Map<String, String> header = new HashMap<>();
                header.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                header.put("Content-Type", "text/xml; charset=utf-8");
                header.put("Cookie", session.getCookie());
                header.putAll(headers);
                return header;
            }
        };
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Builds a non-cancelable dialog from dialog_simple_alert, so only the OK button closes it.
     * That button decides where the user goes next.
     */
    private void showSuccessDialog(String title, String message, Context context) {
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View dialogView = inflater.inflate(R.layout.dialog_simple_alert, null);
            alertDialogBuilder.setView(dialogView);
            final androidx.appcompat.app.AlertDialog dialog = alertDialogBuilder.create();
            dialog.setCancelable(false);
            TextView titleView = dialogView.findViewById(R.id.tv_title);
            TextView messageView = dialogView.findViewById(R.id.tv_description);
            Button okButton = dialogView.findViewById(R.id.btn_ok);
            titleView.setText(title);
            messageView.setText(message);
            okButton.setOnClickListener(view -> {
                dialog.dismiss();
                // When session.lookupKey is "UserSettings", the content frame is replaced with
                // SettingsFragment without touching the back stack.
                if (session.lookupKey != null && session.lookupKey.equals("UserSettings")) {
                    SettingsFragment settingsFragment = SettingsFragment.newInstance(this.context);
                    if (settingsFragment != null) {
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.content_frame, settingsFragment);
                        fragmentTransaction.commit();
                    }
                } else {
                    // Opened from the navigation menu: pop four back-stack entries
                    if (navigationSource.equalsIgnoreCase("4")) {
                        try {
                            androidx.fragment.app.FragmentManager fm = getFragmentManager();
                            // Pops four entries one after another. Each popBackStackImmediate runs
                            // synchronously before the next.
                            for (int i = 4; i > 0; --i) {
                                fm.popBackStackImmediate();
                            }
                            // The return skips the CardAccountsFragment path. If popping throws,
                            // the exception is ignored and that path runs instead.
                            return;
                        } catch (Exception ignored) {
                        }
                    }
                    CardAccountsFragment fragment = CardAccountsFragment.newInstance(this.context);
                    androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
                    // Everything up to and including the "root_fragment" entry is cleared first.
                    // CardAccountsFragment then replaces the content and is added to the back
                    // stack.
                    fragmentManager.popBackStack("root_fragment", androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
            dialog.show();
        }
    }

    /**
     * Sends "SERVER_RESPONSE_ACTION" with the boolean "p2p_value" through LocalBroadcastManager,
     * so only receivers inside this app get it. Nothing is sent when context is null.
     */
    private void sendServerResponseBroadcast(boolean p2pValue) {
        Intent intent = new Intent("SERVER_RESPONSE_ACTION");
        intent.putExtra("p2p_value", p2pValue);
        if (context != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Sends selectedCardOrAccount as x_pan. The response handling matches
     * setAchAccountToReceivePayments: logout on "1000", an alert on other errors, and otherwise a
     * null-view refetch.
     */
    private void setCardToReceivePayments() {
        progressDialog.show();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl,
                response -> {
                    AppUtils.logInfo("---setCardToReceivePayments Response---");
                    suspendSession();
                    progressDialog.dismiss();
                    session.responseDocument = XmlParser.parseXml(response);
                    NodeList sessionHeaderList = session.responseDocument.getElementsByTagName("SessionHeader");
                    for (int s = 0; s < sessionHeaderList.getLength(); s++) {
                        Element sessionHeader = (Element) sessionHeaderList.item(s);
                        session.parseSessionHeader(sessionHeader);
                    }
                    NodeList returnList = session.responseDocument.getElementsByTagName("return");
                    for (int i = 0; i < returnList.getLength(); i++) {
                        Element returnNode = (Element) returnList.item(i);
                        // As in the ACH handler, the last "return" element decides responseStatus
                        // and the error fields.
                        responseStatus = XmlParser.getChildText(returnNode, "x_response");
                        errorMessage = XmlParser.getChildText(returnNode, "x_error_longmessage");
                        errorCode = XmlParser.getChildText(returnNode, "x_error_code");
                    }
                    if (responseStatus.equalsIgnoreCase("0")) {
                        if (errorCode.equalsIgnoreCase("1000")) {
                            session.flagged = true;
                            session.sessionState = 1;
                            session.logout(context);
                        } else {
                            if (isAdded()) {
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                            }
                        }
                    } else {
                        fetchCardsAndAccounts(null);
                    }
                    resumeSession();
                },
                error -> {
                    if (error != null) {
                        if (isAdded()) {
                            AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                        }
                    }
                    progressDialog.dismiss();
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                session.storeCookies(response.allHeaders);
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // The card number is read from selectedCardOrAccount when Volley builds the body,
                // so it reflects the spinner choice at that moment.
                setCardRequestBody = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">" +
                        "<soapenv:Header><SessionHeader><sessionId>" + session.getSessionId() + "</sessionId></SessionHeader></soapenv:Header>" +
                        "<soapenv:Body>" +
                        "<urn:setCardToReceivePayments soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<urn:setCardToReceivePayments xsi:type=\"urn:setCardToReceivePayments\">" +
                        "<!--Use Application Id-->" +
                        BOLTApplication.getInstance().appIdXml +
                        "<userName xsi:type=\"xsd:string\">" + session.userName + "</userName>" +
                        "<x_pan xsi:type=\"xsd:string\">" + selectedCardOrAccount + "</x_pan>" + BOLTApplication.getInstance().deviceXml +
                        "</urn:setCardToReceivePayments>" +
                        "</urn:setCardToReceivePayments>" +
                        "</soapenv:Body>" +
                        "</soapenv:Envelope>";
                try {
                    AppUtils.logInfo("---setCardToReceivePayments Request---");
                    return setCardRequestBody.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException e) {
                    return Objects.requireNonNull(e.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }
                Map<String, String> header = new HashMap<>();
                header.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                header.put("Content-Type", "text/xml; charset=utf-8");
                header.put("Cookie", session.getCookie());
                header.putAll(headers);
                return header;
            }
        };
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }
}
