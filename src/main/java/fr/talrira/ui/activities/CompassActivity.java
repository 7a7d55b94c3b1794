/*
 * Shows a camera-backed compass that points toward one labelled coordinate. CompassActivity reads
 * the target from its intent or from saved state and finishes when any part is missing.
 * CompassFragment casts its host to CompassActivity to read that target, shows the camera preview
 * on a TextureView, and while resumed turns rotation-vector readings into a heading. Each reading
 * updates the dial, radar, marker and side arrows from the distance and bearing to the current
 * location. The sensor listener and camera are acquired in onResume and released in onPause.
 */
package fr.talrira.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.GraduatedView;
import fr.talrira.ui.widgets.MarkerView;
import fr.talrira.ui.widgets.RadarView;

import java.io.IOException;

public class CompassActivity extends AbstractActivity {

	private String mLabel;
	private float mLat, mLng;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		Intent intent = getIntent();
		// Intent extras win over saved state when all three are present; the bundle is read only
		// when one of them is missing.
		if (intent != null && intent.hasExtra("label") && intent.hasExtra("lat") && intent.hasExtra("lng")) {
			mLabel = intent.getStringExtra("label");
			mLat = intent.getFloatExtra("lat", Float.NaN);
			mLng = intent.getFloatExtra("lng", Float.NaN);
		} else if (savedInstance == null) {
			mLabel = null;
			mLat = mLng = Float.NaN;
		} else {
			mLabel = savedInstance.getString("label");
			mLat = savedInstance.getFloat("lat", Float.NaN);
			mLng = savedInstance.getFloat("lng", Float.NaN);
		}

		// A missing label or a NaN coordinate ends the activity before any layout is set.
		if (mLabel == null || Float.isNaN(mLat) || Float.isNaN(mLng)) {
			finish();
		} else {
			setContentView(R.layout.compass);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("label", mLabel);
		outState.putFloat("lat", mLat);
		outState.putFloat("lng", mLng);
	}

	public static class CompassFragment extends Fragment {

		private final SensorManager mSensorManager = (SensorManager) App.get().getSystemService(Context.SENSOR_SERVICE);
		private final Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		private SensorEventListener mSensorListener;
		private TextureListener mTextureListener;

