/*
 * Immutable Bukkit event that hands listeners the player and the CaughtFish record describing the
 * catch.
 */
package dorvivio.lotn.events;

import dorvivio.lotn.fishing.CaughtFish;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class FishCaughtEvent extends Event {

    /**
     * One static list shared by getHandlers and getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    /**
     * Held by reference; CaughtFish's fields are final, so listeners cannot change the catch
     * through it.
     */
    private final CaughtFish fish;

    public FishCaughtEvent(Player player, CaughtFish fish) {
        this.player = player;
        this.fish = fish;
    }

    public Player getPlayer() {
        return player;
    }

    public CaughtFish getFish() {
        return fish;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
