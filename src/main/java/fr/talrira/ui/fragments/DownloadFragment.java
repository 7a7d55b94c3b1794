/*
 * Asks the user whether to start a download, in a dialog that back and outside touches cannot
 * close, so one of the two buttons must be pressed. Cancel stores DOWNLOAD_USER_DISCARD as true in
 * the default shared preferences. Confirm opens DownloadingFragment with this fragment's own
 * arguments, so the caller must supply the URLS, SIZES and MAP_ keys that DownloadingFragment
 * reads.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.talrira.ui.R;

public class DownloadFragment extends DialogFragment {

    public static final String TAG = "DOWNLOAD_DIALOG";

    public DownloadFragment() {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_Download);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        // Same unwrapping as the other dialogs: one ContextWrapper level is tried, otherwise a
        // RuntimeException is thrown.
        if (!(context instanceof Activity)) {
            if (context instanceof ContextWrapper) {
                inflater = LayoutInflater.from(((ContextWrapper) context).getBaseContext());
            } else {
                throw new RuntimeException("Could not get activity context.");
            }
        }
        final View v = inflater.inflate(R.layout.fragment_download, container, false);

        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The captured original context is used here; any context of the app gives the
                // same default preferences file.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("DOWNLOAD_USER_DISCARD", true).apply();
                dismiss();
            }
        });

        v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DialogFragment downloadingFragment = new DownloadingFragment();
                // The arguments are forwarded unchanged, so DownloadingFragment downloads every
                // data and map entry the caller listed.
                downloadingFragment.setArguments(DownloadFragment.this.getArguments());
                // The progress dialog is shown before this one is dismissed.
                downloadingFragment.show(getFragmentManager(), DownloadingFragment.TAG);
                dismiss();
            }
        });

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

}
