/*
 * Hosts the drawer-based main screen. After creation it either opens the add-card flow, when
 * launched with the addcard action, or fetches the user's profile with a SOAP request. An accepted
 * profile response fills the shared SessionManager fields, writes the drawer header, enables the
 * second menu item, shows the first item's screen and may start an e-sign or terms activity.
 * Drawer selections go through onNavigationItemSelected to showFragmentForItem, which swaps a
 * fragment into content_frame and closes the drawer. A local broadcast receiver, registered in
 * onResume and removed in onDestroy, enables or disables the send-money and recipient items.
 */
package net.sytavio.bolt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import com.google.android.material.navigation.NavigationView;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.addcard.AddCardFragment;
import net.sytavio.bolt.ach.AddAccountDialogFragment;
import net.sytavio.bolt.alerts.SendMoneyFragment;
import net.sytavio.bolt.atmlocator.ATMLocatorActivity;
import net.sytavio.bolt.atmlocator.AtmLocatorHostFragment;
import net.sytavio.bolt.e_sign_agreement.ESignAgreementActivity;
import net.sytavio.bolt.receivecard.SettingsFragment;
import net.sytavio.bolt.recipient.ManageRecipientFragment;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.termsAndConditionAcceptance.TermsAndConditionAcceptanceActivity;
import net.sytavio.bolt.travel.TravelNoticeFragment;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An activity hosting a {@link androidx.drawerlayout.widget.DrawerLayout} with a {@link NavigationView}
 * which is used to display the left hamburger menu options for the user.
 *
 */
public class NavigationMenu extends SessionBaseActivity implements NavigationView.OnNavigationItemSelectedListener, Screen {

    private Toolbar toolbar;
    private TextView usernameText;
    private TextView fullNameText;
    private SessionManager session = null;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    /**
     * Written by the profile response handler for each return element, so after a reply it holds
     * the last element's code.
     */
    private String errorCode;
    /**
     * Set to this activity in initViews; the network check in onCreate and the alert dialogs read
     * it, so initViews has to run before them.
     */
    Context context;
    /**
     * Also overwritten for each return element; requestXml is rebuilt every time Volley asks for
     * the body.
     */
    private String requestXml, responseStatus, errorMessage;

