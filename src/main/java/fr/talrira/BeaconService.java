/*
 * Runs a background Android service that ranges Bluetooth beacons, matches them against a stored
 * catalogue of known beacons with attached actions, and posts a notification when an action's
 * ENTER or LEAVE condition holds. onStartCommand reschedules the service by alarm, loads the
 * catalogue from SharedPreferences, refreshes it from a web API when it is empty or stale, and
 * binds BeaconCons to the BeaconManager. BeaconCons starts ranging and posts each result as a
 * BeaconEvent on Events.BEACON. onEventMainThread matches that result against mBeacons, stamps the
 * beacons it sees, fires actions through trigger and persists state with save. mBeacons is the
 * shared state: the network callback writes it and the event handler reads it.
 */
package fr.talrira;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.util.Pair;
import android.util.Base64;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RangedBeacon;
import org.json.JSONArray;
import org.json.JSONObject;

public class BeaconService extends Service {

	/**
	 * Minimum gap between two runs of the same action: 1000*60*60*12 = 43,200,000 ms, twelve
	 * hours, which still fits in an int.
	 */
	private static final int LAST_RUN_TIMEOUT = 1000 * 60 * 60 * 12;

	private BeaconCons mBeaconCons;
	private BeaconManager mBeaconManager;
	private SharedPreferences mPrefs;
	/**
	 * Catalogue keyed by beacon UUID string. Each set holds the beacons that share that UUID, told
	 * apart by major and minor. The network callback replaces it wholesale, and save() writes it
	 * to prefs.
	 */
	private Map<String, Set<OrangeBeacon>> mBeacons;

