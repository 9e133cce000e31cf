// Stand-in for the Paper server API: only what LotN calls.
// Each event class holds one; the plugin manager keeps the registered listeners itself.
package org.bukkit.event;

public class HandlerList {
    public HandlerList() {}
}
