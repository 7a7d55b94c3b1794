/*
 * Keeps the signed-in user's contact list. A singleton manager, registered on two event buses,
 * fetches the contacts from the server, caches them in shared preferences and serves them as a
 * single-page listing. An UpdateEvent triggers sync, which posts the user's location to the
 * contacts endpoint. The parser turns the reply into person overviews, and their success event is
 * stored as a Base64 string of a marshalled Parcel, then announced with PeopleEvent.CHANGED. Reads
 * go through getFormLocal, which decodes that cache under the same lock and puts an entry for the
 * current user first. request, block, unblock and report answer through events built by the
 * creators they pass in.
 */
package fr.talrira.core.types;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.Bundleable;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Events.Event;
import fr.talrira.core.Locations;
import fr.talrira.core.R;
import fr.talrira.core.Requests.EventCreator;
import fr.talrira.core.Requests.ItemEventCreator;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.json.requests.SpecialRequests;
import fr.talrira.core.types.Account.User;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A people feature of an account; the nested events below are how the manager reports progress and
 * results to listeners.
 */
public interface People extends Account.Feature {

	/**
	 * Posting this on either bus makes the manager run a full sync with request id 0.
	 */
	public enum UpdateEvent implements Event {
		INSTANCE
	}

	/**
	 * CHANGED follows every cache write or wipe, so listeners should re-read through get().
	 */
	public enum PeopleEvent implements Event {
		CHANGED, FORCE_UPDATE
	}

	/**
	 * Posted only at the start of a sync with request id 0, not for syncs started by a
	 * RequestEvent.
	 */
	public enum SyncingEvent implements Event {
		INSTANCE
	}

	/**
	 * OFFLINE is posted when sync finds no connectivity, FAILED_LISTING when the contacts request
	 * fails and FAILED_BLOCK_USER when a block, unblock or report request fails.
	 */
	public static enum NoUpdateEvent implements Event {
		OFFLINE, FAILED_LISTING, FAILED_BLOCK_USER
	}

	/**
	 * Built by the success creators of blockUser (blacklisted true) and unblockUser (false); the
	 * cached list is not edited here, so listeners must apply the change themselves.
	 */
	public static final class BlockChangeEvent implements Event {
		public final String userId;
		public final boolean blacklisted;

		public BlockChangeEvent(String userId, boolean blacklisted) {
			super();
			this.userId = userId;
			this.blacklisted = blacklisted;
		}

	}

	public static interface Overview extends People, Item.Overview {
		public boolean canFollow();
	}

	public static interface Detailed extends People, Listing.Detailed {
	}

	public static enum Data {
		MANAGER;

		/**
		 * These values are computed once, when MANAGER is first initialized, so later changes to
		 * the source or server are not picked up.
		 */
		private final String SOURCE = App.get().getSource();
		private final String SERVER = App.API.getServer(),
				PEOPLE_URL = SERVER + "/myaccount/chat/contacts",
				/**
				 * The trailing slash matters: blockUser and unblockUser append the user id
				 * directly to form the target path.
				 */
				BLOCK_URL = SERVER + "/myaccount/user/blacklist/",
				REPORT_URL = SERVER + "/myaccount/objecttypes/userReport/objects";

		/**
		 * Carries a freshly parsed contact array from the network success creator to the handler
		 * that writes it to the cache.
		 */
		private static final class PersonArrayEvent implements Event {
			public final Person.Overview[] data;

			public PersonArrayEvent(Person.Overview[] data) {
				this.data = data;
			}
		}
	
		/**
		 * Queued by request() so the optional sync and the cache read run in the bus handler, not
		 * on the caller's thread.
		 */
		private static final class RequestEvent implements Event {
			public final String name;
			public final boolean update;
			public final int requestId;
			public final ItemEventCreator<Listing.Detailed> eventCreator;


			private RequestEvent(String name, boolean update, int requestId, ItemEventCreator<Listing.Detailed> eventCreator) {
				this.name = name;
				this.update = update;
				this.requestId = requestId;
				this.eventCreator = eventCreator;
			}
		}

		/**
		 * Guards every read and write of mPrefs, so a reader never sees the cache between its
		 * clear and its rewrite.
		 */
		private Lock mLock = new ReentrantLock();
		private SharedPreferences mPrefs = App.get().getSharedPreferences(
				"people", Context.MODE_PRIVATE);

