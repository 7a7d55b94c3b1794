/*
 * Asks the user to rate the app in its store listing through a dialog with three buttons. Each
 * button writes a rating flag to default shared preferences and then closes the dialog.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.ui.R;

public class RatingStoreFragment extends DialogFragment {
    public static final String TAG = "RATING_STORE_FRAGMENT";

    public RatingStoreFragment() {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_StoreRating);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final Context context = inflater.getContext();

        // As in the quiz dialog, a wrapper's base context supplies the inflater when the given
        // context is not an Activity.
        if (!(context instanceof Activity)) {
            if (context instanceof ContextWrapper) {
                inflater = LayoutInflater.from((Activity) ((ContextWrapper) context).getBaseContext());
            } else {
                throw new RuntimeException("Could not get activity context.");
            }
        }

        final View view = inflater.inflate(R.layout.fragment_rating_store, container, false);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        ((TextView) view.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the rating as done before leaving for the store page.
                prefs.edit().putBoolean("RATING_ALREADY", true).apply();
                final String packageName;
                // Strips the six-character ".debug" suffix so debug builds open the listing of the
                // regular package; for example, "a.b.debug" becomes "a.b".
                if (context.getPackageName().endsWith(".debug")) {
                    packageName = context.getPackageName().substring(0, context.getPackageName().length() - 6);
                } else packageName = context.getPackageName();
                // Tries the store app's market link first and falls back to the web page when no
                // activity handles that link.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException ignored) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
                dismiss();
            }
        });

        ((TextView) view.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining stores a cooldown of 20 instead of the done flag.
                prefs.edit().putInt("RATING_COOLDOWN", 20).apply();
                dismiss();
            }
        });

        ((TextView) view.findViewById(R.id.never_show)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes the same flag as the rate button, without opening the store.
                prefs.edit().putBoolean("RATING_ALREADY", true).apply();
                dismiss();
            }
        });

        return view;
    }
}
