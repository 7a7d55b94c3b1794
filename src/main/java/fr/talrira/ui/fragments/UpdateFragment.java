/*
 * Shows a confirmation dialog that ignores back and outside touches, so one of its buttons must be
 * used. Cancel only dismisses. OK hands this fragment's arguments unchanged to a new
 * DownloadingFragment, shows it and then dismisses itself.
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

public class UpdateFragment extends DialogFragment {
	public static final String TAG = "UPDATE_DIALOG";

	public UpdateFragment() {
		setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Download);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// A non-Activity context that is a ContextWrapper has its inflater rebuilt from the
		// wrapped base context; any other context throws.
		Context c = inflater.getContext();
		
		if(!(c instanceof Activity)) {
			if(c instanceof ContextWrapper) {
				inflater = LayoutInflater.from(((ContextWrapper) c).getBaseContext());
			}
			else {
				throw new RuntimeException("Could not get activity context.");
			}
		}

		final View dialog = inflater.inflate(R.layout.fragment_update, container, false);

		View cancelView = dialog.findViewById(R.id.cancel);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		View okView = dialog.findViewById(R.id.ok);
		okView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadingFragment d = new DownloadingFragment();
				// The download dialog is shown through the same fragment manager before this one
				// is dismissed.
				d.setArguments(UpdateFragment.this.getArguments());
				d.show(getFragmentManager(), "DOWNLOADING_DIALOG");
				dismiss();
			}
		});
		return dialog;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		d.setCanceledOnTouchOutside(false);
		d.setCancelable(false);
		return d;
	}
}
