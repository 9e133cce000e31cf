// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

public interface Score {
    int getScore();

    void setScore(int score);

    boolean isScoreSet();

    void numberFormat(NumberFormat format);
}
