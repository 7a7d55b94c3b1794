/*
 * Maps each display mode to the class that reads a message item from JSON; the detailed reader
 * keeps the "description" field as the message text, while the overview reader adds nothing to the
 * generic one.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.types.Message;

import org.json.JSONObject;

public enum MessageBuilder implements Builder<Message> {

    OVERVIEW(MessageBuilder.Overview.class),
    DETAILED(MessageBuilder.Detailed.class);

    ;

    private Class<? extends Message> mClass;

    private MessageBuilder(Class<? extends Message> cls) {
        mClass = cls;
    }

    @Override
    public Class<? extends Message> getItemClass() {
        return mClass;
    }

// ###################################
// Classes

    static class Detailed extends GenericBuilder.Detailed implements Message.Detailed {

        private final String mText;

        /**
         * The Location argument is unused here; it only gives the constructor the four-argument
         * shape Serializer.unpack looks for.
         */
        Detailed(String id, String displayMode, JSONObject item, Location self) {
            super(id, displayMode, item);
            mText = stringValue(item, "description");
        }

        @Override
        public String getText() {
            return mText;
        }
    }

    static class Overview extends GenericBuilder.Overview implements Message.Overview {

        Overview(String id, String displayMode, JSONObject item) {
            super(id, displayMode, item);
        }
    }
}
