/*
 * Resolves a thumbnail image URL for a video and hands it to a ThumbnailCallback, starting either
 * from a page URL or from a stored origin and id. Each enum constant wraps one long-lived
 * VideoProvider. The YouTube provider builds the image URL directly and calls back synchronously.
 * The Vimeo and Dailymotion providers fetch JSON through NetworkRequests.CACHED_ON_DISK and get
 * the answer back as a ThumbnailEvent on Events.DATA. Those two keep an atomic count of lookups so
 * they register on the bus with the first request and unregister after the last reply.
 */
package fr.talrira.core.video;

import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.types.Sheet;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public enum Thumbnails {
	YOUTUBE(new YoutubeProvider()),
	VIMEO(new VimeoProvider()),
	DAILYMOTION(new DailyMotionProvider());

	/**
	 * Enum constants are singletons, so every caller in the process shares this one provider
	 * instance and its request counter.
	 */
	private final VideoProvider provider;

	private Thumbnails(VideoProvider provider) {
		this.provider = provider;
	}

	/**
	 * Tries the providers in declaration order (YouTube, Vimeo, Dailymotion) and stops at the
	 * first whose pattern matches; if none matches, the callback is never invoked.
	 */
	public static void loadThumbnail(String videoUrl, ThumbnailCallback callback) {
		for (Thumbnails provider : Thumbnails.values()) {
			if (provider.provider.loadThumbnail(videoUrl, callback)) {
				return;
			}
		}
	}

	/**
	 * Chooses the provider from the stored origin instead of matching a URL; a null origin or an
	 * origin other than the three handled cases returns without calling back.
	 */
	public static void loadThumbnail(Sheet.Video video, ThumbnailCallback callback) {
		if (video.getOrigin() == null) {
			return;
		}

		Thumbnails thumbnailProvider = null;
		switch (video.getOrigin()) {
			case YOUTUBE:
				thumbnailProvider = YOUTUBE;
				break;
			case VIMEO:
				thumbnailProvider = VIMEO;
				break;
			case DAILYMOTION:
				thumbnailProvider = DAILYMOTION;
				break;
			default:
				return;
		}
		// The stored id goes unchecked into the provider's URL template, e.g. a Vimeo id 12345 is
		// requested as .../video/12345.json.
		thumbnailProvider.provider.loadThumbnailForId(video.getOriginId(), callback);
	}

	/**
	 * loadThumbnail reports whether the URL belongs to this provider; loadThumbnailForId assumes
	 * the id already does.
	 */
	private interface VideoProvider {
		boolean loadThumbnail(String url, ThumbnailCallback callback);
		void loadThumbnailForId(String id, ThumbnailCallback callback);
	}

	/**
	 * Network-backed providers invoke this from onEventMainThread; the YouTube provider invokes it
	 * on the caller's thread before loadThumbnail returns.
	 */
	public interface ThumbnailCallback {
		void onThumbnailUrl(String url);
	}

	/**
	 * Posted on Events.DATA when a network lookup finishes. The form without a URL is the failure
	 * case; its null callback makes onEventMainThread skip delivery. Only the provider that made
	 * the lookup takes it.
	 */
	private static class ThumbnailEvent implements Events.Event {
		public final String url;
		public final ThumbnailCallback callback;
		/**
		 * Stored so that each registered provider can pick out its own replies among all
		 * ThumbnailEvents on the bus.
		 */
		public final VideoProvider provider;

		private ThumbnailEvent(String url, ThumbnailCallback callback, VideoProvider provider) {
			this.url = url;
			this.callback = callback;
			this.provider = provider;
		}

		private ThumbnailEvent(VideoProvider provider) {
			this.url = null;
			this.callback = null;
			this.provider = provider;
		}
	}

	/**
	 * mRequests counts lookups: the first increment registers this provider on Events.DATA, each
	 * delivered event decrements it, and reaching zero unregisters it.
	 */
	private static class DailyMotionProvider implements VideoProvider {
		/**
		 * Anchored at the start of the string; group 1 is the path segment after /video/ up to the
		 * next '/' or '&', so a path /video/abc123/extra yields abc123.
		 */
		private static final Pattern pattern1 = Pattern.compile("^https?://www\\.dailymotion\\.com/video/([^/&]+)");

		private AtomicInteger mRequests;

		{
			mRequests = new AtomicInteger(0);
		}

		@Override
		public boolean loadThumbnail(String link, final ThumbnailCallback callback) {
			// getAndIncrement returns the previous value, so only the call that moves the count
			// from 0 to 1 registers, even when several threads call at once.
			if (mRequests.getAndIncrement() == 0) {
				Events.DATA.register(this);
			}

			Matcher matcher = pattern1.matcher(link);
			if (matcher.find()) {
				// Asks the API for thumbnail_480_url only, the single field that parse reads.
				final String url = "http://api.dailymotion.com/video/" + matcher.group(1) + "?fields=thumbnail_480_url";

				NetworkRequests.CACHED_ON_DISK.postJSON(url, null, null, null, null, new JSONParser<String>() {
					@Override
					public String parse(JSONObject jsonObject, int userdata) {
						// optString with a null fallback yields null when the key is absent, and
						// that case throws instead of returning a null URL.
						String thumbnailUrl = jsonObject.optString("thumbnail_480_url", null);
						if (thumbnailUrl == null) {
							throw new RuntimeException("Failed to get thumbnail: " + url);
						}
						return thumbnailUrl;
					}
				}, new Requests.EventCreator<String>() {
					@Override
					public Events.Event success(int i, String thumbnailUrl) {
						// The caller's callback travels inside the event, so the main-thread
						// handler delivers to the receiver that started this lookup.
						return new ThumbnailEvent(thumbnailUrl, callback, DailyMotionProvider.this);
					}

					@Override
					public Events.Event failure(int i) {
						return new ThumbnailEvent(DailyMotionProvider.this);
					}
				}, 0, false);

				return true;
			} else {
				return false;
			}
		}

		@Override
		public void loadThumbnailForId(String id, final ThumbnailCallback callback) {
			// Every call here issues a request, so every call counts one pending lookup.
			if (mRequests.getAndIncrement() == 0) {
				Events.DATA.register(this);
			}
			final String url = "http://api.dailymotion.com/video/" + id + "?fields=thumbnail_480_url";

			NetworkRequests.CACHED_ON_DISK.postJSON(url, null, null, null, null, new JSONParser<String>() {
				@Override
				public String parse(JSONObject jsonObject, int userdata) {
					String thumbnailUrl = jsonObject.optString("thumbnail_480_url", null);
					if (thumbnailUrl == null) {
						throw new RuntimeException("Failed to get thumbnail: " + url);
					}
					return thumbnailUrl;
				}
			}, new Requests.EventCreator<String>() {
				@Override
				public Events.Event success(int i, String thumbnailUrl) {
					return new ThumbnailEvent(thumbnailUrl, callback, DailyMotionProvider.this);
				}

				@Override
				public Events.Event failure(int i) {
					return new ThumbnailEvent(DailyMotionProvider.this);
				}
			}, 0, false);
		}

		/**
		 * Invoked on the main thread through Events.DATA for each of its ThumbnailEvents. The
		 * counter is updated before the callback runs, so a callback that starts a new lookup
		 * registers again.
		 */
		public void onEventMainThread(ThumbnailEvent event) {
			if (event.provider != this) {
				return;
			}
			if (mRequests.decrementAndGet() == 0) {
				Events.DATA.unregister(this);
			}

			if (event.callback != null) {
				event.callback.onThumbnailUrl(event.url);
			}
		}
	}

	/**
	 * Same pending-lookup counter and Events.DATA registration as DailyMotionProvider, but against
	 * the Vimeo JSON endpoint and reading thumbnail_large.
	 */
	private static class VimeoProvider implements VideoProvider {
		/**
		 * Group 1 is the first path segment after the host, up to '/' or '&'; for a path /12345 it
		 * is 12345.
		 */
		private static final Pattern pattern1 = Pattern.compile("^https?://vimeo\\.com/([^/&]+)");

		private AtomicInteger mRequests;

		{
			mRequests = new AtomicInteger(0);
		}

		@Override
		public boolean loadThumbnail(String link, final ThumbnailCallback callback) {
			if (mRequests.getAndIncrement() == 0) {
				Events.DATA.register(this);
			}

			Matcher matcher = pattern1.matcher(link);
			if (matcher.find()) {
				final String url = "http://vimeo.com/api/v2/video/" + matcher.group(1) + ".json";

				NetworkRequests.CACHED_ON_DISK.postJSON(url, null, null, null, null, new JSONParser<String>() {
					@Override
					public String parse(JSONObject jsonObject, int userdata) {
						String thumbnailUrl = jsonObject.optString("thumbnail_large", null);
						if (thumbnailUrl == null) {
							throw new RuntimeException("Failed to get thumbnail: " + url);
						}
						return thumbnailUrl;
					}
				}, new Requests.EventCreator<String>() {
					@Override
					public Events.Event success(int i, String thumbnailUrl) {
						return new ThumbnailEvent(thumbnailUrl, callback, VimeoProvider.this);
					}

					@Override
					public Events.Event failure(int i) {
						return new ThumbnailEvent(VimeoProvider.this);
					}
				}, 0, false);

				return true;
			} else {
				return false;
			}
		}

		@Override
		public void loadThumbnailForId(String id, final ThumbnailCallback callback) {
			if (mRequests.getAndIncrement() == 0) {
				Events.DATA.register(this);
			}
			final String url = "http://vimeo.com/api/v2/video/" + id + ".json";

			NetworkRequests.CACHED_ON_DISK.postJSON(url, null, null, null, null, new JSONParser<String>() {
				@Override
				public String parse(JSONObject jsonObject, int userdata) {
					String thumbnailUrl = jsonObject.optString("thumbnail_large", null);
					if (thumbnailUrl == null) {
						throw new RuntimeException("Failed to get thumbnail: " + url);
					}
					return thumbnailUrl;
				}
			}, new Requests.EventCreator<String>() {
				@Override
				public Events.Event success(int i, String thumbnailUrl) {
					return new ThumbnailEvent(thumbnailUrl, callback, VimeoProvider.this);
				}

				@Override
				public Events.Event failure(int i) {
					return new ThumbnailEvent(VimeoProvider.this);
				}
			}, 0, false);
		}

		public void onEventMainThread(ThumbnailEvent event) {
			// Both network providers can be registered at once and handle the same event type;
			// this check stops Vimeo from consuming a Dailymotion reply and decrementing its own
			// count for it.
			if (event.provider != this) {
				return;
			}
			if (mRequests.decrementAndGet() == 0) {
				Events.DATA.unregister(this);
			}

			if (event.callback != null) {
				event.callback.onThumbnailUrl(event.url);
			}
		}
	}

	/**
	 * Needs no network request, so it has no counter and never registers on the bus.
	 */
	private static class YoutubeProvider implements VideoProvider {
		/**
		 * The id stops at '/' or '&', so watch?v=abc123&t=5 yields abc123.
		 */
		private static final Pattern pattern1 = Pattern.compile("^https?://www\\.youtube\\.com/watch\\?v=([^/&]+)");
		/**
		 * The id must end the string ($), so a short link followed by another path segment does
		 * not match.
		 */
		private static final Pattern pattern2 = Pattern.compile("^https?://youtu\\.be/([^/]+)$");

		@Override
		public boolean loadThumbnail(String link, ThumbnailCallback callback) {
			Matcher matcher = pattern1.matcher(link);
			if (matcher.find()) {
				callback.onThumbnailUrl(thumbnailUrl(matcher.group(1)));
				return true;
			} else {
				matcher = pattern2.matcher(link);
				if (matcher.find()) {
					callback.onThumbnailUrl(thumbnailUrl(matcher.group(1)));
					return true;
				}
			}
			return false;
		}

		@Override
		public void loadThumbnailForId(String id, ThumbnailCallback callback) {
			callback.onThumbnailUrl(thumbnailUrl(id));
		}

		/**
		 * For example, the id abc123 becomes .../vi/abc123/0.jpg.
		 */
		private String thumbnailUrl(String videoId) {
			return "http://img.youtube.com/vi/" + videoId + "/0.jpg";
		}
	}
}
