/*
 * Shows a Coupon.Overview through the base row binding, with the offer as title, the coupon name
 * in upper case as a 75%-opaque subtitle, and no label ratings.
 */
package fr.talrira.ui.views.adapterviews;

import android.content.Context;

import fr.talrira.core.types.Coupon;
import fr.talrira.core.types.Item;

public class CouponAdapterView extends ItemAdapterView<Coupon.Overview> {

    public CouponAdapterView(Context context, boolean grid, boolean fixedRowHeight) {
        super(context, grid, fixedRowHeight);
    }

    protected Item.LabelRating[] getLabelRatings(Coupon.Overview item) {
        return new Item.LabelRating[0];
    }

    protected String getName(Coupon.Overview item) {
        return item.getOffer();
    }

    protected String getSubtitle(Coupon.Overview item) {
        return item.getName().toUpperCase();
    }

    protected float getSubtitleAlpha() {
        return 0.75f;
    }

}
