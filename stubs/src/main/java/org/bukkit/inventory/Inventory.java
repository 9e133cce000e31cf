// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Stacks the items into matching stacks, then empty slots; returns what did not fit by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    ItemStack[] getStorageContents();

    boolean contains(Material material);

    void clear();

    List<HumanEntity> getViewers();

    InventoryHolder getHolder();

    String getTitle();
}
