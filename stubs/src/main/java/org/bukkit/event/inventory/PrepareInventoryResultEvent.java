// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

// The host shows getResult() in the output slot after the event, as listeners left it.
public class PrepareInventoryResultEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private ItemStack result;

    public PrepareInventoryResultEvent(InventoryView view, ItemStack result) {
        super(view);
        this.result = result;
    }

    public ItemStack getResult() { return result; }
    public void setResult(ItemStack result) { this.result = result; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
