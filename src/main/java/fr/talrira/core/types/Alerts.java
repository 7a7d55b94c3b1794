/*
 * Keeps the account's alerts in a local shared-preferences cache and refreshes that cache from the
 * server through event buses. The single Data.MANAGER reacts to UpdateEvent by syncing: it fetches
 * the alert list, parses it into AlertOverview values and posts an AlertArrayEvent, whose handler
 * rewrites the whole cache and posts AlertsEvent.CHANGED. Readers go through get() or request(),
 * which rebuild an AlertsDetailed listing from the stored parcels, sorted by distance. Creating
 * and closing alerts send JSON posts whose callbacks yield private relay events, which handlers
 * repost as public events on MAIN; a success also requests a new update. One lock serializes cache
 * reads and rewrites.
 */
package fr.talrira.core.types;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.Bundleable;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.R;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.json.requests.SpecialRequests;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public interface Alerts extends Account.Feature {

	public interface Overview extends Alerts, Item.Overview {
	}

	public interface Detailed extends Alerts, Listing.Detailed {
	}

	public enum AlertsEvent implements Events.Event {
		CHANGED
	}

	public enum UpdateEvent implements Events.Event {
		INSTANCE
	}

	public enum SyncingEvent implements Events.Event {
		INSTANCE
	}

	/**
	 * OFFLINE is posted by sync when there is no connectivity, and FAILED_LISTING when the listing
	 * request fails.
	 */
	public enum NoUpdateEvent implements Events.Event {
		OFFLINE,
		FAILED_LISTING
	}

	public enum AlertCreatedEvent implements Events.Event {
		SUCCESS,
		FAILURE
	}

	/**
	 * Mirrors CloseRelayEvent one to one, reposted on MAIN by the relay handler.
	 */
	public enum CloseEvent implements Events.Event {
		SUCCESS,
		FAILURE,
		PENDING_CONFIRMATION,
		ALREADY_REQUESTED
	}

	/**
	 * Single-instance enum: its fields and constructor run when MANAGER is first used, so the
	 * server URLs below are read once at that point.
	 */
	public enum Data {

		MANAGER;

		// =========================================================================================

		private final String SOURCE = App.get().getSource();
		private final String SERVER = App.API.getServer();
		private final String ALERTS_URL = SERVER + "/myaccount/objecttypes/alert/objects";
		private final String CLOSE_ALERT_URL = SERVER + "/myaccount/objecttypes/alert/moderate";

		/**
		 * Each entry maps an alert's full id to a URL-safe Base64 string of a marshalled Parcel
		 * holding that alert's Bundle.
		 */
		private SharedPreferences mPrefs;
		private Lock mLock;

		private Data() {
			mPrefs = App.get().getSharedPreferences("alerts", Context.MODE_PRIVATE);
			mLock = new ReentrantLock();
			// Registered on both buses, so an UpdateEvent posted on MAIN (relay handlers,
			// AlertsDetailed.update) or on DATA (start, user info) ends in the same sync.
			Events.MAIN.register(this);
			Events.DATA.register(this);
		}

		/**
		 * Triggers the first sync by posting an update on the data bus.
		 */
		void start() {
			Events.DATA.post(UpdateEvent.INSTANCE);
		}

		public void onEvent(
				UpdateRelayEvent event) {
			Events.MAIN.post(UpdateEvent.INSTANCE);
		}

		/**
		 * Only a successful creation also posts an update, so the new alert is fetched into the
		 * cache.
		 */
		public void onEvent(
				AlertCreatedRelayEvent event) {
			switch (event) {
				case SUCCESS:
					Events.MAIN.post(AlertCreatedEvent.SUCCESS);
					Events.MAIN.post(UpdateEvent.INSTANCE);
					break;
				case FAILURE:
					Events.MAIN.post(AlertCreatedEvent.FAILURE);
					break;
			}
		}

		/**
		 * Only SUCCESS posts a follow-up update; the other outcomes just pass the result on.
		 */
		public void onEvent(
				CloseRelayEvent event) {
			switch (event) {
				case SUCCESS:
					Events.MAIN.post(CloseEvent.SUCCESS);
					Events.MAIN.post(UpdateEvent.INSTANCE);
					break;
				case PENDING_CONFIRMATION:
					Events.MAIN.post(CloseEvent.PENDING_CONFIRMATION);
					break;
				case FAILURE:
					Events.MAIN.post(CloseEvent.FAILURE);
					break;
				case ALREADY_REQUESTED:
					Events.MAIN.post(CloseEvent.ALREADY_REQUESTED);
					break;
			}
		}

		/**
		 * Builds the request body, then posts it uncached with the user's auth. A fresh random
		 * UUID becomes the alert's id. The body also carries the category key, a published flag
		 * and the alert's coordinates, plus the user's own location when one is available. Any
		 * exception while building the body, such as from JSONObject.put or getBytes, is rethrown
		 * unchecked.
		 */
		public void createAlert(
				Account.User user,
				String message,
				Alert.Category category,
				float latitude,
				float longitude) {
			String uuid = UUID.randomUUID().toString();
			try {
				JSONObject params = new JSONObject();
				params.put("uuid", uuid);
				params.put("message", message);
				params.put("alert_type", category.getKey());
				params.put("published", true);
				JSONObject alert_coordinates = new JSONObject();
				alert_coordinates.put("latitude", latitude);
				alert_coordinates.put("longitude", longitude);
				params.put("alert_coordinates", alert_coordinates);
				JSONObject coordinates = Account.Helper.createUserLocation();
				if (coordinates != null) {
					params.put("coordinates", coordinates);
				}
				NetworkRequests.NOT_CACHED.postJSON(
						ALERTS_URL,
						null,
						null,
						params.toString().getBytes("UTF-8"),
						user.auth,
						new JSONParser<Boolean>() {
							// The response content is ignored: any response that reaches the
							// parser counts as success.
							@Override
							public Boolean parse(
									JSONObject response,
									int defaultValue) {
								return true;
							}
						},
						new Requests.EventCreator<Boolean>() {
							@Override
							public Events.Event success(
									int requestId,
									Boolean event) {
								// Analytics are recorded only when the post succeeds.
								App.Analytics.Tracker.postEvent("mon_compte", App.Analytics.Action.ADD_ALERT);
								return AlertCreatedRelayEvent.SUCCESS;
							}

							@Override
							public Events.Event failure(
									int requestId) {
								return AlertCreatedRelayEvent.FAILURE;
							}
						},
						0,
						true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Acts only on AlertOverview instances; any other Alert.Overview is ignored without
		 * posting an event. The body asks the server to unpublish the alert by its uuid.
		 */
		public void closeAlert(
				Account.User user,
				Alert.Overview alert) {
			if (alert instanceof AlertOverview) {
				String uuid = ((AlertOverview) alert).uuid;
				try {
					JSONObject params = new JSONObject();
					params.put("uuid", uuid);
					params.put("action", "unpublish");
					JSONObject coordinates = Account.Helper.createUserLocation();
					if (coordinates != null) {
						params.put("coordinates", coordinates);
					}
					NetworkRequests.NOT_CACHED.postJSON(
							CLOSE_ALERT_URL,
							null,
							null,
							params.toString().getBytes("UTF-8"),
							user.auth,
							new JSONParser<Events.Event>() {
								@Override
								public Events.Event parse(
										JSONObject response,
										int defaultValue) {
									// The result string picks the outcome: "closed" gives SUCCESS,
									// "pending_confirmation" gives PENDING_CONFIRMATION,
									// "already_requested" gives ALREADY_REQUESTED, and a missing
									// or other value gives FAILURE. Only the first two are counted
									// in analytics.
									String result = response.optString("result", "failed");
									if ("closed".equals(result)) {
										App.Analytics.Tracker.postEvent("mon_compte", App.Analytics.Action.CLOSE_ALERT);
										return CloseRelayEvent.SUCCESS;
									} else if ("pending_confirmation".equals(result)) {
										App.Analytics.Tracker.postEvent("mon_compte", App.Analytics.Action.CLOSE_ALERT);
										return CloseRelayEvent.PENDING_CONFIRMATION;
									} else if ("already_requested".equals(result)) {
										return CloseRelayEvent.ALREADY_REQUESTED;
									} else {
										return CloseRelayEvent.FAILURE;
									}
								}
							},
							new Requests.EventCreator<Events.Event>() {
								@Override
								public Events.Event success(
										int requestId,
										Events.Event event) {
									// Passes on the outcome that parse already chose.
									return event;
								}

								@Override
								public Events.Event failure(
										int requestId) {
									return CloseRelayEvent.FAILURE;
								}
							},
							0,
							true);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}

		/**
		 * New user info triggers a resync of the alerts.
		 */
		public void onEvent(
				Account.GetUserInfoEvent event) {
			Events.DATA.post(UpdateEvent.INSTANCE);
		}

		/**
		 * Takes an id from the shared ALLSHEETS counter and queues a RequestEvent for async
		 * handling. The caller matches the later success or failure event against the returned id.
		 * The progress flag is stored as RequestEvent.update, which decides whether a sync is
		 * started first.
		 */
		public int request(
				String title,
				boolean progress,
				Requests.ItemEventCreator<Listing.Detailed> eventCreator) {
			int requestId = SpecialRequests.ALLSHEETS.nextRequestId();
			Events.DATA.post(new RequestEvent(title, progress, requestId, eventCreator));
			return requestId;
		}

		public void onEvent(
				UpdateEvent event) {
			// Request id 0 marks a background refresh, which makes sync post SyncingEvent.
			sync(0);
		}

		/**
		 * Decodes every string entry as Base64 to a Parcel to a Bundle to an AlertOverview. Values
		 * that are not strings are skipped. An entry that fails to decode is logged and skipped,
		 * so one corrupt entry does not hide the rest. Holding the lock keeps the read from
		 * interleaving with a cache rewrite.
		 */
		public Alerts.Detailed get() {
			mLock.lock();
			try {
				List<AlertOverview> alerts = new ArrayList<>();
				Map<String, ?> data = mPrefs.getAll();
				if (data != null) {
					for (Map.Entry<String, ?> entry : data.entrySet()) {
						String id = entry.getKey();
						Object value = entry.getValue();
						if (value instanceof String) {
							try {
								byte[] bytes = B64.URL_SAFE.decodeToBytes((String) value);
								Parcel parcel = Parcel.obtain();
								parcel.unmarshall(bytes, 0, bytes.length);
								parcel.setDataPosition(0);
								Bundle bundle = parcel.readBundle();
								parcel.recycle();
								if (bundle != null) {
									alerts.add(AlertOverview.fromBundle(bundle));
								}
							} catch (Exception e) {
								Log.e("Talrira", "Failed to read stored value.", e);
							}
						}
					}
				}
				// A device selector of "android" shows the listing as a list; any other value
				// shows it as a grid.
				boolean list = App.get().getDeviceSelector().equals("android");
				Collections.sort(alerts, new Item.DistanceComparator());
				return new AlertsDetailed(list, alerts);
			} finally {
				mLock.unlock();
			}
		}

		/**
		 * When the update flag is set, a sync is started with the caller's non-zero id, so no
		 * SyncingEvent is posted. get() then returns whatever the cache holds at that moment. Any
		 * exception raised while building the result is reported through the creator's failure for
		 * the same id.
		 */
		public void onEventAsync(
				RequestEvent event) {
			if (event.update) {
				sync(event.requestId);
			}
			try {
				Alerts.Detailed account = get();
				Events.DATA.post(event.eventCreator.success(event.requestId, account));
			} catch (Exception e) {
				Events.DATA.post(event.eventCreator.failure(event.requestId));
			}
		}

		private void clear() {
			mLock.lock();
			try {
				mPrefs.edit().clear().commit();
			} finally {
				mLock.unlock();
			}
			Events.DATA.post(AlertsEvent.CHANGED);
		}

		/**
		 * Uses app-level credentials for the current source rather than the user's auth. Offline,
		 * it posts NoUpdateEvent.OFFLINE and sends no request.
		 */
		private void sync(
				int requestId) {
			if (requestId == 0) {
				Events.DATA.post(SyncingEvent.INSTANCE);
			}
			if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
				String source = App.get().getSource();
				String login = App.API.LOGIN.get(source);
				String password = App.API.PASSWORD.get(source);
				Map<String, String> requestHeaders = new HashMap<>(2);
				// HTTP Basic scheme: the Base64 of "login:password" after "Basic ".
				requestHeaders.put("Authorization", "Basic " + B64.NORMAL.encode(login + ":" + password));
				NetworkRequests.NOT_CACHED.getJSON(
						ALERTS_URL,
						null,
						null,
						requestHeaders,
						new JSONParser<AlertOverview[]>() {
							@Override
							public AlertOverview[] parse(
									JSONObject response,
									int defaultValue) {
								// A response without an "array" field throws here, so it is not
								// taken as an empty list.
								JSONArray alerts = response.optJSONArray("array");
								if (alerts == null) {
									throw new NullPointerException();
								}
								int length = alerts.length();
								List<AlertOverview> list = new ArrayList<>(length);
								for (int i = 0; i < length; i++) {
									JSONObject alert = alerts.optJSONObject(i);
									if (alert != null) {
										String uuid = alert.optString("uuid");
										String userId = alert.optString("user_id", null);
										String message = alert.optString("message", "");
										String alertType = alert.optString("alert_type");
										boolean published = alert.optBoolean("published", true);
										boolean deleted = alert.optBoolean("is_deleted", false);
										String dateStr = alert.optString("created", "");
										JSONObject coordinates = alert.optJSONObject("alert_coordinates");
										JSONObject parameters = alert.optJSONObject("parameters_user");
										// Keeps only entries that are published, not deleted, and
										// that carry both alert_coordinates and parameters_user
										// objects; the rest are dropped silently.
										if (uuid != null && alertType != null && published && !deleted && coordinates != null && parameters != null) {
											// optDouble yields NaN when a coordinate is absent.
											float latitude = (float) coordinates.optDouble("latitude");
											float longitude = (float) coordinates.optDouble("longitude");
											// An empty date gives time 0; parseTime also returns 0
											// for a date it cannot parse.
											long time = dateStr.isEmpty() ? 0 : parseTime(dateStr);
											// With both names missing, the username is a single
											// space.
											String username = parameters.optString("firstname", "") + " " + parameters.optString("lastname", "");
											String authorAvatarUrl = parameters.optString("avatar", "");
											// An alert_type that matches no category falls back to
											// SAFETY.
											Alert.Category category = Alert.Category.fromKey(alertType);
											list.add(new AlertOverview(uuid, username, authorAvatarUrl, category != null ? category : Alert.Category.SAFETY, message, latitude, longitude, time));
										}
									}
								}
								return list.toArray(new AlertOverview[list.size()]);
							}
						},
						new Requests.EventCreator<AlertOverview[]>() {
							@Override
							public Events.Event success(
									int requestId,
									AlertOverview[] data) {
								// Handed on to onEventAsync(AlertArrayEvent), which rewrites the
								// cache.
								return new AlertArrayEvent(data);
							}

							@Override
							public Events.Event failure(
									int requestId) {
								return NoUpdateEvent.FAILED_LISTING;
							}
						},
						0);
			} else {
				Events.DATA.post(NoUpdateEvent.OFFLINE);
			}
		}

		private static long parseTime(
				String time) {
			try {
				// The timestamp is first passed through Account.toMillisFraction, then parsed with
				// Account.DATE_FORMAT into epoch milliseconds.
				return Account.DATE_FORMAT.parse(Account.toMillisFraction(time)).getTime();
			} catch (ParseException e) {
				return 0;
			}
		}

		/**
		 * Replaces the cache wholesale: one commit clears every entry, then a second commit writes
		 * the new set. Entries are keyed by getFullId, so two alerts with the same uuid end up as
		 * one entry. The lock keeps get() from reading between the two commits.
		 */
		public void onEventAsync(
				AlertArrayEvent event) {
			mLock.lock();
			try {
				mPrefs.edit().clear().commit();
				SharedPreferences.Editor editor = mPrefs.edit();
				boolean list = App.get().getDeviceSelector().equals("android");
				for (AlertOverview alert : event.data) {
					Bundle data = alert.toBundle();
					Parcel parcel = Parcel.obtain();
					parcel.writeBundle(data);
					// This is the exact inverse of the decoding in get(): Bundle to Parcel bytes
					// to URL-safe Base64.
					String encoded = B64.URL_SAFE.encode(parcel.marshall());
					parcel.recycle();
					editor.putString(alert.getFullId(), encoded);
				}
				editor.commit();
			} finally {
				mLock.unlock();
			}
			// CHANGED is posted only after the lock has been released.
			Events.DATA.post(AlertsEvent.CHANGED);
		}

		// =========================================================================================
		// == CLASSES ==============================================================================
		// =========================================================================================

		private enum DummyEvent implements Events.Event {
			INSTANCE
		}

		/**
		 * Relay events are returned by request callbacks, then turned into the public events by
		 * the onEvent handlers above.
		 */
		private enum UpdateRelayEvent implements Events.Event {
			INSTANCE
		}

		private enum AlertCreatedRelayEvent implements Events.Event {
			SUCCESS,
			FAILURE
		}

		private enum CloseRelayEvent implements Events.Event {
			SUCCESS,
			FAILURE,
			PENDING_CONFIRMATION,
			ALREADY_REQUESTED
		}

		/**
		 * The title is kept as name, and progress becomes update, the flag that makes onEventAsync
		 * sync before reading.
		 */
		private static class RequestEvent implements Events.Event {

			public final String name;
			public final boolean update;
			public final int requestId;
			public final Requests.ItemEventCreator<Listing.Detailed> eventCreator;

			private RequestEvent(
					String title,
					boolean progress,
					int requestId,
					Requests.ItemEventCreator<Listing.Detailed> eventCreator) {
				this.name = title;
				this.update = progress;
				this.requestId = requestId;
				this.eventCreator = eventCreator;
			}

		}

		/**
		 * Carries the parsed alerts from sync's success callback to the cache rewrite.
		 */
		private static class AlertArrayEvent implements Events.Event {

			public final AlertOverview[] data;

			public AlertArrayEvent(
					AlertOverview[] data) {
				this.data = data;
			}

		}

		/**
		 * A single-page listing built over the given list itself, without copying it, so addPage
		 * and replacePages change the caller's list. The coordinate map is keyed by "alert/" plus
		 * uuid.
		 */
		private static class AlertsDetailed implements Alerts.Detailed {

			private final boolean mList;
			private final List<AlertOverview> mOverviews;
			private final Map<String, Locations.Coordinates> mCoordinates;

			/**
			 * Reads mOverviews live, so its count follows every later addPage or replacePages.
			 */
			private final Listing.Detailed.Page mPage = new Listing.Detailed.Page() {
				@Override
				public List<? extends Item.Overview> getContent() {
					return mOverviews;
				}

				@Override
				public int getCount() {
					return mOverviews.size();
				}
			};

			private final List<Listing.Detailed.Page> mPages = new ArrayList<>();

			public AlertsDetailed(
					boolean list,
					List<AlertOverview> overviews) {
				mList = list;
				mOverviews = overviews;
				mPages.add(mPage);
				mCoordinates = new HashMap<>(mPage.getCount());
				for (AlertOverview overview : overviews) {
					mCoordinates.put("alert/" + overview.uuid, new Locations.Coordinates(overview.getLatitude(), overview.getLongitude()));
				}
			}

			@Override
			public List<Listing.Detailed.Page> getPages() {
				return mPages;
			}

			@Override
			public void addPage(
					Listing.Detailed.Page page) {
				// Appends only AlertOverview items into the one existing page; items of any other
				// type are skipped.
				for (Item.Overview overview : page.getContent()) {
					if (overview instanceof AlertOverview) {
						AlertOverview alert = (AlertOverview) overview;
						mOverviews.add(alert);
						mCoordinates.put("alert/" + alert.uuid, new Locations.Coordinates(overview.getLatitude(), overview.getLongitude()));
					}
				}
			}

			@Override
			public void replacePages(
					int count,
					Listing.Detailed other) {
				// Clears both the list and the coordinate map, then refills them from every page
				// of the other listing.
				mOverviews.clear();
				mCoordinates.clear();
				for (Listing.Detailed.Page page : other.getPages()) {
					for (Item.Overview overview : page.getContent()) {
						if (overview instanceof AlertOverview) {
							AlertOverview alert = (AlertOverview) overview;
							mOverviews.add(alert);
							mCoordinates.put("alert/" + alert.uuid, new Locations.Coordinates(overview.getLatitude(), overview.getLongitude()));
						}
					}
				}
			}

			@Override
			public String getSource() {
				return App.get().getSource();
			}

			@Override
			public String getName() {
				return App.get().getString(R.string.account_alerts);
			}

			@Override
			public String getFullId() {
				// Matches AlertOverview.getParentId, which ties each alert to this listing.
				return getSource() + ":/account_entries_alerts";
			}

			@Override
			public boolean hasMore() {
				return false;
			}

			@Override
			public boolean displayList() {
				// Exactly one of list or grid display is true.
				return mList;
			}

			@Override
			public boolean displayGrid() {
				return !mList;
			}

			@Override
			public boolean displayMap() {
				return true;
			}

			@Override
			public boolean displayCount() {
				return true;
			}

			@Override
			public boolean displayAugmentedReality() {
				return false;
			}

			@Override
			public boolean isSinglePage() {
				return true;
			}

			@Override
			public int getCount() {
				return mOverviews.size();
			}

			@Override
			public Bundle toBundle() {
				// Stores the class name, list flag and size, then each item under ITEM_i; two
				// alerts give SIZE 2 with ITEM_0 and ITEM_1.
				Bundle bundle = new Bundle();
				bundle.putString("CLASSNAME", AlertsDetailed.class.getName());
				bundle.putBoolean("LIST", mList);
				int size = mOverviews.size();
				bundle.putInt("SIZE", size);
				for (int i = 0; i < size; ++i) {
					Item.Overview overview = mOverviews.get(i);
					bundle.putBundle("ITEM_" + i, overview.toBundle());
				}
				return bundle;
			}

			/**
			 * Rebuilds each item through Bundleable.Extractor from its stored class name; an item
			 * that is not an AlertOverview fails the cast.
			 */
			public static AlertsDetailed fromBundle(
					Bundle bundle) {
				boolean list = bundle.getBoolean("LIST");
				int size = bundle.getInt("SIZE");
				List<AlertOverview> overviews = new ArrayList<>(size);
				for (int i = 0; i < size; ++i) {
					overviews.add((AlertOverview) Bundleable.Extractor.fromBundle(bundle.getBundle("ITEM_" + i)));
				}
				return new AlertsDetailed(list, overviews);
			}

			@Override
			public String getParentId() {
				return null;
			}

			@Override
			public List<Listing.Detailed.Facet> getFacets() {
				return Collections.emptyList();
			}

			@Override
			public boolean displaySelectionByDefault() {
				return false;
			}

			@Override
			public Listing.Detailed.Display getDefaultDisplay() {
				return Listing.Detailed.Display.MAP;
			}

			/**
			 * Goes through MAIN, where Data's UpdateEvent handler starts sync(0).
			 */
			@Override
			public void update() {
				Events.MAIN.post(Alerts.UpdateEvent.INSTANCE);
			}

			@Override
			public String getType() {
				return "alerts";
			}

			@Override
			public String getPlaylistId() {
				return null;
			}

			@Override
			public Route.PointOfInterestItem[] getPois() {
				return null;
			}

			@Override
			public Location getRequestLocation() {
				return null;
			}

			@Override
			public Map<String, Locations.Coordinates> getAllCoordinates() {
				return mCoordinates;
			}

			@Override
			public void revertFacets() {
			}

			@Override
			public Item.Deal[] getDeals() {
				return new Item.Deal[0];
			}

			@Override
			public Item.Comment[] getComments() {
				return new Item.Comment[0];
			}

		}

		/**
		 * Immutable value for one alert. uuid is package-visible so closeAlert and the coordinate
		 * keys can read it.
		 */
		private static class AlertOverview implements Alert.Overview {

			final String uuid;
			private final String mMessage;
			private final Alert.Category mCategory;
			private final float mLatitude;
			private final float mLongitude;
			private final long mTime;
			private final String mUsername;
			private final String mAuthorAvatarUrl;

			public AlertOverview(
					String uuid,
					String username,
					String authorAvatarUrl,
					Alert.Category category,
					String message,
					float latitude,
					float longitude,
					long time) {
				mMessage = message;
				mCategory = category;
				mLatitude = latitude;
				mLongitude = longitude;
				mTime = time;
				mUsername = username;
				mAuthorAvatarUrl = authorAvatarUrl;
				this.uuid = uuid;
			}

			@Override
			public String getUsername() {
				return mUsername;
			}

			@Override
			public String getAuthorAvatarUrl() {
				return mAuthorAvatarUrl;
			}

			@Override
			public String getKey() {
				return uuid;
			}

			@Override
			public String getSource() {
				return App.get().getSource();
			}

			@Override
			public String getParentId() {
				return getSource() + ":/account_entries_alerts";
			}

			/**
			 * For source "s" and uuid "u", this gives "s:/account_entries_alerts/detail/u", the
			 * key used in the preferences cache.
			 */
			@Override
			public String getFullId() {
				return getParentId() + "/detail/" + uuid;
			}

			/**
			 * Returns the constant name, such as MAINTENANCE, not the server key.
			 */
			@Override
			public String getName() {
				return mCategory.name();
			}

			@Override
			public String getMessage() {
				return mMessage;
			}

			@Override
			public Alert.Category getCategory() {
				return mCategory;
			}

			@Override
			public long getTime() {
				return mTime;
			}

			@Override
			public float getLatitude() {
				return mLatitude;
			}

			@Override
			public float getLongitude() {
				return mLongitude;
			}

			@Override
			public Bundle toBundle() {
				Bundle bundle = new Bundle();
				bundle.putString("CLASSNAME", AlertOverview.class.getName());
				// The category is stored by its server key and the username under "USERID";
				// fromBundle reads back the same keys.
				bundle.putString("CATEGORY", mCategory.getKey());
				bundle.putString("MESSAGE", mMessage);
				bundle.putString("UUID", uuid);
				bundle.putString("USERID", mUsername);
				bundle.putString("AUTHORAVATARURL", mAuthorAvatarUrl);
				bundle.putFloat("LATITUDE", mLatitude);
				bundle.putFloat("LONGITUDE", mLongitude);
				bundle.putLong("TIME", mTime);
				return bundle;
			}

			public static AlertOverview fromBundle(
					Bundle bundle) {
				String uuid = bundle.getString("UUID");
				String username = bundle.getString("USERID");
				String authorAvatarUrl = bundle.getString("AUTHORAVATARURL");
				// If the bundle has no CATEGORY, fromKey receives null and throws
				// NullPointerException.
				Alert.Category category = Alert.Category.fromKey(bundle.getString("CATEGORY"));
				String message = bundle.getString("MESSAGE");
				float latitude = bundle.getFloat("LATITUDE");
				float longitude = bundle.getFloat("LONGITUDE");
				long time = bundle.getLong("TIME");
				return new AlertOverview(uuid, username, authorAvatarUrl, category, message, latitude, longitude, time);
			}

			@Override
			public String getType() {
				return "alert";
			}

			@Override
			public String getImageUrl() {
				return null;
			}

			@Override
			public int getStickerImageResourceId() {
				return 0;
			}

			@Override
			public String getLocationName() {
				return null;
			}

			@Override
			public int getRating() {
				return 0;
			}

			@Override
			public int getRatingCount() {
				return 0;
			}

			@Override
			public Item.LabelRating[] getLabelRatings() {
				return new Item.LabelRating[0];
			}

			@Override
			public long getStartTime() {
				return 0;
			}

			@Override
			public long getEndTime() {
				return 0;
			}

			@Override
			public boolean canDisplayAsMenu() {
				return false;
			}

			@Override
			public boolean hasDeals() {
				return false;
			}

			@Override
			public boolean isAvailableOffline() {
				return false;
			}

		}

	}

}
