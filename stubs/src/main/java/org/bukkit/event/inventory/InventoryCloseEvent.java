// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

/**
 * Unlike Paper, no close reason is given.
 */
public class InventoryCloseEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public InventoryCloseEvent(InventoryView view) { super(view); }

    public final HumanEntity getPlayer() { return transaction.getPlayer(); }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
