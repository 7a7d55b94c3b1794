/*
 * Reads a PDF entry from JSON; only an overview form exists, and it takes the URL and size from a
 * nested "document" object.
 */
package fr.talrira.core.json.builders;

import fr.talrira.core.types.Pdf;
import fr.talrira.core.types.Web;

import org.json.JSONObject;

public enum PdfBuilder implements Builder<Pdf> {

    /**
     * The sole constant, so getItemClass always returns the Overview class.
     */
    OVERVIEW(PdfBuilder.Overview.class),

    ;

    private Class<? extends Pdf> mClass;

    private PdfBuilder(Class<? extends Pdf> cls) {
        mClass = cls;
    }

    @Override
    public Class<? extends Pdf> getItemClass() {
        return mClass;
    }

// ###################################
// Classes

    static class Overview extends GenericBuilder.Overview implements Pdf.Overview {

        private final String mUrl;
        private final long mSize;

        Overview(String id, String displayMode, JSONObject item) {
            super(id, displayMode, item);
            
            JSONObject document = objectValue(item, "document");
            mUrl = Web.Utils.fixEncode(stringValue(document, "url"));
            // The size comes from intValue and is widened into the long field.
            mSize = intValue(document, "size");
        }

        @Override
        public String getPdfUrl() {
            return mUrl;
        }

        @Override
        public long getSize() {
            return mSize;
        }
    }
}
