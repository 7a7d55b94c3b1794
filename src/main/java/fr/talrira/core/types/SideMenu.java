/*
 * Declares the side-menu item contract and the immutable event payloads that carry app-wide
 * settings alongside it. Overview and Detailed combine SideMenu with the matching Item variants,
 * and Detailed adds getContent for the menu's entries. Most nested classes are plain holders whose
 * public final fields are set once in a constructor. AppColorsEvent is the exception: it resolves
 * unset colours to defaults, and several defaults read fields already resolved. Zone is the one
 * mutable piece, growing its coordinate list through addCoordinates, and ZonesEvent carries an
 * array of zones under a name.
 */
package fr.talrira.core.types;

import android.graphics.Color;
import android.net.Uri;

import fr.talrira.core.Events;
import fr.talrira.core.Locations;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface SideMenu extends Item {

    /**
     * A named zone whose geometry is a list of coordinate arrays: the constructor seeds the list
     * with one array and addCoordinates appends further arrays, one list entry per array added.
     */
    final class Zone {

        public final String label;
        public final String name;
        /**
         * The reference is final but the ArrayList behind it is not, so the list keeps growing
         * after construction and any holder of the zone can read or change it.
         */
        public final List<Locations.Coordinates[]> coordinates;
        public final String esTermValue;

        /**
         * The array passed in is stored by reference, not copied, so later writes into it show up
         * in the zone; a null array becomes a null list entry.
         */
        public Zone(String label, String name, Locations.Coordinates[] coordinates, String esTermValue) {
            // Capacity 1 matches the single array added a few lines below.
            this.coordinates = new ArrayList<>(1);
            this.label = label;
            this.name = name;
            this.coordinates.add(coordinates);
            this.esTermValue = esTermValue;
        }

        /**
         * No check for null or duplicates: adding the same array twice leaves two entries pointing
         * at it.
         */
        public void addCoordinates(Locations.Coordinates[] coordinates) {
            this.coordinates.add(coordinates);
        }

    }

    interface Overview extends SideMenu, Item.Overview {
    }

    interface Detailed extends SideMenu, Item.Detailed {

        /**
         * The wildcard lets an implementation return a list typed to its own subtype of
         * Item.Overview.
         */
        public List<? extends Item.Overview> getContent();

        /**
         * Theme colours for the menu, navigation, account and zone areas. Zero marks a colour as
         * unset, so fully transparent black (0x00000000) cannot be requested and is always
         * replaced. A fallback is either a fixed colour or a field resolved earlier in the
         * constructor, so assignments must keep their order: moving menuSelBg above menuBg would
         * copy an unassigned 0.
         */
        public static final class AppColorsEvent implements Events.Event {

            public final String source;

            public final int main;
            public final int alternate;

            public final int navigationBg;
            public final int navigationFg;

            public final int menuBg;
            public final int menuFg;
            public final int menuSelBg;
            public final int menuSelFg;
            public final int menuIcon;
            public final int menuSelIcon;
            public final int menuSeparator;

            public final int submenuBg;
            public final int submenuFg;
            public final int submenuSelBg;
            public final int submenuSelFg;
            public final int submenuSeparator;

            public final int menuSelector;
            public final int submenuSelector;

            public final int accountBg;
            public final int accountFg;
            public final int accountFeatureBg;
            public final int accountFeatureFg;
            public final int accountFeatureSeparator;

            public final int zonesTitleBg;
            public final int zoneTitleBg;
            public final int zoneSeparator;

            public AppColorsEvent(
                    String source,
                    int main,
                    int alternate,
                    int navigationBg,
                    int navigationFg,
                    int menuBg,
                    int menuFg,
                    int menuSelBg,
                    int menuSelFg,
                    int menuIcon,
                    int menuSelIcon,
                    int menuSeparator,
                    int submenuBg,
                    int submenuFg,
                    int submenuSelBg,
                    int submenuSelFg,
                    int submenuSeparator,
                    int menuSelector,
                    int submenuSelector,
                    int accountBg,
                    int accountFg,
                    int accountFeatureBg,
                    int accountFeatureFg,
                    int accountFeatureSeparator,
                    int zonesTitleBg,
                    int zoneTitleBg,
                    int zoneSeparator
                    ) {

                this.source = source;

                // main has no fallback; if it is 0, navigationFg, menuSelector, submenuSelector
                // and accountBg fall back to 0 as well, and accountFeatureBg becomes derive(0),
                // which is 0xFFC0C0C0.
                this.main                   = main;
                this.alternate              = alternate != 0 ? alternate : Color.parseColor("#ffeeeeee");

                this.navigationBg           = navigationBg != 0 ? navigationBg : Color.parseColor("#fff4f4f4");
                this.navigationFg           = navigationFg != 0 ? navigationFg : this.main;

                this.menuBg                 = menuBg != 0 ? menuBg : Color.parseColor("#ffffffff");
                this.menuFg                 = menuFg != 0 ? menuFg : Color.parseColor("#ff444444");
                // Chains through the resolved menuBg, so with both unset the selected background
                // is white, and with menuSelFg unset the selected text falls back to the resolved
                // menuFg, which is #ff444444 if that is unset too.
                this.menuSelBg              = menuSelBg != 0 ? menuSelBg : this.menuBg;
                this.menuSelFg              = menuSelFg != 0 ? menuSelFg : this.menuFg;
                // icon colours use -1 as the "unset" marker instead of 0
                this.menuIcon               = menuIcon != -1 ? menuIcon : this.menuFg;
                // Three-level chain: with menuSelIcon, menuSelFg and menuFg all unset the selected
                // icon ends at #ff444444. Because -1 is the int form of opaque white, white itself
                // cannot be requested for either icon, while 0 is kept as a real value.
                this.menuSelIcon            = menuSelIcon != -1 ? menuSelIcon : this.menuSelFg;
                this.menuSeparator          = menuSeparator != 0 ? menuSeparator : Color.parseColor("#ffcccccc");

                this.submenuBg              = submenuBg != 0 ? submenuBg : Color.parseColor("#ffe3e3e3");
                this.submenuFg              = submenuFg != 0 ? submenuFg : Color.parseColor("#ff444444");
                this.submenuSelBg           = submenuSelBg != 0 ? submenuSelBg : this.submenuBg;
                this.submenuSelFg           = submenuSelFg != 0 ? submenuSelFg : this.submenuFg;
                this.submenuSeparator       = submenuSeparator != 0 ? submenuSeparator : Color.parseColor("#ffffffff");

                this.menuSelector           = menuSelector != 0 ? menuSelector : this.main;
                // Two-level chain: an unset submenuSelector takes menuSelector, which itself may
                // already have fallen back to main.
                this.submenuSelector        = submenuSelector != 0 ? submenuSelector : this.menuSelector;

                this.accountBg              = accountBg != 0 ? accountBg : this.main;
                this.accountFg              = accountFg != 0 ? accountFg : Color.parseColor("#ffffffff");
                // A tint of main rather than main itself; for main 0xFFFF0000, red stays 255 and
                // green and blue become round(0.753 * 255) = 192, giving 0xFFFFC0C0.
                this.accountFeatureBg       = accountFeatureBg != 0 ? accountFeatureBg : this.derive(this.main);
                this.accountFeatureFg       = accountFeatureFg != 0 ? accountFeatureFg : this.submenuFg;
                // This and zoneSeparator reuse the resolved submenuSeparator, so with all three
                // unset they are white.
                this.accountFeatureSeparator= accountFeatureSeparator != 0 ? accountFeatureSeparator : this.submenuSeparator;

                this.zonesTitleBg           = zonesTitleBg != 0 ? zonesTitleBg : Color.parseColor("#fff4f4f4");
                this.zoneTitleBg            = zoneTitleBg != 0 ? zoneTitleBg : Color.parseColor("#ffe3e3e3");
                this.zoneSeparator          = zoneSeparator != 0 ? zoneSeparator : this.submenuSeparator;

            }

            // Composites a translucent colour over an opaque background given as r, g, b
            private int blendColor(int fr, int tr, int tg, int tb) {
                // Standard "over" compositing: alpha is the foreground's alpha byte scaled to
                // 0..1, and each output channel is the weighted average of the foreground channel
                // and the matching background value. Since it is an average of two values in
                // 0..255, the rounded result stays in range, and Color.rgb makes it fully opaque.
                final float alpha = Color.alpha(fr) / 255f;
                final float alpha2 = 1f - alpha;
                final int red =   Math.round(alpha * Color.red(fr)   + alpha2 * tr);
                final int green = Math.round(alpha * Color.green(fr) + alpha2 * tg);
                final int blue =  Math.round(alpha * Color.blue(fr)  + alpha2 * tb);
                return Color.rgb(red, green, blue);
            }

            // Light tint: the colour at about 25% opacity over white
            private int derive(int color) {
                // Only the RGB of the input is kept; its own alpha is replaced by 63, so a
                // translucent input is tinted as if it were opaque.
                final int fr = Color.argb(63, Color.red(color), Color.green(color), Color.blue(color));
                return blendColor(fr, 255, 255, 255);
            }

            private int derive(int color, float alpha) {
                // Keeps the RGB and sets alpha to 255 times the given fraction, truncated: 0.5
                // gives 127, not 128. The fraction is expected in 0..1 for the result to be a
                // valid alpha byte.
                return Color.argb((int) (255f * alpha), Color.red(color), Color.green(color), Color.blue(color));
            }

            /**
             * Shifts HSV brightness by percent/100, darkening when brightness exceeds the shift
             * and lightening otherwise: brightness 0.8 with 20 gives 0.6, and 0.1 with 20 gives
             * 0.3. Hue and saturation are untouched, and HSVToColor returns an opaque colour, so
             * the input's alpha is dropped.
             */
            private int derive(int color, int percent) {
                final float diff = percent / 100f;
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                final float v = hsv[2];
                hsv[2] = v > diff ? v - diff : v + diff;
                return Color.HSVToColor(hsv);
            }

        }

        /**
         * Carries a single image URL string, stored as given.
         */
        public static final class AppImagesEvent implements Events.Event {

            public final String url;

            public AppImagesEvent(String url) {

                this.url = url;

            }

        }

        /**
         * A banner targets either a full id or a Uri link: each constructor sets exactly one of
         * the two and leaves the other null, so consumers can tell the two cases apart by which
         * field is non-null. A call with a literal null as the first argument does not compile,
         * because neither constructor is more specific; such a call needs a cast.
         */
        public static final class BannerEvent implements Events.Event {

            public final String fullId;
            public final Uri link;
            public final String url;
            public final long duration;

            public BannerEvent(Uri link, String url, long duration) {

                this.fullId = null;
                this.link = link;
                this.url = url;
                this.duration = duration;

            }

            public BannerEvent(String fullId, String url, long duration) {

                this.fullId = fullId;
                this.link = null;
                this.url = url;
                this.duration = duration;

            }

        }

        /**
         * Three link strings stored as given, with no validation.
         */
        public final static class LinksEvent implements Events.Event {

            public final String app;
            public final String all;
            public final String website;

            public LinksEvent(
                    String app,
                    String all,
                    String website) {

                this.app = app;
                this.all = all;
                this.website = website;

            }

        }

        /**
         * Two feature switches, each stored as passed.
         */
        public final static class OptionsEvent implements Events.Event {

            public final boolean disableComments;
            public final boolean bookingNeedsAccount;

            public OptionsEvent(
                    boolean disableComments,
                    boolean bookingNeedsAccount) {

                this.disableComments = disableComments;
                this.bookingNeedsAccount = bookingNeedsAccount;

            }

        }

        /**
         * One flag per account feature, seven in all, stored as passed with no dependency between
         * them.
         */
        public final static class AccountFeaturesEvent implements Events.Event {

            public final boolean login;
            public final boolean profile;
            public final boolean bookmark;
            public final boolean planning;
            public final boolean tickets;
            public final boolean people;
            public final boolean alerts;

            public AccountFeaturesEvent(
                    boolean login,
                    boolean profile,
                    boolean bookmark,
                    boolean planning,
                    boolean tickets,
                    boolean people,
                    boolean alerts
            ) {

                this.login = login;
                this.profile = profile;
                this.bookmark = bookmark;
                this.planning = planning;
                this.tickets = tickets;
                this.people = people;
                this.alerts = alerts;

            }

        }

        /**
         * Connection settings stored exactly as passed, with no checks and no defaults; any null
         * argument stays null in the event.
         */
        public final static class ApiEvent implements Events.Event {

            public final String source;

            public final String token;
            public final String login;
            public final String password;

            public final String destination;

            public final String server;

            public final String dateUserTerms;

            public ApiEvent(
                    String source,
                    String token,
                    String login,
                    String password,
                    String destination,
                    String server,
                    String dateUserTerms
            ) {

                this.source = source;

                this.token = token;
                this.login = login;
                this.password = password;

                this.destination = destination;

                this.server = server;

                this.dateUserTerms = dateUserTerms;

            }

        }

        /**
         * Naming strings stored as given, tagged with the same kind of source string as the colour
         * and API events.
         */
        public final static class NamesEvent implements Events.Event {

            public final  String source;

            public final String appName;
            public final String clientName;
            public final String diffusionDomain;

            public NamesEvent(
                    String source,
                    String appName,
                    String clientName,
                    String diffusionDomain) {

                this.source = source;

                this.appName = appName;
                this.clientName = clientName;
                this.diffusionDomain = diffusionDomain;

            }

        }

        public final static class AppLangsEvent implements Events.Event {

            public final Set<String> codes;
            public final String fallback;

            /**
             * The set is stored by reference, not copied, so later changes to the caller's set are
             * visible through codes.
             */
            public AppLangsEvent(Set<String> codes, String fallback) {

                this.codes = codes;
                this.fallback = fallback;

            }

        }

        /**
         * A map area as a centre point plus an extent, each split into latitude and longitude
         * floats and stored unchanged.
         */
        public final static class GeoLocationEvent implements Events.Event {

            public final String source;

            public final float centerLat;
            public final float centerLng;
            public final float extentLat;
            public final float extentLng;

            public GeoLocationEvent(String source, float centerLat, float centerLng, float extentLat, float extentLng) {

                this.source = source;

                this.centerLat = centerLat;
                this.centerLng = centerLng;
                this.extentLat = extentLat;
                this.extentLng = extentLng;

            }

        }

    }

    final static class ZonesEvent implements Events.Event {

        public final String name;
        public final Zone[] zones;

        /**
         * The zones array is stored by reference, so writes into it after construction show
         * through this event.
         */
        public ZonesEvent(String name, Zone[] zones) {

            this.name = name;
            this.zones = zones;

        }

    }

}
