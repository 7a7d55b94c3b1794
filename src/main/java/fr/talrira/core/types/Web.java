/*
 * Describes web content items and the helpers that turn URLs into app objects. Params computes the
 * value of each named URL parameter on demand: device location, language, a fixed version number,
 * the main colour, the signed-in user's name, and a shared coordinate pinned to a stage of the
 * selected route. Utils maps a URL to a lightweight Item.Overview when its prefix names a known
 * source or zone. It can also map a URL to an Intent for dialling, mail, the store, streaming,
 * video or PDF handling. The nested interfaces add URL, parameter and content accessors to the
 * item contracts.
 */
package fr.talrira.core.types;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import fr.talrira.core.App;
import fr.talrira.core.Locales;
import fr.talrira.core.Locations;
import fr.talrira.core.Selection;

import java.util.Locale;
import java.util.Map;

public interface Web extends Item {
	public static enum Params {
		LATITUDE,
		LONGITUDE,
		SHARED_LATITUDE,
		SHARED_LONGITUDE,
		LANGUAGE,
		VERSION,
		MAIN_COLOR,
		ACCOUNT_NAME;
		
		/**
		 * Returns the parameter's value as a string, or null when it is unavailable. action is
		 * used only by MAIN_COLOR.
		 */
		public String getValue(String action) {
			SharedPreferences prefs;
			switch (this) {
				case LATITUDE:
					// If there is no location fix, or the coordinate is NaN, the result is null
					// rather than a placeholder value.
					Location latitudeLocation = Locations.LISTENER.getLocation();
					if (latitudeLocation == null) {
						return null;
					}
					double latitude = latitudeLocation.getLatitude();
					if (Double.isNaN(latitude)) {
						return null;
					}
					return String.valueOf(latitude);
				case LONGITUDE:
					Location longitudeLocation = Locations.LISTENER.getLocation();
					if (longitudeLocation == null) {
						return null;
					}
					double longitude = longitudeLocation.getLongitude();
					if (Double.isNaN(longitude)) {
						return null;
					}
					return String.valueOf(longitude);
				case LANGUAGE:
					return Locales.toCode(Locale.getDefault());
				case VERSION:
					return String.valueOf(81);
				case MAIN_COLOR:
					// Masking with 0xFFFFFF drops the alpha byte, so the result is always six hex
					// digits; for example, 0xFF3366CC becomes #3366CC.
					return String.format("#%06X", App.Colors.MAIN.getColor(action) & 0xFFFFFF);
				case ACCOUNT_NAME:
					prefs = App.get().getSharedPreferences("user", Context.MODE_PRIVATE);
					String cookie = prefs.getString("COOKIE", null);
					// A missing cookie is taken to mean signed out, so the result is null even if
					// name entries are still stored.
					if (cookie == null) {
						return null;
					}
					String lastName = prefs.getString("LASTNAME", "");
					String firstName = prefs.getString("FIRSTNAME", "");
					// Whitespace inside each name becomes a non-breaking space, which leaves the
					// single ASCII space between last and first name as the only breaking point. A
					// missing name defaults to empty.
					return lastName.replaceAll("\\s", "\u00a0") + " " + firstName.replaceAll("\\s", "\u00a0");
				case SHARED_LATITUDE:
					Route.Section section = Selection.MANAGER.getRouteSection();
					if (section == null) {
						// Without a selected route section, the default location is used instead.
						return String.valueOf(Locations.LISTENER.getDefaultLocation().getLatitude());
					}
					// Nearest stage to the user, or the first stage when the user is too far away
					Location sharedLatitudeLocation = Locations.LISTENER.getLocationOrOverride();
					Route.PointOfInterest nearestLatitudePoi = null;
					float latitudeDistance = Float.POSITIVE_INFINITY;
					Route.Stage latitudePrimaryStage = null;
					float[] latitudeResults = new float[1];
					// Scans the stages of every track in order. The first stage seen is remembered
					// as the fallback, and distanceBetween writes the distance in metres into
					// results[0].
					for (Route.Track track:section.getTracks()) {
						for (Route.PointOfInterest poi:track.getPointsOfInterest()) {
							if (poi instanceof Route.Stage) {
								Route.Stage stage = (Route.Stage) poi;
								if (latitudePrimaryStage == null) {
									latitudePrimaryStage = stage;
								}
								Location.distanceBetween(stage.getLatitude(), stage.getLongitude(), sharedLatitudeLocation.getLatitude(), sharedLatitudeLocation.getLongitude(), latitudeResults);
								if (latitudeResults[0] < latitudeDistance) {
									latitudeDistance = latitudeResults[0];
									nearestLatitudePoi = stage;
								}
							}
						}
					}
					// If no track has a stage, the default location is used.
					if (nearestLatitudePoi == null) {
						return String.valueOf(Locations.LISTENER.getDefaultLocation().getLatitude());
					}
					// When even the nearest stage is more than 50 km (50000 m) away, the route's
					// first stage is used instead. latitudePrimaryStage cannot be null here,
					// because it is set in the same branch as nearestLatitudePoi.
					if (latitudeDistance > 50000.0F) {
						return String.valueOf(latitudePrimaryStage.getLatitude());
					}
					return String.valueOf(nearestLatitudePoi.getLatitude());
				// Makes the same selection as SHARED_LATITUDE but returns the chosen stage's
				// longitude, so the two values describe one point.
				case SHARED_LONGITUDE:
					Route.Section section2 = Selection.MANAGER.getRouteSection();
					if (section2 == null) {
						return String.valueOf(Locations.LISTENER.getDefaultLocation().getLongitude());
					}
					Location sharedLongitudeLocation = Locations.LISTENER.getLocationOrOverride();
					Route.PointOfInterest nearestLongitudePoi = null;
					float longitudeDistance = Float.POSITIVE_INFINITY;
					Route.Stage longitudePrimaryStage = null;
					float[] longitudeResults = new float[1];
					// Every track is scanned, in the same order as for SHARED_LATITUDE.
					for (Route.Track track:section2.getTracks()) {
						for (Route.PointOfInterest poi:track.getPointsOfInterest()) {
							if (poi instanceof Route.Stage) {
								Route.Stage stage = (Route.Stage) poi;
								if (longitudePrimaryStage == null) {
									longitudePrimaryStage = stage;
								}
								Location.distanceBetween(stage.getLatitude(), stage.getLongitude(), sharedLongitudeLocation.getLatitude(), sharedLongitudeLocation.getLongitude(), longitudeResults);
								if (longitudeResults[0] < longitudeDistance) {
									longitudeDistance = longitudeResults[0];
									nearestLongitudePoi = stage;
								}
							}
						}
					}
					if (nearestLongitudePoi == null) {
						return String.valueOf(Locations.LISTENER.getDefaultLocation().getLongitude());
					}
					if (longitudeDistance > 50000.0F) {
						return String.valueOf(longitudePrimaryStage.getLongitude());
					}
					return String.valueOf(nearestLongitudePoi.getLongitude());
				default:
					throw new RuntimeException();
			}
		}
	}
	