	@Override
	public void onCreate() {
		super.onCreate();

		// The same prefs file holds the serialized catalogue under "BEACONS" and the last refresh
		// time under "LAST_MAJ".
		mPrefs = getSharedPreferences( "BEACONS", MODE_PRIVATE );

		mBeacons = new HashMap<>();
		mBeaconManager = BeaconManager.getInstanceForApplication( App.get() );
		mBeaconCons = new BeaconCons( mBeaconManager );

		// Both layouts are registered here, before BeaconCons starts ranging, because the manager
		// only reports frames that match a registered parser.
		mBeaconManager.getBeaconParsers().add(
		    new BeaconParser().setBeaconLayout( "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24" ) );
		mBeaconManager.getBeaconParsers().add(
		    new BeaconParser().setBeaconLayout( "m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25" ) );

		// Registering with Events.BEACON lets onEventMainThread receive the BeaconEvents posted
		// from BeaconCons; onDestroy undoes all three registrations.
		Events.MAIN.register( this );
		Events.DATA.register( this );
		Events.BEACON.register( this );
	}


	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}


	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Request code 2 with the same explicit intent gives a matching PendingIntent on every
		// start, so the cancel below drops any alarm from an earlier start and only one alarm
		// stays pending.
		PendingIntent alarmIntent = PendingIntent.getService( this, 2, new Intent( this, BeaconService.class ), 0 );
		AlarmManager alarm = (AlarmManager) getSystemService( ALARM_SERVICE );

		// The service restarts itself about every five minutes: 1000*60*5 = 300,000 ms from now.
		long timeout = System.currentTimeMillis() + ( 1000 * 60 * 5 );

		alarm.cancel( alarmIntent );

		if ( Build.VERSION.SDK_INT >= 19 ) {
			// From API 19 the alarm may fire anywhere in a 150,000 ms window after the timeout,
			// which lets the system batch it; older versions fire at the exact time.
			alarm.setWindow( AlarmManager.RTC, timeout, ( 1000 * 60 * 2 ) + ( 1000 * 30 ), alarmIntent );
		} else {
			alarm.set( AlarmManager.RTC, timeout, alarmIntent );
		}

		final BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();
		boolean isAvailable = bleAdapter != null && bleAdapter.isEnabled();

		// Credentials are looked up by resource name at run time; getIdentifier returns 0 when no
		// such string resource exists, and the check below treats that as missing.
		int key = getResources().getIdentifier( "orange_beacon_login", "string", getPackageName() );
		int secret = getResources().getIdentifier( "orange_beacon_pwd", "string", getPackageName() );


		// Without credentials or an enabled adapter, the alarm is cancelled and the service stops,
		// so it will not restart itself until something starts it again.
		if ( key == 0 || secret == 0 || !isAvailable ) {
			Log.w( "BeaconService", "Login are empty or bluetooth not available : "
			    + "bluetooth_available=" + isAvailable );
			alarm.cancel( alarmIntent );
			stopSelf();
			return super.onStartCommand( intent, flags, startId );
		}

		//Load beacons from SharedPref
		final String beaconsRaw = mPrefs.getString( "BEACONS", null );
		// The saved copy is loaded only when nothing is in memory, so a repeated start by the
		// alarm keeps the live catalogue, with its times and last runs, instead of reloading.
		if ( beaconsRaw != null && ( mBeacons == null || mBeacons.isEmpty() ) ) {
			try {
				final ObjectInputStream ois = new ObjectInputStream(
				    new ByteArrayInputStream( Base64.decode( beaconsRaw, Base64.DEFAULT ) ) );
				mBeacons = (HashMap)ois.readObject();

				final Iterator<Map.Entry<String, Set<OrangeBeacon>>> itr = mBeacons.entrySet().iterator();
				while ( itr.hasNext() ) {
					final Set<OrangeBeacon> beacons = itr.next().getValue();
					// Resetting every time to 0 keeps restored beacons out of the LEAVE window,
					// which needs a time between 90 s and 15 min ago; 0 is far older than that.
					for ( OrangeBeacon beacon : beacons ) beacon.setTime( 0 );
				}
			} catch ( Exception e ) {
				// If decoding or reading fails, mBeacons is not assigned and stays empty, so the
				// refresh condition below holds.
				e.printStackTrace();
			}
		}

		//Refresh DB beacons if needed
		if ( mBeacons == null || mBeacons.isEmpty() || mPrefs.getLong( "LAST_MAJ", Long.MAX_VALUE ) + ( 1000 * 60 * 60 * 6 ) < new Date().getTime() ) {
			// A refresh runs when the catalogue is empty or LAST_MAJ is more than six hours
			// (21,600,000 ms) old. With no LAST_MAJ stored, Long.MAX_VALUE plus that amount
			// overflows to a large negative number, which is below now, so a first run also
			// refreshes.
			final String username = getString( key );
			final String password = getString( secret );
			final Map<String, String> header = new HashMap<>();
			header.put( "Authorization", "Basic " + B64.NORMAL.encode( username + ":" + password ) );

			// parse builds a fresh map from the response, and only success installs it, so
			// onEventMainThread keeps using the old catalogue until then. On failure, mBeacons and
			// LAST_MAJ are left unchanged, so a later start tries again.
			NetworkRequests.NOT_CACHED.getJSON( "https://api.beacon.orange.fr/v1/ibeacons", null, null, header, new JSONParser<Map<String, Set<OrangeBeacon>>>() {
				@Override
				public Map<String, Set<OrangeBeacon>> parse( JSONObject json, int code ) {
					final Map<String, Set<OrangeBeacon>> beacons = new HashMap<>();

					// Expects the beacons in an array under "array" and skips entries that are not
					// objects; a missing array gives an empty map, which success would still
					// store.
					final JSONArray array = json.optJSONArray( "array" );
					if ( array != null ) for ( int i = 0; i < array.length(); i++ ) {
						final JSONObject obj = array.optJSONObject( i );
						if ( obj != null ) {
							final String id = obj.optString( "id" );
							final String uuid = obj.optString( "uuid" );
							final String major = obj.optString( "major" );
							final String minor = obj.optString( "minor" );

							if ( id == null || uuid == null || major == null || minor == null ) continue;

							final OrangeBeacon beacon = new OrangeBeacon( id, uuid, major, minor );

							final JSONArray actions = obj.optJSONArray( "actions" );

							if ( actions != null ) for ( int j = 0; j < actions.length(); j++ ) {
								final JSONObject action = actions.optJSONObject( j );
								if ( action == null ) continue;

								final String proximity = action.optString( "proximity" );
								final String direction = action.optString( "direction" );
								final String title = action.optString( "title" );
								final String url = action.optString( "action" );

								final String weekly_start_raw = action.optString( "weekly_start" );
								final String weekly_end_raw = action.optString( "weekly_end" );

								Integer weekly_start = null;
								Integer weekly_end = null;
								// A value that fails to parse ends the block. If start fails,
								// neither bound is set; if only end fails, start is kept but end
								// stays null. Either way isPlanned is false and the action runs at
								// any time of the week.
								try {
									if ( weekly_start_raw != null )
										weekly_start = Integer.parseInt( weekly_start_raw );
									if ( weekly_end_raw != null )
										weekly_end = Integer.parseInt( weekly_end_raw );
								} catch ( NumberFormatException e ) {
								}

								// Actions go into a HashSet whose equality ignores lastRun and the
								// weekly bounds, so of two entries that differ only in schedule,
								// only the first is kept.
								beacon.addAction( new OrangeBeaconAction( proximity, direction, title, url,
								    weekly_start, weekly_end ) );
							}

							// Beacons are grouped by UUID. OrangeBeacon has no equals, so every
							// parsed beacon is kept, even when its identifiers repeat.
							if ( !beacons.containsKey( beacon.getUuid() ) ) {
								beacons.put( beacon.getUuid(), new HashSet<OrangeBeacon>() );
							}

							beacons.get( beacon.getUuid() ).add( beacon );
						}
					}

					return beacons;
				}
			}, new Requests.EventCreator<Map<String, Set<OrangeBeacon>>>() {
				@Override
				public <D extends Map<String, Set<OrangeBeacon>>> Events.Event success( int id, D data ) {
					// The new map replaces the catalogue wholesale, so its actions start again
					// with lastRun 0. It is saved at once and LAST_MAJ is stamped, so the next
					// refresh waits six hours.
					mBeacons = data;


					save();

					mPrefs.edit().putLong( "LAST_MAJ", new Date().getTime() ).apply();
					return new DummyEvent();
				}


				@Override
				public Events.Event failure( int id ) {
					return new DummyEvent();
				}
			}, 0 );
		}

		mBeaconManager.bind( mBeaconCons );
		return super.onStartCommand( intent, flags, startId );
	}


	/**
	 * Empty marker event returned by both callbacks of the refresh request.
	 */
	private static class DummyEvent implements Events.Event {

	}


	/**
	 * Writes the whole catalogue, including each action's lastRun and each beacon's time, as a
	 * Java-serialized object encoded in Base64 under "BEACONS"; onStartCommand reverses these
	 * steps. Every nested class must stay Serializable for this to work.
	 */
	private void save() {
		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final ObjectOutputStream oos = new ObjectOutputStream( bos );
			oos.writeObject( mBeacons );
			oos.close();

			mPrefs.edit().putString( "BEACONS",
			    Base64.encodeToString( bos.toByteArray(), Base64.DEFAULT ) ).apply();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}


	@Override
	public void onDestroy() {
		// Saving before unbinding keeps the last runs, so the twelve-hour gap still applies after
		// the service is recreated.
		save();

		mBeaconManager.unbind( mBeaconCons );

		Events.MAIN.unregister( this );
		Events.DATA.unregister( this );
		Events.BEACON.unregister( this );
		super.onDestroy();
	}


	/**
	 * beaconId is the beacon's UUID and serves as the notification tag with id 3. A later trigger
	 * for the same UUID replaces the shown notification, and dismiss cancels it using the same tag
	 * and id.
	 */
	private void trigger( OrangeBeaconAction action, final String beaconId ) {
		NotificationManagerCompat mgr = NotificationManagerCompat.from( this );

		NotificationCompat.Builder builder = new NotificationCompat.Builder( this );

		builder.setStyle( new NotificationCompat.InboxStyle().setSummaryText( action.getTitle() ) );
		builder.setContentTitle( getString(
		    getResources().getIdentifier( "app_name", "string", getPackageName() ) ) );
		builder.setContentText( action.getTitle() );
		builder.setSmallIcon( R.drawable.ic_notification_deals );
		builder.setAutoCancel( true )
			.setOnlyAlertOnce( true );
		builder.setColor( 0xffe79c18 );

		final Intent specialResultIntent = new Intent( this, MainActivity.class );
		specialResultIntent.putExtra( "NOTIFICATION", true );
		// Tapping the notification opens MainActivity with the action's URL as data and a
		// NOTIFICATION extra; FLAG_CANCEL_CURRENT replaces any matching earlier pending intent, so
		// the current data is carried.
		specialResultIntent.setData( Uri.parse( action.getAction() ) );
		specialResultIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		final PendingIntent specialResultPendingIntent = PendingIntent.getActivity(
		    this, 2, specialResultIntent, PendingIntent.FLAG_CANCEL_CURRENT );
		builder.setContentIntent( specialResultPendingIntent );

		mgr.notify( beaconId, 3, builder.build() );
	}


	private void dismiss( OrangeBeacon beacon ) {
		NotificationManagerCompat mgr = NotificationManagerCompat.from( this );

		mgr.cancel( beacon.getUuid(), 3 );
	}


	/**
	 * A seen beacon matches a catalogue entry when its uuid, major and minor strings are all
	 * equal, and each match gets its time set to now. ENTER actions fire for beacons matched in
	 * this batch, and LEAVE actions for beacons last seen between 90 s and 15 min ago. Either kind
	 * fires only when its lastRun is more than twelve hours old and shouldTriggerAction agrees.
	 */
	public void onEventMainThread( BeaconEvent e ) {
		Map<String, Pair<OrangeBeacon, Beacon>> beacons = new HashMap<>();

		shouldTriggerAction(new OrangeBeaconAction("FAR", "ENTER", "title", "", 421200, 424740));
		for ( Beacon b : e.beacons ) {
			if ( b.getServiceUuid() == 0xfeaa ) {
				continue;
			}
			final String uuid = b.getId1().toString();
			final String major = b.getId2().toString();
			final String minor = b.getId3().toString();

			if ( mBeacons.containsKey( uuid ) ) {
				final Set<OrangeBeacon> allBeacons = mBeacons.get( uuid );

				for ( OrangeBeacon beacon : allBeacons ) {
					if ( beacon.getMajor().equals( major ) && beacon.getMinor().equals( minor ) ) {
						// The map is keyed by UUID alone, so when several beacons sharing one UUID
						// are seen in a batch, only the last match drives ENTER actions, although
						// all of them get their time updated.
						beacons.put( uuid, new Pair<>( beacon, b ) );
						beacon.setTime( new Date().getTime() );
					}
				}
			}
		}

		final long now = new Date().getTime();
		boolean save = false;
		for ( Map.Entry<String, Pair<OrangeBeacon, Beacon>> p : beacons.entrySet() ) {
			for ( OrangeBeaconAction action : p.getValue().first.getActions() ) {
				if ( "ENTER".equals( action.getDirection() )
				    && action.getLastRun() + LAST_RUN_TIMEOUT < now
				    && shouldTriggerAction( action ) ) {
					action.setLastRun( now );
					trigger( action, p.getKey() );
					save = true;
				}
			}
		}

		final Iterator<Map.Entry<String, Set<OrangeBeacon>>> itr = mBeacons.entrySet().iterator();
		while ( itr.hasNext() ) {
			final Set<OrangeBeacon> beacons_ = itr.next().getValue();
			for ( OrangeBeacon beacon : beacons_ ) {
				// Example: a beacon last seen 120,000 ms ago passes both tests (120 s is over 90 s
				// and under 900 s) and fires its LEAVE actions. Its time is not touched here, so
				// it stays in the window, and only the twelve-hour lastRun gap stops the actions
				// from repeating.
				if ( ( beacon.getTime() + ( 90 * 1000 ) ) < now && ( beacon.getTime() + ( 15 * 60 * 1000 ) ) > now ) {
					for ( OrangeBeaconAction action : beacon.getActions() ) {
						if ( "LEAVE".equals( action.getDirection() ) &&
						    action.getLastRun() + LAST_RUN_TIMEOUT < now
						    && shouldTriggerAction( action ) ) {
							action.setLastRun( now );
							trigger( action, beacon.getUuid() );
							save = true;
						}
					}
				}
			}
		}

		// State is saved only when an action fired, which records its lastRun; beacon times
		// updated on their own are not saved here.
		if ( save ) {
			save();
		}
	}


	/**
	 * Actions without a full schedule always pass. For scheduled ones, the result is false only
	 * when today's index, with Monday as 0, lies outside startDay to untilDay.
	 */
	private static boolean shouldTriggerAction( OrangeBeaconAction action ) {
		if ( action.isPlanned() ) {
			final Integer start = action.getWeeklyStart();
			final Integer until = action.getWeeklyEnd();

			final Calendar c = Calendar.getInstance();
			final int weekDay = c.get( Calendar.DAY_OF_WEEK );
			// Day index in the week, Monday being 0 and Sunday 6
			final int weekDayIndex = ( weekDay == Calendar.SUNDAY ? 7 : weekDay - 1 ) - 1;

			// start / 86400 is integer division and runs before Math.ceil, so the day is the
			// floor: 100,000 / 86400 gives day 1, and 421,200 gives day 4.
			final int startDay = (int) Math.ceil( start / 86400 );
			final int untilDay = (int) Math.ceil( until / 86400 );

			if ( weekDayIndex < startDay || weekDayIndex > untilDay )
				return false;

			final int currentHour = c.get( Calendar.HOUR_OF_DAY );

			final int currentHourRelativeToStart = ( ( start - ( startDay * 86400 ) ) / 3600 ) + 2;
			final int currentHourRelativeToUntil = ( ( until - ( untilDay * 86400 ) ) / 3600 );

			final int startInSecondsRelativeToStart = ( ( ( start - ( startDay * 86400 ) ) / 3600 ) + 2 ) / 60;
			final int untilInSecondsRelativeToStart = ( ( ( until - ( untilDay * 86400 ) ) / 3600 ) + 2 ) / 60;

			return true;
		}
		return true;
	}


	/**
	 * One action of a beacon. lastRun is mutable and serialized, so the cooldown survives
	 * restarts; equals and hashCode use only proximity, direction, title and action.
	 */
	private static class OrangeBeaconAction implements Serializable {
		private final String proximity;
		private final String direction;
		private final String title;
		private final String action;
		private long lastRun = 0;
		private final Integer mWeeklyStart;
		private final Integer mWeeklyEnd;


		public OrangeBeaconAction( String proximity, String direction, String title, String action, Integer weeklyStart, Integer weeklyEnd ) {
			this.proximity = proximity;
			this.direction = direction;
			this.title = title;
			this.action = action;
			this.mWeeklyStart = weeklyStart;
			this.mWeeklyEnd = weeklyEnd;
		}


		public boolean isPlanned() {
			return mWeeklyStart != null && mWeeklyEnd != null;
		}


		public Integer getWeeklyStart() {
			return mWeeklyStart;
		}


		public Integer getWeeklyEnd() {
			return mWeeklyEnd;
		}


		public String getProximity() {
			return proximity;
		}


		public String getDirection() {
			return direction;
		}


		public String getTitle() {
			return title;
		}


		public String getAction() {
			return action;
		}


		public long getLastRun() {
			return lastRun;
		}


		public void setLastRun( long lastRun ) {
			this.lastRun = lastRun;
		}


		@Override
		public boolean equals( Object o ) {
			if ( this == o ) return true;
			if ( o == null || getClass() != o.getClass() ) return false;

			OrangeBeaconAction that = (OrangeBeaconAction) o;

			if ( proximity != null ? !proximity.equals( that.proximity ) : that.proximity != null )
				return false;
			if ( direction != null ? !direction.equals( that.direction ) : that.direction != null )
				return false;
			if ( title != null ? !title.equals( that.title ) : that.title != null ) return false;
			return !( action != null ? !action.equals( that.action ) : that.action != null );

		}


		@Override
		public int hashCode() {
			int result = proximity != null ? proximity.hashCode() : 0;
			result = 31 * result + ( direction != null ? direction.hashCode() : 0 );
			result = 31 * result + ( title != null ? title.hashCode() : 0 );
			result = 31 * result + ( action != null ? action.hashCode() : 0 );
			return result;
		}
	}


	/**
	 * A catalogue beacon, matched by its uuid, major and minor strings. time holds when it was
	 * last seen, or 0 after loading from prefs, and drives the LEAVE window. Without an equals
	 * override, sets compare instances by identity.
	 */
	private static class OrangeBeacon implements Serializable {
		private final String id;
		private final String uuid;
		private final String major;
		private final String minor;
		private final Set<OrangeBeaconAction> mOrangeBeaconActions = new HashSet<>();

		private long time;


		public OrangeBeacon( String id, String uuid, String major, String minor ) {
			this.id = id;
			this.uuid = uuid;
			this.major = major;
			this.minor = minor;
		}


		public void addAction( OrangeBeaconAction action ) {
			if ( action != null ) mOrangeBeaconActions.add( action );
		}


		public String getId() {
			return id;
		}


		public String getUuid() {
			return uuid;
		}


		public String getMajor() {
			return major;
		}


		public String getMinor() {
			return minor;
		}


		public Set<OrangeBeaconAction> getActions() {
			return mOrangeBeaconActions;
		}


		public long getTime() {
			return time;
		}


		public void setTime( long time ) {
			this.time = time;
		}
	}


	/**
	 * Carries one ranging result from BeaconCons to onEventMainThread.
	 */
	private static class BeaconEvent implements Events.Event {

		public final Collection<Beacon> beacons;


		public BeaconEvent( Collection<Beacon> beacons ) {
			this.beacons = beacons;
		}
	}


	/**
	 * The consumer that BeaconManager.bind uses. Once the scanning service connects, it sets scan
	 * timing and starts ranging; its context calls go to the application object from App.get().
	 */
	private static class BeaconCons implements BeaconConsumer {
		/**
		 * A region with all identifiers null matches every beacon, so the filtering against known
		 * beacons happens in onEventMainThread.
		 */
		private final Region mRegion = new Region( "Region", null, null, null );

		private final BeaconManager mBeaconManager;


		public BeaconCons( BeaconManager beaconManager ) {
			mBeaconManager = beaconManager;
		}


		@Override
		public void onBeaconServiceConnect() {
			if ( Build.VERSION.SDK_INT < 23 ) {
				BeaconManager.setAndroidLScanningDisabled( true );
			}

			// Scans of 1100 ms with 400 ms pauses between them deliver ranging results about every
			// 1.5 s.
			mBeaconManager.setForegroundBetweenScanPeriod( 400 );
			mBeaconManager.setForegroundScanPeriod( 1100 );

			// The 20,000 ms sample expiration is a static setting, so it applies to every ranged
			// beacon in the process.
			RangedBeacon.setSampleExpirationMilliseconds( 20000 );
			mBeaconManager.setRangeNotifier( new RangeNotifier() {
				@Override
				public void didRangeBeaconsInRegion( Collection<Beacon> beacons, Region region ) {
					Events.BEACON.post( new BeaconEvent( beacons ) );
				}
			} );

			try {
				mBeaconManager.startRangingBeaconsInRegion( mRegion );
			} catch ( RemoteException e ) {
				throw new RuntimeException( e );
			}
		}


		@Override
		public Context getApplicationContext() {
			return App.get();
		}


		@Override
		public void unbindService( ServiceConnection serviceConnection ) {
			App.get().unbindService( serviceConnection );
		}


		@Override
		public boolean bindService( Intent intent, ServiceConnection serviceConnection, int i ) {
			return App.get().bindService( intent, serviceConnection, i );
		}
	}
}
