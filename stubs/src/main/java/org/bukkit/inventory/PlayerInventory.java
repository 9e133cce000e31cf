// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory, EntityEquipment {
    ItemStack[] getArmorContents();

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);
}
