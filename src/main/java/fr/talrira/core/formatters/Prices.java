/*
 * Builds a localized price-range label from an optional lower and an optional upper bound, and
 * defines the currencies with their format resource, conversion rate and sign.
 */
package fr.talrira.core.formatters;

import android.content.res.Resources;

import fr.talrira.core.R;

public class Prices {

    /**
     * The bounds are inserted as given, without parsing. When both are null the result is an empty
     * string, and when only one is present its single-bound string is used.
     */
    public static String format(Resources res, String from, String to) {
        if (from == null) {
            if (to == null) {
                return "";
            } else {
                return res.getString(R.string.to_price, to);
            }
        } else {
            if (to == null) {
                return res.getString(R.string.from_price, from);
            } else {
                return res.getString(R.string.from_price_to_price, from, to);
            }
        }
    }

    /**
     * Euro is the only constant, with a conversion rate of 1 and the euro sign.
     */
    public static enum Currency {
        EURO(R.string.currency_format, 1, "\u20AC");
        
        public final float conversionRate;
        public final int resId;
        public final String sign;
        
        Currency(int resId, float conversionRate, String sign) {
            this.conversionRate = conversionRate;
            this.resId = resId;
            this.sign = sign;
        }
    }
}
