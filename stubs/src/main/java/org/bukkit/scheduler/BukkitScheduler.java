// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

// Delays and periods are in server ticks. A task never runs before the next tick.
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
    int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);
    void cancelTask(int taskId);
}
