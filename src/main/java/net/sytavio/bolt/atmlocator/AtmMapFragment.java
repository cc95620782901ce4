/*
 * Reuses the parent search fragment's whole view and changes only one thing afterwards, so the
 * layout, map, markers and behaviour all come from AtmLocatorSearchFragment.
 */
package net.sytavio.bolt.atmlocator;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.cnb.cardmanager.R;

/**
 * The map tab of the ATM locator: the search screen's map, markers and tabs, opened with the
 * search bar closed.
 */
public class AtmMapFragment extends AtmLocatorSearchFragment {

    public static AtmMapFragment newInstance(Context context) {
        AtmMapFragment fragment = new AtmMapFragment();
        fragment.context = context;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Runs after super has inflated and set up the view, so the search view must exist in the
        // parent's layout when this line runs.
        view.findViewById(R.id.search).setVisibility(View.GONE);
        return view;
    }
}
