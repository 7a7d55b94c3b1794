/*
 * Robolectric tests for a place's compass, its photo gallery and picture submission. Most tests
 * open a sheet through MainActivityTest helpers, tap a view and check the intent that was started.
 * They then build the target activity from that intent with Robolectric and drive it. Permissions
 * granted through the application's shadow decide which activity a tap starts. open stores the
 * main activity in mActivity, which tapMap and tapSubmitPage read, so it must run before them.
 */
package fr.talrira.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.AppTestRunner;
import fr.talrira.core.CameraPermissionActivity;
import fr.talrira.core.Locations;
import fr.talrira.core.StoragePermissionActivity;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.types.Sheet;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.MainFragment;
import fr.talrira.ui.fragments.SubmitPictureFragment;
import fr.talrira.ui.views.SheetView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * A place's compass, its photos and submitting a picture, against the local server (stubs/server).
 * In this package for the helpers of MainActivityTest.
 */
@RunWith(AppTestRunner.class)
public class PicturesTest {

    /**
     * Full ids of two sheets the tests open and submit to.
     */
    private static final String CATHEDRAL = "eureetloir:/allsheets/detail/1";
    private static final String MUSEUM = "eureetloir:/allsheets/detail/3";

    /**
     * The device's media store as far as the camera path asks it: the system scans the file
     * handed to the camera app, and the scan keeps its file Uri.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Answers every call with a Bundle holding a file Uri of the path given as arg; the method
         * name and extras are ignored. The other overrides answer nothing.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Uri.fromFile gives a file: Uri of arg taken as a path; a null arg throws from the
            // File constructor.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * Returning true reports the provider as loaded.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Set by open and read by the tap helpers to get the intents this activity started.
     */
    private MainActivity mActivity;

