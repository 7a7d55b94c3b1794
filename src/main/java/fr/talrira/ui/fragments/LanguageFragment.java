/*
 * Dialog listing the supported languages other than the current default locale. Tapping one saves
 * its code under the LOCALE preference, finishes the current activity and starts MainActivity.
 * Each of the seven rows follows the same pattern: it is shown with a capitalized language name
 * when App.Languages.SUPPORTED contains its code and the code differs from the current one, and
 * hidden otherwise. Cancel, back and a touch outside only dismiss.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Locales;
import fr.talrira.core.Preferences;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;

import java.util.Locale;

public class LanguageFragment extends DialogFragment {
	public static final String TAG = "LANGUAGE_DIALOG";
	
	public LanguageFragment() {
		super();
		setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Language);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Context context = inflater.getContext();
		
		// Inflation uses an activity-based inflater; a ContextWrapper is unwrapped one level and
		// any other context aborts.
		if (!(context instanceof Activity)) {
			if (context instanceof ContextWrapper) {
				inflater = LayoutInflater.from((Activity)((ContextWrapper)context).getBaseContext());
			} else {
				throw new RuntimeException("Could not get activity context.");
			}
		}
		
		final View view = inflater.inflate(R.layout.fragment_language, container, false);
		
		App.Languages languages = App.Languages.SUPPORTED;
		// The current code comes from the default locale, so the row for the language in use is
		// hidden; for example, with a French default the French row is GONE whatever SUPPORTED
		// holds.
		String language = Locales.toCode(Locale.getDefault());
		
		final View frenchView = view.findViewById(R.id.french);
		if (languages.contains("fr") && !"fr".equals(language)) {
			TextView frenchLabel = (TextView)frenchView.findViewById(R.id.french_label);
			frenchLabel.setText(capitalize(Locale.FRENCH.getDisplayLanguage()));
			frenchView.setVisibility(View.VISIBLE);
			frenchView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setLocale("fr");
				}
			});
		} else {
			frenchView.setVisibility(View.GONE);
		}
		
		final View englishView = view.findViewById(R.id.english);
		if (languages.contains("en") && !"en".equals(language)) {
			TextView englishLabel = (TextView)englishView.findViewById(R.id.english_label);
			// getDisplayLanguage names the language in the default locale's language, and
			// capitalize fixes a lower-case name; for example, a French default gives "anglais",
			// shown as "Anglais".
			englishLabel.setText(capitalize(Locale.ENGLISH.getDisplayLanguage()));
			englishView.setVisibility(View.VISIBLE);
			englishView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setLocale("en");
				}
			});
		} else {
			englishView.setVisibility(View.GONE);
		}
		
		final View spanishView = view.findViewById(R.id.spanish);
		if (languages.contains("es") && !"es".equals(language)) {
			TextView spanishLabel = (TextView)spanishView.findViewById(R.id.spanish_label);
			// Spanish, Dutch and Portuguese have no Locale constant, so they are looked up through
			// Locales.fromCode.
			spanishLabel.setText(capitalize(Locales.fromCode("es").getDisplayLanguage()));
			spanishView.setVisibility(View.VISIBLE);
			spanishView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setLocale("es");
				}
			});
		} else {
			spanishView.setVisibility(View.GONE);
		}
		
		final View germanView = view.findViewById(R.id.german);
		if (languages.contains("de") && !"de".equals(language)) {
			TextView germanLabel = (TextView)germanView.findViewById(R.id.german_label);
			germanLabel.setText(capitalize(Locale.GERMAN.getDisplayLanguage()));
			germanView.setVisibility(View.VISIBLE);
			germanView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setLocale("de");
				}
			});
		} else {
			germanView.setVisibility(View.GONE);
		}
		
		final View dutchView = view.findViewById(R.id.dutch);
		if (languages.contains("nl") && !"nl".equals(language)) {
			TextView dutchLabel = (TextView)dutchView.findViewById(R.id.dutch_label);
			dutchLabel.setText(capitalize(Locales.fromCode("nl").getDisplayLanguage()));
			dutchView.setVisibility(View.VISIBLE);
			dutchView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setLocale("nl");
				}
			});
		} else {
			dutchView.setVisibility(View.GONE);
		}
		
		final View italianView = view.findViewById(R.id.italian);
		if (languages.contains("it") && !"it".equals(language)) {
			TextView italianLabel = (TextView)italianView.findViewById(R.id.italian_label);
			italianLabel.setText(capitalize(Locale.ITALIAN.getDisplayLanguage()));
			italianView.setVisibility(View.VISIBLE);
			italianView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setLocale("it");
				}
			});
		} else {
			italianView.setVisibility(View.GONE);
		}
		
		final View portugueseView = view.findViewById(R.id.portuguese);
		if (languages.contains("pt") && !"pt".equals(language)) {
			TextView portugueseLabel = (TextView)portugueseView.findViewById(R.id.portuguese_label);
			portugueseLabel.setText(capitalize(Locales.fromCode("pt").getDisplayLanguage()));
			portugueseView.setVisibility(View.VISIBLE);
			portugueseView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setLocale("pt");
				}
			});
		} else {
			portugueseView.setVisibility(View.GONE);
		}
		
		// Cancel only dismisses and saves nothing.
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LanguageFragment.this.dismiss();
			}
		});
		
		return view;
		
	}
	
	/**
	 * apply updates the in-memory preferences at once, so the new MainActivity sees the code even
	 * before the disk write ends.
	 */
	private void setLocale(String language) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.get());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(Preferences.LOCALE.key, language).apply();
		Activity activity = getActivity();
		activity.finish();
		Intent intent = new Intent(activity, MainActivity.class);
		startActivity(intent);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		return dialog;
	}
	
	private static String capitalize(String value) {
		// An empty name is returned as is; substring(0, 1) would throw on it.
		if (value.length() == 0) return value;
		return value.substring(0, 1).toUpperCase() + value.substring(1);
	}
	
}
