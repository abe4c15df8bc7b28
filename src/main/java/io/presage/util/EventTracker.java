package io.presage.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps, in order, the ad syncs and the load, show and canShow events that AdManager tracks.
 */
public class EventTracker {

    public enum EventType {
        AD_SYNC, LOAD, SHOW, CAN_SHOW
    }

    public static class Event {

        public final EventType type;
        /**
         * The answer of canShow; false for the other types.
         */
        public final boolean canShow;

        /**
         * Gives canShow false even when type is CAN_SHOW.
         */
        public Event(EventType type) {
            this.type = type;
            this.canShow = false;
        }

        public Event(boolean canShow) {
            this.type = EventType.CAN_SHOW;
            this.canShow = canShow;
        }
    }

    /**
     * Every access is synchronized so events from different threads keep a single order.
     */
    private final List<Event> events = new ArrayList<Event>();

    public synchronized void onAdSync() {
        events.add(new Event(EventType.AD_SYNC));
    }

    public synchronized void track(Event event) {
        events.add(event);
    }

    public synchronized List<Event> getEvents() {
        // A copy, so callers can iterate while new events come in.
        return new ArrayList<Event>(events);
    }
}
