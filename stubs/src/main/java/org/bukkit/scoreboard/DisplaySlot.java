// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    SIDEBAR, PLAYER_LIST, BELOW_NAME
}
