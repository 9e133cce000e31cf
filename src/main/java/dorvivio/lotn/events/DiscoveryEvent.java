/*
 * Immutable Bukkit event that reports a player's discovery, carrying both a machine id and a
 * display name so listeners can match on one and show the other.
 */
package dorvivio.lotn.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class DiscoveryEvent extends Event {

    /**
     * One list for the whole class; getHandlers and the static getHandlerList must agree for
     * Bukkit to dispatch to listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final String discoveryId;
    /**
     * Stored separately from discoveryId and not derived from it; the constructor accepts any
     * value, null included.
     */
    private final String displayName;

    public DiscoveryEvent(Player player, String discoveryId, String displayName) {
        this.player = player;
        this.discoveryId = discoveryId;
        this.displayName = displayName;
    }

    public Player getPlayer() {
        return player;
    }

    public String getDiscoveryId() {
        return discoveryId;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
