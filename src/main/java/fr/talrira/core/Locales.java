/*
 * Converts between language codes and Locale objects and lists the language flags the app can
 * show. The default code comes from the app's supported-language fallback, not from the device
 * locale.
 */
package fr.talrira.core;

import java.util.Locale;

public class Locales {

    public static String getDefaultCode() {
        String fallbackCode = App.Languages.SUPPORTED.getFallbackCode();
        return fallbackCode;
    }

    public static Locale fromCode(String code) {

        // The four common languages return the shared Locale constants; any other code builds a
        // new Locale, and a null code makes the Locale constructor throw NullPointerException.
        if (Locale.FRENCH.getLanguage().equals(code))
            return Locale.FRENCH;

        if (Locale.ENGLISH.getLanguage().equals(code))
            return Locale.ENGLISH;

        if (Locale.GERMAN.getLanguage().equals(code))
            return Locale.GERMAN;

        if (Locale.ITALIAN.getLanguage().equals(code))
            return Locale.ITALIAN;

        return new Locale(code);

    }

    public static String toCode(Locale locale) {
        // Only the language part is kept, so a French-Canadian locale gives "fr".
        return locale.getLanguage();
    }

    public static String toCode() {
        return toCode(Locale.getDefault());
    }


    public enum Languages {

        AR(R.drawable.flag_ar)
        , BG(R.drawable.flag_bg)
        , CA(R.drawable.flag_ca)
        , CS(R.drawable.flag_cs)
        , DA(R.drawable.flag_da)
        , DE(R.drawable.flag_de)
        , EL(R.drawable.flag_el)
        , EN(R.drawable.flag_en)
        , ES(R.drawable.flag_es)
        , EU(R.drawable.flag_eu)
        , FI(R.drawable.flag_fi)
        , FR(R.drawable.flag_fr)
        , HR(R.drawable.flag_hr)
        , HU(R.drawable.flag_hu)
        , ID(R.drawable.flag_id)
        , IS(R.drawable.flag_is)
        , IT(R.drawable.flag_it)
        , JA(R.drawable.flag_ja)
        , KO(R.drawable.flag_ko)
        , NL(R.drawable.flag_nl)
        , NO(R.drawable.flag_no)
        , OCI(R.drawable.flag_oci)
        , PL(R.drawable.flag_pl)
        , PT(R.drawable.flag_pt)
        , RO(R.drawable.flag_ro)
        , RU(R.drawable.flag_ru)
        , SK(R.drawable.flag_sk)
        , TH(R.drawable.flag_th)
        , TR(R.drawable.flag_tr)
        , ZH(R.drawable.flag_zh);

        /**
         * Drawable resource of the flag shown for this language.
         */
        public final int drawableRes;

        Languages(int drawableRes) {
            this.drawableRes = drawableRes;
        }

        public static Languages fromCode(String code) {

            // Matches constant names ignoring case, so "de", "DE" and "oci" all resolve; a null or
            // unknown code returns null.
            for (Languages lang : Languages.values())
                if (lang.name().equalsIgnoreCase(code))
                    return lang;

            return null;

        }


    }


}
