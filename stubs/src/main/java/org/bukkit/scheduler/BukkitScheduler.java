// Stand-in for the Bukkit API (no registry serves it): runs tasks on the one main thread, a tick being 50 ms.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final ScheduledExecutorService mainThread =
            Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Server thread"));

    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0);
    }

    /** A task that throws is reported, as the server goes on. */
    public void runTaskLater(Plugin plugin, Runnable task, long ticks) {
        mainThread.schedule(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, ticks * 50, TimeUnit.MILLISECONDS);
    }

    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        return mainThread.submit(task);
    }

    /** Drops the tasks still waiting for their tick. */
    public void shutdown() {
        mainThread.shutdownNow();
    }
}
