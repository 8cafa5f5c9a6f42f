// Stand-in for the Paper API.
package org.bukkit.event;

// Here every event can be cancelled; the server's handlers honour ignoreCancelled by it.
public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
