package fr.talrira.core.types;

/**
 * Panorama items exposing a URL shared by the overview and detailed forms.
 */
public interface Panorama extends Item {

    String getUrl();

    interface Overview extends Panorama, Item.Overview {
        // No constraint
    }

    interface Detailed extends Panorama, Item.Detailed {
        // No constraint
    }

}
