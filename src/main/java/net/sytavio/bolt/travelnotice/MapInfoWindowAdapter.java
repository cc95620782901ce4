/*
 * Builds the inside of a map marker's info window from text packed into the marker's title and
 * snippet. The title is split on commas into a name and a distance; the snippet is split into
 * address, city, state, zip and four feature flags. A marker titled "Current Location" shows only
 * its name, and a marker without a title shows none of the detail rows. Any other marker keeps the
 * third details row and fills the distance, the address and the feature icons.
 */
package net.sytavio.bolt.travelnotice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

import net.cnb.cardmanager.R;

public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
{

    private final Context context;

    public MapInfoWindowAdapter(Context context)
    {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker)
    {
        // Returning null keeps the map's default window frame and makes the map call
        // getInfoContents for the content inside it.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker)
    {
        String[] markerTitle = null;
        String[] markerObjectStr = null;

        // For a null marker, null is returned and the map falls back to its default contents.
        if (marker == null)
            return null;

        String markerTitleStr = marker.getTitle();

        if (markerTitleStr != null) {
            // For example, "Main Branch,3.456" splits into "Main Branch" and "3.456", so a name
            // that contains a comma would push part of the name into the distance slot.
            markerTitle = markerTitleStr.split(",");
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent because the map takes the returned view and
        // renders it itself.
        View popup = inflater.inflate(R.layout.item_map_banklist, null);

        LinearLayout layoutDetails1 = popup.findViewById(R.id.ll_map_details_1);
        LinearLayout layoutDetails2 = popup.findViewById(R.id.ll_map_details_2);
        LinearLayout layoutDetails3 = popup.findViewById(R.id.ll_map_details_3);
        TextView tvBankName = popup.findViewById(R.id.bank_name);
        TextView tvAddress = popup.findViewById(R.id.txt_address);
        TextView tvCity = popup.findViewById(R.id.txt_city);
        TextView tvState = popup.findViewById(R.id.txt_state);
        TextView tvDistnace = popup.findViewById(R.id.txt_distance);
        TextView tvZip = popup.findViewById(R.id.txt_zip);

        ImageView imgAccess = popup.findViewById(R.id.img_access);
        ImageView imgStatus = popup.findViewById(R.id.img_status);
        ImageView imgRestricted = popup.findViewById(R.id.img_restricted);
        ImageView imgDeposit = popup.findViewById(R.id.img_deposit);

        if (markerTitle != null && markerTitle.length > 0) {

            tvBankName.setText(markerTitle[0]);

            // The current-location marker hides the first two detail rows here, and the third row
            // is hidden at the end of the method.
            if (markerTitle[0].equals("Current Location")) {
                layoutDetails1.setVisibility(View.GONE);
                layoutDetails2.setVisibility(View.GONE);

            }
            else {
                if (markerTitle.length > 1 && markerTitle[1] != null) {

                    // "NA" remains when the distance text is not a number; "3.456" is shown as
                    // "3.46 mi."
                    String distanceForUI = "NA";
                    Double distance;

                    try {
                        distance = Double.parseDouble(markerTitle[1]);
                        distanceForUI = String.format(Locale.US, "%.2f mi.", distance);
                    }
                    catch (NumberFormatException e) {

                        e.printStackTrace();
                    }

                    tvDistnace.setText(distanceForUI);
                }

                String markerObjectStrTemp = marker.getSnippet();

                if (markerObjectStrTemp != null) {

                    // The snippet is read as eight comma-separated fields: address, city, state,
                    // zip, then the flags for 24-hour access, status, restricted access and
                    // deposits. For example, "12 Main
                    // St,Springfield,IL,false,true,false,false,true" shows no zip, and it shows
                    // the access and deposit icons.
                    markerObjectStr = markerObjectStrTemp.split(",");
                }

                if (markerObjectStr != null) {
                    tvAddress.setText(markerObjectStr[0]);
                    tvCity.setText(markerObjectStr[1] + ", ");
                    tvState.setText(markerObjectStr[2]);

                    // The literal "false" in the zip field means there is no zip. Any other value
                    // gets a leading space so that it sits apart from the state.
                    if (markerObjectStr[3].equals("false")) {
                        tvZip.setText("");
                    }
                    else {

                        tvZip.setText(" " + markerObjectStr[3]);
                    }

                    // Each flag shows its icon unless the field is exactly "false"; every icon's
                    // visibility is set explicitly in both cases.
                    if (!markerObjectStr[4].equals("false")) {
                        imgAccess.setVisibility(View.VISIBLE);
                    }
                    else {

                        imgAccess.setVisibility(View.GONE);
                    }

                    if (!markerObjectStr[5].equals("false")) {
                        imgStatus.setVisibility(View.VISIBLE);
                    }
                    else {

                        imgStatus.setVisibility(View.GONE);
                    }

                    if (!markerObjectStr[6].equals("false")) {
                        imgRestricted.setVisibility(View.VISIBLE);
                    }
                    else {

                        imgRestricted.setVisibility(View.GONE);
                    }

                    if (!markerObjectStr[7].equals("false")) {
                        imgDeposit.setVisibility(View.VISIBLE);
                    }
                    else {

                        imgDeposit.setVisibility(View.GONE);
                    }
                }

                // The third details row stays visible for regular locations
                return popup;
            }
        }
        else {
            // Without a title the name is left unset and the first two rows are hidden; the third
            // row is hidden below.
            layoutDetails1.setVisibility(View.GONE);
            layoutDetails2.setVisibility(View.GONE);
        }

        layoutDetails3.setVisibility(View.GONE);

        return popup;
    }

}
