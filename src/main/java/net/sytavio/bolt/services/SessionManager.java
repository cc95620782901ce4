/*
 * Holds one shared session state object whose public fields and lists are filled from parsed XML
 * DOM replies and HTTP cookie headers, and which screens read directly. The parsers walk DOM
 * NodeLists element by element and either rebuild or append to these lists. parseDestinations must
 * run before parseTravelNotices, because buildTravelNotice maps destination ids through the
 * destinations list. storeCookies and parseSessionHeader feed getCookie. clearSession resets most
 * fields. The dialog helpers either start the logout service or open another app or its store
 * page.
 */
package net.sytavio.bolt.services;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.account.ContactInfo;
import net.sytavio.bolt.account.Couple;
import net.sytavio.bolt.account.IndexedRecord;
import net.sytavio.bolt.account.NoticeDetails;
import net.sytavio.bolt.account.NoticeExtras;
import net.sytavio.bolt.account.TravelNotice;
import net.sytavio.bolt.alerts2.BlockState;
import net.sytavio.bolt.alerts2.CardAlerts;
import net.sytavio.bolt.cache.CachePrefs;
import net.sytavio.bolt.util.AppConfig;
import net.sytavio.bolt.util.AppUtils;

import com.android.volley.Header;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Singleton that holds runtime state for the current app session:
 * parsed response data, card lists, accounts and notices.
 */
public class SessionManager {

    /**
     * Created lazily by getInstance and dropped by resetInstance. The next getInstance then builds
     * a fresh object with empty lists, while any caller still holding the old reference keeps
     * working on the old one.
     */
    private static SessionManager instance;

    public Element errorElement;
    public Document responseDocument, cardDocument, travelDocument;
    public String sessionToken, pendingCode, queryDetail, userId, vaultId, webToken, xmlPayload, pickedDate, yLabel, travelLabel, xmlSection;
    public String sessionId, phoneNumber, status, message;
    /**
     * Written only by parseSessionHeader, and only with a non-empty id. It is read through
     * getSessionId and nulled by clearSession.
     */
    private String sessionIdValue;
    public String xmlSection0, xmlSection2, xmlSection3, xmlSection4;
    public String zSection;
    public int selectedIndex = 0, retryCount, eligibilityLevel;
    int pendingRequests;
    public boolean loading = false;
    /**
     * Cleared in clearSession; no method in this class adds to it.
     */
    ArrayList<String> pendingLogs = new ArrayList<String>();

    /**
     * aggregatorId is set by parseDetails from x_aggregator_id. enrollmentCode is overwritten by
     * every x_mobile_enrollment_code in parseCardInquiries, so it ends up holding the last card's
     * code.
     */
    public String keyName, lookupKey, vendorName, enrollmentCode, nickname, summary, merchantName, hostName, uri, greetingText, aggregatorId;
    public boolean enabled = true;
    /**
     * Starts as "" and is replaced by parseDetails whenever an x_terms_required element appears;
     * clearSession does not reset it.
     */
    public String termsRequired = "";

    public String logoutStatus, kycStatus, bankName, deviceId, accountId, errorMessage;
    public String fundingSource, gatewayResponse, inquiryResult, cardBlockStatus, journeyId, noticeText;

    /**
     * transactionSuccess starts true and changes only in parseDetails when newCard is true.
     * esignRequired comes from the esignRequired element, and loggedOut is set by the logout
     * dialog. clearSession resets none of these flags.
     */
    public boolean esignRequired = false, loggedOut = false, gated = false, hasError = false, transactionSuccess = true;
    //this is used to store ach accounts
    public ArrayList<NoticeDetails> achAccounts;
    /**
     * blockStatusList gets one entry per blockStatus element in parseCardInquiries, in document
     * order. clearSession empties all three lists.
     */
    public ArrayList<String> accountNames, cardLabelsList, blockStatusList;
    public CardAlerts cardAlerts;
    public ArrayList<String> accountRecords;
    /**
     * Holds NoticeExtras entries from inquiry results, followed by NoticeDetails entries from ACH
     * accounts. clearSession sets it to null, and it is recreated by parseCardInquiries or by the
     * reset branch of parseDetails.
     */
    public ArrayList<IndexedRecord> accountList;
    /**
     * One Couple per x_pan, built by parseCardList and replaced with a new list on each call.
     */
    public ArrayList<Couple> cardList2;
    /**
     * Id/name pairs from parseDestinations, with the id stored as host and the name as path.
     */
    public ArrayList<ContactInfo> destinations;
    /**
     * Replaced with a new list on each parseTravelNotices call.
     */
    public ArrayList<TravelNotice> travelNotices;

