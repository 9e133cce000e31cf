// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, AnimalTamer, org.bukkit.inventory.InventoryHolder {
    PlayerInventory getInventory();

    InventoryView getOpenInventory();

    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    ItemStack getItemOnCursor();

    void setItemOnCursor(ItemStack item);

    GameMode getGameMode();

    boolean isBlocking();

    int getCooldown(Material material);

    void setCooldown(Material material, int ticks);

    float getAttackCooldown();

    ItemStack getActiveItem();

    boolean hasActiveItem();

    void clearActiveItem();
}