		/**
		 * Registration on both buses means a handler here receives matching events posted on
		 * either bus.
		 */
		Data() {
			Events.MAIN.register(this);
			Events.DATA.register(this);
		}

		/*package*/ void start() {
			Chat.Data.MANAGER.start();
		}

		private static enum UpdateRelayEvent implements Event {
			INSTANCE
		}

		/**
		 * Relays a private trigger onto the main bus as a public UpdateEvent, which
		 * onEvent(UpdateEvent) then turns into sync(0).
		 */
		public void onEvent(UpdateRelayEvent e) {
			Events.MAIN.post(UpdateEvent.INSTANCE);
		}

		/**
		 * Each time user info arrives, the contact list is refreshed by re-posting UpdateEvent on
		 * the data bus.
		 */
		public void onEvent(Account.GetUserInfoEvent e) {
			Events.DATA.post(UpdateEvent.INSTANCE);
		}

		/**
		 * Returns at once with a new id from the shared request counter; the caller should match
		 * this id against the event that eventCreator later builds. Passing update true also asks
		 * for a network sync before the cache is read.
		 */
		public int request(String name, boolean update,
				ItemEventCreator<Listing.Detailed> eventCreator) {
			int requestId = SpecialRequests.ALLSHEETS.nextRequestId();
			Events.DATA.post(new RequestEvent(name, update, requestId,
					eventCreator));
			return requestId;
		}

