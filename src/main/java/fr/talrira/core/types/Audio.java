/*
 * Declares audio items, whose detailed form exposes a URL and a duration.
 */
package fr.talrira.core.types;

public interface Audio extends Item {

	public interface Overview extends Audio, Item.Overview {
	}

	public interface Detailed extends Audio, Item.Detailed {

		public String getUrl();

		public int getDuration();

	}

}
