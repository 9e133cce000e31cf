// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    ItemStack getHelmet();

    void setHelmet(ItemStack helmet);

    ItemStack getChestplate();

    void setChestplate(ItemStack chestplate);

    ItemStack getLeggings();

    void setLeggings(ItemStack leggings);

    ItemStack getBoots();

    void setBoots(ItemStack boots);

    void setHelmetDropChance(float chance);

    void setChestplateDropChance(float chance);

    void setLeggingsDropChance(float chance);

    void setBootsDropChance(float chance);
}
