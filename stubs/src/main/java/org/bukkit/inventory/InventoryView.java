// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** A player's open window: the top inventory, then the player's own 36 slots below it. */
public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    String getTitle();

    ItemStack getItem(int rawSlot);

    void setItem(int rawSlot, ItemStack item);

    int convertSlot(int rawSlot);
}
