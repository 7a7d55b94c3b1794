/*
 * Uppercases only the first character of a string; null and empty strings come back unchanged.
 */
package fr.talrira.core.formatters;

public final class Text {

    private Text() {
    }

    public static String capitalizeFirstLetter(final String s) {
        if (s == null || s.isEmpty()) return s;
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

}