	public static class Utils {
		/**
		 * Returns an overview for URLs of the form zone:..., where the colon comes before the
		 * first slash, for example zone:/path. Any other URL, or any exception, gives null.
		 */
		public static Item.Overview getOverview(final String url) {
			if (url == null) {
				return null;
			}
			try {
				int index1 = url.indexOf(':');
				int index2 = url.indexOf('/');
				if (index1 != -1 && index2 != -1 && index2 >= index1) {
					final String zone = url.substring(0, index1);
					String source = App.get().getSource();
					// The app's own source is accepted directly, with one exact URL mapped to the
					// people overview. Other zones must match the label of a configured side-menu
					// zone.
					boolean found = source.equals(zone);
					if (found) {
						if ((source + ":/account_entries_people").equals(url)) {
							return new Account.PeopleOverviewFromWeb();
						}
					} else {
						for (SideMenu.Zone z:App.Sources.ZONES.get()) {
							if (z.label.equals(zone)) {
								found = true;
								break;
							}
						}
					}
					if (found) {
						// The generic overview carries only the URL and zone. It has no position,
						// ratings or times, and toBundle throws, so it cannot be turned into a
						// Bundle.
						return new Item.Overview() {
							@Override
							public String getFullId() {
								return url;
							}
							@Override
							public String getSource() {
								return zone;
							}
							@Override
							public Bundle toBundle() {
								throw new RuntimeException();
							}
							@Override
							public boolean canDisplayAsMenu() {
								return false;
							}
							@Override
							public long getEndTime() {
								return 0;
							}
							@Override
							public String getImageUrl() {
								return null;
							}
							@Override
							public Item.LabelRating[] getLabelRatings() {
								return new Item.LabelRating[0];
							}
							@Override
							public float getLatitude() {
								return Float.NaN;
							}
							@Override
							public String getLocationName() {
								return null;
							}
							@Override
							public float getLongitude() {
								return Float.NaN;
							}
							@Override
							public String getName() {
								return "overview";
							}
							@Override
							public String getParentId() {
								return null;
							}
							@Override
							public int getRating() {
								return 0;
							}
							@Override
							public int getRatingCount() {
								return 0;
							}
							@Override
							public long getStartTime() {
								return 0;
							}
							@Override
							public int getStickerImageResourceId() {
								return 0;
							}
							@Override
							public String getType() {
								return "item";
							}
							@Override
							public boolean hasDeals() {
								return false;
							}
							@Override
							public boolean isAvailableOffline() {
								return true;
							}
						};
					}
				}
			} catch (Exception e) {
			}
			return null;
		}
		
