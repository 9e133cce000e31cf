// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.entity;

public interface FishHook extends Projectile {
    int getMinWaitTime();

    int getMaxWaitTime();

    void setWaitTime(int min, int max);

    int getMinLureTime();

    int getMaxLureTime();

    void setLureTime(int min, int max);
}
