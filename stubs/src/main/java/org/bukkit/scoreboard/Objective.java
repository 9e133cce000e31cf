// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

public interface Objective {
    void setDisplaySlot(DisplaySlot slot);

    void numberFormat(NumberFormat format);

    Score getScore(String entry);
}
