// Stand-in for the support-library port of the AOSP date picker (com.uncopt.android.ports.
// datetimepicker, not served): a support DialogFragment showing the platform date picker dialog.
package com.uncopt.android.ports.datetimepicker.date;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

public class DatePickerDialog extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener {

    private OnDateSetListener mListener;

    /**
     * Months are 0-based, as Calendar.MONTH.
     */
    public static DatePickerDialog newInstance(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.mListener = listener;
        Bundle args = new Bundle();
        args.putIntArray("DATE", new int[] { year, monthOfYear, dayOfMonth });
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int[] date = getArguments().getIntArray("DATE");
        return new android.app.DatePickerDialog(getActivity(), this, date[0], date[1], date[2]);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The listener is not kept across a re-creation of the dialog.
        if (mListener != null) mListener.onDateSet(this, year, monthOfYear, dayOfMonth);
    }

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }
}
