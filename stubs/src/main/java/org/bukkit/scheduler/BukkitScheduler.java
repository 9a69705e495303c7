// Stand-in for Bukkit's scheduler: a repeating async task runs on a background thread, a tick being 50 ms.
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	public void scheduleAsyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		executor.scheduleAtFixedRate(() -> {
			try {
				task.run();
			}catch(RuntimeException e) {
				// as on a server, a task that fails once still runs next time
				e.printStackTrace();
			}
		}, delay * 50, period * 50, TimeUnit.MILLISECONDS);
	}

	public void cancelAllTasks() {
		executor.shutdownNow();
	}
}
