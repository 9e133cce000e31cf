// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event;

public interface Listener {
}
