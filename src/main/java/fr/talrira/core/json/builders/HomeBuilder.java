/*
 * Maps each display mode to the class that reads a home screen from JSON, and getItemClass hands
 * that class to callers. The detailed reader takes an optional postcard frames URL, an optional
 * "blocks" array of URL-and-height entries, and a "content" array whose entries become item
 * overviews through Builder.Helper.buildOverview. Malformed entries in either array are dropped,
 * so the resulting lists can be shorter than the JSON arrays. The overview reader adds nothing to
 * the generic one.
 */
package fr.talrira.core.json.builders;

import android.location.Location;
import android.util.Log;

import fr.talrira.core.types.Home;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum HomeBuilder implements Builder<Home> {

    OVERVIEW(HomeBuilder.Overview.class),
    DETAILED(HomeBuilder.Detailed.class);

    ;

    /**
     * Home implementation for this constant, fixed by the constructor and returned by
     * getItemClass.
     */
    private Class<? extends Home> mClass;

    private HomeBuilder(Class<? extends Home> cls) {
        mClass = cls;
    }

    @Override
    public Class<? extends Home> getItemClass() {
        return mClass;
    }

// ###################################
// Classes

    static final class Detailed extends GenericBuilder.Detailed implements Home.Detailed {

        private final String mPostcardFramesUrl;
        private final List<Block> mBlocks;
        
        private List<Item.Overview> mContent;

        /**
         * The Location parameter is not read, but this four-argument shape is the one
         * Serializer.unpack looks up when restoring a detailed item, passing null for it.
         */
        Detailed(String id, String displayMode, JSONObject item, Location self) {
            super(id, displayMode, item);
            mPostcardFramesUrl = Web.Utils.fixEncode(stringValue(item, "postcard_frames_url", null));

            JSONArray blocks = arrayValue(item, "blocks", null);
            // A missing array yields an empty list, so getBlocks never returns null.
            if (blocks == null) {
                mBlocks = Collections.emptyList();
            }
            else {
                int length = blocks.length();
                List<Block> list = new ArrayList<Block>(length);

                for (int currentIndex = 0; currentIndex < length; ++currentIndex) {
                    // getJSONObject throws for a non-object entry, which is then skipped without
                    // logging; an array of object, 5, object gives two blocks.
                    try {
                        JSONObject itemInfos = blocks.getJSONObject(currentIndex);
                        list.add(new BlockImpl(itemInfos));
                    } catch (JSONException ex) {
                    }
                }

                mBlocks = Collections.unmodifiableList(list);
            }

            JSONArray items = arrayValue(item, "content");
            int length = items.length();

            mContent = new ArrayList<Item.Overview>(length);

            for (int currentIndex = 0; currentIndex < length; ++currentIndex) {
                // optJSONObject returns null for non-object entries, which are skipped.
                JSONObject itemInfos = items.optJSONObject(currentIndex);
                
                if (itemInfos != null) {
                    try {
                        // Each entry is built with the home's own id and displayMode; a failure is
                        // logged and only that entry is lost.
                        Item.Overview listingItem = Builder.Helper.buildOverview(id, displayMode, itemInfos);
                        mContent.add(listingItem);

                    } catch (Exception ex) {
                        Log.e("CityGuide", ex.getMessage(), ex);
                    }
                }
            }
        }

        @Override
        public List<? extends Item.Overview> getContent() {
            // mContent stays mutable internally, so every call wraps it in a fresh read-only view.
            return Collections.unmodifiableList(mContent);
        }

        @Override
        public boolean hasPostcard() {
            return mPostcardFramesUrl != null;
        }

        @Override
        public String getPostcardFramesUrl() {
            // Throws when no postcard URL was present; hasPostcard tells beforehand whether this
            // will throw.
            if (mPostcardFramesUrl == null)
                throw new IllegalArgumentException();

            return mPostcardFramesUrl;
        }

        @Override
        public List<Block> getBlocks() {
            return mBlocks;
        }

        private static class BlockImpl implements Home.Detailed.Block {
            
            private final String mUrl;
            private final int mHeight;

            public BlockImpl(JSONObject blockObj) {
                mUrl = Web.Utils.fixEncode(stringValue(blockObj, "url"));
                mHeight = intValue(blockObj, "height");
            }

            @Override
            public String getUrl() {
                return mUrl;
            }

            @Override
            public int getHeight() {
                return mHeight;
            }
        }
    }

    static final class Overview extends GenericBuilder.Overview implements Home.Overview {

        Overview(String id, String displayMode, JSONObject item) {
            super(id, displayMode, item);
        }

    }

}