		public static Intent getIntent(String url) {
			if (url == null) {
				return null;
			}
			try {
				Intent intent;
				Uri uri = Uri.parse(url);
				// A URL without a scheme makes getScheme return null. The resulting exception is
				// caught below and yields null.
				String scheme = uri.getScheme().toLowerCase();
				String path = uri.getLastPathSegment();
				
				if ("tel".equals(scheme)) {
					// Drops everything from the first question mark on, so tel:123?x=1 dials
					// tel:123.
					String nohead = uri.toString().replaceAll("\\?.*$", "");
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(nohead));
				} else if ("mailto".equals(scheme)) {
					intent = new Intent(Intent.ACTION_SENDTO, uri);
				} else if ("market".equals(scheme)) {
					intent = new Intent(Intent.ACTION_VIEW, uri);
				} else if ("rtsp".equals(scheme)) {
					intent = new Intent(Intent.ACTION_VIEW, uri);
				} else if (path != null) {
					path = path.toLowerCase();
					
					if (path.endsWith(".mp4") || path.endsWith(".mkv") || path.endsWith(".webm") || path.endsWith(".3gp") || path.endsWith(".ts")) {
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, "video/*");
					} else if (path.endsWith(".pdf")) {
						// PDF handling is delegated entirely, and the flags below are not added to
						// that intent.
						return Pdf.Utils.getIntent(url);
					} else {
						intent = null;
					}
				} else {
					intent = null;
				}
				
				if (intent != null) {
					// Opens the target without keeping it in the history stack, allows it to run
					// in a separate task, and clears it when the task is reset.
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				}
				
				return intent;
			} catch (Exception e) {
				return null;
			}
		}
		
		/**
		 * Only spaces are encoded, so a b becomes a%20b. Other reserved characters pass through
		 * unchanged.
		 */
		public static String fixEncode(String string) {
			if (string == null) {
				return null;
			}
			return string.replace(" ", "%20");
		}
	}
	
	public static interface Overview extends Web, Item.Overview {
		public String getUrl();
		public Map<Web.Params, String> getUrlParams();
	}
	
	public static interface Detailed extends Web, Item.Detailed {
		public String getTitle();
		public String getUrl();
		public Map<Web.Params, String> getUrlParams();
		public String getHtmlContent();

		public boolean needsAccount();
	}
	
	public static interface Prebuilt extends Item.Prebuilt, Web.Overview, Web.Detailed {
	}
}
