/*
 * Draws the current route section from Selection.MANAGER on the map as coloured polylines plus one
 * marker per stage, and lets the user select a stage by tapping its marker. setAdapter rebuilds
 * these shapes and the map from marker options to stages. selectStage and interceptMarkerClicked
 * use that map to find markers, redraw the old and new stage pins and open the info window. Stage
 * selection and the superclass's item selection clear each other: selecting a stage calls
 * selectItem(null), and selecting a non-null item clears the stage. A toggle view shows or hides
 * all stage markers at once.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import fr.talrira.core.Locations.Coordinates;
import fr.talrira.core.Selection;
import fr.talrira.core.types.Route.Detailed;
import fr.talrira.core.types.Route.PointOfInterest;
import fr.talrira.core.types.Route.Section;
import fr.talrira.core.types.Route.Stage;
import fr.talrira.core.types.Route.Track;
import fr.talrira.ui.R;
import fr.talrira.ui.views.helpers.MapView.Pin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public abstract class AbstractFullMapView<T> extends MapViewV2<T> {

	/**
	 * Polylines of the section tracks currently on the map; an empty array means none are drawn,
	 * and fitOn skips them so they never drive the camera fit.
	 */
	private PolylineOptions[] mSectionTracks = new PolylineOptions[0];
	/**
	 * Maps each stage marker's options to its stage. It is null until setAdapter builds it and
	 * null again once the section is gone; while it is null, stage selection only clears state.
	 */
	private Map<MarkerOptions, Stage> mSectionStages = null;
	/**
	 * Stage whose marker gets its info window opened in selectOnInit; selectStage sets it together
	 * with mSelectedStage.
	 */
	private Stage mStageToSelectOnInit = null;
	private Stage mSelectedStage = null;
	
	/**
	 * findViewById returns null when the layout lacks the id, so either pager may be null;
	 * onUseRealMarkersChanged checks mPager for that.
	 */
	protected final CenteredViewPager mPager = (CenteredViewPager) findViewById(R.id.map_pager);
	protected final CenteredViewPager mPager2 = (CenteredViewPager) findViewById(R.id.map_pager2);

	protected AbstractFullMapView(Context context, int layout, int layoutMapID) {
		super(context, layout, layoutMapID);
	}

	public AbstractFullMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AbstractFullMapView(Context context, int layoutMapID) {
		super(context, layoutMapID);
	}
	
	/**
	 * The my-location layer is on only while the map is expanded and the view is enabled.
	 */
	public void onMapExpanded(boolean expanded) {
		setMyLocationEnabled(expanded && isEnabled());
	}
	
	/**
	 * Markers are matched by title. setAdapter titles stage markers "poi/" plus the stage id, so
	 * two markers with the same title count as the same stage.
	 */
	protected boolean compare(Object a, Marker b) {
		return (a instanceof Marker && ((Marker)a).getTitle().equals(b.getTitle()));
	}
	
	/**
	 * Takes the first stored shape whose marker matches the tapped one by title. If its options
	 * belong to a stage and a route section exists, the tap becomes a stage click and is consumed;
	 * otherwise returning false leaves the default marker handling to run.
	 */
	@Override
	protected boolean interceptMarkerClicked(final Marker marker) {
		for(Entry<Object,Object> entry : mShapes.entrySet()) {
			Object value = entry.getValue();
			if(value != null && compare(value, marker)) {
				MarkerOptions options = (MarkerOptions)entry.getKey();
				Stage stage = mSectionStages == null ? null : mSectionStages.get(options);
				if(stage != null) {
					Section section = Selection.MANAGER.getRouteSection();
					if(section != null) {
						onStageClicked(section, stage);
						return true;
					}
				}
				// Only the first title match is examined, even when it is not a stage.
				break;
			}
		}
		
		return false;
	}
	
	protected void onStageClicked(Detailed detailed, Stage stage) {
		selectStage(detailed, stage);
	}
	
	@Override
	protected void selectOnInit() {
		// Opens the info window of every marker mapped to the pending stage (compared by
		// identity), then reports a null selection to the listener.
		Stage stage = mStageToSelectOnInit;
		if(stage != null) {
			Map<MarkerOptions, Stage> stages = mSectionStages;
			if(stages == null) {
				// Without stage markers there is nothing to show, so the selected stage is
				// dropped.
				mSelectedStage = null;
			} else {
				Marker marker;
				for(Entry<MarkerOptions, Stage> entry : stages.entrySet()) {
					if(entry.getValue() == stage) {
						MarkerOptions options = entry.getKey();
						marker = (Marker) mShapes.get(options);
						if(marker != null) {
							marker.showInfoWindow();
						}
					}
				}
			}
			
			if(mSelectionListener != null) mSelectionListener.onSelectionChanged(null);
		}
	}
	
	public void deselectAll() {
		// The stage pin is cleared before the superclass clears the item selection.
		selectStage(Selection.MANAGER.getRouteSection(), null);

		super.deselectAll();
	}
	
	@Override
	protected void selectItem(T item, boolean animate) {
		super.selectItem(item, animate);
		
		// Only a non-null item clears the stage. selectStage itself calls selectItem(null), so
		// this guard keeps the two methods from calling each other without end.
		if(item != null) {
			selectStage(Selection.MANAGER.getRouteSection(), null, animate);
		}
	}
	
	public Stage getSelectedStage() {
		return mSelectedStage;
	}
	
	public void selectStage(final Detailed detailed, final Stage stage) {
		selectStage(detailed, stage, false);
	}
	
	/**
	 * Redraws the previously selected stage's pin with a false flag and the new stage's pin with
	 * true, then clears the item selection. A null detailed, or no stage markers, clears both
	 * stage fields without touching any marker. A null stage only redraws the previous pin.
	 */
	protected void selectStage(final Detailed detailed, final Stage stage, boolean animate) {
		if(detailed == null) {
			mStageToSelectOnInit = null;
			mSelectedStage = null;
			return;
		} else {
			final Map<MarkerOptions, Stage> stages = mSectionStages;
			if(stages == null) {
				mStageToSelectOnInit = null;
				mSelectedStage = null;
				return;
			} else {
				Stage previousSelectedStage = mSelectedStage;
				mSelectedStage = stage;
				mStageToSelectOnInit = stage;
				
				if(previousSelectedStage != null) {
					// A stage's rank picks its pin: the first stage in track order gets the start
					// pin, the last gets the finish pin and the others the plain pin. With three
					// stages the second gets Pin.STAGE; a lone stage gets STAGE_START because that
					// test comes first.
					int totalStages = 0;
					for(Track track : detailed.getTracks()) {
						for(PointOfInterest poi : track.getPointsOfInterest()) {
							if(poi instanceof Stage) ++totalStages;
						}
					}

					// count ends at the 1-based position of the previous stage in track order; if
					// the stage is not found, count equals totalStages.
					int count = 0;

					counting:
					for(Track track : detailed.getTracks()) {
						for(PointOfInterest poi : track.getPointsOfInterest()) {
							if(poi instanceof Stage) {
								++count;
								if(poi == previousSelectedStage) break counting;
							}
						}
					}
					
					for(Entry<MarkerOptions, Stage> entry : stages.entrySet()) {
						if(entry.getValue() == previousSelectedStage) {
							Pin pin;
							if(count == 1) {
								pin = Pin.STAGE_START;
							} else if(count == totalStages) {
								pin = Pin.STAGE_FINISH;
							} else {
								pin = Pin.STAGE;
							}

							// The track colour is looked up only when there is more than one
							// track, matching the stage by identity or by id. With a single track,
							// 0 is passed to createBitmap.
							int color = 0;
							if(detailed.getTracks().length > 1) {
								for(Track track : detailed.getTracks()) {
									PointOfInterest pois[] = track.getPointsOfInterest();
									if(pois.length == 0) continue;

									for(PointOfInterest poi : pois) {
										if(poi == previousSelectedStage || poi.getId().equals(previousSelectedStage.getId())) {
											color = track.getColor();
											break;
										}
									}
									
									if(color != 0) break;
								}
							}

							MarkerOptions options = entry.getKey();
							Marker marker = (Marker) mShapes.get(options);
							
							// options.icon changes the options object and returns it, so the entry
							// is removed and put back under the same key with its new icon. A live
							// marker also gets the icon set directly; a null value only has its
							// options updated.
							if(marker == null) {
								mShapes.remove(options);
								mShapes.put(options.icon(BitmapDescriptorFactory.fromBitmap(pin.createBitmap(detailed.getSource(), color, previousSelectedStage.getLabel(), false, previousSelectedStage.isSpecial()))), null);
							} else {
								mShapes.remove(options);
								BitmapDescriptor ic = BitmapDescriptorFactory.fromBitmap(pin.createBitmap(detailed.getSource(), color, previousSelectedStage.getLabel(), false, previousSelectedStage.isSpecial())); 
								marker.setIcon(ic);
								mShapes.put(options.icon(ic), marker);
							}
							
							break;
						}
					}
				}

				// Same rank and colour logic for the newly selected stage. Its pin uses true, and
				// its info window opens when a live marker exists.
				if(stage != null) {
					int totalStages = 0;
					for(Track track : detailed.getTracks()) {
						for(PointOfInterest poi : track.getPointsOfInterest()) {
							if(poi instanceof Stage) ++totalStages;
						}
					}

					int count = 0;

					counting:
					for(Track track : detailed.getTracks()) {
						for(PointOfInterest poi : track.getPointsOfInterest()) {
							if(poi instanceof Stage) {
								++count;
								if(poi == stage) break counting;
							}
						}
					}
					
					for(Entry<MarkerOptions, Stage> entry : stages.entrySet()) {
						if(entry.getValue() == stage) {
							Pin pin;
							if(count == 1) {
								pin = Pin.STAGE_START;
							} else if(count == totalStages) {
								pin = Pin.STAGE_FINISH;
							} else {
								pin = Pin.STAGE;
							}
							
							int color = 0;
							if(detailed.getTracks().length > 1) {
								for(Track track : detailed.getTracks()) {
									PointOfInterest pois[] = track.getPointsOfInterest();
									if(pois.length == 0) continue;

									for(PointOfInterest poi : pois) {
										if(poi == stage || poi.getId().equals(stage.getId())) {
											color = track.getColor();
											break;
										}
									}
									
									if(color != 0) break;
								}
							}

							MarkerOptions options = entry.getKey();
							Marker marker = (Marker) mShapes.get(options);
							
							if(marker == null) {
								mShapes.remove(options);
								mShapes.put(options.icon(BitmapDescriptorFactory.fromBitmap(pin.createBitmap(detailed.getSource(), color, entry.getValue().getLabel(), true, stage.isSpecial()))), null);
							} else {
								mShapes.remove(options);
								BitmapDescriptor ic = BitmapDescriptorFactory.fromBitmap(pin.createBitmap(detailed.getSource(), color, entry.getValue().getLabel(), true, stage.isSpecial())); 
								marker.setIcon(ic);
								mShapes.put(options.icon(ic), marker);

								marker.showInfoWindow();
							}
							
							break;
						}
					}

					// Selecting a stage clears the item selection. The selectItem override skips
					// clearing the stage for a null item, so this does not loop.
					selectItem(null, animate);
				}
			}
		}
	}
	
	/**
	 * Section polylines never count toward fitting, stage markers count only while visible, and
	 * every other shape follows the superclass rule.
	 */
	public boolean fitOn(final Object shape) {
		for(Object object : mSectionTracks) {
			if(shape == object) {
				return false;
			}
		}
		
		if(shape instanceof MarkerOptions) return ((MarkerOptions)shape).isVisible();
		else return super.fitOn(shape);
	}
	
	/**
	 * Removes the previous section's polylines and stage markers. If selections are displayed, it
	 * rebuilds them from the current route section, then hands the adapter to the superclass.
	 */
	public void setAdapter(MapAdapter<T> adapter) {
		if(mSectionTracks.length > 0) {
			for(PolylineOptions object : mSectionTracks) {
				removeShape(object, true);
			}
		}
		if(mSectionStages != null) for(MarkerOptions options : mSectionStages.keySet()) {
			removeShape(options, true);
		}
		
		if(displaySelections()){
			final Section section = Selection.MANAGER.getRouteSection();
			if(section != null) {
				Track tracks[] = section.getTracks();
				PolylineOptions polylines[] = new PolylineOptions[tracks.length];
				for(int i = 0 ; i < tracks.length ; i++) {
					Track track = tracks[i];
					
					Coordinates inputcoordinates[] = track.getCoordinates();
					LatLng outputCoordinates[] = new LatLng[inputcoordinates.length];
					for(int i2 = 0 ; i2 < inputcoordinates.length ; i2++) {
						Coordinates coords = inputcoordinates[i2];
						
						outputCoordinates[i2] = new LatLng(coords.latitude, coords.longitude);
					}

					// getDimension gives the width already converted to pixels.
					float lineWidth = getContext().getResources().getDimension(R.dimen.route_line_width);
					polylines[i] = new PolylineOptions()
							.color(track.getColor())
							.width(lineWidth)
							.add(outputCoordinates);
					addShape(polylines[i], true);
				}
				mSectionTracks = polylines;

				mSectionStages = new HashMap<MarkerOptions, Stage>();
				
				// Pins use a rank counted across all tracks. For example, tracks holding 2 and 1
				// stages give start, plain, finish.
				int totalStages = 0;
				for(Track track : tracks) {
					for(PointOfInterest poi : track.getPointsOfInterest()) {
						if(poi instanceof Stage) ++totalStages;
					}
				}

				int count = 0;

				for(Track track : tracks) {
					for(PointOfInterest poi : track.getPointsOfInterest()) {
						if(poi instanceof Stage) {
							Pin pin;
							if(++count == 1) {
								pin = Pin.STAGE_START;
							} else if(count == totalStages) {
								pin = Pin.STAGE_FINISH;
							} else {
								pin = Pin.STAGE;
							}

							Stage stage = (Stage)poi;

							// compare uses the "poi/" + id title to map a tapped marker back to
							// these options. Initial visibility follows
							// displaySelectionsByDefault.
							MarkerOptions options = new MarkerOptions()
								.title("poi/" + stage.getId())
								.position(new LatLng(stage.getLatitude(), stage.getLongitude()))
								.icon(BitmapDescriptorFactory.fromBitmap(pin.createBitmap(section.getSource(), track.getColor(), stage.getLabel(), false, stage.isSpecial())))
								.visible(displaySelectionsByDefault());

							mSectionStages.put(options, stage);

							addShape(options, true);
						}
					}
				}
			} else {
				// With no section, any remaining section shapes are removed and both fields are
				// reset, so later selectStage calls only clear state.
				if(mSectionTracks.length > 0) {
					for(PolylineOptions object : mSectionTracks) {
						removeShape(object, true);
					}
					
					mSectionTracks = new PolylineOptions[0];

					for(MarkerOptions options : mSectionStages.keySet()) {
						removeShape(options, true);
					}

					mSectionStages = null;
				}
			}
		}
		
		super.setAdapter(adapter);
	}
	
	protected void onUseRealMarkersChanged(boolean useRealMarkers) {
		// The pager shows only when real markers are in use and an item is selected.
		if(mPager != null) mPager.setVisibility(useRealMarkers && getSelectedItem() != null ? VISIBLE : GONE);
	}
	
	protected PagerAdapter getViewPagerAdapter() {
		// Expects the pager's adapter to be a CenteredViewPager.Wrapped and returns the adapter it
		// wraps; any other adapter type throws ClassCastException.
		final PagerAdapter wrapped = mPager.getAdapter();
		CenteredViewPager.Wrapped pagerAdapter = (CenteredViewPager.Wrapped)wrapped;
		
		return pagerAdapter.getDelegate();
	}
	
	protected boolean displaySelectionsButton() {
		return displaySelections();
	}
	
	/**
	 * The selection view acts as a toggle, shown only when displaySelectionsButton is true and a
	 * route section exists. Its selected state mirrors whether the stage markers are visible,
	 * starting from displaySelectionsByDefault.
	 */
	protected void onContentViewCreated(View contentView) {
		final View selection = contentView.findViewById(R.id.selection);
		if(selection != null) {
			if(displaySelectionsButton() && Selection.MANAGER.getRouteSection() != null) {
				selection.setVisibility(View.VISIBLE);
				selection.setSelected(displaySelectionsByDefault());
				selection.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						selection.setSelected(!selection.isSelected());
						
						final boolean selected = selection.isSelected();
						// Both the stored options and any live marker get the new visibility,
						// re-put under the same options key as in selectStage.
						if(mSectionStages != null) for(Iterator<Entry<MarkerOptions, Stage>> it = mSectionStages.entrySet().iterator() ; it.hasNext() ;) {
							Entry<MarkerOptions, Stage> entry = it.next();

							MarkerOptions options = entry.getKey();
							Marker marker = (Marker) mShapes.get(options);
							if(marker == null) {
								mShapes.remove(options);
								mShapes.put(options.visible(selected), null);
							} else {
								mShapes.remove(options);
								marker.setVisible(selected);
								mShapes.put(options.visible(selected), marker);
							}
						}
						
						// Hiding the markers also drops a selected stage, through deselectAll.
						if(!selected) {
							Stage selected2 = getSelectedStage();
							if(selected2 != null) deselectAll();
						}
					}
		        });
			} else {
				selection.setVisibility(View.GONE);
				selection.setOnClickListener(null);
			}
		}		
	}
	
	/**
	 * Subclasses override these two hooks; by default sections are drawn and stage markers start
	 * hidden.
	 */
	protected boolean displaySelections() {
		return true;
	}
	
	protected boolean displaySelectionsByDefault() {
		return false;
	}

}
