/*
 * Opens place sheets through MainActivityTest and checks the intents their buttons start, the
 * audio guide player, video thumbnail lookups, booking and companion app links. Audio tests first
 * call serveAudio, which registers the guide's duration and a create listener with
 * ShadowMediaPlayer, so every MediaPlayer built afterwards is collected in mPlayers for its state
 * and data source to be checked. Clicks are read back through the next intent Robolectric recorded
 * as started. Asynchronous work is waited for with MainActivityTest.pump or by idling the main
 * looper.
 */
package fr.talrira.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fr.talrira.AppTestRunner;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.video.Thumbnails;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.MainFragment;
import fr.talrira.ui.io.Audio;
import fr.talrira.ui.views.SheetView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A place's sheet: its social links, audio guides, videos, online booking and companion app,
 * against the local server (stubs/server). Robolectric's media player stands for the device's. In
 * this package for the helpers of MainActivityTest.
 */
@RunWith(AppTestRunner.class)
public class SheetMediaTest {

    /**
     * Guide served by the local media host; serveAudio reads its header and tests compare the
     * player's source with it.
     */
    private static final String AUDIO = "http://media.tourguide.example/audio/visite-cathedrale.wav";
    /**
     * Package name of the companion app, installed or not through the shadow package manager.
     */
    private static final String COMPANION = "example.companion.museums";