    /**
     * parseCardInquiries puts "Select Card" at index 0 of cardDisplayNames, cardMaskedNumbers and
     * eligibleCardNumbers, and parseCardList does the same for cardNumberLabels and
     * cardLabelsWithPan. Real cards therefore start at index 1.
     */
    public ArrayList<String> cardDisplayNames, cardMaskedNumbers, eligibleCardNumbers, cardNumberLabels, cardLabelsWithPan, expirationDates;
    public ArrayList<String> blockedCards, blockedList, resultCodes;
    /**
     * Never assigned here; clearSession empties it when one has been set.
     */
    public ArrayAdapter<String> cardAdapter;
    public ArrayList<String> selectedCards, selectedTerms, userGroup, vaultList;
    public String userName, password, email, termsText, givenName, infoMessage, joinedDate, networkStatus;
    /**
     * Null until storeCookies sees a cookie header. getCookie then falls back to the session
     * id.
     */
    public String enrollmentVariantId, cookieHeader = null;
    /**
     * currentAggregatorId holds the last x_aggregator_id seen by parseCardInquiries, and lastPan
     * the last x_pan seen.
     */
    public String currentAggregatorId, billingName, addressLine, zipCode, cardType, dueDate, lastPan, mobileNumber, ownerName, originalPan;
    public boolean eligible = false, termsAccepted, flagged;
    public boolean isDirty;
    public ArrayList<String> p2pDefaultCodes;
    public ArrayList<String> p2pEligibilityValues;
    public ArrayList<String> p2pEligibilityCodes;
    public ArrayList<String> aggregatorNames, cardNumbers, cardExpiries;
    public String accountRef, quoteId, queryText, uploadTokenText = null, verificationCodeText = null;
    /**
     * Set to 1 together with flagged when a reply reports the session expired (x_error_code 1000).
     */
    public int sessionState, cardCount;
    // selected card (pan, bin, block status and exclusion), device-registration card (footerText)
    public String pan, bin, cardExpiration, cardLabel, blockMessage, footerText;
    public boolean panExcluded, achDialogShown, isInternalNavigation;
    // recipients: spinner labels and the e-mail, nickname and active code at the same index minus 1
    public ArrayList<String> recipientLabels, recipientEmails, recipientNicknames, recipientCodes;
    public String pendingNickname, savedNotes, selectedMaskedCard, activeCode;
    public String approvalAmount, approvalServiceFee, approvalTotalAmount, approvalPan, approvalName, approvalEmail, approvalPinRequired;
    public String resultAmount, resultServiceFee, resultTotalAmount, resultTransactionType, resultPan, resultAccountType, resultReferenceNumber;
    public String resultTransactionTime, resultSenderZipCode, resultMemo, resultRecipientNickName, resultRecipientEmail;
    public String familyName, middleInitial, secondaryEmail, city, state, rememberMeFlag, lastResponseCode;
    public String termsVersion, helpUrl, helpVersion, privacyPolicyText, privacyPolicyVersion;
    /**
     * inquiryResults and pendingCodes are allocated at declaration, while cardAccounts stays null.
     */
    public ArrayList<String> cardAccounts, inquiryResults = new ArrayList<>(), pendingCodes = new ArrayList<>();

    /**
     * Allocates every list that clearSession and the parsers clear without a null check.
     * achAccounts, selectedCards, selectedTerms, userGroup and vaultList stay null
     * until assigned.
     */
    public SessionManager() {
        Integer.valueOf(0);
        accountNames = new ArrayList<>();
        cardLabelsList = new ArrayList<>();
        blockStatusList = new ArrayList<>();
        accountRecords = new ArrayList<>();
        accountList = new ArrayList<>();
        cardList2 = new ArrayList<>();
        destinations = new ArrayList<>();
        travelNotices = new ArrayList<>();
        cardDisplayNames = new ArrayList<>();
        cardMaskedNumbers = new ArrayList<>();
        eligibleCardNumbers = new ArrayList<>();
        cardNumberLabels = new ArrayList<>();
        cardLabelsWithPan = new ArrayList<>();
        expirationDates = new ArrayList<>();
        p2pDefaultCodes = new ArrayList<>();
        p2pEligibilityValues = new ArrayList<>();
        p2pEligibilityCodes = new ArrayList<>();
        blockedCards = new ArrayList<>();
        blockedList = new ArrayList<>();
        resultCodes = new ArrayList<>();
    }

    // Builds a NoticeExtras from an inquiry result and the card fields parsed before it
    private NoticeExtras buildNoticeExtras(NodeList valueElements, String aggregatorId1, String aggregatorName1, String merchantName, String statusMessage, String scheduled, String templateCategoryId, String templateCategoryName) {
        Element v1, v2;
        // item returns null for an index at or past the list length.
        if ((v1 = (Element) valueElements.item(2)) == null) {
            v2 = (Element) valueElements.item(1);
        }
        NoticeExtras bankInfo = new NoticeExtras();
        // At the call in parseCardInquiries this argument is the pan string "aggregatorName:pan".
        // Splitting on ":" gives the label and the owner, so "Alpha:xxxx1234" sets the label to
        // "Alpha" and the owner to "xxxx1234". An empty pan splits to one part, and both stay
        // unset.
        String[] meta = aggregatorName1.split(":");
        // The note, zone, street, email, url and phone setters run for each element child. An
        // inquiry result with no element children therefore returns a NoticeExtras with none of
        // them set.
        for (int i = 0; i < valueElements.getLength(); i++) {
            if (valueElements.item(i).getNodeType() == Node.ELEMENT_NODE) {
                if (valueElements.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element el = (Element) valueElements.item(i);
                    bankInfo.setNote(aggregatorId1);
                    // Each element child needs a text child: for an empty element getFirstChild
                    // returns null and this line throws.
                    String value = el.getFirstChild().getNodeValue();
                    if (meta.length > 1) {
                        bankInfo.setLabel(meta[0]);
                        bankInfo.setOwner(meta[1]);
                    }
                    // Only the ledger balance, available balance and account type elements fill
                    // the kind, channel and ignored slots; other element names leave them unset.
                    if ("x_ledger_balance".equals(el.getNodeName())) {
                        bankInfo.setKind(value);
                    } else if ("x_available_balance".equals(el.getNodeName())) {
                        bankInfo.setChannel(value);
                    } else if ("x_account_type".equals(el.getNodeName())) {
                        bankInfo.setIgnored(value);
                    }
                    // As passed from parseCardInquiries, these five values are the expiry date,
                    // the block status, the P2P eligibility code, the mobile enrollment code and
                    // the P2P default receive code.
                    bankInfo.setZone(merchantName);
                    bankInfo.setStreet(statusMessage);
                    bankInfo.setEmail(scheduled);
                    bankInfo.setUrl(templateCategoryId);
                    bankInfo.setPhone(templateCategoryName);
                }
            }
        }
        return bankInfo;
    }

