package fr.talrira.core.types;

/**
 * Picture collections whose detailed form exposes separate arrays of picture names and URLs.
 */
public interface Pictures extends Item {

    interface Overview extends Pictures, Item.Overview {
        // No constraint
    }

    interface Detailed extends Item.Detailed, Pictures {

        String[] getPictureNames();

        String[] getPictureUrls();

    }

}