		@Override
		public void onResume() {
			super.onResume();

			// services
			Locations.LISTENER.registerActive();

			final View view = getView();
			final CompassActivity activity = (CompassActivity) getActivity();

			final TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(activity.mLabel);

			final GraduatedView graduatedView = (GraduatedView) view.findViewById(R.id.angle_graduations);
			final MarkerView markerView = (MarkerView) view.findViewById(R.id.marker);
			final View leftArrowView = view.findViewById(R.id.left_arrow);
			final View rightArrowView = view.findViewById(R.id.right_arrow);
			final RadarView radarView = (RadarView) view.findViewById(R.id.radar);

			// camera
			TextureView texture = (TextureView) view.findViewById(R.id.texture);
			// onSurfaceTextureAvailable fires only when the surface is created; when resuming with
			// the surface still present (onPause released the camera), the camera is reopened
			// here, and the null check prevents opening it twice.
			if (texture.isAvailable() && mTextureListener.mCamera == null) {
				mTextureListener.onSurfaceTextureAvailable(texture.getSurfaceTexture(), texture.getWidth(), texture.getHeight());
			}

			// rotation correction
			int screenRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
			// Added to the azimuth so the heading follows the screen's rotation rather than the
			// device's natural orientation.
			final int rotationAngle;
			switch (screenRotation) {
				case Surface.ROTATION_90:
					rotationAngle = 90;
					break;
				case Surface.ROTATION_180:
					rotationAngle = 180;
					break;
				case Surface.ROTATION_270:
					rotationAngle = 270;
					break;
				case Surface.ROTATION_0:
				default:
					rotationAngle = 0;
					break;
			}

			mSensorListener = new SensorEventListener() {
				private final float[] mMat = new float[9];
				// Set by onAccuracyChanged; while it is false, readings are ignored and the views
				// keep their last state.
				private boolean mAccurate = true;

				@SuppressWarnings("SuspiciousNameCombination")
				@Override
				public void onSensorChanged(SensorEvent event) {
					if (mAccurate) {
						float[] values = event.values;

						// Transform rotation vector into a rotation matrix
						SensorManager.getRotationMatrixFromVector(mMat, values);

						// At rotation 0 the matrix is remapped onto the unchanged X and Y axes;
						// other rotations are corrected only through rotationAngle below.
						if (rotationAngle == 0) {
							SensorManager.remapCoordinateSystem(mMat, SensorManager.AXIS_X, SensorManager.AXIS_Y, mMat);
						}
						SensorManager.getOrientation(mMat, values); // using the array as output (to limit gc)

						// Compass heading (rounded to 1deg)
						float heading = ((float) Math.round(values[0] * 180.0f / Math.PI) + rotationAngle + 360) % 360;
						graduatedView.setOrientation(heading);

						Location location = Locations.LISTENER.getLocation();
						double lat = location.getLatitude();
						double lng = location.getLongitude();

						// A location without a fix has NaN coordinates; the marker, radar targets,
						// title and arrows are then all hidden.
						if (Double.isNaN(lat) || Double.isNaN(lng)) {
							// No markers if no GPS
							markerView.setAnchor(Float.NaN, Float.NaN, 1);
							radarView.setOrientations(heading, new float[0]);
							title.setVisibility(View.GONE);
							leftArrowView.setVisibility(View.GONE);
							rightArrowView.setVisibility(View.GONE);
						} else {
							// Updated bearing
							final float distance, bearing;
							float[] distanceBearing = new float[2];
							// distanceBetween writes the distance in metres to [0] and the initial
							// bearing in degrees to [1].
							Location.distanceBetween(lat, lng, activity.mLat, activity.mLng, distanceBearing);
							distance = distanceBearing[0];
							bearing = distanceBearing[1];

							radarView.setOrientations(heading, new float[] {bearing});

							// Marker placement
							float[] anchor = graduatedView.getXY(bearing);
							boolean inRange;
							if (anchor == null) {
								// Marker outside of visible range
								markerView.setAnchor(Float.NaN, Float.NaN, 1);
								inRange = false;
								title.setVisibility(View.GONE);
							} else {
								// Marker inside of visible range
								anchor[1] += graduatedView.getY(); // move up (relative to grad view for correct corner)
								markerView.setAnchor(anchor[0], anchor[1], anchor[2]);
								// Only a third getXY value above 0.75 counts as in range; below
								// that the marker is still drawn, but the title is hidden and a
								// side arrow shows.
								inRange = anchor[2] > 0.75f;
								title.setText(activity.mLabel + "\n(" + Locations.formatDistance(distance) + ")");
								title.setVisibility(inRange ? View.VISIBLE : View.GONE);
								title.setAlpha(inRange ? 1 : 0.5f);
							}

							// Arrows that show coords on the right or the left
							if (inRange) {
								leftArrowView.setVisibility(View.GONE);
								rightArrowView.setVisibility(View.GONE);
							} else {
								// The sign of sin(heading - bearing) picks the side and also
								// absorbs wraparound: 90 and 30 give sin 60° > 0, so the left
								// arrow shows; 350 and -20 give sin 370° > 0, also left; 10 and 80
								// give sin -70° < 0, right.
								float x = heading - bearing;
								double opposite = Math.sin(x * Math.PI / 180);
								if (opposite > 0) {
									leftArrowView.setVisibility(View.VISIBLE);
									rightArrowView.setVisibility(View.GONE);
								} else {
									rightArrowView.setVisibility(View.VISIBLE);
									leftArrowView.setVisibility(View.GONE);
								}
							}
						}
					}
				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
					if (sensor == mSensor) {
						// Unreliable readings stop updates in onSensorChanged until the sensor
						// reports a better status.
						mAccurate = accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE;
					}
				}
			};
			// A new listener bound to this resume's views is created each time; onPause
			// unregisters it, so only one is active.
			mSensorManager.registerListener(mSensorListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
		}

		@Override
		public void onPause() {
			Locations.LISTENER.unregisterActive();

			mSensorManager.unregisterListener(mSensorListener, mSensor);
			mSensorListener = null;

			// Called with null to release the camera while the surface survives; a null mCamera is
			// tolerated because both camera calls sit inside catch blocks.
			mTextureListener.onSurfaceTextureDestroyed(null);

			super.onPause();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_compass, container, false);

			TextureView texture = (TextureView) view.findViewById(R.id.texture);
			mTextureListener = new TextureListener();
			// Created together with the view, so it exists before onResume and onPause dereference
			// it.
			texture.setSurfaceTextureListener(mTextureListener);

			ViewGroup overlay = (ViewGroup) view.findViewById(R.id.overlay);

			return view;
		}

		private class TextureListener implements TextureView.SurfaceTextureListener {
			private Camera mCamera;

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				try {
					// Camera 0 is opened only once the texture exists, and it is released in
					// onSurfaceTextureDestroyed or onPause.
					mCamera = Camera.open(0);
					mCamera.setDisplayOrientation(0);
					mCamera.setPreviewTexture(surface);
					mCamera.startPreview();
				} catch (RuntimeException ex) {
					// no permission
					Log.e("Camera", "Failed to start camera preview. (no permission)", ex);
				} catch (IOException ioe) {
					// Only setPreviewTexture declares IOException; on either failure the error is
					// just logged and the preview stays off.
					Log.e("Camera", "Failed to start camera preview.", ioe);
				}
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
				// Do nothing
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				try {
					mCamera.stopPreview();
				} catch (Exception e) {
				} finally {
					try {
						mCamera.release();
					} catch (Exception e) {
					}
				}

				// Cleared so that the null check in onResume reopens the camera on the next
				// resume.
				mCamera = null;
				// Returning true tells TextureView to release the SurfaceTexture itself.
				return true;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
				// Do nothing
			}
		}
	}
}
