/*
 * Serves as the app-wide Requests implementation by forwarding every call to one delegate. The
 * delegate starts as the offline source and is replaced by none, offline or online once a data
 * source is chosen. start registers the singleton on Events.MAIN. An OfflineStartedEvent then
 * picks the source from availability and connectivity and posts both the selection and a
 * StartupEvent. The selection handler cancels the old delegate's requests, installs the new one
 * and marks the instance ready. Only requestItem waits for that, parking the call in a
 * RequestItemWhenReadyEvent. StartupEvent removes versioned data directories when this version's
 * own directory is absent.
 */
package fr.talrira.core;

import android.graphics.Bitmap;
import android.location.Location;

import fr.talrira.core.json.builders.WebBuilder;
import fr.talrira.core.json.requests.None;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.json.requests.Online;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Web;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public enum Version implements Requests {

    CURRENT;

    /**
     * Names the per-version directory under the files directory, here v81; its absence marks a
     * first launch.
     */
    public final int number = 81;

    /**
     * Every forwarding method uses whichever delegate is installed at call time, so calls made
     * before selection reach the offline source.
     */
    private Requests mRequests = Offline.DATA;
    /**
     * Set once a data source has been selected and never cleared in this class; it gates
     * requestItem.
     */
    private AtomicBoolean mReady = new AtomicBoolean(false);

    public Requests getDelegate() {
        return mRequests;
    }

    public void start() {
        // Calling start a second time throws rather than registering again.
        if (Events.MAIN.isRegistered(this)) {
            throw new IllegalStateException("Already started.");
        }

        Events.MAIN.register(this);
    }

    /**
     * Builds a web item from a JSON description that is flagged neither as a menu nor as available
     * offline; a JSONException is rethrown unchecked.
     */
    public Web.Prebuilt createWeb(String pSource, String pParentId, String pId, String pTitle, String pUrl, boolean pNeedsAccount) {
        JSONObject json = new JSONObject();
        try {
            json.put("can_display_as_menu", "NO");
            json.put("available_offline", "NO");
            json.put("name", pTitle);
            json.put("type", "web");
            json.put("needs_account", pNeedsAccount);
            json.put("id", pId);
            json.put("url", pUrl);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return new WebBuilder.Prebuilt(pSource, pParentId, json, null);
    }

    @Override
    public void cancelAllRequests() {
        mRequests.cancelAllRequests();
    }

    @Override
    public void cancelRequest(int requestId) {
        mRequests.cancelRequest(requestId);
    }

    @SuppressWarnings ("SimplifiableIfStatement")
    @Override
    public <T extends Item.Detailed> int requestItem(String source, String parentId, String id, ItemEventCreator<T> evtCreator) {
        if (mReady.get()) {
            return mRequests.requestItem(source, parentId, id, evtCreator);
        } else {
            Events.MAIN.post(new RequestItemWhenReadyEvent<>(source, parentId, id, evtCreator));
        }

        return 0;
    }

    @Override
    public int requestFilteredListing(String source, String parentId, String id, JSONObject origin, ItemEventCreator<Listing.Detailed> evtCreator) {
        return mRequests.requestFilteredListing(source, parentId, id, origin, evtCreator);
    }

    @Override
    public int requestPage(String source, String parentId, String id, int start, JSONObject origin, Location location, Runnable onLoadedTask) {
        return mRequests.requestPage(source, parentId, id, start, origin, location, onLoadedTask);
    }

    @Override
    public int requestSearchListing(String source, String parentId, String id, String query, ItemEventCreator<Listing.Detailed> evtCreator) {
        return mRequests.requestSearchListing(source, parentId, id, query, evtCreator);
    }

    @Override
    public int requestFilteredSearchListing(String source, String parentId, String id, String query, JSONObject origin, ItemEventCreator<Listing.Detailed> evtCreator) {
        return mRequests.requestFilteredSearchListing(source, parentId, id, query, origin, evtCreator);
    }

    @Override
    public int requestSearchPage(String source, String parentId, String id, String query, int start, JSONObject origin, Location location, Runnable onLoadedTask) {
        return mRequests.requestSearchPage(source, parentId, id, query, start, origin, location, onLoadedTask);
    }

    @Override
    public int requestWebBitmap(String webBitmapUrl, int width, int height, boolean useCache) {
        return mRequests.requestWebBitmap(webBitmapUrl, width, height, useCache);
    }

    @Override
    public int requestWebBitmap(String webBitmapUrl, int width, int height, boolean useCache, Events bus, EventCreator<Bitmap> evtCreator) {
        return mRequests.requestWebBitmap(webBitmapUrl, width, height, useCache, bus, evtCreator);
    }

    @Override
    public int submitComment(String pId, Item.Comment pComment) {
        return mRequests.submitComment(pId, pComment);
    }

    @Override
    public int submitPicture(String pSource, String pParentId, String pId, byte[] pJpegData) {
        return mRequests.submitPicture(pSource, pParentId, pId, pJpegData);
    }

    private boolean firstLaunch() {
        File filesDir = App.get().getFilesDir();
        File versionDir = new File(filesDir, "v" + number + "/");

        return !versionDir.exists();
    }

    /**
     * Posts one deletion event per writable directory named v followed by 1 to 6 digits, so the
     * recursive delete runs in the DeleteFileRequestEvent handler.
     */
    private void cleanupOnFirstLaunch() {
        File filesDir = App.get().getFilesDir();
        File[] files = filesDir.listFiles();

        for (File file : files) {
            if (file != null && file.isDirectory() && file.canWrite() && file.getName().matches("v[0-9]{1,6}")) {
                Events.MAIN.post(new DeleteFileRequestEvent(file));
            }
        }
    }

    /**
     * Deletes children before the directory itself, because File.delete does not remove a
     * non-empty directory.
     */
    private void delete(File file) {
        if (file == null) {
            return;
        }

        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                delete(child);
            }
        }

        file.delete();
    }

    public enum OfflineStartedEvent implements Events.Event {

        INSTANCE

    }

    public enum StartupEvent implements Events.Event {

        INSTANCE

    }

    public static final class DeleteFileRequestEvent implements Events.Event {

        public final File file;

        public DeleteFileRequestEvent(File pFile) {
            file = pFile;
        }

    }

    public void onEventBackgroundThread(OfflineStartedEvent evt) {
        // Online is chosen only when that source is available and the device is connected;
        // otherwise offline is chosen if available, and none if not.
        if (Online.DATA.isAvailable() && ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
            Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.ONLINE);
        } else if (Offline.DATA.isAvailable()) {
            Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.OFFLINE);
        } else {
            Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.NONE);
        }

        // Posted after the selection, so the startup cleanup is requested after the source choice.
        Events.MAIN.post(StartupEvent.INSTANCE);
    }

    public void onEventAsync(StartupEvent evt) {
        if (firstLaunch()) {
            cleanupOnFirstLaunch();
        }
    }

    public void onEventMainThread(Events.Sticky.DataSourceSelectionEvent evt) {
        Events.MAIN.remove(evt);

        // Cancelling here means later cancelRequest and cancelAllRequests calls on this enum reach
        // only the new delegate.
        mRequests.cancelAllRequests();
        switch (evt) {
            case NONE:
                mRequests = None.DATA;
                break;
            case OFFLINE:
                mRequests = Offline.DATA;
                break;
            case ONLINE:
                mRequests = Online.DATA;
                break;
        }

        // Set after the delegate is swapped, so a deferred requestItem that sees ready uses the
        // new source.
        mReady.set(true);
    }

    public void onEventAsync(DeleteFileRequestEvent evt) {
        delete(evt.file);
    }

    /**
     * Polls every 250 milliseconds until a source has been selected.
     */
    private void waitUntilReady() {
        while (!mReady.get()) {
            try {
                Thread.sleep(1000 / 4);
            } catch (InterruptedException e) {
            }
        }

    }

    private static class RequestItemWhenReadyEvent<T extends Item.Detailed> implements Events.Event {

        public final String source, parentId, id;
        public final ItemEventCreator<T> evtCreator;

        public RequestItemWhenReadyEvent(String source, String parentId, String id, ItemEventCreator<T> evtCreator) {
            this.source = source;
            this.parentId = parentId;
            this.id = id;
            this.evtCreator = evtCreator;
        }

    }

    /**
     * Runs the deferred request against the delegate installed at that time; the identifier it
     * returns is discarded.
     */
    public void onEventAsync(final RequestItemWhenReadyEvent<? extends Item.Detailed> evt) {
        waitUntilReady();

        mRequests.requestItem(evt.source, evt.parentId, evt.id, evt.evtCreator);
    }

}
