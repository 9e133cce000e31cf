// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.inventory;

/** Slot 0 and 1 hold the inputs, slot 2 the result. */
public interface AnvilInventory extends Inventory {
    ItemStack getFirstItem();

    ItemStack getSecondItem();

}
