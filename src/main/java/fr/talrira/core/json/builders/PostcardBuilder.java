/*
 * Reads a postcard entry from JSON; its only form is an overview that keeps the
 * "postcard_frames_url" field.
 */
package fr.talrira.core.json.builders;

import fr.talrira.core.types.Postcard;

import org.json.JSONObject;

public enum PostcardBuilder implements Builder<Postcard> {

    OVERVIEW(PostcardBuilder.Overview.class),

    ;

    private Class<? extends Postcard> mClass;

    private PostcardBuilder(Class<? extends Postcard> cls) {
        mClass = cls;
    }

    @Override
    public Class<? extends Postcard> getItemClass() {
        return mClass;
    }

// ###################################
// Classes

    static class Overview extends GenericBuilder.Overview implements Postcard.Overview {

        private final String mFramesUrl;

        Overview(String id, String displayMode, JSONObject item) {
            super(id, displayMode, item);
            // The one-argument optString yields an empty string, not null, when the key is absent,
            // unlike HomeBuilder where a missing URL gives null.
            mFramesUrl = item.optString("postcard_frames_url");
        }

        @Override
        public String getPostcardFramesUrl() {
            return mFramesUrl;
        }
    }
}
