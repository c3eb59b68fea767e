// Stand-in for Paper's API, not the real one: the one queue of delayed tasks, run by the server's
// ticks.
package io.papermc.paper.threadedregions.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public class GlobalRegionScheduler {

    private final List<ScheduledTask> queue = new ArrayList<>();
    private long currentTick;

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(task, null, delayTicks);
    }

    ScheduledTask schedule(Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        ScheduledTask scheduled = new ScheduledTask(task, retired, currentTick + delayTicks);
        queue.add(scheduled);
        return scheduled;
    }

    /** Takes the task out of the queue; false when it has already run. */
    boolean cancel(ScheduledTask task) {
        return queue.remove(task);
    }

    /** One server tick: runs the tasks that are due, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        List<ScheduledTask> due = queue.stream().filter(t -> t.dueTick <= currentTick).toList();
        queue.removeAll(due);
        due.forEach(ScheduledTask::execute);
    }
}
