/*
 * Decodes bytes into a String with the platform default charset.
 */
package fr.talrira.core;

public enum Debug {

    HELPER;

    public String string(byte[] data) {
        return new String(data);
    }


}
