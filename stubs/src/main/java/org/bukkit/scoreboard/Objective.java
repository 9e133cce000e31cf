// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

public interface Objective {
    String getName();

    Component displayName();

    void displayName(Component displayName);

    DisplaySlot getDisplaySlot();

    void setDisplaySlot(DisplaySlot slot);

    void numberFormat(NumberFormat format);

    Score getScore(String entry);

    Scoreboard getScoreboard();

    void unregister();
}
