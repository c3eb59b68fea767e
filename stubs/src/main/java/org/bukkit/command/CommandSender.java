// Stand-in for Paper's API, not the real one: whoever types a command, an Adventure audience.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

public interface CommandSender extends Audience {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    /** A Component is shown as Adventure's JSON, so its click and hover events can be read. */
    @Override
    default void sendMessage(Component message) {
        sendMessage(GsonComponentSerializer.gson().serialize(message));
    }
}
