// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    protected InventoryView transaction;

    public InventoryEvent(InventoryView transaction) { this.transaction = transaction; }

    public InventoryView getView() { return transaction; }
    // The top inventory of the view (the menu, anvil, grindstone...).
    public Inventory getInventory() { return transaction.getTopInventory(); }
}
