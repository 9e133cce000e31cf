// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public interface Scoreboard {
    Objective getObjective(String name);

    Objective getObjective(DisplaySlot slot);

    Objective registerNewObjective(String name, Criteria criteria, Component displayName);

    void resetScores(String entry);
}
