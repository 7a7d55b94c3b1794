/*
 * Maps each display mode to the class that reads a single picture from JSON. Only the overview
 * reader extracts anything: the picture URL, taken from a "picture" object or, failing that, an
 * "img" object. The detailed reader holds just the generic fields.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.types.Picture;
import fr.talrira.core.types.Web;

import org.json.JSONObject;

public enum PictureBuilder implements Builder<Picture> {

    OVERVIEW(PictureBuilder.Overview.class),
    DETAILED(PictureBuilder.Detailed.class);

    ;

    private Class<? extends Picture> mClass;

    private PictureBuilder(Class<? extends Picture> cls) {
        mClass = cls;
    }

    @Override
    public Class<? extends Picture> getItemClass() {
        return mClass;
    }

// ###################################
// Classes

    static class Detailed extends GenericBuilder.Detailed implements Picture.Detailed {

        Detailed(String id, String displayMode, JSONObject item, Location self) {
            super(id, displayMode, item);
        }
    }

    static class Overview extends GenericBuilder.Overview implements Picture.Overview {

        private final String mUrl;

        Overview(String id, String displayMode, JSONObject item) {
            super(id, displayMode, item);
            // The "img" lookup runs first as the fallback argument, whether or not "picture" is
            // present.
            JSONObject imgObj = objectValue(item, "picture", objectValue(item, "img"));
            mUrl = Web.Utils.fixEncode(stringValue(imgObj, "url"));
        }

        @Override
        public String getPictureUrl() {
            return mUrl;
        }
    }
}
