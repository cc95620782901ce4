package net.sytavio.bolt;

import static net.sytavio.bolt.SendMoneyTest.signIn;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Geocoder;
import android.location.Location;
import android.widget.EditText;

import atmsearch.AtmSearchServer;
import com.google.android.gms.location.LocationServices;
import net.cnb.cardmanager.R;
import net.sytavio.bolt.services.ApiUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AtmTest {

    @Test
    public void explore() throws Exception {
        AtmSearchServer atms = AtmSearchServer.start();
        ApiUrls.atmSearchUrl = atms.url();
        NavigationMenu menu = signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location("fused");
        here.setLatitude(41.619549);
        here.setLongitude(-93.598022);
        LocationServices.getFusedLocationProviderClient(menu).setMockLocation(here);
        menu.navigationView.getMenu().performIdentifierAction(R.id.nav_atm, 0);
        AppDriver.idleUntil(() -> false);
        System.out.println(AppDriver.screenText(menu));
        System.out.println("DIALOG " + AppDriver.dialogText());
        menu.findViewById(R.id.search_fragment).performClick();
        AppDriver.idleUntil(() -> false);
        ((EditText) menu.findViewById(R.id.edti_search)).setText("Springfield, IL");
        long t = System.currentTimeMillis();
        try { System.out.println(new Geocoder(menu).getFromLocationName("Springfield", 1)); } catch (Exception e) { e.printStackTrace(); }
        System.out.println("geocoder took " + (System.currentTimeMillis() - t));
    }
}
