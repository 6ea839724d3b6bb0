// Stand-in for the TeaLeaf engine's event: a named message for the game's script side.
package com.tealeaf.event;

public class Event {
    protected String name;

    public Event(String name) {
        this.name = name;
    }
}
