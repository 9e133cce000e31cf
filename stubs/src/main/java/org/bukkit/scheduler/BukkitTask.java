// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
    boolean isCancelled();
    void cancel();
}
