// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    Transformation getTransformation();

    void setTransformation(Transformation transformation);

    int getInterpolationDuration();

    void setInterpolationDuration(int duration);

    int getInterpolationDelay();

    void setInterpolationDelay(int ticks);

    int getTeleportDuration();

    void setTeleportDuration(int duration);

    float getViewRange();

    void setViewRange(float range);

    float getShadowRadius();

    void setShadowRadius(float radius);

    float getShadowStrength();

    void setShadowStrength(float strength);

    float getDisplayWidth();

    void setDisplayWidth(float width);

    float getDisplayHeight();

    void setDisplayHeight(float height);

    Billboard getBillboard();

    void setBillboard(Billboard billboard);
}
