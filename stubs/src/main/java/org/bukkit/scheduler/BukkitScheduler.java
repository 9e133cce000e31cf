// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

// Delays and periods are in server ticks. A task never runs before the next tick.
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
    // The stand-in has no worker threads: an asynchronous task runs on the next tick like a sync one.
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
    int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay);
    int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);
    void cancelTask(int taskId);
    void cancelTasks(Plugin plugin);
    boolean isQueued(int taskId);
}
