// Stand-in for Paper's API, not the real one.
package org.bukkit.event;

public interface Listener {
}
