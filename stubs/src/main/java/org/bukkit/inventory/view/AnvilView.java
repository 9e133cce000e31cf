// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.inventory.view;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;

public interface AnvilView extends InventoryView {
    @Override
    AnvilInventory getTopInventory();

    void setRepairCost(int cost);

    void setMaximumRepairCost(int cost);

    void setRepairItemCountCost(int amount);
}
