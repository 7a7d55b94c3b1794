/*
 * Declares the coupon item type, whose overview adds an offer string.
 */
package fr.talrira.core.types;

public interface Coupon extends Item, WithDetailedView {
    public interface Overview extends Coupon, Item.Overview {
        public String getOffer();
    }
}
