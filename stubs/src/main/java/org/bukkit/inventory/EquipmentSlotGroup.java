// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.inventory;

import java.util.function.Predicate;

/**
 * Unlike Bukkit's EquipmentSlotGroup, which also looks groups up by key through getByName, this
 * stub keeps no table of groups by key; it only tests slots through the predicate and gives the
 * key from toString.
 */
public final class EquipmentSlotGroup implements Predicate<EquipmentSlot> {
    public static final EquipmentSlotGroup ANY = new EquipmentSlotGroup("any", slot -> true);
    public static final EquipmentSlotGroup MAINHAND = new EquipmentSlotGroup("mainhand", slot -> slot == EquipmentSlot.HAND);
    public static final EquipmentSlotGroup OFFHAND = new EquipmentSlotGroup("offhand", slot -> slot == EquipmentSlot.OFF_HAND);
    public static final EquipmentSlotGroup HAND = new EquipmentSlotGroup("hand", EquipmentSlot::isHand);
    public static final EquipmentSlotGroup FEET = new EquipmentSlotGroup("feet", slot -> slot == EquipmentSlot.FEET);
    public static final EquipmentSlotGroup LEGS = new EquipmentSlotGroup("legs", slot -> slot == EquipmentSlot.LEGS);
    public static final EquipmentSlotGroup CHEST = new EquipmentSlotGroup("chest", slot -> slot == EquipmentSlot.CHEST);
    public static final EquipmentSlotGroup HEAD = new EquipmentSlotGroup("head", slot -> slot == EquipmentSlot.HEAD);
    public static final EquipmentSlotGroup BODY = new EquipmentSlotGroup("body", slot -> slot == EquipmentSlot.BODY);
    public static final EquipmentSlotGroup ARMOR = new EquipmentSlotGroup("armor", EquipmentSlot::isArmor);

    private final String key;
    private final Predicate<EquipmentSlot> predicate;

    private EquipmentSlotGroup(String key, Predicate<EquipmentSlot> predicate) {
        this.key = key;
        this.predicate = predicate;
    }

    @Override
    public boolean test(EquipmentSlot slot) {
        return predicate.test(slot);
    }

    @Override
    public String toString() {
        return key;
    }
}