    // Builds a Couple from the card fields parsed in parseCardList
    private Couple buildCouple(String accountLabel, String labelHint, String maskedLast4, String description, String indexValue, String eligibility) {
        // As called from parseCardList, the arguments are, in order: the aggregator id, the
        // aggregator name, the full x_pan value, the expiry date, the mobile enrollment code and
        // the aggregator's terms status.
        Couple card = new Couple();
        card.clearFirst(accountLabel);
        card.clearSecond(labelHint);
        card.setSecond(maskedLast4);
        card.setFirst(description);
        card.setIgnored(indexValue);
        card.setDiscarded(eligibility);
        return card;
    }

    // Builds a TravelNotice from the parsed notice fields
    private TravelNotice buildTravelNotice(String noticeId, String tripName, String startDate, String endDate, String submissionDate, String fiName, String pan, String note, String travelDestinationIds) {
        TravelNotice notice = new TravelNotice();
        notice.setReference(noticeId);
        // A null trip name or note is stored as "" so readers never get null for these two
        // fields.
        notice.setRegion(tripName == null ? "" : tripName);
        notice.setStartText(startDate);
        notice.setUpdatedOn(endDate);
        notice.setPublishedText(submissionDate);
        notice.setSummary(fiName);
        notice.setCategory(pan);
        notice.setTitle(note != null ? note : "");
        // Converts the comma-separated ids to "##"-joined names through the destinations list, so
        // destinations must already be parsed for the names to appear.
        notice.setCode(travelDestinations(travelDestinationIds));
        return notice;
    }

    // create ContactInfo object tied to parsed strings
    private ContactInfo buildContactInfo(String id, String name) {
        // travelDestinations matches on host (the id) and formatDestinations on path (the name),
        // so the two fields must stay paired.
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setHost(id);
        contactInfo.setPath(name);
        return contactInfo;
    }

    // Maps comma-separated destination ids to their names joined with "##"
    private String travelDestinations(String travelDestinationIds) {
        // A null input gives "". Ids are compared ignoring case but not trimmed, so " 7" does not
        // match "7". For destinations 3 to "Paris" and 7 to "Rome", the input "3,7" gives
        // "Paris##Rome", and ids with no match are skipped.
        String travelDestinationNames = "";
        StringBuilder temp = new StringBuilder();
        if (travelDestinationIds != null) {
            for (String td : travelDestinationIds.split(",")) {
                for (int i = 0; i < destinations.size(); i++) {
                    ContactInfo ci = destinations.get(i);
                    if (ci.getHost().equalsIgnoreCase(td)) {
                        temp.append(destinations.get(i).getPath());
                        temp.append("##");
                    }
                }
            }
            if (temp.length() > 0) {
                // Drops the trailing "##" (two characters) after the last name.
                temp = new StringBuilder(temp.substring(0, temp.length() - 2));
            }
            travelDestinationNames = temp.toString();
            AppUtils.logInfo("temp destination names = " + travelDestinationNames);
        }
        return travelDestinationNames;
    }

    /**
     * Synchronized so that two threads calling it at once cannot create two instances.
     */
    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    /**
     * Escapes the XML special characters and also '/' as "&#47;". For example, "a<b&c" becomes
     * "a&lt;b&amp;c". A null input throws NullPointerException.
     */
    public String escapeXml(String input) {
        // replace ampersand first to avoid double-encoding other entities
        if (input.contains("&")) {
            input = input.replace("&", "&amp;");
        }
        // '/' becomes a numeric character reference. Because '&' was already replaced, the '&'
        // this adds is not escaped again.
        if (input.contains("/")) {
            input = input.replace("/", "&#47;");
        }
        if (input.contains("\"")) {
            input = input.replace("\"", "&quot;");
        }
        if (input.contains("'")) {
            input = input.replace("'", "&apos;");
        }
        if (input.contains("<")) {
            input = input.replace("<", "&lt;");
        }
        if (input.contains(">")) {
            input = input.replace(">", "&gt;");
        }
        return input;
    }

    public String formatStatus(String raw, String label) {
        // Only a raw value of "1" reads as active. For example, formatStatus("1", "Alerts") gives
        // "Alerts (Active)", while "0", "" or any other value gives "(Inactive)". A null raw value
        // throws.
        return label + " " + (raw.equalsIgnoreCase("1") ? "(Active)" : "(Inactive)");
    }

