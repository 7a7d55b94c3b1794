/*
 * Asks whether to turn Bluetooth on. OK enables the default adapter if it is off, cancel does
 * nothing more, and both record BLUETOOTH_ALREADY as true in the default shared preferences before
 * closing. An optional Callback set through setCallback is told from onDestroyView, so it hears of
 * the view going away whatever removed it.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.ui.R;

public class BluetoothDialogFragment extends DialogFragment {

    public static final String TAG = "BLUETOOTH_DIALOG_FRAGMENT";

    public static interface Callback {

        public void onDialogClose();
    }

    private Callback mCallback;

    public BluetoothDialogFragment() {
        super();
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_StoreRating);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context context = inflater.getContext();
        if (!(context instanceof  Activity)) {
            if (context instanceof ContextWrapper) {
                final Activity activity = ((Activity) ((ContextWrapper) context).getBaseContext());
                inflater = LayoutInflater.from(activity);
            } else {
                throw new RuntimeException("Could not get activity context.");
            }
        }

        final View view = inflater.inflate(R.layout.fragment_bluetooth, container, false);

        // Preferences come from the inflater's original context; the default preferences file is
        // chosen by package name, so the unwrapped activity would give the same file.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final TextView ok = (TextView) view.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set whether or not Bluetooth ends up enabled, and apply writes it to
                // disk asynchronously.
                prefs.edit().putBoolean("BLUETOOTH_ALREADY", true).apply();
                final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // enable() is requested only when the adapter reports it is off.
                if (!adapter.isEnabled())
                    adapter.enable();
                dismiss();
            }
        });

        final TextView cancel = (TextView) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putBoolean("BLUETOOTH_ALREADY", true).apply();
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // onDestroyView also runs when the view is rebuilt, as on a configuration change, so the
        // callback can fire without the user closing anything; with no callback set, nothing is
        // called.
        if (mCallback != null)
            mCallback.onDialogClose();
        super.onDestroyView();
    }
}
