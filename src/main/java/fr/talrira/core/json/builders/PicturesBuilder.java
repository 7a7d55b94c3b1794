/*
 * Maps each display mode to the class that reads a gallery of pictures from JSON. The detailed
 * reader walks a "pictures" array, or "urls" when that is absent, accepting entries that are
 * either plain URL strings or objects with "url" and "name", and builds two parallel arrays of
 * URLs and names. The overview reader adds nothing to the generic one.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Web;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public enum PicturesBuilder implements Builder<Pictures> {

    OVERVIEW(PicturesBuilder.Overview.class),
    DETAILED(PicturesBuilder.Detailed.class);

    ;

    private Class<? extends Pictures> mClass;

    private PicturesBuilder(Class<? extends Pictures> cls) {
        mClass = cls;
    }

    @Override
    public Class<? extends Pictures> getItemClass() {
        return mClass;
    }

// ###################################
// Classes

    static class Detailed extends GenericBuilder.Detailed implements Pictures.Detailed {
        
        /**
         * Parallel to mPictureNames: index i of one matches index i of the other, and a name may
         * be null.
         */
        private final String[] mPictureUrls;
        private final String[] mPictureNames;

        Detailed(String id, String displayMode, JSONObject item, Location self) {
            super(id, displayMode, item);

            JSONArray pictures = arrayValue(item, "pictures", arrayValue(item, "urls", null));
            if (pictures == null) {
                // With neither key present both arrays are empty rather than null.
                mPictureUrls = new String[0];
                mPictureNames = new String[0];
            }
            else {
                List<String> urls, names;
                {
                    int count = pictures.length();

                    urls = new ArrayList<String>(count);
                    names = new ArrayList<String>(count);

                    for (int i = 0; i < count; ++i) {
                        // opt returns the raw element, so its runtime type decides how it is read
                        // below.
                        Object pict = pictures.opt(i);
                        String url;
                        String name;
                        if (pict instanceof String) {
                            url = (String) pict;
                            name = null;
                        }
                        else if (pict instanceof JSONObject) {
                            JSONObject pictureObj = (JSONObject) pict;
                            url = pictureObj.optString("url", null);
                            name = pictureObj.optString("name", null);
                        }
                        else {
                            url = null;
                            name = null;
                        }

                        // Entries without a non-empty URL are dropped together with their name,
                        // which keeps both arrays aligned; for ["a.jpg",
                        // {"url":"b.jpg","name":"B"}, {"name":"C"}, 3] the URLs are a.jpg and
                        // b.jpg and the names null and B.
                        if (url != null && url.length() > 0) {
                            urls.add(Web.Utils.fixEncode(url));
                            names.add(name);
                        }
                    }
                }

                mPictureUrls = urls.toArray(new String[urls.size()]);
                mPictureNames = names.toArray(new String[names.size()]);
            }
        }

        @Override
        public String[] getPictureUrls() {
            return mPictureUrls;
        }

        @Override
        public String[] getPictureNames() {
            return mPictureNames;
        }
    }

    static class Overview extends GenericBuilder.Overview implements Pictures.Overview {

        Overview(String id, String displayMode, JSONObject item) {
            super(id, displayMode, item);
        }
    }
}
