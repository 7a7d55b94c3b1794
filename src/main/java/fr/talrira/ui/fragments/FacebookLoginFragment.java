/*
 * Shows a Facebook login page in a size-capped dialog and reports how it ended as one event on
 * Events.MAIN, carrying the request id from the fragment arguments. The inner web view clears
 * cookies, shows a spinner until a page finishes, and watches redirects: the ok or ko redirect
 * sets mSuccess and dismisses the dialog. onDestroyView records whether the activity is being
 * recreated, and onDismiss uses that flag to skip posting.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;

import fr.talrira.core.Events;
import fr.talrira.core.json.requests.Facebook;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.HTML5WebView;

public class FacebookLoginFragment extends DialogFragment {
	public static final String TAG = "FACEBOOK_LOGIN_DIALOG";
	
	/**
	 * Set by the web view's redirect handling just before it calls dismiss, and read in onDismiss;
	 * it stays false when back or a touch outside closes the dialog.
	 */
	private boolean mSuccess = false;
	private int mRequestId;
	/**
	 * Written in onDestroyView before calling super, so the value is ready when dismissal during
	 * teardown reaches onDismiss.
	 */
	private boolean mChangingConfigurations = false;
	
	public FacebookLoginFragment() {
		super();
		setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Login);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Throws if the fragment was created without arguments; a Bundle without the key gives 0.
		mRequestId = getArguments().getInt("REQUEST_ID");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Context context = inflater.getContext();
		
		// The web view is built with an Activity, so a ContextWrapper is unwrapped one level and
		// any other context aborts view creation.
		Activity activity;
		if (context instanceof Activity) {
			activity = (Activity)context;
		} else if (context instanceof ContextWrapper) {
			activity = (Activity)((ContextWrapper)context).getBaseContext();
		} else {
			throw new RuntimeException("Could not get activity context.");
		}
		
		// The frame caps the dialog size, and the web view added to it fills that capped area.
		FrameLayoutLoginFacebook layout = new FrameLayoutLoginFacebook(context);
		layout.addView(new FacebookHTML5WebView(activity));
		return layout;
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// A touch outside dismisses with mSuccess still false, so onDismiss posts the cancel
		// event.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		return dialog;
	}
	
	@Override
	public void onDestroyView() {
		Activity activity = getActivity();
		mChangingConfigurations = activity != null && activity.isChangingConfigurations();
		super.onDestroyView();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		
		super.onDismiss(dialog);
		
		// The dialog is recreated after a configuration change, so that dismissal posts nothing.
		if (mChangingConfigurations) {
			return;
		}
		
		// Runs on every other dismissal, so exactly one event is posted. It is connected only when
		// the ok redirect was seen, and cancel for the ko redirect, back or a touch outside.
		if (mSuccess) {
			Events.MAIN.post(new Facebook.ConnectedEvent(mRequestId));
		} else {
			Events.MAIN.post(new Facebook.CancelEvent(mRequestId));
		}
		
	}
	
	private static class FrameLayoutLoginFacebook extends FrameLayout {
		
		public FrameLayoutLoginFacebook(Context context) {
			super(context);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			Resources res = getResources();
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			int maxWidth = res.getDimensionPixelSize(R.dimen.webview_dialog_width);
			int maxHeight = res.getDimensionPixelSize(R.dimen.webview_dialog_height);
			// Each side is clamped to its dimension resource and then forced EXACTLY, so children
			// get the full clamped size; for example, a 1080-pixel width spec with a 600-pixel
			// maximum measures 600 wide.
			width = Math.min(maxWidth, width);
			height = Math.min(maxHeight, height);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
	}
	
	/**
	 * Kept non-static so the redirect handling can set mSuccess and dismiss the enclosing
	 * fragment.
	 */
	private class FacebookHTML5WebView extends HTML5WebView {
		
		public FacebookHTML5WebView(Context context) {
			super(context);
			Resources res = getResources();
			CookieSyncManager.createInstance(FacebookLoginFragment.this.getActivity());
			// Each new login view starts with an empty cookie store, so cookies from an earlier
			// session are not sent.
			CookieManager.getInstance().removeAllCookie(); 
			ImageView spinner = new ImageView(context);
			spinner.setScaleType(ImageView.ScaleType.FIT_CENTER);
			Drawable drawable = res.getDrawable(R.drawable.ic_loading_large_anim);
			try {
				// When the drawable's class offers setFramesDuration(int), reflection sets 60 ms
				// per frame.
				drawable.getClass().getDeclaredMethod("setFramesDuration", int.class).invoke(drawable, 60);
			} catch (Exception e) {
				// drawable without setFramesDuration: keep its own frame timing
			}
			spinner.setImageDrawable(drawable);
			// The id lets onPageFinished find this spinner and remove it.
			spinner.setId(R.id.webview_spinner);
			int spinnerSize = res.getDimensionPixelSize(R.dimen.webview_spinner_size);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(spinnerSize, spinnerSize, Gravity.CENTER);
			addView(spinner, lp);
			// Passing true for restart starts the animation from its first frame.
			drawable.setVisible(true, true);
			// Exposes an object to page script under the name jsi; its ready() only logs.
			addJavascriptInterface(new Object() {
				@JavascriptInterface
				public void ready() {
					Log.i(TAG, "ready");
				}
			}, "jsi");
			// Loading starts in the constructor, so the page begins as soon as onCreateView builds
			// the view.
			loadUrl(Facebook.VIA_FLUX.getLoginUri());
		}
		
		@Override
		protected boolean shouldOverrideUrlLoading(String url) {
			// Both redirect targets are consumed by returning true, so neither page loads; each
			// records the outcome and then dismisses, and the dismissal drives onDismiss.
			if (url.startsWith("http://www.city-guide.example/ok")) {
				mSuccess = true;
				FacebookLoginFragment.this.dismiss();
				return true;
			} else if (url.startsWith("http://www.city-guide.example/ko")) {
				mSuccess = false;
				FacebookLoginFragment.this.dismiss();
				return true;
			} else {
				// Any other URL goes through the HTML5WebView handling.
				return super.shouldOverrideUrlLoading(url);
			}
		}
		
		@Override
		protected void onPageFinished(String url) {
			// Runs for every finished page; after the first removal findViewById returns null,
			// hence the null check.
			View spinner = FacebookHTML5WebView.this.findViewById(R.id.webview_spinner);
			if (spinner != null) FacebookHTML5WebView.this.removeView(spinner);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			Resources res = getResources();
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// Keeps the parent's sizes but makes them EXACTLY, so the web view fills the capped
			// frame instead of sizing to its content.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
	}
	
}
