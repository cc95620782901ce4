/*
 * List adapter that turns AtmLocation records into rows showing the name, the distance, the
 * address and up to four feature icons, with a button that opens directions. getView inflates a
 * new row on every call and fills it from the record at that position. The navigation button
 * builds a maps directions URL whose start is the current location and whose destination is the
 * record's street, city and state. It sends that URL as a VIEW intent to the Google Maps app
 * package.
 */
package net.sytavio.bolt.travelnotice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.atmlocator.AtmLocation;

public class BankListAdapter extends ArrayAdapter<AtmLocation>
{
    private final Context context;
    /**
     * The same list handed to ArrayAdapter; rows read their data from it by position.
     */
    private final ArrayList<AtmLocation> locations;
    /**
     * Reassigned on every navigation click; it holds only the most recently built intent.
     */
    private Intent intent;

    public BankListAdapter(Context context, ArrayList<AtmLocation> locations)
    {
        super(context, R.layout.item_banklist, locations);
        this.context = context;
        this.locations = locations;
    }

    /**
     * The ViewHolder lint warning is suppressed because convertView is ignored and a new row is
     * inflated on each call, so every row starts from the layout's default state.
     */
    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View listItem = inflater.inflate(R.layout.item_banklist, parent, false);
        ImageView imgAccess = listItem.findViewById(R.id.img_access);
        ImageView imgStatus = listItem.findViewById(R.id.img_status);
        ImageView imgRestricted = listItem.findViewById(R.id.img_restricted);
        ImageView imgDeposit = listItem.findViewById(R.id.img_deposit);
        TextView tvBankName = listItem.findViewById(R.id.bank_name);

        tvBankName.setText(locations.get(position).name);

        TextView tvDistnace = listItem.findViewById(R.id.txt_distance);
        // The distance arrives as text. For example, "3.456" is formatted as "3.46 mi."; Locale.US
        // keeps the decimal separator a period whatever the device locale is.
        Double distance = Double.parseDouble (locations.get(position).distance);
        String formattedVal = String.format(Locale.US,"%.2f mi.", distance);
        tvDistnace.setText(formattedVal);

        TextView tvCity = listItem.findViewById(R.id.txt_city);
        tvCity.setText(locations.get(position).city);

        TextView tvState = listItem.findViewById(R.id.txt_state);
        tvState.setText(locations.get(position).state);

        TextView tvAddress = listItem.findViewById(R.id.txt_address);
        tvAddress.setText(locations.get(position).address);

        TextView tvZip = listItem.findViewById(R.id.txt_zip);
        tvZip.setText(locations.get(position).postalCode);

        // An icon is shown when its field is non-empty; otherwise it keeps the visibility defined
        // in the layout.
        if(!locations.get(position).twentyFourHourAccess.equals(""))
        {
            imgAccess.setVisibility(View.VISIBLE);
        }

        if(!locations.get(position).privilegedStatus.equals(""))
        {
            imgStatus.setVisibility(View.VISIBLE);
        }

        if(!locations.get(position).restrictedAccess.equals(""))
        {
            imgRestricted.setVisibility(View.VISIBLE);
        }

        if(!locations.get(position).acceptsDeposits.equals(""))
        {
            imgDeposit.setVisibility(View.VISIBLE);
        }

        ImageButton nevigator = listItem.findViewById(R.id.btn_nav);
        nevigator.setOnClickListener(v -> {
            // For example, "12 Main St", "Springfield" and "IL" are joined as "12 Main St,
            // Springfield, IL", and Uri.encode escapes the spaces and commas so that the whole
            // string forms a single daddr query value.
            String address = locations.get(position).address + ", " + locations.get(position).city + ", " + locations.get(position).state;
            String data = "http://maps.google.com/maps?saddr=My+Location&daddr=" + Uri.encode(address);
            intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(data) );
            // setPackage makes only the maps app receive the intent. FLAG_ACTIVITY_NEW_TASK allows
            // startActivity to work even when the stored context is not an Activity.
            intent.setPackage("com.google.android.apps.maps");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        });

        return listItem;
    }
}
