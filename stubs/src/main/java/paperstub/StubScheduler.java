// Stand-in for the Paper server: the host's part. The main-thread scheduler, driven by tick().
package paperstub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StubScheduler implements BukkitScheduler {
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private int nextId = 1;
    private long currentTick;

    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final long period;
        long nextRun;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, long delay, long period) {
            this.id = nextId++;
            this.owner = owner;
            this.runnable = runnable;
            this.period = period;
            // A delay of 0 or 1 both mean the next tick, as on the real server.
            this.nextRun = currentTick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelTask(id); }
    }

    // Advances one tick and runs the due tasks, in order of due tick then task id. Tasks scheduled
    // while this runs are due at the next tick at the earliest. A failing task is logged and the others go on.
    public void tick() {
        List<Task> due;
        synchronized (this) {
            currentTick++;
            due = new ArrayList<>();
            for (Task t : tasks.values()) if (t.nextRun <= currentTick) due.add(t);
            due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            synchronized (this) {
                if (t.period > 0) t.nextRun = currentTick + t.period;
                else tasks.remove(t.id);
            }
            try {
                t.runnable.run();
            } catch (Throwable ex) {
                t.owner.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getName()
                        + " generated an exception", ex);
            }
        }
    }

    // Number of tasks still queued (for tests that check timers were stopped).
    public synchronized int pendingTasks(Plugin plugin) {
        return (int) tasks.values().stream().filter(t -> t.owner == plugin).count();
    }

    private synchronized Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (runnable == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, runnable, delay, period);
        tasks.put(task.id, task);
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, 0); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, period); }
    @Override public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, period).id; }

    @Override
    public synchronized void cancelTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task != null) task.cancelled = true;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.values().removeIf(t -> {
            if (t.owner == plugin) t.cancelled = true;
            return t.owner == plugin;
        });
    }
}