		/**
		 * Files a report against person with the reporter's coordinates when available. A JSON or
		 * encoding error is only printed, and no event is posted in that case.
		 */
		public void reportUser(final User user, Person.Overview person) {
			JSONObject json = new JSONObject();
			try {
				json.put("userToBan", person.getUserId());

				// give coordinates
				JSONObject coordinates = Account.Helper.createUserLocation();
				if (coordinates != null)
					json.put("coordinates", coordinates);

				// The reply body is ignored; success maps to DummyEvent and failure reuses
				// FAILED_BLOCK_USER.
				NetworkRequests.NOT_CACHED.postJSON(REPORT_URL, null, null,
						json.toString().getBytes("UTF-8"), user.auth,
						new JSONParser<Boolean>() {
							@Override
							public Boolean parse(JSONObject object, int size) {
								// nothing to do here for now
								return true;
							}
						}, new EventCreator<Boolean>() {
							@Override
							public Event success(int requestId, Boolean data) {
								return DummyEvent.INSTANCE;
							}

							@Override
							public Event failure(int requestId) {
								return People.NoUpdateEvent.FAILED_BLOCK_USER;
							}

						}, 0, true);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Sends a POST with no body to the blacklist path for this person. On success listeners
		 * get BlockChangeEvent(id, true).
		 */
		public void blockUser(final User user, final Person.Overview person) {
			NetworkRequests.NOT_CACHED.postJSON(BLOCK_URL + person.getUserId(),
					null, null, null, user.auth, new JSONParser<Boolean>() {
						@Override
						public Boolean parse(JSONObject object, int size) {
							// nothing to do here for now
							return true;
						}
					}, new EventCreator<Boolean>() {
						@Override
						public Event success(int requestId, Boolean data) {
							return new BlockChangeEvent(person.getUserId(), true);
						}

						@Override
						public Event failure(int requestId) {
							return People.NoUpdateEvent.FAILED_BLOCK_USER;
						}

					}, 0, true);

		}

		/**
		 * Mirror of blockUser using DELETE on the same path. Success yields BlockChangeEvent(id,
		 * false).
		 */
		public void unblockUser(final User user, final Person.Overview person) {
			NetworkRequests.NOT_CACHED.deleteJSON(
					BLOCK_URL + person.getUserId(), null, null, null,
					user.auth, new JSONParser<Boolean>() {
						@Override
						public Boolean parse(JSONObject object, int size) {
							// nothing to do here for now
							return true;
						}
					}, new EventCreator<Boolean>() {
						@Override
						public Event success(int requestId, Boolean data) {
							return new BlockChangeEvent(person.getUserId(),
									false);
						}

						@Override
						public Event failure(int requestId) {
							return People.NoUpdateEvent.FAILED_BLOCK_USER;
						}

					}, 0, true);
		}

		/**
		 * Update triggers always use request id 0, so they also post SyncingEvent.
		 */
		public void onEvent(UpdateEvent e) {
			sync(0);
		}

		/**
		 * Decodes the cached contacts. A bad entry is logged and skipped; a bad blob is logged and
		 * leaves only the self entry. Example: with three stored bundles, one corrupt, and a
		 * logged-in user, the result holds the user followed by two contacts.
		 */
		private List<Person.Overview> getFormLocal() {
			mLock.lock();
			try {
				// get from cached
				List<Person.Overview> r = new ArrayList<Person.Overview>();
				// The same "PEPOLES" key names both the preference and the bundle entry; it must
				// match the keys used in onEventAsync(PersonArrayEvent).
				String readPref = mPrefs.getString("PEPOLES", null);
				if (readPref != null) {
					try {
						byte[] content = B64.URL_SAFE.decodeToBytes(readPref);
						Parcel p = Parcel.obtain();
						p.unmarshall(content, 0, content.length);
						// unmarshall leaves the position at the end of the data, so it has to be
						// rewound before readBundle.
						p.setDataPosition(0);

						Bundle b = p.readBundle();
						p.recycle();

						if (b != null) {
							ArrayList<Parcelable> object = b
									.getParcelableArrayList("PEPOLES");

							if (object != null) {
								for (Parcelable e : object) {
									try {
										if (e instanceof Bundle) {
											r.add((Person.Overview) Bundleable.Extractor
													.fromBundle((Bundle) e));
										}
									} catch (Exception ex) {
										Log.e("Talrira",
												"Failed to read stored value.",
												ex);
									}
								}
							}
						}
					} catch (Exception e) {
						Log.e("Talrira", "Failed to read stored value.", e);
					}
				}

				// append user at head
				if (Account.Connection.MANAGER.getUser() != null) {
					// The self entry is never stored, because the parser drops the current user,
					// so it is added fresh on every read at index 0.
					r.add(0, new UserOverview());
				}
				return r;

			} finally {
				mLock.unlock();
			}
		}

		public People.Detailed get() {
			// The flag becomes the list-versus-grid choice in PeopleDetailed: list for "android",
			// grid for any other selector.
			boolean appendUser = App.get().getDeviceSelector()
					.equals("android");

			return new PeopleDetailed(appendUser, getFormLocal());

		}

		private static enum DummyEvent implements Event {
			INSTANCE
		}

		/**
		 * Whether or not a sync was started, get() reads whatever the cache holds at that moment.
		 * Any exception while building the listing is reported through the caller's failure
		 * creator with the same id.
		 */
		public void onEventAsync(final RequestEvent e) {
			if (e.update) {
				sync(e.requestId);
			}
			try {
				People.Detailed res = get();
				Events.DATA.post(e.eventCreator.success(e.requestId, res));
			} catch (Exception ex) {
				Events.DATA.post(e.eventCreator.failure(e.requestId));
			}
		}

		/**
		 * Linear search of the cached list, including the self entry. When nothing matches, a
		 * placeholder is built from the given fields with NaN coordinates, a visible status that
		 * shares location, no status text, not blacklisted and no unread messages. userId must not
		 * be null.
		 */
		public Person.Overview getPerson(final String userId,
				final String firstname, final String lastname,
				final String avatar) {

			for (Person.Overview o : getFormLocal()) {
				if (userId.equals(o.getUserId())) {
					return o;
				}
			}
			return new PersonOverview(userId, firstname, lastname, avatar,
					new SocialStatusImpl(true, true, null, 0, false, null),
					Float.NaN, Float.NaN, 0, false, (short) 0);
		}

		/**
		 * Wipes every key in the "people" preferences, not just the cached list, then notifies
		 * listeners.
		 */
		private void clear() {
			mLock.lock();
			try {
				mPrefs.edit().clear().commit();
			} finally {
				mLock.unlock();
			}

			Events.DATA.post(PeopleEvent.CHANGED);
		}

		@SuppressWarnings("unchecked")
		private void sync(final int requestId) {
			// A non-zero id marks a sync started by request(), which skips the public
			// SyncingEvent.
			if (requestId == 0) {
				Events.DATA.post(SyncingEvent.INSTANCE);
			}
			if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
				final User user = Account.Connection.MANAGER.getUser();

				// Without a signed-in user nothing is sent and no event is posted.
				if (user == null)
					return;

				try {
					Location location = Locations.LISTENER.getLocationOrOverride();

					JSONObject json = new JSONObject();
					json.put("latitude", location.getLatitude());
					json.put("longitude", location.getLongitude());
					// A maxDistance of 0 is sent as given alongside the current or overridden
					// location.
					json.put("maxDistance", 0);

					// give coordinates
					JSONObject coordinates = Account.Helper
							.createUserLocation();
					if (coordinates != null)
						json.put("coordinates", coordinates);

					NetworkRequests.NOT_CACHED.postJSON(
							PEOPLE_URL,
							null,
							null,
							json.toString().getBytes("UTF-8"),
							user.auth,
							new JSONParser<Person.Overview[]>() {
								@Override
								public Person.Overview[] parse(
										JSONObject jsonResult, int requestId) {
									// A reply without "array" throws here, so it is handled as a
									// parse error, not as an empty list.
									JSONArray item_array = jsonResult
											.optJSONArray("array");
									if (item_array == null)
										throw new NullPointerException();

									List<Person.Overview> result = new ArrayList<Person.Overview>(
											item_array.length());

									// Entries are skipped when they lack a profile, have an empty
									// id or the current user's id, are marked deleted, have no
									// social status uuid, have no last_activity, or have a date
									// that fails to parse.
									for (int i = 0, l = item_array.length(); i < l; ++i) {
										JSONObject json_item = item_array
												.optJSONObject(i);
										if (json_item == null)
											continue;

										JSONObject profile = json_item
												.optJSONObject("profile");
										if (profile == null)
											continue;

										// the connected user is not listed among the contacts
										String userId = profile.optString("id");
										if (userId == null || userId.isEmpty()
												|| userId.equals(user.id))
											continue;
										if (profile.optBoolean("is_deleted",
												false))
											continue;

										String userLastActivity = profile
												.optString("last_activity",
														null), userAvatar = profile
												.optString("avatar", null), userFirstname = profile
												.optString("firstname", null), userLastname = profile
												.optString("lastname", null);

										JSONObject status = json_item
												.optJSONObject("social_status");
										String userStatusUUID = status == null ? null
												: status.optString("uuid");
										if (userStatusUUID == null
												|| userStatusUUID.isEmpty())
											continue;

										boolean userStatusVisibility = status
												.optBoolean("visibility", false);

										String userStatusStatus = status
												.optString("status", null);
										boolean userStatusShareLocation = status
												.optBoolean("share_location",
														false);
										boolean userStatusProAdvisor = status
												.optBoolean("pro_advisor",
														false);

										JSONObject location = json_item
												.optJSONObject("coordinates");

										boolean userBlacklisted = json_item
												.optBoolean("blacklisted",
														false);

										// The cast keeps only the low 16 bits, so an unread count
										// of 40000 becomes -25536.
										short userUnreadCount = (short) json_item
												.optInt("unread_count", 0);

										String userConversationKey = json_item
												.optString(
														"conversation_key", null);

										if (userLastActivity == null) {
											continue;
										}

										App.get().getSource();

										// With no coordinates object the position is 0,0; with an
										// object but a missing field it is NaN.
										float locationLatitude = location == null ? 0
												: (float) location.optDouble(
														"latitude",
														Double.NaN), locationLongitude = location == null ? 0
												: (float) location.optDouble(
														"longitude",
														Double.NaN);

										// Both times come from last_activity, so a person's status
										// update time equals their last activity. An empty string
										// gives 0 for both.
										long userStatusLastUpdate, userLastActivityTime;
										try {
											userStatusLastUpdate = userLastActivity
													.isEmpty() ? 0
													: Account.DATE_FORMAT
															.parse(Account.toMillisFraction(userLastActivity))
															.getTime();
											userLastActivityTime = userLastActivity
													.isEmpty() ? 0
													: Account.DATE_FORMAT.parse(
															Account.toMillisFraction(userLastActivity))
															.getTime();
										} catch (ParseException e) {
											continue;
										}

										result.add(new PersonOverview(userId,
												userFirstname, userLastname,
												userAvatar,
												new SocialStatusImpl(
														userStatusVisibility,
														userStatusShareLocation,
														userStatusStatus,
														userStatusLastUpdate,
														userStatusProAdvisor,
														userConversationKey),
												locationLatitude,
												locationLongitude,
												userLastActivityTime,
												userBlacklisted,
												userUnreadCount));
									}

									// The array is sized exactly to the accepted entries, so
									// skipped ones leave no null gaps.
									return result.toArray(new Person.Overview[result
											.size()]);
								}
							}, new EventCreator<Person.Overview[]>() {
								@Override
								public Event success(int requestId,
										Person.Overview[] data) {
									return new PersonArrayEvent(data);
								}

								@Override
								public Event failure(int requestId) {
									return People.NoUpdateEvent.FAILED_LISTING;
								}

							}, 0, true);
				} catch (Exception e) {
					// Errors from location lookup, JSON building or encoding land here, before any
					// request is sent.
					Events.DATA.post(Alerts.NoUpdateEvent.FAILED_LISTING);
				}
			} else {
				Events.DATA.post(NoUpdateEvent.OFFLINE);
			}
		}

		/**
		 * Replaces the whole cache with the new array. Each person becomes a bundle, the list is
		 * wrapped in one Bundle, marshalled, and stored as URL-safe Base64 under the same key
		 * getFormLocal reads.
		 */
		public void onEventAsync(PersonArrayEvent e) {
			mLock.lock();
			try {
				// store data form cache
				mPrefs.edit().clear().commit();
				SharedPreferences.Editor edit = mPrefs.edit();

				String deviceSelector = App.get().getDeviceSelector();
				boolean appendUser = deviceSelector.equals("android");

				ArrayList<Parcelable> list = new ArrayList<Parcelable>();
				for (Person.Overview p : e.data) {
					list.add(p.toBundle());
				}

				Bundle b = new Bundle();
				b.putParcelableArrayList("PEPOLES", list);
				Parcel p = Parcel.obtain();
				p.writeBundle(b);

				String value = B64.URL_SAFE.encode(p.marshall());
				p.recycle();
				edit.putString("PEPOLES", value);
				edit.commit();
			} finally {
				mLock.unlock();
			}

			Events.DATA.post(PeopleEvent.CHANGED);
		}

		/**
		 * Entry for the signed-in user. User and social status are read when it is built and only
		 * refreshed by update(); location and activity time are computed on each call.
		 */
		private static class UserOverview implements Person.Overview {

			private User mUser = Account.Connection.MANAGER.getUser();
			private SocialStatus mSocialStatus = SocialStatus.Data.MANAGER
					.get();

			public UserOverview() {
			}

			@Override
			public String getUserId() {
				return mUser.id;
			}

			@Override
			public String getName() {
				// Whitespace inside each part becomes a non-breaking space, so "Anne Marie" stays
				// on one line and only the gap between first and last name can wrap. A null name
				// part throws.
				return mUser.firstname.replaceAll("\\s", "\u00A0") + " "
						+ mUser.lastname.replaceAll("\\s", "\u00A0");
			}

			@Override
			public String getFullId() {
				return getParentId() + "/detail/" + mUser.id;
			}

			@Override
			public String getSource() {
				return App.get().getSource();
			}

			@Override
			public boolean isAvailableOffline() {
				return false;
			}

			@Override
			public String getParentId() {
				return getSource() + ":/account_entries_people";
			}

			@Override
			public String getType() {
				return "person";
			}

			@Override
			public String getImageUrl() {
				return mUser.avatar;
			}

			@Override
			public String getLocationName() {
				return null;
			}

			@Override
			public long getEndTime() {
				return 0;
			}

			@Override
			public long getStartTime() {
				return 0;
			}

			@Override
			public float getLatitude() {
				return (float) Locations.LISTENER
						.getLocationOrOverride().getLatitude();
			}

			@Override
			public float getLongitude() {
				return (float) Locations.LISTENER
						.getLocationOrOverride().getLongitude();
			}

			@Override
			public boolean isSelf() {
				return true;
			}

			@Override
			public long getLastActivityTime() {
				// Reports the current time, so the user always appears active now.
				return System.currentTimeMillis();
			}

			@Override
			public Bundle toBundle() {
				// Only the class name is stored; fromBundle rebuilds the entry from the account at
				// restore time, not from saved values.
				Bundle result = new Bundle();
				result.putString("CLASSNAME", UserOverview.class.getName());
				return result;
			}

			public static UserOverview fromBundle(Bundle bundle) {
				return new UserOverview();
			}

			public void update() {
				mUser = Account.Connection.MANAGER.getUser();
				mSocialStatus = SocialStatus.Data.MANAGER.get();
			}

			@Override
			public SocialStatus getSocialStatus() {
				return mSocialStatus;
			}

			@Override
			public boolean canDisplayAsMenu() {
				return false;
			}

			@Override
			public boolean isBlacklisted() {
				return false;
			}

			@Override
			public void setBlacklisted(boolean blacklist) {
				Log.e("People", "This user cannot be blacklisted");

			}

			@Override
			public short getUnreadCount() {
				return 0;
			}

			@Override
			public Item.LabelRating[] getLabelRatings() {
				return new Item.LabelRating[0];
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
			public boolean hasDeals() {
				return false;
			}

			@Override
			public int getStickerImageResourceId() {
				return 0;
			}
		}

		/**
		 * An immutable contact snapshot, except for the blacklist flag. It is built either by the
		 * sync parser, by getPerson, or from a cached bundle.
		 */
		private static class PersonOverview implements Person.Overview {
			private final String mFirstName, mLastName, mAvatar, mUserId;
			private final SocialStatus mSocialStatus;
			private final float mLat, mLng;
			private final long mTime;
			private boolean mBlacklisted;
			private final short mUnreadCount;

			public PersonOverview(String userId, String firstName,
					String lastName, String avatar, SocialStatus socialStatus,
					float latitude, float longitude, long time,
					boolean blacklisted, short unreadCount) {
				mFirstName = firstName;
				mLastName = lastName;
				mAvatar = avatar;
				mUserId = userId;
				mSocialStatus = socialStatus;
				mLat = latitude;
				mLng = longitude;
				mTime = time;
				mBlacklisted = blacklisted;
				mUnreadCount = unreadCount;
			}

			@Override
			public boolean canDisplayAsMenu() {
				return false;
			}

			@Override
			public long getEndTime() {
				return 0;
			}

			@Override
			public float getLatitude() {
				return mLat;
			}

			@Override
			public float getLongitude() {
				return mLng;
			}

			@Override
			public String getUserId() {
				return mUserId;
			}

			@Override
			public Item.LabelRating[] getLabelRatings() {
				return new Item.LabelRating[0];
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
			public long getStartTime() {
				return 0;
			}

			@Override
			public int getStickerImageResourceId() {
				return 0;
			}

			@Override
			public boolean hasDeals() {
				return false;
			}

			@Override
			public boolean isSelf() {
				return false;
			}

			@Override
			public boolean isBlacklisted() {
				return mBlacklisted;
			}

			@Override
			public void setBlacklisted(boolean blacklist) {
				mBlacklisted = blacklist;
			}

			@Override
			public short getUnreadCount() {
				return mUnreadCount;
			}

			@Override
			public String getName() {
				// Same whitespace rule as UserOverview.getName. A null first or last name throws.
				return mFirstName.replaceAll("\\s", "\u00A0") + " "
						+ mLastName.replaceAll("\\s", "\u00A0");
			}

			@Override
			public String getFullId() {
				return getParentId() + "/detail/" + mUserId;
			}

			@Override
			public String getSource() {
				return App.get().getSource();
			}

			@Override
			public boolean isAvailableOffline() {
				return false;
			}

			@Override
			public String getParentId() {
				return getSource() + ":/account_entries_people";
			}

			@Override
			public String getType() {
				return "person";
			}

			@Override
			public String getImageUrl() {
				return mAvatar;
			}

			@Override
			public long getLastActivityTime() {
				return mTime;
			}

			/**
			 * The social status uuid is not written, so it does not survive a round trip through
			 * the cache.
			 */
			@Override
			public Bundle toBundle() {
				Bundle result = new Bundle();
				result.putString("CLASSNAME", PersonOverview.class.getName());
				result.putString("USER_ID", mUserId);
				result.putString("FIRSTNAME", mFirstName);
				result.putString("LASTNAME", mLastName);
				result.putString("AVATAR", mAvatar);
				result.putString("STATUS", mSocialStatus.getStatus());
				result.putLong("LAST_UPDATE", mSocialStatus.getLastUpdate());
				result.putLong("LAST_ACTIVITY", mTime);
				result.putBoolean("VISIBLE_TO_OTHERS",
						mSocialStatus.isVisibleToOthers());
				result.putBoolean("SHARE_LOCATION",
						mSocialStatus.isShareLocation());
				result.putFloat("LATITUDE", mLat);
				result.putFloat("LONGITUDE", mLng);
				result.putBoolean("BLACKLISTED", mBlacklisted);
				result.putShort("UNREAD_COUNT", mUnreadCount);
				result.putBoolean("PRO_ADVISOR", mSocialStatus.isProAdvisor());
				result.putString("CONVERSATION_KEY",
						mSocialStatus.getConversationKey());
				return result;
			}

			public static PersonOverview fromBundle(Bundle bundle) {
				String userId = bundle.getString("USER_ID");

				String firstName = bundle.getString("FIRSTNAME");
				String lastName = bundle.getString("LASTNAME");
				String avatar = bundle.getString("AVATAR");

				String status = bundle.getString("STATUS");
				// A missing update or activity time reads back as -1, unlike the parser, which
				// uses 0 for an empty date.
				long lastUpdate = bundle.getLong("LAST_UPDATE", -1);
				boolean visibility = bundle.getBoolean("VISIBLE_TO_OTHERS",
						true);
				boolean shareLocation = bundle.getBoolean("SHARE_LOCATION",
						false);

				// Missing coordinates read back as 0 and not NaN, since getFloat defaults to zero.
				float latitude = bundle.getFloat("LATITUDE"), longitude = bundle
						.getFloat("LONGITUDE");

				long time = bundle.getLong("LAST_ACTIVITY", -1);

				boolean blacklisted = bundle.getBoolean("BLACKLISTED", false);

				short unreadCount = bundle.getShort("UNREAD_COUNT", (short) 0);

				boolean proAdvisor = bundle.getBoolean("PRO_ADVISOR", false);

				String conversationKey = bundle.getString("CONVERSATION_KEY",
						null);

				return new PersonOverview(userId, firstName, lastName, avatar,
						new SocialStatusImpl(visibility, shareLocation, status,
								lastUpdate, proAdvisor, conversationKey),
						latitude, longitude, time, blacklisted, unreadCount);
			}

			@Override
			public SocialStatus getSocialStatus() {
				return mSocialStatus;
			}

		}

		/**
		 * Plain holder for social status values; mUUID is never assigned by this constructor.
		 */
		private static class SocialStatusImpl implements SocialStatus {
			private String mStatus, mUUID, mConversationKey;
			private long mLastUpdate;
			private boolean mVisible, mShareLocation, mProAdvisor;

			public SocialStatusImpl(boolean visibility, boolean shareLocation,
					String status, long lastUpdate, boolean proAdvisor,
					String conversationKey) {
				mVisible = visibility;
				mStatus = status;
				mLastUpdate = lastUpdate;
				mShareLocation = shareLocation;
				mProAdvisor = proAdvisor;
				mConversationKey = conversationKey;
			}

			@Override
			public String getConversationKey() {
				return mConversationKey;
			}

			@Override
			public boolean isProAdvisor() {
				return mProAdvisor;
			}

			@Override
			public boolean isShareLocation() {
				return mShareLocation;
			}

			@Override
			public boolean isVisibleToOthers() {
				return mVisible;
			}

			@Override
			public String getStatus() {
				return mStatus;
			}

			@Override
			public long getLastUpdate() {
				return mLastUpdate;
			}

		}

		/**
		 * A single-page listing whose page views the live mOverviews list. Changes from addPage or
		 * replacePages are therefore seen through getPages() and getCount() without rebuilding the
		 * page.
		 */
		private static class PeopleDetailed implements People.Detailed {

			private final boolean mList;
			private final List<Person.Overview> mOverviews;

			/**
			 * Field initializers run before this body, so mPage and mPages already exist.
			 * mOverviews must be assigned before mPage.getCount() sizes the map.
			 */
			public PeopleDetailed(boolean list, List<Person.Overview> overviews) {
				mList = list;
				mOverviews = overviews;

				mPages.add(mPage);

				mCoordinates = new HashMap<String, Locations.Coordinates>(
						mPage.getCount());

				for (Person.Overview p : overviews) {
					// Keys are "person/" plus the user id; two entries with the same id leave only
					// the later coordinates.
					mCoordinates.put("person/" + p.getUserId(),
							new Locations.Coordinates(p.getLatitude(), p
									.getLongitude()));
				}
			}

			private final Listing.Detailed.Page mPage = new Page() {

				@Override
				public List<? extends Item.Overview> getContent() {
					return mOverviews;
				}

				@Override
				public int getCount() {
					return mOverviews.size();
				}

			};

			/**
			 * Always holds exactly mPage, added once by the constructor.
			 */
			private final List<Listing.Detailed.Page> mPages = new ArrayList<Page>();

			private final Map<String, Locations.Coordinates> mCoordinates;

			@Override
			public String getName() {
				return App.get().getString(R.string.account_people);
			}

			@Override
			public String getFullId() {
				return getSource() + ":/account_entries_people";
			}

			@Override
			public String getSource() {
				return App.get().getSource();
			}

			@Override
			public Display getDefaultDisplay() {
				return null;
			}

			@Override
			public List<Facet> getFacets() {
				return Collections.emptyList();
			}

			@Override
			public boolean displayAugmentedReality() {
				return false;
			}

			@Override
			public boolean displayCount() {
				return false;
			}

			@Override
			public boolean displayGrid() {
				return !mList;
			}

			@Override
			public boolean displayList() {
				return mList;
			}

			@Override
			public boolean displayMap() {
				return true;
			}

			@Override
			public Map<String, Locations.Coordinates> getAllCoordinates() {
				return mCoordinates;
			}

			@Override
			public Location getRequestLocation() {
				return null;
			}

			@Override
			public int getCount() {
				return mOverviews.size();
			}

			@Override
			public void revertFacets() {
			}

			@Override
			public Route.PointOfInterestItem[] getPois() {
				return null;
			}

			@Override
			public String getType() {
				return "people";
			}

			@Override
			public boolean displaySelectionByDefault() {
				return false;
			}

			@Override
			public void update() {
				// Posting UpdateEvent on the main bus leads the manager to sync(0); this object is
				// not refreshed in place, so callers must fetch a new listing with get().
				Events.MAIN.post(People.UpdateEvent.INSTANCE);
			}

			@Override
			public Item.Comment[] getComments() {
				return new Item.Comment[0];
			}

			@Override
			public Item.Deal[] getDeals() {
				return new Item.Deal[0];
			}

			@Override
			public String getParentId() {
				return null;
			}

			@Override
			public String getPlaylistId() {
				return null;
			}

			@Override
			public List<Page> getPages() {
				return mPages;
			}

			@Override
			public boolean isSinglePage() {
				return true;
			}

			@Override
			public boolean hasMore() {
				return false;
			}

			/**
			 * Appends only Person.Overview items and ignores any other type. Nothing is
			 * deduplicated against entries already in the list.
			 */
			@Override
			public void addPage(Page page) {

				for (Item.Overview o : page.getContent()) {
					if (o instanceof Person.Overview) {
						Person.Overview p = (Person.Overview) o;

						mOverviews.add(p);
						mCoordinates.put("person/" + p.getUserId(),
								new Locations.Coordinates(
										o.getLatitude(),
										o.getLongitude()));
					}
				}

			}

			@Override
			public void replacePages(int offset, Listing.Detailed list) {
				mOverviews.clear();
				mCoordinates.clear();
				for (Page page : list.getPages()) {
					for (Item.Overview o : page.getContent()) {
						if (o instanceof Person.Overview) {
							Person.Overview p = (Person.Overview) o;

							mOverviews.add(p);
							mCoordinates.put(
									"person/" + p.getUserId(),
									new Locations.Coordinates(o
											.getLatitude(), o
											.getLongitude()));
						}
					}
				}

			}

			@Override
			public Bundle toBundle() {
				Bundle result = new Bundle();
				result.putString("CLASSNAME", PeopleDetailed.class.getName());
				result.putBoolean("LIST", mList);

				// Entries are stored under ITEM_0 through ITEM_(SIZE-1); fromBundle depends on
				// these exact keys and the count.
				int size = mOverviews.size();
				result.putInt("SIZE", size);

				for (int i = 0; i < size; ++i) {
					Item.Overview e = mOverviews.get(i);
					result.putBundle("ITEM_" + i, e.toBundle());
				}
				return result;
			}

			/**
			 * Each item is restored by the class name saved in its own bundle, so a self entry
			 * comes back from the current account, not from stored values.
			 */
			public static PeopleDetailed fromBundle(Bundle bundle) {
				boolean isList = bundle.getBoolean("LIST");

				int size = bundle.getInt("SIZE");

				List<Person.Overview> items = new ArrayList<Person.Overview>(
						size);
				for (int i = 0; i < size; ++i) {
					items.add((Person.Overview) Bundleable.Extractor
							.fromBundle(bundle.getBundle("ITEM_" + i)));
				}

				return new PeopleDetailed(isList, items);
			}

		}
	}

}
