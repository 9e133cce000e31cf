// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER, SOURCE_ONLY, ALWAYS
}
