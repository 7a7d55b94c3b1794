package fr.talrira.core.types;

/**
 * Picture items; only the overview form exposes the picture URL.
 */
public interface Picture extends Item {

    interface Overview extends Picture, Item.Overview {

        String getPictureUrl();

    }

    interface Detailed extends Picture, Item.Detailed {
        // No constraint
    }

}
