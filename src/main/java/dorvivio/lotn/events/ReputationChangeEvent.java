/*
 * Immutable Bukkit event carrying a faction id and the reputation before and after the change, so
 * listeners can work out the direction and size of the shift.
 */
package dorvivio.lotn.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player's reputation with a faction changes.
 */
public final class ReputationChangeEvent extends Event {

    /**
     * Single static list returned by both getHandlers and getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final String factionId;
    /**
     * Equal old and new values are not rejected, so a listener may receive a change of zero.
     */
    private final int oldValue;
    private final int newValue;

    /**
     * Values are stored as given with no bounds check; the change is newValue - oldValue, e.g. 10
     * to -5 gives -15.
     */
    public ReputationChangeEvent(Player player, String factionId, int oldValue, int newValue) {
        this.player = player;
        this.factionId = factionId;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Player getPlayer() {
        return player;
    }

    public String getFactionId() {
        return factionId;
    }

    public int getOldValue() {
        return oldValue;
    }

    public int getNewValue() {
        return newValue;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
