/*
 * Maps each display mode to the class that reads a search listing from JSON. The detailed reader
 * extends the listing reader and keeps the query text as the first element of an AttachmentList of
 * QueryAttachment; when rebuilt from attachments, a saved list of that kind supplies the query.
 * The overview reader holds its query in a plain field that starts empty.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.Bundleable;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Search;

import java.util.List;

import org.json.JSONObject;

public enum SearchBuilder implements Builder<Search> {

    OVERVIEW(SearchBuilder.Overview.class),
    DETAILED(SearchBuilder.Detailed.class);

    ;

    private Class<? extends Search> mClass;

    private SearchBuilder(Class<? extends Search> cls) {
        mClass = cls;
    }

    @Override
    public Class<? extends Search> getItemClass() {
        return mClass;
    }

// ###################################
// Classes

    static class Detailed extends ListingBuilder.Detailed implements Search.Detailed {

        /**
         * Holds exactly one QueryAttachment after either constructor; getParam and setParam read
         * and write its value.
         */
        private final Bundleable.AttachmentList<QueryAttachment> mList;

        Detailed(String id, String displayMode, JSONObject item, Location self) {
            // The query is seeded from the item's "search" field.
            super(id, displayMode, item, self);

            mList = new Bundleable.AttachmentList<QueryAttachment>();
            mList.add(new QueryAttachment(stringValue(item, "search")));
        }

        /**
         * Used when rebuilding from attachments. The attachments go to the superclass, and the
         * saved query is reused when present; otherwise it is seeded from the item's "search" field.
         */
        Detailed(String id, String displayMode, JSONObject item, List<Bundleable.Attachment> attachments) {
            super(id, displayMode, item, attachments);

            mList = new Bundleable.AttachmentList<QueryAttachment>();
            QueryAttachment saved = null;
            // The loop does not stop at a match, so when several lists start with a
            // QueryAttachment the last one wins.
            for (Bundleable.Attachment attachment : attachments) {
                if (attachment instanceof Bundleable.AttachmentList<?> && !((Bundleable.AttachmentList<?>) attachment).isEmpty()
                        && ((Bundleable.AttachmentList<?>) attachment).get(0) instanceof QueryAttachment) {
                    saved = (QueryAttachment) ((Bundleable.AttachmentList<?>) attachment).get(0);
                }
            }
            // A saved attachment takes precedence over the item's "search" field, so the restored
            // query can differ from the JSON.
            mList.add(saved != null ? saved : new QueryAttachment(stringValue(item, "search")));
        }

        @Override
        public String getParam() {
            return mList.get(0).value;
        }

        @Override
        public void setParam(String param) {
            mList.get(0).value = param;
        }

        @Override
        public void replacePages(int offset, Listing.Detailed detailed) {
            // A replacement that is itself a search listing also brings its query, copied before
            // the superclass replaces the pages.
            if (detailed instanceof Search.Detailed) {
                Search.Detailed searchListing = (Search.Detailed) detailed;
                setParam(searchListing.getParam());
            }
            super.replacePages(offset, detailed);
        }

        static class QueryAttachment extends GenericBuilder.StringAttachment {
            
            protected QueryAttachment(String query) {
                super(query);
            }
        }
    }

    static class Overview extends GenericBuilder.Overview implements Search.Overview {

        /**
         * Starts empty, not null, and is never read from JSON.
         */
        private String mParam = "";

        Overview(String id, String displayMode, JSONObject item) {
            super(id, displayMode, item);
        }

        @Override
        public String getParam() {
            return mParam;
        }

        @Override
        public void setParam(String param) {
            mParam = param;
        }

        /**
         * Fixed answers for a search overview: no count, no menu display and no playlist id.
         */
        @Override
        public boolean displayCount() {
            return false;
        }

        @Override
        public boolean canDisplayAsMenu() {
            return false;
        }

        @Override
        public String getPlaylistId() {
            return null;
        }
    }
}
