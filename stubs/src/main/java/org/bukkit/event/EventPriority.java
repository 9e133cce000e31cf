// Stand-in for the Paper server API: only what LotN calls.
// Handlers run in declaration order: LOWEST first, MONITOR last.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
