// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Unlike Bukkit, no experience-to-drop amount or hand is kept.
 */
public class PlayerFishEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity caught;
    private final FishHook hook;
    private final State state;
    private boolean cancelled;

    // caught is null unless something was reeled in (CAUGHT_FISH: the dropped Item).
    public PlayerFishEvent(Player player, Entity caught, FishHook hook, State state) {
        super(player);
        this.caught = caught;
        this.hook = hook;
        this.state = state;
    }

    public Entity getCaught() { return caught; }
    public FishHook getHook() { return hook; }
    public State getState() { return state; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }

    public enum State { FISHING, CAUGHT_FISH, CAUGHT_ENTITY, IN_GROUND, FAILED_ATTEMPT, REEL_IN, BITE, LURED }
}
