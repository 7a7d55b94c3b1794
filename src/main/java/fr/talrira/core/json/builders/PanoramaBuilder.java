/*
 * Maps each display mode to the class that reads a panorama from JSON. Both the detailed and
 * overview readers take the same "url" field and pass it through Web.Utils.fixEncode, so either
 * form carries the panorama's address.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.types.Panorama;
import fr.talrira.core.types.Web;

import org.json.JSONObject;

public enum PanoramaBuilder implements Builder<Panorama> {

    OVERVIEW(PanoramaBuilder.Overview.class),
    DETAILED(PanoramaBuilder.Detailed.class);

    ;

    private Class<? extends Panorama> mClass;

    private PanoramaBuilder(Class<? extends Panorama> cls) {
        mClass = cls;
    }

    @Override
    public Class<? extends Panorama> getItemClass() {
        return mClass;
    }

// ###################################
// Classes

    static class Detailed extends GenericBuilder.Detailed implements Panorama.Detailed {
        
        private final String mUrl;

        /**
         * Location is not read; the parameter keeps the signature Serializer.unpack expects for
         * detailed items.
         */
        Detailed(String id, String displayMode, JSONObject item, Location self) {
            super(id, displayMode, item);
            mUrl = Web.Utils.fixEncode(stringValue(item, "url"));
        }

        @Override
        public String getUrl() {
            return mUrl;
        }
    }

    static class Overview extends GenericBuilder.Overview implements Panorama.Overview {

        private final String mUrl;

        /**
         * Reads the URL exactly as Detailed does, so both forms agree on it.
         */
        Overview(String id, String displayMode, JSONObject item) {
            super(id, displayMode, item);
            mUrl = Web.Utils.fixEncode(stringValue(item, "url"));
        }

        @Override
        public String getUrl() {
            return mUrl;
        }
    }
}
