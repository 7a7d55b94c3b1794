package fr.talrira.core.types;

/**
 * Message items; only the detailed form exposes the text.
 */
public interface Message extends Item {

    interface Overview extends Item.Overview, Message {
        // No constraint
    }

    interface Detailed extends Item.Detailed, Message {

        String getText();

    }

}
