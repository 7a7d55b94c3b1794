/*
 * Shows a confirmation dialog with the combined size of the offline data and the offline map
 * stores. Confirming posts a delete-all-data event on the main event bus and closes the dialog.
 * Cancelling, pressing back or touching outside closes it without posting anything. The layout is
 * inflated from an Activity-based context, taken from one level of wrapper when needed.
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
import android.widget.TextView;

import fr.talrira.core.Events;
import fr.talrira.core.formatters.Sizes;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.json.requests.OfflineMap;
import fr.talrira.core.json.requests.Updater;
import fr.talrira.ui.R;

public class DeleteFragment extends DialogFragment {

    public static final String TAG = "DELETE_DIALOG";

    public DeleteFragment() {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_Delete);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        // A non-Activity context is unwrapped one level through ContextWrapper.getBaseContext; any
        // other context type stops view creation with a RuntimeException.
        if (!(context instanceof Activity)) {
            if (context instanceof ContextWrapper) {
                inflater = LayoutInflater.from((Activity) ((ContextWrapper) context).getBaseContext());
            } else {
                throw new RuntimeException("Could not get activity context.");
            }
        }
        final View v = inflater.inflate(R.layout.fragment_delete, container, false);
        final TextView textView = (TextView) v.findViewById(R.id.data_size);
        // Both stores are summed into a single figure, so the user sees one total rather than two
        // sizes.
        final long size = Offline.DATA.getSize() + OfflineMap.DATA.getSize();
        textView.setText(Sizes.format(getResources(), size));

        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog only posts the event; the deletion itself is left to whatever
                // subscribes to Events.MAIN.
                Events.MAIN.post(Updater.DeleteAllDataEvent.INSTANCE);
                dismiss();
            }
        });
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touching outside or pressing back cancels the dialog, which closes it without posting
        // the delete event.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

}
