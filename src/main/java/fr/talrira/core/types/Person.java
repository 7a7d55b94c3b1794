package fr.talrira.core.types;

/**
 * Person items with a social status; the overview adds a user id, last activity time, self flag,
 * settable blacklist flag and unread count.
 */
public interface Person extends Item {

    SocialStatus getSocialStatus();

    interface Detailed extends Person, Item.Detailed {
        // No constraint
    }

    interface Overview extends Person, Item.Overview {

        String getUserId();

        long getLastActivityTime();

        boolean isSelf();

        boolean isBlacklisted();

        void setBlacklisted(boolean value);

        short getUnreadCount();

    }

}
