/*
 * Hosts the ATM locator. It inflates the locator layout, fetches the shared AtmLocatorSettings and
 * puts a map screen into the layout's content frame through the child fragment manager. When the
 * host is destroyed, it clears the stored map toggle and the last searched point, so the next
 * visit starts with neither.
 */
package net.sytavio.bolt.atmlocator;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.SessionFragment;

/**
 * Hosts the ATM locator screen and shows the map view first.
 */
public class AtmLocatorHostFragment extends SessionFragment {
    /**
     * Set only in onCreateView, so it stays null if the view was never created; onDestroy checks
     * for that.
     */
    private AtmLocatorSettings prefs;

    public static AtmLocatorHostFragment newInstance(Context context) {
        AtmLocatorHostFragment fragment = new AtmLocatorHostFragment();
        // The context is stored before the fragment is attached, in the context field that
        // SessionFragment supplies.
        fragment.context = context;
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (prefs != null) {
            prefs.setMapEnabled(false);
            prefs.setLocation(null);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_atm_locator, container, false);
        prefs = AtmLocatorSettings.getInstance();

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame_map, AtmMapFragment.newInstance(context));
        ft.commit();
        return view;
    }

}
