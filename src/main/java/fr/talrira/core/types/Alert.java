/*
 * Describes a user-posted alert: its author, key, message, category and time, in overview and
 * detailed forms. Category ties each constant to the string key the server uses.
 */
package fr.talrira.core.types;

public interface Alert extends Item {

	public interface Overview extends Alert, Item.Overview {
	}

	public interface Detailed extends Alert, Item.Detailed {
	}

	public String getUsername();

	public String getAuthorAvatarUrl();

	public String getKey();

	public String getMessage();

	public Category getCategory();

	public long getTime();

	public enum Category {

		SAFETY(
				"safety"),

		SIGNAGE(
				"signage"),

		POSITIONING(
				"positioning"),

		MAINTENANCE(
				"roadwork");

		// =========================================================================================

		private final String mKey;

		private Category(
				String key) {
			mKey = key;
		}

		public String getKey() {
			return mKey;
		}

		/**
		 * Linear search over all constants: an unknown key returns null, and a null key throws
		 * NullPointerException.
		 */
		public static Category fromKey(
				String key) {
			for (Category cat : Category.values()) {
				if (key.equals(cat.getKey())) {
					return cat;
				}
			}
			return null;
		}

	}

}
