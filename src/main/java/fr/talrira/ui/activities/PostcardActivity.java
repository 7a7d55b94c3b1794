/*
 * Shows a web page over a live camera preview and turns a tap into a postcard image that is saved
 * to shared storage and then shared. The activity takes the page address from its launch intent or
 * saved state and finishes if there is none; the nested fragment reads that address from its host,
 * so it only works inside this activity. The fragment's texture listener owns the camera: it opens
 * it when the surface appears or the screen resumes, and it releases it when the surface goes away
 * or the screen pauses. The capture flow then moves one button through three steps: take picture,
 * share, and reset back to preview.
 */
package fr.talrira.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import fr.talrira.core.App;
import fr.talrira.core.StoragePermissionActivity;
import fr.talrira.ui.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PostcardActivity extends AbstractActivity {

	/**
	 * One formatter shared by every capture, giving file names such as
	 * Postcard_2020-01-31-14-05-09.jpg; two captures in the same second get the same name.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	private String mUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An address in the intent wins over saved state; saved state is only read when the intent
		// carries no "url" extra.
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("url")) {
			String url = intent.getStringExtra("url");
			if (url == null) {
				mUrl = null;
			} else {
				mUrl = url;
			}
		} else if (savedInstanceState == null) {
			mUrl = null;
		} else {
			mUrl = savedInstanceState.getString("url");
		}

		// Finishing before setContentView means the fragment is never inflated, so it never sees a
		// null address.
		if (mUrl == null) {
			finish();
			return;
		}

		setContentView(R.layout.postcard);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the address across recreation, so onCreate can recover it when the intent has no
		// extra.
		outState.putString("url", mUrl);
	}

	/**
	 * Hosts the page and the camera preview; its views are looked up by id from the layout it
	 * inflates.
	 */
	public static class PostcardFragment extends Fragment {
		@Override
		public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final View view = inflater.inflate(R.layout.fragment_postcard, container, false);

			final WebView webView = (WebView) view.findViewById(R.id.web);
			// The page is drawn in software on a transparent background, so the camera frame shows
			// wherever the page has no content, both on screen and in the composed postcard.
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			webView.setBackgroundColor(0x00000000);
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					// Replaces the failed page with empty text, so no error page is drawn over the
					// preview.
					view.loadData("", "text/plain", "UTF-8");
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning false keeps every link inside this WebView instead of handing it
					// to another app.
					return false;
				}
			});
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl(((PostcardActivity) getActivity()).mUrl);

			TextureView textureView = (TextureView) view.findViewById(R.id.texture);
			mTextureListener = new TextureListener();
			textureView.setSurfaceTextureListener(mTextureListener);
			return view;
		}

		private TextureListener mTextureListener;

		@Override
		public void onResume() {
			super.onResume();
			// The camera released at pause is opened again when the texture is still there.
			TextureView texture = (TextureView) getView().findViewById(R.id.texture);
			// The null check stops a second camera from being opened when the listener already
			// holds one.
			if (texture.isAvailable() && mTextureListener.mCamera == null) {
				mTextureListener.onSurfaceTextureAvailable(texture.getSurfaceTexture(), texture.getWidth(), texture.getHeight());
			}
		}

		@Override
		public void onPause() {
			// Called directly with a null surface just to release the camera and unbind the
			// capture button; its return value is not used here.
			mTextureListener.onSurfaceTextureDestroyed(null);
			super.onPause();
		}

		/**
		 * Owns the camera. It is opened when the surface becomes available and released when the
		 * surface is destroyed or the screen pauses.
		 */
		private class TextureListener implements TextureView.SurfaceTextureListener {

			private Camera mCamera;

			@Override
			public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
				// Start preview. Manage the camera.
				try {
					// A RuntimeException from open is taken to mean the camera is refused, and the
					// screen closes; an IOException from setting the preview texture only logs and
					// leaves the preview blank.
					mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
					// The preview is always turned 90 degrees, so it is laid out for portrait.
					mCamera.setDisplayOrientation(90);
					mCamera.setPreviewTexture(surface);
					mCamera.startPreview();
				} catch (IOException exception) {
					Log.e("Camera", "Failed to start camera preview.", exception);
				} catch (RuntimeException exception) {
					Log.e("Camera", "Failed to start camera preview. (no permission)", exception);
					getActivity().finish();
					return;
				}

				final View view = getView();
				if (view == null) {
					return;
				}

				// Rotate the preview.
				final View textureView = view.findViewById(R.id.texture);

				final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					if (cameraInfo.orientation < 180) {
						textureView.setRotation(180);
					} else {
						textureView.setRotation(0);
					}
				} else {
					textureView.setRotation(0);
				}

				// Scale the preview to keep the camera aspect ratio.
				double scale;
				{
					final Camera.Parameters parameters = mCamera.getParameters();
					if (parameters == null) {
						scale = 1;
					} else {
						final Camera.Size size = parameters.getPreviewSize();
						final double previewRatio = size.width / (float) size.height;

						final double viewRatio = width / (float) height;
						final double rotatedViewRatio = 1 / viewRatio;

						// Picks whichever view ratio, as given or inverted, is closer to the
						// preview ratio. Example: preview 1280x720 gives 1.778; a 1080x1800 view
						// gives 0.6, inverted 1.667; 1.667 is closer, so scale = 1.778 / 1.667 ≈
						// 1.067.
						if (Math.abs(previewRatio - viewRatio) < Math.abs(previewRatio - rotatedViewRatio)) {
							scale = previewRatio / viewRatio;
						} else {
							scale = previewRatio / rotatedViewRatio;
						}
					}
				}
				// A scale above 1 stretches the height and below 1 stretches the width by its
				// inverse, so neither axis is shrunk. In the example above, scaleY becomes about
				// 1.067.
				if (scale > 1) {
					textureView.setScaleX(1);
					textureView.setScaleY((float) scale);
				} else {
					textureView.setScaleX((float) (1 / scale));
					textureView.setScaleY(1);
				}

				final View action = view.findViewById(R.id.postcard_action_button);
				action.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						takePicture();
					}
				});

				final View switchView = view.findViewById(R.id.postcard_switch_button);
				// The switch button only appears when there is more than one camera; its tag holds
				// the index of the camera now open.
				if (Camera.getNumberOfCameras() > 1) {
					switchView.setVisibility(View.VISIBLE);
					switchView.setTag(0);
					switchView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Steps through the cameras in a loop: with two cameras the tag goes
							// 0, 1, 0.
							int options = ((int) switchView.getTag() + 1) % Camera.getNumberOfCameras();

							switchView.setTag(options);
							try {
								// The old camera must be stopped and released before another can
								// be opened.
								mCamera.stopPreview();
								mCamera.release();
								mCamera = Camera.open(options);

								final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
								Camera.getCameraInfo(options, cameraInfo);
								if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
									if (cameraInfo.orientation == 90 || cameraInfo.orientation == 180) {
										textureView.setRotation(180);
									} else {
										textureView.setRotation(0);
									}
								} else {
									textureView.setRotation(0);
								}

								// After a switch, the display orientation, preview texture and
								// aspect scale are set again for the new camera, using the surface
								// size captured when the surface first appeared.
								mCamera.setDisplayOrientation(90);
								mCamera.setPreviewTexture(surface);
								mCamera.startPreview();

								// Scale the preview to keep the camera aspect ratio.
								double scale;
								{
									final Camera.Parameters parameters = mCamera.getParameters();
									if (parameters == null) {
										scale = 1;
									} else {
										final Camera.Size size = mCamera.getParameters().getPreviewSize();
										final double previewRatio = size.width / (float) size.height;

										final double viewRatio = width / (float) height;
										final double rotatedViewRatio = 1 / viewRatio;

										if (Math.abs(previewRatio - viewRatio) < Math.abs(previewRatio - rotatedViewRatio)) {
											scale = previewRatio / viewRatio;
										} else {
											scale = previewRatio / rotatedViewRatio;
										}
									}
								}
								if (scale > 1) {
									textureView.setScaleX(1);
									textureView.setScaleY((float) scale);
								} else {
									textureView.setScaleX((float) (1 / scale));
									textureView.setScaleY(1);
								}
							} catch (IOException exception) {
								Log.e("Camera", "Failed to start camera preview.", exception);
							}
						}
					});
				} else {
					switchView.setVisibility(View.GONE);
				}
			}

			public void takePicture() {
				App.Analytics.Tracker.postEvent("carte_postale", App.Analytics.Action.TAKE_PICTURE);
				// The capture runs only after autofocus reports back; the success flag is ignored,
				// so a failed focus still captures.
				mCamera.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						final View rootView = getView();
						if (rootView == null) {
							return;
						}

						final WebView webView = (WebView) rootView.findViewById(R.id.web);
						final TextureView textureView = (TextureView) rootView.findViewById(R.id.texture);
						// Captures what the texture shows right now, which is the raw frame before
						// the view's rotation and scale are applied.
						final Bitmap frame = textureView.getBitmap();

						if (frame == null) {
							return;
						}

						// MediaActionSound exists only from API 16, so older devices capture
						// without the shutter sound.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							MediaActionSound sound = new MediaActionSound();
							sound.play(MediaActionSound.SHUTTER_CLICK);
						}

						// Stopping the preview freezes the screen on the captured frame while the
						// user chooses whether to share or reset.
						mCamera.stopPreview();

						final View switchView = rootView.findViewById(R.id.postcard_switch_button);
						switchView.setVisibility(View.GONE);

						final View button = rootView.findViewById(R.id.postcard_action_button);
						final ImageView icon = (ImageView) button.findViewById(R.id.postcard_action_icon);
						icon.setImageResource(R.drawable.ic_share);

						final View resetButton = rootView.findViewById(R.id.postcard_reset_button);
						resetButton.setVisibility(View.VISIBLE);
						resetButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (Camera.getNumberOfCameras() > 1) {
									switchView.setVisibility(View.VISIBLE);
								}

								icon.setImageResource(R.drawable.ic_take_picture);

								// Reset undoes the capture state: it shows the switch again,
								// restarts the preview and rebinds the action button to take
								// another picture.
								resetButton.setOnClickListener(null);
								resetButton.setVisibility(View.GONE);

								mCamera.startPreview();

								button.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										takePicture();
									}
								});
							}
						});
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Context context = v.getContext();
								// Without write permission the permission screen is shown and
								// nothing is saved; the user has to tap share again once access is
								// granted.
								if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
										!= PackageManager.PERMISSION_GRANTED) {
									Intent intent = new Intent(context, StoragePermissionActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									context.startActivity(intent);
								} else {
									// Hides the page indicator through the page's own script
									// before drawing, and the 100 ms delay gives the WebView time
									// to redraw without it.
									webView.loadUrl("javascript:msHidePageIndicator();");

									webView.postDelayed(new Runnable() {
										@Override
										public void run() {
											rootView.findViewById(R.id.postcard);

											Bitmap postcard = Bitmap.createBitmap(textureView.getWidth(), textureView.getHeight(), Bitmap.Config.ARGB_8888);
											Canvas canvas = new Canvas(postcard);

											Matrix matrix = new Matrix();
											// Applies the same rotation and scale as the on-screen
											// texture, around its centre, so the frame lands in
											// the bitmap as the user saw it.
											matrix.setRotate(textureView.getRotation(), textureView.getWidth() / 2, textureView.getHeight() / 2);
											matrix.postScale(textureView.getScaleX(), textureView.getScaleY(),
													textureView.getWidth() / 2, textureView.getHeight() / 2);
											canvas.drawBitmap(frame, matrix, new Paint());

											// The page is drawn after the frame, so it sits on top
											// of the photo.
											webView.draw(canvas);
											final ByteArrayOutputStream stream = new ByteArrayOutputStream(128 * 1024);
											// JPEG quality 67; the 128 KiB buffer is only an
											// initial size and grows as needed.
											postcard.compress(Bitmap.CompressFormat.JPEG, 67, stream);
											final byte[] array = stream.toByteArray();
											postcard.recycle();

											webView.loadUrl("javascript:msShowPageIndicator();");

											// The file write runs off the main thread; the bytes
											// are already in memory and the bitmap is recycled
											// before the thread starts.
											new Thread() {
												@Override
												public void run() {
													File folder = new File(Environment.getExternalStoragePublicDirectory(
															Environment.DIRECTORY_PICTURES), "Postcards");
													// If the Pictures/Postcards folder cannot be
													// created, the thread returns without saving or
													// sharing.
													if ((!folder.exists() && !folder.mkdirs())) {
														return;
													}

													File path = new File(folder, "Postcard_" + DATE_FORMAT.format(new Date()) + ".jpg");
													FileOutputStream fileStream = null;
													try {
														fileStream = new FileOutputStream(path);
														fileStream.write(array);
													} catch (IOException exception) {
														Log.e("POSTCARD", "Failed to save postcard.", exception);
													} finally {
														if (fileStream != null) {
															try {
																fileStream.close();
															} catch (IOException ignored) {
																// Ignore.
															}
														}
													}

													StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

													Intent shareIntent = new Intent(Intent.ACTION_SEND);
													shareIntent.setType("image/jpeg");
													shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(path));

													startActivity(shareIntent);
												}
											}.start();
										}
									}, 100);
								}
							}
						});
					}
				});
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				View rootView = getView();
				if (rootView != null) {
					View action = rootView.findViewById(R.id.postcard_action_button);
					action.setOnClickListener(null);
				}

				try {
					mCamera.stopPreview();
				} catch (Exception ignored) {
					// Ignore.
				} finally {
					try {
						mCamera.release();
					} catch (Exception ignored) {
						// Ignore.
					}
				}

				mCamera = null;
				// Returning true tells the TextureView that it may release the surface texture
				// itself.
				return true;
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
				// Ignore.
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
				// Ignore.
			}
		}
	}
}
