/*
 * Lets the user supply a picture for an item, by camera or by picking a JPEG, and enter an author
 * name before submitting it. Buttons built in onCreateView launch the camera or the picker.
 * onActivityResult then reads the image fully into mBytes through ArrayOutputStream, shows a
 * preview and flips the ViewFlipper to the form page. For camera shots, a MediaScannerConnection
 * and a ScannerReadyEvent on Events.IMAGE get the new file scanned, after which onScanCompleted
 * refreshes the preview from the media store. OK submits only with a non-blank name and non-empty
 * bytes, and any dismissal finishes the hosting activity.
 */
package fr.talrira.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifThumbnailDirectory;

import fr.talrira.core.App;
import fr.talrira.core.CameraPermissionActivity;
import fr.talrira.core.Events;
import fr.talrira.core.StoragePermissionActivity;
import fr.talrira.core.Version;
import fr.talrira.ui.R;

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

public class SubmitPictureFragment extends DialogFragment {
	public static final String TAG = "NEW_PICTURE_DIALOG";

	/**
	 * Shared formatter for camera file names; its resolution is one second, so two captures
	 * started in the same second get the same name.
	 */
	private static final DateFormat IMAGE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");
	
	/**
	 * In-memory output stream that gathers the image bytes into one array, growing it only while
	 * the heap allows. The constructor's size is just the first capacity guess; writes beyond it
	 * go through expand.
	 */
	private static class ArrayOutputStream extends OutputStream {
		private byte[] mBytes;
		private int mCount;
		
		public ArrayOutputStream(int size) {
			mBytes = new byte[size];
		}

		@Override
		public void close() throws IOException {
			super.close();
		}
		
		/**
		 * Makes room for i more bytes and returns false when the heap cannot supply it. Free heap
		 * is estimated as unreserved heap (max minus total) plus free heap inside the current
		 * total, minus a 1 MiB margin. The new capacity is three times the needed size, capped at
		 * that estimate: with 1000 bytes held and 500 more to write, the buffer grows to 4500 if
		 * that much is free. An OutOfMemoryError during allocation is caught and reported as
		 * false.
		 */
		private boolean expand(int i) {
			// Check if there is enough room
			if(mCount + i <= mBytes.length) {
				return true;
			}

			// Compute free space
			Runtime r = Runtime.getRuntime();
			long size = (r.maxMemory() - r.totalMemory()) + r.freeMemory() - 1024 * 1024;
			
			// Check if there is enough space left
			if(size <= mCount + i) {
				return false;
			}

			// Create a new buffer
			try {
				// Grow space
				byte[] bytes = new byte[(int) Math.min(3 * (mCount + i), size)];
				// Only the first mCount bytes hold data, so only they are carried over.
				System.arraycopy(mBytes, 0, bytes, 0, mCount);

				// Use the new buffer
				mBytes = bytes;
				
				return true;
			} catch(OutOfMemoryError e) {
				return false;
			}
		}
		
		/**
		 * Hands over the bytes written, trimmed to their count. After this call the stream holds
		 * no buffer and cannot be written again.
		 */
		public byte[] getBytesAndRecycle() {
			byte[] bytes = mBytes.length == mCount ? mBytes : Arrays.copyOf(mBytes, mCount);
			mBytes = null;
			return bytes;
		}

		/**
		 * Appends a slice of buffer. When expand fails it throws an unchecked RuntimeException,
		 * which the onActivityResult callers catch and log as a failed load.
		 */
		@Override
		public synchronized void write(byte[] buffer, int offset, int count) {
			// Avoid useless work
			if(count == 0)
				return;
			
			// Increase available space
			if(expand(count)) {
				// Copy data
				System.arraycopy(buffer, offset, mBytes, mCount, count);
				
				// Advance
				mCount += count;					
			} else {
				throw new RuntimeException("Not enough memory");
			}
		}

		/**
		 * Single-byte write; expand is asked for one byte only when the array is exactly full, and
		 * the threefold growth then leaves room for later bytes.
		 */
		@Override
		public synchronized void write(int oneByte) throws IOException {
			// Check if there's enough space
			if(mCount == mBytes.length) {
				expand(1);
			}
			
			// Write the byte
			mBytes[mCount++] = (byte) oneByte;
		}
	}

	/**
	 * Request codes that route the two activity results in onActivityResult; any other code goes
	 * to the superclass.
	 */
	private static final int CAMERA_REQUEST_CODE = 4343;
	private static final int GALLERY_REQUEST_CODE = 4344; 

