/*
 * Asks the user whether to switch to a new zone, given previous and new source keys. onCreateView
 * reads both keys from saved state or arguments and names each zone, using the global zone name
 * for keys with no zone. It picks a message by comparing the keys with the app's current source.
 * Confirming posts a ZoneChangeEvent for the new source on Events.MAIN, and saveToBundle writes
 * the same keys that are read back.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.types.SideMenu;
import fr.talrira.ui.R;

public class ZoneChangeFragment extends DialogFragment {
	public static final String TAG = "ZONE_CHANGE_DIALOG";
	
	/**
	 * Kept only so onSaveInstanceState can write both keys back.
	 */
	private String mPrevSource = null;
	private String mNewSource = null;

	public ZoneChangeFragment() {
		setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Zone);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Get bundle
		if(savedInstanceState == null || !savedInstanceState.containsKey("NEW_SOURCE")) {
			// Saved state is used only when it holds NEW_SOURCE, which onSaveInstanceState writes
			// only when both sources are non-null. Otherwise the arguments, built with
			// saveToBundle, are read.
			savedInstanceState = this.getArguments();
		}
		
		// Get arguments
		final String prevSource, newSource;
		mPrevSource = prevSource = bundleToPrevSource(savedInstanceState);
		mNewSource = newSource = bundleToNewSource(savedInstanceState);
		
		Context c = inflater.getContext();
		
		if(!(c instanceof Activity)) {
			if(c instanceof ContextWrapper) {
				// The base context is cast to Activity, so a wrapper around any other kind of
				// context throws ClassCastException.
				inflater = LayoutInflater.from((Activity) ((ContextWrapper) c).getBaseContext());
			}
			else {
				throw new RuntimeException("Could not get activity context.");
			}
		}

		final View dialog = inflater.inflate(R.layout.fragment_zone_change, container, false);
		TextView text1View = (TextView) dialog.findViewById(R.id.text1);
		TextView text2View = (TextView) dialog.findViewById(R.id.text2);
		final Resources resources = getResources();
		
		final String currentSource = App.get().getSource();
		final SideMenu.Zone newZone = App.Sources.ZONES.get(newSource);
		final SideMenu.Zone prevZone = App.Sources.ZONES.get(prevSource);
		
		final String newName = (newZone == null ? App.Sources.ZONES.getGlobalZoneName() : newZone.name);
		final String prevName = (prevZone == null ? App.Sources.ZONES.getGlobalZoneName() : prevZone.name);
		
		// Three cases apply. Already on the new source gives an exit message naming the previous
		// zone. Still on the previous source gives an enter message naming the new zone. Otherwise
		// both names are shown.
		if (currentSource.equals(newSource)) {
			text1View.setText(resources.getString(R.string.zone_exit_format, prevName));
		}
		else if (currentSource.equals(prevSource)) {
			text1View.setText(resources.getString(R.string.zone_enter_format, newName));
		}
		else {
			text1View.setText(resources.getString(R.string.zone_change_format, newName, prevName));
		}

		text2View.setText(resources.getString(R.string.show_zone_format, newName));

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
				// Only the event is posted here; the switch itself is left to its receivers.
				Events.MAIN.post(new App.Sources.ZoneChangeEvent(newSource));
				dismiss();
			}
		});

		return dialog;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		d.setCanceledOnTouchOutside(true);
		d.setCancelable(true);
		return d;
	}
	
	private static String bundleToPrevSource(Bundle bundle) {
		return bundle.getString("PREV_SOURCE");
	}
	
	private static String bundleToNewSource(Bundle bundle) {
		return bundle.getString("NEW_SOURCE");
	}
	
	/**
	 * Writes the two keys that onCreateView reads back; it is used both for arguments and for
	 * saved state.
	 */
	public static void saveToBundle(Bundle bundle, String prevSource, String newSource) {
		bundle.putString("PREV_SOURCE", prevSource);
		bundle.putString("NEW_SOURCE", newSource);
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if(mNewSource != null && mPrevSource != null) {
			saveToBundle(bundle, mPrevSource, mNewSource);
		}
	}
}
