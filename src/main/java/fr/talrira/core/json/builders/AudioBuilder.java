/*
 * Supplies the item classes for audio content: an overview class that adds nothing to the generic
 * overview, and a detailed class that also reads a stream URL and a duration from the JSON. The
 * builder registry creates these classes by reflection through their package-private constructors,
 * whose parameter lists must match exactly.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.types.Audio;
import fr.talrira.core.types.Web;

import org.json.JSONObject;

public enum AudioBuilder implements Builder<Audio> {

    OVERVIEW(Overview.class), //
    DETAILED(Detailed.class);

    static class Overview extends GenericBuilder.Overview implements Audio.Overview {

        Overview(String uuid, String url, JSONObject json) {
            super(uuid, url, json);
        }
    }

    static class Detailed extends GenericBuilder.Detailed implements Audio.Detailed {

        private final String mUrl;
        private final int mDuration;

        /**
         * The Location parameter is unused, but it is needed so the constructor matches the
         * four-argument signature that the detailed lookup searches for.
         */
        Detailed(String uuid, String url, JSONObject json, Location location) {
            super(uuid, url, json);
            // The "url" field is passed through Web.Utils.fixEncode before it is stored.
            mUrl = Web.Utils.fixEncode(stringValue(json, "url"));
            // -1 is passed as the fallback for a missing "duration" field.
            mDuration = intValue(json, "duration", -1);
        }

        @Override
        public String getUrl() {
            return mUrl;
        }

        @Override
        public int getDuration() {
            return mDuration;
        }
    }

    /**
     * Concrete item class for this constant; the registry instantiates it by reflection.
     */
    private Class<? extends Audio> mClass;

    AudioBuilder(Class<? extends Audio> clas) {
        mClass = clas;
    }

    @Override
    public Class<? extends Audio> getItemClass() {
        return mClass;
    }
}
