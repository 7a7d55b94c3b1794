/*
 * Opens place sheets through MainActivityTest and checks the title and the intent each simple
 * action starts, by clicking its button and reading the intent Robolectric recorded. The click
 * helper takes a banner id because the same action ids appear in both the top banner and the
 * footer.
 */
package fr.talrira.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import fr.talrira.AppTestRunner;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.MainFragment;
import fr.talrira.ui.views.SheetView;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A place's sheet and its simplest actions (call, e-mail, website and social links; directions;
 * share), against the local server (stubs/server). In this package for the helpers of
 * MainActivityTest.
 */
@RunWith(AppTestRunner.class)
public class SheetViewTest {

    private MainActivity mActivity;

    private SheetView open(String fullId) throws Exception {
        mActivity = MainActivityTest.open(fullId);
        return (SheetView) mActivity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG).getView();
    }

    /**
     * Scopes the action lookup to one banner, then returns the recorded intent, or null if the
     * click started none.
     */
    private Intent click(SheetView sheet, int banner, int action) {
        sheet.findViewById(banner).findViewById(action).performClick();
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void linkOpensTheSheetWithItsName() throws Exception {
        SheetView sheet = open("eureetloir:/allsheets/detail/1");
        assertTrue(sheet.isShown());
        assertEquals("Cathédrale Saint-Aubin", ((TextView) sheet.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void homeLinkOpensTheSheet() throws Exception {
        mActivity = MainActivityTest.start(null);
        WebView block = (WebView) ((ViewGroup) mActivity.findViewById(R.id.blocks)).getChildAt(0);
        // Calls the page's WebViewClient as a tapped link would, with the ms-goto form of the
        // sheet path.
        shadowOf(block).getWebViewClient().shouldOverrideUrlLoading(block, "ms-goto:/allsheets/detail/1");
        // The ms-goto path maps to the sheet's full id under the guide's prefix.
        MainActivityTest.waitFor(mActivity, "eureetloir:/allsheets/detail/1");
        SheetView sheet = (SheetView) mActivity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG).getView();
        assertEquals("Cathédrale Saint-Aubin", ((TextView) sheet.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void callDialsThePhoneNumber() throws Exception {
        Intent intent = click(open("eureetloir:/allsheets/detail/1"), R.id.top_banner, R.id.sheet_action_phonecall);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Calling uses ACTION_VIEW on a tel URI, not ACTION_DIAL or ACTION_CALL.
        assertEquals(Uri.fromParts("tel", "+33 2 37 00 00 01", null), intent.getData());
    }

    @Test
    public void emailWritesToTheAddress() throws Exception {
        Intent intent = click(open("eureetloir:/allsheets/detail/1"), R.id.footer, R.id.sheet_action_email);
        // SENDTO with a mailto URI whose specific part is the bare address.
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto", intent.getData().getScheme());
        assertEquals("cathedrale@valbourg-tourisme.example", intent.getData().getSchemeSpecificPart());
    }

    @Test
    public void websiteOpensTheBrowserWhenThereIsNoSocialLink() throws Exception {
        // Sheet 50 has a website but no social link, so the button goes straight to the browser.
        SheetView sheet = open("eureetloir:/allsheets/detail/50");
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.sheet_action_website).getVisibility());
        Intent intent = click(sheet, R.id.top_banner, R.id.sheet_action_website);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // startsWith accepts both http and https.
        assertTrue(intent.getData().getScheme().startsWith("http"));
    }

    @Test
    public void directionsGoToThePlace() throws Exception {
        Intent intent = click(open("eureetloir:/allsheets/detail/1"), R.id.top_banner, R.id.sheet_action_navigation);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("maps.google.com", intent.getData().getAuthority());
        // daddr holds the place's latitude and longitude, joined by a comma.
        assertEquals("48.4472,1.4871", intent.getData().getQueryParameter("daddr"));
    }

    @Test
    public void shareSendsTheNameAndTheLink() throws Exception {
        SheetView sheet = open("eureetloir:/allsheets/detail/1");
        sheet.findViewById(R.id.sheet_share).performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // The subject is the sheet's name.
        assertEquals("Cathédrale Saint-Aubin", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The diffusion domain of the side menu plus "/allsheets/" plus the sheet's id.
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).contains("/allsheets/"));
    }
}
