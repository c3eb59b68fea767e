/*
 * Stops players without the gamemode bypass permission from switching into Creative. The change
 * event is cancelled, the player is set to Survival on their own scheduler, and a webhook alert is
 * posted from an async task so the HTTP request stays out of the event handler. Nothing is checked
 * while gamemode.enabled is false.
 */
package com.example.plugin.modules;

import com.example.plugin.Main;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerGameModeChangeEvent;

/**
 * Bloque le passage en Créatif pour les joueurs sans la permission bypass.
 * En cas de tentative, envoie une alerte Discord via le webhook configuré.
 */
public class GameModeModule implements Listener {

    private final Main plugin;

    public GameModeModule(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        if (!plugin.getConfig().getBoolean("gamemode.enabled", true)) return;
        // Only switches to Creative are examined; other target modes pass through untouched.
        if (event.getNewGameMode() != GameMode.CREATIVE) return;

        Player player = event.getPlayer();
        if (player.hasPermission("paperplugin.bypass.gamemode")) return;

        // Cancelling keeps the requested mode from being applied; the scheduled task also sets
        // Survival explicitly, and its null retired callback means nothing runs if the player
        // entity is gone first.
        event.setCancelled(true);

        // setGameMode must run on the entity's thread in Folia
        player.getScheduler().run(plugin, t -> {
            player.setGameMode(GameMode.SURVIVAL);
            player.sendMessage("§cLe mode Créatif n'est pas autorisé. Retour en Survie.");
        }, null);

        // HTTP call off the main thread
        plugin.getServer().getAsyncScheduler().runNow(plugin, t -> sendDiscordAlert(player));
    }

    private void sendDiscordAlert(Player player) {
        String webhookUrl = plugin.getConfig().getString("discord.webhook-url", "");
        // A blank or missing webhook URL turns alerts off without any log line.
        if (webhookUrl == null || webhookUrl.isBlank()) return;

        String serverName = plugin.getConfig().getString("discord.server-name", "Minecraft Server");
        String body = "{\"embeds\":[{" +
                "\"title\":\"⚠️ Tentative de mode Créatif\"," +
                "\"description\":\"**" + player.getName() + "** a tenté de passer en Créatif sur **" + serverName + "**.\"," +
                "\"color\":16711680," +
                "\"footer\":{\"text\":\"NexusTP Alert\"}" +
                "}]}";

        try {
            HttpURLConnection conn = (HttpURLConnection) URI.create(webhookUrl).toURL().openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }

            // Reading the response code completes the request; any status outside 200 to 299 is
            // only logged.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                plugin.getLogger().warning("Discord webhook : HTTP " + code);
            }
        } catch (Exception e) {
            // Every exception, a malformed URL included, is caught and logged so a failed alert
            // does not escape the async task.
            plugin.getLogger().warning("Discord webhook échoué : " + e.getMessage());
        }
    }
}
