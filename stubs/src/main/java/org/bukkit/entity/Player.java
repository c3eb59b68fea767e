// Stand-in for Paper's API, not the real one: a player of the stand-in server. An op has every
// permission, anyone else none.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerGameModeChangeEvent;

public class Player implements CommandSender {

    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final boolean op;
    private final EntityScheduler scheduler;
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean online = true;

    public Player(Server server, String name, boolean op, Location location) {
        this.server = server;
        this.name = name;
        // As an offline-mode server does, so a name keeps its id across restarts.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.location = location;
        this.scheduler = new EntityScheduler(server.getGlobalRegionScheduler());
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isOnline() {
        return online;
    }

    public Location getLocation() {
        return location.clone();
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public EntityScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    public CompletableFuture<Boolean> teleportAsync(Location to) {
        location = to.clone();
        return CompletableFuture.completedFuture(true);
    }

    /** Fires PlayerGameModeChangeEvent on a change and applies the mode unless it is cancelled. */
    public void setGameMode(GameMode mode) {
        if (mode == gameMode) return;
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) gameMode = mode;
    }

    /** The player leaves the server. */
    public void quit() {
        online = false;
        scheduler.retire();
    }
}
