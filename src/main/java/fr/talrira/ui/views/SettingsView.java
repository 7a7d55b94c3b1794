/*
 * Builds the settings screen: it inflates a fixed layout, then shows or hides each row according
 * to the settings content, the number of supported languages and which documents exist. Clicks
 * open dialogs on the owning fragment's child fragment manager or post detail events on
 * Events.DATA. The GPS switch state lives in default SharedPreferences, where a missing
 * "longitude" means live GPS. The click handler writes or removes frozen coordinates, and the
 * preference listener registered in onAttached reflects them back onto the switch. onAttached also
 * registers on Events.MAIN and asks for an update check. An UpdateAvailableEvent answer reveals
 * the data row, whose click flattens the answer with downloadArguments into a download dialog.
 */
package fr.talrira.ui.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.formatters.Sizes;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.json.requests.OfflineMap;
import fr.talrira.core.json.requests.Updater;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Settings;
import fr.talrira.core.types.Web;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.DeleteFragment;
import fr.talrira.ui.fragments.DownloadSelectionFragment;
import fr.talrira.ui.fragments.DownloadingFragment;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.fragments.LanguageFragment;
import fr.talrira.ui.fragments.LocateMeFragment;
import fr.talrira.ui.widgets.AttachDetachFrameLayout;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public class SettingsView extends AttachDetachFrameLayout {
	/**
	 * Fragment whose child fragment manager hosts the download dialogs opened from update answers.
	 */
	private final ItemFragment<Settings.Detailed> mFragment;
	/**
	 * Source key used to pick the main colour of the GPS switch.
	 */
	private final String mSource;
	/**
	 * True for live GPS, false when a position is frozen in preferences; the constructor
	 * overwrites the initial value from the stored preferences.
	 */
	private boolean mGps = true;
	/**
	 * Kept in a field so onDetached can unregister the very instance that onAttached registered.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mGpsPrefsListener = null;

	@SuppressWarnings("deprecation")
	public SettingsView(final Context context, final Settings.Detailed settings,
			final ItemFragment<Settings.Detailed> fragment) {
		super(context);
		setOverScrollMode(OVER_SCROLL_NEVER);
		setSaveEnabled(true);

		// The view needs an id for setSaveEnabled to have any effect, because the framework only
		// saves and restores the state of views that have one.
		setId(R.id.settings);

		mFragment = fragment;
		mSource = settings.getSource();

		final ViewGroup settingsView =
				(ViewGroup) LayoutInflater.from(context).inflate(R.layout.settings, this, false);
		// Inflated without attaching so it can be added here with explicit match-parent size.
		addView(settingsView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The NaN default stands for a missing key, so GPS counts as on exactly when no frozen
		// longitude is stored.
		mGps = Float.isNaN(prefs.getFloat("longitude", Float.NaN));

		final Collection<Settings.Elements> content = settings.getContent();

		final View locateView = settingsView.findViewById(R.id.locate_me);
		if (content.contains(Settings.Elements.LOCATE_ME)) {
			locateView.setVisibility(VISIBLE);

			final FrameLayout gpsSwitchView = (FrameLayout) locateView.findViewById(R.id.gps_switch);
			final View gpsParent = (View) gpsSwitchView.getParent();
			final int mainColor = App.Colors.MAIN.getColor(mSource);
			gpsParent.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View v) {
					// Flips the field, and the local copy keeps the new value for the switch
					// styling below.
					final boolean gps = mGps = !mGps;

					if (mGps) {
						// Dropping both coordinates returns to live GPS; if the view is attached,
						// the preference listener also fires and restyles the switch.
						prefs.edit().remove("latitude").remove("longitude").apply();
					} else {
						final Location location = Locations.LISTENER.getLocation();
						// Before any fix and without a destination centre there is no position to
						// freeze, so GPS stays on.
						if (Double.isNaN(location.getLatitude()) || Double.isNaN(location.getLongitude())) {
							// Undoes the toggle and returns before restyling, so the switch keeps
							// showing GPS on.
							mGps = true;
							return;
						}
						prefs.edit().putFloat("latitude", (float) location.getLatitude())
								.putFloat("longitude", (float) location.getLongitude()).apply();
					}

					gpsParent.setSelected(gps);

					// When on, the switch background is tinted with the source's main colour and
					// the knob sits right; when off, the tint is cleared and the knob sits left.
					gpsSwitchView.getBackground()
							.setColorFilter(gps ? new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP)
									: null);
					gpsSwitchView.setForegroundGravity(gps ? Gravity.RIGHT : Gravity.LEFT);
				}
			});

			locateView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View v) {
					final FragmentManager fm = fragment.getChildFragmentManager();

					// The tag identifies the dialog inside the fragment's child fragment manager.
					new LocateMeFragment().show(fm, "LOCATE_ME_DIALOG");
				}
			});
		} else {
			locateView.setVisibility(GONE);
		}

		final View offlineView = settingsView.findViewById(R.id.offline_mode);
		if (content.contains(Settings.Elements.OFFLINE)) {
			offlineView.setVisibility(VISIBLE);

			offlineView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View v) {
					new DeleteFragment().show(fragment.getChildFragmentManager(), "DELETE_DIALOG");
				}
			});
		} else {
			offlineView.setVisibility(GONE);
		}

		final View languageView = settingsView.findViewById(R.id.language);
		// A language picker is only useful when there is more than one supported language to
		// choose from.
		if (App.Languages.SUPPORTED.size() > 1) {
			languageView.setVisibility(VISIBLE);

			final ImageView languageIconView = (ImageView) languageView.findViewById(R.id.spinner_icon);
			final TypedValue spinnerIcon = new TypedValue();
			final Resources resources = getResources();
			// Looks up a platform drawable by name; the layout's own icon is replaced only when
			// the lookup's data is greater than 1.
			resources.getValue("android:drawable/spinner_ab_holo_light", spinnerIcon, true);
			if (spinnerIcon.data > 1) {
				languageIconView.setImageResource(spinnerIcon.resourceId);
			}

			final TextView languageText = (TextView) languageView.findViewById(R.id.language_label);
			// getDisplayLanguage returns the name in the default locale, and some languages name
			// themselves in lower case, e.g. "français" becomes "Français".
			languageText.setText(capitalize(Locale.getDefault().getDisplayLanguage()));

			languageText.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View v) {
					new LanguageFragment().show(fragment.getChildFragmentManager(), "LANGUAGE_DIALOG");
				}
			});
		} else {
			languageView.setVisibility(GONE);
		}

		final View cacheView = settingsView.findViewById(R.id.cache);
		if (content.contains(Settings.Elements.ADVANCED)) {
			cacheView.setVisibility(VISIBLE);

			final TextView cacheSizeView = (TextView) cacheView.findViewById(R.id.cache_size);
			((View) cacheSizeView.getParent()).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View v) {
					// Both the disk and the memory caches are cleared, and the label is set to
					// zero directly rather than measured again.
					NetworkRequests.CACHED_ON_DISK.clearCache();
					NetworkRequests.CACHED_IN_MEMORY.clearCache();

					cacheSizeView.setText(Sizes.format(getResources(), 0L));
				}
			});
		} else {
			cacheView.setVisibility(GONE);
		}

		final View termsView = settingsView.findViewById(R.id.terms_of_use);
		// Each document row (terms, privacy policy, credits) is shown only when the settings carry
		// that document.
		final Web.Detailed userTerms = settings.getUserTerms();
		if (userTerms == null) {
			termsView.setVisibility(GONE);
		} else {
			termsView.setVisibility(VISIBLE);

			termsView.setOnClickListener(new OnClickListener() {
				@Override public void onClick(final View v) {
					// Opening a document posts a detail event that pairs the document with these
					// settings.
					Events.DATA.post(new Item.DetailedEvent(userTerms, settings));
				}
			});
		}

		final View policyView = settingsView.findViewById(R.id.privacy_policy);
		final Web.Detailed privacyPolicy = settings.getPrivacyPolicy();
		if (privacyPolicy == null) {
			policyView.setVisibility(GONE);
		} else {
			policyView.setVisibility(VISIBLE);

			policyView.setOnClickListener(new OnClickListener() {
				@Override public void onClick(final View v) {
					Events.DATA.post(new Item.DetailedEvent(privacyPolicy, settings));
				}
			});
		}

		final View eulaView = settingsView.findViewById(R.id.eula);
		final Web.Detailed credits = settings.getCredits();
		if (credits == null) {
			eulaView.setVisibility(GONE);
		} else {
			eulaView.setVisibility(VISIBLE);

			eulaView.setOnClickListener(new OnClickListener() {
				@Override public void onClick(final View v) {
					Events.DATA.post(new Item.DetailedEvent(credits, settings));
				}
			});
		}
	}

	@Override protected void onAttached() {
		// The preference listener is created on each attach because it captures this layout's
		// switch views.
		final View locateView = findViewById(R.id.locate_me);
		if (locateView.getVisibility() == VISIBLE) {
			final FrameLayout gpsSwitchView = (FrameLayout) locateView.findViewById(R.id.gps_switch);
			final View gpsParent = (View) gpsSwitchView.getParent();
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.get());
			final int mainColor = App.Colors.MAIN.getColor(mSource);
			prefs.registerOnSharedPreferenceChangeListener(mGpsPrefsListener =
					new SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
					// The changed key is ignored, so any preference change re-reads the stored
					// longitude.
					final boolean gps = mGps = Float.isNaN(prefs.getFloat("longitude", Float.NaN));

					gpsParent.setSelected(gps);

					gpsSwitchView.getBackground()
							.setColorFilter(gps ? new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP)
									: null);
					gpsSwitchView.setForegroundGravity(gps ? Gravity.RIGHT : Gravity.LEFT);
				}
			});
			// Called once by hand so that coordinates changed while the view was detached show up
			// right away.
			mGpsPrefsListener.onSharedPreferenceChanged(prefs, "longitude");
		}

		final View cacheView = findViewById(R.id.cache);
		if (cacheView.getVisibility() == VISIBLE) {
			((TextView) cacheView.findViewById(R.id.cache_size)).setText(Sizes.format(getResources(),
					NetworkRequests.CACHED_ON_DISK.getCacheSize()));
		}

		final View dataView = findViewById(R.id.data_state);
		if (dataView != null) {
			// The data row stays hidden until an update answer arrives for it.
			dataView.setVisibility(GONE);
		}

		// Registering before posting lets this view receive the UpdateAvailableEvent answer.
		Events.MAIN.register(this);

		Events.MAIN.post(Updater.CheckForUpdateEvent.SETTINGS);
	}

	@Override protected void onDetached() {
		Events.MAIN.unregister(this);

		final View locateView = findViewById(R.id.locate_me);
		// Mirrors onAttached: the listener only exists when the locate row was visible at attach
		// time.
		if (locateView.getVisibility() == VISIBLE && mGpsPrefsListener != null) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.get());
			prefs.unregisterOnSharedPreferenceChangeListener(mGpsPrefsListener);
		}
	}

	/**
	 * An empty string is returned as is, because substring(0, 1) would throw on it.
	 */
	private static String capitalize(final String s) {
		if (s.length() == 0) {
			return s;
		} else {
			return s.substring(0, 1).toUpperCase() + s.substring(1);
		}
	}

	/**
	 * The arguments of the download dialogs for an update answer: its data and map archives.
	 */
	public static Bundle downloadArguments(final Updater.UpdateAvailableEvent event) {
		// Worked example: source A with 2 URLs and source B with 3 give URLS of length 5, with
		// START_A=0, END_A=2, START_B=2 and END_B=5 (END is exclusive, and the order follows map
		// iteration).
		final Bundle args = new Bundle();
		// All sources' URLs go into one array; each source's range is stored as START_/END_ keys
		int size = 0;
		for (final String[] sourceUrls : event.urls.values()) {
			size += sourceUrls.length;
		}
		final String[] urls = new String[size];
		final long[] sizes = new long[size];
		int index = 0;
		for (final Map.Entry<String, String[]> entry : event.urls.entrySet()) {
			final String source = entry.getKey();
			final String[] inUrls = entry.getValue();
			// Each source in urls must have a sizes array at least as long as its URL array, or
			// the copy below fails.
			final long[] inSizes = event.sizes.get(source);
			final int inSize = inUrls.length;
			args.putInt("START_" + source, index);
			args.putInt("END_" + source, index + inSize);
			System.arraycopy(inUrls, 0, urls, index, inSize);
			System.arraycopy(inSizes, 0, sizes, index, inSize);
			index += inSize;
		}
		args.putStringArray("URLS", urls);
		args.putLongArray("SIZES", sizes);

		// Map archives get one slot per source; MAP_<source> stores that slot's index into
		// MAP_URLS, MAP_SIZES and MAP_VERSIONS.
		index = 0;
		final int mapSize = event.mapUrls.size();
		final String[] mapUrls = new String[mapSize];
		final long[] mapSizes = new long[mapSize];
		final int[] mapVersions = new int[mapSize];
		for (final Map.Entry<String, String> entry : event.mapUrls.entrySet()) {
			final String source = entry.getKey();
			final String inMapUrl = entry.getValue();
			// Every source in mapUrls is expected to have matching size and version entries.
			final long inMapSize = event.mapSizes.get(source);
			final int inMapVersion = event.mapVersions.get(source);
			mapUrls[index] = inMapUrl;
			mapSizes[index] = inMapSize;
			mapVersions[index] = inMapVersion;
			args.putInt("MAP_" + source, index);
			index++;
		}
		args.putStringArray("MAP_URLS", mapUrls);
		args.putLongArray("MAP_SIZES", mapSizes);
		args.putIntArray("MAP_VERSIONS", mapVersions);
		return args;
	}

	public void onEventMainThread(final Updater.UpdateAvailableEvent event) {
		// Answers to the startup check are not shown on this screen.
		if (event.startup) {
			return;
		}

		final TextView dataView = (TextView) findViewById(R.id.data_state);
		if (dataView != null) {
			dataView.setText(event.update ? R.string.state_update : R.string.state_download);

			// Whether zones exist is read when the answer arrives, not when the row is tapped.
			final boolean zones = App.Sources.ZONES.get().length > 0;

			dataView.setVisibility(VISIBLE);
			dataView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View v) {
					final Bundle args = downloadArguments(event);

					final DialogFragment dialog;
					// With zones the user first picks what to download; otherwise the download
					// dialog opens directly.
					if (zones) {
						dialog = new DownloadSelectionFragment();
					} else {
						dialog = new DownloadingFragment();
					}
					final String tag = zones ? "DOWNLOAD_SELECTION_DIALOG" : "DOWNLOADING_DIALOG";
					dialog.setArguments(args);

					dialog.show(mFragment.getChildFragmentManager(), tag);
				}
			});
		}
	}

	public void onEventMainThread(final OfflineMap.DownloadMapDoneEvent event) {
		// Once the map download finishes, the data row is hidden again until another update answer
		// arrives.
		final TextView dataView = (TextView) findViewById(R.id.data_state);
		if (dataView != null) {
			dataView.setVisibility(GONE);
		}
	}
}
