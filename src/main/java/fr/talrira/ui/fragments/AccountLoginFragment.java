/*
 * Shows a web login form in a dialog whose size is capped by dimension resources. The web view
 * clears all cookies, puts back the current user's stored Cookie header, loads the login URL, and
 * watches each navigation. A success URL sets mSuccess and connects with the page's cookies after
 * a delay. Links whose host is the app package open the matching server form. The fragment is on
 * the event bus from onCreateView until onDismiss, and the handlers repost the pending overview,
 * dismiss the dialog, or clear cookies and reload.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;

import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.Events;
import fr.talrira.core.Locales;
import fr.talrira.core.Locations;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.HTML5WebView;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

public class AccountLoginFragment extends DialogFragment {
	/**
	 * Clamps each side to its dimension resource and measures exactly that size. For example, a
	 * 1080 px wide offer with a 600 px limit gives 600.
	 */
	private static class FrameLayoutLoginAccount extends FrameLayout {
		public FrameLayoutLoginAccount(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			Resources res = getResources();

			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			int maxWidth = res.getDimensionPixelSize(R.dimen.webview_dialog_width);
			int maxHeight = res.getDimensionPixelSize(R.dimen.webview_dialog_height);

			// restrict own size
			width = Math.min(maxWidth, width);
			height = Math.min(maxHeight, height);

			// redefine specs
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * This is an inner class so it can reach getActivity and set mSuccess on the enclosing
	 * fragment.
	 */
	private class AccountHTML5WebView extends HTML5WebView {
		public AccountHTML5WebView(Context context, String url) {
			super(context);

			setId(R.id.web);

			mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.3.3; zh-tw; HTC_Pyramid Build/GRI40) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari");

			CookieSyncManager.createInstance(AccountLoginFragment.this.getActivity());
			CookieManager cookieManager = CookieManager.getInstance();
			// Clearing first and then seeding only the user's saved Cookie header for the login
			// URL means the form sees that one session and no leftover cookies.
			cookieManager.removeAllCookie();

			Account.User user = Account.Connection.MANAGER.getUser();
			if (user != null) {
				String cookie = user.auth.get("Cookie");
				if (cookie != null)
					cookieManager.setCookie(getLoginUrl(), cookie);
			}

			loadUrl(getLoginUrl());

			// A redirect URI from the arguments goes through the same routing as a clicked link,
			// so it can replace the login page with, for example, the register form.
			if (url != null)
				shouldOverrideUrlLoading(url);
		}

		@Override
		protected boolean shouldOverrideUrlLoading(String url) {
			// This is a plain substring test, so a match in the path or in the query both count as
			// success.
			if (url.contains("login_success")) {
				// The cookie is read now, while the success URL is at hand, and the delayed
				// runnable captures it.
				final String cookie = CookieManager.getInstance().getCookie(url);

				mSuccess = true;

				// connect with the session cookie after a short delay
				postDelayed(new Runnable() {
					@Override
					public void run() {
						App.Analytics.Tracker.postEvent("mon_compte", App.Analytics.Action.LOGIN);

						Account.Connection.MANAGER.connect(cookie);
					}
				}, 1500);
			}

			else {
				try {
					Uri uri = Uri.parse(url);
					// Returning true consumes the link so the web view never loads it.
					if ("market".equals(uri.getScheme()))
						return true;
					String host = uri.getHost();
					// The last path segment selects the server form. A link with segment register
					// and query email=a loads REGISTER_URL plus email=a.
					if (PACKAGE_NAME.equals(host)) {
						String query = uri.getLastPathSegment();
						if ("register".equals(query)) {
							loadUrl(withParams(uri, REGISTER_URL));
							return true;
						}
						// The link's query is ignored here, and a fresh login URL with the uid and
						// location is built.
						if ("login".equals(query)) {
							loadUrl(getLoginUrl());
							return true;
						}
						if ("cgu".equals(query)) {
							loadUrl(withParams(uri, EULA_URL));
							return true;
						}
						if ("activate".equals(query)) {
							loadUrl(withParams(uri, ACTIVATE_URL));
							return true;
						}
						if ("recovery".equals(query)) {
							loadUrl(withParams(uri, RECOVERY_URL));
							return true;
						}
						if ("confirmation".equals(query)) {
							loadUrl(withParams(uri, CONFIRMATION_URL));
							return true;
						}
					}
				}
				catch (Exception e) {
				}
			}
			// Any other host, unknown segment, or parse exception falls through to the base class.
			return super.shouldOverrideUrlLoading(url);
		}

		@Override
		protected void onPageFinished(String url) {
			// Only the first finished page finds the spinner, and later pages skip the removal.
			View spinner = findViewById(R.id.webview_spinner);
			if (spinner != null)
				removeView(spinner);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private static final String SCHEME = "http";

	public static final String TAG = "ACCOUNT_LOGIN_DIALOG";
	/**
	 * These values are read once when the class loads, so the locale and server baked into the
	 * URLs below do not follow later changes.
	 */
	private static final String SOURCE = App.get().getSource();
	private static final String DESTINATION = App.API.DESTINATION_ID.get(SOURCE);
	private static final String SERVER = App.API.getServer();
	private static final String PACKAGE_NAME = App.get().getPackageName();
	private static final String LOGIN_URL = SERVER + "/myaccount/forms/offline/login?device=mobile&locale=" + Locales.toCode() + "&destination=" + DESTINATION + "&account=admin&host=http://" + PACKAGE_NAME;
	private static final String REGISTER_URL = SERVER + "/myaccount/forms/offline/register?device=mobile&locale=" + Locales.toCode() + "&destination=" + DESTINATION + "&account=admin&host=http://" + PACKAGE_NAME;
	private static final String EULA_URL = SERVER + "/myaccount/forms/offline/cgu?device=mobile&locale=" + Locales.toCode() + "&destination=" + DESTINATION + "&account=admin&host=http://" + PACKAGE_NAME;
	/**
	 * Unlike the three forms above, these three URLs carry no destination or account parameters.
	 */
	private static final String ACTIVATE_URL = SERVER + "/myaccount/activate?device=mobile&locale=" + Locales.toCode() + "&host=http://" + PACKAGE_NAME;
	private static final String RECOVERY_URL = SERVER + "/myaccount/recovery?device=mobile&locale=" + Locales.toCode() + "&host=http://" + PACKAGE_NAME;
	private static final String CONFIRMATION_URL = SERVER + "/myaccount/confirmation?device=mobile&locale=" + Locales.toCode() + "&host=http://" + PACKAGE_NAME;

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * This is the item overview to repost after a successful login, and it is nulled once it has
	 * been posted by the user-info handler.
	 */
	private Item.Overview mOverview;
	private String mUri;
	private boolean mSuccess = false;

	public AccountLoginFragment() {
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_Login);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The arguments bundle is required, while the OVERVIEW and REDIRECT_URI entries may be
		// absent.
		Bundle arguments = getArguments();
		Bundle overview = arguments.getBundle("OVERVIEW");
		if (overview == null)
			mOverview = null;
		else
			mOverview = (Item.Overview) Bundleable.Extractor.fromBundle(overview);
		mUri = arguments.getString("REDIRECT_URI", null);
	}

	/**
	 * The URL is rebuilt on each call so the uid and the current location are fresh on every load.
	 */
	static String getLoginUrl() {
		StringBuilder url = new StringBuilder();
		url.append(LOGIN_URL);

		// add uuid
		url.append("&mobile_uid=");
		url.append(App.get().getUuid());

		// add location if any
		Location location = Locations.LISTENER.getLocation();
		// The comparison is by reference, so only a location object other than the default
		// instance adds coordinates.
		if (location != null && location != Locations.LISTENER.getDefaultLocation()) {
			url.append("&latitude=");
			url.append(location.getLatitude());
			url.append("&longitude=");
			url.append(location.getLongitude());
		}

		return url.toString();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only one level of context wrapping is unwrapped to reach the activity.
		final Context context = inflater.getContext();
		Activity activity;
		if (context instanceof Activity) {
			activity = (Activity) context;
		}
		else if (context instanceof ContextWrapper) {
			activity = (Activity) ((ContextWrapper) context).getBaseContext();
		}
		else {
			throw new RuntimeException("Could not get activity context.");
		}
		FrameLayout layout = new FrameLayoutLoginAccount(context);
		layout.addView(new AccountHTML5WebView(activity, mUri));

		// Event handlers below run only while registered, and the unregister call in onDismiss
		// closes this window.
		Events.MAIN.register(this);
		return layout;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		Events.MAIN.unregister(this);

		// The user-info handler nulls mOverview before its own post, so the overview is posted at
		// most once across the two paths.
		if (mSuccess && mOverview != null)
			Events.DATA.post(new Item.OverviewEvent(mOverview, null));
	}

	/**
	 * The overview is posted first and the dialog is then dismissed, so onDismiss finds mOverview
	 * null.
	 */
	public void onEventMainThread(Account.GetUserInfoEvent event) {
		Item.Overview overview = mOverview;
		if (overview != null) {
			mOverview = null;
			Events.DATA.post(new Item.OverviewEvent(overview, null));
		}
		dismiss();
	}

	public void onEventMainThread(Account.NeedLoginEvent event) {
		// reset all cookies
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}

	public void onEventMainThread(Account.DisconnectionEvent event) {
		// reset all cookies
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		// reload login page
		View view = getView();
		// A null view fails the instanceof test, so a fragment without a view skips the reload.
		if (view instanceof ViewGroup) {
			HTML5WebView html5 = (HTML5WebView) ((ViewGroup) view).findViewById(R.id.web);
			html5.loadUrl(getLoginUrl());
		}
	}

	/**
	 * Appends the link's query parameters that the target URL does not already have. For a link
	 * with email=a&locale=x and a target that has locale, only email=a is added. A repeated key
	 * contributes its first value only.
	 */
	private static String withParams(Uri query, String url) {
		Set<String> queryParameterNames = new HashSet<String>(query.getQueryParameterNames());
		Uri uri = Uri.parse(url);
		queryParameterNames.removeAll(uri.getQueryParameterNames());
		Uri.Builder builder = uri.buildUpon();
		for (String param : queryParameterNames)
			builder.appendQueryParameter(param, query.getQueryParameter(param));
		return builder.build().toString();
	}
}
