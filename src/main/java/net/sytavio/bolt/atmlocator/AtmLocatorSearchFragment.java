/*
 * Shows ATMs on a map around a point and switches between map, list and search screens.
 * onCreateView prepares the MapView and asks for the map, and onMapReady then wires the views and
 * picks a start point. That point is the one saved in settings, the device's last location, or a
 * default point once an alert is confirmed. Every path ends in searchNearby: it saves the point,
 * sends a GET through the app's request queue, splits the results by app id and hands the chosen
 * set to showAtms to draw. onStart builds a location client whose onConnected asks for
 * permissions, and the permission result repeats the device-location lookup.
 */
package net.sytavio.bolt.atmlocator;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.travelnotice.MapInfoWindowAdapter;
import net.sytavio.bolt.util.AppUtils;
import net.sytavio.bolt.util.LocationConstants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class handles all the Search terms, which involves launching Google Map to search for an
 * ATM.
 */
public class AtmLocatorSearchFragment extends SessionFragment implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * Kept so onMapReady can pass it to initViews; the controls are wired only after the map is
     * ready.
     */
    private View rootView;
    private GoogleMap googleMap;
    private MapView mapView;
    private EditText searchInput;
    private LinearLayout searchLayout;
    /**
     * Comes from newInstance or, when that gave none, from the activity in onCreateView. It is
     * used for dialogs, the geocoder and permission checks.
     */
    private Context context3;
    /**
     * Created on the first device fix and added again on later fixes.
     */
    private MarkerOptions currentMarker;
    /**
     * Read from a string resource in onCreateView. It names the hosted data set, is sent as the
     * key, and is masked in logs.
     */
    private String apiKey;
    /**
     * The point last searched around. The toggle uses it to search again, and the list screen
     * receives it.
     */
    private LatLng currentLatLng;
    private FusedLocationProviderClient locationClient;
    private LocationManager locationManager;
    /**
     * Static, so it is shared by every instance. onStart builds it and onStop disconnects it and
     * sets it to null.
     */
    private static GoogleApiClient googleApiClient;
    private ProgressBar progressBar;
    /**
     * The marker from a location update, removed before the next one is drawn.
     */
    private Marker positionMarker;
    /**
     * Checked means all results are shown. Unchecked means only results whose APP_ID matches the
     * app's own id.
     */
    private CheckBox mapToggle;
    private AtmLocatorSettings prefs;


    /**
     * This method is used to search the  api call to hosted data api and display list of atm.
     */
    private void searchNearby(LatLng latLng) {
        // Saving the point first lets a later onMapReady reuse it instead of asking for the device
        // location again. The host clears it on destroy.
        prefs.setLocation(latLng);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // The data set name is the key plus "_ATMLOC", and the query asks for up to 500 matches
        // within radius 25 of the origin. For example, the point 10.5,-20.25 adds
        // "&origin=10.5,-20.25&radius=25".
        String url = ApiUrls.atmSearchUrl + "?hostedData=mqap." + apiKey + "_ATMLOC" + "&key=" + apiKey + "&maxMatches=500&origin=" + latLng.latitude + "," + latLng.longitude + "&radius=" + 25;
        // String.valueOf turns a null key into "null", so the masking call itself cannot throw on
        // a null key.
        AppUtils.logInfo("Search URL :" + url.replace(String.valueOf(apiKey), "***"));

        // Volley runs this listener on the main thread, so the views and the map can be changed
        // directly.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {

            try {
                // suspendSession and resumeSession from SessionFragment bracket the parse and
                // draw. If anything between them throws, resumeSession is skipped and the catch
                // shows the no-ATM alert.
                suspendSession();
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                JSONObject jsonObject = new JSONObject(response);
                // A response without "searchResults" throws here and ends in the no-ATM alert.
                JSONArray jsonArray = jsonObject.getJSONArray("searchResults");
                JSONArray filterData = new JSONArray();
                JSONArray mainData = new JSONArray();

                // Every result goes into mainData. Only results whose fields.APP_ID equals the
                // app's appId string, ignoring case, also go into filterData.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                    // A result without APP_ID keeps "NA" and so only lands in mainData.
                    String appId = "NA";
                    try {
                        if (jsonObject1.getJSONObject("fields").has("APP_ID")) {
                            appId = jsonObject1.getJSONObject("fields").getString("APP_ID");

                        }
                        if (appId.equalsIgnoreCase(getString(R.string.appId))) {
                            filterData.put(jsonArray.get(i));
                        }
                    } catch (Exception e) {
                        AppUtils.logInfo(e.toString());
                    }
                    mainData.put(jsonArray.get(i));
                }
                AppUtils.logInfo("Size of main" + mainData.length());
                AppUtils.logInfo("Size of filter" + filterData.length());

                // A null toggle, meaning the controls are not wired yet, counts as checked, so all
                // results are shown.
                if (mapToggle == null || mapToggle.isChecked()) {
                    showAtms(mainData);
                } else {
                    // just show our branded atms
                    showAtms(filterData);
                }

                resumeSession();
            } catch (Exception exception) {

                if (isAdded()) {
                    // This alert's OK button, set up in showAlert, moves to the default point and
                    // searches again.
                    showAlert("ATM Locator", getString(R.string.no_atm_found_message) + " Carlinville, IL", context3);
                }
            }


        }, error -> {
            // A network error shows a plain dialog with no fallback search.
            if (isAdded()) {
                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "Network Response Failed.", context3);
            }
        });
        // Adds the request to the app-wide queue. The result arrives later in the listeners above.
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * This method displays all the atm on Google Map
     **/
    private void showAtms(JSONArray mainData) {
        // A missing field or a bad number throws, and the empty catch stops the loop. Markers
        // already added stay on the map.
        try {
            int size = mainData.length();
            // With no results the alert is shown and the loop below does nothing, so the markers
            // already on the map are kept.
            if (size <= 0) {
                if (isAdded()) {
                    showAlert("ATM Locator", getString(R.string.no_atm_found_message) + " Carlinville, IL", context3);
                }
            }
            double latitude = 0;
            double longitude = 0;
            for (int i = 0; i < size; i++) {

                JSONObject result = mainData.getJSONObject(i);
                String name = result.getString("name");
                String distances = result.getString("distance");

                JSONObject fields = result.getJSONObject("fields");
                String address = fields.getString("address");
                String city = fields.getString("city");
                String state = fields.getString("STATE");
                String pinCode = fields.getString("postal");
                String twentyFourHourAccess = fields.getString("TwentyFourHourAccess");
                String privilegedStatus = fields.getString("PrivilegedStatus");
                String resrictedAccess = fields.getString("RestrictedAccess");
                String acceptDeposit = fields.getString("AcceptsDeposits");

                JSONObject mapQuestGeo = fields.getJSONObject("mqap_geography");
                JSONObject latLng = mapQuestGeo.getJSONObject("latLng");
                String latitude2 = latLng.getString("lat");
                String longitude2 = latLng.getString("lng");

                // Non-numeric text throws NumberFormatException and ends drawing through the outer
                // catch.
                latitude = Double.parseDouble(latitude2);
                longitude = Double.parseDouble(longitude2);

                // Empty values become "false", so no slot of the comma-joined snippet is empty.
                if (pinCode.equals("")) {
                    pinCode = "false";
                }
                if (twentyFourHourAccess.equals("")) {
                    twentyFourHourAccess = "false";
                }
                if (privilegedStatus.equals("")) {
                    privilegedStatus = "false";
                }
                if (resrictedAccess.equals("")) {
                    resrictedAccess = "false";
                }
                if (acceptDeposit.equals("")) {
                    acceptDeposit = "false";
                }

                // The title packs name, distance and the raw coordinates. For example, name "Main
                // St" and distance "1.2" at 10.5,-20.25 give "Main St,1.2,10.5,-20.25". The info
                // window adapter set in onMapReady receives these strings.
                String infoWindowTitle = name + "," + distances + "," + latitude2 + "," + longitude2;
                String infoWindowContent = address + "," + city + "," + state + "," + pinCode + "," + twentyFourHourAccess + "," + privilegedStatus + "," + resrictedAccess + "," + acceptDeposit;
                LatLng latLng2 = new LatLng(latitude, longitude);

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng2);
                markerOptions.title(infoWindowTitle);
                markerOptions.snippet(infoWindowContent);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_atm));

                // The map is cleared only when at least one result arrived. Clearing also removes
                // the location marker placed before the search.
                if (i == 0) {
                    googleMap.clear();
                }
                // The camera centres on the fifth result: zoom 15 when there are 5 or 6 results,
                // zoom 12 for 7 or more. With 6 results it moves to index 4 at zoom 15. With fewer
                // than 5 results it is not moved here.
                if (i == 4) {
                    LatLng latLng3 = new LatLng(latitude, longitude);
                    if (size <= 6) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng3, 15));

                    } else {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng3, 12));

                    }

                }

                googleMap.addMarker(markerOptions);


            }
        } catch (Exception exception) {
        }
    }

    /**
     * onCreateView falls back to the activity when no context was passed.
     */
    public static AtmLocatorSearchFragment newInstance(Context context) {
        AtmLocatorSearchFragment fragment = new AtmLocatorSearchFragment();
        fragment.context3 = context;
        return fragment;
    }

    /**
     * Called from onMapReady, so the tab, toggle and search handlers exist only once the map is
     * ready.
     */
    private void initViews(final View view) {

        // set layouts
        LinearLayout mapToggleLayout = (LinearLayout) view.findViewById(R.id.ll_show_map_toggle);
        mapToggleLayout.setVisibility(View.VISIBLE);

        // Hide/show atms catered to this app, kept in a local persistence flag
        mapToggle = (CheckBox) view.findViewById(R.id.cb_map_toggle);
        // The checkbox starts from the stored flag. The listener is attached afterwards, so this
        // initial value does not start a search.
        mapToggle.setChecked(prefs.isMapEnabled());
        mapToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkboxView, boolean isChecked) {
                // The new choice is stored, and the last point is searched again so the markers
                // follow the toggle.
                prefs.setMapEnabled(isChecked);
                if (currentLatLng != null) {
                    searchNearby(currentLatLng);
                }
            }
        });

        // One listener serves all three tabs. It tells them apart by comparing the clicked view
        // with each tab found by id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = null;
                if (v == view.findViewById(R.id.map_fragment)) {
                    fragment = AtmMapFragment.newInstance(context3);
                } else if (v == view.findViewById(R.id.list_fragment)) {
                    fragment = AtmLocatorListFragment.newInstance(context3);

                    Bundle bundle = new Bundle();
                    // The list screen receives the typed search text under the key "URL", and
                    // the point the map searches around under "Lat" and "Long".
                    bundle.putString("URL", searchInput.getText().toString());
                    // Without a known point, the list screen gets no Lat or Long.
                    if (currentLatLng != null) {
                        bundle.putDouble("Lat", currentLatLng.latitude);
                        bundle.putDouble("Long", currentLatLng.longitude);
                    }

                    // set Fragmentclass Arguments
                    fragment.setArguments(bundle);
                } else if (v == view.findViewById(R.id.search_fragment)) {
                    // Makes a fresh search screen. The search bar shown and emptied here belongs
                    // to this instance's view.
                    fragment = newInstance(context3);
                    searchLayout.setVisibility(View.VISIBLE);
                    searchInput.setText("");

                }
                if (fragment != null) {
                    // The fragment manager is null when this fragment is detached, so a toast is
                    // shown instead of switching screens.
                    if (getFragmentManager() != null) {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        // The new screen goes into content_frame_map, the same container the host
                        // fills.
                        ft.replace(R.id.content_frame_map, fragment);
                        ft.commit();
                    } else {
                        Toast.makeText(context3, "Something went wrong!!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        LinearLayout mapFragment = (LinearLayout) view.findViewById(R.id.map_fragment);
        mapFragment.setOnClickListener(clickListener);
        LinearLayout listFragment = (LinearLayout) view.findViewById(R.id.list_fragment);
        listFragment.setOnClickListener(clickListener);
        LinearLayout searchFragment = (LinearLayout) view.findViewById(R.id.search_fragment);
        searchFragment.setOnClickListener(clickListener);

        // Search
        searchLayout = (LinearLayout) view.findViewById(R.id.search);
        searchInput = (EditText) view.findViewById(R.id.edti_search);

        Button search = (Button) view.findViewById(R.id.btn_fragment_search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bar and keyboard are hidden before geocoding. Empty input shows the no-ATM
                // alert, whose OK searches the default point.
                searchLayout.setVisibility(View.GONE);
                AppUtils.hideKeyboard(view, context3);
                if (searchInput != null && !searchInput.getText().toString().equals("")) {
                    searchTypedPlace();
                } else {
                    if (isAdded()) {
                        showAlert("ATM Locator", getString(R.string.no_atm_found_message) + " Carlinville, IL", context3);
                    }
                }
            }
        });

    }

    /**
     * Each call builds a new client with this fragment as the connection and failure callbacks and
     * the location services API, replaces the static field and connects.
     */
    private synchronized void connectApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context3);
        builder.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
        builder.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this);
        builder.addApi((Api) LocationServices.API);
        googleApiClient = builder.build();
        googleApiClient.connect();
    }


    private void searchTypedPlace() {

        String location = searchInput.getText().toString();

        if (location != null || !location.equals("")) {
            Geocoder geocoder = new Geocoder(context3);
            // The name lookup blocks, so it runs on a new thread and posts its result back with
            // runOnUiThread. An IOException leaves the list null, which leads to "Location not
            // found".
            new Thread(() -> {
                List<Address> addressList = null;
                try {
                    // Asks for at most one match, and only that match is used below.
                    addressList = geocoder.getFromLocationName(location, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final List<Address> found = addressList;
                Activity activity = getActivity();
                // If the fragment has lost its activity, the result is dropped.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    if (found == null || found.size() == 0) {
                        if (isAdded() && context3 != null) {
                            AppUtils.showAlertDialog("ATM Locator", "Location not found.", context3);
                        }
                    } else {
                        Address address = found.get(0);
                        LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                        // The geocoded point becomes currentLatLng, so the toggle and the list
                        // screen use it from now on.
                        currentLatLng = latLng;
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(latLng);
                        markerOptions.title("Current Location");
                        // This marker is removed when showAtms clears the map for the first
                        // result.
                        googleMap.addMarker(markerOptions);
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
                        searchNearby(latLng);
                    }
                });
            }).start();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // MapView needs its lifecycle forwarded; onPause, onResume and onSaveInstanceState below
        // do the same.
        mapView.onDestroy();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_atm_locator_search, container, false);
        if (context3 == null) {
            context3 = getActivity();
        }

        prefs = AtmLocatorSettings.getInstance();
        rootView = view;

        // Takes the first available context to get the location manager, the fused client and the
        // key.
        if (context3 != null) {
            locationManager = (LocationManager) context3.getSystemService(Context.LOCATION_SERVICE);
            locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            apiKey = getString(R.string.mapquest_key);

        } else if (getActivity() != null) {
            locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            apiKey = getActivity().getString(R.string.mapquest_key);

        } else if (BOLTApplication.getInstance().getApplicationContext() != null) {
            locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            locationManager = (LocationManager) BOLTApplication.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            apiKey = BOLTApplication.getInstance().getApplicationContext().getString(R.string.mapquest_key);

        }

        mapView = (MapView) view.findViewById(R.id.map_view);
        progressBar = (ProgressBar) view.findViewById(R.id.mapProgressBar);
        // The MapView must receive onCreate before getMapAsync. Setup then continues in
        // onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        return view;
    }

    public void onConnectionSuspended(int arg0) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 2 is the request code used in onConnected. Only fine location is checked here.
        if (requestCode == 2) {
            if (ContextCompat.checkSelfPermission(context3, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Tries the fused last location first. If that is null it uses the network
                // provider's last known location, and if both are null it shows an alert that
                // leads to the default point.
                locationClient.getLastLocation().addOnCompleteListener(getActivity(), task -> {

                    if (task.isSuccessful()) {
                        Location location2 = task.getResult();
                        if (location2 == null) {
                            try {
                                // A failure here, such as a SecurityException, is logged and
                                // leaves the location null.
                                location2 = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            } catch (Exception e) {
                                AppUtils.logInfo(e.toString());
                            }
                        }

                        if (location2 == null) {
                            if (isAdded()) {
                                if (context3 != null) {
                                    showAlert("ATM Locator", getString(R.string.unknown_device_location) + " Carlinville, IL", context3);
                                }
                            }

                        } else {

                            currentLatLng = new LatLng(location2.getLatitude(), location2.getLongitude());
                            // The marker options are made once. Later fixes add the same options
                            // again with the title reset.
                            if (currentMarker == null) {
                                currentMarker = new MarkerOptions();
                                currentMarker.position(currentLatLng);
                                currentMarker.title("Current Location");
                                googleMap.addMarker(currentMarker);
                            } else {
                                currentMarker.title("Current Location");
                                googleMap.addMarker(currentMarker);
                            }
                            googleMap.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));
                            // Zoom is kept between 11.5 and 16 for every start point.
                            googleMap.setMinZoomPreference(11.5f);
                            googleMap.setMaxZoomPreference(16f);
                            searchNearby(currentLatLng);

                        }
                    } else {
                        // A failed task is only logged; no search is started.
                        AppUtils.logInfo("Exception: " + task.getException());
                    }
                });


            } else {
                // When permission is denied, the alert's OK searches around the default point.
                if (isAdded()) {
                    showAlert("ATM Locator", "Location permission not granted so accessing default location as Carlinville, IL", context3);
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {


        if (googleMap != null) {
            // Clearing removes the ATM markers as well as the location marker, and the search
            // below redraws them.
            googleMap.clear();
        }
        if (positionMarker != null) {
            positionMarker.remove();
        }

        // This local shadows the field, so currentLatLng keeps its old value and the toggle
        // searches the earlier point.
        LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(currentLatLng);
        markerOptions.title("Current Position");
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(300f));
        positionMarker = googleMap.addMarker(markerOptions);

        googleMap.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));

        // Each location update sends a new search request.
        searchNearby(currentLatLng);

    }

    public void onConnected(Bundle connectionHint) {

        // A one-second interval with priority 102.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(1000L);
        locationRequest.setFastestInterval(1000L);
        locationRequest.setPriority(102);

        // When fine location is missing, it asks for coarse, fine and camera permissions under
        // code 2, which onRequestPermissionsResult handles.
        if (ContextCompat.checkSelfPermission(context3, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}, 2);
            return;
        }

    }

    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onMapReady(GoogleMap googleMap2) {

        googleMap = googleMap2;

        initViews(rootView);

        MapInfoWindowAdapter mapInfoAdapter = new MapInfoWindowAdapter(context3);
        googleMap.setInfoWindowAdapter(mapInfoAdapter);
        // The second call replaces the adapter set on the line above.
        googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(context3));


        // With no network only a dialog is shown; there is no search and no fallback.
        if (AppUtils.isNetworkAvailable(context3)) {

            // Both fine and coarse permissions are needed. If either is missing, this method does
            // nothing more, and the request in onConnected and its result handler take over.
            boolean isPermissionGiven = ContextCompat.checkSelfPermission(context3, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context3, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (isPermissionGiven) {
                if (!(ContextCompat.checkSelfPermission(context3, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    // A point saved by an earlier search is reused; otherwise the device's last
                    // location is looked up.
                    if (prefs.getLocation() == null) {
                        locationClient.getLastLocation().addOnCompleteListener(getActivity(), task -> {

                            if (task.isSuccessful()) {
                                Location location2 = task.getResult();
                                if (location2 == null) {
                                    try {
                                        location2 = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                    } catch (Exception e) {
                                        AppUtils.logInfo(e.toString());
                                    }
                                }

                                if (location2 == null) {
                                    if (isAdded()) {
                                        if (context3 != null) {
                                            showAlert("ATM Locator", getString(R.string.unknown_device_location) + " Carlinville, IL", context3);
                                        }
                                    }

                                } else {
                                    currentLatLng = new LatLng(location2.getLatitude(), location2.getLongitude());
                                    if (currentMarker == null) {
                                        currentMarker = new MarkerOptions();
                                        currentMarker.position(currentLatLng);
                                        currentMarker.title("Current Location");
                                        googleMap.addMarker(currentMarker);
                                    } else {
                                        currentMarker.title("Current Location");
                                        googleMap.addMarker(currentMarker);
                                    }
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));
                                    googleMap.setMinZoomPreference(11.5f);
                                    googleMap.setMaxZoomPreference(16f);
                                    searchNearby(currentLatLng);

                                }
                            } else {
                                AppUtils.logInfo("Exception: " + task.getException());
                            }
                        });
                    } else {
                        // The saved point is marked, the zoom is limited, and the same search runs
                        // again.
                        currentLatLng = prefs.getLocation();
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(currentLatLng);
                        markerOptions.title("Current Location");
                        googleMap.addMarker(markerOptions);
                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));
                        googleMap.setMinZoomPreference(11.5f);
                        googleMap.setMaxZoomPreference(16f);
                        searchNearby(currentLatLng);

                    }

                } else {
                    if (isAdded()) {
                        showAlert("ATM Locator", "Location permission not granted so accessing default location as Carlinville, IL", context3);
                    }
                }
            }

        } else {
            if (isAdded()) {
                AppUtils.showAlertDialog("ATM Locator", "No Internet connectivity", context3);
            }

        }

    }

    /**
     * Shows a custom dialog that cannot be cancelled. Its OK button always moves to the default
     * point in LocationConstants, marks it and searches there, whatever the message said.
     */
    public void showAlert(String title, String description, Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.dialog_simple_alert, null);

        alertDialog.setView(root);
        final AlertDialog dialog = alertDialog.create();
        // Not cancellable, so the only way to close it is OK, which always runs the fallback
        // search.
        dialog.setCancelable(false);

        TextView tv_title = (TextView) root.findViewById(R.id.tv_title);
        tv_title.setText(title);

        TextView tv_description = (TextView) root.findViewById(R.id.tv_description);
        tv_description.setText(description);

        final Button btn_ok = (Button) root.findViewById(R.id.btn_ok);

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Fall back to the default location
                currentLatLng = new LatLng(LocationConstants.location.latitude, LocationConstants.location.longitude);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(currentLatLng);
                markerOptions.title("Des Moines");
                googleMap.addMarker(markerOptions);
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));
                googleMap.setMinZoomPreference(11.5f);
                googleMap.setMaxZoomPreference(16f);
                searchNearby(currentLatLng);
            }
        });

        dialog.show();


    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * A new client is built on every start, because onStop disconnects the old one and sets it to
     * null.
     */
    public void onStart() {
        super.onStart();
        connectApiClient();
        googleApiClient.connect();
    }

    @Override
    public void onStop() {
        // The null check covers a client that another instance has already cleared through the
        // shared static field.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
            googleApiClient = null;
        }
        super.onStop();
    }

    /**
     * Only passes the bundle to Fragment.setArguments.
     */
    public void setArguments(Bundle savedInstance) {
        super.setArguments(savedInstance);
    }


}
