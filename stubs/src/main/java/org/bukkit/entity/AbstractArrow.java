// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface AbstractArrow extends Projectile {
    ItemStack getItemStack();

    void setItemStack(ItemStack stack);
}
