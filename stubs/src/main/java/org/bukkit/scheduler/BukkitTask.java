// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
    int getTaskId();
    Plugin getOwner();
    boolean isSync();
    boolean isCancelled();
    void cancel();
}
