/*
 * Shows a date picker dialog that opens on today's date, limits choices to a range given as
 * epoch-millisecond bounds, and hands the chosen date to a caller-supplied listener. The bounds
 * come from the constructor or newInstance, and the listener from setDateSetListener. All of them
 * are read only when onCreateDialog builds the dialog, so the listener must be set before the
 * fragment is shown.
 */
package net.sytavio.bolt.travel;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {

    /**
     * Both bounds are milliseconds since the epoch, as DatePicker.setMinDate and setMaxDate take
     * them. They stay zero when the no-argument constructor is used.
     */
    long minDate, maxDate;
    private DatePickerDialog.OnDateSetListener dateSetListener;
    // Set by newInstance; otherwise the travel notice layout is inflated as the view
    private boolean useSuperView = false;

    // Used when the system rebuilds the picker; its bounds and listener are not restored.
    public DatePickerFragment() {
    }

    public DatePickerFragment(long minDate, long maxDate) {
        this.minDate = minDate;
        this.maxDate = maxDate;
    }

    public static DatePickerFragment newInstance(long minDate, long maxDate) {
        DatePickerFragment df = new DatePickerFragment(minDate, maxDate);
        df.useSuperView = true;
        return df;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return useSuperView ? super.onCreateView(inflater, container, savedInstanceState)
                : inflater.inflate(net.cnb.cardmanager.R.layout.fragment_create_travel_notice, container, false);
    }

    void setDateSetListener(DatePickerDialog.OnDateSetListener dateSetListener) {
        this.dateSetListener = dateSetListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Calendar.MONTH is zero-based (January is 0), which matches what DatePickerDialog
        // expects, so the value is passed on unchanged.
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);

        // With a null listener, picking a date is reported to nobody.
        DatePickerDialog datePicker = new DatePickerDialog(getActivity(), dateSetListener, y, m, d);

        datePicker.getDatePicker().setMinDate(minDate);

        datePicker.getDatePicker().setMaxDate(maxDate);

        return datePicker;
    }
}
