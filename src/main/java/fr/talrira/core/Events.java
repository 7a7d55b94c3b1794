/*
 * Provides named EventBus instances: MAIN wraps the library's default bus and each of the others
 * owns a separate bus. Buses built with noSticky set to true reject sticky events in post and pop,
 * and register subscribers without sticky delivery. Only MAIN and DATA accept sticky events.
 */
package fr.talrira.core;

import de.greenrobot.event.EventBus;

@SuppressWarnings({"WeakerAccess", "unused"})
public enum Events {

    MAIN(EventBus.getDefault() ,false),
    IMAGE(new EventBus() ,true),
    DATA(new EventBus() ,false),
    GEOLOCATION(new EventBus() ,true),
    MAPVIEW(new EventBus() ,true),
    BEACON(new EventBus() ,true);

    private final EventBus mBus;
    private final boolean mNoSticky;

    Events(EventBus bus, boolean noSticky) {
        mBus = bus;
        mNoSticky = noSticky;
    }

    public void post(Event e) {
        // Sticky events are kept by the bus and replayed to later sticky registrations until they
        // are removed.
        if (e instanceof  StickyEvent) {
            if (mNoSticky) throw new IllegalArgumentException("Sticky events are forbidden on the "+name()+" Event Bus.");
            mBus.postSticky(e);
            return;
        }
        mBus.post(e);
    }

    public <T extends  StickyEvent> T pop(Class<T> clazz) {

        if (mNoSticky) throw new IllegalArgumentException("Sticky events are forbidden on the "+name()+" Event Bus.");

        // Returns the most recent retained event of that class, or null; removing it makes each
        // event poppable only once.
        T e = mBus.getStickyEvent(clazz);
        if (e != null) mBus.removeStickyEvent(e);
        return e;

    }

    public void register(Object subscriber) {
        // registerSticky immediately delivers any retained sticky events to the new subscriber.
        if (mNoSticky) mBus.register(subscriber);
        else mBus.registerSticky(subscriber);
    }

    public void unregister(Object subscriber) {
        mBus.unregister(subscriber);
    }

    public boolean isRegistered(Object subscriber) {
        return mBus.isRegistered(subscriber);
    }

    public void remove(StickyEvent e) {
        mBus.removeStickyEvent(e);
    }

    public interface Event {

    }

    interface StickyEvent extends Event {

    }

    public static class Sticky {

        public enum GooglePlayServicesErrorEvent implements StickyEvent {
            MISSING, OUT_OF_DATE, DISABLED, INVALID
        }

        public enum DataSourceSelectionEvent implements StickyEvent {
            OFFLINE, ONLINE, NONE
        }

    }

}
