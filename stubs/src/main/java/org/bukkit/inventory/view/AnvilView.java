// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.inventory.view;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;

public interface AnvilView extends InventoryView {
    @Override
    AnvilInventory getTopInventory();

    int getRepairCost();

    void setRepairCost(int cost);

    int getMaximumRepairCost();

    void setMaximumRepairCost(int cost);

    void setRepairItemCountCost(int amount);
}
