/*
 * Builds and sends every data request the app makes to its tourism JSON server, as one singleton
 * enum that implements JSONRequests. The constructor picks the production or pre-production server
 * once. Each request method follows the same path. It takes a fresh id from RequestsId and builds
 * a URL with JSONServer. It writes a hand-made multipart body of Base64 form fields and makes a
 * JSONParser that turns the reply through Builder.Helper. It then hands the URL, a cache key, the
 * body and an event creator to one of the NetworkRequests pools, and returns the id at once. Item
 * requests can first be answered from bundled test assets, and images are fetched through an
 * external resize service with an on-disk cache.
 */
package fr.talrira.core.json.requests;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.ApplicationContext;
import fr.talrira.core.B64;
import fr.talrira.core.Events;
import fr.talrira.core.Locales;
import fr.talrira.core.Locations;
import fr.talrira.core.Preferences;
import fr.talrira.core.R;
import fr.talrira.core.Requests;
import fr.talrira.core.Selection;
import fr.talrira.core.Version;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.json.builders.Builder;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.SideMenu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DATA is the only constant. The server choice and the asset flag are computed once, when it is
 * first touched, and are shared by every request.
 */
public enum Online implements JSONRequests {
	DATA
	;

	/**
	 * Separates the multipart fields. Every body starts with "--" plus this value, and each field
	 * ends with another such line. The same value is handed to postJSON together with the body.
	 */
	private static final String boundary = "~~~B*O*U*N*D*A*R*Y*~~~~";
	// Version number of the server API sent with every request.
	private static final int API_VERSION = 81;

	/**
	 * When true, requestItem first searches the "test" asset folder for a reply before going to
	 * the network.
	 */
	private final boolean mUseAssets;
	/**
	 * Fixed in the constructor. Every URL built by the request methods comes from this server.
	 */
	final JSONServer mJSONServer;

	/**
	 * Runs when DATA is first used, so App.getI() must already return the application context by
	 * then.
	 */
	private Online() {
		final ApplicationContext appContext = App.getI();

		// The application's own testing flag is only the default. A stored TESTING preference
		// overrides it when the context is an Android Context that can read shared preferences.
		boolean testing = appContext.isTesting();

		if (appContext instanceof Context) {
			final SharedPreferences sp;

			sp = PreferenceManager.getDefaultSharedPreferences((Context) appContext);
			testing = sp.getBoolean(Preferences.TESTING.key, testing);
		}

		mUseAssets = appContext.lookupDataInAssets();
		// Testing mode routes all requests to the pre-production host; otherwise the production
		// host is used.
		mJSONServer = testing ? JSONServer.PRE_PRODUCTION_SERVER : JSONServer.PRODUCTION_SERVER;
	}

	/**
	 * Holds the host, port and base path of one server, plus the device selector that every URL
	 * carries between the locale and the sheet id.
	 */
	public static enum JSONServer {
		PRODUCTION_SERVER("prod.tourguide.example", 80, "/"),
		PRE_PRODUCTION_SERVER("preprod.tourguide.example", 80, "/"),;

		final String server;
		private final String device;

		private final int port;
		private final String path;

		private JSONServer(String server, int port, String path) {
			this.server = server;
			this.port = port;
			this.path = path;
			// Read once, when this enum initializes. It is appended right before the sheet id with
			// no separator, so the sheet id's leading '/' supplies the slash.
			device = App.getI().getDeviceSelector();
		}

		/**
		 * Accepts either a bare path that uses the given source, or an id with its own
		 * "source:/path" prefix. For "/allsheets" the colon is at -1, so the source argument is
		 * kept and the sheet id is "/allsheets". For "shop:/a/b" the colon is at 4 and the slash
		 * at 5, so the source becomes "shop" and the sheet id "/a/b". "abc" has no slash and
		 * throws, while "ab:c/d" has a colon that is not directly before the first slash and
		 * throws as invalid.
		 */
		public String idToUrl(final String source, final String id) {
			final String fullSource;
			final String sheetId;

			final int colonIndex;
			final int slashIndex;

			final String url;

			colonIndex = id.indexOf(':');
			slashIndex = id.indexOf('/');

			// A colon that is missing, or that comes after the first slash, belongs to the path
			// and is not a source prefix. Such an id must still contain a slash.
			if ((colonIndex == -1) || (colonIndex >= slashIndex)) {
				if (slashIndex == -1) {
					throw new RuntimeException("missing source in id: \"" + id + "\"");
				}

				fullSource = source;
				sheetId = id;
			} else if (slashIndex == colonIndex + 1) {
				fullSource = id.substring(0, colonIndex);
				sheetId = id.substring(colonIndex + 1);
			} else {
				throw new RuntimeException("Invalid id: \"" + id + "\"");
			}

			final StringBuilder builder = new StringBuilder(128);

			builder.append("http://");
			builder.append(server);
			// Port 80 is the HTTP default, so it is left out of the URL. Any other port is written
			// after a colon.
			if (port != 80) {
				builder.append(':');
				builder.append(port);
			}
			// Produces path + source + "/" + locale + "/" + device + sheetId + "?version=81".
			// Because the query already starts with "?", callers append "&uuid=…" rather than
			// "?uuid=".
			builder.append(path);
			builder.append(fullSource);
			builder.append('/');
			builder.append(Locales.toCode());
			builder.append('/');
			builder.append(device);
			builder.append(sheetId);
			builder.append("?version=");
			builder.append(API_VERSION);

			url = builder.toString();

			return (url);
		}

		/**
		 * Like the two-argument form, but with no fallback source. The id must start with
		 * "source:/", otherwise it throws. The submit methods rely on this form.
		 */
		public String idToUrl(final String fullId) {
			final String source;
			final String sheetId;

			final int colonIndex = fullId.indexOf(':');
			final int slashIndex = fullId.indexOf('/');
			final String url;

			if ((colonIndex == -1) || (colonIndex >= slashIndex)) {
				throw new RuntimeException("Missing source in full id: \"" + fullId + "\"");
			} else if (slashIndex == colonIndex + 1) {
				source = fullId.substring(0, colonIndex);
				sheetId = fullId.substring(colonIndex + 1);
			} else {
				throw new RuntimeException("Invalid full id: \"" + fullId + "\"");
			}

			final StringBuilder builder = new StringBuilder(128);

			builder.append("http://");
			builder.append(server);
			if (port != 80) {
				builder.append(':');
				builder.append(port);
			}
			builder.append(path);
			builder.append(source);
			builder.append('/');
			builder.append(Locales.toCode());
			builder.append('/');
			builder.append(device);
			builder.append(sheetId);
			builder.append("?version=");
			builder.append(API_VERSION);

			url = builder.toString();

			return (url);
		}

		/**
		 * Puts the search text into the path after "/rechercher/", Base64 URL-safe encoded, so any
		 * characters survive the path. Unlike idToUrl, it appends the uuid itself.
		 */
		public String searchToUrl(final String source, final String search) {
			final String url;
			final StringBuilder builder = new StringBuilder(128);

			builder.append("http://");
			builder.append(server);
			if (port != 80) {
				builder.append(':');
				builder.append(port);
			}
			builder.append(path);
			builder.append(source);
			builder.append('/');
			builder.append(Locales.toCode());
			builder.append('/');
			builder.append(device);
			builder.append("/rechercher/");
			builder.append(B64.URL_SAFE.encode(search));
			builder.append("?version=");
			builder.append(API_VERSION);
			builder.append("&uuid=");
			builder.append(App.getI().getUuid());

			url = builder.toString();

			return (url);
		}
	}

