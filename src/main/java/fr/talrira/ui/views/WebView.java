/*
 * Displays a web item, either as inline HTML or as a URL with an optional session cookie and query
 * parameters resolved per source. In offline mode, shouldInterceptRequest serves stored bytes for
 * non-data URLs and falls back to the default loading when nothing is stored. While attached, the
 * view listens on Events.MAIN for StringEvent results to replace its content and installs a back
 * handler that walks the web history; onDetached removes both. DataEvent and StringEvent carry
 * request results tagged with their request id.
 */
package fr.talrira.ui.views;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import fr.talrira.core.Events;
import fr.talrira.core.Version;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Web;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.widgets.HTML5WebView;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class WebView extends HTML5WebView {
	/**
	 * Decided once at construction from the current version's delegate.
	 */
	private boolean mOffline;

	public static final class DataEvent implements Events.Event {
		public final byte[] data;
		public final int requestId;
		public final boolean success;

		public static DataEvent success(final int requestId, final byte[] data) {
			return new DataEvent(true, data, requestId);
		}

		public static DataEvent failure(final int requestId) {
			return new DataEvent(false, null, requestId);
		}

		private DataEvent(final boolean success, final byte[] data, final int requestId) {
			this.success = success;
			this.data = data;
			this.requestId = requestId;
		}
	}

	public static final class StringEvent implements Events.Event {
		public final String data;
		public final int requestId;
		public final boolean success;

		public static StringEvent success(final int requestId, final byte[] data) {
			try {
				// UTF-8 support is required on every Java platform, so this exception is only
				// wrapped and not handled.
				return new StringEvent(true, new String(data, "UTF-8"), requestId);
			} catch (final UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}

		public static StringEvent failure(final int requestId) {
			return new StringEvent(false, null, requestId);
		}

		private StringEvent(final boolean success, final String data, final int requestId) {
			this.success = success;
			this.data = data;
			this.requestId = requestId;
		}
	}

	public WebView(final Context context, final Web.Detailed main, final ItemFragment<Web.Detailed> fragment) {
		super(context);

		setId(R.id.web);

		mOffline = Version.CURRENT.getDelegate() instanceof Offline;

		final String htmlContent = main.getHtmlContent();
		if (htmlContent != null) {
			loadHtmlContent(htmlContent);
		} else {
			final String url = main.getUrl();
			// The cookie is set before loading so that the first request already carries it; it
			// needs a signed-in user with a "Cookie" auth entry.
			if (main.needsAccount()) {
				final Account.User user = Account.Connection.MANAGER.getUser();
				if (user != null) {
					final String cookie = user.auth.get("Cookie");
					if (cookie != null) {
						CookieManager.getInstance().setCookie(url, cookie);
					}
				}
			}
			final Map<Web.Params, String> urlParams = main.getUrlParams();
			if (urlParams.isEmpty()) {
				loadUrl(url);
			} else {
				final Uri.Builder uri = Uri.parse(url).buildUpon();
				for (final Map.Entry<Web.Params, String> entry : urlParams.entrySet()) {
					// The entry's string is the parameter name and the key resolves its value for
					// this source; for example, a string "id" whose key yields "42" adds id=42,
					// and keys that resolve to null are skipped.
					final String param = entry.getKey().getValue(main.getSource());
					if (param != null) {
						uri.appendQueryParameter(entry.getValue(), param);
					}
				}
				loadUrl(uri.build().toString());
			}
		}
	}

	@Override protected void onAttached() {
		// The check keeps the view from registering twice when it is attached again without
		// detaching first.
		if (!Events.MAIN.isRegistered(this)) {
			Events.MAIN.register(this);
		}

		final Context context = getContext();

		// The activity is found either as the context itself or one ContextWrapper level down;
		// otherwise no back handler is installed.
		final MainActivity mainActivity;
		if (context instanceof MainActivity) {
			mainActivity = (MainActivity) context;
		} else if (context instanceof ContextWrapper) {
			final Context baseContext = ((ContextWrapper) context).getBaseContext();
			if (baseContext instanceof MainActivity) {
				mainActivity = (MainActivity) baseContext;
			} else {
				mainActivity = null;
			}
		} else {
			mainActivity = null;
		}
		if (mainActivity != null) {
			mainActivity.setOnBackPressedListener(new MainActivity.OnBackPressedListener() {
				@Override public boolean onBackPressed() {
					final android.webkit.WebView webView = mWebView;
					// Back is consumed only when the web history has a previous page; returning
					// false leaves the activity's normal back behaviour.
					if (webView != null && webView.canGoBack()) {
						webView.goBack();
						return true;
					} else {
						return false;
					}
				}
			});
		}
	}

	@Override protected void onDetached() {
		Events.MAIN.unregister(this);

		final Context context = getContext();

		final MainActivity mainActivity;
		if (context instanceof MainActivity) {
			mainActivity = (MainActivity) context;
		} else if (context instanceof ContextWrapper) {
			final Context baseContext = ((ContextWrapper) context).getBaseContext();
			if (baseContext instanceof MainActivity) {
				mainActivity = (MainActivity) baseContext;
			} else {
				mainActivity = null;
			}
		} else {
			mainActivity = null;
		}
		if (mainActivity != null) {
			// Cleared so that a detached view no longer handles back presses.
			mainActivity.setOnBackPressedListener(null);
		}

		super.onDetached();
	}

	@Override protected WebResourceResponse shouldInterceptRequest(final String url) {
		// Online mode and data: URLs always use the default loading.
		if (!mOffline || url.startsWith("data")) {
			return super.shouldInterceptRequest(url);
		}

		final byte[] data = Offline.DATA.getData(url);
		if (data == null) {
			return super.shouldInterceptRequest(url);
		}

		// The stored bytes are served with a type guessed from the URL and a UTF-8 encoding.
		return new WebResourceResponse(mimeType(url), "UTF-8", new ByteArrayInputStream(data));
	}

	public void onEventMainThread(final StringEvent event) {
		if (event.success) {
			// A failed request leaves the current page in place.
			loadHtmlContent(event.data);
		}
	}

	private static String mimeType(final String url) {
		// The MIME type comes from the URL's file extension, and an unknown extension gives null.
		final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		} else {
			return null;
		}
	}
}
