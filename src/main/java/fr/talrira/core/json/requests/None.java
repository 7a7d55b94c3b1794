/*
 * Request backend that performs no work. Every request method draws a fresh id from
 * JSONRequests.RequestsId, posts the matching failure event on Events.DATA at once, and returns
 * the id. Because the failure is posted before the id reaches the caller, a listener must already
 * be registered and cannot rely on knowing the id first.
 */
package fr.talrira.core.json.requests;

import android.graphics.Bitmap;
import android.location.Location;

import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;

import org.json.JSONObject;

public enum None implements Requests {

    DATA;

    @Override
    public <T extends Item.Detailed> int requestItem(String source, String type, String fullId, ItemEventCreator<T> creator) {
        int requestId = JSONRequests.RequestsId.nextRequestId();
        // The caller's creator builds the failure event, so it arrives in the event type the
        // caller listens for.
        Events.DATA.post(creator.failure(requestId));
        return requestId;
    }

    @Override
    public int requestFilteredListing(String source, String type, String fullId, JSONObject filterItem, ItemEventCreator<Listing.Detailed> creator) {
        int requestId = JSONRequests.RequestsId.nextRequestId();
        Events.DATA.post(creator.failure(requestId));
        return requestId;
    }

    @Override
    public int requestPage(String source, String type, String fullId, int page, JSONObject facetSelected, Location location, Runnable runWhenFailed) {
        int requestId = JSONRequests.RequestsId.nextRequestId();
        // runWhenFailed is handed to the failure PageEvent rather than run here; requestSearchPage
        // does the same.
        @SuppressWarnings("UnnecessaryLocalVariable") PageEvent event = PageEvent.failure(requestId, runWhenFailed);
        Events.DATA.post(event);
        return requestId;
    }

    @Override
    public int requestSearchListing(String source, String type, String fullId, String text, ItemEventCreator<Listing.Detailed> creator) {
        int requestId = JSONRequests.RequestsId.nextRequestId();
        Events.DATA.post(creator.failure(requestId));
        return requestId;
    }

    @Override
    public int requestFilteredSearchListing(String source, String type, String fullId, String text, JSONObject filterItem, ItemEventCreator<Listing.Detailed> creator) {
        int requestId = JSONRequests.RequestsId.nextRequestId();
        Events.DATA.post(creator.failure(requestId));
        return requestId;
    }

    @Override
    public int requestSearchPage(String source, String type, String fullId, String text, int page, JSONObject facetSelected, Location location, Runnable runWhenFailed) {
        int requestId = JSONRequests.RequestsId.nextRequestId();
        @SuppressWarnings("UnnecessaryLocalVariable") PageEvent event = PageEvent.failure(requestId, runWhenFailed);
        Events.DATA.post(event);
        return requestId;
    }

    @Override
    public int requestWebBitmap(String url, int width, int height, boolean appSizeOnly) {
        int requestId = JSONRequests.RequestsId.nextRequestId();
        @SuppressWarnings("UnnecessaryLocalVariable") BitmapEvent event = BitmapEvent.failure(requestId);
        Events.DATA.post(event);
        return requestId;
    }

    @Override
    public int requestWebBitmap(String url, int width, int height, boolean appSizeOnly, Events events, EventCreator<Bitmap> creator) {
        int requestId = JSONRequests.RequestsId.nextRequestId();
        // This overload posts the same BitmapEvent failure on Events.DATA as the one above.
        @SuppressWarnings("UnnecessaryLocalVariable") BitmapEvent event = BitmapEvent.failure(requestId);
        Events.DATA.post(event);
        return requestId;
    }

    @Override
    public int submitComment(String google, Item.Comment comment) {
        int requestId = JSONRequests.RequestsId.nextRequestId();
        // SubmitEvent.failure gets false here for a comment, while submitPicture passes true.
        Events.DATA.post(SubmitEvent.failure(requestId, false));
        return requestId;
    }

    @Override
    public int submitPicture(String source, String fullId, String google, byte[] data) {
        int requestId = JSONRequests.RequestsId.nextRequestId();
        Events.DATA.post(SubmitEvent.failure(requestId, true));
        return requestId;
    }

    /**
     * Nothing is ever pending, since every request fails immediately, so both cancel methods are
     * empty.
     */
    @Override
    public void cancelAllRequests() {
    }

    @Override
    public void cancelRequest(int requestId) {
    }
}
