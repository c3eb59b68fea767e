// Stand-in for Paper's API, not the real one: what the schedulers and listeners are registered for.
package org.bukkit.plugin;

public interface Plugin {
}
