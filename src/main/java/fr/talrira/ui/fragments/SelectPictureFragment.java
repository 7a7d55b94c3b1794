/*
 * Lets the user take a photo with the camera app or pick a JPEG through a content picker, reads
 * the whole image into memory and hands it to the rest of the app. Tapping a source starts an
 * activity for result. onActivityResult then copies the file or content into mBytes through
 * ArrayOutputStream, sets a preview bitmap and moves the ViewFlipper to its next child. The OK
 * button posts the bytes with mRequestId on Events.MAIN and dismisses. mFilePath links a camera
 * launch to its result, so it is saved in onSaveInstanceState and read back in onCreateView, which
 * also takes the request id from saved state or, failing that, from the fragment arguments.
 */
package fr.talrira.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifThumbnailDirectory;

import fr.talrira.core.App;
import fr.talrira.core.CameraPermissionActivity;
import fr.talrira.core.Events;
import fr.talrira.core.StoragePermissionActivity;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.SelectPictureActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class SelectPictureFragment extends DialogFragment {

    public static final String TAG = "SELECT_PICTURE_DIALOG";
    /**
     * Request codes let onActivityResult tell the camera result from the gallery result; any other
     * code goes to the superclass.
     */
    private static final int CAMERA_REQUEST_CODE = 4343;
    private static final int GALLERY_REQUEST_CODE = 4344;
    /**
     * Gives camera file names of the form IMG_yyyyMMdd_HHmmss.jpg, so a second shot within the
     * same second gets the same name, createNewFile returns false and the camera is not started.
     */
    private static final DateFormat IMAGE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * Holds the full image bytes after a successful result; the OK button posts them only when
     * non-null and non-empty.
     */
    private byte[] mBytes = null;
    /**
     * Absolute path of the file handed to the camera app as its output; set just before the camera
     * starts and read when its result arrives.
     */
    private String mFilePath = null;
    /**
     * Identifies the caller in the posted SelectPictureEvent; onCreateView always overwrites this
     * initial value, using 730 when no REQUEST_ID is stored.
     */
    private int mRequestId = 130;

    public SelectPictureFragment() {

        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Picture);
    }

    /**
     * Both branches do nothing when the result is not RESULT_OK or the view is gone, and they log
     * any exception instead of throwing, so mBytes and the preview keep whatever an earlier result
     * left.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case CAMERA_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {

                    try {

                        // The camera may return a small Bitmap under the "data" extra; when the
                        // intent or its extras are missing, the preview is set to null while the
                        // full file is still read.
                        Bitmap bitmap = (data != null && data.getExtras() != null) ? (Bitmap) data.getExtras().get("data") : null;

                        View layout = getView();
                        if (layout != null) {

                            File file = new File(mFilePath);
                            // The output file's length is the initial capacity, so a full read
                            // normally fits without growing; a missing or empty file gives length
                            // 0, and the buffer then grows on the first write.
                            ArrayOutputStream dest = new ArrayOutputStream((int) file.length());
                            FileInputStream source = new FileInputStream(mFilePath);
                            try {

                                byte[] buffer = new byte[32 * 1024];

                                int len;
                                // read returns -1 only at end of stream, so the loop copies 32 KB
                                // chunks until then; a 0-byte read just loops again.
                                while ((len = source.read(buffer)) >= 0) {

                                    dest.write(buffer, 0, len);
                                }
                            } finally {

                                // Closing in finally releases the file even when a write throws
                                // "Not enough memory".
                                source.close();
                                dest.close();
                            }

                            // Trimmed to the bytes actually read, so mBytes.length equals the file
                            // size at read time.
                            mBytes = dest.getBytesAndRecycle();

                            ImageView imageView = (ImageView) layout.findViewById(R.id.picture_preview);
                            imageView.setImageBitmap(bitmap);
                            ((ViewFlipper) layout.findViewById(R.id.picture_flipper)).showNext();
                        }

                    } catch (Exception ex) {
                        Log.e("TALRIRA", "Failed to get image data", ex);
                    }
                }
                break;

            case GALLERY_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {

                    try {

                        View layout = getView();
                        if (layout != null) {

                            ContentResolver cr = getActivity().getContentResolver();
                            // The descriptor is opened only to size the buffer: available() on a
                            // stream over it gives the initial capacity, and the bytes are then
                            // read through a separate openInputStream.
                            ParcelFileDescriptor pfd = cr.openFileDescriptor(data.getData(), "r");
                            FileDescriptor fd = pfd.getFileDescriptor();
                            int length;
                            {
                                FileInputStream in = new FileInputStream(fd);
                                length = in.available();
                                in.close();
                            }

                            InputStream in = cr.openInputStream(data.getData());
                            ArrayOutputStream out = new ArrayOutputStream(length);
                            try {

                                byte[] buf = new byte[32 * 1024];
                                int len;
                                // Unlike the camera loop, this one stops on any read of 0 or less.
                                while ((len = in.read(buf)) > 0) {

                                    out.write(buf, 0, len);
                                }

                            } finally {

                                in.close();
                                out.close();
                            }

                            mBytes = out.getBytesAndRecycle();

                            Bitmap bitmap = null;
                            // The preview comes from the EXIF thumbnail read through a third
                            // stream, not from decoding the full image; an image without such a
                            // thumbnail fails here and leaves bitmap null.
                            try {

                                in = cr.openInputStream(data.getData());

                                Metadata metadata = ImageMetadataReader.readMetadata(new BufferedInputStream(in), true);

                                ExifThumbnailDirectory exif = metadata.getDirectory(ExifThumbnailDirectory.class);

                                byte[] thumbnail = exif.getThumbnailData();

                                bitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
                            } catch (Throwable ex) {
                                Log.e("TALRIRA", "Failed to get image thumbnail", ex);
                            }

                            ImageView imageView = (ImageView) layout.findViewById(R.id.picture_preview);
                            imageView.setImageBitmap(bitmap);

                            ((ViewFlipper) layout.findViewById(R.id.picture_flipper)).showNext();
                        }

                    } catch (Exception ex) {
                        Log.e("TALRIRA", "Failed to get image data", ex);
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context context = inflater.getContext();
        // When the inflater's context is only a ContextWrapper, its base context is cast to
        // Activity for inflation; that cast throws ClassCastException if the base is not an
        // Activity either, and any other non-Activity context is rejected outright.
        if (!(context instanceof Activity)) {

            if (context instanceof ContextWrapper) {

                inflater = LayoutInflater.from((Activity) ((ContextWrapper) context).getBaseContext());
            } else {
                throw new RuntimeException("Could not get activity context.");
            }
        }

        View layout = inflater.inflate(R.layout.fragment_select_picture, container, false);

        // Saved state wins over arguments, so a recreated dialog keeps the camera path set before
        // the camera app took over.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        if (savedInstanceState != null) {
            mRequestId = savedInstanceState.getInt("REQUEST_ID", 730);
            mFilePath = savedInstanceState.getString("OUT_FILE_PATH", null);
        } else {
            mRequestId = 730;
            mFilePath = null;
        }

        // finalContext stays the original inflater context, not the unwrapped one, and it is what
        // the click handlers use for permission checks and activity starts.
        final Context finalContext = context;
        String source = App.get().getSource();
        // Both colors depend on the app's current source value; the main color tints the OK button
        // and the foreground color is applied to the title.
        int mainColor = App.Colors.MAIN.getColor(source);
        int navigationBarForeground = App.Colors.NAVIGATION_FOREGROUND.getColor(source);

        TextView pictureTitle = (TextView) layout.findViewById(R.id.dialog_bar_title);
        pictureTitle.setTextColor(navigationBarForeground);
        pictureTitle.setText(R.string.my_picture);

        View fromCamera = layout.findViewById(R.id.picture_with_camera);
        View fromGallery = layout.findViewById(R.id.picture_from_gallery);

        fromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Storage is checked before camera; when either is missing, a permission activity
                // is started instead of the camera, so the user has to tap again after granting.
                if (ContextCompat.checkSelfPermission(finalContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    Intent intent = new Intent(finalContext, StoragePermissionActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when finalContext is not
                    // an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finalContext.startActivity(intent);
                } else if (ContextCompat.checkSelfPermission(finalContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                    Intent intent = new Intent(finalContext, CameraPermissionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finalContext.startActivity(intent);
                } else {

                    // Relaxes the VM policy so the file output location can be handed to the camera app
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());

                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    String fName = "IMG_" + IMAGE_DATE_FORMAT.format(new Date()) + ".jpg";
                    // The photo goes to DCIM/Camera in public external storage; the result of
                    // mkdirs is not checked, so a folder that cannot be made surfaces only as a
                    // createNewFile failure.
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
                    try {
                        dir.mkdirs();
                        File outFile = new File(dir, fName);
                        // Only a freshly created file is used; if it already exists nothing starts
                        // and mFilePath keeps its previous value, and any exception, such as no
                        // camera app, is swallowed.
                        if (outFile.createNewFile()) {

                            // Set before starting so onActivityResult can read the file the camera
                            // wrote.
                            mFilePath = outFile.getAbsolutePath();
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri.fromFile(outFile));
                            startActivityForResult(intent, CAMERA_REQUEST_CODE);
                        }
                    } catch (Exception ex) { /* Nothing to be done */ }
                }
            }
        });

        fromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Only JPEG content is offered; if no app handles the intent, the exception is
                // swallowed and nothing happens.
                intent.setType("image/jpeg");
                try {
                    startActivityForResult(intent, GALLERY_REQUEST_CODE);
                } catch (Exception ex) {
                    /* Nothing to be done */
                }
            }
        });

        View cancel = layout.findViewById(R.id.cancel);
        // Cancel and back are optional in the layout, so each listener is added only when its view
        // exists.
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }

        View back = layout.findViewById(R.id.back_button);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }

        View ok = layout.findViewById(R.id.ok);
        ok.getBackground().setColorFilter(new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a successful result there is nothing to send, so the tap is ignored and
                // the dialog stays open.
                if (mBytes != null && mBytes.length > 0) {

                    Events.MAIN.post(new SelectPictureActivity.SelectPictureEvent(mRequestId, mBytes));
                    dismiss();
                }
            }
        });

        return layout;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Tapping outside or pressing back dismisses the dialog without posting anything.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The path is stored only once a camera shot was started; the request id is always stored,
        // so onCreateView does not fall back to 730.
        if (mFilePath != null) {
            outState.putString("OUT_FILE_PATH", mFilePath);
        }
        outState.putInt("REQUEST_ID", mRequestId);
    }

    /**
     * Growable byte sink that hands out its bytes, trimmed to the count written.
     */
    private static class ArrayOutputStream extends OutputStream {

        /**
         * mCount is the number of bytes written; mBytes may be longer, and bytes past mCount are
         * unused.
         */
        private byte[] mBytes;
        private int mCount;

        /**
         * The initial size is only a starting capacity; writes beyond it grow the array.
         */
        public ArrayOutputStream(int size) {

            mBytes = new byte[size];
        }

        @Override
        public void close() throws IOException {

            super.close();
        }

        /**
         * Makes room for i more bytes. It grows once mCount + i reaches the array length, sizing
         * the new array at three times the need but never above the estimated free heap less 1 MB,
         * and returns false when that estimate cannot hold the need or the allocation throws
         * OutOfMemoryError. Example: with length 100, mCount 90 and i 20, the need is 110, so a
         * 330-byte array receives the 90 bytes.
         */
        private boolean expand(int i) {

            if (mCount + i < mBytes.length) {

                return true;
            } else {

                long max = Runtime.getRuntime().maxMemory();
                long total = Runtime.getRuntime().totalMemory();
                long free = Runtime.getRuntime().freeMemory();

                // max minus total is heap not yet claimed by the VM, and free is unused claimed
                // heap; 1 MB is held back as a margin.
                long availableMem = max - total + free - 1024 * 1024;

                if (availableMem <= mCount + i) {

                    return false;
                }

                try {

                    byte[] newBytes = new byte[(int) Math.min(3 * (mCount + i), availableMem)];
                    System.arraycopy(mBytes, 0, newBytes, 0, mCount);

                    mBytes = newBytes;
                    return true;
                } catch (OutOfMemoryError error) {

                    return false;
                }
            }
        }

        /**
         * The array's length is the count written. The stream holds no array
         * afterwards.
         */
        public byte[] getBytesAndRecycle() {

            // When the array is exactly full, it is returned without copying.
            byte[] bytes = mBytes.length == mCount ? mBytes : Arrays.copyOf(mBytes, mCount);
            mBytes = null;
            return bytes;
        }

        @Override
        public synchronized void write(byte[] bytes, int start, int count) {

            // A zero-length write returns before expand, so it never triggers growth.
            if (count == 0) {

                return;
            } else {

                if (!expand(count)) {

                    // The exception is unchecked, so the callers here see it only through their
                    // catch of Exception.
                    throw new RuntimeException("Not enough memory");
                }
                System.arraycopy(bytes, start, mBytes, mCount, count);
                mCount += count;
            }
        }

        @Override
        public synchronized void write(int b) throws IOException {

            // The single-byte path grows only when the array is exactly full.
            if (mCount == mBytes.length) {

                expand(1);
            }

            mBytes[mCount++] = (byte) b;
        }
    }
}
