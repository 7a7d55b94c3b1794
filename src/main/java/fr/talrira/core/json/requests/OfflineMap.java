/*
 * Keeps offline map tile archives (SQLite files in MBTiles layout) under
 * filesDir/v<Version.CURRENT.number>/offline/map, downloads them over HTTP and serves tile blobs
 * from them. The single enum constant registers itself on Events.MAIN, so the onEventAsync
 * handlers receive download, abort, clear and delete events. update() scans the folder, opens the
 * highest-versioned archive for the app source and for each zone label, records version, size and
 * zoom range per source, and deletes files it did not keep. Two guards cooperate: mIsBusy is a
 * spin flag that puts clearing, rescans and downloads in a queue, and mLock protects the four maps
 * that tile reads share.
 */
package fr.talrira.core.json.requests;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Version;
import fr.talrira.core.types.SideMenu;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public enum OfflineMap {

	DATA;

	/**
	 * Group 1 is the source name, group 2 is eight digits with optional dashes, and group 3 is the
	 * extension. For example, "alps_1111-22-33.mbtiles.tmp" yields "alps", "1111-22-33" and
	 * "mbtiles.tmp".
	 */
	private Pattern mNamePattern = Pattern.compile("^([a-zA-Z0-9-_]+)_([0-9]{4}-?[0-9]{2}-?[0-9]{2})\\.(mbtiles(?:\\.tmp)?)$");

	/**
	 * Each taker spins on compareAndSet and sleeps between tries. The flag is not reentrant, so
	 * code holding it must not call another method that takes it.
	 */
	private AtomicBoolean mIsBusy = new AtomicBoolean(false);

	/**
	 * Guards the four maps below; getTileData holds it for the whole query so that a rescan cannot
	 * close a database mid-read.
	 */
	private final Lock       mLock      = new ReentrantLock();
	/**
	 * Keyed by source; a value is null when no archive was found or opening it failed.
	 */
	private Map<String, SQLiteDatabase> mDatabases;
	private Map<String, Integer>        mVersions;
	private Map<String, Long>           mBytes;
	/**
	 * Holds {min, max} zoom per source, or null when no archive opened.
	 */
	public  Map<String, int[]>          mZooms;

	OfflineMap() {
		mDatabases = new HashMap<>(8);
		mVersions = new HashMap<>(8);
		mBytes = new HashMap<>(8);
		mZooms = new HashMap<>(8);
		Events.MAIN.register(this);
	}

	/**
	 * Counts entries, not open databases: update() also stores null entries for sources without
	 * files, so this can be true with no readable archive.
	 */
	public boolean isAvailable(){
		mLock.lock();
		try{
			return mDatabases.size() > 0;
		}finally{
			mLock.unlock();
		}
	}

	/**
	 * Returns -1 when the source was never scanned, and also when a scan found no matching file,
	 * since update() stores -1 then.
	 */
	public int getArchiveVersion(String source){
		Integer v = mVersions.get(source);
		return (v == null ? -1 : v);
	}

	/**
	 * Sources whose archive failed to open contribute 0.
	 */
	public long getSize(){
		long s = 0;
		for(Long l : mBytes.values()){
			s+=l;
		}
		return s;
	}

	/**
	 * Waits for the busy flag, closes and drops every database, then deletes the files in the map
	 * folder, including partial .tmp downloads.
	 */
	void clear() {
		while (!mIsBusy.compareAndSet(false, true)) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ignore) {
			}
		}
		File    filesDirectory = App.get().getFilesDir();
		File    storageRoot    = new File(filesDirectory, "v" + Version.CURRENT.number + "/");
		File    offlineDir     = new File(storageRoot, "offline");
		File    mapDir         = new File(offlineDir, "map");

		mLock.lock();
		try{
			mVersions.clear();
			mBytes.clear();
			mZooms.clear();
			for(Iterator<Map.Entry<String, SQLiteDatabase>> iterator = mDatabases.entrySet().iterator(); iterator.hasNext();){
				SQLiteDatabase db = iterator.next().getValue();
				if(db != null){
					try{
						db.close();
					}catch(Exception ignore){}
				}
				iterator.remove();
			}
		}finally{
			mLock.unlock();
		}

		if (mapDir.exists()) {
			removeFiles(mapDir);
		}
		mIsBusy.set(false);
	}

	/**
	 * Deletes only direct children; files in subfolders are not removed.
	 */
	private void removeFiles(File directory) {
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file != null)
					file.delete();
			}
		}
	}

	/**
	 * Instead of deleting the archive directly, it posts a delete request for the first finished
	 * archive of event.source, then rescans.
	 */
	public void onEventAsync(ClearEvent event) {
		while (!mIsBusy.compareAndSet(false, true)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignore) {
			}
		}

		try {
			mLock.lock();
			try{
				File filesDirectory = App.get().getFilesDir();
				File storageRoot = new File(filesDirectory, "v" + Version.CURRENT.number + "/");
				File offlineDir = new File(storageRoot, "offline");
				File mapDir = new File(offlineDir, "map");
				if (!mapDir.exists()) {
					return;
				}
				File[] files = mapDir.listFiles();
				if (files == null) {
					return;
				}
				// The source is placed unescaped into the regex and only finished ".mbtiles" names
				// match, so partial ".tmp" files are left alone.
				Pattern tilePattern = Pattern.compile("^" + event.source + "_([0-9-]+)\\.mbtiles$");
				File mbtileFile = null;
				for (File file : files) {
					Matcher tileMatcher = tilePattern.matcher(file.getName());
					if (tileMatcher.find()) {
						mbtileFile = file;
						break;
					}
				}
				if (mbtileFile != null) {
					Events.MAIN.post(new Version.DeleteFileRequestEvent(mbtileFile));
				}

			}finally{
				mLock.unlock();
			}
		} finally {
			mIsBusy.set(false);
		}
		// update() runs after mLock and the busy flag are released, since it waits for the flag.
		update();
	}

	/**
	 * Loads only the app's current source, and does so without taking the busy flag or clearing
	 * earlier entries.
	 */
	public void start() {
		App     app            = App.get();
		File    filesDirectory = app.getFilesDir();
		File    storageRoot    = new File(filesDirectory, "v" + Version.CURRENT.number + "/");
		File    offlineDir     = new File(storageRoot, "offline");
		File    mapDir         = new File(offlineDir, "map");

		if(!mapDir.exists()) return;

		File[] files = mapDir.listFiles();
		if(files == null || files.length <= 0){
			return;
		}

		String source = app.getSource();
		update(files, source);
	}

	public void update() {
		update(App.Sources.ZONES.get());
	}

	/**
	 * Closes and forgets everything first, then reopens the app source plus each zone label, then
	 * removes files that none of them kept.
	 */
	public void update(SideMenu.Zone[] zones) {

		while (!mIsBusy.compareAndSet(false, true)) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ignore) {
			}
		}

		try {
			mLock.lock();
			try{
				for(SQLiteDatabase db : mDatabases.values()){
					if(db != null){
						try{
							db.close();
						}catch(Exception ignore){}
					}
				}
				mDatabases.clear();
				mVersions.clear();
				mBytes.clear();
				mZooms.clear();
			}finally{
				mLock.unlock();
			}

			File filesDirectory = App.get().getFilesDir();
			File storageRoot    = new File(filesDirectory, "v" + Version.CURRENT.number + "/");
			File offlineDir     = new File(storageRoot, "offline");
			File mapDir         = new File(offlineDir, "map");

			if(!mapDir.exists()) return;

			File[] files = mapDir.listFiles();
			if(files == null || files.length <= 0) return;

			Set<File> toKeep = new HashSet<>();

			// A file counts as kept only if it opened and has a nonzero size.
			File f = update(files, App.get().getSource());
			if(f != null) toKeep.add(f);

			for(SideMenu.Zone zone : zones){
				f = update(files, zone.label);
				if(f != null) toKeep.add(f);
			}

			for(File file : files){
				if(file == null) continue;
				if(toKeep.contains(file)) continue;
				// Partial downloads are skipped so a later download can resume them.
				if(file.getName().endsWith(".tmp")) continue;
				if(file.delete()) continue;
				// When a direct delete fails, deletion is handed off through an event.
				Events.MAIN.post(new Version.DeleteFileRequestEvent(file));
			}
		} finally {
			mIsBusy.set(false);
		}
	}

	/**
	 * Picks the newest archive by stripping dashes from the version digits. For example,
	 * "alps_1111-22-33" gives 11112233 and "alps_1111-22-34" gives 11112234, so the second wins.
	 * It returns that file only if it opened with a nonzero size.
	 */
	private File update(File[] files, String source){
		Pattern db_pattern = Pattern.compile("^" + source + "_([0-9-]+)\\.mbtiles$");
		File mdbfile = null;
		int version = -1;
		for(File file : files){
			if(file == null) continue;
			Matcher matcher = db_pattern.matcher(file.getName());
			if(matcher.find()){
				int dbversion = Integer.valueOf(matcher.group(1).replaceAll("-", ""));
				if(dbversion > version){
					version = dbversion;
					mdbfile = file;
				}
			}
		}
		SQLiteDatabase db = null;
		long filesize = 0;
		int[] zooms = null;
		if(mdbfile != null){
			// Any exception while opening or querying closes the database and zeroes the size, so
			// the source is recorded with a null database and null zooms.
			try {
				db = SQLiteDatabase.openDatabase(mdbfile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
				zooms = new int[]{
						Integer.valueOf(db.compileStatement("SELECT MIN(zoom_level) FROM tiles").simpleQueryForString()),
						Integer.valueOf(db.compileStatement("SELECT MAX(zoom_level) FROM tiles").simpleQueryForString())
				};
				filesize = mdbfile.length();
			}catch(Exception ignore){
				if(db != null){
					try{
						db.close();
					}catch(Exception ignored){}
					db = null;
				}
				filesize = 0;
			}
		}
		mLock.lock();
		try{
			// Entries are stored even when null, so getArchiveVersion and getZooms see this scan's
			// result rather than a stale one.
			mDatabases.put(source, db);
			mVersions.put(source, version);
			mBytes.put(source, filesize);
			mZooms.put(source, zooms);
		}finally{
			mLock.unlock();
		}

		return filesize > 0 ? mdbfile : null;
	}

	/**
	 * Looks in the requested source first and falls back to the app's default source when that
	 * database is missing or lacks the tile; there is no second fallback when the requested source
	 * is the default.
	 */
	public byte[] getTileData(String source, int i, int j, int z) {
		mLock.lock();
		try{
			SQLiteDatabase db = mDatabases.get(source);
			if(db != null) {
				byte[] data = getTileData(db, i, j, z);
				if(data != null)
					return data;
			}
			String def_source = App.get().getSource();
			if(def_source.equals(source)) return null;
			db = mDatabases.get(def_source);
			if(db == null) return null;
			return getTileData(db, i, j, z);
		}finally{
			mLock.unlock();
		}
	}

	private byte[] getTileData(SQLiteDatabase db, int i, int j, int z){
		// MBTiles rows use TMS order: flip the y coordinate
		double tilesPerSide = Math.pow(2, z);
		// MBTiles rows count from the bottom. With z=2, tilesPerSide=4, so j=0 becomes row 3 and j=3
		// becomes row 0.
		j = (int)(tilesPerSide - j) - 1;
		// A LIMIT 1 query reads one blob, and an empty result returns null.
		Cursor cursor = db.rawQuery("SELECT tile_data FROM tiles WHERE tile_column = ? AND tile_row = ? AND zoom_level = ? LIMIT 1", new String[]{String.valueOf(i), String.valueOf(j), String.valueOf(z)});
		if(cursor == null)
			return null;
		try{
			if(!cursor.moveToFirst())
				return null;
			return cursor.getBlob(0);
		}finally{
			cursor.close();
		}
	}

	/**
	 * Falls back to zooms 0 to 17 when the source has no recorded range.
	 */
	public int[] getZooms(String source){
		int[] zooms = mZooms.get(source);
		return zooms == null ? new int[]{0, 17} : zooms;
	}

	/**
	 * Holding the busy flag for the whole transfer keeps a rescan or clear from touching the map
	 * folder while a file is being written.
	 */
	private boolean downloadFile(OkHttpClient client, String url, long size, int version, Updater.ProgressCallback callback) {

		while (!mIsBusy.compareAndSet(false, true)) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ignore) {
			}
		}
		try {
			return fetchFile(client, url, size, version, callback);
		} finally {
			mIsBusy.set(false);
		}
	}

	/**
	 * Takes the name prefix from the last path segment before any query string and names the
	 * output "<prefix>_<version>.mbtiles" from the version argument, not from the URL's digits.
	 * For example, ".../alps_1111-22-33.mbtiles?k=v" with version 7 writes "alps_7.mbtiles".
	 */
	private boolean fetchFile(OkHttpClient client, String url, long size, int version, Updater.ProgressCallback callback) {
		int index = url.indexOf('?');
		index = index == -1 ? url.length() : index;
		int si = url.lastIndexOf('/', index);
		if(si == -1){
			return false;
		}
		int ei = index == -1 ? url.length() : index;
		String zipName = url.substring(si + 1, ei);
		Matcher matcher = mNamePattern.matcher(zipName);
		matcher.find();
		String toName = matcher.group(1) + "_" + version + ".mbtiles";

		Request.Builder builder = new Request.Builder().url(url).get();

		File   filesDirectory = App.get().getFilesDir();
		File   storageRoot    = new File(filesDirectory, "v" + Version.CURRENT.number + "/");
		File   offlineDir     = new File(storageRoot, "offline");
		File   mapDir         = new File(offlineDir, "map");

		if(!mapDir.exists() && !mapDir.mkdirs()){
			return false;
		}

		File toFile = new File(mapDir, toName + ".tmp");
		long bytesRead = toFile.length();
		// A leftover ".tmp" over 4096 bytes is resumed with a Range header and append mode; a
		// smaller one is truncated and refetched from the start.
		boolean resume = toFile.exists() && bytesRead > 4096;

		long totalBytes = resume ? bytesRead : 0;

		if(resume) builder.addHeader("Range", "bytes=" + bytesRead + "-");

		boolean success = true;
		try{
			BufferedSink sink = Okio.buffer(resume ? Okio.appendingSink(toFile) : Okio.sink(toFile));
			Response response = client.newCall(builder.build()).execute();
			if(!response.isSuccessful()) {
				success = false;
			}else {
				BufferedSource source = response.body().source();
				try {
					// Uses a 1 MiB buffer. Flushing each chunk keeps the ".tmp" length on disk in
					// step with progress, so an aborted download can resume from it.
					byte[] buffer = new byte[1048576];
					while (!source.exhausted()) {
						int l = source.read(buffer);
						sink.write(buffer, 0, l);
						totalBytes += l;
						sink.flush();
						if(callback != null) callback.onProgressUpdate(url, totalBytes);
					}
					// Success requires the final rename; otherwise the file stays as ".tmp".
					success = toFile.renameTo(new File(mapDir, toName));
				} catch (IOException e) {
					success = false;
				} finally {
					try {
						sink.close();
					} catch (Exception ignore){}
					try {
						source.close();
					} catch (Exception ignore){}
				}
			}
		} catch (Exception e) {
			Log.e("Talrira", "Failed to download file", e);
			success = false;
		}


		return success;
	}

	public void onEventAsync(DeleteOfflineMapEvent event) {
		clear();
	}

	/**
	 * urls, sizes and versions are parallel arrays read by the same index. The download runs in
	 * three passes: it reports existing partial progress, downloads each file in order and stops
	 * at the first failure, then reports final sizes before rescanning and posting the done event.
	 */
	public void onEventAsync(DownloadMapEvent event) {

		App     app            = App.get();
		String source = app.getSource();
		final String userAgent = "talrira/" + source + "/android/" + app.getVersionName();

		File    filesDirectory = app.getFilesDir();
		File    storageRoot    = new File(filesDirectory, "v" + Version.CURRENT.number + "/");
		File    offlineDir     = new File(storageRoot, "offline");
		final File    mapDir         = new File(offlineDir, "map");
		if(!mapDir.exists() && !mapDir.mkdirs()){
			Events.DATA.post(DownloadMapFailedEvent.INSTANCE);
			return;
		}

		// A zero timeout means OkHttp never times out; the interceptor adds the User-Agent to
		// every network request.
		final OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(0, TimeUnit.SECONDS)
				.readTimeout(0, TimeUnit.SECONDS)
				.addNetworkInterceptor(new Interceptor() {
					@Override
					public Response intercept(Chain chain) throws IOException {
						Request request = chain.request();
						Request newRequest = request.newBuilder()
								.addHeader("User-Agent", userAgent)
								.build();
						return chain.proceed(newRequest);
					}
				})
				.build();

		// This listener lets an abort event cancel in-flight calls; every exit path below
		// unregisters it.
		Object listener = new Object(){
			public void onEvent(AbortDownloadMapEvent event) {
				client.dispatcher().cancelAll();
			}
		};
		Events.MAIN.register(listener);

		for(int i=0; i<event.urls.length; i++){
			String url = event.urls[i];
			int version = event.versions[i];
			// A null URL anywhere fails the whole batch before any download starts.
			if(url == null){
				Events.DATA.post(DownloadMapFailedEvent.INSTANCE);
				Events.MAIN.unregister(listener);
				client.dispatcher().cancelAll();
				return;
			}

			// Reports the size of an existing ".tmp" so progress starts from the resumed offset.
			if(event.progressCallback != null) {
				int index = url.indexOf('?');
				index = index == -1 ? url.length() : index;
				int si = url.lastIndexOf('/', index) + 1;
				int ei = index == -1 ? url.length() : index;
				String zipName = url.substring(si, ei);
				Matcher matcher = mNamePattern.matcher(zipName);
				matcher.find();
				String toName = matcher.group(1) + "_" + version + ".mbtiles.tmp";
				File toFile = new File(mapDir, toName);
				if (toFile.exists()) {
					event.progressCallback.onProgressUpdate(url, toFile.length());
				}
			}
		}

		for(int i=0; i<event.urls.length; i++){
			String url  = event.urls[i];
			long   size = event.sizes[i];
			int version = event.versions[i];
			if(!downloadFile(client, url, size, version, event.progressCallback)){
				File[] files = mapDir.listFiles();
				if(files != null){
					int index = url.indexOf('?');
					String zipName = url.substring(url.lastIndexOf('/', index == -1 ? url.length() : index) + 1, index == -1 ? url.length() : index);
					Matcher matcher = mNamePattern.matcher(zipName);
					matcher.find();
					String tmpName = matcher.group(1) + "_" + version + ".mbtiles.tmp";
					for(File f : files){
						boolean equalName = f.getName().equals(tmpName);
						// A ".tmp" longer than the expected size is deleted so the next attempt
						// does not resume from it.
						boolean tooLong = equalName && size > 0 && f.length() > size;
						if(f != null && ((!equalName && f.getName().endsWith("\\.mbtiles")) || tooLong)) f.delete();
					}
				}
				Events.DATA.post(DownloadMapFailedEvent.INSTANCE);
				Events.MAIN.unregister(listener);
				client.dispatcher().cancelAll();
				return;
			}
		}

		Events.MAIN.unregister(listener);
		client.dispatcher().cancelAll();

		for(int i=0; i<event.urls.length; i++){
			if(event.progressCallback != null){
				String url = event.urls[i];
				int version = event.versions[i];
				int index = url.indexOf('?');
				index = index == -1 ? url.length() : index;
				int si = url.lastIndexOf('/', index) + 1;
				int ei = index == -1 ? url.length() : index;
				String zipName = url.substring(si, ei);
				Matcher matcher = mNamePattern.matcher(zipName);
				matcher.find();
				String toName = matcher.group(1) + "_" + version + ".mbtiles";
				File toFile = new File(mapDir, toName);
				event.progressCallback.onProgressUpdate(url, toFile.length());
			}
		}
		// Safe to call here in terms of ordering only because downloadFile has already released
		// the busy flag that update() waits for.
		update();

		Events.MAIN.post(DownloadMapDoneEvent.INSTANCE);
	}

	public static enum DeleteOfflineMapEvent implements Events.Event {
		INSTANCE;
	}

	/**
	 * sizes serves only as an upper bound when a failed download's ".tmp" is checked.
	 */
	public static class DownloadMapEvent implements Events.Event {
		public final String[] urls;
		public final long[]   sizes;
		public final int[]    versions;
		public final Updater.ProgressCallback progressCallback;

		public DownloadMapEvent(String[] urls, long[] sizes, int[] versions, Updater.ProgressCallback progressCallback) {
			this.progressCallback = progressCallback;
			this.urls     = urls;
			this.sizes    = sizes;
			this.versions = versions;
		}
	}

	public static enum DownloadMapDoneEvent implements Events.Event {
		INSTANCE;
	}

	public static enum AbortDownloadMapEvent implements Events.Event {
		INSTANCE
	}

	public static enum DownloadMapFailedEvent implements Events.Event {
		INSTANCE
	}

	/**
	 * The source is matched as raw regex text in the ClearEvent handler.
	 */
	public static class ClearEvent implements Events.Event {
		public final String source;

		public ClearEvent(String source) {
			this.source = source;
		}
	}
}
