// Stand-in for Paper's API, not the real one: runNow runs the task at once, on the caller's thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public class AsyncScheduler {

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return new ScheduledTask(task, null, 0).execute();
    }
}
