// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    boolean isVisible();

    void setVisible(boolean visible);

    boolean isMarker();

    void setMarker(boolean marker);

    boolean isSmall();

    void setSmall(boolean small);
}
