/*
 * Wraps Android's Base64 codec with two fixed flag sets, plain and URL-safe, neither of which
 * inserts line breaks. The string variants convert text to and from bytes with the platform
 * default charset.
 */
package fr.talrira.core;

import android.util.Base64;
import android.util.Log;

public enum B64 {

    NORMAL(Base64.NO_WRAP), URL_SAFE(Base64.NO_WRAP | Base64.URL_SAFE);

    private final int flags;

    private B64(int flags) {
        this.flags = flags;
    }

    public String encode(String txt) {
        return Base64.encodeToString(txt.getBytes() ,flags);
    }

    public String encode(byte[] data) {
        return Base64.encodeToString(data ,flags);
    }

    public String decode(String b64) {
        Log.i("B64", "flags="+flags+"  "+b64);
        // Decoding uses the same flags as encoding, so a string produced by URL_SAFE must be
        // decoded through URL_SAFE.
        return new String(Base64.decode(b64.getBytes() ,flags));
    }

    public byte[] decodeToBytes(String b64) {
        return Base64.decode(b64.getBytes() ,flags);
    }



}
