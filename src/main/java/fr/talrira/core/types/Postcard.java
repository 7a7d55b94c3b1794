package fr.talrira.core.types;

/**
 * Postcard items whose overview exposes a URL for postcard frames.
 */
public interface Postcard extends Item {

    interface Overview extends Item.Overview, Postcard {

        String getPostcardFramesUrl();

    }

}
