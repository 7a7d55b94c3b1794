/*
 * Serves detailed items, raw bytes and scaled bitmaps from downloaded zip archives, and downloads
 * and indexes those archives. For each source, the index starts from the highest-numbered full
 * archive in the offline data folder and then applies any diff archives whose start version
 * matches, one after another. The result goes into shared maps guarded by mLock. The mIsBusy flag
 * keeps rebuilds, clears, clear-by-source handling and single-file downloads from running
 * together, and readers poll it before they take the lock. Request methods hand out an id and post
 * an event, and the onEventAsync handlers answer it later through the event buses.
 */
package fr.talrira.core.json.requests;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.json.builders.Builder;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.SideMenu;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An enum with the single constant DATA serves as the one shared instance; its constructor runs
 * once and registers it on three buses.
 */
public enum Offline implements JSONRequests {

  DATA;

  /**
   * Writers spin in 100 ms steps until compareAndSet(false, true) succeeds, then clear it when
   * they finish. Readers only poll get() in 50 ms steps and never set it.
   */
  private AtomicBoolean mIsBusy = new AtomicBoolean(false);
  private Lock mLock = new ReentrantLock();
  /**
   * Per source, mBaseVersions holds the number of the full archive and mVersions holds the number
   * reached after diffs. For example, full archive 3 plus diffs 3→5 and 5→6 store base 3 and
   * version 6. The getters turn a missing key into -1.
   */
  private Map<String, Integer> mBaseVersions = new HashMap<>(8);
  private Map<String, Integer> mVersions = new HashMap<>(8);
  /**
   * Holds the summed file lengths of the full archive and every diff applied for a source; getSize
   * adds these up.
   */
  private Map<String, Long> mBytes = new HashMap<>(8);
  /**
   * The outer key is the source. Inner keys have the form "source:/path", which is the same form
   * fullId produces, so lookups from requestItem match.
   */
  private Map<String, Map<String, Entry>> mEntries = new HashMap<>(8);
  /**
   * Keyed by absolute http or https URL and shared by all sources, so a URL indexed by a later
   * source replaces the entry of an earlier one.
   */
  private Map<String, Entry> mWebEntries = new HashMap<>(1024);
  /**
   * Read once in the constructor. When true, requestItem and requestData first look for a matching
   * file in the "test" assets folder.
   */
  private final boolean mUseAssets;

  /**
   * Registering on MAIN, DATA and IMAGE lets those buses deliver the onEventAsync handlers below,
   * each chosen by the type of the posted event.
   */
  private Offline() {
    Events.MAIN.register(this);
    Events.DATA.register(this);
    Events.IMAGE.register(this);
    mUseAssets = App.get().lookupDataInAssets();
  }

