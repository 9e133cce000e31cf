// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit;

public interface WorldBorder {
    boolean isInside(Location location);
}
