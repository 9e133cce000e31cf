// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.entity;

public interface Mob extends LivingEntity {
    void setTarget(LivingEntity target);

    boolean isAware();

    void setAware(boolean aware);
}
