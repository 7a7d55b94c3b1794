/*
 * Checks for downloadable content updates with two chained network requests. The first asks about
 * map archives and the second about offline data archives, each covering the app's own source plus
 * every zone label. A CheckForUpdateEvent starts the map query, and its result, even on failure,
 * is passed in a DownloadMapWithUrlEvent to the offline query. The offline outcome is wrapped in a
 * RelayEvent and re-posted on the MAIN bus as UpdateAvailableEvent, NoUpdateAvailableEvent or
 * CheckForUpdateFailedEvent. The singleton registers on the MAIN and DATA buses only when INSTANCE
 * is first touched, for example by start(), so that must happen before these events are posted.
 */
package fr.talrira.core.json.requests;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import fr.talrira.core.App;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Events.Event;
import fr.talrira.core.Locales;
import fr.talrira.core.Preferences;
import fr.talrira.core.Requests;
import fr.talrira.core.types.SideMenu;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum Updater {
	INSTANCE;

	/**
	 * Enum constants are constructed once, on first access, so each bus receives exactly one
	 * registration of this instance.
	 */
	private Updater() {
		Events.MAIN.register(this);
		Events.DATA.register(this);
	}

	public void start() {
		// Calling this only forces the enum's initialization, which registers it for events
	}

	/**
	 * Posts one ClearEvent per store on MAIN; the clearing itself is left to whatever handles
	 * those events.
	 */
	public void clear(String source) {
		Events.MAIN.post(new Offline.ClearEvent(source));
		Events.MAIN.post(new OfflineMap.ClearEvent(source));
	}

	public static interface ProgressCallback {
		void onProgressUpdate(String url, long downloaded);
	}

	public static enum DeleteAllDataEvent implements Event {
		INSTANCE
	}

	public static enum CheckForUpdateEvent implements Event {
		STARTUP,
		SETTINGS
	}

	public static enum CheckForUpdateFailedEvent implements Event {
		STARTUP,
		SETTINGS
	}

	public static enum NoUpdateAvailableEvent implements Event {
		STARTUP,
		SETTINGS
	}

	/**
	 * urls and sizes describe offline archives keyed by source, each array holding one full
	 * archive or one or two diffs in apply order. The map fields hold only sources with a newer
	 * map. update is true when any chosen download replaces an archive that is already installed.
	 */
	public static final class UpdateAvailableEvent implements Event {
		public final boolean startup;
		public final boolean update;
		public final Map<String, String[]> urls;
		public final Map<String, long[]> sizes;
		public final Map<String, String> mapUrls;
		public final Map<String, Long> mapSizes;
		public final Map<String, Integer> mapVersions;

		public UpdateAvailableEvent(boolean startup, boolean update, Map<String, String[]> urls, Map<String, long[]> sizes, Map<String, String> mapUrls, Map<String, Long> mapSizes, Map<String, Integer> mapVersions) {
			this.startup = startup;
			this.update = update;
			this.sizes = sizes;
			this.urls = urls;
			this.mapUrls = mapUrls;
			this.mapSizes = mapSizes;
			this.mapVersions = mapVersions;
		}
	}

	/**
	 * Wraps an outcome so that onEvent(RelayEvent) can re-post the inner event on the MAIN bus.
	 */
	private static class RelayEvent implements Event {
		private final Event event;

		public RelayEvent(Event event) {
			this.event = event;
		}
	}

	/**
	 * Carries the map query result into the offline query; its maps contain only sources with a
	 * newer map and are all empty when the map request failed.
	 */
	private static class DownloadMapWithUrlEvent implements Event {
		public final Map<String, String> urls;
		public final Map<String, Long> sizes;
		public final Map<String, Integer> versions;
		public final boolean isStartup;
		public final boolean update;

		public DownloadMapWithUrlEvent(Map<String, String> urls, Map<String, Long> sizes, Map<String, Integer> versions, boolean isStartup, boolean update) {
			this.urls = urls;
			this.sizes = sizes;
			this.versions = versions;
			this.isStartup = isStartup;
			this.update = update;
		}
	}

	/**
	 * Re-posts the wrapped outcome on MAIN, so listeners there receive the plain public events
	 * rather than the private wrapper.
	 */
	public void onEvent(RelayEvent event) {
		Events.MAIN.post(event.event);
	}

	/**
	 * STARTUP versus SETTINGS is carried through every follow-up event, so the final outcome
	 * reports the same origin as the request.
	 */
	public void onEventMainThread(Updater.CheckForUpdateEvent event) {
		boolean isStartup = event == CheckForUpdateEvent.STARTUP;
		ConnectivityReceiver.Connectivity connectivity = ConnectivityReceiver.Connectivity.MANAGER;
		// Without a connection the check fails at once and no request is made.
		if (!connectivity.isConnected()) {
			Events.MAIN.post(isStartup ? CheckForUpdateFailedEvent.STARTUP : CheckForUpdateFailedEvent.SETTINGS);
			return;
		}
		final App app = App.get();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		preferences.getBoolean(Preferences.TESTING.key, app.isTesting());
		final String source = app.getSource();
		String deviceSelector = app.getDeviceSelector();
		final SideMenu.Zone[] zones = App.Sources.ZONES.get();
		// Index 0 is the app's own source and index k is the label of zone k-1; the parser and the
		// success callback both rely on this order to line results up with sources.
		String[] sources = new String[zones.length + 1];
		sources[0] = source;
		for (int i = 1; i < sources.length; i++)
			sources[i] = zones[i - 1].label;
		String contentHost = Online.DATA.mJSONServer.server;
		String mapHost = "carto." + contentHost;
		int apiVersion = 81;
		String url = "http://" + mapHost + "/latest.php?version=" + apiVersion + "&lang=" + Locales.toCode() + "&app=" + TextUtils.join(",", sources) + "&device=" + deviceSelector;
		int requestId = JSONRequests.RequestsId.nextRequestId();
		NetworkRequests.NOT_CACHED.getJSON(url, null, null, null, new JSONParser<UrlWithSizeAndVersion[]>() {
					 @Override
					 public UrlWithSizeAndVersion[] parse(JSONObject json, int requestId) {
						try {
							// One entry per source, in sources order; a source absent from the
							// response makes getJSONObject throw, and that exception is rethrown
							// unchecked.
							UrlWithSizeAndVersion[] result = new UrlWithSizeAndVersion[zones.length + 1];
							int i = 0;
							for (String source : sources) {
								JSONObject data = json.getJSONObject(source);
								String dataString = data.optString("url", null);
								// A missing or empty url, or a zero size, yields the no-arg entry
								// (url null), meaning nothing to download for that source.
								if (dataString == null || dataString.length() == 0) {
									result[i++] = new UrlWithSizeAndVersion();
									continue;
								}
								long dataSize = data.optLong("size", 0);
								if (dataSize == 0) {
									result[i++] = new UrlWithSizeAndVersion();
									continue;
								}
								String dataDateLabel = data.getString("date");
								// Dashes are removed and the label is read as a number, so
								// YYYY-MM-DD becomes YYYYMMDD and later dates compare greater.
								int dataDate = Integer.parseInt(dataDateLabel.replaceAll("-", ""));
								int mapArchiveVersion = OfflineMap.DATA.getArchiveVersion(source);
								// A download is chosen only when the server date is non-zero and
								// newer than the installed map archive; update is true when an
								// archive already exists (version above zero) rather than on a
								// first install.
								if (dataDate == 0 || mapArchiveVersion >= dataDate) {
									result[i++] = new UrlWithSizeAndVersion();
								} else {
									result[i++] = new UrlWithSizeAndVersion(mapArchiveVersion > 0, dataString, dataSize, dataDate);
								}
							}
							return result;
						} catch (JSONException e) {
							throw new RuntimeException(e);
						}
					 }
				 },
				new Requests.EventCreator<UrlWithSizeAndVersion[]>() {
					@Override
					public Event success(int requestId, UrlWithSizeAndVersion[] o) {
						Map<String, String> urls = new HashMap<>(8);
						Map<String, Long> sizes = new HashMap<>(8);
						Map<String, Integer> versions = new HashMap<>(8);
						boolean update = false;
						for (int i = 0; i < sources.length; i++) {
							update = update || o[i].update;
							// Sources with nothing to download are left out of all three maps, so
							// an empty urls map means no map updates.
							if (o[i].url == null) {
								continue;
							}
							urls.put(sources[i], o[i].url);
							sizes.put(sources[i], o[i].size);
							versions.put(sources[i], o[i].version);
						}
						return new DownloadMapWithUrlEvent(urls, sizes, versions, isStartup, update);
					}

					@Override
					public Event failure(int requestId) {
						// A failed map query still moves on to the offline query, with no map
						// downloads and update false.
						return new DownloadMapWithUrlEvent(Collections.<String, String>emptyMap(), Collections.<String, Long>emptyMap(), Collections.<String, Integer>emptyMap(), isStartup, false);
					}
				}, requestId);
	}

	/**
	 * Map query result for one source; the no-arg form (url null, size 0, version -1, update
	 * false) means no download.
	 */
	private static class UrlWithSizeAndVersion {
		public final String url;
		public final long size;
		public final int version;
		public boolean update;

		public UrlWithSizeAndVersion(boolean update, String url, long size, int version) {
			this.update = update;
			this.url = url;
			this.size = size;
			this.version = version;
		}

		public UrlWithSizeAndVersion() {
			url = null;
			size = 0;
			version = -1;
		}
	}

	public void onEventMainThread(DownloadMapWithUrlEvent event) {
		final App app = App.get();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		preferences.getBoolean(Preferences.TESTING.key, app.isTesting());
		final String source = app.getSource();
		String deviceSelector = app.getDeviceSelector();
		final SideMenu.Zone[] zones = App.Sources.ZONES.get();
		final String[] sources = new String[zones.length + 1];
		sources[0] = source;
		for (int i = 1; i < sources.length; i++)
			sources[i] = zones[i - 1].label;
		String contentHost = Online.DATA.mJSONServer.server;
		String offlineHost = "offline." + contentHost;
		int apiVersion = 81;
		String url = "http://" + offlineHost + "/latest.php?version=" + apiVersion + "&lang=" + Locales.toCode() + "&app=" + TextUtils.join(",", sources) + "&device=" + deviceSelector;
		int uniqueId = JSONRequests.RequestsId.nextRequestId();
		NetworkRequests.NOT_CACHED.postJSON(url, null, null, null, null, new JSONParser<UrlsWithSizes[]>() {
			@Override
			public UrlsWithSizes[] parse(JSONObject json, int requestId) {
				try {
					UrlsWithSizes[] result = new UrlsWithSizes[zones.length + 1];
					int i = 0;
					for (String source : sources) {
						JSONObject data = json.getJSONObject(source);
						int dataVersion = data.optInt("version");
						int offlineArchiveVersion = Offline.DATA.getArchiveVersion(source);
						int offlineBaseVersion = Offline.DATA.getBaseVersion(source);
						// As for maps, an installed archive makes this an update rather than a
						// first download.
						boolean offlineUpdate = offlineArchiveVersion > 0;
						// optInt returns 0 when the version key is absent, so a missing version or
						// an installed archive at least as new means nothing to download.
						if (dataVersion == 0 || offlineArchiveVersion >= dataVersion) {
							result[i++] = new UrlsWithSizes();
						} else {
							JSONArray diffs = data.optJSONArray("diffs");
							int diffsLength = diffs == null ? 0 : diffs.length();
							// Fall back to the full archive when there are no diffs, too many diffs were applied already, or the gap is too large
							if (diffsLength == 0 || offlineArchiveVersion - offlineBaseVersion > 5 || dataVersion - offlineArchiveVersion > 2) {
								String fullUrl = data.getString("url");
								long fullSize = data.getLong("size");
								result[i++] = new UrlsWithSizes(offlineUpdate, new String[]{fullUrl}, new long[]{fullSize});
								continue;
							}
							// Diffs are indexed by "from:to"; entries that are not objects are
							// skipped, and a later duplicate pair replaces an earlier one.
							Map<String, JSONObject> diffHashMap = new HashMap<>(diffsLength);
							for (int j = 0; j < diffsLength; j++) {
								JSONObject value = diffs.optJSONObject(j);
								if (value == null)
									continue;
								int from = value.getInt("from");
								int to = value.getInt("to");
								diffHashMap.put(from + ":" + to, value);
							}
							// A single diff straight from the installed version to the latest is
							// preferred, e.g. "6:7" for archive 6 and server 7.
							JSONObject diff = diffHashMap.get(offlineArchiveVersion + ":" + dataVersion);
							if (diff != null) {
								String diffUrl = diff.getString("url");
								long diffSize = diff.getLong("size");
								result[i++] = new UrlsWithSizes(offlineUpdate, new String[]{diffUrl}, new long[]{diffSize});
							} else if (dataVersion - offlineArchiveVersion > 1) {
								// Two consecutive diffs: archive -> archive + 1, then latest - 1 -> latest
								JSONObject diff1 = diffHashMap.get(offlineArchiveVersion + ":" + ++offlineArchiveVersion);
								JSONObject diff2 = diffHashMap.get((dataVersion - 1) + ":" + dataVersion);
								if (diff1 != null && diff2 != null) {
									String diff1Url = diff1.getString("url");
									long diff1Size = diff1.getLong("size");
									String diff2Url = diff2.getString("url");
									long diff2Size = diff2.getLong("size");
									result[i++] = new UrlsWithSizes(offlineUpdate, new String[]{diff1Url, diff2Url}, new long[]{diff1Size, diff2Size});
								} else {
									String fullUrl = data.getString("url");
									long fullSize = data.getLong("size");
									result[i++] = new UrlsWithSizes(offlineUpdate, new String[]{fullUrl}, new long[]{fullSize});
								}
							} else {
								// A gap of 1 with no matching diff falls back to the full archive.
								String fullUrl = data.getString("url");
								long fullSize = data.getLong("size");
								result[i++] = new UrlsWithSizes(offlineUpdate, new String[]{fullUrl}, new long[]{fullSize});
							}
						}
					}
					return result;
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}
		}, new Requests.EventCreator<UrlsWithSizes[]>() {
					 @Override
					 public Event success(int requestId, UrlsWithSizes[] o) {
						 // Unlike the map step, every source gets an entry here, possibly with
						 // empty arrays.
						 Map<String, String[]> urls = new HashMap<>(8);
						 Map<String, long[]> sizes = new HashMap<>(8);
						 // empty starts true only when no map needs downloading and stays true
						 // only if every offline entry is empty as well; update combines the map
						 // and offline flags.
						 boolean empty = event.urls.isEmpty();
						 boolean update = event.update;
						 for (int i = 0; i < sources.length; i++) {
							 urls.put(sources[i], o[i].urls);
							 sizes.put(sources[i], o[i].sizes);
							 empty = empty && o[i].urls.length <= 0;
							 update = update || o[i].update;
						 }
						 boolean startup = event.isStartup;
						 // With nothing to fetch the outcome is NoUpdateAvailableEvent; otherwise
						 // UpdateAvailableEvent carries both the offline and the map downloads.
						 if (empty) {
							 if (event.urls.size() <= 0) {
								 return new RelayEvent(startup ? NoUpdateAvailableEvent.STARTUP : NoUpdateAvailableEvent.SETTINGS);
							 }
						 }
						 return new RelayEvent(new UpdateAvailableEvent(startup, update, urls, sizes, event.urls, event.sizes, event.versions));
					 }

					 @Override
					 public Event failure(int requestId) {
						 // Only a failed offline request reports CheckForUpdateFailedEvent; a
						 // failed map request was absorbed in the previous step.
						 CheckForUpdateFailedEvent failedEvent;
						 failedEvent = event.isStartup ? CheckForUpdateFailedEvent.STARTUP : CheckForUpdateFailedEvent.SETTINGS;
						 return new RelayEvent(failedEvent);
					 }
				 }, uniqueId, false
		);
	}

	/**
	 * Offline download plan for one source: one full archive or one or two diffs in apply order;
	 * the no-arg form with empty arrays means nothing to download.
	 */
	private static class UrlsWithSizes {
		public final String[] urls;
		public final long[] sizes;
		public boolean update;

		public UrlsWithSizes(boolean update, String[] urls, long[] sizes) {
			this.update = update;
			this.urls = urls;
			this.sizes = sizes;
		}

		public UrlsWithSizes() {
			urls = new String[0];
			sizes = new long[0];
		}
	}

	/**
	 * Runs off the main thread, clears both stores, then posts a SETTINGS check so that
	 * availability is judged against the emptied stores.
	 */
	public void onEventAsync(Updater.DeleteAllDataEvent event) {
		Offline.DATA.clear();
		OfflineMap.DATA.clear();
		Events.MAIN.post(Updater.CheckForUpdateEvent.SETTINGS);
	}
}
