/*
 * Adds a sticker drawable to the sheet overview: a true "has_ze_visit" flag selects
 * R.drawable.audio_credits, and otherwise the sticker resource id is 0.
 */
package fr.talrira.core.json.builders;

import fr.talrira.apps.R;

import org.json.JSONObject;

public abstract class SheetOverviewExtension extends SheetBuilder.Overview {

    private final int mStickerResourceId;

    public SheetOverviewExtension(String source, String domain, JSONObject data) {
        super(source, domain, data);
        mStickerResourceId = booleanValue(data, "has_ze_visit", false) ? R.drawable.audio_credits : 0;
    }

    @Override
    public int getStickerImageResourceId() {
        return mStickerResourceId;
    }
}