    /**
     * The main fragment's root view is expected to be a SheetView; the cast fails if another
     * screen is shown.
     */
    private SheetView open(String fullId) throws Exception {
        mActivity = MainActivityTest.open(fullId);
        return (SheetView) mActivity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG).getView();
    }

    /**
     * Clicks the first child of the footer's map container and returns the next intent started, or
     * null if none was.
     */
    private Intent tapMap(SheetView sheet) {
        ((ViewGroup) sheet.findViewById(R.id.footer).findViewById(R.id.sheet_map_container)).getChildAt(0).performClick();
        return shadowOf(mActivity).getNextStartedActivity();
    }

    /** Taps the last page of the sheet's photo pager (the submit page). */
    private Intent tapSubmitPage(SheetView sheet) {
        ViewPager pager = (ViewPager) sheet.findViewById(R.id.photo_pager);
        // The submit page is the last one, count minus one; without smooth scrolling it becomes
        // current at once, before the click.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        pager.performClick();
        return shadowOf(mActivity).getNextStartedActivity();
    }

    /**
     * Grants apply to the whole application for the rest of the test, so later taps see them.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static File jpeg(String name) throws Exception {
        // A blank 64x48 RGB image written as JPEG to the cache directory; an existing file of that
        // name is overwritten.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /**
     * The cast assumes the activity is a SubmitPictureActivity.
     */
    private static SubmitPictureFragment dialog(Activity activity) {
        return (SubmitPictureFragment) ((SubmitPictureActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(SubmitPictureFragment.TAG);
    }

    /** Taps "gallery" and hands the picture back as the picker would. */
    private static void pickFromGallery(Activity activity, File picture) {
        dialog(activity).getView().findViewById(R.id.picture_from_gallery).performClick();
        // The gallery tap must start a GET_CONTENT request for a result; the same request is then
        // answered with RESULT_OK and the file's Uri as data.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    private static void submit(Activity activity, String author) {
        View view = dialog(activity).getView();
        ((TextView) view.findViewById(R.id.picture_author)).setText(author);
        // Clicks OK with whatever author was set, then idles so the click's queued work runs
        // before the caller asserts.
        view.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForToast(final int resource) throws Exception {
        final String text = RuntimeEnvironment.getApplication().getString(resource);
        // Waits until the latest toast shows the resource's text; an earlier toast with the same
        // text would satisfy it too.
        MainActivityTest.pump(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    // -------------------------------------------------------------------------- compass

    @Test
    public void sheetMapOpensTheCompassPointingToThePlace() throws Exception {
        // Both permissions are granted before the tap, so it opens the compass rather than a
        // permission screen, unlike compassAsksForTheCamera.
        grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // The location listener and a rotation-vector sensor are set up before the compass starts,
        // so it can find a position and a heading.
        Locations.LISTENER.setup(RuntimeEnvironment.getApplication());
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);

        Intent intent = tapMap(open(CATHEDRAL));
        assertEquals(CompassActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Cathédrale Saint-Aubin", intent.getStringExtra("label"));

        // 800 m south of the cathedral, which is then due north.
        MainActivityTest.moveTo(48.4400, 1.4871);
        // Waits for a location no older than 60000 ms, the one set just above.
        MainActivityTest.pump(() -> Locations.LISTENER.getLocation(System.currentTimeMillis(), 60000) != null);
        CompassActivity compass = Robolectric.buildActivity(CompassActivity.class, intent).setup().get();
        TextureView texture = (TextureView) compass.findViewById(R.id.texture);
        TextureView.SurfaceTextureListener preview = texture.getSurfaceTextureListener();
        // Reporting a 640x480 surface as available starts the camera preview. The camera is read
        // from the listener's private mCamera field.
        preview.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(preview, "mCamera")).isPreviewing());

        // Facing east (azimuth 90): the place is out of view, to the left.
        float s = (float) Math.sin(-Math.PI / 4);
        float c = (float) Math.cos(-Math.PI / 4);
        // A rotation-vector quaternion about the vertical axis has values (0, 0, sin(θ/2),
        // cos(θ/2)). With θ = -π/2 the half-angle is -π/4, the turn the comment above reads as
        // azimuth 90.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[] {0, 0, s, c}).build());
        assertEquals(View.VISIBLE, compass.findViewById(R.id.left_arrow).getVisibility());
        assertEquals(View.GONE, compass.findViewById(R.id.right_arrow).getVisibility());
        assertEquals(View.GONE, compass.findViewById(R.id.title).getVisibility());
        // The graduations place a marker once drawn.
        View graduations = compass.findViewById(R.id.angle_graduations);
        // Draws once onto a bitmap of the view's size; createBitmap throws if either size is zero,
        // so the view must be laid out by setup.
        graduations.draw(new Canvas(Bitmap.createBitmap(graduations.getWidth(), graduations.getHeight(), Bitmap.Config.ARGB_8888)));

        // Facing north: the place's name and distance are shown, the arrows hidden.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[] {0, 0, 0, 1}).build());
        // The identity quaternion (0, 0, 0, 1) means no rotation, so the device faces north,
        // toward the place.
        TextView title = (TextView) compass.findViewById(R.id.title);
        assertEquals(View.VISIBLE, title.getVisibility());
        // The title is the label, a line break and the distance in metres, here 801 m.
        assertEquals("Cathédrale Saint-Aubin\n(801 m)", title.getText().toString());
        assertEquals(View.GONE, compass.findViewById(R.id.left_arrow).getVisibility());
    }

    @Test
    public void compassAsksForTheCameraAndNeedsAPlace() throws Exception {
        // Without the camera permission the map tap starts the permission screen, not the compass.
        Intent intent = tapMap(open(CATHEDRAL));
        assertEquals(CameraPermissionActivity.class.getName(), intent.getComponent().getClassName());

        Intent noPlace = new Intent(RuntimeEnvironment.getApplication(), CompassActivity.class).putExtra("label", "x");
        // An intent with a label but no place makes the compass finish at once.
        assertTrue(Robolectric.buildActivity(CompassActivity.class, noPlace).setup().get().isFinishing());
    }

    // --------------------------------------------------------------------------- photos

    @Test
    public void photoPagerOpensTheResizedPicturesThenOffersToSubmit() throws Exception {
        SheetView sheet = open(CATHEDRAL);
        // Tapping the pager opens the gallery with the sheet's picture URLs as the URLS extra.
        sheet.findViewById(R.id.photo_pager).performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(PicturesActivity.class.getName(), intent.getComponent().getClassName());
        String[] urls = intent.getStringArrayExtra("URLS");
        assertEquals("http://media.tourguide.example/img/cathedrale.jpg", urls[0]);

        final PicturesActivity pictures = Robolectric.buildActivity(PicturesActivity.class, intent).setup().get();
        final Fragment gallery = pictures.getSupportFragmentManager().findFragmentById(R.id.pictures_fragment);
        // The first child fragment is the first page; its first view is the zoomable image.
        final ViewGroup page = (ViewGroup) gallery.getChildFragmentManager().getFragments().get(0).getView();
        final ImageView zoom = (ImageView) page.getChildAt(0);
        MainActivityTest.pump(() -> zoom.getDrawable() instanceof BitmapDrawable);
        // The 800x600 original comes through the resize proxy, clipped to width + height of the screen.
        DisplayMetrics metrics = pictures.getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels + metrics.heightPixels, ((BitmapDrawable) zoom.getDrawable()).getBitmap().getWidth());

        ViewPager pager = (ViewPager) pictures.findViewById(R.id.photo_pager);
        // One extra page after the pictures; index urls.length is the submit page.
        assertEquals(urls.length + 1, pager.getAdapter().getCount());
        pager.setCurrentItem(urls.length, false);
        // The submit page's fragment and view are created only after the pager moves to it, so the
        // test waits for them.
        MainActivityTest.pump(() -> gallery.getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof PicturesActivity.SubmitFragment && f.getView() != null));
        for (Fragment f : gallery.getChildFragmentManager().getFragments()) {
            if (f instanceof PicturesActivity.SubmitFragment) {
                f.getView().performClick();
            }
        }
        Intent submit = shadowOf(pictures).getNextStartedActivity();
        assertEquals(SubmitPictureActivity.class.getName(), submit.getComponent().getClassName());
        // The submit screen receives the sheet's full id as FULLID.
        assertEquals(CATHEDRAL, submit.getStringExtra("FULLID"));
    }

    @Test
    public void picturesNeedAPictureOrAPlaceAndAFailedImageLeavesThePageEmpty() throws Exception {
        // Without extras the gallery finishes at once.
        assertTrue(Robolectric.buildActivity(PicturesActivity.class).setup().get().isFinishing());

        // A URL that does not lead to a decodable image.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicturesActivity.class)
                .putExtra("URLS", new String[] {"http://media.tourguide.example/img/missing.txt"});
        PicturesActivity pictures = Robolectric.buildActivity(PicturesActivity.class, intent).setup().get();
        Fragment gallery = pictures.getSupportFragmentManager().findFragmentById(R.id.pictures_fragment);
        final ImageView zoom = (ImageView) ((ViewGroup) gallery.getChildFragmentManager().getFragments().get(0).getView()).getChildAt(0);
        // The failed image leaves no drawable and a CENTER scale type.
        MainActivityTest.pump(() -> zoom.getDrawable() == null);
        assertEquals(ImageView.ScaleType.CENTER, zoom.getScaleType());
    }

    // ------------------------------------------------------------- submitting a picture

    @Test
    public void pictureFromTheGalleryReachesTheSheet() throws Exception {
        SheetView sheet = open(MUSEUM);
        // The picture count before submitting, to compare after the sheet is read again.
        int before = ((Sheet.Detailed) MainActivityTest.shown(mActivity)).getPictures().length;
        Intent intent = tapSubmitPage(sheet);
        assertEquals(SubmitPictureActivity.class.getName(), intent.getComponent().getClassName());

        SubmitPictureActivity host = Robolectric.buildActivity(SubmitPictureActivity.class, intent).setup().get();
        pickFromGallery(host, jpeg("museum.jpg"));
        submit(host, "Camille Martin");
        // A valid submission closes the screen at once; the sent toast comes later, once the
        // upload ends.
        assertTrue(host.isFinishing());
        waitForToast(R.string.picture_sent);

        // Sheets stay in memory for the life of the process: read it again as a new launch would.
        NetworkRequests.CACHED_IN_MEMORY.clearCache();
        open(MUSEUM);
        Sheet.Picture[] pictures = ((Sheet.Detailed) MainActivityTest.shown(mActivity)).getPictures();
        // Exactly one more picture, and the new one is last with the author that was entered.
        assertEquals(before + 1, pictures.length);
        assertEquals("Camille Martin", pictures[pictures.length - 1].getAuthor());
    }

    @Test
    public void authorNameIsRequiredThenKeptForTheNextPicture() throws Exception {
        MainActivityTest.start(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubmitPictureActivity.class)
                .putExtra("FULLID", MUSEUM).putExtra("REFERENCE", "Musée des Beaux-Arts");
        SubmitPictureActivity host = Robolectric.buildActivity(SubmitPictureActivity.class, intent).setup().get();
        pickFromGallery(host, jpeg("nameless.jpg"));
        // A blank author made of one space is refused: the screen stays open and no "sending"
        // toast appears.
        submit(host, " ");
        assertFalse(host.isFinishing());
        assertFalse(host.getString(R.string.sending).equals(ShadowToast.getTextOfLatestToast()));

        submit(host, "Léa Girard");
        assertTrue(host.isFinishing());
        // The accepted name is saved as USER_NAME and filled in on the next submit screen.
        assertEquals("Léa Girard", PreferenceManager.getDefaultSharedPreferences(host).getString("USER_NAME", null));
        SubmitPictureActivity next = Robolectric.buildActivity(SubmitPictureActivity.class, intent).setup().get();
        assertEquals("Léa Girard", ((TextView) dialog(next).getView().findViewById(R.id.picture_author)).getText().toString());
    }

    @Test
    public void cameraNeedsPermissionsAndAFailedSubmissionIsReported() throws Exception {
        // Registered under the media store authority before the camera flow, so the app's scan of
        // the captured file is answered.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        MainActivityTest.start(null);
        // Submitting to this id ends with the picture_not_sent toast.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubmitPictureActivity.class)
                .putExtra("FULLID", "eureetloir:/allsheets/detail/999999").putExtra("REFERENCE", "Gone");
        SubmitPictureActivity host = Robolectric.buildActivity(SubmitPictureActivity.class, intent).setup().get();
        View camera = dialog(host).getView().findViewById(R.id.picture_with_camera);
        // Taps are answered in order: first the storage permission screen, then once that is
        // granted the camera permission screen, and only with both the capture intent.
        camera.performClick();
        assertEquals(StoragePermissionActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        camera.performClick();
        assertEquals(CameraPermissionActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        grant(Manifest.permission.CAMERA);
        camera.performClick();

        // The camera app writes the picture where it was asked to.
        Intent capture = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The output path comes from the EXTRA_OUTPUT Uri; a JPEG is moved there as a camera app
        // would write it.
        File out = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(jpeg("shot.jpg").renameTo(out));
        // The result carries no data, so the picture is read from the output path given in the
        // request.
        shadowOf(host).receiveResult(capture, Activity.RESULT_OK, null);

        submit(host, "Camille Martin");
        waitForToast(R.string.picture_not_sent);
    }
}
