// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
}
