package net.sytavio.bolt;

import static net.sytavio.bolt.AppDriver.dialog;
import static net.sytavio.bolt.AtmTest.locator;
import static net.sytavio.bolt.AtmTest.marker;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import net.cnb.cardmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The locator's fallbacks: no device location, a place the geocoder does not know, no place. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AtmTest.Places.class)
public class AtmTestChecks {

    private static void search(NavigationMenu menu, String place) {
        ((EditText) menu.findViewById(R.id.edti_search)).setText(place);
        menu.findViewById(R.id.btn_fragment_search).performClick();
    }

    @Test
    public void unknownLocationUnknownPlaceAndEmptySearchSayWhyAndUseTheDefaultPlace() throws Exception {
        NavigationMenu menu = locator(null, null);
        dialog(menu.getString(R.string.unknown_device_location) + " Carlinville, IL", R.id.btn_ok);
        marker(menu, "First Community Bank Carlinville");
        menu.findViewById(R.id.search_fragment).performClick();
        View before = marker(menu, "First Community Bank Carlinville");
        search(menu, "Atlantis");
        dialog("Location not found.", R.id.btn_ok);
        search(menu, "");
        dialog(menu.getString(R.string.no_atm_found_message) + " Carlinville, IL", R.id.btn_ok);
        assertTrue(AppDriver.idleUntil(() -> marker(menu, "First Community Bank Carlinville") != before));
    }
}
