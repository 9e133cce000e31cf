// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Unlike Bukkit, it is not Cancellable here.
 */
public class PlayerDropItemEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Item drop;

    public PlayerDropItemEvent(Player player, Item drop) {
        super(player);
        this.drop = drop;
    }

    public Item getItemDrop() { return drop; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
