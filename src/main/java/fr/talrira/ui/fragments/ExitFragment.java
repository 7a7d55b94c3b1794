/*
 * Confirms leaving in a dialog that back or an outside touch can close. Confirming dismisses the
 * dialog and finishes the activity resolved from the inflater's context. Cancelling only
 * dismisses.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.talrira.ui.R;

public class ExitFragment extends DialogFragment {

    public static final String TAG = "EXIT_DIALOG";

    public ExitFragment() {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_Exit);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity;
        final Context context = inflater.getContext();
        // The activity is needed later by the confirm button, so it is resolved here: either the
        // context itself or the base context of one wrapper level. Anything else throws.
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            if (context instanceof ContextWrapper) {
                activity = (Activity) ((ContextWrapper) context).getBaseContext();
            } else {
                throw new RuntimeException("Could not get activity context.");
            }
            // The inflater is rebuilt only when the original context was not an Activity.
            inflater = LayoutInflater.from(activity);
        }
        final View v = inflater.inflate(R.layout.fragment_exit, container, false);

        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, then the activity captured above is finished.
                dismiss();
                activity.finish();
            }
        });

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Back and outside touches simply close the dialog, leaving the activity running.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

}
