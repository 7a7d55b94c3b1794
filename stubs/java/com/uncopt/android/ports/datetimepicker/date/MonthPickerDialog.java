// Stand-in for the month picker of the support-library port of the AOSP date picker (com.uncopt.
// android.ports.datetimepicker, not served): a support DialogFragment with a month and a year
// NumberPicker that calls back with the chosen year and 0-based month.
package com.uncopt.android.ports.datetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;

public class MonthPickerDialog extends DialogFragment {

    private OnDateSetListener mListener;

    /**
     * Months are 0-based, as Calendar.MONTH. A negative minYear means 100 years back.
     */
    public static MonthPickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int minYear, int maxYear) {
        MonthPickerDialog dialog = new MonthPickerDialog();
        dialog.mListener = listener;
        Bundle args = new Bundle();
        args.putIntArray("DATE", new int[] { year, monthOfYear, minYear < 0 ? year - 100 : minYear, maxYear });
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int[] date = getArguments().getIntArray("DATE");
        final NumberPicker month = new NumberPicker(getActivity());
        month.setMinValue(0);
        month.setMaxValue(11);
        month.setDisplayedValues(new DateFormatSymbols().getMonths());
        month.setValue(date[1]);
        final NumberPicker year = new NumberPicker(getActivity());
        year.setMinValue(date[2]);
        year.setMaxValue(Math.max(date[2], date[3]));
        year.setValue(date[0]);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.addView(month);
        layout.addView(year);
        return new AlertDialog.Builder(getActivity()).setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDateSet(year.getValue(), month.getValue());
                    }
                }).setNegativeButton(android.R.string.cancel, null).create();
    }

    /**
     * What the OK button does; the listener is not kept across a re-creation of the dialog.
     */
    public void onDateSet(int year, int monthOfYear) {
        if (mListener != null) mListener.onDateSet(this, year, monthOfYear);
    }

    public interface OnDateSetListener {
        void onDateSet(MonthPickerDialog dialog, int year, int monthOfYear);
    }
}
