// Stand-in for the Paper server: a player's inventory. Slots 0-8 hotbar, 9-35 storage, 36-39 boots,
// leggings, chestplate, helmet, 40 off hand.
package paperstub;

import java.util.Arrays;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Keeps a player's 41 slots in the inherited slot array and maps each equipment slot to a fixed
 * index, with the main hand following the stored held slot.
 */
public final class StubPlayerInventory extends StubInventory implements PlayerInventory {
    private int heldSlot;

    public StubPlayerInventory(HumanEntity owner) {
        super(owner, 41, "Inventory");
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    @Override
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(slots, 36, 40);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        heldSlot = slot;
    }

    private static int index(EquipmentSlot slot, int held) {
        return switch (slot) {
            case HAND -> held;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD, BODY -> 39;
        };
    }

    /** Empty equipment reads as air, as on the real server. */
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = getItem(index(slot, heldSlot));
        return item == null ? ItemStack.empty() : item;
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(index(slot, heldSlot), item);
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
        return getItem(39);
    }

    @Override
    public void setHelmet(ItemStack helmet) {
        setItem(39, helmet);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(38);
    }

    @Override
    public void setChestplate(ItemStack chestplate) {
        setItem(38, chestplate);
    }

    @Override
    public ItemStack getLeggings() {
        return getItem(37);
    }

    @Override
    public void setLeggings(ItemStack leggings) {
        setItem(37, leggings);
    }

    @Override
    public ItemStack getBoots() {
        return getItem(36);
    }

    @Override
    public void setBoots(ItemStack boots) {
        setItem(36, boots);
    }

    @Override
    public void setHelmetDropChance(float chance) {
        throw new UnsupportedOperationException("Players have no drop chances");
    }

    @Override
    public void setChestplateDropChance(float chance) {
        throw new UnsupportedOperationException("Players have no drop chances");
    }

    @Override
    public void setLeggingsDropChance(float chance) {
        throw new UnsupportedOperationException("Players have no drop chances");
    }

    @Override
    public void setBootsDropChance(float chance) {
        throw new UnsupportedOperationException("Players have no drop chances");
    }
}
