// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

public class AttributeModifier implements Keyed {
    public enum Operation {
        ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1
    }

    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slot;

    /**
     * The real constructor rejects a null key or operation; this one accepts them.
     */
    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slot) {
        this.key = key;
        this.amount = amount;
        this.operation = operation;
        this.slot = slot;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public double getAmount() {
        return amount;
    }

    public Operation getOperation() {
        return operation;
    }
}