	// Writes the user's location (at most one hour old) as "lat" and "lng" form fields, if known.
	private static ByteArrayOutputStream createUserLocation(final ByteArrayOutputStream os, final String boundary)
			throws IOException {
		// Only writes fields when a position is known. Each field is followed by a boundary line,
		// so the caller must already have written the opening boundary. Coordinates are cast to
		// float before they are printed.
		final Location location = Locations.LISTENER.getLocation(new Date().getTime(), 3600000L);

		if (location != null) {
			final float latitude = (float) location.getLatitude();
			final float longitude = (float) location.getLongitude();

			os.write(("\nContent-Disposition: form-data;name=\"lat\"" + "\n\n" + latitude + "\n").getBytes());
			os.write(("--" + boundary).getBytes());
			os.write(("\nContent-Disposition: form-data;name=\"lng\"" + "\n\n" + longitude + "\n").getBytes());
			os.write(("--" + boundary).getBytes());
		}

		// Returns the same stream it was given. The callers ignore the result and keep writing to
		// their own reference.
		return (os);
	}

	/**
	 * Always true. No network check is made here.
	 */
	public boolean isAvailable() {
		return (true);
	}

	@Override
	public void cancelAllRequests() {
		// Cancellation works only through NetworkRequests. An item answered from assets runs on
		// its own thread, and these calls do not reach it.
		NetworkRequests.cancelAll();
	}

	@Override
	public void cancelRequest(int id) {
		// The id is the value returned by one of the request methods.
		NetworkRequests.cancel(id);
	}

	/**
	 * Posts the favourites listing to the source's "/allsheets" sheet. The request is never
	 * cached, so every call goes to the server, and the result is built as a Listing.Detailed with
	 * no parent and no location.
	 */
	public int requestListing(final String source, final String name, final String[] favoritesSourceIds,
			final Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
		// The id is allocated first so it can be returned to the caller for cancelRequest and
		// matched against the events produced later.
		final int requestId = RequestsId.nextRequestId();

		final String url;

		// "/allsheets" has no source prefix, so idToUrl fills in the source argument.
		url = mJSONServer.idToUrl(source, "/allsheets");

		final JSONParser<Listing.Detailed> parser = new JSONParser<Listing.Detailed>() {
			@Override
			public Listing.Detailed parse(JSONObject json, int requestId) {
				return ((Listing.Detailed) Builder.Helper.buildDetailed(source, null, json, null));
			}
		};

		final String postData;
		final byte[] postBody;
		{
			final ByteArrayOutputStream os = new ByteArrayOutputStream();

			try {
				// The opening boundary must come before the first field. Every field after it
				// closes with its own boundary line.
				os.write(("--" + boundary).getBytes());

				os.write(("\nContent-Disposition: form-data;name=\"start\"" + "\n\n" + "0" + "\n").getBytes());
				os.write(("--" + boundary).getBytes());
				// The limit is the number of favourite ids, so an empty array sends limit 0 and
				// skips the idsSheets field.
				os.write(("\nContent-Disposition: form-data;name=\"limit\"" + "\n\n" + favoritesSourceIds.length + "\n")
						.getBytes());
				os.write(("--" + boundary).getBytes());

				// Adds lat/lng fields only when a fix no older than one hour exists.
				createUserLocation(os, boundary);

				os.write(("\nContent-Disposition: form-data;name=\"name\""
						+ "\n\n" + B64.URL_SAFE.encode(name) + "\n").getBytes());
				os.write(("--" + boundary).getBytes());

				if (favoritesSourceIds.length > 0) {
					// Builds the JSON array text by joining the ids. For ids x:/1 and y:/2 it
					// gives ["x:/1","y:/2"], which is then Base64 encoded as the idsSheets field.
					final String fullIdsString = "[\"" + TextUtils.join("\",\"", favoritesSourceIds) + "\"]";

					os.write(("\nContent-Disposition: form-data;name=\"idsSheets\"" + "\n\n"
							+ B64.URL_SAFE.encode(fullIdsString) + "\n").getBytes());
					os.write(("--" + boundary).getBytes());
				}
			} catch (IOException e) {
				// Write failures are rethrown unchecked, so the caller gets an exception instead
				// of a request id.
				throw new RuntimeException(e);
			} finally {
				try {
					os.close();
				} catch (IOException e) {
					// ignored
				}
			}

			// Closing a ByteArrayOutputStream has no effect, so its bytes can still be read after
			// the finally block.
			postBody = os.toByteArray();

			// The rounded position only becomes part of the cache key. getLocationOrOverride is
			// called once for each coordinate.
			postData = roundLatitude(Locations.LISTENER.getLocationOrOverride())
					+ ","
					+ roundLongitude(Locations.LISTENER.getLocationOrOverride());
		}

		// The sent URL carries the uuid, while the key handed along is the URL without it plus "@"
		// and the rounded position. The third argument names the sheet as source + ":/allsheets".
		NetworkRequests.NOT_CACHED.postJSON(url + "&uuid=" + App.getI().getUuid(), url + "@" + postData,
				source + ":/allsheets", postBody, boundary, null, parser, evtCreator, requestId);

		return (requestId);
	}

	@Override
	public <T extends Item.Detailed> int requestItem(String source, String parentSourceId, String sourceId,
			Requests.ItemEventCreator<T> evtCreator) {
		// A plain item request is a filtered request with no facets.
		return (requestItem(source, parentSourceId, sourceId, null, evtCreator));
	}

	@Override
	public int requestFilteredListing(String source,
			String parentSourceId, String sourceId, JSONObject facetsFilter,
			Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
		// Shares the item path. The facets, when present, are sent as a field and added to the
		// cache key.
		return (requestItem(source, parentSourceId, sourceId, facetsFilter, evtCreator));
	}

