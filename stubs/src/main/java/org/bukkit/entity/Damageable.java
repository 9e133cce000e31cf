// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.entity;

public interface Damageable extends Entity {
    void damage(double amount);

    void damage(double amount, Entity source);

    double getHealth();

    void setHealth(double health);
}
