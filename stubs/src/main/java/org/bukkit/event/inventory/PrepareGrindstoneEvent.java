// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.GrindstoneInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class PrepareGrindstoneEvent extends PrepareInventoryResultEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PrepareGrindstoneEvent(InventoryView view, ItemStack result) { super(view, result); }

    @Override public GrindstoneInventory getInventory() { return (GrindstoneInventory) transaction.getTopInventory(); }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
