/*
 * Tests the ATM locator opened from the navigation drawer under Robolectric. A Geocoder shadow
 * answers place names, and an ATM search server is set as ApiUrls.atmSearchUrl. Each test signs in
 * through AppDriver, sets a device location or turns GPS off, and taps the drawer's ATM item. It
 * then waits on map markers, list rows or dialogs. AtmTestChecks reuses the helpers locator,
 * marker, listed and searchTab.
 */
package net.sytavio.bolt;

import static net.sytavio.bolt.AppDriver.dialog;
import static net.sytavio.bolt.AppDriver.signInToCards;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import atmsearch.AtmSearchServer;
import com.google.android.gms.location.LocationServices;
import net.cnb.cardmanager.R;
import net.sytavio.bolt.atmlocator.ATMLocatorActivity;
import net.sytavio.bolt.atmlocator.AtmLocation;
import net.sytavio.bolt.atmlocator.AtmLocatorSettings;
import net.sytavio.bolt.services.ApiUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** The ATM locator from the drawer: list, search by place, no ATM found, location off. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AtmTest.Places.class)
public class AtmTest {

    /**
     * Set by the first atms call and not reset between tests, so later tests reuse this server.
     */
    private static AtmSearchServer atms;

    /** The device's geocoder: it knows Springfield, IL and Pierre, SD (no ATMs near). */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * A name matching (Springfield|Pierre).* gives one US address, and any other name gives an
         * empty list; max is not used. For example, "Springfield, IL" gives 39.7817, -89.6501,
         * "Pierre, SD" gives 44.3683, -100.3510, and "Atlantis" or "" give no address.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            Address place = new Address(Locale.US);
            place.setLatitude(name.startsWith("Springfield") ? 39.7817 : 44.3683);
            place.setLongitude(name.startsWith("Springfield") ? -89.6501 : -100.3510);
            return name.matches("(Springfield|Pierre).*") ? Collections.singletonList(place) : Collections.emptyList();
        }
    }

    /** The ATM search replacement (started once), with ApiUrls.atmSearchUrl pointed at it. */
    static synchronized AtmSearchServer atms() {
        if (atms == null) {
            atms = AtmSearchServer.start();
        }
        // Reassigned on every call, not only when the server starts, so the app's static URL names
        // this server whenever a test calls atms.
        ApiUrls.atmSearchUrl = atms.url();
        return atms;
    }

    /**
     * Signs in on a device that allows location and knows this last location (none if null),
     * then taps the drawer's ATM item. The locator's settings start fresh, as in a new process.
     */
    static NavigationMenu locator(Double lat, Double lng) throws Exception {
        atms();
        // Clears AtmLocatorSettings' private static instance by reflection, so the next use builds
        // new settings, as a new process would.
        java.lang.reflect.Field settings = AtmLocatorSettings.class.getDeclaredField("instance");
        settings.setAccessible(true);
        settings.set(null, null);
        NavigationMenu menu = signInToCards();
        // Granted after sign-in and before the ATM item is tapped, so the locator finds location
        // allowed when it opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // A null lat leaves here null, so no last location is known. When lat is given, a null lng
        // throws NullPointerException on unboxing.
        Location here = null;
        if (lat != null) {
            here = new Location("fused");
            here.setLatitude(lat);
            here.setLongitude(lng);
        }
        LocationServices.getFusedLocationProviderClient(menu).setMockLocation(here);
        menu.navigationView.getMenu().performIdentifierAction(R.id.nav_atm, 0);
        return menu;
    }

    /** Waits for the map marker whose title starts with this name and returns it. */
    static View marker(android.app.Activity screen, String name) {
        View[] found = new View[1];
        assertTrue(name, AppDriver.idleUntil(() -> {
            ViewGroup map = screen.findViewById(R.id.map_view);
            // Markers are TextView children of map_view whose text starts with the name and a
            // comma. So "First Community Bank" does not match "First Community Bank Downtown,
            // ...". A null map_view counts as no markers yet.
            for (int i = 0; map != null && i < map.getChildCount(); i++) {
                View v = map.getChildAt(i);
                if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(name + ",")) {
                    found[0] = v;
                }
            }
            return found[0] != null;
        }));
        return found[0];
    }

    /** The names the ATM list holds, in order, once it holds this many. */
    static String listed(NavigationMenu menu, int count) {
        StringBuilder names = new StringBuilder();
        // Polls for the exact count, so a list with more or fewer rows fails once idleUntil's 10 s
        // run out.
        assertTrue(AppDriver.idleUntil(() -> menu.findViewById(R.id.frag_list) != null
                && ((ListView) menu.findViewById(R.id.frag_list)).getCount() == count));
        ListView list = menu.findViewById(R.id.frag_list);
        for (int i = 0; i < count; i++) {
            // Each name ends in ';', so three rows give "A;B;C;".
            names.append(((AtmLocation) list.getItemAtPosition(i)).name).append(';');
        }
        return names.toString();
    }

    @Test
    public void listNearTheDeviceShowsNearestFirstAndTheToggleShowsAllAtms() throws Exception {
        NavigationMenu menu = locator(41.73, -93.60);
        // The Ames marker shows the map has its ATMs before the list tab is tapped.
        marker(menu, "Ames Campustown ATM");
        menu.findViewById(R.id.list_fragment).performClick();
        assertEquals("First Community Bank Beaverdale;First Community Bank Downtown;Ames Campustown ATM;", listed(menu, 3));
        String own = AppDriver.screenText(menu);
        assertTrue(own, own.contains("\"8.34 mi.\"") && own.contains("\"2700 Beaver Ave\"") && own.contains("\"50310\""));
        // cb_map_toggle widens the list from three ATMs to five and reorders it.
        menu.findViewById(R.id.cb_map_toggle).performClick();
        assertEquals("Ankeny Plaza ATM;Hy-Vee Euclid;First Community Bank Beaverdale;First Community Bank Downtown;Ames Campustown ATM;",
                listed(menu, 5));
        String all = AppDriver.screenText(menu);
        assertTrue(all, all.contains("\"0.09 mi.\"") && all.contains("\"115 SE Delaware Ave\""));
    }

    /** Opens the locator downtown, then its search tab. */
    static NavigationMenu searchTab() throws Exception {
        NavigationMenu menu = locator(41.6, -93.6);
        marker(menu, "First Community Bank Downtown");
        // The marker is awaited on both tabs. The first wait ensures the map has loaded before the
        // search tab is tapped; the second ensures the search tab shows its markers before a
        // caller types a place.
        menu.findViewById(R.id.search_fragment).performClick();
        marker(menu, "First Community Bank Downtown");
        return menu;
    }

    @Test
    public void searchByPlaceMarksItsAtmsAndTheInfoWindowShowsDetails() throws Exception {
        NavigationMenu menu = searchTab();
        ((EditText) menu.findViewById(R.id.edti_search)).setText("Springfield, IL");
        // The shadow resolves "Springfield, IL" to 39.7817, -89.6501, and the markers near there
        // are awaited next.
        menu.findViewById(R.id.btn_fragment_search).performClick();
        marker(menu, "First Community Bank Springfield");
        menu.findViewById(R.id.cb_map_toggle).performClick();
        // Tapping the marker opens its info window inside map_view. Dumping map_view then shows
        // bank_name, the street, the city with its trailing comma, the ZIP and the distance.
        marker(menu, "Springfield Capitol ATM").performClick();
        String window = AppDriver.dump(menu.findViewById(R.id.map_view));
        assertTrue(window, window.contains("#bank_name \"Springfield Capitol ATM\"") && window.contains("\"501 S 2nd St\"")
                && window.contains("\"Springfield, \"") && window.contains("\" 62701\"") && window.contains(" mi.\""));
    }

    @Test
    public void noAtmFoundShowsTheMessageThenSearchesAtTheDefaultPlace() throws Exception {
        // Pierre's coordinates have no ATMs near. The locator shows no_atm_found_message naming
        // Carlinville, IL, then searches there once OK is tapped.
        NavigationMenu menu = locator(44.3683, -100.3510);
        dialog(menu.getString(R.string.no_atm_found_message) + " Carlinville, IL", R.id.btn_ok);
        marker(menu, "First Community Bank Carlinville");
    }

    @Test
    public void locationOffShowsTheGpsDialogWhoseCancelOpensTheLocator() throws Exception {
        // Called directly because locator is not used here, so AtmLocatorSettings is not reset and
        // no location or permission is set.
        atms();
        NavigationMenu menu = signInToCards();
        LocationManager location = (LocationManager) menu.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, tapping the ATM item shows the gps_message dialog.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        menu.navigationView.getMenu().performIdentifierAction(R.id.nav_atm, 0);
        AppDriver.awaitDialog(menu.getString(R.string.gps_message));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button still starts ATMLocatorActivity. It is opened here and awaited until
        // its map_view exists.
        android.app.Activity locator = AppDriver.next(ATMLocatorActivity.class);
        assertTrue(AppDriver.idleUntil(() -> locator.findViewById(R.id.map_view) != null));
    }
}
