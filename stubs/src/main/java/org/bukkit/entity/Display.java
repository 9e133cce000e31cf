// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    void setTransformation(Transformation transformation);

    void setInterpolationDuration(int duration);

    void setInterpolationDelay(int ticks);

    void setTeleportDuration(int duration);

    void setViewRange(float range);

    void setShadowRadius(float radius);

    void setShadowStrength(float strength);

    void setDisplayWidth(float width);

    void setDisplayHeight(float height);

    void setBillboard(Billboard billboard);
}