    /**
     * Lists are cleared in place, so adapters or views holding the same list objects see them
     * empty. cookieHeader, the boolean flags, achAccounts, cardList2, destinations
     * and travelNotices are left as they are.
     */
    public void clearSession() { // reset the session state
        sessionToken = null;
        pendingCode = null;
        queryDetail = null;
        userId = null;
        vaultId = null;
        webToken = null;
        xmlPayload = null;
        pickedDate = null;
        cardAlerts = null;
        // Unlike most lists here, this one is set to null rather than cleared, so readers must
        // check it until the next parse recreates it.
        accountList = null;
        travelLabel = null;
        userName = null;
        password = null;
        cardType = null;
        dueDate = null;
        email = null;
        givenName = null;
        termsText = null;
        infoMessage = null;
        joinedDate = null;
        keyName = null;
        lookupKey = null;
        networkStatus = null;
        // ArrayAdapter.clear also notifies attached views unless notifyOnChange was turned off.
        if (cardAdapter != null) cardAdapter.clear();
        if (selectedCards != null) selectedCards.clear();
        if (selectedTerms != null) selectedTerms.clear();
        if (userGroup != null) userGroup.clear();
        if (vaultList != null) vaultList.clear();
        Integer.valueOf(0);
        Integer.valueOf(0);
        errorElement = null;
        xmlSection = null;
        yLabel = null;
        zSection = null;
        xmlSection0 = null;
        xmlSection2 = null;
        xmlSection3 = null;
        xmlSection4 = null;
        accountId = null;
        bankName = null;
        cardBlockStatus = null;
        deviceId = null;
        errorMessage = null;
        fundingSource = null;
        gatewayResponse = null;
        hostName = null;
        inquiryResult = null;
        if (accountNames != null) accountNames.clear();
        if (cardLabelsList != null) cardLabelsList.clear();
        if (accountRecords != null) accountRecords.clear();
        if (blockStatusList != null) blockStatusList.clear();
        uploadTokenText = null;
        verificationCodeText = null;
        cardDocument = null;
        // These lists are cleared without a null check. This holds because the constructor
        // allocates them and the parsers only ever replace them with new lists, never with null.
        p2pDefaultCodes.clear();
        p2pEligibilityValues.clear();
        p2pEligibilityCodes.clear();
        blockedCards.clear();
        lastPan = null;
        eligibleCardNumbers.clear();
        cardNumberLabels.clear();
        cardDisplayNames.clear();
        cardMaskedNumbers.clear();
        cardLabelsWithPan.clear();
        expirationDates.clear();
        blockedList.clear();
        resultCodes.clear();
        greetingText = null;
        aggregatorId = null;
        travelDocument = null;
        uri = null;
        vendorName = null;
        enrollmentCode = null;
        summary = null;
        merchantName = null;
        status = null;
        responseDocument = null;
        phoneNumber = null;
        sessionId = null;
        message = null;
        selectedIndex = 0;
        // After this, getSessionId returns null, so getCookie returns cookieHeader if one was
        // stored and "" otherwise.
        sessionIdValue = null;
        pendingLogs.clear();
    }

    public void showLogoutDialog(final Context mContext) {
        // show logout confirmation dialog
        AlertDialog dialog = null;
        final AlertDialog finalDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the dialog supplies the container through setView.
        View layout = inflater.inflate(R.layout.dialog_simple_logout, null);
        builder.setView(layout);
        dialog = builder.create();
        finalDialog = dialog;
        // The dialog cannot be cancelled, so it closes only through one of its two buttons.
        finalDialog.setCancelable(false);
        TextView titleView = layout.findViewById(R.id.tv_title);
        titleView.setText(mContext.getString(R.string.logoutitle));
        TextView messageView = layout.findViewById(R.id.tv_description);
        messageView.setText(mContext.getString(R.string.logoutmessage));
        Button logout = layout.findViewById(R.id.btn_logout);
        logout.setOnClickListener(v -> {
            finalDialog.dismiss();
            getInstance().loggedOut = true;
            // A missing preference reads as "", which is not "0", so the cache and session are
            // cleared only when the stored flag is exactly "0". In every case the logout service
            // still starts below.
            boolean checkRememberMe = AppConfig.loginPrefs.getString("BOLT$_REMEMBER_ME", "").equals("0");
            if (checkRememberMe) {
                CachePrefs.clearAll(mContext.getApplicationContext());
                SessionManager.this.clearSession();
            }
            logout(mContext);
        });
        Button cancel = layout.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(v -> finalDialog.dismiss());
        finalDialog.show();
    }