    private MainActivity mActivity;
    /**
     * Filled by the create listener in serveAudio, in creation order; stays empty in tests that
     * never call it.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();

    /**
     * MainActivityTest.open returns an activity already showing fullId, so the main fragment's
     * view is the sheet.
     */
    private SheetView open(String fullId) throws Exception {
        mActivity = MainActivityTest.open(fullId);
        return (SheetView) mActivity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG).getView();
    }

    /**
     * Idles so the click's dialog commit runs; returns null when no dialog with this tag was
     * opened.
     */
    private DialogFragment socialLinks() {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG)
                .getChildFragmentManager().findFragmentByTag("SOCIAL_LINKS_DIALOG");
    }

    private static boolean hasThumbnail(ViewGroup videos, int row) {
        // A thumbnail that came is cropped to its box; the loading picture is centred.
        ImageView thumbnail = (ImageView) videos.getChildAt(row).findViewById(R.id.sheet_video_thumbnail);
        return thumbnail.getDrawable() instanceof BitmapDrawable && thumbnail.getScaleType() == ImageView.ScaleType.CENTER_CROP;
    }

    /**
     * Returns the intent the click started, or null if none; each call consumes one recorded
     * intent.
     */
    private Intent click(View view) {
        view.performClick();
        return shadowOf(mActivity).getNextStartedActivity();
    }

    /** The device plays what the media host serves: its length is read from the WAV header. */
    private void serveAudio(String url) throws Exception {
        // 44 bytes is the canonical PCM WAV header, with the byte rate at offset 28 and the data
        // size at offset 40.
        byte[] wav = new byte[44];
        try (InputStream in = new URL(url).openStream()) {
            new DataInputStream(in).readFully(wav);
        }
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Milliseconds are data bytes times 1000 over bytes per second, computed in long so large
        // files do not overflow int; for example 176400 bytes at 88200 bytes per second give 2000
        // ms.
        int duration = (int) (header.getInt(40) * 1000L / header.getInt(28));
        // Lets the shadow player open this source and play it for the computed duration on
        // Robolectric's clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 0));
        // The listener is static shadow state, so every player built from here on lands in
        // mPlayers.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    /**
     * Minimal video with only an origin and an id; the name repeats the id and the URL is null, so
     * a lookup has only origin and id to work from.
     */
    private static Sheet.Video video(final Sheet.Video.Origin origin, final String id) {
        return new Sheet.Video() {
            @Override
            public Origin getOrigin() {
                return origin;
            }

            @Override
            public String getOriginId() {
                return id;
            }

            @Override
            public String getName() {
                return id;
            }

            @Override
            public String getUrl() {
                return null;
            }
        };
    }

    // Social links

    @Test
    public void moreInfoListsTheSocialLinksWhichOpenTheirPages() throws Exception {
        SheetView sheet = open("eureetloir:/allsheets/detail/1");
        // Sheet 1 has social links, so the website action opens the links dialog instead of a
        // browser.
        sheet.findViewById(R.id.top_banner).findViewById(R.id.sheet_action_website).performClick();
        Intent intent = click(socialLinks().getDialog().findViewById(R.id.facebook));
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://www.facebook.com/cathedrale.valbourg.example"), intent.getData());
    }

    @Test
    public void moreInfoShowsOnlyTheLinksTheSheetHas() throws Exception {
        SheetView sheet = open("eureetloir:/allsheets/detail/1");
        // The footer carries the same action as the top banner and opens the same dialog.
        sheet.findViewById(R.id.footer).findViewById(R.id.sheet_action_website).performClick();
        DialogFragment links = socialLinks();
        // The ok button's root view is the dialog's window, where all the link rows are found.
        View dialog = links.getDialog().findViewById(R.id.ok).getRootView();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.website).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.instagram).getVisibility());
        for (int absent : new int[] {R.id.twitter, R.id.google_plus, R.id.pinterest, R.id.trip_advisor}) {
            assertEquals(View.GONE, dialog.findViewById(absent).getVisibility());
        }
        assertEquals(Uri.parse("http://media.tourguide.example/web/cathedrale.html"),
                click(dialog.findViewById(R.id.website)).getData());
        dialog.findViewById(R.id.ok).performClick();
        // Dismissal commits on the main looper, so idle before checking that the fragment is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(links.isAdded());
    }

    // Audio guides

    @Test
    public void audioRowStreamsTheGuideWithItsProgress() throws Exception {
        // Must run before the sheet opens, so the player created for the tap is recorded and knows
        // its duration.
        serveAudio(AUDIO);
        SheetView sheet = open("eureetloir:/allsheets/detail/1");
        final View row = ((ViewGroup) sheet.findViewById(R.id.sheet_audios)).getChildAt(0);
        final ImageView bar = (ImageView) row.findViewById(R.id.audio_description_bar);
        row.findViewById(R.id.audio_description_button).performClick();
        // Playback starts asynchronously; the bar's drawable becomes visible once progress shows.
        MainActivityTest.pump(() -> Audio.INSTANCE.isPlayingUrl(AUDIO) && bar.getDrawable().isVisible());
        assertTrue(row.findViewById(R.id.audio_description_button).isSelected());
        // The first player created streams the guide's URL.
        assertEquals(DataSource.toDataSource(AUDIO), shadowOf(mPlayers.get(0)).getDataSource());
        assertEquals(2, Audio.INSTANCE.getDuration());
        // The guide plays to its end on the device's clock.
        // The player is released after the guide's end is published.
        MainActivityTest.pump(() -> shadowOf(mPlayers.get(0)).getState() == ShadowMediaPlayer.State.END);
        // After release the guide no longer counts as playing.
        assertFalse(Audio.INSTANCE.isPlayingUrl(AUDIO));
    }

    @Test
    public void secondTapStopsTheGuideAndABusyPlayerRefusesAnother() throws Exception {
        serveAudio(AUDIO);
        SheetView sheet = open("eureetloir:/allsheets/detail/1");
        final View row = ((ViewGroup) sheet.findViewById(R.id.sheet_audios)).getChildAt(0);
        final View button = row.findViewById(R.id.audio_description_button);
        final ImageView bar = (ImageView) row.findViewById(R.id.audio_description_bar);
        button.performClick();
        MainActivityTest.pump(() -> Audio.INSTANCE.isPlayingUrl(AUDIO));
        // While one guide plays, starting another is refused with false.
        assertFalse(Audio.INSTANCE.startPlaying("http://media.tourguide.example/audio/autre.wav"));
        // A second tap on the same button stops the guide and resets its button and progress bar
        // at once.
        button.performClick();
        assertFalse(button.isSelected());
        assertFalse(bar.getDrawable().isVisible());
        MainActivityTest.pump(() -> !Audio.INSTANCE.isPlayingUrl(AUDIO));
        // The refused start built no player, so only one exists.
        assertEquals(1, mPlayers.size());
    }

    /** A guide the player cannot open, as on a network failure, does not keep the player busy. */
    @Test
    public void aGuideThatCannotBeOpenedLeavesThePlayerFree() throws Exception {
        final String unreachable = "http://media.tourguide.example/audio/introuvable.wav";
        // The shadow throws this IOException when a player is given that source, as a failed
        // network open would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreachable), new IOException("unreachable"));
        serveAudio(AUDIO);
        // The request is accepted even though opening fails later.
        assertTrue(Audio.INSTANCE.startPlaying(unreachable));
        // Once the failed attempt is over, the next guide is taken and plays.
        final boolean[] started = {false};
        // Retries the start until accepted; once true, the flag short-circuits so startPlaying is
        // not called again, which would be refused while the guide plays.
        MainActivityTest.pump(() -> started[0] || (started[0] = Audio.INSTANCE.startPlaying(AUDIO)));
        MainActivityTest.pump(() -> Audio.INSTANCE.isPlayingUrl(AUDIO));
        // stopPlaying ends the guide, and the pump below waits until it no longer counts as
        // playing.
        Audio.INSTANCE.stopPlaying();
        MainActivityTest.pump(() -> !Audio.INSTANCE.isPlayingUrl(AUDIO));
    }

    // Videos

    @Test
    public void videoRowOpensTheVideoAndShowsItsThumbnail() throws Exception {
        SheetView sheet = open("eureetloir:/allsheets/detail/1");
        final ViewGroup videos = (ViewGroup) sheet.findViewById(R.id.sheet_videos);
        // Sheet 1 has two videos, one row each.
        assertEquals(2, videos.getChildCount());
        // The first row opens the video's watch page through a view intent.
        Intent intent = click(videos.getChildAt(0));
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=vbgCath01"), intent.getData());
        // YouTube's thumbnail comes from its id, Vimeo's from its API, both through the resize proxy.
        MainActivityTest.pump(() -> hasThumbnail(videos, 0) && hasThumbnail(videos, 1));
    }

    @Test
    public void thumbnailsComeFromEachSourceById() throws Exception {
        // An activity is started first so the app the lookups run in is set up; the activity
        // itself is not used.
        MainActivityTest.start(null);
        final List<String> urls = new ArrayList<>();
        Thumbnails.loadThumbnail(video(Sheet.Video.Origin.YOUTUBE, "yt1"), urls::add);
        // This URL is built from the id alone, so it is read without waiting.
        assertEquals("http://img.youtube.com/vi/yt1/0.jpg", urls.get(0));
        // Two lookups at once: each provider answers its own, once.
        final List<String> vimeo = new ArrayList<>();
        final List<String> dailymotion = new ArrayList<>();
        Thumbnails.loadThumbnail(video(Sheet.Video.Origin.VIMEO, "42"), vimeo::add);
        Thumbnails.loadThumbnail(video(Sheet.Video.Origin.DAILYMOTION, "x7abc"), dailymotion::add);
        // The other two answers arrive asynchronously; pump until two have come in total.
        MainActivityTest.pump(() -> vimeo.size() + dailymotion.size() >= 2);
        // Without a known source there is nothing to ask.
        Thumbnails.loadThumbnail(video(null, "none"), urls::add);
        // A second of idle time lets any late or duplicate answer, or one for the null origin,
        // arrive before the counts are checked.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(Collections.singletonList("http://media.tourguide.example/img/video-vimeo-42.jpg"), vimeo);
        assertEquals(Collections.singletonList("http://media.tourguide.example/img/video-dailymotion-x7abc.jpg"), dailymotion);
        // Only the first URL, so the null origin added nothing.
        assertEquals(1, urls.size());
    }

    // Online booking

    @Test
    public void bookNowOpensTheReservationPage() throws Exception {
        // Sheet 22 offers booking, so its block shows.
        SheetView sheet = open("eureetloir:/allsheets/detail/22");
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.sheet_booking).getVisibility());
        // The guide's side menu has booking_needs_account false: the page opens in the browser.
        Intent intent = click(sheet.findViewById(R.id.sheet_book_now));
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://media.tourguide.example/web/reservation.html"), intent.getData());
        // Sheet 50 has no booking, so the block is gone.
        assertEquals(View.GONE, open("eureetloir:/allsheets/detail/50").findViewById(R.id.sheet_booking).getVisibility());
    }

    // Companion app

    @Test
    public void appLinkOpensTheSheetInTheInstalledCompanionApp() throws Exception {
        PackageInfo companion = new PackageInfo();
        companion.packageName = COMPANION;
        // With the package installed, the sheet's app link opens the companion app directly.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(companion);
        SheetView sheet = open("eureetloir:/allsheets/detail/1");
        Intent intent = click(sheet.findViewById(R.id.appLink));
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The sheet id is carried in the companion app's own scheme.
        assertEquals(Uri.parse("companion-museums://sheet/1"), intent.getData());
    }

    @Test
    public void appLinkOffersTheStorePageWithoutTheAppAndOnlyOnLinkedSheets() throws Exception {
        SheetView sheet = open("eureetloir:/allsheets/detail/1");
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.appLink).getVisibility());
        Intent intent = click(sheet.findViewById(R.id.appLink));
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Without the package the link opens the companion app's store page.
        assertEquals(Uri.parse("market://details?id=" + COMPANION), intent.getData());
        // Sheets with no companion link hide the button.
        assertEquals(View.GONE, open("eureetloir:/allsheets/detail/50").findViewById(R.id.appLink).getVisibility());
    }
}
