// Stand-in for the Paper server: a mob's equipment slots and drop chances.
package paperstub;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class StubEquipment implements EntityEquipment {
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
    final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = items.get(slot);
        // The stored stack itself is returned, so changing it changes the slot, unlike the real
        // server, which hands back a copy.
        return item == null ? ItemStack.empty() : item;
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (item == null || item.isEmpty()) {
            items.remove(slot);
        } else {
            items.put(slot, item.clone());
        }
    }

    @Override
    public ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(EquipmentSlot.HAND, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return getItem(EquipmentSlot.OFF_HAND);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(EquipmentSlot.OFF_HAND, item);
    }

    @Override
    public ItemStack getHelmet() {
        return getItem(EquipmentSlot.HEAD);
    }

    @Override
    public void setHelmet(ItemStack helmet) {
        setItem(EquipmentSlot.HEAD, helmet);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(EquipmentSlot.CHEST);
    }

    @Override
    public void setChestplate(ItemStack chestplate) {
        setItem(EquipmentSlot.CHEST, chestplate);
    }

    @Override
    public ItemStack getLeggings() {
        return getItem(EquipmentSlot.LEGS);
    }

    @Override
    public void setLeggings(ItemStack leggings) {
        setItem(EquipmentSlot.LEGS, leggings);
    }

    @Override
    public ItemStack getBoots() {
        return getItem(EquipmentSlot.FEET);
    }

    @Override
    public void setBoots(ItemStack boots) {
        setItem(EquipmentSlot.FEET, boots);
    }

    @Override
    public void setHelmetDropChance(float chance) {
        dropChances.put(EquipmentSlot.HEAD, chance);
    }

    @Override
    public void setChestplateDropChance(float chance) {
        dropChances.put(EquipmentSlot.CHEST, chance);
    }

    @Override
    public void setLeggingsDropChance(float chance) {
        dropChances.put(EquipmentSlot.LEGS, chance);
    }

    @Override
    public void setBootsDropChance(float chance) {
        dropChances.put(EquipmentSlot.FEET, chance);
    }
}
