// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY;

    public boolean isArmor() {
        return this == FEET || this == LEGS || this == CHEST || this == HEAD || this == BODY;
    }

    public boolean isHand() {
        return this == HAND || this == OFF_HAND;
    }

    public EquipmentSlotGroup getGroup() {
        return switch (this) {
            case HAND -> EquipmentSlotGroup.MAINHAND;
            case OFF_HAND -> EquipmentSlotGroup.OFFHAND;
            case FEET -> EquipmentSlotGroup.FEET;
            case LEGS -> EquipmentSlotGroup.LEGS;
            case CHEST -> EquipmentSlotGroup.CHEST;
            case HEAD -> EquipmentSlotGroup.HEAD;
            case BODY -> EquipmentSlotGroup.BODY;
        };
    }
}
