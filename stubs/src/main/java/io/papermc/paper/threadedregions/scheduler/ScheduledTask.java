// Stand-in for Paper's API, not the real one: a task, the tick it is due at and what runs instead
// when its entity is retired first.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

public class ScheduledTask {

    final Consumer<ScheduledTask> action;
    final Runnable retired;
    final long dueTick;

    ScheduledTask(Consumer<ScheduledTask> action, Runnable retired, long dueTick) {
        this.action = action;
        this.retired = retired;
        this.dueTick = dueTick;
    }

    ScheduledTask execute() {
        action.accept(this);
        return this;
    }
}
