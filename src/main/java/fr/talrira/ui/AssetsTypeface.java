/*
 * Loads font files from the app's assets into singleton Typeface holders, one enum per font, each
 * returning its font through getTypeface. Each constant builds its typeface once, while its enum
 * class is initialized, through Helper.createTypeface. That helper turns any loading failure into
 * null, so callers must accept a null typeface. The three enums after the settings marker take
 * their file name from an optional string resource and fall back to a fixed asset name when the
 * resource is not defined.
 */
package fr.talrira.ui;

import android.content.res.Resources;
import android.graphics.Typeface;

import fr.talrira.core.App;

public interface AssetsTypeface {
    /**
     * Declared inside an interface, so it is implicitly public and static.
     */
    static class Helper {
        /**
         * Any exception, whether from App.get() or from createFromAsset (for example an asset that
         * cannot be loaded), is swallowed and turned into a null result.
         */
        private static Typeface createTypeface(String fileName) {
            try {
                return Typeface.createFromAsset(App.get().getAssets(), fileName);
            } catch (Exception e) {
            }

            return null;
        }
    }

    Typeface getTypeface();

    /**
     * The six enums up to the settings marker load fixed asset names; all read their file once and
     * keep the result, null included.
     */
    enum LabelRatings implements AssetsTypeface {
        INSTANCE;

        private Typeface typeface = Helper.createTypeface("Label-Ratings.ttf");

        @Override
        public Typeface getTypeface() {
            return typeface;
        }
    }

    enum RobotoLight implements AssetsTypeface {
        INSTANCE;

        private Typeface typeface = Helper.createTypeface("Roboto-Light.ttf");

        @Override
        public Typeface getTypeface() {
            return typeface;
        }
    }

    enum RobotoRegularCondensed implements AssetsTypeface {
        INSTANCE;

        private Typeface typeface = Helper.createTypeface("Roboto-Condensed.ttf");

        @Override
        public Typeface getTypeface() {
            return typeface;
        }
    }

    enum RobotoRegular implements AssetsTypeface {
        INSTANCE;

        private Typeface typeface = Helper.createTypeface("Roboto-Regular.ttf");

        @Override
        public Typeface getTypeface() {
            return typeface;
        }
    }

    enum RobotoMedium implements AssetsTypeface {
        INSTANCE;

        private Typeface typeface = Helper.createTypeface("Roboto-Medium.ttf");

        @Override
        public Typeface getTypeface() {
            return typeface;
        }
    }

    enum RobotoBoldCondensed implements AssetsTypeface {
        INSTANCE;

        private Typeface typeface = Helper.createTypeface("Roboto-BoldCondensed.ttf");

        @Override
        public Typeface getTypeface() {
            return typeface;
        }
    }

    enum RobotoBold implements AssetsTypeface {
        INSTANCE;

        private Typeface typeface = Helper.createTypeface("Roboto-Bold.ttf");

        @Override
        public Typeface getTypeface() {
            return typeface;
        }
    }

    /* Application settings */

    enum Menu implements AssetsTypeface {
        INSTANCE;

        private Typeface typeface = Helper.createTypeface(selectName());

        @Override
        public Typeface getTypeface() {
            return typeface;
        }

        /**
         * getIdentifier returns 0 when the app package has no string named font_menu, so a build
         * that defines that string replaces the Roboto-Medium default.
         */
        private static String selectName() {
            try {
                App app = App.get();
                Resources res = app.getResources();

                int fontResId = res.getIdentifier("font_menu", "string", app.getPackageName());
                String fontName;

                if (fontResId == 0) {
                    fontName = "Roboto-Medium.ttf";
                } else {
                    fontName = res.getString(fontResId);
                }
                return fontName;
            } catch (Exception e) {
                return "editmode";
            }
        }
    }

    enum Title implements AssetsTypeface {
        INSTANCE;

        private Typeface typeface = Helper.createTypeface(selectName());

        @Override
        public Typeface getTypeface() {
            return typeface;
        }

        private static String selectName() {
            try {
                App app = App.get();
                Resources res = app.getResources();

                // Same lookup as Menu, using the string font_title with Roboto-Bold as the
                // default.
                int fontResId = res.getIdentifier("font_title", "string", app.getPackageName());
                String fontName;

                if (fontResId == 0) {
                    fontName = "Roboto-Bold.ttf";
                } else {
                    fontName = res.getString(fontResId);
                }
                return fontName;
            } catch (Exception e) {
                return "editmode";
            }
        }
    }

    enum MenuMainZone implements AssetsTypeface {
        INSTANCE;

        private Typeface typeface = Helper.createTypeface(selectName());

        @Override
        public Typeface getTypeface() {
            return typeface;
        }

        private static String selectName() {
            try {
                App app = App.get();
                Resources res = app.getResources();

                // Same lookup as Menu, using the string font_menu_main_zone with Roboto-Black as
                // the default.
                int fontResId = res.getIdentifier("font_menu_main_zone", "string", app.getPackageName());
                String fontName;

                if (fontResId == 0) {
                    fontName = "Roboto-Black.ttf";
                } else {
                    fontName = res.getString(fontResId);
                }
                return fontName;
            } catch (Exception e) {
                return "editmode";
            }
        }
    }
}
