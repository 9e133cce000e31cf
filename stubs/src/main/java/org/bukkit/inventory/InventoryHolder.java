// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
