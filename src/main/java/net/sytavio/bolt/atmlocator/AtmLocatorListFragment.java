/*
 * Shows ATMs near a chosen point as a scrollable list, with a checkbox that switches between every
 * result and only those whose APP_ID matches this app's id. onCreateView picks a search origin
 * (geocoded search text, passed coordinates, the location saved in AtmLocatorSettings, or a fixed
 * fallback point), builds listUrl with buildSearchUrl and starts fetchAtmList. The Volley reply is
 * split into allResults and bankResults, and populateLocations turns the chosen array into
 * AtmLocation rows in the list the BankListAdapter displays. The toggle refills the list from the
 * stored arrays, while the no-results dialog saves a new origin and fetches again.
 */
package net.sytavio.bolt.atmlocator;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AlertDialog;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.travelnotice.BankListAdapter;
import net.sytavio.bolt.util.AppUtils;
import net.sytavio.bolt.util.LocationConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class AtmLocatorListFragment extends SessionFragment implements View.OnClickListener {


    private Context context;

    private String listUrl;

    private CheckBox mapToggle;
    private String mapQuestKey;

    private ListView listView;
    /**
     * Receives one "lat,lng" string per row that populateLocations parses, for example
     * "41.6,-93.5" for lat 41.6 and lng -93.5.
     */
    private ArrayList<String> coordinates = new ArrayList<>();
    /**
     * Backing list shared with the adapter; populateLocations changes it in place and then
     * notifies the adapter, so it must stay the same instance.
     */
    private ArrayList<AtmLocation> locations = new ArrayList<>();
    private BankListAdapter adapter;
    private ProgressBar progressBar;
    private AtmLocatorSettings settings;

    /**
     * The key appears twice, once inside the hostedData table name and once as the key parameter;
     * matches are capped at 500 within radius 25 of the origin. Example: lat "41.6" and lng
     * "-93.5" give origin=41.6,-93.5.
     */
    private String buildSearchUrl(String lat, String lng) {
        String url = ApiUrls.atmSearchUrl + "?hostedData=mqap." + mapQuestKey
                + "_ATMLOC&key=" + mapQuestKey + "&maxMatches=500&origin=" + lat + ","
                + lng + "&radius=25";
        // the URL carries the API key, so only the origin is logged
        AppUtils.logInfo("listUrl origin " + lat + "," + lng);

        return url;
    }

    /**
     * Rebuilds locations from one array of search results and refreshes the list. A non-empty
     * array clears the old rows first and shows the spinner while parsing. An empty array keeps
     * the current rows and shows the no-ATM dialog only while the fragment is attached, since
     * getString needs an attached fragment.
     */
    private void populateLocations(JSONArray searchResults) {
        try {
            int numberOfAtmLocations = searchResults.length();
            if (numberOfAtmLocations > 0) {
                locations.clear();
                if(progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            if(numberOfAtmLocations <= 0){
                if(isAdded()){
                    showAlertDialog("ATM Locator", getString(R.string.no_atm_found_message)
                            + " Carlinville, IL", context);
                }
            }

            // Any missing key or unparsable coordinate throws and stops the loop. Rows added
            // before the failure stay and are shown, the rest are dropped, and the error is logged.
            for (int i = 0; i < numberOfAtmLocations; i++) {
                JSONObject jObj0 = searchResults.getJSONObject(i);
                AtmLocation atmLocation = new AtmLocation();
                atmLocation.name = jObj0.getString("name");
                atmLocation.distance = jObj0.getString("distance");

                JSONObject jObj = jObj0.getJSONObject("fields");
                JSONObject jObj2 = jObj.getJSONObject("mqap_geography");
                JSONObject jObj3 = jObj2.getJSONObject("latLng");
                double lat = Double.parseDouble(jObj3.getString("lat"));
                double lng = Double.parseDouble(jObj3.getString("lng"));
                coordinates.add(lat + "," + lng);
                atmLocation.address = jObj.getString("address");
                atmLocation.city = jObj.getString("city");
                atmLocation.state = jObj.getString("STATE");
                atmLocation.postalCode = jObj.getString("postal");
                atmLocation.restrictedAccess = jObj.getString("RestrictedAccess");
                atmLocation.acceptsDeposits = jObj.getString("AcceptsDeposits");
                atmLocation.twentyFourHourAccess = jObj.getString("TwentyFourHourAccess");
                // The feed's "24 Hours" value is shortened to "24x7"; every other value passes
                // through unchanged.
                if(atmLocation.twentyFourHourAccess.equals("24 Hours")) {
                    atmLocation.twentyFourHourAccess = "24x7";
                }
                atmLocation.privilegedStatus = jObj.getString("PrivilegedStatus");
                locations.add(atmLocation);
            }

            if(progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // Both views are null until onCreateView has bound them, so this check lets the method
            // run without them.
            if(adapter != null && listView != null) {
                adapter.notifyDataSetChanged();
                listView.smoothScrollToPosition(0);
            }
        } catch (Exception e) {
            AppUtils.logError(e.toString());
            if(progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * context is set here and again from the host when the view is created, because
     * Geocoder, the adapter and the dialog all need it.
     */
    public static AtmLocatorListFragment newInstance(Context context) {

        AtmLocatorListFragment fragment = new AtmLocatorListFragment();
        fragment.context = context;
        return fragment;
    }


    /**
     * Sends one GET to listUrl on the application's Volley queue and handles the reply in the
     * callback. progressBar is used without a null check, so this must run only after onCreateView
     * has found the views. The reply's searchResults array is split into two new arrays:
     * allResults gets every entry, bankResults only those whose fields.APP_ID equals
     * R.string.appId ignoring case, with a missing APP_ID read as "NA".
     */
    private void fetchAtmList() {

        progressBar.setVisibility(View.VISIBLE);

        StringRequest jsonObjReq = new StringRequest(Request.Method.GET,
                listUrl, result -> {
            try {
                suspendSession();
                JSONObject jObj = new JSONObject(result);
                JSONArray searchResults = jObj.getJSONArray("searchResults");
                // Fresh arrays on each reply keep a second fetch, such as one from the dialog,
                // from mixing with earlier results, and the toggle then reads the new ones.
                bankResults = new JSONArray();
                allResults = new JSONArray();

                for (int i = 0; i < searchResults.length(); i++) {
                    JSONObject jObj0 = searchResults.getJSONObject(i);
                    // An entry without fields is logged here and still added to allResults below,
                    // because that put is outside this inner try.
                    try {
                        JSONObject locationObject = jObj0.getJSONObject("fields");
                        String appId = (locationObject.has("APP_ID")
                                ? jObj0.getJSONObject("fields").getString("APP_ID")
                                : "NA");

                        if (appId.equalsIgnoreCase(getString(R.string.appId))) {
                            bankResults.put(searchResults.get(i));
                        }
                    } catch (Exception e) {
                        AppUtils.logInfo(e.toString());
                    }
                    allResults.put(searchResults.get(i));
                }

                progressBar.setVisibility(View.GONE);
                JSONArray resultsToPopulate = null;
                // A missing toggle counts as checked. Example: 10 entries of which 3 match APP_ID
                // give 10 rows when checked and 3 when unchecked.
                if (mapToggle == null || mapToggle.isChecked()) {
                    resultsToPopulate = allResults;
                } else {
                    resultsToPopulate = bankResults;
                }

                populateLocations(resultsToPopulate);
                resumeSession();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {
            progressBar.setVisibility(View.GONE);
            AppUtils.logError(String.valueOf(error));
        });
        // The request completes later on its callback, so this method returns before any rows are
        // filled.
        BOLTApplication.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Last reply as split by fetchAtmList, kept so the toggle can switch lists without another
     * request.
     */
    private JSONArray bankResults;
    private JSONArray allResults;

    /**
     * Resolves listUrl first, then binds the views, and calls fetchAtmList last because it needs
     * progressBar, the toggle and the adapter in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_atm_locator_list,
                container, false);

        context = getContext();
        settings = AtmLocatorSettings.getInstance();
        mapQuestKey = getString(R.string.mapquest_key);
        // Both arrays must exist before fetchAtmList runs at the end of this method, because
        // the toggle reads them before its callback fills them.
        bankResults = new JSONArray();
        allResults = new JSONArray();


        // With arguments, an empty "URL" string means the passed coordinates are used and a
        // non-empty one is geocoded; without arguments the saved location or a geocoded fixed
        // point is used. If a branch fails without setting it, listUrl keeps its previous value,
        // null on first creation.
        if (getArguments() != null) {
            String search_text = getArguments().getString("URL");
            // A missing Lat or Long argument defaults to the same fixed point the fallbacks below
            // use.
            String lat1 = String.valueOf(getArguments().getDouble("Lat",
                    41.619549));
            String lng1 = String.valueOf(getArguments().getDouble("Long",
                    -93.598022));

            if (search_text != null && search_text.equals("")) {

                Geocoder coder = new Geocoder(context);

                List<Address> address;


                try {
                    if (lat1 != null && lng1 != null && lat1.equals("")
                            && lng1.equals("")) {
                        // The fixed point is reverse-geocoded to one Address; an empty result
                        // throws on get(0) and lands in the catch.
                        address = coder.getFromLocation(41.619549, -93.598022,
                                1);
                        Address location = address.get(0);
                        LatLng latLng;
                        if(settings.getLocation()!=null){
                            latLng = settings.getLocation();
                        }else{
                            latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        }
                        listUrl = buildSearchUrl(String.valueOf(latLng.latitude), String.valueOf(latLng.longitude));
                    } else {
                        // The passed coordinates go straight into the URL with no geocoding.
                        listUrl = buildSearchUrl(lat1, lng1);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

            } else if (!search_text.equals("")) {
                Geocoder coder = new Geocoder(context);
                List<Address> address;

                try {
                    address = coder.getFromLocationName(search_text, 1);
                    // No match for the text falls back to the fixed point, as does a geocoder
                    // IOException in the catch below.
                    if (address.size() == 0) {
                        listUrl = buildSearchUrl(String.valueOf(41.619549), String.valueOf(-93.598022));

                    } else if (address.size() > 0) {
                        Address location = address.get(0);
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        listUrl = buildSearchUrl(String.valueOf(latLng.latitude), String.valueOf(latLng.longitude));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    listUrl = buildSearchUrl(String.valueOf(41.619549), String.valueOf(-93.598022));
                }

            }
        } else {
            Geocoder coder = new Geocoder(context);
            List<Address> address;
            try {
                // The lookup and get(0) run before the saved location is checked, so a failed or
                // empty lookup leaves listUrl unset even when a location was saved.
                address = coder.getFromLocation(41.619549, -93.598022, 1);
                Address location = address.get(0);
                LatLng latLng;
                if(settings.getLocation()!=null){
                    latLng = settings.getLocation();
                }else{
                    latLng = new LatLng(location.getLatitude(), location.getLongitude());
                }
                listUrl = buildSearchUrl(String.valueOf(latLng.latitude), String.valueOf(latLng.longitude));
            } catch (IOException | IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        // Map and search tiles open other fragments through onClick; the list tile has no case
        // there, so tapping it changes nothing.
        LinearLayout map = rootView.findViewById(R.id.map_fragment);
        map.setOnClickListener(this);
        LinearLayout list = rootView.findViewById(R.id.list_fragment);
        list.setOnClickListener(this);

        LinearLayout search = rootView.findViewById(R.id.search_fragment);
        search.setOnClickListener(this);

        listView = rootView.findViewById(R.id.frag_list);
        // The adapter shares locations, so populateLocations only has to notify it after editing
        // the list.
        adapter = new BankListAdapter(context, locations);
        listView.setAdapter(adapter);
        progressBar = rootView.findViewById(R.id.listProgressBar);

        LinearLayout allBankToggleLayout = rootView.findViewById(R.id.ll_show_map_toggle);
        allBankToggleLayout.setVisibility(View.VISIBLE);
        mapToggle = rootView.findViewById(R.id.cb_map_toggle);
        // The checkbox starts from the shared setting, so the choice carries over when this
        // fragment is created again.
        mapToggle.setChecked(settings.isMapEnabled());
        mapToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            settings.setMapEnabled(isChecked);

            JSONArray resultsToPopulate = null;
            // This is the same choice fetchAtmList makes, applied to the results already
            // downloaded, with no new request.
            if(buttonView.isChecked()){
                resultsToPopulate = allResults;
            }else{
                resultsToPopulate = bankResults;
            }
            populateLocations(resultsToPopulate);
        });

        fetchAtmList();


        return rootView;
    }

    /**
     * Builds a dialog from dialog_simple_alert that cannot be cancelled, so OK is its only exit.
     * OK saves LocationConstants.location in settings as the new origin, rebuilds listUrl and
     * fetches again; later onCreateView calls without arguments also use that saved point.
     */
    public void showAlertDialog(String title, String description, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.dialog_simple_alert, null);
        builder.setView(dialogLayout);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);

        TextView tvTitle = dialogLayout.findViewById(R.id.tv_title);
        TextView tvDescription = dialogLayout.findViewById(R.id.tv_description);
        tvTitle.setText(title);
        tvDescription.setText(description);
        Button btnOk = dialogLayout.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(v -> {
            alertDialog.dismiss();
            LatLng location = LocationConstants.location;
            LatLng latLng = new LatLng(
                    location.latitude,
                    location.longitude);
            settings.setLocation(latLng);
            // If this search also returns nothing, populateLocations shows this dialog again.
            listUrl = buildSearchUrl(String.valueOf(latLng.latitude), String.valueOf(latLng.longitude));
            fetchAtmList();
        });
        alertDialog.show();

    }


    /**
     * Replaces the content_frame_map container with the map or search fragment, committing without
     * adding the transaction to the back stack; any other clicked view leaves the screen
     * unchanged.
     */
    @Override
    public void onClick(View v) {

        SessionFragment newFragment = null;

        switch (v.getId()) {
            case R.id.map_fragment:
                newFragment = AtmMapFragment.newInstance(context);
                break;
            case R.id.search_fragment:
                newFragment = AtmLocatorSearchFragment.newInstance(context);
                break;
            default:
                break;
        }
        if (newFragment != null) {
            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame_map,newFragment);
            transaction.commit();
        }

    }
}
