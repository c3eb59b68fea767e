// Stand-in for Paper's API, not the real one: tasks bound to one player. When the player leaves,
// the tasks still waiting run their retired callback instead.
package io.papermc.paper.threadedregions.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public class EntityScheduler {

    private final GlobalRegionScheduler ticks;
    private final List<ScheduledTask> delayed = new ArrayList<>();
    private boolean retired;

    public EntityScheduler(GlobalRegionScheduler ticks) {
        this.ticks = ticks;
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return this.retired ? null : new ScheduledTask(task, retired, 0).execute();
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        if (this.retired) return null;
        ScheduledTask scheduled = ticks.schedule(task, retired, delayTicks);
        delayed.add(scheduled);
        return scheduled;
    }

    public void retire() {
        retired = true;
        for (ScheduledTask task : delayed) {
            if (ticks.cancel(task) && task.retired != null) task.retired.run();
        }
        delayed.clear();
    }
}