  /**
   * Empties every index map under mLock, then deletes the data folder's files while still holding
   * the busy flag. Because of that flag, no rebuild or download can refill the folder in between.
   */
  void clear() {
    while (!mIsBusy.compareAndSet(false, true)) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        // Loop if not interrupted
      }
    }
    final File offline = new File(App.get().getFilesDir(), "v" + Version.CURRENT.number + "/offline");
    final File data = new File(offline, "data");
    mLock.lock();
    try {
      mEntries.clear();
      mWebEntries.clear();
      mVersions.clear();
      mBaseVersions.clear();
      mBytes.clear();
    } finally {
      mLock.unlock();
    }
    if (data.exists()) {
      removeFiles(data);
    }
    mIsBusy.set(false);
  }

  /**
   * Deletes only direct children and ignores the delete results. File.delete removes a directory
   * only when it is empty, so non-empty subfolders stay.
   */
  private void removeFiles(File directory) {
    File[] listFiles = directory.listFiles();
    if (listFiles != null) {
      for (File f : listFiles) {
        if (f != null) {
          f.delete();
        }
      }
    }
  }

  /**
   * Indexes only the app's own source and neither clears the maps nor takes the busy flag.
   * OfflineStartedEvent is posted on MAIN whether or not any archive was found.
   */
  public void start() {
    final App app = App.get();
    final File offline = new File(app.getFilesDir(), "v" + Version.CURRENT.number + "/offline");
    final File data = new File(offline, "data");
    if (data.exists()) {
      final File[] listFiles = data.listFiles();
      if (listFiles != null) {
        // The set of used files is discarded here, so start never removes stale archives;
        // update(SideMenu.Zone[]) does that.
        update(listFiles, app.getSource());
      }
    }
    Events.MAIN.post(Version.OfflineStartedEvent.INSTANCE);
  }

  /**
   * Rebuilds for the zones currently held in App.Sources.ZONES.
   */
  public void update() {
    update(App.Sources.ZONES.get());
  }

  /**
   * Rebuilds the whole index: it clears all maps, re-indexes the app source and then each zone
   * label, and finally removes files that no source used.
   */
  public void update(SideMenu.Zone[] zones) {
    while (!mIsBusy.compareAndSet(false, true)) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        // Loop if not interrupted
      }
    }
    try {
      mLock.lock();
      try {
        mEntries.clear();
        mWebEntries.clear();
        mVersions.clear();
        mBaseVersions.clear();
        mBytes.clear();
      } finally {
        mLock.unlock();
      }
      final File offline = new File(App.get().getFilesDir(), "v" + Version.CURRENT.number + "/offline");
      final File data = new File(offline, "data");
      if (data.exists()) {
        final File[] listFiles = data.listFiles();
        if (listFiles != null) {
          // The files kept by every source are gathered into one set, so an archive used by one
          // source is not deleted just because another source's patterns skipped it.
          final Set<File> files = new HashSet<>();
          files.addAll(update(listFiles, App.get().getSource()));
          for (SideMenu.Zone zone : zones) {
            files.addAll(update(listFiles, zone.label));
          }
          for (File f : listFiles) {
            // Partial downloads ending in ".tmp" are kept so fetchFile can resume them with a
            // Range request. Files that cannot be deleted here are handed to whatever MAIN handler
            // takes DeleteFileRequestEvent.
            if (f != null && !files.contains(f) && !f.getName().endsWith(".tmp") && !f.delete()) {
              Events.MAIN.post(new Version.DeleteFileRequestEvent(f));
            }
          }
        }
      }
    } finally {
      mIsBusy.set(false);
    }
  }

  /**
   * Builds the index for one source and returns the archive files it used. The set is empty when
   * no full archive matches or the full archive cannot be read. The maps are published only when
   * at least one non-web entry was found, so web entries from an archive without data entries are
   * dropped.
   */
  private Set<File> update(File[] listFiles, String source) {
    Map<String, Entry> entries = new HashMap<>();
    Map<String, Entry> webEntries = new HashMap<>();
    Set<File> files = new HashSet<>();
    File fullArchive = null;
    long archiveBytes = 0;
    ZipFile zip = null;
    Enumeration zipEntries = null;
    // Full archives are named source, an underscore, two lowercase letters, an underscore, a
    // decimal version and ".zip". For source "abc", "abc_fr_12.zip" matches and group 1 is "12".
    Pattern pattern = Pattern.compile("^" + source + "_[a-z]{2}_([0-9]+)\\.zip$");
    int version = -1;
    Matcher matcher;
    for (File file : listFiles) {
      if (file != null) {
        matcher = pattern.matcher(file.getName());
        if (matcher.find()) {
          // Keeps the highest version. Given abc_fr_3.zip and abc_fr_7.zip, the loop ends with
          // version 7 and that file. With equal versions the strict comparison keeps the first one
          // listed.
          final int v = Integer.valueOf(matcher.group(1));
          if (v > version) {
            version = v;
            fullArchive = file;
          }
        }
      }
    }
    int baseVersion = -1;
    if (fullArchive != null) {
      try {
        // The ZipFile is left open on purpose: every Entry built from it keeps a reference, and
        // handlers later stream from it.
        zip = new ZipFile(fullArchive);
        entries = new HashMap<>(1024);
        webEntries = new HashMap<>(1024);
        zipEntries = zip.entries();
        ZipEntry zipEntry;
        String url;
        boolean web;
        while (zipEntries.hasMoreElements()) {
          zipEntry = (ZipEntry) zipEntries.nextElement();
          final String name = zipEntry.getName();
          // For names under "data/", the rest of the name is decoded with B64.URL_SAFE into a
          // path. "root" maps to "/", and any other path gets a leading slash further down.
          if (name.startsWith("data/")) {
            url = B64.URL_SAFE.decode(name.substring(5));
            if ("root".equals(url)) {
              url = "/";
            } else {
              // Fake allsheets listing
              final int index = url.indexOf("/detail/");
              // A path containing "/detail/" also gets an alias under "/allsheets" that points at
              // the same zip entry. For "shop/detail/42", index is 4 and the last slash is at 11,
              // not 12, so the alias is "/allsheets/detail/42". The other branch applies only when
              // the last slash sits right after "/detail/", and it keeps the whole tail from
              // "/detail/".
              if (index != -1) {
                final String parent;
                final int last = url.lastIndexOf('/');
                if (last == index + 8) {
                  parent = "/allsheets" + url.substring(index);
                } else {
                  parent = "/allsheets/detail/" + url.substring(last + 1);
                }
                // The alias already starts with "/", so only "source:" is prefixed.
                entries.put(source + ":" + parent, new Entry(zip, zipEntry));
              }
              url = "/" + url;
            }
          } else if (name.startsWith("medias/")) {
            // Before decoding with B64.URL_SAFE, '+' becomes '-' and '/' becomes '_'. The '/' case
            // also covers names that the zip shows as nested folders.
            url = B64.URL_SAFE.decode(name.substring(7).replace("+", "-").replace("/", "_"));
          } else {
            continue;
          }
          // Absolute http or https URLs go to webEntries unchanged. Every other key gets the
          // "source:" prefix so paths from different sources cannot collide.
          web = url.startsWith("http://") || url.startsWith("https://");
          if (!web) {
            url = source + ":" + url;
          }
          if (web) {
            webEntries.put(url, new Entry(zip, zipEntry));
          } else {
            entries.put(url, new Entry(zip, zipEntry));
          }
        }
        // baseVersion is set only after the full archive is indexed. If it cannot be read, the
        // catch below leaves both versions at -1.
        baseVersion = version;
        files.add(fullArchive);
        archiveBytes += (fullArchive.length());
        // Diff archives are named like "abc_fr_diff_7_9.zip", which yields from = 7 and to = 9.
        pattern = Pattern.compile("^" + source + "_[a-z]{2}_diff_([0-9]+)_([0-9]+)\\.zip");
        int from, to;
        // Each pass applies at most one diff whose from equals the current version, then moves the
        // version to its to and scans again. A pass that applies nothing ends the loop. For
        // example, base 7 with diff_7_9 and diff_9_10 moves 7→9→10, and an unrelated diff_5_6 is
        // never used, so the caller deletes it.
        while (true) {
          int updates = 0;
          for (File file : listFiles) {
            if (file != null) {
              matcher = pattern.matcher(file.getName());
              if (matcher.find()) {
                from = Integer.valueOf(matcher.group(1));
                to = Integer.valueOf(matcher.group(2));
                if (from == version) {
                  try {
                    // Each diff keeps its own ZipFile open, and the Entry objects created from it
                    // point there.
                    final ZipFile diffZip = new ZipFile(file);
                    Map<String, Entry> diffEntries = new HashMap<>(1024);
                    Map<String, Entry> diffWebEntries = new HashMap<>(1024);
                    for (final Enumeration<? extends ZipEntry> entries1 = diffZip.entries(); entries1.hasMoreElements(); ) {
                      zipEntry = entries1.nextElement();
                      final String name = zipEntry.getName();
                      if (name.startsWith("data/")) {
                        url = B64.URL_SAFE.decode(name.substring(5));
                        if ("root".equals(url)) {
                          url = "/";
                        } else {
                          url = "/" + url;
                        }
                      } else if (name.startsWith("medias/")) {
                        url = B64.URL_SAFE.decode(name.substring(7).replace("+", "-").replace("/", "_"));
                      } else {
                        continue;
                      }
                      web = url.startsWith("http://") || url.startsWith("https://");
                      if (!web) {
                        url = source + ":" + url;
                      }
                      if (web) {
                        diffWebEntries.put(url, new Entry(diffZip, zipEntry));
                      } else {
                        diffEntries.put(url, new Entry(diffZip, zipEntry));
                      }
                    }
                    files.add(file);
                    archiveBytes += file.length();
                    // Entries in the diff replace same-keyed entries from earlier archives. Keys
                    // absent from the diff keep their older entry, because nothing is ever
                    // removed.
                    entries.putAll(diffEntries);
                    webEntries.putAll(diffWebEntries);
                    version = to;
                    updates++;
                    // Leaves the file scan after one applied diff so the next pass searches from
                    // the new version.
                    break;
                  } catch (IOException ignored) {

                  }
                }
              }
            }
          }
          if (updates <= 0) {
            break;
          }
        }
      } catch (IOException ignored) {
        // A failure while reading the full archive empties entries, so nothing is published for
        // this source. The returned set is still empty at that point, so the caller treats the
        // archive as unused.
        entries = new HashMap<>();
        version = baseVersion = -1;
        archiveBytes = 0;
      }
    }
    // Only this source's keys are replaced. mWebEntries is merged rather than replaced, which lets
    // start add to an index that already holds data.
    mLock.lock();
    try {
      if (entries.size() > 0) {
        mEntries.put(source, entries);
        mWebEntries.putAll(webEntries);
        mVersions.put(source, version);
        mBaseVersions.put(source, baseVersion);
        mBytes.put(source, archiveBytes);
      }
    } finally {
      mLock.unlock();
    }
    return files;
  }

  /**
   * Under the busy flag and the lock, this asks MAIN to delete the first file in the data folder
   * that matches this source's full or diff pattern, and it stops after that one file. It does not
   * wait for the deletion before rebuilding.
   */
  public void onEventAsync(ClearEvent event) {
    while (!mIsBusy.compareAndSet(false, true)) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        // Loop if not interrupted
      }
    }
    try {
      mLock.lock();
      try {
        final File offline = new File(App.get().getFilesDir(), "v" + Version.CURRENT.number + "/offline");
        final File data = new File(offline, "data");
        if (data.exists()) {
          final File[] listFiles = data.listFiles();
          if (listFiles != null) {
            final Pattern preview = Pattern.compile("^" + event.source + "_[a-z]{2}_([0-9]+)\\.zip$");
            final Pattern diff = Pattern.compile("^" + event.source + "_[a-z]{2}_diff_([0-9]+)_([0-9]+)\\.zip");
            Matcher matcher1, matcher2;
            String name;
            for (File file : listFiles) {
              name = file.getName();
              matcher1 = preview.matcher(name);
              matcher2 = diff.matcher(name);
              // Because of the short-circuit ||, the diff matcher runs only when the full-archive
              // pattern does not match.
              if (matcher1.find() || matcher2.find()) {
                Events.MAIN.post(new Version.DeleteFileRequestEvent(file));
                break;
              }
            }
          }
        }
      } finally {
        mLock.unlock();
      }
    } finally {
      mIsBusy.set(false);
    }
    // update() takes the busy flag and mLock itself, so it runs once both are released.
    update();
  }

  /**
   * When this event is posted, the handler for it calls clear and wipes every archive and index.
   */
  public enum DeleteOfflineDataEvent implements Events.Event {

    INSTANCE
  }

  /**
   * Names the source whose archive onEventAsync(ClearEvent) should drop.
   */
  public static class ClearEvent implements Events.Event {

    public final String source;

    public ClearEvent(String source) {
      this.source = source;
    }
  }

  /**
   * Adds up the byte counts that the indexing pass recorded, and returns 0 when nothing is
   * indexed.
   */
  public long getSize() {
    long size = 0;
    for (Long s : mBytes.values()) {
      size += s;
    }
    return size;
  }

  /**
   * Returns true when at least one source has a non-empty index.
   */
  public boolean isAvailable() {
    mLock.lock();
    try {
      return mEntries.size() > 0;
    } finally {
      mLock.unlock();
    }
  }

  /**
   * A source counts as available only when a version is recorded for it, and the indexing pass
   * records one only together with a non-empty index.
   */
  public boolean isAvailable(String source) {
    return getArchiveVersion(source) > -1;
  }

  /**
   * Returns the version reached after all applied diffs, or -1 when the source is not indexed.
   */
  public int getArchiveVersion(String source) {
    Integer version = mVersions.get(source);
    return version == null ? -1 : version;
  }

  /**
   * Returns the number of the full archive used as the base, or -1.
   */
  int getBaseVersion(String source) {
    Integer version = mBaseVersions.get(source);
    return version == null ? -1 : version;
  }

  /**
   * Returns a new id at once. In asset mode, a matching asset is parsed on its own thread.
   * Otherwise a RequestOfflineItemEvent goes on DATA, and the success or failure event carrying
   * this id arrives later on DATA.
   */
  @Override
  public <T extends Item.Detailed> int requestItem(final String source, final String parentId,
                                                   String id, Requests.ItemEventCreator<T> evtCreator) {
    int requestId = RequestsId.nextRequestId();
    if (mUseAssets) {
      // Search id in assets
      String fq = id;
      // The id is qualified the same way fullId does it; an id is kept as is only when its ':'
      // comes before its first '/'.
      int delimiter = id.indexOf(':');
      if (delimiter != -1) {
        int sep = id.indexOf('/');
        if (sep <= delimiter) {
          fq = source + ":" + id;
        }
      } else {
        fq = source + ":" + id;
      }
      try {
        final AssetManager assets = App.get().getAssets();
        // Each asset name is decoded with B64.URL_SAFE and compared to the qualified id, and the
        // first match wins. The read runs on a new thread so the caller is not blocked.
        for (final String asset : App.get().getAssets().list("test")) {
          if (B64.URL_SAFE.decode(asset).equals(fq)) {
            Thread msgThread = new Thread() {
              @Override
              public void run() {
                try {
                  InputStreamReader reader = new InputStreamReader(assets.open("test/" + asset));
                  final StringBuilder fileData = new StringBuilder();
                  char[] buf = new char[4096];
                  int num;
                  while (((num = reader.read(buf)) >= 0)) {
                    fileData.append(buf, 0, num);
                  }
                  reader.close();
                  // The asset must hold a JSON object with a "status" object whose "success" is
                  // true, plus a "result" object to build from.
                  final JSONObject response = new JSONObject(fileData.toString());
                  JSONObject status = response.getJSONObject("status");
                  if (status.getBoolean("success")) {
                    JSONObject json = response.getJSONObject("result");
                    // Unlike the archive path, which passes a null location and adds "offline",
                    // this path builds with the current or overridden location.
                    final Location location = Locations.LISTENER.getLocationOrOverride();
                    T item = new JSONParser<T>() {
                      @Override
                      public T parse(JSONObject jsonObject, int code) {
                        return Builder.Helper.buildDetailed(source, parentId, jsonObject, location);
                      }
                    }.parse(json, 200);
                    Events.DATA.post(evtCreator.success(requestId, item));
                  } else {
                    Log.e("TALRIRA", "Request failed: \"" + status.toString() + "\"");
                    Events.DATA.post(evtCreator.failure(requestId));
                  }
                } catch (Exception e) {
                  Log.e("TALRIRA", "Failed to parse item", e);
                  Events.DATA.post(evtCreator.failure(requestId));
                }
              }
            };
            msgThread.start();
            return requestId;
          }
        }
      } catch (Exception ignored) {

      }
    }
    Events.DATA.post(new RequestOfflineItemEvent<>(source, parentId, id, evtCreator, requestId));
    return requestId;
  }

  /**
   * Carries an item request to onEventAsync(RequestOfflineItemEvent). It is static, so it holds no
   * reference to the enum.
   */
  private static class RequestOfflineItemEvent<T extends Item.Detailed>
      implements Events.Event {

    public final int requestId;
    public final String source;
    public final String parentId;
    public final String id;
    public final Requests.ItemEventCreator<T> eventCreator;

    public RequestOfflineItemEvent(String source, String parentId, String id,
                                   Requests.ItemEventCreator<T> eventCreator, int requestId) {
      this.requestId = requestId;
      this.source = source;
      this.parentId = parentId;
      this.id = id;
      this.eventCreator = eventCreator;
    }
  }

  /**
   * The url is compared directly with the decoded asset names, without any source prefix. Asset
   * hits post their bytes on DATA, while archive lookups answer on MAIN.
   */
  public int requestData(final String url, Requests.EventCreator<byte[]> evtCreator) {
    int requestId = RequestsId.nextRequestId();
    if (mUseAssets) {
      try {
        // Search id in assets
        final AssetManager assets = App.get().getAssets();
        for (final String asset : App.get().getAssets().list("test")) {
          if (B64.URL_SAFE.decode(asset).equals(url)) {
            Thread msgThread = new Thread() {
              @Override
              public void run() {
                try {
                  InputStream in = assets.open("test/" + asset);
                  ByteArrayOutputStream out = new ByteArrayOutputStream();
                  byte[] buf = new byte[4096];
                  int num;
                  while (((num = in.read(buf)) >= 0)) {
                    out.write(buf, 0, num);
                  }
                  in.close();
                  Events.DATA.post(evtCreator.success(requestId, out.toByteArray()));
                } catch (Exception e) {
                  Log.e("TALRIRA", "Failed to parse string", e);
                  Events.DATA.post(evtCreator.failure(requestId));
                }
              }
            };
            msgThread.start();
            return requestId;
          }
        }
      } catch (Exception ignored) {

      }
    }
    // The archive lookup for this event runs in onEventAsync(RequestOfflineDataEvent), which
    // searches only mWebEntries, so only absolute URLs can succeed.
    Events.DATA.post(new RequestOfflineDataEvent(url, evtCreator, requestId));
    return requestId;
  }

  private static class RequestOfflineDataEvent
      implements Events.Event {

    public final int requestId;
    public final String url;
    public final Requests.EventCreator<byte[]> creator;

    public RequestOfflineDataEvent(String url, Requests.EventCreator<byte[]> creator, int requestId) {
      this.url = url;
      this.requestId = requestId;
      this.creator = creator;
    }
  }

  /**
   * Even though it always fails, each call draws a fresh id so the posted failure can be matched
   * to the call that caused it.
   */
  @Override
  public int requestSearchListing(
      final String source, final String id,
      String indexingId, String queryId,
      Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
    int requestId = RequestsId.nextRequestId();
    // Not available in offline mode
    Events.DATA.post(evtCreator.failure(requestId));
    return requestId;
  }

  @Override
  public int requestFilteredListing(
      final String source, final String id,
      String indexingId, JSONObject filters,
      Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
    int requestId = RequestsId.nextRequestId();
    // Not available in offline mode
    Events.DATA.post(evtCreator.failure(requestId));
    return requestId;
  }

  /**
   * Paged requests report failure through Requests.PageEvent and pass the caller's Runnable along
   * with it.
   */
  @Override
  public int requestPage(
      String source, String indexingId,
      String childrenId, int indice,
      JSONObject filters, Location mainLocation,
      Runnable evtCreator) {
    int requestId = RequestsId.nextRequestId();
    // Not available in offline mode
    Events.DATA.post(Requests.PageEvent.failure(requestId, evtCreator));
    return requestId;
  }

  @Override
  public int requestFilteredSearchListing(
      final String source, final String id,
      String indexingId, String queryId, JSONObject filters,
      Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
    int requestId = RequestsId.nextRequestId();
    // Not available in offline mode
    Events.DATA.post(evtCreator.failure(requestId));
    return requestId;
  }

  @Override
  public int requestSearchPage(
      String source, String indexingId,
      String childrenId, String queryId,
      int indice, JSONObject filters, Location mainLocation,
      Runnable evtCreator) {
    int requestId = RequestsId.nextRequestId();
    // Not available in offline mode
    Events.DATA.post(Requests.PageEvent.failure(requestId, evtCreator));
    return requestId;
  }

  /**
   * Without a creator, the handler posts Requests.BitmapEvent success or failure on IMAGE.
   */
  @Override
  public int requestWebBitmap(String url, int width, int height, boolean crop) {
    int requestId = RequestsId.nextRequestId();
    Events.IMAGE.post(new RequestOfflineBitmapEvent(url, width, height, crop, null, null, requestId));
    return requestId;
  }

  /**
   * With a creator, results are posted on the given eventBus. A null eventBus together with a
   * non-null creator means the handler posts nothing.
   */
  @Override
  public int requestWebBitmap(String url, int width, int height, boolean crop, Events eventBus,
                              Requests.EventCreator<Bitmap> evtCreator) {
    int requestId = RequestsId.nextRequestId();
    Events.IMAGE.post(new RequestOfflineBitmapEvent(url, width, height, crop, eventBus, evtCreator, requestId));
    return requestId;
  }

  /**
   * Both handler branches read creator and eventBus: a null creator selects IMAGE, otherwise
   * eventBus is used.
   */
  private class RequestOfflineBitmapEvent
      implements Events.Event {

    public final int requestId;
    public final String url;
    public final int width;
    public final int height;
    public final boolean crop;
    public final Events eventBus;
    public final Requests.EventCreator<Bitmap> evtCreator;

    public RequestOfflineBitmapEvent(String url, int width, int height, boolean crop, Events eventBus,
                                     Requests.EventCreator<Bitmap> evtCreator, int requestId) {
      this.url = url;
      this.width = width;
      this.height = height;
      this.crop = crop;
      this.requestId = requestId;
      this.eventBus = eventBus;
      this.evtCreator = evtCreator;
    }
  }

  /**
   * Writing is never possible offline. This method and submitPicture differ only in the flag
   * passed to Requests.SubmitEvent.failure.
   */
  @Override
  public int submitComment(String id, Item.Comment comment) {
    int requestId = RequestsId.nextRequestId();
    Events.DATA.post(Requests.SubmitEvent.failure(requestId, false));
    return requestId;
  }

  @Override
  public int submitPicture(String source, String id, String textDrawing, byte[] data) {
    int requestId = RequestsId.nextRequestId();
    Events.DATA.post(Requests.SubmitEvent.failure(requestId, true));
    return requestId;
  }

  /**
   * Both cancel methods do nothing, so events already posted still get answered.
   */
  @Override
  public void cancelAllRequests() {

  }

  @Override
  public void cancelRequest(int rid) {

  }

  /**
   * Prefixes "source:" unless a ':' comes before the first '/'. With source "s", "x:/a" stays
   * "x:/a", "/a:b" becomes "s:/a:b" because the slash is first, and "x:y" becomes "s:x:y" because
   * no slash means index -1.
   */
  private String fullId(String source, String id) {
    String fq = id;
    int delimiter = id.indexOf(':');
    if (delimiter != -1) {
      int sep = id.indexOf('/');
      if (sep <= delimiter) {
        fq = source + ":" + id;
      }
    } else {
      fq = source + ":" + id;
    }
    return fq;
  }

  /**
   * Pairs a zip entry with the open ZipFile it came from, so handlers can stream it long after
   * indexing.
   */
  private class Entry {

    public final ZipFile zip;
    public final ZipEntry entry;

    public Entry(ZipFile zip, ZipEntry entry) {
      this.zip = zip;
      this.entry = entry;
    }
  }

  /**
   * Posted on MAIN; the listener registered during a download cancels every call of that
   * download's client.
   */
  public enum AbortDownloadEvent implements Events.Event {

    INSTANCE
  }

  /**
   * urls and sizes are parallel arrays. sizes[j] is the exact expected length of urls[j], and -1
   * accepts any length.
   */
  public static class DownloadEvent implements Events.Event {

    public final String[] urls;
    public final long[] sizes;
    final Updater.ProgressCallback progressCallback;

    public DownloadEvent(String[] urls, long[] sizes, Updater.ProgressCallback progressCallback) {
      this.urls = urls;
      this.sizes = sizes;
      this.progressCallback = progressCallback;
    }
  }

  /**
   * Posted on MAIN after a successful batch and the rebuild that follows it; failures are reported
   * with DownloadFailedEvent on DATA.
   */
  public enum DownloadDoneEvent implements Events.Event {

    INSTANCE
  }

  public enum DownloadFailedEvent implements Events.Event {

    INSTANCE
  }

  public void onEventAsync(Offline.DeleteOfflineDataEvent evt) {
    clear();
  }

  /**
   * Downloads urls in order, each through downloadFile, and stops at the first failure. On success
   * it reports final sizes, rebuilds the index and posts DownloadDoneEvent. OkHttp treats the zero
   * timeouts as no timeout, so only an abort ends a stalled transfer.
   */
  public void onEventAsync(DownloadEvent evt) {
    final App app = App.get();
    final String userAgent = "talrira/" + app.getSource() + "/android/" + app.getVersionName();
    final File offline = new File(app.getFilesDir(), "v" + Version.CURRENT.number + "/offline");
    final File dir = new File(offline, "data");
    if (!dir.exists() && !dir.mkdirs()) {
      Events.DATA.post(DownloadFailedEvent.INSTANCE);
      return;
    }
    final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(0, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .build();
    final Object o = new Object() {

      public void onEvent(AbortDownloadEvent event) {
        client.dispatcher().cancelAll();
      }
    };
    Events.MAIN.register(o);
    String url;
    File last, tmp;
    for (String s : evt.urls) {
      url = s;
      // A null url fails the whole batch before any transfer starts.
      if (url == null) {
        Events.DATA.post(DownloadFailedEvent.INSTANCE);
        Events.MAIN.unregister(o);
        client.dispatcher().cancelAll();
        return;
      }
      if (evt.progressCallback != null) {
        int q = url.indexOf('?');
        int idx = url.lastIndexOf('/', q == -1 ? url.length() : q);
        String filename = idx == -1 ? null : url.substring(idx + 1, q == -1 ? url.length() : q);
        tmp = filename != null ? new File(dir, filename + ".tmp") : null;
        // The first progress report for each url is the size of its existing ".tmp" file, so a
        // resumed download starts from its saved length.
        evt.progressCallback.onProgressUpdate(url, tmp == null ? 0 : tmp.length());
      }
    }
    for (int j = 0; j < evt.urls.length; j++) {
      url = evt.urls[j];
      // sizes must have at least as many elements as urls, because it is indexed with the same j.
      if (!downloadFile(client, url, userAgent, evt.sizes[j], evt.progressCallback)) {
        final File[] files = dir.listFiles();
        if (files != null) {
          int q = url.indexOf('?');
          int idx = url.lastIndexOf('/', q == -1 ? url.length() : q);
          String filename = null;
          if (idx != -1) {
            filename = url.substring(idx + 1, q == -1 ? url.length() : q);
          }
          for (File f : files) {
            if (f != null && (filename == null || !f.getName().equals(filename)) && f.getName().endsWith("\\.zip")) {
              f.delete();
            }
          }
        }
        // After a failure no rebuild runs and DownloadDoneEvent is not posted. The failed file's
        // ".tmp" stays on disk for a later resume.
        Events.DATA.post(DownloadFailedEvent.INSTANCE);
        Events.MAIN.unregister(o);
        client.dispatcher().cancelAll();
        return;
      }
    }
    // The abort listener is removed before the rebuild, so an abort posted after this point no
    // longer reaches the client.
    Events.MAIN.unregister(o);
    client.dispatcher().cancelAll();
    for (String s : evt.urls) {
      url = s;
      if (evt.progressCallback != null) {
        int q = url.indexOf('?');
        int idx = url.lastIndexOf('/', q == -1 ? url.length() : q);
        String filename = idx == -1 ? null : url.substring(idx + 1, q == -1 ? url.length() : q);
        // The final report uses the length of the renamed file rather than its ".tmp".
        last = filename == null ? null : new File(dir, filename);
        evt.progressCallback.onProgressUpdate(url, last == null ? 0 : last.length());
      }
    }
    // The rebuild runs before DownloadDoneEvent, so listeners of that event already see the new
    // archives, and update removes archives that no longer chain.
    update();
    Events.MAIN.post(DownloadDoneEvent.INSTANCE);
  }

  /**
   * The busy flag is held for one file at a time, so readers and rebuilds can run between files
   * but wait while a transfer is in progress.
   */
  private boolean downloadFile(OkHttpClient client, String url, String userAgent, long size, Updater.ProgressCallback callback) {
    while (!mIsBusy.compareAndSet(false, true)) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        // Loop if not interrupted
      }
    }
    try {
      return fetchFile(client, url, userAgent, size, callback);
    } finally {
      mIsBusy.set(false);
    }
  }

  /**
   * Returns false when the url has no '/', the folder cannot be made, the response is not
   * successful, the length check fails or the rename fails. The bytes go to "filename.tmp" and
   * only a complete file is renamed to its final name.
   */
  private boolean fetchFile(OkHttpClient client, String url, String userAgent, long size, Updater.ProgressCallback callback) {
    int q = url.indexOf('?');
    int idx = url.lastIndexOf('/', q == -1 ? url.length() : q);
    if (idx == -1) {
      return false;
    }
    final String filename = url.substring(idx + 1, q == -1 ? url.length() : q);
    Request.Builder builder = new Request.Builder();
    builder.header("User-Agent", userAgent);
    builder.url(url);
    builder.get();
    final File offline = new File(App.get().getFilesDir(), "v" + Version.CURRENT.number + "/offline");
    final File dir = new File(offline, "data");
    if (!dir.exists() && !dir.mkdirs()) {
      return false;
    }
    final File partFile = new File(dir, filename + ".tmp");
    final long start = partFile.length();
    boolean done = false;
    // A partial file longer than 4096 bytes is resumed from its current length. A shorter one is
    // overwritten from the start, because the stream then opens without append.
    final boolean resume = partFile.exists() && start > 4096;
    if (resume) {
      builder.addHeader("Range", "bytes=" + start + "-");
    }
    try {
      final Response response = client.newCall(builder.build()).execute();
      if (response.isSuccessful()) {
        InputStream is = response.body().byteStream();
        FileOutputStream os = new FileOutputStream(partFile, resume);
        byte[] buffer = new byte[0x10000];
        // total starts at the bytes already on disk, so progress covers the whole file. Progress
        // is reported each time total crosses a new multiple of 0x40000: from 0, a total of 300000
        // gives nc = 1 and one report, and the next comes at 524288.
        int bytesRead, total = (int) start, count = 0;
        try {
          while ((bytesRead = is.read(buffer)) >= 0) {
            os.write(buffer, 0, bytesRead);
            if (callback != null) {
              total += bytesRead;
              int nc = total / 0x40000;
              if (nc > count) {
                count = nc;
                callback.onProgressUpdate(url, total);
              }
            }
          }
          os.close();
          // With size -1 any length is accepted. Otherwise the ".tmp" file must match exactly, and
          // a mismatch leaves it in place and returns false.
          done = partFile.length() == size || size == -1;
          done = done && partFile.renameTo(new File(dir, filename));
        } catch (IOException ex) {
          os.close();
          done = false;
        }
        try {
          is.close();
        } catch (Exception ignored) {
        }
      }
    } catch (Exception ex) {
      Log.e("Talrira", "Failed to download file", ex);
    }
    return done;
  }

  /**
   * Waits while the busy flag is set, looks up the fully qualified id under mLock, then reads and
   * parses the entry outside the lock. A missing entry posts failure on DATA at once.
   */
  public <T extends Item.Detailed> void onEventAsync(RequestOfflineItemEvent<T> event) {
    while (mIsBusy.get()) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException ignored) {

      }
    }
    final String source = event.source;
    final String parentId = event.parentId;
    final String id = fullId(source, event.id);
    final Entry entry;
    // Only the lookup holds the lock: building a side menu updates the index, which waits for
    // the busy flag that a running update keeps while it waits for this lock.
    mLock.lock();
    try {
      entry = mEntries.get(source) == null ? null : mEntries.get(source).get(id);
    } finally {
      mLock.unlock();
    }
    if (entry == null) {
      Events.DATA.post(event.eventCreator.failure(event.requestId));
    } else {
      try {
        final StringBuilder data = new StringBuilder();
        final Reader reader = new BufferedReader(new InputStreamReader(entry.zip.getInputStream(entry.entry)));
        try {
          char[] buf = new char[1024];
          int num;
          while (((num = reader.read(buf)) >= 0)) {
            data.append(buf, 0, num);
          }
        } finally {
          reader.close();
        }
        final JSONObject response = new JSONObject(data.toString());
        try {
          JSONObject status = response.getJSONObject("status");
          if (status.getBoolean("success")) {
            JSONObject json = response.getJSONObject("result");
            // Sets "offline" to true on the result before building and passes a null location,
            // unlike the asset path.
            json.put("offline", true);
            T item = Builder.Helper.buildDetailed(source, parentId, json, null);
            Events.DATA.post(event.eventCreator.success(event.requestId, item));
          } else {
            Log.e("TALRIRA", "Request failed: \"" + status.toString() + "\"");
            Events.DATA.post(event.eventCreator.failure(event.requestId));
          }
        } catch (Exception ex) {
          Log.e("TALRIRA", "Failed to parse item", ex);
          Events.DATA.post(event.eventCreator.failure(event.requestId));
        }
      } catch (IOException ex) {
        Log.e("Talrira", "Failed to get entry: \"" + id + "\".", ex);
      } catch (JSONException ex) {
        Log.e("Talrira", "Failed to parse entry: \"" + id + "\".", ex);
      }
    }
  }

  /**
   * Holds mLock for the whole read, decode and scale. It reads the web entry into memory, chooses
   * a source region and a power-of-two sample size, and draws the result centred into a width by
   * height ARGB bitmap.
   */
  public void onEventAsync(RequestOfflineBitmapEvent event) {
    while (mIsBusy.get()) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException ignored) {

      }
    }
    final Requests.EventCreator<Bitmap> creator = event.evtCreator;
    final Events eventBus = event.eventBus;
    final int requestId = event.requestId;
    final String url = event.url;
    final int width = event.width;
    final int height = event.height;
    final boolean crop = event.crop;
    mLock.lock();
    try {
      Entry entry;
      entry = mWebEntries == null ? null : mWebEntries.get(url);
      if (entry == null) {
        if (creator == null) {
          Events.IMAGE.post(Requests.BitmapEvent.failure(requestId));
        } else if (eventBus != null) {
          eventBus.post(creator.failure(requestId));
        }
      } else {
        // Generate bitmap
        try {
          InputStream is = entry.zip.getInputStream(entry.entry);
          ByteArrayOutputStream os = new ByteArrayOutputStream((int) entry.entry.getSize());
          try {
            byte[] buf = new byte[4096];
            int num;
            while (((num = is.read(buf)) >= 0)) {
              os.write(buf, 0, num);
            }
            os.close();
          } finally {
            is.close();
            os.close();
          }
          byte[] bytes = os.toByteArray();
          // Undecodable bytes either make newInstance return null, handled just below, or throw an
          // IOException, handled by the outer catch.
          BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(bytes, 0, bytes.length, false);
          if (decoder == null) {
            if (creator == null) {
              Events.IMAGE.post(Requests.BitmapEvent.failure(requestId));
            } else if (eventBus != null) {
              eventBus.post(creator.failure(requestId));
            }
          } else {
            int swidth = decoder.getWidth();
            int sheight = decoder.getHeight();
            float mw = width;
            float mh = height;
            // sw and sh are the source-to-target size ratios for each axis, and they decide both
            // the crop side and the sample size.
            float sw = swidth / mw;
            float sh = sheight / mh;
            float s;
            int factor;
            Rect rect;
            if (crop) {
              // With crop on, the axis with the larger ratio is trimmed equally on both sides to
              // match the target's aspect ratio. For a 2000 by 1000 source into 200 by 200, sw is
              // 10 and sh is 5, so s is 5 and factor is 4. left is (2000 - 1000) / 2 = 500, giving
              // the region 500 to 1500 by 0 to 1000.
              if (sw > sh) {
                s = sh;
                factor = powerOfTwo(Math.round(s));
                int left = (swidth - ((width * sheight) / height)) / 2;
                int right = swidth - left;
                rect = new Rect(left, 0, right, sheight);
              } else {
                s = sw;
                factor = powerOfTwo(Math.round(s));
                // The same trim applies vertically when the height ratio is the larger one; the
                // top margin is half of the height beyond height * swidth / width.
                int top = (sheight - ((height * swidth) / width)) / 2;
                int bottom = sheight - top;
                rect = new Rect(0, top, swidth, bottom);
              }
            } else {
              // Without crop, the whole image is used and sampled by the smaller ratio.
              // ScaleToFit.CENTER later fits it inside the target and leaves transparent margins.
              s = Math.min(sw, sh);
              factor = powerOfTwo(Math.round(s));
              rect = new Rect(0, 0, swidth, sheight);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize shrinks each side of the decoded region by factor, which is always a
            // power of two.
            options.inSampleSize = factor;
            try {
              Bitmap source = decoder.decodeRegion(rect, options);
              if (source == null) {
                if (creator == null) {
                  Events.IMAGE.post(Requests.BitmapEvent.failure(requestId));
                } else if (eventBus != null) {
                  eventBus.post(creator.failure(requestId));
                }
              } else {
                Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(target);
                canvas.drawARGB(0, 0, 0, 0);
                Matrix matrix = new Matrix();
                // The decoded size is estimated as the region divided by factor, using integer
                // division. A 1000 by 1000 region with factor 4 gives 250 by 250, which is scaled
                // to the target and centred.
                matrix.setRectToRect(new RectF(0, 0, rect.width() / factor, rect.height() / factor),
                        new RectF(0, 0, mw, mh), Matrix.ScaleToFit.CENTER);
                canvas.drawBitmap(source, matrix, new Paint(Paint.ANTI_ALIAS_FLAG));
                // Only target is delivered, so the intermediate decoded bitmap is recycled right
                // after drawing.
                source.recycle();
                if (creator == null) {
                  Events.IMAGE.post(Requests.BitmapEvent.success(requestId, target));
                } else if (eventBus != null) {
                  eventBus.post(creator.success(requestId, target));
                }
              }
            } catch (IllegalArgumentException ignored) {
              if (creator == null) {
                Events.IMAGE.post(Requests.BitmapEvent.failure(requestId));
              } else if (eventBus != null) {
                eventBus.post(creator.failure(requestId));
              }
            }
          }
        } catch (IOException e) {
          Log.e("TALRIRA", "Failed to get entry: \"" + url + "\".", e);
          if (creator == null) {
            Events.IMAGE.post(Requests.BitmapEvent.failure(requestId));
          } else if (eventBus != null) {
            eventBus.post(creator.failure(requestId));
          }
        }

      }
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Only absolute URLs in mWebEntries are looked up. The lock is held while the bytes are read,
   * and the result goes on MAIN.
   */
  public void onEventAsync(Offline.RequestOfflineDataEvent event) {
    while (mIsBusy.get()) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException ignored) {

      }
    }
    final String url = event.url;
    mLock.lock();
    try {
      Offline.Entry entry;
      entry = mWebEntries == null ? null : mWebEntries.get(url);
      if (entry == null) {
        Events.MAIN.post(event.creator.failure(event.requestId));
      } else {
        // Retrieve data
        try {
          InputStream is = entry.zip.getInputStream(entry.entry);
          ByteArrayOutputStream os = new ByteArrayOutputStream((int) entry.entry.getSize());
          try {
            byte[] buf = new byte[4096];
            int num;
            while (((num = is.read(buf)) >= 0)) {
              os.write(buf, 0, num);
            }
            os.close();
          } finally {
            is.close();
            os.close();
          }
          byte[] bytes = os.toByteArray();
          Events.MAIN.post(event.creator.success(event.requestId, bytes));
        } catch (IOException e) {
          Log.e("TALRIRA", "Failed to get entry: \"" + url + "\".", e);
          Events.MAIN.post(event.creator.failure(event.requestId));
        }
      }
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Returns the largest power of two not above the rounded ratio: 1 below 2, 2 for 2 or 3, then
   * for example 5 gives floor(log2 5) = 2, so 4, and 15 gives 8.
   */
  private static int powerOfTwo(int ceiledLogarithm) {
    if (ceiledLogarithm < 2) {
      return 1;
    } else if (ceiledLogarithm < 4) {
      return 2;
    }
    return (int) Math.pow(2, Math.floor(Math.log(ceiledLogarithm) / Math.log(2)));
  }

  /**
   * A blocking version of the data request. It waits for the busy flag to drop, holds mLock while
   * reading, and returns null when the URL is not indexed or the read fails.
   */
  public byte[] getData(String url) {
    while (mIsBusy.get()) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException ignored) {

      }
    }
    mLock.lock();
    try {
      Entry entry;
      entry = mWebEntries == null ? null : mWebEntries.get(url);
      if (entry == null) {
        return null;
      } else {
        // Retrieve data
        try {
          InputStream is = entry.zip.getInputStream(entry.entry);
          ByteArrayOutputStream os = new ByteArrayOutputStream((int) entry.entry.getSize());
          try {
            byte[] buf = new byte[4096];
            int num;
            while (((num = is.read(buf)) >= 0)) {
              os.write(buf, 0, num);
            }
            os.close();
          } finally {
            is.close();
            os.close();
          }
          return os.toByteArray();
        } catch (IOException e) {
          Log.e("TALRIRA", "Failed to get entry: \"" + url + "\".", e);
          return null;
        }
      }
    } finally {
      mLock.unlock();
    }
  }
}
