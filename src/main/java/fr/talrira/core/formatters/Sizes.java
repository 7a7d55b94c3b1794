/*
 * Shows a byte count in megabytes with at most one decimal, followed by a localized byte
 * abbreviation.
 */
package fr.talrira.core.formatters;

import android.content.res.Resources;

import fr.talrira.core.R;

import java.text.DecimalFormat;

public class Sizes {
    
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.#");
    
    public static String format(Resources res, long bytes) {
        // Divides by 1024 twice, so 1572864 bytes gives "1.5 M" plus the abbreviation, and 1048576
        // gives "1 M" because the pattern drops a zero decimal.
        return DECIMAL_FORMAT.format(bytes / 1024f / 1024f) + " M" + res.getString(R.string.byte_abbrev);
    }
}
