// Stand-in for the Paper API (org.bukkit.scheduler.BukkitScheduler, an interface there): one main
// thread that runs due tasks when the host ticks, and a pool for async tasks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    /** An async task still running after this long no longer holds up settle(). */
    private static final long SETTLE_WAIT_MS = 3000;

    private final Thread mainThread;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final Map<Integer, Long> runningAsync = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread");
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    public BukkitScheduler(Thread mainThread) {
        this.mainThread = mainThread;
    }

    public boolean isMainThread() { return Thread.currentThread() == mainThread; }

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        volatile long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean sync, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
            this.due = currentTick + Math.max(0, delay);
        }

        @Override public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(id);
        }

        void run() {
            try {
                body.run();
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception: " + t, t);
            }
        }
    }

    /**
     * Tasks are accepted for a disabled plug-in too, unlike Paper, which throws
     * IllegalPluginAccessException.
     */
    private BukkitTask add(Plugin plugin, Runnable r, boolean sync, long delay, long period) {
        Task t = new Task(plugin, r, sync, delay, period);
        tasks.put(t.id, t);
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, true, 0, -1); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, true, delay, -1); }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask t = add(plugin, task, false, 0, -1);
        startDueAsync();
        return t;
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // Any period below 1 becomes 1 here, so the task always repeats, while Paper turns a
        // period of 0 into 1 but runs a negative one only once.
        return add(plugin, task, false, delay, Math.max(1, period));
    }

    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks.values()) {
            if (t.owner == plugin) t.cancel();
        }
    }

    // ---- host side ----

    public long getCurrentTick() { return currentTick; }

    /** Next tick: the clock moves on one step, then what is due runs. */
    public void tick() {
        currentTick++;
        settle();
    }

    /** Runs on the main thread until nothing is due now and no (young) async task is running. */
    public void settle() {
        while (true) {
            boolean ran = runDueSync();
            startDueAsync();
            if (ran) continue;
            long now = System.currentTimeMillis();
            boolean busy = runningAsync.values().stream().anyMatch(start -> now - start < SETTLE_WAIT_MS);
            if (!busy && !hasDueSync()) return;
            try {
                Thread.sleep(2);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private synchronized List<Task> takeDue(boolean sync) {
        List<Task> due = new ArrayList<>();
        for (Task t : tasks.values()) {
            if (t.sync == sync && !t.cancelled && t.due <= currentTick) due.add(t);
        }
        due.sort((a, b) -> Integer.compare(a.id, b.id));
        for (Task t : due) {
            if (t.period > 0) t.due = currentTick + t.period;
            else tasks.remove(t.id);
        }
        return due;
    }

    private boolean hasDueSync() {
        for (Task t : tasks.values()) {
            if (t.sync && !t.cancelled && t.due <= currentTick) return true;
        }
        return false;
    }

    private boolean runDueSync() {
        List<Task> due = takeDue(true);
        for (Task t : due) {
            if (!t.cancelled) t.run();
        }
        return !due.isEmpty();
    }

    private void startDueAsync() {
        for (Task t : takeDue(false)) {
            runningAsync.put(t.id, System.currentTimeMillis());
            pool.execute(() -> {
                try {
                    if (!t.cancelled) t.run();
                } finally {
                    runningAsync.remove(t.id);
                }
            });
        }
    }

    /** Host side: runs work off the main thread and waits for it, as the server does for async events. */
    public void runAsyncAndWait(Runnable r) {
        try {
            pool.submit(r).get();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void shutdown() {
        tasks.clear();
        pool.shutdownNow();
    }
}
