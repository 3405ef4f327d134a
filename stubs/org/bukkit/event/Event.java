// Stand-in for the Paper API (org.bukkit.event.Event).
package org.bukkit.event;

public abstract class Event {

    private final boolean async;

    protected Event() { this(false); }

    protected Event(boolean isAsync) { this.async = isAsync; }

    public boolean isAsynchronous() { return async; }

    public String getEventName() { return getClass().getSimpleName(); }
}
