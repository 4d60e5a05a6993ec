// Stand-in for the Bukkit API (no registry serves it).
package org.bukkit.event;

public abstract class Event {
    public Event() {
    }

    /** The stand-in delivers async and sync events alike, on the thread that calls them. */
    public Event(boolean async) {
    }

    public abstract HandlerList getHandlers();
}
