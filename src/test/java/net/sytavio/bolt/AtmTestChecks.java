/*
 * Tests the ATM locator's fallbacks to its default place, Carlinville, IL: no known device
 * location, a denied location permission, a place the Geocoder shadow does not know, and an empty
 * search. It also checks the list for a typed place, reusing AtmTest's helpers and shadow.
 */
package net.sytavio.bolt;

import static net.sytavio.bolt.AppDriver.dialog;
import static net.sytavio.bolt.AtmTest.locator;
import static net.sytavio.bolt.AtmTest.marker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;

import net.cnb.cardmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The locator's fallbacks: no device location or permission, a place the geocoder does not know, no place. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AtmTest.Places.class)
public class AtmTestChecks {

    /**
     * Types a place and taps search without waiting; callers await the dialog or markers that
     * follow.
     */
    private static void search(NavigationMenu menu, String place) {
        ((EditText) menu.findViewById(R.id.edti_search)).setText(place);
        menu.findViewById(R.id.btn_fragment_search).performClick();
    }

    @Test
    public void unknownLocationUnknownPlaceAndEmptySearchSayWhyAndUseTheDefaultPlace() throws Exception {
        // A null location makes the locator show unknown_device_location with the default place.
        NavigationMenu menu = locator(null, null);
        dialog(menu.getString(R.string.unknown_device_location) + " Carlinville, IL", R.id.btn_ok);
        marker(menu, "First Community Bank Carlinville");
        menu.findViewById(R.id.search_fragment).performClick();
        // The marker view is kept so the end of the test can tell newly drawn markers from these.
        View before = marker(menu, "First Community Bank Carlinville");
        search(menu, "Atlantis");
        dialog("Location not found.", R.id.btn_ok);
        // An empty search shows no_atm_found_message with the default place, not the "Location not
        // found." shown for Atlantis, and searches there again.
        search(menu, "");
        dialog(menu.getString(R.string.no_atm_found_message) + " Carlinville, IL", R.id.btn_ok);
        // Passes only once the Carlinville marker is a different view, meaning the markers were
        // drawn again.
        assertTrue(AppDriver.idleUntil(() -> marker(menu, "First Community Bank Carlinville") != before));
    }

    @Test
    public void deniedLocationPermissionSaysSoAndUsesTheDefaultPlace() throws Exception {
        NavigationMenu menu = locator(41.73, -93.60);
        // Permissions are denied after locator granted them. The activity's request is answered
        // with one PERMISSION_DENIED per requested permission, the same length as
        // requestedPermissions.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(AppDriver.idleUntil(() -> shadowOf(menu).getLastRequestedPermission() != null));
        ShadowActivity.PermissionsRequest asked = shadowOf(menu).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        menu.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        dialog("Location permission not granted so accessing default location as Carlinville, IL", R.id.btn_ok);
        marker(menu, "First Community Bank Carlinville");
    }

    @Test
    public void listShowsTheAtmsOfThePlaceTypedInTheSearchBox() throws Exception {
        NavigationMenu menu = AtmTest.searchTab();
        ((EditText) menu.findViewById(R.id.edti_search)).setText("Springfield, IL");
        // The place is typed but not searched; the list tab still lists only the Springfield ATM
        // for it.
        menu.findViewById(R.id.list_fragment).performClick();
        assertEquals("First Community Bank Springfield;", AtmTest.listed(menu, 1));
    }
}
