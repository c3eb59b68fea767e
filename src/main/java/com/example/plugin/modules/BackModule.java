/*
 * Keeps one saved death position per player as a JSON file in the data folder's back directory and
 * teleports the player there on request. The death listener writes the file asynchronously and
 * handleBack reads it on demand. The file is removed only after a teleport succeeds, so a failed
 * attempt can be retried. While back.enabled is false, which defaults to true, nothing is recorded
 * and the command only replies that it is disabled.
 */
package com.example.plugin.modules;

import com.example.plugin.Main;
import com.example.plugin.util.LocationSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Commande /back — téléporte à la dernière position de mort.
 * La position est persistée dans des fichiers JSON et supprimée après un /back réussi.
 */
public class BackModule implements Listener {

    private final Main plugin;

    public BackModule(Main plugin) {
        this.plugin = plugin;
    }

    // -------------------------------------------------------------------------
    // Commande /back
    // -------------------------------------------------------------------------

    public boolean handleBack(Player player) {
        if (!plugin.getConfig().getBoolean("back.enabled", true)) {
            player.sendMessage("§cLa commande /back est désactivée.");
            return true;
        }

        Location loc = loadBack(player.getUniqueId());
        if (loc == null) {
            player.sendMessage("§cAucune position de mort enregistrée.");
            return true;
        }

        // The teleport finishes asynchronously, so this method returns true before the outcome is
        // known; the file is deleted only in the success callback.
        player.teleportAsync(loc).thenAccept(success -> {
            if (success) {
                player.sendMessage("§aRetour à votre dernière position de mort.");
                deleteBack(player.getUniqueId());
            } else {
                player.sendMessage("§cLa téléportation a échoué. Votre position /back est conservée.");
            }
        });
        return true;
    }

    // -------------------------------------------------------------------------
    // Listener mort
    // -------------------------------------------------------------------------

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // With back.enabled false no position is recorded, so a file left by an earlier death
        // stays in place.
        if (!plugin.getConfig().getBoolean("back.enabled", true)) return;

        Player player = event.getEntity();
        // A clone is saved so the stored snapshot is separate from the Location object the player
        // returned.
        saveBack(player.getUniqueId(), player.getLocation().clone());
        player.sendMessage("§eUtilisez §f/back §epour revenir à cet endroit.");
    }

    // -------------------------------------------------------------------------
    // I/O fichiers
    // -------------------------------------------------------------------------

    public Location loadBack(UUID uuid) {
        File file = backFile(uuid);
        // A missing file means no death has been recorded since the last successful /back.
        if (!file.exists()) return null;

        Type type = new TypeToken<Map<String, Object>>() {}.getType();
        try (Reader r = new FileReader(file)) {
            Map<String, Object> data = LocationSerializer.GSON.fromJson(r, type);
            // A null result is logged as the stored world no longer existing; the caller then
            // reports that no position is saved.
            Location loc = LocationSerializer.deserialize(data);
            if (loc == null) {
                plugin.getLogger().warning("Monde introuvable pour le /back de " + uuid);
            }
            return loc;
        } catch (IOException e) {
            plugin.getLogger().warning("Impossible de lire le back de " + uuid + " : " + e.getMessage());
            return null;
        }
    }

    private void saveBack(UUID uuid, Location loc) {
        // Serialization happens on the calling thread and only the finished map goes to the async
        // task, which just writes it; a later death overwrites the previous file.
        Map<String, Object> data = LocationSerializer.serialize(loc);
        Bukkit.getAsyncScheduler().runNow(plugin, t -> {
            try (Writer w = new FileWriter(backFile(uuid))) {
                LocationSerializer.GSON.toJson(data, w);
            } catch (IOException e) {
                plugin.getLogger().warning("Impossible de sauvegarder le back de " + uuid + " : " + e.getMessage());
            }
        });
    }

    private void deleteBack(UUID uuid) {
        File f = backFile(uuid);
        if (f.exists()) f.delete();
    }

    private File backFile(UUID uuid) {
        // Creates the back directory on first use, so load, save and delete can all rely on it
        // existing.
        File folder = new File(plugin.getDataFolder(), "back");
        if (!folder.exists()) folder.mkdirs();
        return new File(folder, uuid + ".json");
    }
}