	/**
	 * Item identifier whose part before the first colon selects the category colors in
	 * onCreateView.
	 */
	private String mItemFullId = null;
	private String mItemName = null;
	/**
	 * Author name as typed, kept current by the text watcher and stored as USER_NAME on submit.
	 */
	private String mName = null;
	/**
	 * Whole picture file contents, set by either result path; OK requires it to be non-empty.
	 */
	private byte[] mBytes = null;
	/**
	 * Absolute path of the file created for the camera to write into; it is saved in instance
	 * state so the camera result can still find it after recreation.
	 */
	private String mFilePath = null;
	/**
	 * Created for each camera result and used from onEventMainThread once it is connected.
	 */
	private MediaScannerConnection mediaScannerConnection = null;

	public SubmitPictureFragment() {
		setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Picture);
	}

	/**
	 * Marker event with no data, posted on Events.IMAGE when the scanner connects so that the scan
	 * is started from onEventMainThread.
	 */
	private static class ScannerReadyEvent implements Events.Event {
	}

	/**
	 * Receives ScannerReadyEvent after the camera result registered this fragment on Events.IMAGE.
	 * It requests a scan of mFilePath and unregisters, so each registration yields one scan; the
	 * outcome arrives in onScanCompleted.
	 */
	public void onEventMainThread(ScannerReadyEvent event) {
		mediaScannerConnection.scanFile(mFilePath, null);
		Events.IMAGE.unregister(this);
	}

	/**
	 * Create a bitmap for the thumbnail of the image for a file.
	 * 
	 * @param cr
	 *            Content resolver used to query the media store.
	 * @param path
	 *            Image file path.
	 * @return Thumbnail bitmap for the image.
	 */
	public static Bitmap getThumbnail(ContentResolver cr, String path) {

		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { MediaStore.Images.Media._ID };

		// Looks up the media store row whose DATA column equals the path, using only the first
		// match and closing the cursor on both the found and not-found paths. It returns null
		// while the file is not yet indexed, which is why the camera flow scans the file first.
		Cursor ca = cr.query(uri, projection, MediaStore.Images.Media.DATA + "=?", new String[] { path }, null);
		if (ca != null && ca.moveToFirst()) {
			int id = ca.getInt(ca.getColumnIndex(MediaStore.Images.Media._ID));
			ca.close();
			return MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
		}

		if (ca != null) {
			ca.close();
		}
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Both result cases require RESULT_OK, so a cancelled camera or picker leaves the dialog
		// on its first page.
		switch (requestCode) {
		case CAMERA_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				try {
					// Get thumbnail
					Bundle extras = (intent == null ? null : intent.getExtras());
					// The small "data" bitmap is optional; when it is null, the preview is left to
					// onScanCompleted.
					Bitmap bmp = (extras == null ? null : (Bitmap) extras.get("data"));
					View dialog = getView();
					
					// Update UI
					if (dialog != null) {
						// Nothing happens without a view, not even this registration. Registering
						// before connect gives the ScannerReadyEvent posted from
						// onMediaScannerConnected a receiver.
						Events.IMAGE.register(this);

						final View rootView = dialog;
						
						// Create media scanner to refresh gallery
						mediaScannerConnection = new MediaScannerConnection(getActivity(), new MediaScannerConnection.MediaScannerConnectionClient() {
							@Override
							public void onMediaScannerConnected() {
								Events.IMAGE.post(new ScannerReadyEvent());
							}
							@Override
							public void onScanCompleted(String path, Uri uri) {
								// Refresh the preview from the media store once the file is scanned. This
								// runs on a binder thread, so the view is set on the main thread.
								final ImageView preview = (ImageView) rootView.findViewById(R.id.picture_preview);
								if (uri == null) {
									Log.e("TALRIRA", "Failed to get image data from mediaScannerConnection");
								} else {
									final Bitmap thumb = getThumbnail(rootView.getContext().getContentResolver(), mFilePath);
									preview.post(new Runnable() {
										@Override
										public void run() {
											preview.setImageBitmap(thumb);
										}
									});
								}
							}

						});
						mediaScannerConnection.connect();
						
						// Load bytes into a byte array
						File file = new File(mFilePath);
						// The file length sizes the first buffer, so a complete file needs no
						// growth. read returns -1 at end of stream, which ends the loop.
						ArrayOutputStream arrayStream = new ArrayOutputStream((int) file.length());
						InputStream imageStream = new FileInputStream(mFilePath);
						try {
							byte[] buffer = new byte[1 << 15];
							int length = 0;
							while ((length = imageStream.read(buffer)) >= 0) {
								arrayStream.write(buffer, 0, length);
							}
						} finally {
							// Both streams are closed even when a write throws for lack of memory.
							imageStream.close();
							arrayStream.close();
						}
						
						// Get data
						mBytes = arrayStream.getBytesAndRecycle();

						// Display preview
						ImageView preview = (ImageView) dialog.findViewById(R.id.picture_preview);
						// Without a returned bitmap, the preview keeps its current content until
						// the scan completes. The flip below is reached only when nothing above
						// threw.
						if(bmp != null) {
							preview.setImageBitmap(bmp);
						}
						
						// Flip to form page
						((ViewFlipper) dialog.findViewById(R.id.picture_flipper)).showNext();
					}
				} catch (Exception e) {
					// Failures, including low memory, are only logged; the dialog stays on its
					// current page.
					Log.e("TALRIRA", "Failed to get image data", e);
				}
			}
			break;

		case GALLERY_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				try {
					View dialog = getView();
					
					// Update UI
					if (dialog != null) {
						// Get the image size from its descriptor
						ContentResolver resolver = getActivity().getContentResolver();
						// The descriptor is opened only to estimate the size with available(). If
						// that under-reports, the buffer grows on demand. A result without a data
						// URI throws here, and that is logged below.
						final FileDescriptor imageFd = resolver.openFileDescriptor(intent.getData(), "r").getFileDescriptor();
						FileInputStream f = new FileInputStream(imageFd);
						int length = f.available();
						f.close();
						// A second stream does the actual copy, because the size probe is already
						// closed.
						final InputStream imageStream = resolver.openInputStream(intent.getData());

						// Load bytes into a byte array
						ArrayOutputStream arrayStream = new ArrayOutputStream(length);
						try {
							byte[] buffer = new byte[1 << 15];
							while ((length = imageStream.read(buffer)) > 0) {
								arrayStream.write(buffer, 0, length);
							}
						} finally {
							imageStream.close();
							arrayStream.close();
						}

						// Get data
						mBytes = arrayStream.getBytesAndRecycle();

						// Extract preview
						Metadata metadata;
						ExifThumbnailDirectory exifThumbnailDirectory;
						Bitmap bitmap = null;
						try {
							// A third stream is parsed for EXIF metadata, and its embedded
							// thumbnail becomes the preview. When there is no thumbnail directory
							// or data, the exception is logged and bitmap stays null.
							metadata = ImageMetadataReader.readMetadata(new BufferedInputStream(resolver.openInputStream(intent.getData())), true);
							exifThumbnailDirectory = metadata.getDirectory(ExifThumbnailDirectory.class);
							final byte[] thumb = exifThumbnailDirectory.getThumbnailData();
							bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
						}
						catch(Exception e) {
							Log.e("TALRIRA", "Failed to get image thumbnail", e);
						}
						
						// Update UI
						ImageView preview = (ImageView) dialog.findViewById(R.id.picture_preview);
						// A null bitmap clears the preview instead of leaving an older image.
						preview.setImageBitmap(bitmap);			
						
						// Flip to form page
						ViewFlipper viewFlipper = (ViewFlipper) dialog.findViewById(R.id.picture_flipper);
						viewFlipper.showNext();
					}
				} catch (Exception e) {
					Log.e("TALRIRA", "Failed to get image data", e);
				}
			}
			break;

		default:
			// Results for other request codes get the default handling.
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Finds the hosting Activity. An Activity context is used directly; another ContextWrapper
		// is unwrapped one level, its base is cast to Activity and the inflater is rebuilt from
		// it. The Activity test must come first, because an Activity is itself a ContextWrapper;
		// any other context throws.
		Context c = inflater.getContext();
		Activity a = null;
		
		if(c instanceof Activity) {
			a = (Activity) c;
		}
		else if(c instanceof ContextWrapper) {
			a = (Activity) ((ContextWrapper) c).getBaseContext();
			inflater = LayoutInflater.from(a);
		}
		else {
			throw new RuntimeException("Could not get activity context.");
		}
		
		final View dialog = inflater.inflate(R.layout.fragment_new_picture, container, false);
		// Permission checks and activity launches use the original inflater context, not the
		// unwrapped activity.
		final Context context = c;
		final Activity activity = a;
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

		// On first creation the arguments are read instead, so they must carry FULLID and
		// REFERENCE. NAME defaults to the stored USER_NAME, or "" when there is none.
		if (savedInstanceState == null) {
			savedInstanceState = this.getArguments();
		}

		// Read arguments
		mItemFullId = savedInstanceState.getString("FULLID");
		mItemName = savedInstanceState.getString("REFERENCE");
		mName = savedInstanceState.getString("NAME", preferences.getString("USER_NAME", ""));
		mFilePath = savedInstanceState.getString("OUT_FILE_PATH", null);

		// Get category and colors
		int index = mItemFullId.indexOf(':');
		// FULLID must contain ':', since indexOf gives -1 otherwise and substring then throws; for
		// "news:42" the category is "news".
		String category = mItemFullId.substring(0, index);
		int mainColorValue = App.Colors.MAIN.getColor(category);
		int foregroundColorValue = App.Colors.NAVIGATION_FOREGROUND.getColor(category);

		// Setup titlebar
		TextView titleText = (TextView) dialog.findViewById(R.id.dialog_bar_title);
		titleText.setTextColor(foregroundColorValue);
		titleText.setText(R.string.my_picture);

		// Setup author field
		final TextView nameView = (TextView) dialog.findViewById(R.id.picture_author);
		nameView.setText(mName);
		// afterTextChanged keeps mName current and clears the missing-name marker only while the
		// field has focus.
		nameView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				mName = s.toString();
				if(nameView.hasFocus()) {
					nameView.setBackgroundResource(0);
				}
			}
		});
		// Gaining focus also clears the marker that the OK button sets.
		nameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					nameView.setBackgroundResource(0);
				}
			}
		});

		// Setup camera button
		final View cameraButton = dialog.findViewById(R.id.picture_with_camera);

		// Setup gallery button
		final View galleryButton = dialog.findViewById(R.id.picture_from_gallery);

		// Storage and camera permissions are checked first. If either is missing, the matching
		// permission activity opens and the click ends, so the user taps again after granting.
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check storage permissions
				if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					Intent switcher = new Intent(context, StoragePermissionActivity.class);
					switcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					switcher.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					context.startActivity(switcher);
					return;
				}
				// Check camera permission
				if(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					Intent switcher = new Intent(context, CameraPermissionActivity.class);
					switcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					switcher.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					context.startActivity(switcher);
					return;
				}
				
				// Allow to store picture
				StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				
				// Build file name
				String name = "IMG_" + IMAGE_DATE_FORMAT.format(new Date()) + ".jpg";
				
				File outDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
					
				try {
					// Create directories
					outDir.mkdirs();
					
					// Create file
					File outFile = new File(outDir, name);
					
					// Store file
					if(outFile.createNewFile()) {
						// createNewFile returns false when the name already exists, and then the
						// camera is not started. mFilePath is set before launch so
						// onActivityResult reads the same file.
						mFilePath = outFile.getAbsolutePath();
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(outFile.toURI().toString()));
						startActivityForResult(intent, CAMERA_REQUEST_CODE);
					}
				} catch (Exception e) {
					// Failures such as an unwritable DCIM directory are printed, and the camera is
					// not launched.
					e.printStackTrace();
				}
			}
		});
		// Asks any app for JPEG content; if starting it throws, the exception is swallowed and
		// nothing happens.
		galleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/jpeg");

				try {
					startActivityForResult(intent, GALLERY_REQUEST_CODE);
				} catch (Exception e) {
				}
			}
		});
		
		// Manage cancel and exit button
		final View cancelButton = dialog.findViewById(R.id.cancel);
		
		// Cancel and back buttons may be absent from the layout, hence the null checks. Both only
		// dismiss, which also finishes the activity through onDismiss.
		if(cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}

		final View backButton = dialog.findViewById(R.id.back_button);

		if(backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		
		// Manage OK button
		final View okButton = dialog.findViewById(R.id.ok);
		// Tints the OK button with the category's main color.
		okButton.getBackground().setColorFilter(new PorterDuffColorFilter(mainColorValue, PorterDuff.Mode.SRC_ATOP));
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean missingRequirements = false;

				final int missingResource = R.drawable.required_but_missing;

				// The name is checked first. A missing picture is checked only when the name is
				// present, and it marks nothing on screen.
				if (mName == null || mName.trim().length() == 0) {
					missingRequirements = true;
					nameView.setBackgroundResource(missingResource);
				} else if (mBytes == null || mBytes.length == 0) {
					missingRequirements = true;
				}

				if (!missingRequirements) {
					// Update username
					preferences.edit().putString("USER_NAME", mName).apply();

					// Track success
					App.Analytics.Tracker.postEvent(mItemFullId, mItemName, App.Analytics.Action.ADD_PHOTO);
					// Receives the item id, reference, author and full bytes; the name stored just
					// above becomes the default for the next dialog.
					Version.CURRENT.submitPicture(mItemFullId, mItemName, mName, mBytes);
					Toast.makeText(getActivity(), R.string.sending, Toast.LENGTH_SHORT).show();

					// Close
					dismiss();
				}
			}
		});

		return dialog;
	}

	/**
	 * Back or a touch outside closes the dialog, and either path ends in onDismiss.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		d.setCanceledOnTouchOutside(true);
		d.setCancelable(true);
		return d;
	}

	/**
	 * Keeps only the identifiers, camera file path and name; mBytes and the flipper page are not
	 * kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("FULLID", mItemFullId);
		outState.putString("REFERENCE", mItemName);
		if (mFilePath != null) {
			outState.putString("OUT_FILE_PATH", mFilePath);
		}
		if (mName != null) {
			outState.putString("NAME", mName);
		}
	}
	
	/**
	 * Every dismissal, including after a successful submit, finishes the hosting activity while
	 * one is attached.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Activity activity = getActivity();
		if (activity != null) {
			activity.finish();
		}
	}
}
