/*
 * Wraps a WebView in a frame layout that also holds a hidden container where full-screen custom
 * views, such as HTML5 video, are shown in its place. The inner chrome client swaps visibility
 * between the WebView and that container, shows a loading animation for video, and asks the user
 * before sharing location. Both inner clients pass title, progress, page-finished, URL-loading and
 * request-interception events to protected hooks that subclasses override. By default, a link that
 * maps to an Intent starts an activity, and a link that maps to an item overview is posted as an
 * event rather than loaded.
 */
package fr.talrira.ui.widgets;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import fr.talrira.core.Events;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Web;
import fr.talrira.ui.R;

/**
 * Both children fill the layout: the custom-view container comes first and the WebView sits above
 * it, so only one of them is visible at a time.
 */
public class HTML5WebView extends AttachDetachFrameLayout
{
    private final FrameLayout mCustomViewContainer;
    protected final WebView mWebView;

    /**
     * Keeps at most one custom view, and its callback, between a show and the matching hide.
     */
    private class HTML5WebChromeClient extends WebChromeClient
    {
        private View mCustomView = null;
        private WebChromeClient.CustomViewCallback mCustomViewCallback = null;

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
        {
            // The WebView is hidden first, so it is also gone while a second request is being
            // refused.
            mWebView.setVisibility(View.GONE);

            // A second custom view while one is already shown is refused by reporting it hidden
            // straight away.
            if(mCustomView != null)
            {
                callback.onCustomViewHidden();
                return;
            }

            mCustomView = view;
            mCustomViewCallback = callback;
            // -1 by -1 is MATCH_PARENT for both sides, so the custom view fills the container.
            mCustomViewContainer.addView(view, -1, -1);
            mCustomViewContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideCustomView()
        {
            // A hide with nothing shown is ignored, so a repeated hide does not reach a null
            // callback.
            if(mCustomView == null)
                return;

            mCustomViewContainer.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;

            mWebView.setVisibility(View.VISIBLE);
        }

        @Override
        public View getVideoLoadingProgressView()
        {
            final Context context = HTML5WebView.this.getContext();
            // Loads the loading animation resource and tries, through reflection, to set its frame
            // duration to 60; when the drawable has no such method the failure is ignored and its
            // own timing is kept.
            final Drawable loadingDrawable = context.getResources().getDrawable(R.drawable.ic_loading_anim);
            try
            {
                loadingDrawable.getClass().getDeclaredMethod("setFramesDuration", int.class).invoke(loadingDrawable, 60);
            }
            catch(final Exception ignored)
            {
            }
            // The view starts the drawable when it is attached and stops it when it is detached,
            // so the animation only runs while it is on screen.
            final ImageView loadingLogo = new AttachDetachImageView(context)
            {
                @Override
                protected void onAttached()
                {
                    loadingDrawable.setCallback(this);
                    loadingDrawable.setVisible(true, true);
                }

                @Override
                protected void onDetached()
                {
                    loadingDrawable.setVisible(false, false);
                    loadingDrawable.setCallback(null);
                }
            };
            loadingLogo.setBackgroundResource(R.drawable.ic_loading_anim);
            return loadingLogo;
        }

        @Override
        public void onReceivedTitle(WebView view, String title)
        {
            super.onReceivedTitle(view, title);
            // Null titles are dropped, so the hook only ever receives a non-null string.
            if(title != null)
                onTitleChanged(title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            super.onProgressChanged(view, newProgress);
            // Scales WebView progress from 0 to 100 down to 0 to 1; for example 45 becomes 0.45f.
            HTML5WebView.this.onProgressChanged(newProgress / 100f);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // Asks with a dialog titled by the origin. OK grants and Cancel or dismissing denies;
            // the final false means the answer is not remembered, so the site will be asked again.
            new AlertDialog.Builder(HTML5WebView.this.getContext())
                    .setTitle(origin)
                    .setMessage("Share your location with this site?")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .show();
        }
    }

    private class HTML5WebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return HTML5WebView.this.shouldOverrideUrlLoading(url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            // A null result from the hook falls back to the default handling, so the WebView loads
            // the resource itself.
            final WebResourceResponse response = HTML5WebView.this.shouldInterceptRequest(url);
            if(response == null)
                return super.shouldInterceptRequest(view, url);
            return response;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            HTML5WebView.this.onPageFinished(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // When the file is missing or the host cannot be resolved, the page is replaced by
            // empty HTML instead of the WebView's error page.
            if(errorCode == WebViewClient.ERROR_FILE_NOT_FOUND || errorCode == WebViewClient.ERROR_HOST_LOOKUP)
                loadHtmlContent("");
        }
    }

    public HTML5WebView(final Context context)
    {
        this(context, null);
    }

    public HTML5WebView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        mCustomViewContainer = new FrameLayout(context);
        mCustomViewContainer.setVisibility(View.GONE);
        // Added before the WebView, so the WebView draws on top of the hidden container.
        addView(mCustomViewContainer, -1, -1);
        mWebView = new WebView(context);
        addView(mWebView, -1, -1);

        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setGeolocationEnabled(true);
        context.getFilesDir();
        // Geolocation permissions are stored in the parent of the app's files directory.
        webSettings.setGeolocationDatabasePath(context.getFilesDir().getParentFile().getAbsolutePath());
        webSettings.setDomStorageEnabled(true);
        mWebView.setWebChromeClient(new HTML5WebChromeClient());
        mWebView.setWebViewClient(new HTML5WebViewClient());

    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // The Back key going down moves back in history when there is history, and the
        // event is consumed.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            final WebView webView = mWebView;
            if(webView != null && webView.canGoBack())
            {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void disableZoom()
    {
        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
    }

    public void loadUrl(final String url)
    {
        mWebView.loadUrl(url);
    }

    /**
     * Below KitKat the script runs as a javascript: URL; from KitKat on it goes through
     * evaluateJavascript, and its result is discarded because no callback is given.
     */
    public void loadJavascript(final String javascript)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            loadUrl("javascript:" + javascript);
        else
            mWebView.evaluateJavascript(javascript, null);
    }

    protected void hideContent()
    {
        // INVISIBLE rather than GONE, so the WebView keeps its layout space while hidden.
        mWebView.setVisibility(View.INVISIBLE);
    }

    protected void showContent()
    {
        mWebView.setVisibility(View.VISIBLE);
    }

    public void loadHtmlContent(final String htmlContent)
    {
        // Content is passed as UTF-8 HTML; an empty string gives a blank page.
        mWebView.loadData(htmlContent, "text/html; charset='UTF-8'", "UTF-8");
    }

    /**
     * An Intent for the URL is tried first; if no activity can handle it, the call goes on to the
     * overview check. A URL that maps to an overview is posted on the data event bus and not
     * loaded. Returning false lets the WebView load the URL itself.
     */
    protected boolean shouldOverrideUrlLoading(final String url)
    {
        final Intent intent = Web.Utils.getIntent(url);
        if(intent != null)
            try
            {
                getContext().startActivity(intent);
                return true;
            }
            catch(final ActivityNotFoundException ignored)
            {
            }
        final Item.Overview overview = Web.Utils.getOverview(url);
        if(overview != null)
        {
            Events.DATA.post(new Item.OverviewEvent(overview, null));
            return true;
        }
        return false;
    }

    /**
     * Returning null here makes the client use the default loading; subclasses return a response
     * to serve a request themselves.
     */
    protected WebResourceResponse shouldInterceptRequest(final String url)
    {
        return null;
    }

    protected void onPageFinished(final String url)
    {

    }

    protected void onProgressChanged(final float progress)
    {

    }

    protected void onTitleChanged(final String title)
    {

    }

    protected void addJavascriptInterface(Object object, String name)
    {
        mWebView.addJavascriptInterface(object, name);
    }
}
