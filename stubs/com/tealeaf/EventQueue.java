// Stand-in for the TeaLeaf engine's event queue: keeps events in order for the game's script side.
package com.tealeaf;

import com.tealeaf.event.Event;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EventQueue {
    private static final LinkedBlockingQueue<Event> events = new LinkedBlockingQueue<Event>();

    /** Adds an event at the end of the queue. */
    public static void pushEvent(Event event) {
        events.add(event);
    }

    /**
     * Takes the oldest event, waiting for one up to the given time.
     * @return the event, or null when none came in time
     */
    public static Event popEvent(long timeoutMillis) throws InterruptedException {
        return events.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
