/*
 * Lets each player save, list, visit and delete named positions, stored per player as one JSON
 * file mapping lowercased names to serialized locations. Every command reloads the file through
 * loadHomes, edits the map in memory and hands it to saveHomes, whose file write runs
 * asynchronously; nothing is cached between calls. Teleports wait a configured delay on the
 * player's own scheduler and read the file again when it ends. While home.enabled is false each
 * home command only replies that homes are disabled.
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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class HomeModule {

    private final Main plugin;

    public HomeModule(Main plugin) {
        this.plugin = plugin;
    }

    // -------------------------------------------------------------------------
    // /sethome <nom>
    // -------------------------------------------------------------------------

    public boolean handleSethome(Player player, String[] args) {
        if (!plugin.getConfig().getBoolean("home.enabled", true)) {
            player.sendMessage("§cLes homes sont désactivées.");
            return true;
        }
        if (args.length != 1) {
            player.sendMessage("§eUsage : /sethome <nom>");
            return true;
        }

        // Names are lowercased here and in /home and /delhome, so Base and base refer to the same
        // home.
        String name = args[0].toLowerCase();
        int max = plugin.getConfig().getInt("home.max", 2);
        UUID uuid = player.getUniqueId();
        Map<String, Location> homes = loadHomes(uuid);

        // Overwriting an existing name is always allowed, even at the limit. Example with the
        // default max of 2 and homes a and b: /sethome a replaces a, while /sethome c is refused.
        if (homes.size() >= max && !homes.containsKey(name)) {
            player.sendMessage("§cMaximum de homes atteint (§f" + max + "§c). Utilisez /delhome pour en supprimer une.");
            return true;
        }

        // Put replaces any earlier location under the same name, and the whole map is then written
        // back.
        homes.put(name, player.getLocation().clone());
        saveHomes(uuid, homes);
        player.sendMessage("§aHome §f'" + name + "' §adéfinie à votre position.");
        return true;
    }

    // -------------------------------------------------------------------------
    // /home [nom]
    // -------------------------------------------------------------------------

    public boolean handleHome(Player player, String[] args) {
        if (!plugin.getConfig().getBoolean("home.enabled", true)) {
            player.sendMessage("§cLes homes sont désactivées.");
            return true;
        }

        UUID uuid = player.getUniqueId();
        Map<String, Location> homes = loadHomes(uuid);

        // --- /home sans argument : liste cliquable ---
        if (args.length == 0) {
            if (homes.isEmpty()) {
                player.sendMessage("§eVous n'avez pas de home. Créez-en une avec §f/sethome <nom>§e.");
                return true;
            }
            player.sendMessage(Component.text("─── Vos homes (" + homes.size() + ") ───")
                    .color(NamedTextColor.GRAY));
            // Sorting is for display only; the stored order is untouched.
            homes.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        String n = entry.getKey();
                        Location l = entry.getValue();
                        String world = l.getWorld() != null ? l.getWorld().getName() : "inconnu";
                        // The int cast truncates toward zero: x = -3.7 shows as -3, not -4.
                        String coords = (int) l.getX() + " " + (int) l.getY() + " " + (int) l.getZ();

                        // Each line carries a hover hint and a click action that runs /home with
                        // that name, which lands in the single-argument branch below.
                        Component line = Component.text("")
                                .append(Component.text("  ► ").color(NamedTextColor.GOLD))
                                .append(Component.text(n).color(NamedTextColor.YELLOW).decorate(TextDecoration.BOLD))
                                .append(Component.text(" §7(" + world + "  " + coords + ")").color(NamedTextColor.GRAY))
                                .hoverEvent(HoverEvent.showText(
                                        Component.text("Cliquez pour aller à ")
                                                .append(Component.text(n).color(NamedTextColor.YELLOW))))
                                .clickEvent(ClickEvent.runCommand("/home " + n));
                        player.sendMessage(line);
                    });
            return true;
        }

        // Reached only with two or more arguments, since zero is handled above.
        if (args.length != 1) {
            player.sendMessage("§eUsage : /home [nom]");
            return true;
        }

        String name = args[0].toLowerCase();
        if (!homes.containsKey(name)) {
            player.sendMessage("§cHome §f'" + name + "' §cintrouvable.");
            if (!homes.isEmpty()) {
                // Lists the stored names in map order when the requested one is missing.
                player.sendMessage("§eDisponibles : §f" + String.join("§e, §f", homes.keySet()));
            }
            return true;
        }

        // The delay is in seconds and is turned into ticks at 20 per second: the default 3 becomes
        // 60 ticks.
        int delay = plugin.getConfig().getInt("home.delay", 3);
        player.sendMessage("§aTéléportation vers §f'" + name + "' §edans §f" + delay + "s§a...");

        // The second callback runs when the scheduler retires the task instead of running it, and
        // tells the player the teleport was cancelled.
        player.getScheduler().runDelayed(plugin, t -> {
            // Reloading after the wait means a home deleted or moved during the countdown is
            // honoured instead of the location read before it.
            Map<String, Location> fresh = loadHomes(uuid);
            if (!fresh.containsKey(name)) {
                player.sendMessage("§cHome §f'" + name + "' §cn'existe plus.");
                return;
            }
            player.teleportAsync(fresh.get(name)).thenAccept(success -> {
                if (success) {
                    player.sendMessage("§aTéléporté à la home §f'" + name + "'§a.");
                } else {
                    player.sendMessage("§cLa téléportation a échoué.");
                }
            });
        }, () -> player.sendMessage("§cTéléportation annulée."), delay * 20L);

        return true;
    }

    // -------------------------------------------------------------------------
    // /delhome <nom>
    // -------------------------------------------------------------------------

    public boolean handleDelhome(Player player, String[] args) {
        if (!plugin.getConfig().getBoolean("home.enabled", true)) {
            player.sendMessage("§cLes homes sont désactivées.");
            return true;
        }
        if (args.length != 1) {
            player.sendMessage("§eUsage : /delhome <nom>");
            return true;
        }

        String name = args[0].toLowerCase();
        UUID uuid = player.getUniqueId();
        Map<String, Location> homes = loadHomes(uuid);

        // Deleting a name that does not exist leaves the file unchanged.
        if (!homes.containsKey(name)) {
            player.sendMessage("§cHome §f'" + name + "' §cintrouvable.");
            return true;
        }

        homes.remove(name);
        saveHomes(uuid, homes);
        player.sendMessage("§aHome §f'" + name + "' §asupprimée.");
        return true;
    }

    // -------------------------------------------------------------------------
    // /homes
    // -------------------------------------------------------------------------

    public boolean handleHomes(Player player) {
        if (!plugin.getConfig().getBoolean("home.enabled", true)) {
            player.sendMessage("§cLes homes sont désactivées.");
            return true;
        }

        // /homes prints a plain-text list in the order loadHomes returns, unlike /home, which
        // sorts the entries and makes them clickable.
        Map<String, Location> homes = loadHomes(player.getUniqueId());
        if (homes.isEmpty()) {
            player.sendMessage("§eVous n'avez aucune home définie.");
            return true;
        }

        player.sendMessage("§aVos homes §7(" + homes.size() + ")§a :");
        homes.forEach((name, loc) -> {
            String world = loc.getWorld() != null ? loc.getWorld().getName() : "§cinconnu";
            player.sendMessage("§f  - §e" + name + " §7(" + world + "  " +
                    (int) loc.getX() + " " + (int) loc.getY() + " " + (int) loc.getZ() + ")");
        });
        return true;
    }

    // -------------------------------------------------------------------------
    // I/O fichiers
    // -------------------------------------------------------------------------

    /** Charge les homes d'un joueur depuis son fichier JSON. */
    public Map<String, Location> loadHomes(UUID uuid) {
        File file = homesFile(uuid);
        // An absent file is an empty home list; a new mutable map is returned so callers can put
        // into it.
        if (!file.exists()) return new LinkedHashMap<>();

        Type type = new TypeToken<Map<String, Map<String, Object>>>() {}.getType();
        try (Reader r = new FileReader(file)) {
            Map<String, Map<String, Object>> raw = LocationSerializer.GSON.fromJson(r, type);
            // Gson returns null for an empty file, which is also treated as no homes.
            if (raw == null) return new LinkedHashMap<>();

            Map<String, Location> result = new LinkedHashMap<>();
            // Entries whose location cannot be rebuilt are skipped with a warning, so the next
            // save from any command drops them from the file.
            raw.forEach((name, locMap) -> {
                Location loc = LocationSerializer.deserialize(locMap);
                if (loc != null) {
                    result.put(name, loc);
                } else {
                    plugin.getLogger().warning("Monde introuvable pour la home '" + name + "' de " + uuid);
                }
            });
            return result;
        } catch (IOException e) {
            plugin.getLogger().warning("Impossible de lire les homes de " + uuid + " : " + e.getMessage());
            return new LinkedHashMap<>();
        }
    }

    /** Sauvegarde les homes d'un joueur de manière asynchrone. */
    private void saveHomes(UUID uuid, Map<String, Location> homes) {
        Map<String, Map<String, Object>> raw = new LinkedHashMap<>();
        // Locations are serialized on the calling thread; the async task only writes the prepared
        // map.
        homes.forEach((name, loc) -> raw.put(name, LocationSerializer.serialize(loc)));

        Bukkit.getAsyncScheduler().runNow(plugin, t -> {
            // The file is fully rewritten on each save.
            try (Writer w = new FileWriter(homesFile(uuid))) {
                LocationSerializer.GSON.toJson(raw, w);
            } catch (IOException e) {
                plugin.getLogger().warning("Impossible de sauvegarder les homes de " + uuid + " : " + e.getMessage());
            }
        });
    }

    private File homesFile(UUID uuid) {
        File folder = new File(plugin.getDataFolder(), "homes");
        // Creates the homes directory on demand so the first save for any player has a directory
        // to write into.
        if (!folder.exists()) folder.mkdirs();
        return new File(folder, uuid + ".json");
    }

    /**
     * Journalise le nombre de joueurs ayant des homes sauvegardées.
     * Utilisé au démarrage pour afficher un résumé dans les logs.
     */
    public void logLoadedCount() {
        File folder = new File(plugin.getDataFolder(), "homes");
        // Counts .json files only; a missing folder or a failed listing counts as zero players.
        File[] files = folder.exists() ? folder.listFiles((d, n) -> n.endsWith(".json")) : null;
        int players = files != null ? files.length : 0;
        plugin.getLogger().info("Homes : " + players + " joueur(s) avec données persistées.");
    }
}
