// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerToggleSprintEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final boolean sprinting;
    private boolean cancelled;

    // isSprinting is the new state: true when the player starts sprinting.
    public PlayerToggleSprintEvent(Player player, boolean isSprinting) {
        super(player);
        this.sprinting = isSprinting;
    }

    public boolean isSprinting() { return sprinting; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