	/**
	 * Serves both single items and filtered listings. It is answered from a test asset when one
	 * matches, and otherwise by a posted request cached in memory whose key covers the URL, the
	 * rounded position, the route-section filter and the facets.
	 */
	private <T extends Item.Detailed> int requestItem(final String source, final String parentSourceId,
			final String sourceId, final JSONObject facetsFilter,
			final Requests.ItemEventCreator<T> evtCreator) {

		final int requestId = RequestsId.nextRequestId();
		// Captured once, so the parser and the cache key both use the position from the moment of
		// the request.
		final Location location = Locations.LISTENER.getLocationOrOverride();
		final String url;

		url = mJSONServer.idToUrl(source, sourceId);

		final JSONParser<T> parser = new JSONParser<T>() {
			@SuppressWarnings("unchecked")
			@Override
			public T parse(JSONObject json, int requestId) {
				return ((T) Builder.Helper.buildDetailed(source, parentSourceId, json, location));
			}
		};

		if (mUseAssets) {
			final String fixedSourceId;
			final int offset;

			// Normalizes the id to "source:/path" to match asset names. "shop:/a" keeps its prefix
			// because the slash follows the colon. "/a" becomes "shop:/a". In "/a:b" the slash
			// comes before the colon, so it also gets the prefix and becomes "shop:/a:b".
			offset = sourceId.indexOf(':');

			if (offset != -1) {
				final int direction = sourceId.indexOf('/');

				if (direction > offset) {
					fixedSourceId = sourceId;
				} else {
					fixedSourceId = source + ":" + sourceId;
				}
			} else {
				fixedSourceId = source + ":" + sourceId;
			}

			try {
				final AssetManager assets = App.get().getAssets();
				// Asset file names are Base64 URL-safe encodings of full ids. Each name is decoded
				// and compared with the normalized id.
				final String[] list = App.get().getAssets().list("test");

				for (final String asset : list) {
					final String assetId = B64.URL_SAFE.decode(asset);

					if (assetId.equals(fixedSourceId)) {
						// The asset is read on a new thread so that requestItem can return the id
						// first. The success or failure event is posted from that thread.
						new Thread() {
							@Override
							public void run() {
								try {
									final JSONObject jsonObject;
									final InputStreamReader iStream;

									iStream = new InputStreamReader(assets.open("test/" + asset));

									final StringBuilder builder = new StringBuilder();

									{
										final char[] buffer = new char[4096];
										int read;

										do {
											read = iStream.read(buffer);

											if (read >= 0) {
												builder.append(buffer, 0, read);
											}
										} while (read >= 0);
									}

									iStream.close();

									jsonObject = new JSONObject(builder.toString());

									JSONObject status = jsonObject.getJSONObject("status");

									// A reply must have the shape
									// {"status":{"success":…},"result":{…}}. Only a true success
									// is parsed; otherwise a failure event is posted.
									if (status.getBoolean("success")) {
										final JSONObject result = jsonObject.getJSONObject("result");
										final T item = parser.parse(result, 200);

										Events.DATA.post(evtCreator.success(requestId, item));
									} else {
										Log.e("TALRIRA", "Request failed: \"" + status.toString() + "\"");
										Events.DATA.post(evtCreator.failure(requestId));
										return;
									}
								} catch (Exception x) {
									Log.e("TALRIRA", "Failed to parse item", x);

									Events.DATA.post(evtCreator.failure(requestId));
								}
							}
						}.start();
						// Stops at the first matching asset. When no name matches, the loop ends
						// and the network request below is built.
						return (requestId);
					}
				}
			} catch (final Exception e) {
				// Nothing, just check against the server...
			}
		}

		final String postData;
		final byte[] postBody;
		final String filterValue;
		{
			final ByteArrayOutputStream os = new ByteArrayOutputStream();

			try {
				// Fields are written in this order: the opening boundary, the device position if
				// any, the facets if any, start 0, limit 80, then geolocAlso true.
				os.write(("--" + boundary).getBytes());
				createUserLocation(os, boundary);

				// Null and empty facets both skip the field. They also select the cache key
				// without facets below.
				if ((facetsFilter != null) && (facetsFilter.length() > 0)) {
					os.write(("\nContent-Disposition: form-data;name=\"facets\"" + "\n\n"
							+ B64.URL_SAFE.encode(facetsFilter.toString()) + "\n").getBytes());
					os.write(("--" + boundary).getBytes());
				}

				os.write(("\nContent-Disposition: form-data;name=\"start\"" + "\n\n" + "0" + "\n").getBytes());
				os.write(("--" + boundary).getBytes());
				os.write(("\nContent-Disposition: form-data;name=\"limit\"" + "\n\n" + "80" + "\n").getBytes());
				os.write(("--" + boundary).getBytes());
				os.write(("\nContent-Disposition: form-data;name=\"geolocAlso\"" + "\n\n" + "true" + "\n").getBytes());
				os.write(("--" + boundary).getBytes());

				{
					final App app = App.get();
					final Resources resources = app.getResources();
					final int routeSectionFilterId;

					// The filter field name is looked up by resource name at run time.
					// getIdentifier returns 0 when the app defines no such string, and then no
					// route filter is sent.
					routeSectionFilterId = resources.getIdentifier("route_section_filter_id", "string",
							app.getPackageName());

					if (routeSectionFilterId != 0) {
						final Route.Section route;

						route = Selection.MANAGER.getRouteSection();

						if (route != null) {
							final String routeId;
							final int separatorIndex;
							String fullId;

							// Takes the route id from the selected section's full id. For
							// "circuits:/routes/r42/selection", the text after the ":" and before
							// "/selection" is "/routes/r42", and its last segment gives "r42". The
							// full id must contain "/selection", or substring throws.
							fullId = route.getFullId();
							separatorIndex = fullId.indexOf(":/");
							fullId = fullId.substring(separatorIndex + 1, fullId.lastIndexOf("/selection"));
							routeId = fullId.substring(fullId.lastIndexOf('/') + 1);

							{
								final JSONObject filter = new JSONObject();

								try {
									filter.put("field", resources.getString(routeSectionFilterId));
									// Sends {"field":<resource text>,"values":["r42"]} Base64
									// encoded as an esTermFilter field.
									filter.put("values", new JSONArray(Collections.singletonList(routeId)));
								} catch (JSONException e) {
									throw new RuntimeException(e);
								}

								os.write(("\nContent-Disposition: form-data;name=\"esTermFilter\"" + "\n\n"
										+ B64.URL_SAFE.encode(filter.toString()) + "\n").getBytes());
								os.write(("--" + boundary).getBytes());
							}

							// Kept for the cache key, so that listings fetched under different
							// route sections are not shared.
							filterValue = routeId;
						} else {
							filterValue = null;
						}
					} else {
						filterValue = null;
					}
				}

				// A zone filter is added only for a source other than the app's own. It is taken
				// from App.Sources.ZONES and skipped when that source has no zone or no term
				// value. With a route filter as well, the body carries two esTermFilter fields.
				if (!source.equals(App.get().getSource())) {
					final App app = App.get();
					final Resources resources = app.getResources();
					final String zoneFilterId;
					final SideMenu.Zone zone;
					final String zoneTermValue;

					zoneFilterId = resources.getString(R.string.zone_filter_id);
					zone = App.Sources.ZONES.get(source);
					zoneTermValue = (zone == null) ? null : zone.esTermValue;

					if (zoneTermValue != null) {
						final JSONObject filter = new JSONObject();

						try {
							filter.put("field", zoneFilterId);
							filter.put("values", new JSONArray(Collections.singletonList(zoneTermValue)));
						} catch (JSONException e) {
							throw new RuntimeException(e);
						}

						os.write(("\nContent-Disposition: form-data;name=\"esTermFilter\"" + "\n\n"
								+ B64.URL_SAFE.encode(filter.toString()) + "\n").getBytes());
						os.write(("--" + boundary).getBytes());
					}
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				try {
					os.close();
				} catch (IOException e) {
					// ignored
				}
			}

			postBody = os.toByteArray();

			// The location is dereferenced here, so this path needs a non-null value from
			// getLocationOrOverride.
			postData = roundLatitude(location) + "," + roundLongitude(location);
		}

		{
			final String cachedUUID;

			cachedUUID = url + "@" + postData;

			if ((facetsFilter == null) || (facetsFilter.length() == 0)) {
				if (filterValue == null) {
					NetworkRequests.CACHED_IN_MEMORY.postJSON(url + "&uuid=" + App.getI().getUuid(), cachedUUID,
							sourceId, postBody, boundary, null, parser, evtCreator, requestId);
				} else {
					NetworkRequests.CACHED_IN_MEMORY.postJSON(url + "&uuid=" + App.getI().getUuid(), cachedUUID + ","
							+ filterValue, sourceId, postBody, boundary, null, parser, evtCreator, requestId);
				}
			} else {
				if (filterValue == null) {
					NetworkRequests.CACHED_IN_MEMORY.postJSON(url + "&uuid=" + App.getI().getUuid(), cachedUUID
							+ facetsFilter.toString(), sourceId, postBody, boundary, null, parser, evtCreator,
							requestId);

				} else {
					NetworkRequests.CACHED_IN_MEMORY.postJSON(url + "&uuid=" + App.getI().getUuid(), cachedUUID + ","
							+ filterValue + facetsFilter.toString(), sourceId, postBody, boundary, null, parser,
							evtCreator, requestId);
				}
			}
		}

		return (requestId);
	}

	@Override
	public int requestPage(final String source, final String parentSourceId, final String sourceId, final int pageNo,
			final JSONObject facetsFilter, final Location location, final Runnable onCompleted) {
		// Fetches one page of a listing, 20 entries at a time, and reports it as a PageEvent that
		// also carries onCompleted.
		final int requestId = RequestsId.nextRequestId();
		final String url;

		url = mJSONServer.idToUrl(source, sourceId);

		final JSONParser<Listing.Detailed> parser = new JSONParser<Listing.Detailed>() {

			@Override
			public Listing.Detailed parse(JSONObject json, int requestId) {
				// The caller's location, which may be null, goes to the builder and into the cache
				// key. The lat/lng fields sent come from the device instead.
				return (Listing.Detailed) Builder.Helper.buildDetailed(source, parentSourceId, json, location);
			}
		};

		final String postData;
		final byte[] postBody;
		final String filterValue;
		{
			final ByteArrayOutputStream os = new ByteArrayOutputStream();

			try {
				os.write(("--" + boundary).getBytes());
				// pageNo is sent as the start value exactly as given, with a fixed limit of 20.
				os.write(("\nContent-Disposition: form-data;name=\"start\"" + "\n\n" + pageNo + "\n").getBytes());
				os.write(("--" + boundary).getBytes());
				os.write(("\nContent-Disposition: form-data;name=\"limit\"" + "\n\n" + "20" + "\n").getBytes());
				os.write(("--" + boundary).getBytes());

				createUserLocation(os, boundary);

				// facetsFilter is used without a null check here and in the key choice below, so
				// callers must pass an object, possibly empty.
				if (facetsFilter.length() > 0) {
					os.write(("\nContent-Disposition: form-data;name=\"facets\"" + "\n\n"
							+ B64.URL_SAFE.encode(facetsFilter.toString()) + "\n").getBytes());
					os.write(("--" + boundary).getBytes());
				}

				{
					final App app = App.get();
					final Resources resources = app.getResources();
					final int routeSectionFilterId;

					routeSectionFilterId = resources.getIdentifier("route_section_filter_id", "string",
							app.getPackageName());

					if (routeSectionFilterId != 0) {
						final Route.Section route;

						route = Selection.MANAGER.getRouteSection();

						if (route != null) {
							final String routeId;
							final int separatorIndex;
							String fullId;

							fullId = route.getFullId();
							separatorIndex = fullId.indexOf(":/");
							fullId = fullId.substring(separatorIndex + 1, fullId.lastIndexOf("/selection"));
							routeId = fullId.substring(fullId.lastIndexOf('/') + 1);

							{
								final JSONObject filter = new JSONObject();

								try {
									filter.put("field", resources.getString(routeSectionFilterId));
									filter.put("values", new JSONArray(Collections.singletonList(routeId)));
								} catch (JSONException e) {
									throw new RuntimeException(e);
								}

								os.write(("\nContent-Disposition: form-data;name=\"esTermFilter\"" + "\n\n"
										+ B64.URL_SAFE.encode(filter.toString()) + "\n").getBytes());
								os.write(("--" + boundary).getBytes());
							}

							filterValue = routeId;
						} else {
							filterValue = null;
						}
					} else {
						filterValue = null;
					}
				}

				if (!source.equals(App.get().getSource())) {
					final App app = App.get();
					final Resources resources = app.getResources();
					final String zoneFilterId;
					final SideMenu.Zone zone;
					final String zoneTermValue;

					zoneFilterId = resources.getString(R.string.zone_filter_id);
					zone = App.Sources.ZONES.get(source);
					zoneTermValue = (zone == null) ? null : zone.esTermValue;

					if (zoneTermValue != null) {
						final JSONObject filter = new JSONObject();

						try {
							filter.put("field", zoneFilterId);
							filter.put("values", new JSONArray(Collections.singletonList(zoneTermValue)));
						} catch (JSONException e) {
							throw new RuntimeException(e);
						}

						os.write(("\nContent-Disposition: form-data;name=\"esTermFilter\"" + "\n\n"
								+ B64.URL_SAFE.encode(filter.toString()) + "\n").getBytes());
						os.write(("--" + boundary).getBytes());
					}
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				try {
					os.close();
				} catch (IOException e) {
					// ignored
				}
			}

			postBody = os.toByteArray();

			// Page number and limit enter the key so that each page is cached on its own. For page
			// 40 at 48.855,2.35 the data is "40,20,48.855,2.35", and with no location it is
			// "40,20".
			if (location == null) {
				postData = pageNo + "," + 20;
			} else {
				postData = pageNo + "," + 20 + "," + roundLatitude(location) + "," + roundLongitude(location);
			}
		}

		{
			final Requests.EventCreator<Listing.Detailed> evtCreator;
			final String cacheUUID;

			evtCreator = new Requests.EventCreator<Listing.Detailed>() {
				@Override
				public <D extends Listing.Detailed> Events.Event success(int id, D item) {
					// Only the first page of the parsed listing is delivered, so the reply must
					// hold at least one page.
					final Listing.Detailed.Page page = item.getPages().get(0);

					return (Requests.PageEvent.success(id, page, onCompleted));
				}

				@Override
				public Events.Event failure(int id) {
					return (Requests.PageEvent.failure(id, onCompleted));
				}
			};

			cacheUUID = url + "@" + postData;

			if (facetsFilter.length() == 0) {
				if (filterValue == null) {
					NetworkRequests.CACHED_IN_MEMORY.postJSON(url + "&uuid=" + App.getI().getUuid(), cacheUUID,
							sourceId, postBody, boundary, null, parser, evtCreator, requestId);
				} else {
					NetworkRequests.CACHED_IN_MEMORY.postJSON(url + "&uuid=" + App.getI().getUuid(), cacheUUID + ","
							+ filterValue, sourceId, postBody, boundary, null, parser, evtCreator, requestId);
				}
			} else {
				if (filterValue == null) {
					NetworkRequests.CACHED_IN_MEMORY.postJSON(url + "&uuid=" + App.getI().getUuid(), cacheUUID
							+ facetsFilter.toString(), sourceId, postBody, boundary, null, parser, evtCreator,
							requestId);

				} else {
					NetworkRequests.CACHED_IN_MEMORY.postJSON(url + "&uuid=" + App.getI().getUuid(), cacheUUID + ","
							+ filterValue + facetsFilter.toString(), sourceId, postBody, boundary, null, parser,
							evtCreator, requestId);
				}
			}
		}

		return (requestId);
	}

	/**
	 * Same path as requestItem but with a search term and without the asset lookup. The search
	 * text goes into the body and into the cache key.
	 */
	private int requestSearchListing(String source,
			String parentSourceId,
			String sourceId,
			String search,
			JSONObject facetsFilter,
			Requests.ItemEventCreator<Listing.Detailed> evtCreator) {

		final int requestId = RequestsId.nextRequestId();
		final Location location = Locations.LISTENER.getLocationOrOverride();
		final String url;

		url = mJSONServer.idToUrl(source, sourceId);

		final JSONParser<Listing.Detailed> parser = new JSONParser<Listing.Detailed>() {
			@Override
			public Listing.Detailed parse(JSONObject json, int requestId) {
				return ((Listing.Detailed) Builder.Helper.buildDetailed(source, parentSourceId, json, location));
			}
		};

		final String postData;
		final byte[] postBody;
		final String filterValue;
		{
			final double latitude = location.getLatitude();
			final double longitude = location.getLongitude();
			final ByteArrayOutputStream os = new ByteArrayOutputStream();

			try {
				os.write(("--" + boundary).getBytes());

				createUserLocation(os, boundary);

				// The term is Base64 URL-safe encoded, so any text can be sent as a field.
				os.write(("\nContent-Disposition: form-data;name=\"search\"" + "\n\n" + B64.URL_SAFE.encode(search)
						+ "\n").getBytes());
				os.write(("--" + boundary).getBytes());

				if ((facetsFilter != null) && (facetsFilter.length() > 0)) {
					os.write(("\nContent-Disposition: form-data;name=\"facets\"" + "\n\n"
							+ B64.URL_SAFE.encode(facetsFilter.toString()) + "\n").getBytes());
					os.write(("--" + boundary).getBytes());
				}

				os.write(("\nContent-Disposition: form-data;name=\"start\"" + "\n\n" + "0" + "\n").getBytes());
				os.write(("--" + boundary).getBytes());
				os.write(("\nContent-Disposition: form-data;name=\"limit\"" + "\n\n" + "80" + "\n").getBytes());
				os.write(("--" + boundary).getBytes());
				os.write(("\nContent-Disposition: form-data;name=\"geolocAlso\"" + "\n\n" + "true" + "\n").getBytes());
				os.write(("--" + boundary).getBytes());

				{
					final App app = App.get();
					final Resources resources = app.getResources();
					final int routeSectionFilterId;

					routeSectionFilterId = resources.getIdentifier("route_section_filter_id", "string",
							app.getPackageName());

					if (routeSectionFilterId != 0) {
						final Route.Section route;

						route = Selection.MANAGER.getRouteSection();

						if (route != null) {
							final String routeId;
							final int separatorIndex;
							String fullId;

							fullId = route.getFullId();
							separatorIndex = fullId.indexOf(":/");
							fullId = fullId.substring(separatorIndex + 1, fullId.lastIndexOf("/selection"));
							routeId = fullId.substring(fullId.lastIndexOf('/') + 1);

							{
								final JSONObject filter = new JSONObject();

								try {
									filter.put("field", resources.getString(routeSectionFilterId));
									filter.put("values", new JSONArray(Collections.singletonList(routeId)));
								} catch (JSONException e) {
									throw new RuntimeException(e);
								}

								os.write(("\nContent-Disposition: form-data;name=\"esTermFilter\"" + "\n\n"
										+ B64.URL_SAFE.encode(filter.toString()) + "\n").getBytes());
								os.write(("--" + boundary).getBytes());
							}

							filterValue = routeId;
						} else {
							filterValue = null;
						}
					} else {
						filterValue = null;
					}
				}

				if (!source.equals(App.get().getSource())) {
					final App app = App.get();
					final Resources resources = app.getResources();
					final String zoneFilterId;
					final SideMenu.Zone zone;
					final String zoneTermValue;

					zoneFilterId = resources.getString(R.string.zone_filter_id);
					zone = App.Sources.ZONES.get(source);
					zoneTermValue = (zone == null) ? null : zone.esTermValue;

					if (zoneTermValue != null) {
						final JSONObject filter = new JSONObject();

						try {
							filter.put("field", zoneFilterId);
							filter.put("values", new JSONArray(Collections.singletonList(zoneTermValue)));
						} catch (JSONException e) {
							throw new RuntimeException(e);
						}

						os.write(("\nContent-Disposition: form-data;name=\"esTermFilter\"" + "\n\n"
								+ B64.URL_SAFE.encode(filter.toString()) + "\n").getBytes());
						os.write(("--" + boundary).getBytes());
					}
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				try {
					os.close();
				} catch (IOException e) {
					// ignored
				}
			}

			postBody = os.toByteArray();

			postData = roundLatitude(location) + "," + roundLongitude(location);
		}

		{
			final String cachedUUID;

			// Embeds the raw search text in the key. With url U, search "castle" and position
			// 48.855,2.35, the key is U["castle"]@48.855,2.35, so each distinct term is cached on
			// its own.
			cachedUUID = url + "[\"" + search + "\"]@" + postData;

			if ((facetsFilter == null) || (facetsFilter.length() == 0)) {
				if (filterValue == null) {
					NetworkRequests.CACHED_IN_MEMORY.postJSON(url + "&uuid=" + App.getI().getUuid(), cachedUUID,
							sourceId, postBody, boundary, null, parser, evtCreator, requestId);
				} else {
					NetworkRequests.CACHED_IN_MEMORY.postJSON(url + "&uuid=" + App.getI().getUuid(), cachedUUID + ","
							+ filterValue, sourceId, postBody, boundary, null, parser, evtCreator, requestId);
				}
			} else {
				if (filterValue == null) {
					NetworkRequests.CACHED_IN_MEMORY.postJSON(url + "&uuid=" + App.getI().getUuid(), cachedUUID
							+ facetsFilter.toString(), sourceId, postBody, boundary, null, parser, evtCreator,
							requestId);

				} else {
					NetworkRequests.CACHED_IN_MEMORY.postJSON(url + "&uuid=" + App.getI().getUuid(), cachedUUID + ","
							+ filterValue + facetsFilter.toString(), sourceId, postBody, boundary, null, parser,
							evtCreator, requestId);
				}
			}
		}

		return (requestId);
	}

	@Override
	public int requestSearchListing(String source,
			String parentSourceId,
			String sourceId,
			String search,
			Requests.ItemEventCreator<Listing.Detailed> evtCreator) {

		// An unfiltered search passes null facets, which skips the facets field and the facets
		// part of the key.
		return (requestSearchListing(source, parentSourceId, sourceId, search, null, evtCreator));
	}

	@Override
	public int requestFilteredSearchListing(String source, String parentSourceId, String sourceId, String search,
			JSONObject facetsFilter, Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
		// Same search path with facets. A null or empty object behaves like an unfiltered search.
		return (requestSearchListing(source, parentSourceId, sourceId, search, facetsFilter, evtCreator));
	}

	@Override
	public int requestSearchPage(final String source, final String parentSourceId,
			final String sourceId, final String search, final int pageNo,
			final JSONObject facetsFilter, final Location location, final Runnable onCompleted) {
		// Pages through search results 20 at a time. Unlike requestPage, the lat/lng fields come
		// from the location argument, not the device's recent fix, and are sent only when that
		// argument is non-null.
		final int requestId = RequestsId.nextRequestId();
		final String url;

		url = mJSONServer.idToUrl(source, sourceId);

		final JSONParser<Listing.Detailed> parser = new JSONParser<Listing.Detailed>() {

			@Override
			public Listing.Detailed parse(JSONObject json, int requestId) {
				return (Listing.Detailed) Builder.Helper.buildDetailed(source, parentSourceId, json, location);
			}
		};

		final String postData;
		final byte[] postBody;
		final String filterValue;
		{
			final ByteArrayOutputStream os = new ByteArrayOutputStream();

			try {
				os.write(("--" + boundary).getBytes());
				os.write(("\nContent-Disposition: form-data;name=\"start\"" + "\n\n" + pageNo + "\n").getBytes());
				os.write(("--" + boundary).getBytes());
				os.write(("\nContent-Disposition: form-data;name=\"limit\"" + "\n\n" + "20" + "\n").getBytes());
				os.write(("--" + boundary).getBytes());

				if (location != null) {
					final float latitude = (float) location.getLatitude();
					final float longitude = (float) location.getLongitude();

					os.write(("\nContent-Disposition: form-data;name=\"lat\"" + "\n\n" + latitude + "\n").getBytes());
					os.write(("--" + boundary).getBytes());
					os.write(("\nContent-Disposition: form-data;name=\"lng\"" + "\n\n" + longitude + "\n").getBytes());
					os.write(("--" + boundary).getBytes());
				}

				os.write(("\nContent-Disposition: form-data;name=\"search\"" + "\n\n" + B64.URL_SAFE.encode(search)
						+ "\n").getBytes());
				os.write(("--" + boundary).getBytes());

				// As in requestPage, facetsFilter must be non-null because length() is called on
				// it directly.
				if (facetsFilter.length() > 0) {
					os.write(("\nContent-Disposition: form-data;name=\"facets\"" + "\n\n"
							+ B64.URL_SAFE.encode(facetsFilter.toString()) + "\n").getBytes());
					os.write(("--" + boundary).getBytes());
				}

				{
					final App app = App.get();
					final Resources resources = app.getResources();
					final int routeSectionFilterId;

					routeSectionFilterId = resources.getIdentifier("route_section_filter_id", "string",
							app.getPackageName());

					if (routeSectionFilterId != 0) {
						final Route.Section route;

						route = Selection.MANAGER.getRouteSection();

						if (route != null) {
							final String routeId;
							String fullId;

							fullId = route.getFullId();
							// Same route id extraction as the other listing methods. It also
							// requires "/selection" in the full id.
							fullId = fullId.substring(fullId.indexOf(":/") + 1, fullId.lastIndexOf("/selection"));
							routeId = fullId.substring(fullId.lastIndexOf('/') + 1);

							{
								final JSONObject filter = new JSONObject();

								try {
									filter.put("field", resources.getString(routeSectionFilterId));
									filter.put("values", new JSONArray(Collections.singletonList(routeId)));
								} catch (JSONException e) {
									throw new RuntimeException(e);
								}

								os.write(("\nContent-Disposition: form-data;name=\"esTermFilter\"" + "\n\n"
										+ B64.URL_SAFE.encode(filter.toString()) + "\n").getBytes());
								os.write(("--" + boundary).getBytes());
							}

							filterValue = routeId;
						} else {
							filterValue = null;
						}
					} else {
						filterValue = null;
					}
				}

				if (!source.equals(App.get().getSource())) {
					final App app = App.get();
					final Resources resources = app.getResources();
					final String zoneFilterId;
					final SideMenu.Zone zone;
					final String zoneTermValue;

					zoneFilterId = resources.getString(R.string.zone_filter_id);
					zone = App.Sources.ZONES.get(source);
					zoneTermValue = (zone == null) ? null : zone.esTermValue;

					if (zoneTermValue != null) {
						final JSONObject filter = new JSONObject();

						try {
							filter.put("field", zoneFilterId);
							filter.put("values", new JSONArray(Collections.singletonList(zoneTermValue)));
						} catch (JSONException e) {
							throw new RuntimeException(e);
						}

						os.write(("\nContent-Disposition: form-data;name=\"esTermFilter\"" + "\n\n"
								+ B64.URL_SAFE.encode(filter.toString()) + "\n").getBytes());
						os.write(("--" + boundary).getBytes());
					}
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				try {
					os.close();
				} catch (IOException e) {
					// ignored
				}
			}

			postBody = os.toByteArray();

			if (location == null) {
				postData = pageNo + "," + 20;
			} else {
				postData = pageNo + "," + 20 + ","
						+ roundLatitude(location) + ","
						+ roundLongitude(location);
			}
		}

		{
			final Requests.EventCreator<Listing.Detailed> evtCreator;
			final String cacheUUID;

			evtCreator = new Requests.EventCreator<Listing.Detailed>() {
				@Override
				public <D extends Listing.Detailed> Events.Event success(int id, D item) {
					final Listing.Detailed.Page page = item.getPages().get(0);

					return (Requests.PageEvent.success(id, page, onCompleted));
				}

				@Override
				public Events.Event failure(int id) {
					return (Requests.PageEvent.failure(id, onCompleted));
				}
			};

			// Combines the search key form U["term"]@ with the page data. Page 20 of "castle" with
			// no location gives U["castle"]@20,20.
			cacheUUID = url + "[\"" + search + "\"]@" + postData;

			if (facetsFilter.length() == 0) {
				if (filterValue == null) {
					NetworkRequests.CACHED_IN_MEMORY.postJSON(url + "&uuid=" + App.getI().getUuid(), cacheUUID,
							sourceId, postBody, boundary, null, parser, evtCreator, requestId);
				} else {
					NetworkRequests.CACHED_IN_MEMORY.postJSON(url + "&uuid=" + App.getI().getUuid(), cacheUUID + ","
							+ filterValue, sourceId, postBody, boundary, null, parser, evtCreator, requestId);
				}
			} else {
				if (filterValue == null) {
					NetworkRequests.CACHED_IN_MEMORY.postJSON(url + "&uuid=" + App.getI().getUuid(), cacheUUID
							+ facetsFilter.toString(), sourceId, postBody, boundary, null, parser, evtCreator,
							requestId);

				} else {
					NetworkRequests.CACHED_IN_MEMORY.postJSON(url + "&uuid=" + App.getI().getUuid(), cacheUUID + ","
							+ filterValue + facetsFilter.toString(), sourceId, postBody, boundary, null, parser,
							evtCreator, requestId);
				}
			}
		}

		return (requestId);
	}

	@Override
	public int requestWebBitmap(String url, final int width, final int height, final boolean crop) {
		// Asks an external resize service for the image. The original URL is Base64 URL-safe
		// encoded into the path, the size and "crop/" or "clip/" are put before it, and a file
		// name ending in an extension from imageExtension goes last.
		final int requestId = RequestsId.nextRequestId();
		final String webUrl = "http://api.tourism-system.com/"
				+ "resize/" + ((crop) ? "crop/" : "clip/") + width + "/" + height + "/"
				+ "67/"
				+ B64.URL_SAFE.encode(url) + "/"
				+ "image" + imageExtension(url);
		// The disk cache key uses the original URL and the resize settings, not the service URL.
		// For pic.PNG cropped to 200x100 the key is pic.PNG@crop(200,100).
		final String cachedUrl = url + "@" + ((crop) ? "crop(" : "clip(") + width + "," + height + ")";

		// This form passes no event target. The overload below passes both the events bus and the
		// creator that builds the result event.
		NetworkRequests.CACHED_ON_DISK.requestBitmap(webUrl, cachedUrl, requestId);

		return (requestId);
	}

	@Override
	public int requestWebBitmap(String url,
			final int width, final int height, final boolean crop,
			Events events, Requests.EventCreator<Bitmap> evtCreator) {

		final int requestId = RequestsId.nextRequestId();
		final String webUrl = "http://api.tourism-system.com/"
				+ "resize/" + ((crop) ? "crop/" : "clip/") + width + "/" + height + "/"
				+ "67/"
				+ B64.URL_SAFE.encode(url) + "/"
				+ "image" + imageExtension(url);
		final String cachedUrl = url + "@" + ((crop) ? "crop(" : "clip(") + width + "," + height + ")";

		NetworkRequests.CACHED_ON_DISK.requestBitmap(webUrl, cachedUrl, events, evtCreator, requestId);

		return (requestId);
	}

	/**
	 * Matches case-insensitively. "a.PNG" and "a.gif" both give ".png", and any other ending, such
	 * as ".webp", gives ".jpg".
	 */
	private static String imageExtension(final String url) {
		final String lower = url.toLowerCase();

		if (lower.endsWith(".png")) {
			return (".png");
		}
		if (lower.endsWith(".gif")) {
			return (".png");
		}

		return (".jpg");
	}

	/**
	 * Uploads a photo for an item with a single uncached POST. sourceId must carry its own
	 * "source:/" prefix, because the one-argument idToUrl throws without it.
	 */
	@Override
	public int submitPicture(String sourceId, String addressBNR, String pseudonym, byte[] picture) {

		final int requestId = RequestsId.nextRequestId();
		final String url;

		url = mJSONServer.idToUrl(sourceId);

		final byte[] postBody;
		{
			final ByteArrayOutputStream os = new ByteArrayOutputStream();

			try {
				os.write(("--" + boundary).getBytes());

				// Unlike the listing requests, the API version is also sent as a form field here,
				// besides the one in the URL query.
				os.write(("\nContent-Disposition: form-data;name=\"version\"" + "\n\n" + API_VERSION
						+ "\n").getBytes());
				os.write(("--" + boundary).getBytes());

				os.write(("\nContent-Disposition: form-data;name=\"name_item\"" + "\n\n"
						+ B64.URL_SAFE.encode(addressBNR) + "\n").getBytes());
				os.write(("--" + boundary).getBytes());

				os.write(("\nContent-Disposition: form-data;name=\"author\"" + "\n\n"
						+ B64.URL_SAFE.encode(pseudonym) + "\n").getBytes());
				os.write(("--" + boundary).getBytes());

				os.write("\nContent-Disposition: form-data;name=\"action\"\n\npostPhoto\n".getBytes());
				os.write(("--" + boundary).getBytes());
				// The photo part puts its content type and transfer encoding in the same header
				// line. The JPEG bytes follow raw rather than Base64, then a newline and the
				// closing boundary.
				os.write("\nContent-Disposition: form-data;Content-Type: image/jpg;Content-Transfer-Encoding: binary;name=\"photo\";filename=\"picture.jpg\"\n\n"
						.getBytes());
				os.write(picture);
				os.write(("\n").getBytes());
				os.write(("--" + boundary).getBytes());
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				try {
					os.close();
				} catch (IOException e) {
					// ignored
				}
			}

			postBody = os.toByteArray();
		}

		{
			final JSONParser<Object> parser;
			final Requests.EventCreator<Object> evtCreator;

			// The reply counts as a success only when status.success is true and a "result" object
			// is present. Anything else throws inside parse.
			parser = new JSONParser<Object>() {
				@Override
				public Object parse(JSONObject json, int requestId) {
					try {
						final JSONObject status = json.getJSONObject("status");

						if (!status.getBoolean("success")) {
							throw new RuntimeException("Failed to post picture.");
						}

						json.getJSONObject("result");
					} catch (JSONException e) {
						throw new RuntimeException("Failed to post picture.", e);
					}

					return (Boolean.TRUE);
				}
			};
			// The boolean passed to SubmitEvent is true for pictures and false for comments, which
			// sets the two kinds of submission apart.
			evtCreator = new Requests.EventCreator<Object>() {
				@Override
				public Events.Event success(int id, Object comment) {
					return (Requests.SubmitEvent.success(id, true));
				}

				@Override
				public Events.Event failure(int id) {
					return (Requests.SubmitEvent.failure(id, true));
				}
			};

			// This postJSON overload takes no cache key, and the final argument is false.
			NetworkRequests.NOT_CACHED.postJSON(url + "&uuid=" + App.getI().getUuid(), postBody,
					boundary, null, null, parser, evtCreator, requestId, false);
		}

		return (requestId);
	}

	@Override
	public int submitComment(final String sourceId, final Item.Comment comment) {
		final int requestId = RequestsId.nextRequestId();
		final String url;

		url = mJSONServer.idToUrl(sourceId);

		// Stays -1 and is sent as -1 when the author's profile matches none of the five cases.
		int userProfile = -1;

		switch (comment.getAuthorUserProfile()) {
			case ALONE:
				userProfile = 0;
				break;
			case WITH_PARTNER:
				userProfile = 1;
				break;
			case WITH_FAMILY:
				userProfile = 2;
				break;
			case AS_A_GROUP:
				userProfile = 3;
				break;
			// Falls into default, which only breaks, so ON_BUSINESS still sends 4.
			case ON_BUSINESS:
				userProfile = 4;
			default:
				break;
		}

		final byte[] postBody;
		{
			final ByteArrayOutputStream os = new ByteArrayOutputStream();

			try {
				os.write(("--" + boundary).getBytes());
				os.write(("\nContent-Disposition: form-data;name=\"version\"" + "\n\n" + API_VERSION
						+ "\n").getBytes());
				os.write(("--" + boundary).getBytes());
				// Every comment field, numbers and booleans included, is turned into a string and
				// Base64 URL-safe encoded. A rating of 4 is sent as the encoding of "4".
				os.write(("\nContent-Disposition: form-data;name=\"score\"" + "\n\n"
						+ B64.URL_SAFE.encode(String.valueOf(comment.getRating())) + "\n").getBytes());
				os.write(("--" + boundary).getBytes());
				os.write(("\nContent-Disposition: form-data;name=\"date\"" + "\n\n"
						+ B64.URL_SAFE.encode(Dates.format(comment.getDate())) + "\n").getBytes());
				os.write(("--" + boundary).getBytes());

				{
					final Account.User user;

					user = Account.Connection.MANAGER.getUser();

					// The user id is sent only when an account is connected. The device uuid is
					// sent in every case.
					if (user != null) {
						os.write(("\nContent-Disposition: form-data;name=\"user_id\"" + "\n\n"
								+ B64.URL_SAFE.encode(user.id) + "\n").getBytes());
						os.write(("--" + boundary).getBytes());
					}
				}

				os.write(("\nContent-Disposition: form-data;name=\"mobile_uid\"" + "\n\n"
						+ B64.URL_SAFE.encode(App.get().getUuid()) + "\n").getBytes());
				os.write(("--" + boundary).getBytes());

				{
					// Sends only the last path segment, so "shop:/a/b42" gives "b42". With no '/',
					// the index is -1 and the whole id is sent.
					final int i = sourceId.lastIndexOf("/");

					os.write(("\nContent-Disposition: form-data;name=\"sheet_id\"" + "\n\n"
							+ B64.URL_SAFE.encode(sourceId.substring(i + 1)) + "\n").getBytes());
				}
				os.write(("--" + boundary).getBytes());

				{
					final Location location;

					location = Locations.LISTENER.getLocation();

					// The comparison is by identity. A position that is the same object as the
					// default location is treated as unknown and left out. These coordinates are
					// sent at full double precision, not rounded.
					if ((location != null) && (location != Locations.LISTENER.getDefaultLocation())) {
						os.write(("\nContent-Disposition: form-data;name=\"latitude\"" + "\n\n"
								+ B64.URL_SAFE.encode(String.valueOf(location.getLatitude())) + "\n").getBytes());
						os.write(("--" + boundary).getBytes());
						os.write(("\nContent-Disposition: form-data;name=\"longitude\"" + "\n\n"
								+ B64.URL_SAFE.encode(String.valueOf(location.getLongitude())) + "\n").getBytes());
						os.write(("--" + boundary).getBytes());
					}
				}

				os.write(("\nContent-Disposition: form-data;name=\"title\"" + "\n\n"
						+ B64.URL_SAFE.encode(comment.getTitle()) + "\n").getBytes());
				os.write(("--" + boundary).getBytes());
				os.write(("\nContent-Disposition: form-data;name=\"author\"" + "\n\n"
						+ B64.URL_SAFE.encode(comment.getAuthorName()) + "\n").getBytes());
				os.write(("--" + boundary).getBytes());
				os.write(("\nContent-Disposition: form-data;name=\"email\"" + "\n\n"
						+ B64.URL_SAFE.encode(comment.getAuthorEmail()) + "\n").getBytes());
				os.write(("--" + boundary).getBytes());
				os.write(("\nContent-Disposition: form-data;name=\"user_profile\"" + "\n\n"
						+ B64.URL_SAFE.encode(String.valueOf(userProfile)) + "\n").getBytes());
				os.write(("--" + boundary).getBytes());
				os.write(("\nContent-Disposition: form-data;name=\"accept_mail_sheet\"" + "\n\n"
						+ B64.URL_SAFE.encode(String.valueOf(comment.allowItemEmails())) + "\n").getBytes());
				os.write(("--" + boundary).getBytes());
				os.write(("\nContent-Disposition: form-data;name=\"accept_mail_client\"" + "\n\n"
						+ B64.URL_SAFE.encode(String.valueOf(comment.allowClientEmails())) + "\n").getBytes());
				os.write(("--" + boundary).getBytes());

				{
					final String comment_0;
					final String audioFile;

					comment_0 = comment.getTextMessage();

					// A comment carries either text or audio. With no text, the audio URL must be
					// a data URL with the 25-character "data:audio/x-aiff;base64," prefix, or a
					// RuntimeException propagates out of submitComment.
					if (comment_0 == null) {
						audioFile = comment.getAudioUrl();

						if (audioFile.startsWith("data:audio/x-aiff;base64,")) {
							final byte[] data;

							// Data URLs use standard Base64, so the NORMAL decoder is used here
							// and not the URL-safe one used for the form fields.
							data = B64.NORMAL.decodeToBytes(audioFile.substring(25));

							os.write("\nContent-Disposition: form-data;name=\"action\"\n\npostAudioComment\n".getBytes());
							os.write(("--" + boundary).getBytes());
							os.write("\nContent-Disposition: form-data;Content-Type: audio/x-aiff;Content-Transfer-Encoding: binary;name=\"audio\";filename=\"audio.aif\"\n\n"
									.getBytes());
							os.write(data);
							os.write(("\n").getBytes());
							os.write(("--" + boundary).getBytes());
						} else {
							throw new RuntimeException("Invalid data url.");
						}
					} else {
						os.write("\nContent-Disposition: form-data;name=\"action\"\n\npostComment\n".getBytes());
						os.write(("--" + boundary).getBytes());
						os.write(("\nContent-Disposition: form-data;name=\"comment\"" + "\n\n"
								+ B64.URL_SAFE.encode(comment_0) + "\n").getBytes());
						os.write(("--" + boundary).getBytes());
					}
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				try {
					os.close();
				} catch (IOException e) {
					// ignored
				}
			}

			postBody = os.toByteArray();
		}

		{
			final JSONParser<Boolean> parser;
			final Requests.EventCreator<Boolean> evtCreator;

			// Uses the same reply check as submitPicture: status.success must be true and a
			// "result" object must be present.
			parser = new JSONParser<Boolean>() {
				@Override
				public Boolean parse(JSONObject json, int requestId) {
					try {
						final JSONObject status = json.getJSONObject("status");

						if (!status.getBoolean("success")) {
							throw new RuntimeException("Failed to post comment.");
						}

						json.getJSONObject("result");
					} catch (JSONException e) {
						throw new RuntimeException("Failed to post comment.", e);
					}

					return (Boolean.valueOf(true));
				}
			};
			evtCreator = new Requests.EventCreator<Boolean>() {
				@Override
				public Events.Event success(int id, Boolean comment) {
					return (Requests.SubmitEvent.success(id, false));
				}

				@Override
				public Events.Event failure(int id) {
					return (Requests.SubmitEvent.failure(id, false));
				}
			};

			NetworkRequests.NOT_CACHED.postJSON(url + "&uuid=" + App.getI().getUuid(), postBody,
					boundary, null, null, parser, evtCreator, requestId, false);
		}

		return (requestId);
	}

	/**
	 * Rounds to the nearest 1/200 degree. For 48.8566: ×200 = 9771.32, rounded to 9771, ÷200 =
	 * 48.855. In this class the rounded value only shapes cache keys, so positions about half a
	 * kilometre apart share a cached reply.
	 */
	private static float roundLatitude(final Location location) {
		return (Math.round(location.getLatitude() * 200.0) / 200.0F);
	}

	/**
	 * Rounds to the nearest 0.01 degree. For 2.3522: ×100 = 235.22, rounded to 235, ÷100 = 2.35.
	 * This step is coarser than the latitude's 0.005.
	 */
	private static float roundLongitude(final Location location) {
		return (Math.round(location.getLongitude() * 100.0) / 100.0F);
	}
}
