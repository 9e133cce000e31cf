// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
