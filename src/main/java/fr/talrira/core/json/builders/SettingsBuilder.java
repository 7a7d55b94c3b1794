/*
 * Turns a settings JSON object into Settings items. Each enum constant pairs a level with the
 * class that builds it, and getItemClass hands that class out. The detailed class reads the
 * "elements" array into a set of known Settings.Elements. It also scans the "content" array for
 * three entries by id, and builds each one it finds as a Web.Detailed through
 * Helper.buildDetailed. The overview class adds nothing to the shared generic parsing.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.types.Settings;
import fr.talrira.core.types.Web;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public enum SettingsBuilder implements Builder<Settings> {
    OVERVIEW(Overview.class),
    DETAILED(Detailed.class);

    private Class<? extends Settings> mClass;

    SettingsBuilder(Class<? extends Settings> cls) {
        mClass = cls;
    }

    public Class<? extends Settings> getItemClass() {
        return mClass;
    }

    static class Overview extends GenericBuilder.Overview implements Settings.Overview {
        Overview(String source, String domain, JSONObject data) {
            super(source, domain, data);
        }
    }

    static class Detailed extends GenericBuilder.Detailed implements Settings.Detailed {
        private Collection<Settings.Elements> mContent;
        private Web.Detailed mCredits;
        private Web.Detailed mPrivacyPolicy;
        private Web.Detailed mUserTerms;

        Detailed(String source, String domain, JSONObject data, Location location) {
            super(source, domain, data);
            
            // A missing "elements" array gives n = 0, so the reverse loop below starts at -1 and
            // never reads the null array.
            JSONArray elements = arrayValue(data, "elements", null);
            int n = (elements == null) ? 0 : elements.length();
            
            JSONArray content = arrayValue(data, "content", null);
            int m = (content == null) ? 0 : content.length();

            // This is a set, so a name listed twice gives one entry. Names that match no
            // Settings.Elements are dropped, because getElement returns null for them.
            mContent = new HashSet<>(n);

            Settings.Elements element;
            for (n -= 1; n != -1; n--) {
                element = getElement(elements.optString(n));
                if (element != null) {
                    mContent.add(element);
                }
            }

            JSONObject credits = null;
            JSONObject privatePolicy = null;
            JSONObject userTerms = null;

            JSONObject object;
            // When several entries share an id, the later one wins, because each match overwrites
            // the earlier one. The "eula" id fills the credits field.
            for (n = 0; n != m; n++) {
                object = content.optJSONObject(n);
                if ("eula".equals(object.optString("id"))) {
                    credits = object;
                }
                else if ("private_policy".equals(object.optString("id"))) {
                    privatePolicy = object;
                }
                else if ("user_terms".equals(object.optString("id"))) {
                    userTerms = object;
                }
            }

            // Each page found is built with no location and cast to Web.Detailed. An id that never
            // appears leaves its getter returning null.
            mCredits = (credits == null) ? null : (Web.Detailed) Helper.buildDetailed(source, domain, credits, null);
            mPrivacyPolicy = (privatePolicy == null) ? null : (Web.Detailed) Helper.buildDetailed(source, domain, privatePolicy, null);
            mUserTerms = (userTerms == null) ? null : (Web.Detailed) Helper.buildDetailed(source, domain, userTerms, null);
        }
        
        @Override
        public Collection<Settings.Elements> getContent() {
            // Read-only view over the set, so callers cannot add or remove elements.
            return Collections.unmodifiableCollection(mContent);
        }

        @Override
        public Web.Detailed getCredits() {
            return mCredits;
        }

        @Override
        public Web.Detailed getPrivacyPolicy() {
            return mPrivacyPolicy;
        }

        @Override
        public Web.Detailed getUserTerms() {
            return mUserTerms;
        }

        /**
         * Compares the raw string with each constant's getName() in turn. A null or unknown string
         * gives null, which the constructor skips.
         */
        private Settings.Elements getElement(String element) {
            if (element != null) {
                for (Settings.Elements e : Settings.Elements.values()) {
                    if (element.equals(e.getName())) {
                        return e;
                    }
                }
            }
            return null;
        }
    }
}
