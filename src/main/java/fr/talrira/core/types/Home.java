/*
 * Contracts for home items whose detailed form exposes sized content blocks, overview content and
 * optional postcard frames.
 */
package fr.talrira.core.types;

import java.util.List;

public interface Home extends Item {

    interface Overview extends Item.Overview, Home {
        // No constraint
    }

    interface Detailed extends Item.Detailed, Home {

        List<Block> getBlocks();

        List<? extends Item.Overview> getContent();

        boolean hasPostcard();

        String getPostcardFramesUrl();

        /**
         * Each block pairs a height with a URL.
         */
        interface Block {

            int getHeight();

            String getUrl();

        }

    }

}
