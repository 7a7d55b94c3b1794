/*
 * Declares the request contract of the app's data layer. It covers item, listing, search and page
 * fetches, picture and comment submissions, and web bitmap loads, and each call returns an int
 * identifier that cancelRequest takes back. Results are not returned from the call. Item, listing
 * and bitmap calls take an EventCreator that turns the identifier plus a loaded value, or a
 * failure, into an Events.Event. Page calls instead carry a Runnable that ends up in a PageEvent.
 * The nested event classes pair a success flag with the request identifier, so a listener can
 * match each result to its call.
 */
package fr.talrira.core;

import android.graphics.Bitmap;
import android.location.Location;

import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;

import org.json.JSONObject;

public interface Requests {

    <T extends Item.Detailed> int requestItem(String source, String parentId, String id, ItemEventCreator<T> evtCreator);

    int requestFilteredSearchListing(String source, String parentId, String id, String query, JSONObject filter, ItemEventCreator<Listing.Detailed> evtCreator);

    int requestSearchListing(String source, String parentId, String id, String query, ItemEventCreator<Listing.Detailed> evtCreator);

    int requestFilteredListing(String source, String parentId, String id, JSONObject filter, ItemEventCreator<Listing.Detailed> evtCreator);

    /**
     * Paged variants start at an offset and take an optional filter and location, with
     * onLoadedTask travelling to the resulting PageEvent as its callback.
     */
    int requestSearchPage(String source, String parentId, String id, String query, int start, JSONObject filter, Location location, Runnable onLoadedTask);

    int requestPage(String source, String parentId, String id, int start, JSONObject filter, Location location, Runnable onLoadedTask);

    int submitPicture(String source, String parentId, String id, byte[] jpegData);

    int submitComment(String source, Item.Comment comment);

    /**
     * This overload takes no bus or creator, so how its result is published is left to the
     * implementation; the six-argument overload names both.
     */
    int requestWebBitmap(String webBitmapUrl, int width, int height, boolean useCache);

    int requestWebBitmap(String webBitmapUrl, int width, int height, boolean useCache, Events bus, EventCreator<Bitmap> evtCreator);

    void cancelRequest(int requestId);

    void cancelAllRequests();

    /**
     * Factory the implementation uses when a request ends, given the same identifier the request
     * call returned.
     */
    interface EventCreator<T> {

        <D extends T> Events.Event success(int requestId, D pItem);

        Events.Event failure(int requestId);

    }

    interface ExtendedEventCreator<T> extends EventCreator<T> {

        /**
         * Failure overload that also reports a numeric result code.
         */
        Events.Event failure(int requestId, int resultCode);

    }

    interface ItemEventCreator<T extends Item.Detailed> extends EventCreator<T> {
    }

    /**
     * Base for item result events: subclasses fix T, and success tells whether item holds a loaded
     * value.
     */
    abstract class ItemEvent<T extends Item.Detailed> implements Events.Event {

        public final boolean success;
        public final T item;
        public final int requestId;

        protected ItemEvent(boolean pSuccess, T pItem, int pRequestId) {
            success = pSuccess;
            item = pItem;
            requestId = pRequestId;
        }

    }

    final class BitmapEvent implements Events.Event {

        public static BitmapEvent success(int requestId, Bitmap bitmap) {
            return new BitmapEvent(true, bitmap, requestId);
        }

        public static BitmapEvent failure(int requestId) {
            return new BitmapEvent(false, null, requestId);
        }

        public final boolean success;
        public final int requestId;
        /**
         * Unlike the other fields this one is not final, so it can be reassigned after the event
         * is built; the failure factory leaves it null.
         */
        public Bitmap bitmap;

        private BitmapEvent(boolean pSuccess, Bitmap pBitmap, int pRequestId) {
            success = pSuccess;
            bitmap = pBitmap;
            requestId = pRequestId;
        }

    }

    final class SubmitEvent implements Events.Event {

        public static SubmitEvent success(int requestId, boolean isPicture) {
            return new SubmitEvent(true, requestId, isPicture);
        }

        public static SubmitEvent failure(int requestId, boolean isPicture) {
            return new SubmitEvent(false, requestId, isPicture);
        }

        public final boolean success;
        public final int requestId;
        /**
         * Both submission kinds share this event type, and this flag tells a picture submission
         * apart from a comment submission.
         */
        public final boolean isPicture;

        private SubmitEvent(boolean pSuccess, int pRequestId, boolean pIsPicture) {
            success = pSuccess;
            requestId = pRequestId;
            isPicture = pIsPicture;
        }

    }

    class PageEvent implements Events.Event {

        public static PageEvent success(int requestId, Listing.Detailed.Page page, Runnable onLoadedTask) {
            return new PageEvent(true, page, requestId, onLoadedTask);
        }

        /**
         * The page is null on failure, but the callback is still carried.
         */
        public static PageEvent failure(int requestId, Runnable onLoadedTask) {
            return new PageEvent(false, null, requestId, onLoadedTask);
        }

        public final boolean success;
        public final Listing.Detailed.Page page;
        public final int requestId;
        /**
         * The onLoadedTask given to the page request; both factories set it, so a listener can run
         * it whether or not the page loaded.
         */
        public final Runnable callback;

        private PageEvent(boolean pSuccess, Listing.Detailed.Page pPage, int pRequestId, Runnable pCallback) {
            success = pSuccess;
            page = pPage;
            requestId = pRequestId;
            callback = pCallback;
        }

    }

}
