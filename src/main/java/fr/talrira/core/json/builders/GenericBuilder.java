/*
 * Turns JSON records into read-only item objects and packs them into Android Bundles. The enum's
 * single constant links this builder to the Overview class. Overview and Detailed each parse a
 * JSONObject once in their constructor, resolve its id against a source and a parent id, and copy
 * what they need into final fields. Both also keep a packed string of the JSON, so toBundle can
 * hand Serializer the instance with its source, parent id and that string, and fromBundle reverses
 * it. The static typed accessors come in pairs: the plain form throws when the key is absent or
 * unusable, and the form with a default returns the default instead.
 */
package fr.talrira.core.json.builders;

import android.graphics.Color;
import android.os.Bundle;

import fr.talrira.core.Bundleable;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Web;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum GenericBuilder implements Builder<Item> {

	/**
	 * The only constant; its class argument is what getItemClass reports for this builder.
	 */
	OVERVIEW(Overview.class); 

	/**
	 * Shared by both dateValue overloads; it reads year-month-day strings in the default time zone
	 * and keeps no time of day.
	 */
	private static final DateFormat JSON_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	private Class<? extends Item> mClass;

	private GenericBuilder(Class<? extends Item> cls) {
		mClass = cls;
	}

	public Class<? extends Item> getItemClass() {
		return mClass;
	}

	/**
	 * Builds a "source:/path" id from an id that may be full, rooted or relative. Examples: ("s",
	 * null, "a") gives "s:/a"; ("s", "s:/a", "b") gives "s:/a/b"; ("s", null, "/y") gives "s:/y";
	 * ("s", "o:/x", "/y") gives "o:/y". An empty id throws IllegalArgumentException, and a null id
	 * fails on its first call to isEmpty.
	 */
	static String fullId(String source, String parentId, String id) {
		if(id.isEmpty()) {
			throw new IllegalArgumentException("id should not be empty.");
		}

		// Contains a source, thus it is a full id.
		int idx = id.indexOf(':');
		// The first slash must come after the colon, so "s:/a/b" counts as full (colon at 1, slash
		// at 2) and is returned as is.
		if(idx != -1 && id.indexOf('/') > idx) {
			return id;
		}

		// A leading slash means a rooted path that still needs a source, taken from parentId when
		// one is given, otherwise from source.
		if(id.charAt(0) == '/') {
			// id is a full path but without source.
			if(parentId == null || parentId.isEmpty()) {
				return source + ':' + id;
			} else {
				// The parent must itself carry "source:"; without a colon there is no source to
				// borrow, so the call throws.
				if((idx = parentId.indexOf(':')) == -1) {
					throw new IllegalArgumentException("parentId should be a full id.");
				}
				// Borrow source from parentId.
				return parentId.substring(0, idx + 1) + id;
			}
		} else {
			// A relative id hangs under parentId, or under the root of source when there is no
			// parent.
			if(parentId == null || parentId.isEmpty()) {
				return source + ":/" + id;
			} else {
				return parentId + '/' + id;
			}
		}
	}

	/**
	 * Derives the parent's id from an item id, cutting at the last slash and dropping a trailing
	 * /detail segment. Full and rooted ids are cut this way. A relative id instead returns
	 * parentId exactly as passed, even when it is null or empty. Empty ids throw
	 * IllegalArgumentException, as in fullId.
	 */
	static String parentId(String source, String parentId, String id) {

		if(id.isEmpty()) {
			throw new IllegalArgumentException("id should not be empty.");
		}

		int idx = id.indexOf(':');
		// Same full-id test as in fullId: a colon followed later by a slash.
		if(idx != -1 && id.indexOf('/') > idx) {
			// Contains a source, thus it is a full id.
			String s;
			// s is only used for the bare-root answer; the cut itself works on id.
			if(parentId == null || parentId.isEmpty()) {
				s = source;
			} else {
				s = parentId.substring(0, parentId.indexOf(':'));
			}

			// Example: "s:/a/detail/c" has its last slash at 11, so the prefix "s:/a/detail" loses
			// its suffix and "s:/a" is returned.
			int sep = id.lastIndexOf('/');
			if(sep == 0) {
				return s + ":/";
			}
			return removeDetailSuffix(id.substring(0, sep));
		} else {
			if(id.charAt(0) == '/') {
				// With no parent, source is put in front first: source "s" and id "/x/y" give
				// "s:/x/y", cut at its last slash to "s:/x".
				if(parentId == null || parentId.isEmpty()) {
					String s = source + ':' + id;

					int sep = s.lastIndexOf('/');
					if(sep == 0) {
						return source + ":/";
					}
					return removeDetailSuffix(s.substring(0, sep));
				} else {
					// The parent must hold a colon so its source can be reused; otherwise the call
					// throws.
					if((idx = parentId.indexOf(':')) == -1) {
						throw new IllegalArgumentException("parentId should be a full id.");
					}
					// Borrow source from parentId.
					String s = parentId.substring(0, idx) + ':' + id;

					int sep = s.lastIndexOf('/');
					if(sep == 0) {
						return source + ":/";
					}
					return removeDetailSuffix(s.substring(0, sep));
				}
			} else {
				return parentId;
			}
		}
	}

	/**
	 * Removes one trailing "/detail", whose length is 7, so a detail page's parent is the item
	 * itself: "s:/a/detail" becomes "s:/a". Any other id is returned unchanged.
	 */
	static String removeDetailSuffix(String id) {
		if(id.endsWith("/detail")) {
			return id.substring(0, id.length() - 7);
		} else {
			return id;
		}
	}

	/**
	 * Required int: a JSON number is truncated (2.9 gives 2) and a string is parsed. A missing key
	 * becomes a RuntimeException wrapping the JSONException, and other types throw a
	 * RuntimeException naming the key.
	 */
	private static int intValue(JSONObject obj, String key) {
		try {
			Object v = obj.get(key);

			if(v instanceof String) {
				// Integer.parseInt is not inside a catch of its own, so a string such as "abc"
				// escapes as a NumberFormatException.
				return Integer.parseInt((String) v);
			} else if(v instanceof Number) {
				return ((Number) v).intValue();
			}
			else {
				throw new RuntimeException("Value for key \"" + key + "\" is not an int: \"" + v + "\".");
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lenient int: a missing key, a string that will not parse, or a value of another type all
	 * yield d.
	 */
	private static int intValue(JSONObject obj, String key, int d) {
		Object v = obj.opt(key); 
		if(v instanceof String) {
			try {
				return Integer.parseInt((String) v);
			} catch(Exception e) {
				return d;
			}
		} else if(v instanceof Number) {
			return ((Number) v).intValue();
		}
		else {
			return d;
		}
	}

	/**
	 * Same rules as the required intValue, with long parsing and truncation.
	 */
	private static long longValue(JSONObject obj, String key) {
		try {
			Object v = obj.get(key);

			if(v instanceof String) {
				return Long.parseLong((String) v);
			} else if(v instanceof Number) {
				return ((Number) v).longValue();
			}
			else {
				throw new RuntimeException("Value for key \"" + key + "\" is not a long: \"" + v + "\".");
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same rules as the lenient intValue, with long parsing.
	 */
	private static long longValue(JSONObject obj, String key, long d) {
		Object v = obj.opt(key); 
		if(v instanceof String) {
			try {
				return Long.parseLong((String) v);
			} catch(Exception e) {
				return d;
			}
		} else if(v instanceof Number) {
			return ((Number) v).longValue();
		}
		else {
			return d;
		}
	}

	/**
	 * Required float; strings use Float.parseFloat, and its NumberFormatException is not caught
	 * here.
	 */
	private static float floatValue(JSONObject obj, String key) {
		try {
			Object v = obj.get(key);

			if(v instanceof String) {
				return Float.parseFloat((String) v);
			} else if(v instanceof Number) {
				return ((Number) v).floatValue();
			}
			else {
				throw new RuntimeException("Value for key \"" + key + "\" is not a float: \"" + v + "\".");
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lenient float; any failure yields f.
	 */
	private static float floatValue(JSONObject obj, String key, float f) {
		Object v = obj.opt(key); 
		if(v instanceof String) {
			try {
				return Float.parseFloat((String) v);
			} catch(Exception e) {
				return f;
			}
		} else if(v instanceof Number) {
			return ((Number) v).floatValue();
		}
		else {
			return f;
		}
	}

	/**
	 * Required double, following the same rules as the other required numeric readers.
	 */
	private static double doubleValue(JSONObject obj, String key) {
		try {
			Object v = obj.get(key);

			if(v instanceof String) {
				return Double.parseDouble((String) v);
			} else if(v instanceof Number) {
				return ((Number) v).doubleValue();
			}
			else {
				throw new RuntimeException("Value for key \"" + key + "\" is not a long: \"" + v + "\".");
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lenient double; any failure yields d.
	 */
	private static double doubleValue(JSONObject obj, String key, double d) {
		Object v = obj.opt(key); 
		if(v instanceof String) {
			try {
				return Double.parseDouble((String) v);
			} catch(Exception e) {
				return d;
			}
		} else if(v instanceof Number) {
			return ((Number) v).doubleValue();
		}
		else {
			return d;
		}
	}

	/**
	 * Required string: any value is turned into text with toString, so a number 12 gives "12".
	 * Only a missing key throws.
	 */
	private static String stringValue(JSONObject obj, String key) {
		try {
			Object v = obj.get(key);
			return v.toString();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * opt gives null only when the key is absent, so an absent key yields d and any present value
	 * is turned into text.
	 */
	private static String stringValue(JSONObject obj, String key, String d) {
		Object v = obj.opt(key); 
		return (v != null) ? v.toString() : d;
	}

	/**
	 * Accepts a JSON boolean, or one of the strings true, yes, false, no in any letter case. Every
	 * other value, including other strings, ends in the RuntimeException below.
	 */
	private static boolean booleanValue(JSONObject obj, String key) {
		try {
			Object v = obj.get(key);
			if(v instanceof String) {
				String s = (String) v;
				if(s.equalsIgnoreCase("true") ||
						s.equalsIgnoreCase("yes")) {
					return true;
				} else if(s.equalsIgnoreCase("false") ||
						s.equalsIgnoreCase("no")) {
					return false;
				}
			}
			else if(v instanceof Boolean) {
				return (boolean) (Boolean) v;
			}
			throw new RuntimeException("Value for key \"" + key + "\" is not a boolean: \"" + v + "\".");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lenient boolean: accepts the same words and booleans as the required form, and anything
	 * else, missing keys included, yields b.
	 */
	private static boolean booleanValue(JSONObject obj, String key, boolean b) {
		Object v = obj.opt(key); 
		if(v instanceof String) {
			String s = (String) v;
			if(s.equalsIgnoreCase("true") ||
					s.equalsIgnoreCase("yes")) {
				return true;
			} else if(s.equalsIgnoreCase("false") ||
					s.equalsIgnoreCase("no")) {
				return false;
			}
		}
		else if(v instanceof Boolean) {
			return (Boolean) v;
		}
		return b;
	}

	/**
	 * Required date: only a string in the shared format is accepted. A number, a missing key or an
	 * unparseable string each becomes a RuntimeException.
	 */
	private static Date dateValue(JSONObject obj, String key) {
		try {
			Object v = obj.get(key);
			if(v instanceof String) {
				return JSON_DATE_FORMAT.parse((String) v);
			} else {
				throw new RuntimeException("Value for key \"" + key + "\" is not a date: \"" + v + "\".");
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lenient date: a string that will not parse, or a value that is not a string, yields the
	 * given date.
	 */
	private static Date dateValue(JSONObject obj, String key, Date date) {
		Object v = obj.opt(key); 
		if(v instanceof String) {
			try {
				return JSON_DATE_FORMAT.parse((String) v);
			} catch (ParseException e) {
				return date;
			}
		}
		else {
			return date;
		}
	}

	/**
	 * Required color: only strings go to Color.parseColor. Its IllegalArgumentException for an
	 * unknown color is not caught here and escapes as is.
	 */
	private static int colorValue(JSONObject obj, String key) {
		try {
			Object v = obj.get(key);

			if(v instanceof String) {
				return Color.parseColor((String) v);
			} else {
				throw new RuntimeException("Value for key \"" + key + "\" is not a color: \"" + v + "\".");
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lenient color: a rejected color string or a value that is not a string yields c.
	 */
	private static int colorValue(JSONObject obj, String key, int c) {
		Object v = obj.opt(key); 
		if(v instanceof String) {
			try {
				return Color.parseColor((String) v);
			} catch (IllegalArgumentException e) {
				return c;
			}
		}
		else {
			return c;
		}
	}

	/**
	 * Throws a RuntimeException when the key is missing or does not hold an array.
	 */
	private static JSONArray arrayValue(JSONObject obj, String key) {
		try {
			// Can be empty.
			return obj.getJSONArray(key);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * optJSONArray gives null for a missing key or a value of another type, so both cases yield d.
	 */
	private static JSONArray arrayValue(JSONObject obj, String key, JSONArray d) {
		JSONArray arr = obj.optJSONArray(key); 
		return (arr != null ? arr : d);
	}

	private static JSONObject objectValue(JSONObject obj, String key) {
		try {
			return obj.getJSONObject(key);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * optJSONObject gives null for a missing key or a value of another type, so both cases yield
	 * d.
	 */
	private static JSONObject objectValue(JSONObject obj, String key, JSONObject d) {
		JSONObject arr = obj.optJSONObject(key); 
		return (arr != null ? arr : d);
	}

	/**
	 * Full view of one item, with its comments and deals parsed at construction. Unlike Overview,
	 * it keeps the parentId exactly as passed rather than deriving it from the id.
	 */
	static class Detailed implements Item.Detailed {

		private final String mType;
		private final String mName;
		private final String mSource;
		private final String mParentId;
		private final String mId;
		private final Item.Comment[] mComments;
		private final Item.Deal[] mDeals;
		private final String mJSON_;

		/**
		 * Reads the fields in order: the packed JSON first, then the id, then the required type
		 * and name. Missing id, type or name throws a RuntimeException, so no half-built instance
		 * is returned.
		 */
		protected Detailed(String source, String parentId, JSONObject json) {

			mSource = source;
			mParentId = parentId;

			JSONObject obj = json;
			// The packed string is what toBundle sends and what getJSON turns back into an object.
			mJSON_ = Serializer.pack(obj);

			mId = fullId(source, parentId, stringValue(obj, "id"));

			mType = stringValue(obj, "type");
			mName = stringValue(obj, "name");

			// A missing or non-array "comments" gives an empty array, never null.
			JSONArray comments = arrayValue(obj, "comments", null);
			if(comments == null) {
				mComments = new Item.Comment[0];
			} else {
				int len = comments.length();
				ArrayList<Item.Comment> tmpComments = new ArrayList<Item.Comment>(len);
				for(int i = 0 ; i < len ; ++i) {
					JSONObject comment = comments.optJSONObject(i);
					if(comment != null) {
						String dateStr = comment.optString("date", null);
						String title = comment.optString("title", null);
						String authorName = comment.optString("author", null);
						String text = comment.optString("message", null);
						String audioUrl = comment.optString("urlAudio", null);
						int rating = comment.optInt("score", 0);
						// A comment is kept only when all of these hold: score above zero, a date
						// string longer than 4 characters, a non-empty title, an author present
						// (it may be empty), and a non-empty message or audio URL. Entries that
						// fail, or that are not objects, are dropped without error.
						if(rating > 0 && dateStr != null && dateStr.length() > 4 && title != null && title.length() > 0 && authorName != null && ((text != null && text.length() > 0) || (audioUrl != null && audioUrl.length() > 0))) {
							long date = Dates.longValue(dateStr);
							// The date must also convert to a positive time; a value of 0 or less
							// drops the comment.
							if(date > 0) {
								long replyDate = 0;
								String replyText = comment.optString("answer_message", null);
								String replyDateStr = comment.optString("answer_date", null);
								// A reply needs both a non-empty message and a date string longer
								// than 4 characters. Its text is then kept only if the date
								// converts to a positive time, so 0 always means no reply.
								if(replyText != null && replyText.length() > 0 && replyDateStr != null && replyDateStr.length() > 4) {
									replyDate = Dates.longValue(replyDateStr);
								}
								// When both a message and an audio URL are present, the text form
								// wins and the URL is dropped.
								if(text != null && text.length() > 0) {
									tmpComments.add(CommentImpl.fromText(date, rating, authorName, title, text, replyDate, replyDate > 0 ? replyText : null));
								} else {
									tmpComments.add(CommentImpl.fromAudio(date, rating, authorName, title, audioUrl, replyDate, replyDate > 0 ? replyText : null));
								}
							}
						}
					}
				}
				mComments = tmpComments.toArray(new Item.Comment[tmpComments.size()]);
			}

			// Deals follow the same filtering pattern: every required string must be present, and
			// ref may be empty.
			JSONArray coupons = arrayValue(obj, "coupons", null);
			if(coupons == null) {
				mDeals = new Item.Deal[0];
			} else {
				int len = coupons.length();
				ArrayList<Item.Deal> tmp = new ArrayList<Item.Deal>(len);
				for(int i = 0 ; i < len ; ++i) {
					JSONObject coupon = coupons.optJSONObject(i);
					if(coupon != null) {
						String name = coupon.optString("name", null);
						String ref = coupon.optString("ref", null);
						String startDateStr = coupon.optString("start_date", null);
						String endDateStr = coupon.optString("end_date", null);
						String descr = coupon.optString("description", null);
						String shortDescr = coupon.optString("description_preview", null);
						if(name != null && name.length() > 0 && ref != null && shortDescr != null && shortDescr.length() > 0 && descr != null && descr.length() > 0 && startDateStr != null && startDateStr.length() > 4 && endDateStr != null && endDateStr.length() > 4) {
							long startDate = Dates.longValue(startDateStr);
							long endDate = Dates.longValue(endDateStr);
							// Both dates must convert to positive times, or the coupon is dropped.
							if(startDate > 0 && endDate > 0) {
								tmp.add(new DealImpl(name, ref, shortDescr, descr, startDate, endDate));
							}
						}
					}
				}
				mDeals = tmp.toArray(new Item.Deal[tmp.size()]);
			}
		}

		/**
		 * Rebuilds a JSONObject from the packed string on each call, so subclasses can read fields
		 * this class does not copy out.
		 */
		protected JSONObject getJSON() {
			return (JSONObject) Serializer.unpack(mJSON_);
		}

		/**
		 * A null parent id is sent as "" so the packed form always holds a string.
		 */
		@Override
		public final Bundle toBundle() {
			String source = Serializer.pack(mSource);
			String parentId = Serializer.pack(mParentId == null ? "" : mParentId);
			return Serializer.pack(GenericBuilder.Detailed.this, source, parentId, mJSON_);
		}

		/**
		 * The cast to T is unchecked; a wrong target type fails where the caller stores the
		 * result, not here.
		 */
		public static <T extends Item.Detailed> T fromBundle(Bundle bundle) {
			return (T) Serializer.unpack(bundle);
		}


		@Override
		public final String getType() {
			return mType;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getSource() {
			return mSource;
		}

		@Override
		public String getParentId() {
			return mParentId;
		}

		@Override
		public String getFullId() {
			return mId;
		}

		@Override
		public Item.Comment[] getComments() {
			return mComments;
		}

		@Override
		public Item.Deal[] getDeals() {
			return mDeals;
		}

		/**
		 * Protected pass-throughs so subclasses can use the outer class's private readers under
		 * the same names and with the same rules.
		 */
		protected static int intValue(JSONObject obj, String key) {
			return GenericBuilder.intValue(obj, key);
		}

		protected static int intValue(JSONObject obj, String key, int d) {
			return GenericBuilder.intValue(obj, key, d);
		}

		protected static long longValue(JSONObject obj, String key) {
			return GenericBuilder.longValue(obj, key);
		}

		protected static long longValue(JSONObject obj, String key, long d) {
			return GenericBuilder.longValue(obj, key, d);
		}

		protected static float floatValue(JSONObject obj, String key) {
			return GenericBuilder.floatValue(obj, key);
		}

		protected static float floatValue(JSONObject obj, String key, float d) {
			return GenericBuilder.floatValue(obj, key, d);
		}

		protected static double doubleValue(JSONObject obj, String key) {
			return GenericBuilder.doubleValue(obj, key);
		}

		protected static double doubleValue(JSONObject obj, String key, double d) {
			return GenericBuilder.doubleValue(obj, key, d);
		}

		protected static String stringValue(JSONObject obj, String key) {
			return GenericBuilder.stringValue(obj, key);
		}

		protected static String stringValue(JSONObject obj, String key, String d) {
			return GenericBuilder.stringValue(obj, key, d);
		}

		protected static boolean booleanValue(JSONObject obj, String key) {
			return GenericBuilder.booleanValue(obj, key);
		}

		protected static boolean booleanValue(JSONObject obj, String key, boolean b) {
			return GenericBuilder.booleanValue(obj, key, b);
		}

		protected static Date dateValue(JSONObject obj, String key) {
			return GenericBuilder.dateValue(obj, key);
		}

		protected static Date dateValue(JSONObject obj, String key, Date b) {
			return GenericBuilder.dateValue(obj, key, b);
		}

		protected static int colorValue(JSONObject obj, String key) {
			return GenericBuilder.colorValue(obj, key);
		}

		protected static int colorValue(JSONObject obj, String key, int d) {
			return GenericBuilder.colorValue(obj, key, d);
		}

		protected static JSONObject objectValue(JSONObject obj, String key) {
			return GenericBuilder.objectValue(obj, key);
		}

		protected static JSONObject objectValue(JSONObject obj, String key, JSONObject d) {
			return GenericBuilder.objectValue(obj, key, d);
		}

		protected static JSONArray arrayValue(JSONObject obj, String key) {
			return GenericBuilder.arrayValue(obj, key);
		}

		protected static JSONArray arrayValue(JSONObject obj, String key, JSONArray d) {
			return GenericBuilder.arrayValue(obj, key, d);
		}
	}

	/**
	 * Summary view of one item. Its parent id is derived from the item's own id through parentId,
	 * and optional fields fall back to fixed defaults.
	 */
	static class Overview implements Item.Overview {

		private final String mType;
		private final String mName;
		private final String mSource;
		private final String mParentId;
		private final String mId;
		private final String mImageUrl;
		private final String mLocation;
		private final long mStart;
		private final long mEnd;
		private final float mLatitude;
		private final float mLongitude;
		private final boolean mDeals;
		private final boolean mCanDisplayAsMenu;
		private final boolean mIsAvailableOffline;
		private final int mRating;
		private final int mRatingCount;
		private final Item.LabelRating[] mLabelRatings;
		private final String mJSON_;

		/**
		 * Only id, type and name are required; each other field has a default when its key is
		 * missing or of the wrong type.
		 */
		protected Overview(String source, String parentId, JSONObject json) {

			mSource = source;

			JSONObject obj = json;
			mJSON_ = Serializer.pack(obj);

			mType = stringValue(obj, "type");
			mName = stringValue(obj, "name");

			String id = stringValue(obj, "id");
			mId = fullId(source, parentId, id);
			// Uses the raw id, not mId, so parentId can tell full, rooted and relative forms
			// apart. A relative id simply keeps the parentId that was passed.
			mParentId = parentId(source, parentId, id);

			JSONObject img = objectValue(obj, "img", null);
			// The URL inside "img" is optional; with no img object, or no url in it, the result is
			// null.
			mImageUrl = img == null ? null : Web.Utils.fixEncode(stringValue(img, "url", null));

			// The default for neighborhood is worked out first, so city is used only when
			// neighborhood is absent, and null when both are.
			mLocation = stringValue(obj, "neighborhood", stringValue(obj, "city", null));

			String tmpS = stringValue(obj, "start_date", null);
			// 0 stands for no start or end time.
			mStart = tmpS == null ? 0 : Dates.longValue(tmpS);
			tmpS = stringValue(obj, "end_date", null);
			mEnd = tmpS == null ? 0 : Dates.longValue(tmpS);

			JSONObject geoloc = objectValue(obj, "geolocation", null);
			// NaN marks an unknown position, both when geolocation is missing and when a
			// coordinate inside it is missing.
			mLatitude = geoloc == null ? Float.NaN : (float) geoloc.optDouble("latitude", Double.NaN);
			mLongitude = geoloc == null ? Float.NaN : (float) geoloc.optDouble("longitude", Double.NaN);

			// instanceof checks the runtime class even inside this constructor, so a subclass that
			// is a Listing defaults to true and any other subclass to false.
			mCanDisplayAsMenu = booleanValue(obj, "can_display_as_menu", this instanceof Listing);

			mIsAvailableOffline = booleanValue(obj, "available_offline", true);

			mDeals = booleanValue(obj, "has_coupon", false);

			JSONObject rating = objectValue(obj, "comment_summary", null);
			mRatingCount = rating == null ? 0 : rating.optInt("count", 0);
			// optInt truncates a fractional average, so 4.6 becomes 4; a missing summary gives 0
			// for both count and average.
			mRating = rating == null ? 0 : rating.optInt("average", 0);

			JSONArray ratings = arrayValue(obj, "ratings", null);
			if(ratings == null) {
				mLabelRatings = new Item.LabelRating[0];
			} else {
				int len = ratings.length();
				ArrayList<Item.LabelRating> tmp = new ArrayList<Item.LabelRating>(len);
				for(int i = 0 ; i < len ; ++i) {
					JSONObject r = ratings.optJSONObject(i);
					if(r != null) {
						int s = r.optInt("score", 0);
						String t = r.optString("type", null);
						// Label ratings need a positive score and a non-empty type; other entries
						// are skipped.
						if(s > 0 && t != null && t.length() != 0) {
							tmp.add(new LblRating(s, t));
						}
					}
				}
				mLabelRatings = tmp.toArray(new Item.LabelRating[tmp.size()]);
			}
		}


		@Override
		public final String getType() {
			return mType;
		}

        @Override
    	public int getStickerImageResourceId() {
            return 0;
        }

        @Override
		public final Bundle toBundle() {
			String source = Serializer.pack(mSource);
			String parentId = Serializer.pack(mParentId == null ? "" : mParentId);
			// Same packing as Detailed.toBundle, with the derived mParentId in place of the passed
			// one.
			return Serializer.pack(GenericBuilder.Overview.this, source, parentId, mJSON_);
		}

		public static <T extends Item.Overview> T fromBundle(Bundle bundle) {
			return (T) Serializer.unpack(bundle);
		}


		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getSource() {
			return mSource;
		}

		@Override
		public String getParentId() {
			return mParentId;
		}

		@Override
		public String getFullId() {
			return mId;
		}

		@Override
		public String getImageUrl() {
			return mImageUrl;
		}

		@Override
		public String getLocationName() {
			return mLocation;
		}

		@Override
		public long getStartTime() {
			return mStart;
		}

		@Override
		public long getEndTime() {
			return mEnd;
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
		public boolean canDisplayAsMenu() {
			return mCanDisplayAsMenu;
		}

		@Override
		public boolean isAvailableOffline() {
			return mIsAvailableOffline;
		}

		@Override
		public boolean hasDeals() {
			return mDeals;
		}

		@Override
		public int getRatingCount() {
			return mRatingCount;
		}

		@Override
		public int getRating() {
			return mRating;
		}

		@Override
		public Item.LabelRating[] getLabelRatings() {
			return mLabelRatings;
		}

		/**
		 * Protected pass-throughs for subclasses; this class offers only the int, float, string,
		 * boolean, object and array readers.
		 */
		protected static int intValue(JSONObject obj, String key) {
			return GenericBuilder.intValue(obj, key);
		}

		protected static int intValue(JSONObject obj, String key, int d) {
			return GenericBuilder.intValue(obj, key, d);
		}

		protected static float floatValue(JSONObject obj, String key) {
			return GenericBuilder.floatValue(obj, key);
		}

		protected static float floatValue(JSONObject obj, String key, float d) {
			return GenericBuilder.floatValue(obj, key, d);
		}

		protected static String stringValue(JSONObject obj, String key) {
			return GenericBuilder.stringValue(obj, key);
		}

		protected static String stringValue(JSONObject obj, String key, String d) {
			return GenericBuilder.stringValue(obj, key, d);
		}

		protected static boolean booleanValue(JSONObject obj, String key) {
			return GenericBuilder.booleanValue(obj, key);
		}

		protected static boolean booleanValue(JSONObject obj, String key, boolean b) {
			return GenericBuilder.booleanValue(obj, key, b);
		}

		protected static JSONObject objectValue(JSONObject obj, String key) {
			return GenericBuilder.objectValue(obj, key);
		}

		protected static JSONObject objectValue(JSONObject obj, String key, JSONObject d) {
			return GenericBuilder.objectValue(obj, key, d);
		}

		protected static JSONArray arrayValue(JSONObject obj, String key) {
			return GenericBuilder.arrayValue(obj, key);
		}

		protected static JSONArray arrayValue(JSONObject obj, String key, JSONArray d) {
			return GenericBuilder.arrayValue(obj, key, d);
		}
	}

	/**
	 * Immutable comment holding either a text message or an audio URL. Its two factories leave the
	 * other one null.
	 */
	private static class CommentImpl implements Item.Comment {

        private final long mDate;
        private final int mScore;
        private final String mAuthor;
        private final String mTitle;
        private final String mText;
        private final String mAudioUrl;
        private final long mReplyDate;
	    private final String mReplyText;

	    
	    public static Item.Comment fromText(long date, int score, String author, String title, String text, long replyDate, String replyText) {
	    	return new CommentImpl(date, score, author, title, text, null, replyDate, replyText);
	    }
	    
	    public static Item.Comment fromAudio(long date, int score, String author, String title, String audioUrl, long replyDate, String replyText) {
	    	return new CommentImpl(date, score, author, title, null, audioUrl, replyDate, replyText);
	    }

	    
	    private CommentImpl(long date, int score, String author, String title, String text, String audioUrl, long replyDate, String replyText) {
	    	mDate = date;
	    	mScore = score;
	    	mAuthor = author;
	    	mTitle = title;
	    	mText = text;
	    	// A null URL stays null; any other passes through Web.Utils.fixEncode once here, not
	    	// on every read.
	    	mAudioUrl = audioUrl == null ? null : Web.Utils.fixEncode(audioUrl);
	    	mReplyDate = replyDate;
	    	mReplyText = replyText;
	    }


		@Override
		public Date getDate() {
			// A fresh Date on each call, so a caller changing it does not touch mDate.
			return new Date(mDate);
		}

		@Override
		public long getTime() {
			return mDate;
		}

		@Override
		public int getRating() {
			return mScore;
		}

		@Override
		public String getAuthorName() {
			return mAuthor;
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getTextMessage() {
			return mText;
		}

		@Override
		public String getAudioUrl() {
			return mAudioUrl;
		}

		@Override
		public Date getReplyDate() {
			// 0 is the no-reply value set by Detailed, so it maps to null rather than to a Date
			// for time 0.
			return mReplyDate == 0 ? null : new Date(mReplyDate);
		}

		@Override
		public long getReplyTime() {
			return mReplyDate;
		}
		
		@Override
		public String getReplyTextMessage() {
			return mReplyText;
		}

		/**
		 * This implementation always returns false or null for the email and profile members.
		 */
		@Override
		public boolean allowClientEmails() {
			return false;
		}

		@Override
		public boolean allowItemEmails() {
			return false;
		}

		@Override
		public String getAuthorEmail() {
			return null;
		}

		@Override
		public Item.Comment.UserProfile getAuthorUserProfile() {
			return null;
		}
	}

	/**
	 * Plain holder for one coupon. Both times arrive already converted and checked as positive by
	 * Detailed.
	 */
	private static class DealImpl implements Item.Deal {

		private final String mName;
		private final String mRef;
		private final String mShortDescr;
		private final String mLongDescr;
		private final long mStartDate;
		private final long mEndDate;
		
		public DealImpl(String name, String ref, String shortDescr, String longDescr, long startDateUTC, long endDateUTC) {
			mName = name;
			mRef = ref;
			mShortDescr = shortDescr;
			mLongDescr = longDescr;
			mStartDate = startDateUTC;
			mEndDate = endDateUTC;
		}
		
		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getShortDescription() {
			return mShortDescr;
		}

		@Override
		public String getLongDescription() {
			return mLongDescr;
		}

		@Override
		public String getReferenceCode() {
			return mRef;
		}

		@Override
		public long getStartTime() {
			return mStartDate;
		}

		@Override
		public long getEndTime() {
			return mEndDate;
		}
	}

	/**
	 * Label rating built from a positive score and a type name; the score is kept in mCount.
	 */
	private static class LblRating implements Item.LabelRating {

		private final int mCount;
		private final String mType;

		public LblRating(int count, String type) {
			mCount = count;
			mType = type;
		}

		@Override
		public int getRating() {
			return mCount;
		}

		/**
		 * Maps each of the four known type names to its own fixed character. Any other type gives
		 * a space.
		 */
		@Override
		public char getImageChar() {
			if("star".equals(mType)) {
				return '\ue651';
			} else if("key".equals(mType)) {
				return '\ue650';
			} else if("ear".equals(mType)) {
				return '\ue64e';
			} else if("flower".equals(mType)) {
				return '\ue64f';
			} else {
				return ' ';
			}
		}

	}

	/**
	 * Base for attachments built from a JSON array. The source, parent id and array are packed
	 * once in the constructor, so toBundle reuses the same strings.
	 */
	abstract static class ArrayAttachment implements Bundleable.Attachment {

		private String mSource_;
		private String mParentId_;
		private String mJSON_;

		protected ArrayAttachment(String source, String parentId, JSONArray array) {
			mSource_ = Serializer.pack(source);
			// A null parent id is stored as "", as in the item classes.
			mParentId_ = Serializer.pack(parentId == null ? "" : parentId);
			mJSON_ = Serializer.pack(array);
		}

		@Override
		public final Bundle toBundle() {
			return Serializer.pack(ArrayAttachment.this, mSource_, mParentId_, mJSON_);
		}

		public static <T extends ArrayAttachment> T fromBundle(Bundle bundle) {
			return (T) Serializer.unpack(bundle);
		}
	}

	/**
	 * Same scheme as ArrayAttachment, for a single JSON object. Here toBundle is not final, so
	 * subclasses may replace it.
	 */
	abstract static class ObjectAttachment implements Bundleable.Attachment {

		private String mSource_;

		private String mParentId_;

		private String mJSON_;

		protected ObjectAttachment(String source, String parentId, JSONObject object) {
			mSource_ = Serializer.pack(source);
			mParentId_ = Serializer.pack(parentId == null ? "" : parentId);
			mJSON_ = Serializer.pack(object);
		}

		@Override
		public Bundle toBundle() {
			return Serializer.pack(ObjectAttachment.this, mSource_, mParentId_, mJSON_);
		}

		public static <T extends ObjectAttachment> T fromBundle(Bundle bundle) {
			return (T) Serializer.unpack(bundle);
		}
	}

	/**
	 * Attachment wrapping one string. It is packed only when toBundle runs, so changes to the
	 * public value field before then are included.
	 */
	abstract static class StringAttachment implements Bundleable.Attachment {

		public String value;

		protected StringAttachment(String value) {
			this.value = value;
		}

		@Override
		public Bundle toBundle() {
			return Serializer.pack(StringAttachment.this, Serializer.pack(this.value));
		}

		public static <T extends StringAttachment> T fromBundle(Bundle bundle) {
			return (T) Serializer.unpack(bundle);
		}
	}
}
