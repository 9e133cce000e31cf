// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

public class PrepareAnvilEvent extends PrepareInventoryResultEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PrepareAnvilEvent(AnvilView view, ItemStack result) { super(view, result); }

    @Override public AnvilView getView() { return (AnvilView) transaction; }
    @Override public AnvilInventory getInventory() { return (AnvilInventory) transaction.getTopInventory(); }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