    /**
     * Reacts to SERVER_RESPONSE_ACTION broadcasts; a missing p2p_value extra counts as false and
     * disables the two P2P menu items.
     */
    private BroadcastReceiver p2pReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean p2pStatus = intent.getBooleanExtra("p2p_value", false);
            updateMenuForP2p(p2pStatus);
        }
    };

    /**
     * The dialog cannot be dismissed by tapping outside it. Settings opens the system location
     * settings, while Cancel still opens the ATM locator activity, without GPS.
     */
    private void showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.gps_message);
        builder.setCancelable(false);
        builder.setPositiveButton("Settings", (dialog, id) ->
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        builder.setNegativeButton("Cancel", (dialog, id) -> {
            startActivity(new Intent(this, ATMLocatorActivity.class));
            dialog.cancel();
        });
        builder.create().show();
    }

    /**
     * Posts a GetUserProfile SOAP request built from the session ID, user name, app ID and device
     * XML, and handles the reply on the main thread. The progress dialog shown here is dismissed
     * in both the success and the error callbacks.
     */
    private void fetchUserProfile() {
        progressDialog.show();
        StringRequest userProfileRequest = new StringRequest(Request.Method.POST,
                ApiUrls.wsdlUrl,
                response -> {
                    // suspendSession and resumeSession enclose all of the response handling below,
                    // and resumeSession is the last step.
                    suspendSession();
                    AppUtils.logInfo("Navigation menu - get user profile response received");
                    progressDialog.dismiss();
                    // The parsed document is stored on the shared session, replacing any earlier
                    // one, and both element lookups read from it.
                    session.responseDocument = XmlParser.parseXml(response);
                    // Session headers are parsed before the return elements so the session state
                    // is updated first.
                    NodeList nList = session.responseDocument.getElementsByTagName("SessionHeader");
                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        Element eElement = (Element) nList.item(temp);
                        session.parseSessionHeader(eElement);
                    }
                    NodeList nList1 = session.responseDocument.getElementsByTagName("return");
                    // Each return element is handled on its own. If there are several, the fields
                    // end up with the last element's values, and populateHeader can run more than
                    // once.
                    for (int i = 0; i < nList1.getLength(); i++) {
                        Element eElement1 = (Element) nList1.item(i);
                        responseStatus = XmlParser.getChildText(eElement1, "x_response");
                        errorMessage = XmlParser.getChildText(eElement1, "x_error_longmessage");
                        errorCode = XmlParser.getChildText(eElement1, "x_error_code");
                        // A response value of "0" takes the error path. Code 4006 shows an alert
                        // whose OK button goes back to Login, unless the activity is already
                        // destroyed. Code 1000 sets flagged, sets sessionState to 1 and logs out.
                        // Any other code does nothing here.
                        if (responseStatus.equalsIgnoreCase("0")) {
                            if (errorCode.equalsIgnoreCase("4006")) {
                                if (!isDestroyed()) {
                                    showAlert(getString(R.string.dialog_title_alert), errorMessage, context);
                                }
                            } else if (errorCode.equalsIgnoreCase("1000")) {
                                session.flagged = true;
                                session.sessionState = 1;
                                session.logout(this);
                            }
                        } else {
                            // Any other response value copies the profile fields into the shared
                            // session. Then the header is filled and the agreement check runs, in
                            // that order.
                            session.givenName = XmlParser.getChildText(eElement1, "x_first_name");
                            session.familyName = XmlParser.getChildText(eElement1, "x_last_name");
                            session.phoneNumber = XmlParser.getChildText(eElement1, "x_phone");
                            session.email = XmlParser.getChildText(eElement1, "x_email_address");
                            session.secondaryEmail = XmlParser.getChildText(eElement1, "x_secondary_email");
                            session.addressLine = XmlParser.getChildText(eElement1, "x_address");
                            session.city = XmlParser.getChildText(eElement1, "x_city");
                            session.state = XmlParser.getChildText(eElement1, "x_state");
                            session.zipCode = XmlParser.getChildText(eElement1, "x_zipcode");
                            session.middleInitial = XmlParser.getChildText(eElement1, "x_middle_initial");
                            populateHeader();
                            navigateToAgreement();
                        }
                    }
                    resumeSession();
                },
                error -> {
                    // Errors show the no-internet alert unless the activity has been destroyed;
                    // the progress dialog is dismissed either way.
                    if (error != null && !isDestroyed()) {
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                    }
                    progressDialog.dismiss();
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // keeps the session cookie sent back with the response headers
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // The user name is HTML-encoded after String.valueOf, so a null name is sent as
                // the text null instead of throwing.
                requestXml = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">"
                        + "<soapenv:Header><SessionHeader> <sessionId>" + session.getSessionId() + "</sessionId></SessionHeader></soapenv:Header><soapenv:Body>"
                        + "<urn:GetUserProfile soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><!--Use Application Id-->"
                        + "<appid xsi:type=\"urn:GetUserProfileInputAppId\">" + BOLTApplication.getInstance().appIdXml + "</appid><userdetails xsi:type=\"urn:GetUserProfileInput\">"
                        + "<!--You may enter the following 2 items in any order-->"
                        + "<x_username xsi:type=\"xsd:string\">" + TextUtils.htmlEncode(String.valueOf(session.userName)) + "</x_username>"
                        + BOLTApplication.getInstance().deviceXml + "</userdetails></urn:GetUserProfile>"
                        + "</soapenv:Body></soapenv:Envelope>";
                try {
                    AppUtils.logInfo("Navigation Menu - get user profile - request built");
                    // Encoded with Volley's params encoding, UTF-8 by default, which matches the
                    // charset in the Content-Type header below.
                    return requestXml.getBytes(getParamsEncoding());

                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A null or empty parent map is replaced with a new map. The parent's entries are
                // merged in last, so any key they share with the SOAP headers overrides those
                // values.
                Map<String, String> params = super.getHeaders();
                if (params == null || params.equals(Collections.emptyMap())) {
                    params = new HashMap<>();
                }
                Map<String, String> headers = new HashMap<>();
                // SOAPAction carries the endpoint URL, and Cookie carries the session's current
                // cookie.
                headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers.put("Content-Type", "text/xml; charset=utf-8");
                headers.put("Cookie", session.getCookie());
                headers.putAll(params);
                return headers;
            }
        };
        // The shared retry policy from AppUtils applies before the request goes onto the
        // application's Volley queue.
        userProfileRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(userProfileRequest);
    }

    /**
     * E-sign takes priority: when esignRequired is true, termsRequired is not checked. The terms
     * match ignores case, so "TRUE" also qualifies. When neither applies, no activity starts.
     */
    private void navigateToAgreement() {
        final Intent termsAndConditionIntent;
        if (session.esignRequired) {
            termsAndConditionIntent = new Intent(this, ESignAgreementActivity.class);
        } else if (session.termsRequired.equalsIgnoreCase("true")) {
            termsAndConditionIntent = new Intent(this, TermsAndConditionAcceptanceActivity.class);
        } else {
            return;
        }
        startActivity(termsAndConditionIntent);
    }

    /**
     * In this class the item listener is set only here, so drawer selections reach
     * showFragmentForItem only after a profile response has been accepted.
     */
    private void populateHeader() {
        navigationView.setNavigationItemSelectedListener(this);
        usernameText.setText(session.userName);
        String fullName = session.givenName + " " + session.familyName;
        fullNameText.setText(fullName);
        // Index-based: the second menu item is enabled, and the first item is passed to
        // onNavigationItemSelected, which loads the fragment for that item's ID.
        navigationView.getMenu().getItem(1).setEnabled(true);
        onNavigationItemSelected(navigationView.getMenu().getItem(0));
    }

    /**
     * Builds a non-cancelable dialog from dialog_simple_alert and shows nothing if no inflater is
     * available. Its OK button dismisses the dialog, opens Login with CLEAR_TOP and appLaunch
     * false, and finishes this activity.
     */
    private void showAlert(final String title, final String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View dialogView = inflater.inflate(R.layout.dialog_simple_alert, null);
            builder.setView(dialogView);
            final AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            TextView txtTitle = dialogView.findViewById(R.id.tv_title);
            txtTitle.setText(title);
            TextView txtDesc = dialogView.findViewById(R.id.tv_description);
            txtDesc.setText(message);
            Button txtOk = dialogView.findViewById(R.id.btn_ok);
            txtOk.setOnClickListener(v -> {
                dialog.dismiss();
                Intent intent = new Intent(NavigationMenu.this, Login.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("appLaunch", false);
                startActivity(intent);
                finish();
            });
            dialog.show();

        }
    }

    /**
     * Left empty without calling super, so the back key does nothing on this screen, including
     * popping the fragments that showFragmentForItem adds to the back stack.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Maps a menu item ID to a fragment. A null fragment means the case already acted, through the
     * location dialog or the logout dialog, so nothing is replaced. The drawer closes in every
     * case.
     */
    private void showFragmentForItem(int pressedId) {
        Fragment fragment;
        switch (pressedId) {
            case R.id.nav_preferences:
                fragment = LoginPreferencesFragment.newInstance(this);
                break;
            case R.id.nav_send_money:
                // The origin is passed both as a fragment argument and in session.lookupKey.
                Bundle bundle = new Bundle();
                bundle.putString("PassFrom", "NavigationMenu");
                session.lookupKey = "NavigationMenu";
                fragment = SendMoneyFragment.newInstance(this);
                fragment.setArguments(bundle);
                break;
            case R.id.nav_recipient:
                fragment = ManageRecipientFragment.newInstance(this);
                break;
            case R.id.nav_user_profile:
                fragment = UserProfileFragment.newInstance(this);
                break;
            case R.id.nav_travel_notice:
                fragment = TravelNoticeFragment.newInstance(this,"navigation");
                break;
            case R.id.nav_atm:
                // When GPS is off, the settings dialog is shown instead of the locator. A null
                // LocationManager skips the check and opens the locator.
                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if ((manager != null) && (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
                    showLocationDialog();
                    fragment = null;
                } else {
                    fragment = AtmLocatorHostFragment.newInstance(this);
                }
                break;
            case R.id.nav_feedback:
                fragment = FeedbackFragment.newInstance(this);
                break;
            case R.id.nav_help:
                fragment = HelpFragment.newInstance(this);
                break;
            case R.id.nav_about:
                fragment = AboutFragment.newInstance(this);
                break;
            case R.id.nav_logout:
                session.showLogoutDialog(context);
                fragment = null;
                break;
            case R.id.nav_setttings:
                fragment = SettingsFragment.newInstance(this);
                break;
            default:
                // Any ID not listed above lands here. If the last transaction did not succeed, an
                // AddAccountDialogFragment opens with error code 4042 and the failure texts;
                // otherwise the card accounts list opens.
                if (!session.transactionSuccess) {
                    fragment = AddAccountDialogFragment.newInstance(this);
                    // All switch cases share one scope, so this assigns the bundle variable
                    // declared in the send-money case instead of declaring a new one.
                    bundle = new Bundle();
                    bundle.putBoolean("isEditMode", false);
                    bundle.putString("isComesFromNavigationMenu", "0");
                    bundle.putString("errorCode", "4042");
                    bundle.putString("errorHead", getString(R.string.unable_to_receive));
                    bundle.putString("errorTopHead", getString(R.string.shazam_bolt));
                    bundle.putString("errorMessage", getString(R.string.last_transaction_fail_message));
                    fragment.setArguments(bundle);
                } else {
                    fragment = CardAccountsFragment.newInstance(this);
                }
                break;
        }

        if (fragment != null) {
            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            // Each replacement goes onto the back stack under the fragment's class name.
            // commitAllowingStateLoss lets it commit even after the activity's state has been
            // saved, for example when a late profile response selects the first item.
            transaction.addToBackStack(fragment.getClass().getName());
            transaction.commitAllowingStateLoss();
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        session = SessionManager.getInstance();

        // Must run before setSupportActionBar and the toggle, since both use toolbar and
        // drawerLayout, which initViews assigns.
        initViews();
        setSupportActionBar(toolbar);

        // While the drawer slides and when it finishes opening, the soft keyboard is hidden and
        // the header name is rewritten from the session, only when both name parts are non-null.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                InputMethodManager imm = (InputMethodManager) NavigationMenu.this.getSystemService(Context.INPUT_METHOD_SERVICE);

                View view = NavigationMenu.this.getCurrentFocus();

                if (view != null && imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                if (session.givenName != null && session.familyName != null) {
                    String firstLastName = session.givenName + " " + session.familyName;
                    fullNameText.setText(firstLastName);
                }

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                InputMethodManager imm = (InputMethodManager) NavigationMenu.this.getSystemService(Context.INPUT_METHOD_SERVICE);

                View view = NavigationMenu.this.getCurrentFocus();

                if (view != null && imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                if (session.givenName != null && session.familyName != null) {
                    String firstLastName = session.givenName + " " + session.familyName;
                    fullNameText.setText(firstLastName);
                }
            }

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

        };
        toggle.getDrawerArrowDrawable().setColor(getColor(R.color.hamburger_menu_icon_color));

        // Installs the toggle as the drawer listener; syncState then matches the hamburger icon to
        // the drawer's current open or closed state.
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();
        // With the addcard action the profile fetch is skipped, so populateHeader does not run.
        // The add-card fragment gets PassFrom "Login", and lookupKey is set to match.
        String action = getIntent().getStringExtra("net.sytavio.bolt.action");
        if (action != null && action.equalsIgnoreCase("addcard")) {
            Fragment fragment = AddCardFragment.newInstance(this);
            final androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
            Bundle bundle = new Bundle();
            bundle.putString("PassFrom", "Login");
            session.lookupKey = "Login";
            fragment.setArguments(bundle);
            final androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            // Without a network, only the alert is shown; no fetch is attempted or scheduled from
            // here.
            if (!AppUtils.isNetworkAvailable(context)) {
                if (!isDestroyed()) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                }
            } else {
                fetchUserProfile();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, which consumes options-menu selections without acting on
        // them.
        return true;
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        showFragmentForItem(item.getItemId());
        return true;
    }

   /**
    * Also stores this activity in context and clears the title; the name views come from the
    * navigation view's first header.
    */
   public void initViews() {
        context = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);
        usernameText = headerView.findViewById(R.id.tv_username);
        fullNameText = headerView.findViewById(R.id.tv_user_full_name);
        setTitle("");
    }

    /**
     * Enables or disables the send-money and recipient items and recolours each title with a span
     * over its whole text. The recipient span is applied after the if, so both branches share that
     * step. For example, p2p_value false greys both items and makes them unselectable.
     */
    public void updateMenuForP2p(boolean p2pStatus) {
        SpannableString s;
        ForegroundColorSpan redForegroundSpan;
        if (!p2pStatus) {
            navigationView.getMenu().findItem(R.id.nav_send_money).setEnabled(false);
            navigationView.getMenu().findItem(R.id.nav_recipient).setEnabled(false);
            s = new SpannableString(navigationView.getMenu().findItem(R.id.nav_send_money).toString());
            redForegroundSpan = new ForegroundColorSpan(getColor(R.color.navigation_menu_item_disabled));
            s.setSpan(redForegroundSpan, 0, s.length(), 0);
            navigationView.getMenu().findItem(R.id.nav_send_money).setTitle(s);
            s = new SpannableString(navigationView.getMenu().findItem(R.id.nav_recipient).toString());
            redForegroundSpan = new ForegroundColorSpan(getColor(R.color.navigation_menu_item_disabled));
        } else {
            navigationView.getMenu().findItem(R.id.nav_send_money).setEnabled(true);
            navigationView.getMenu().findItem(R.id.nav_recipient).setEnabled(true);
            s = new SpannableString(navigationView.getMenu().findItem(R.id.nav_send_money).toString());
            redForegroundSpan = new ForegroundColorSpan(getColor(R.color.navigation_menu_item_enabled));
            s.setSpan(redForegroundSpan, 0, s.length(), 0);
            navigationView.getMenu().findItem(R.id.nav_send_money).setTitle(s);
            s = new SpannableString(navigationView.getMenu().findItem(R.id.nav_recipient).toString());
            redForegroundSpan = new ForegroundColorSpan(getColor(R.color.navigation_menu_item_enabled));
        }
        s.setSpan(redForegroundSpan, 0, s.length(), 0);
        navigationView.getMenu().findItem(R.id.nav_recipient).setTitle(s);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(p2pReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume so the P2P menu state follows SERVER_RESPONSE_ACTION
        // broadcasts; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter("SERVER_RESPONSE_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(p2pReceiver, filter);
        // After a 10 ms delay on this thread's looper, the keyboard is hidden for whichever view
        // has focus at that moment; any exception is only logged.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            try {
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            } catch (Exception e) {
                AppUtils.logError("Exception while hiding keyboard on NavigationMenu.");
            }
        }, 10);

    }

    @Override
    public void hideKeyboard(View view) {
        super.hideKeyboard(view);
    }
}
