/*
 * Supplies the overview class for coupon items. It extends the sheet overview with the coupon name
 * as the offer and always reports deals, and it is chosen for "sheet_with_coupon" overviews when
 * no "coupon" extension class exists.
 */
package fr.talrira.core.json.builders;

import fr.talrira.core.types.Coupon;
import fr.talrira.core.types.Sheet;

import org.json.JSONObject;

public enum CouponBuilder implements Builder<Coupon> {

    OVERVIEW(Overview.class);

    static class Overview extends SheetBuilder.Overview implements Coupon.Overview, Sheet.Overview {

        private final String mOffer;

        /**
         * This constructor is called by reflection and must keep the (String, String, JSONObject)
         * signature.
         */
        Overview(String uuid, String url, JSONObject json) {
            super(uuid, url, json);
            // null is passed as the fallback for a missing "coupon_name".
            mOffer = stringValue(json, "coupon_name", null);
        }

        @Override
        public boolean hasDeals() {
            // Every coupon overview reports deals, whatever the JSON contains.
            return true;
        }

        @Override
        public String getOffer() {
            return mOffer;
        }
    }

    /**
     * Concrete class for this constant; the registry instantiates it by reflection.
     */
    private Class<? extends Coupon> mClass;

    CouponBuilder(Class<? extends Coupon> clas) {
        mClass = clas;
    }

    @Override
    public Class<? extends Coupon> getItemClass() {
        return mClass;
    }
}
