/*
 * Builds video items from JSON. The detailed level keeps the encoded "url", an optional external
 * id, and the hosting origin read from the "source" key. The overview level only uses the shared
 * generic parsing.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Video;
import fr.talrira.core.types.Web;

import org.json.JSONObject;

public enum VideoBuilder implements Builder<Video> {
    OVERVIEW(Overview.class),
    DETAILED(Detailed.class);

    private Class<? extends Video> mClass;

    VideoBuilder(Class<? extends Video> cls) {
        mClass = cls;
    }

    public Class<? extends Video> getItemClass() {
        return mClass;
    }

    static class Overview extends GenericBuilder.Overview implements Video.Overview {
        Overview(String source, String domain, JSONObject data) {
            super(source, domain, data);
        }
    }

    static class Detailed extends GenericBuilder.Detailed implements Video.Detailed {
        private final String mUrl;
        private final String mExternalId;
        private final Sheet.Video.Origin mOrigin;
        
        Detailed(String source, String domain, JSONObject data, Location location) {
            super(source, domain, data);
            // The url is read without a default and passes through Web.Utils.fixEncode before it
            // is stored.
            mUrl = Web.Utils.fixEncode(stringValue(data, "url"));
            mExternalId = stringValue(data, "externalId", null);
            
            // Only the exact lowercase names "youtube", "vimeo" and "dailymotion" are recognised.
            // Any other value, or a missing one, leaves the origin null, so getOrigin can return
            // null.
            String origin = stringValue(data, "source", null);
            Sheet.Video.Origin videoOrigin;
            if ("youtube".equals(origin)) {
                videoOrigin = Sheet.Video.Origin.YOUTUBE;
            }
            else if ("vimeo".equals(origin)) {
                videoOrigin = Sheet.Video.Origin.VIMEO;
            }
            else if ("dailymotion".equals(origin)) {
                videoOrigin = Sheet.Video.Origin.DAILYMOTION;
            }
            else {
                videoOrigin = null;
            }
            
            mOrigin = videoOrigin;
        }

        @Override
        public String getUrl() {
            return mUrl;
        }

        @Override
        public Sheet.Video.Origin getOrigin() {
            return mOrigin;
        }
        
        @Override
        public String getOriginId() {
            // Returns the "externalId" value, which is null when absent; it is read independently
            // of the origin.
            return mExternalId;
        }
    }
}
