// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    public Event() { this(false); }
    public Event(boolean isAsync) { this.async = isAsync; }

    public String getEventName() { return getClass().getSimpleName(); }
    public abstract HandlerList getHandlers();
}