    public void showAppLinkDialog(String alerts_header, String link_message2, final Context mContext) {
        // The second argument must hold message text and link text separated by "|". Without a
        // "|", index 1 does not exist and this throws ArrayIndexOutOfBoundsException.
        String link_message = link_message2.split("\\|")[0];
        String link_url = link_message2.split("\\|")[1];
        // show app link dialog
        AlertDialog dialog = null;
        final AlertDialog finalDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_applink_alerts, null);
        builder.setView(layout);
        dialog = builder.create();
        finalDialog = dialog;
        finalDialog.setCancelable(false);
        TextView titleView = layout.findViewById(R.id.tv_title);
        titleView.setText(alerts_header);
        TextView messageView = layout.findViewById(R.id.tv_description);
        messageView.setText(link_message);
        Button logout = layout.findViewById(R.id.btn_open);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalDialog.dismiss();
                // extractUrls pulls the URL out of the link text, and its "id" query parameter is
                // taken as the package name. A missing parameter gives null, which goes to the
                // store branch.
                String packageName = Uri.parse(extractUrls(link_url)).getQueryParameter("id");
                if (packageName != null && isAppInstalled(mContext, packageName)) {
                    AppUtils.logInfo("app is installed = " + packageName);
                    Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
                    // NEW_TASK is required when mContext is not an Activity. CLEAR_TOP brings an
                    // existing instance of the target activity forward.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(launchIntent);
                } else {
                    AppUtils.logInfo("app is not installed = " + packageName);
                    try {
                        // Tries the store app's market URI first. If no activity handles it,
                        // ActivityNotFoundException falls back to the store's web page with the
                        // same package id.
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException anfe) {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }
                }
            }
        });
        Button cancel = layout.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(v -> finalDialog.dismiss());
        finalDialog.show();
    }

    // Persist cookies returned from HTTP response into SessionCookies
    public void storeCookies(List<Header> cookies) {
        SessionCookies session = SessionCookies.getInstance();
        // Only headers whose name contains "Set-Cookie" are read. From each one, only the part
        // before the first ';' (name=value) is kept, so "PHPSESSID=abc; path=/" stores
        // "PHPSESSID=abc".
        for (int i = 0; i < cookies.size(); i++) {
            String head = cookies.get(i).getName();
            String value = cookies.get(i).getValue();
            if (head.contains("Set-Cookie")) {
                if (value.contains("PHPSESSID")) {
                    if (value != null) {
                        String sessX = value.split(";")[0];
                        session.setPhpSessionId(sessX);
                    }
                } else {
                    if (value != null) {
                        String[] parts = value.split(";");
                        // A value without PHPSESSID is checked against both remaining cookie
                        // names, so a single header value can set both.
                        if (value.contains("BIGipServerMobileProd2_Pool")) {
                            session.setBigIpCookie(parts[0]);
                        }
                        if (value.contains("TS01875df8")) {
                            session.setTsCookie(parts[0]);
                        }
                    }
                }
            }
        }
        // cookieHeader is replaced only when the built header is non-empty, so a reply without
        // these cookies keeps the previous header.
        String str1 = session.buildCookieHeader();
        String str2;
        if (!str1.equalsIgnoreCase("")) {
            str2 = session.buildCookieHeader();
        } else str2 = "";
        if (!str2.isEmpty()) {
            cookieHeader = str2;
        }
    }

    // Stores the session ID found under the given element
    public void parseSessionHeader(Element document) {
        // A null element or a missing or empty sessionId leaves the stored id unchanged, so it
        // carries across replies that omit it.
        if (document != null) {
            String sessId = XmlParser.getChildText(document, "sessionId");
            if (sessId != null && !sessId.isEmpty()) {
                sessionIdValue = sessId;
            }
        }
    }

    // to parse the achAccounts
    public void parseAchAccounts(NodeList achAccounts) {
        // Each call starts a new achAccounts list, but every entry is also appended to
        // accountList, which is not cleared here. parseDetails rebuilds accountList first so that
        // entries are not repeated.
        this.achAccounts = new ArrayList<NoticeDetails>();
        for (int i = 0; i < achAccounts.getLength(); i++) {
            if (achAccounts.item(i).getNodeType() == Node.ELEMENT_NODE) {
                NodeList children = achAccounts.item(i).getChildNodes();
                NoticeDetails info = new NoticeDetails();
                // The loop stops at the first null item as well as at the list length.
                for (int k = 0; k < children.getLength() && children.item(k) != null; k++) {
                    if (children.item(k).getNodeType() == Node.ELEMENT_NODE) {
                        Element el = (Element) children.item(k);
                        // Maps account type to name, use to kind, routing number to tag, account
                        // number to detail, default receive flag to status and bank name to
                        // comment. Only the account type tag is compared ignoring case.
                        if (el.getNodeName().equalsIgnoreCase("x_account_type")) {
                            info.setName(el.getFirstChild().getNodeValue());
                        }
                        if ("x_account_use".equals(el.getNodeName())) {
                            info.setKind(el.getFirstChild().getNodeValue());
                        }
                        if ("x_routing_number".equals(el.getNodeName())) {
                            info.setTag(el.getFirstChild().getNodeValue());
                        }
                        if ("x_account_number".equals(el.getNodeName())) {
                            info.setDetail(el.getFirstChild().getNodeValue());
                        }
                        if ("x_default_receive_account".equals(el.getNodeName())) {
                            info.setStatus(el.getFirstChild().getNodeValue());
                        }
                        if ("x_account_bank_name".equals(el.getNodeName())) {
                            info.setComment(el.getFirstChild().getNodeValue());
                        }
                    }
                }
                this.achAccounts.add(info);
                accountList.add(info);
            }
        }
    }

    // Higher‑level dispatcher for aggregators & ACH lists
    public void parseDetails(NodeList subNodes, boolean newCard) {
        NodeList aggregators = null, achAccList = null;
        // The post-processing below runs once for every node in subNodes, text nodes included,
        // after that node's children are scanned. Repeats are harmless: each pass rebuilds
        // accountList before ACH entries are appended.
        for (int m = 0; m < subNodes.getLength(); m++) {
            if (subNodes.item(m).getNodeType() == Node.ELEMENT_NODE) {
                NodeList children = subNodes.item(m).getChildNodes();
                Element subElement = (Element) subNodes.item(m);
                for (int n = 0; n < children.getLength() && children.item(n) != null; n++) {
                    if (children.item(n).getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) children.item(n);
                        // Reset for each child, so transactionSuccess changes only when the
                        // current child is lastCardTransactionSuccess and newCard is true.
                        boolean lastCardTransactionSuccess = false;
                        if (element.getNodeName().equalsIgnoreCase("aggregators")) {
                            // getElementsByTagName searches all descendants of subElement. Once
                            // found, these lists are not reset, so later nodes in subNodes reuse
                            // them.
                            aggregators = subElement.getElementsByTagName("aggregators");
                        }
                        if (element.getNodeName().equalsIgnoreCase("achAccounts")) {
                            achAccList = subElement.getElementsByTagName("achAccounts");
                        }
                        if (element.getNodeName().equalsIgnoreCase("lastCardTransactionSuccess")) {
                            lastCardTransactionSuccess = true;
                        }
                        if (lastCardTransactionSuccess && newCard) {
                            // Boolean.parseBoolean gives true only for "true" in any letter case;
                            // every other text gives false.
                            transactionSuccess = Boolean.parseBoolean(element.getFirstChild().getNodeValue());
                        }
                        if (element.getNodeName().equalsIgnoreCase("esignRequired")) {
                            esignRequired = Boolean.parseBoolean(element.getFirstChild().getNodeValue());
                        }
                        if (element.getNodeName().equalsIgnoreCase("x_aggregator_id")) {
                            Log.d("parseCardAndACHAccList", "parseCardAndACHAccList: " + element.getFirstChild().getNodeValue());
                            aggregatorId = element.getFirstChild().getNodeValue();
                        }
                        if (element.getNodeName().equalsIgnoreCase("x_terms_required")) {
                            Log.d("parseCardAndACHAccList", "parseCardAndACHAccList: " + element.getFirstChild().getNodeValue());
                            termsRequired = element.getFirstChild().getNodeValue();
                        }
                    }
                }
            }
            // Mirrors the reset at the start of parseCardInquiries, but adds no "Select Card"
            // placeholders and leaves blockStatusList as it is.
            if (aggregators == null) {
                accountList = null;
                accountList = new ArrayList<>();
                p2pDefaultCodes = null;
                p2pDefaultCodes = new ArrayList<>();
                cardDisplayNames = new ArrayList<>();
                cardMaskedNumbers = new ArrayList<>();
                eligibleCardNumbers = new ArrayList<>();
                p2pEligibilityCodes.clear();
                p2pDefaultCodes.clear();
                cardDisplayNames.clear();
                expirationDates.clear();
                resultCodes.clear();
            } else parseCardInquiries(aggregators);
            // This must run after the inquiry step above, because parseCardInquiries and the reset
            // both replace accountList and the ACH entries are then appended. Reversing the order
            // would drop the ACH entries or duplicate them.
            if (achAccList != null) parseAchAccounts(achAccList);
        }
    }

    public boolean isAppInstalled(Context mContext, String packageName) {
        PackageManager pm = mContext.getPackageManager();
        boolean app_installed = false;
        try {
            // getPackageInfo throws NameNotFoundException when the package is not found, which
            // yields false.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("checkAppInstalled", e.toString());
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Precedence: the header built by storeCookies, then the session id from parseSessionHeader as
     * "PHPSESSID=<id>;", then "". For example, id "abc" gives "PHPSESSID=abc;".
     */
    public String getCookie() {
        if (cookieHeader != null) {
            return cookieHeader;
        }
        if (getSessionId() != null) {
            return "PHPSESSID=" + getSessionId() + ";";
        } else {
            return "";
        }
    }

    // Maps "##"-joined destination names back to comma-separated destination ids
    public String formatDestinations(String destinationPaths) {
        // Reverses travelDestinations: names are matched exactly and case-sensitively, and the ids
        // are joined with ",". With 3 to "Paris" and 7 to "Rome", "Paris##Rome" gives "3,7". A
        // null input gives "".
        String destinationIds = "";
        StringBuilder temp = new StringBuilder();
        if (destinationPaths != null) {
            for (String td : destinationPaths.split("##")) {
                for (int i = 0; i < destinations.size(); i++) {
                    ContactInfo ci = destinations.get(i);
                    if (ci.getPath().equals(td)) {
                        temp.append(destinations.get(i).getHost());
                        temp.append(",");
                    }
                }
            }
            if (!temp.toString().isEmpty()) {
                // Removes the trailing comma after the last id.
                temp = new StringBuilder(temp.substring(0, temp.length() - 1));
            }
            destinationIds = temp.toString();
            AppUtils.logInfo("temp destination names = " + destinationIds);
        }
        return destinationIds;
    }

    public void logout(Context context) {
        AppUtils.logInfo("session-Activity wants to logout");
        // Only starts the logout service; session fields are cleared by the caller in
        // showLogoutDialog, not here.
        Intent i = new Intent(context, LogoutIntentService.class);
        AppUtils.logInfo("session-LogoutServiceIntent started");
        context.startService(i);
    }

    /**
     * Name sent in the device's network element. There is no carrier-to-network table, so this is
     * the carrier name itself.
     */
    public String getNetworkName(String carrierName) {
        return carrierName;
    }

    public void parseCardInquiries(NodeList aggregators) {
        // Every card list is replaced or emptied first, so the lists reflect only this reply.
        NodeList inquiryDetails = null;
        accountList = null;
        accountList = new ArrayList<>();
        p2pDefaultCodes = null;
        p2pDefaultCodes = new ArrayList<>();
        cardDisplayNames = new ArrayList<>();
        cardMaskedNumbers = new ArrayList<>();
        eligibleCardNumbers = new ArrayList<>();
        p2pEligibilityCodes.clear();
        p2pDefaultCodes.clear();
        cardDisplayNames.clear();
        expirationDates.clear();
        resultCodes.clear();
        blockStatusList.clear();
        // The placeholders take index 0, so a spinner's first row is a prompt and card n sits at
        // index n.
        cardDisplayNames.add(0, "Select Card");
        cardMaskedNumbers.add(0, "Select Card");
        eligibleCardNumbers.add(0, "Select Card");
        String aggregator_name = null, aggregator_id = null;
        for (int m = 0; m < aggregators.getLength(); m++) {
            if (aggregators.item(m).getNodeType() == Node.ELEMENT_NODE) {
                NodeList children = aggregators.item(m).getChildNodes();
                Element subElement = (Element) aggregators.item(m);
                for (int n = 0; n < children.getLength() && children.item(n) != null; n++) {
                    if (children.item(n).getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) children.item(n);

                        // inquiryDetails is taken from the aggregator that has an
                        // x_aggregator_name child and is kept for later aggregators until another
                        // name replaces it.
                        if (element.getNodeName().equalsIgnoreCase("x_aggregator_name")) {
                            aggregator_name = element.getFirstChild().getNodeValue();
                            inquiryDetails = subElement.getElementsByTagName("x_card_inquiry_details");
                        }
                        if ("x_aggregator_id".equals(element.getNodeName())) {
                            aggregator_id = element.getFirstChild().getNodeValue();
                            currentAggregatorId = aggregator_id;
                        }
                        "x_terms_required".equals(element.getNodeName());
                    }
                }
            }
            if (inquiryDetails != null) {
                for (int n = 0; n < inquiryDetails.getLength(); n++) {
                    NodeList children = inquiryDetails.item(n).getChildNodes();
                    // These per-card values restart for each x_card_inquiry_details, so a field
                    // missing from one card never takes another card's value.
                    String blockStatus = "", pan = "", expDate = "", mobileEnrollmentCode = "", p2pEligibilityCode = "";
                    String p2pDefaultReceiveCode = "";
                    for (int k = 0; k < children.getLength(); k++) {
                        if (children.item(k).getNodeType() == Node.ELEMENT_NODE) {
                            Element el = (Element) children.item(k);

                            // An element with no text child makes getFirstChild null, and reading
                            // its value throws.
                            String value = el.getFirstChild().getNodeValue();
                            if ("x_callback_number".equals(el.getNodeName())) {
                                // callback numbers are not stored
                            } else if ("x_expiration_date".equals(el.getNodeName())) {
                                expDate = value;
                                expirationDates.add(value);
                            } else if ("x_mobile_enrollment_code".equals(el.getNodeName())) {
                                mobileEnrollmentCode = value;
                                enrollmentCode = value;
                            } else if ("x_pan".equals(el.getNodeName())) {
                                // Always true here because of the placeholder, so every x_pan is
                                // added to cardDisplayNames.
                                if (cardDisplayNames.size() > 0) {
                                    cardDisplayNames.add(value);
                                }
                                lastPan = value;
                                // A card counts as eligible when its P2P eligibility code is "1"
                                // or "3" and its block status is not BLOCKED. Both must appear
                                // before x_pan in the same card. For "x1234" under aggregator
                                // "Alpha" with code "3", the masked entry is "Alpha **** **** ****
                                // 1234". A pan under four characters makes substring throw.
                                if (lastPan != null && (!blockStatus.equalsIgnoreCase(BlockState.BLOCKED.name())) && (p2pEligibilityCode.equals("1") || p2pEligibilityCode.equals("3"))) {
                                    eligibleCardNumbers.add(value);
                                    cardMaskedNumbers.add(aggregator_name + " **** **** **** " + lastPan.substring(lastPan.length() - 4));
                                }
                                // This "name:pan" string is what buildNoticeExtras splits into
                                // label and owner.
                                pan = aggregator_name + ":" + lastPan;
                            } else if ("x_result_code".equals(el.getNodeName())) {
                                resultCodes.add(value);
                            } else if ("p2pDefaultReceiveCode".equalsIgnoreCase(el.getNodeName())) {
                                p2pDefaultReceiveCode = value;
                                p2pDefaultCodes.add(aggregator_name + "-" + value);
                            } else if ("p2pEligibilityCode".equalsIgnoreCase(el.getNodeName())) {
                                p2pEligibilityCode = value;
                                // Caps the list at one entry more than cardDisplayNames. With the
                                // placeholder and two pans (size 3), a fourth code is still
                                // accepted but a fifth is not.
                                if (p2pEligibilityCodes.size() < cardDisplayNames.size() + 1) {
                                    p2pEligibilityCodes.add(value);
                                }
                            } else if ("blockStatus".equalsIgnoreCase(el.getNodeName())) {
                                blockStatus = value;
                                blockStatusList.add(value);
                            } else if ("x_inquiry_result".equals(el.getNodeName())) {
                                NodeList valueElements = el.getChildNodes();
                                // Uses only the values seen earlier in this card, so
                                // x_inquiry_result must follow the other card fields to carry
                                // them.
                                accountList.add(buildNoticeExtras(valueElements, aggregator_id, pan, expDate, blockStatus, p2pEligibilityCode, mobileEnrollmentCode,
                                        p2pDefaultReceiveCode));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null until parseSessionHeader stores a value, and again after clearSession.
     */
    public String getSessionId() {
        String sessId = "";
        sessId = sessionIdValue;
        return sessId;
    }

    public String extractUrls(String input) {
        StringBuilder result = new StringBuilder();
        // Matches a scheme followed by ":", one or more slashes or backslashes, and then a run of
        // allowed characters, ignoring case.
        String regex = "((https?|ftp|gopher|telnet|file|Unsure|http):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";

        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);
        int i = 0;
        // Every match is appended with no separator. One URL returns that URL, and no match
        // returns "".
        while (m.find()) {
            result.append(m.group());
            i++;
        }
        return result.toString();
    }

    // Parse destinations list into ContactInfo objects
    public void parseDestinations(NodeList destinations) {
        // Replaces the list on every call, so lookups by travelDestinations and formatDestinations only
        // see the latest response.
        this.destinations = null;
        this.destinations = new ArrayList<>();
        // A destination is added when its name element is seen, paired with the most recent id.
        // Each x_destination_id must therefore come before its name: id 3 followed by name "Paris"
        // gives 3 to "Paris".
        String destinationId = null, destinationPath = null;
        for (int i = 0; i < destinations.getLength(); i++) {
            if (destinations.item(i).getNodeType() == Node.ELEMENT_NODE) {
                NodeList children = destinations.item(i).getChildNodes();
                for (int k = 0; k < children.getLength() && children.item(k) != null; k++) {
                    if (children.item(k).getNodeType() == Node.ELEMENT_NODE) {
                        Element el = (Element) children.item(k);
                        if (el.getNodeName().equalsIgnoreCase("x_destination_id")) {
                            destinationId = el.getFirstChild().getNodeValue();
                        }
                        if (el.getNodeName().equalsIgnoreCase("x_destination_name")) {
                            destinationPath = el.getFirstChild().getNodeValue();
                            this.destinations.add(buildContactInfo(destinationId, destinationPath));
                        }
                    }
                }
            }
        }
    }

    // Build list of cards from aggregators nodes
    public void parseCardList(NodeList aggregators) {
        // New list objects are created rather than cleared, so adapters built on the old lists
        // keep the old contents.
        cardNumberLabels = new ArrayList<>();
        cardLabelsWithPan = new ArrayList<>();
        cardList2 = new ArrayList<Couple>();
        cardLabelsWithPan.add(0, "Select Card");
        cardNumberLabels.add(0, "Select Card");
        NodeList inquiryDetails = null;
        String aggregator_name = null, aggregator_id = null;
        // Carried across aggregators and stored with every card built after it is read.
        String aggregator_terms_status = null;
        for (int m = 0; m < aggregators.getLength(); m++) {
            if (aggregators.item(m).getNodeType() == Node.ELEMENT_NODE) {
                NodeList children = aggregators.item(m).getChildNodes();
                Element subElement = (Element) aggregators.item(m);
                for (int n = 0; n < children.getLength() && children.item(n) != null; n++) {
                    if (children.item(n).getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) children.item(n);

                        if (element.getNodeName().equalsIgnoreCase("x_aggregator_name")) {
                            aggregator_name = element.getFirstChild().getNodeValue();
                            inquiryDetails = subElement.getElementsByTagName("x_card_inquiry_details");
                        }
                        if ("x_aggregator_id".equals(element.getNodeName())) {
                            aggregator_id = element.getFirstChild().getNodeValue();
                        }
                        if ("x_terms_required".equals(element.getNodeName())) {
                            aggregator_terms_status = element.getFirstChild().getNodeValue();
                        }
                    }
                }
            }
            if (inquiryDetails != null) {
                for (int n = 0; n < inquiryDetails.getLength(); n++) {
                    NodeList children = inquiryDetails.item(n).getChildNodes();
                    // The expiry date and enrollment code restart for each card and must appear
                    // before x_pan to be stored in that card's Couple.
                    String expDate = "", mobileEnrollmentCode = "";
                    for (int k = 0; k < children.getLength(); k++) {
                        if (children.item(k).getNodeType() == Node.ELEMENT_NODE) {
                            Element el = (Element) children.item(k);
                            String value = el.getFirstChild().getNodeValue();
                            if ("x_expiration_date".equals(el.getNodeName())) {
                                expDate = value;
                            } else if ("x_mobile_enrollment_code".equals(el.getNodeName())) {
                                mobileEnrollmentCode = value;
                            } else if ("x_pan".equals(el.getNodeName())) {
                                cardNumberLabels.add(value);
                                String maskedPan = value;
                                // Shows the aggregator name and the last four digits, so "x1234"
                                // under "Alpha" gives "Alpha x1234". x_pan must have at least four
                                // characters, or substring throws.
                                cardLabelsWithPan.add(aggregator_name + " x" + maskedPan.substring(maskedPan.length() - 4));
                                Couple c = buildCouple(aggregator_id, aggregator_name, value, expDate, mobileEnrollmentCode, aggregator_terms_status);
                                cardList2.add(c);
                            }
                        }
                    }
                }
            }
        }
    }

    // Parse travel notices into TravelNotice objects
    public void parseTravelNotices(NodeList notices) {
        // A notice is built only when its x_travel_destination element appears, using the latest
        // values read for the other fields. Those fields are not reset between notices, so
        // x_travel_destination must come after them.
        String travelNoticeId = null;
        travelNotices = null;
        travelNotices = new ArrayList<>();
        String tripName = null, startDate = null, travelDestinationIds = null, fiName = null,
                endDate = null, submissionDate = null, pan = null, note = null;
        for (int m = 0; m < notices.getLength(); m++) {
            if (notices.item(m).getNodeType() == Node.ELEMENT_NODE) {
                NodeList children = notices.item(m).getChildNodes();
                for (int n = 0; n < children.getLength() && children.item(n) != null; n++) {
                    if (children.item(n).getNodeType() == Node.ELEMENT_NODE) {
                        Element el = (Element) children.item(n);
                        if (el.getNodeName().equalsIgnoreCase("x_travel_notice_id")) {
                            travelNoticeId = el.getFirstChild().getNodeValue();
                        }
                        if (el.getNodeName().equalsIgnoreCase("x_trip_name")) {
                            // An empty x_trip_name element has no child, and is stored as ""
                            // instead of throwing.
                            if (el.getFirstChild() != null) {
                                tripName = el.getFirstChild().getNodeValue();
                            } else {
                                tripName = "";
                            }
                        }
                        if (el.getNodeName().equalsIgnoreCase("x_start_date")) {
                            startDate = el.getFirstChild().getNodeValue();
                        }
                        if (el.getNodeName().equalsIgnoreCase("x_end_date")) {
                            endDate = el.getFirstChild().getNodeValue();
                        }
                        if (el.getNodeName().equalsIgnoreCase("x_submission_date")) {
                            submissionDate = el.getFirstChild().getNodeValue();
                        }
                        if (el.getNodeName().equalsIgnoreCase("x_FI_name")) {
                            fiName = el.getFirstChild().getNodeValue();
                        }
                        if (el.getNodeName().equalsIgnoreCase("x_pan")) {
                            pan = el.getFirstChild().getNodeValue();
                        }
                        // Only the x_note read is guarded; an exception here is logged and parsing
                        // continues with the next element.
                        try {
                            if (el.getNodeName().equalsIgnoreCase("x_note")) {
                                if (el.getFirstChild() != null) {
                                    note = el.getFirstChild().getNodeValue();
                                } else {
                                    note = "";
                                }
                            }
                        } catch (Exception e) {
                            AppUtils.logInfo("error " + e);
                        }
                        if (el.getNodeName().equalsIgnoreCase("x_travel_destination")) {
                            // An empty destination element gives "". travelDestinations then
                            // splits it into one empty id that matches no destination and returns
                            // "".
                            travelDestinationIds = "";
                            if (el.getFirstChild() != null) {
                                travelDestinationIds = el.getFirstChild().getNodeValue();
                            }
                            travelNotices.add(buildTravelNotice(travelNoticeId, tripName, startDate, endDate, submissionDate, fiName, pan, note, travelDestinationIds));
                        }
                    }
                }
            }
        }
    }
}
