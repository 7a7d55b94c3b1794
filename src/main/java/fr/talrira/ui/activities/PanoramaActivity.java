/*
 * Shows a panorama URL full screen inside a generated HTML page that holds a single iframe,
 * rendered by an HTML5WebView. The URL and name come from the launching intent's URL and NAME
 * extras, or else from the saved instance state. The activity closes at once when no URL is found.
 * onSaveInstanceState writes both values under the lower-case keys that onCreate reads back.
 */
package fr.talrira.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import fr.talrira.ui.widgets.HTML5WebView;

public class PanoramaActivity extends AbstractActivity {

    private String mName = null;
    private String mUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Intent extras take precedence and are used only when both URL and NAME are present;
        // saved state is used only when they are absent and there is saved state.
        if (null != intent && intent.hasExtra("URL") && intent.hasExtra("NAME")) {
            mName = intent.getStringExtra("NAME");
            mUrl = intent.getStringExtra("URL");
        } else if (null == savedInstanceState) {
            mName = null;
            mUrl = null;
        } else {
            mName = savedInstanceState.getString("name");
            mUrl = savedInstanceState.getString("url");
        }

        // A null URL from any source leaves nothing to display, so the activity finishes, and
        // return stops it from building the page.
        if (null == mUrl) {
            finish();
            return;
        }

        StringBuilder html = new StringBuilder();

        html.append("<!doctype html>");
        html.append("<html>");
        html.append("<head>");
        html.append("<meta charset=\"UTF-8\">");
        // user-scalable=0 disables page zoom, and the style stretches the iframe to the full
        // viewport with no margin or border, so the panorama fills the screen.
        html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=0\">");
        html.append("<style>html,body{width:100%;height:100%;margin:0;padding:0}iframe{width:100vw;height:100vh;border:0}</style>");
        html.append("</head>");
        html.append("<body>");
        // The URL is HTML-encoded so a quote or ampersand cannot end the src attribute early; for
        // example & becomes &amp;.
        html.append("<iframe allowfullscreen=\"true\" src=\"").append(TextUtils.htmlEncode(mUrl)).append("\"></iframe>");
        html.append("</body>");
        html.append("</html>");

        // The web view is built in code and set as the whole content view with MATCH_PARENT in
        // both directions, so no layout resource is involved.
        HTML5WebView panoView = new HTML5WebView(this);
        panoView.loadHtmlContent(html.toString());

        setContentView(panoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("url", mUrl);
        savedInstanceState.putString("name", mName);
    }

}
