/*
 * Manages teleport requests between players: one command files a request under the target's id,
 * and another accepts it and moves the requester to the target after a set delay. Both paths share
 * one concurrent map from target id to that target's pending requests. Each list is locked while
 * it is pruned of expired entries, searched or changed. A delayed task on the global region
 * scheduler drops an unaccepted request when its timeout ends and tells both players. Acceptance
 * instead schedules the teleport on the requester's own entity scheduler.
 */
package com.example.plugin.modules;

import com.example.plugin.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class TpaModule {

    private final Main plugin;
    /**
     * Keyed by the target's UUID. Each ArrayList value is not thread-safe, so every read or change
     * of it happens inside a synchronized block on that same list, which also serves as its lock.
     */
    private final Map<UUID, List<TpaRequest>> pendingTpa = new ConcurrentHashMap<>();

    public TpaModule(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * /tpa <joueur>
     * Envoie une demande de téléportation au joueur cible.
     */
    public boolean handleTpa(Player player, String[] args) {
        if (!plugin.getConfig().getBoolean("tpa.enabled", true)) {
            player.sendMessage("§cTPA est désactivé.");
            return true;
        }

        if (args.length != 1) {
            player.sendMessage("§eUsage : /tpa <joueur>");
            return true;
        }

        Player target = plugin.getServer().getPlayer(args[0]);
        if (target == null || !target.isOnline()) {
            player.sendMessage("§cJoueur introuvable ou hors ligne.");
            return true;
        }

        if (target.equals(player)) {
            player.sendMessage("§cVous ne pouvez pas vous téléporter à vous-même.");
            return true;
        }

        // Read on every call, so a changed config affects new requests. The expiry timer converts
        // seconds to ticks at 20 per second, e.g. 60 s gives 1200 ticks.
        int timeoutSec = plugin.getConfig().getInt("tpa.timeout", 60);
        UUID targetId = target.getUniqueId();
        UUID requesterId = player.getUniqueId();
        // TpaRequest does not override equals, so later list.remove calls match this exact
        // instance by reference, not by requester id.
        TpaRequest request = new TpaRequest(requesterId, player.getName());

        // Nettoyage des demandes expirées puis vérification
        List<TpaRequest> requests = pendingTpa.computeIfAbsent(targetId, k -> new ArrayList<>());
        // Holding the lock makes pruning, the duplicate check and the add one step relative to a
        // concurrent accept or expiry on the same target.
        synchronized (requests) {
            requests.removeIf(r -> r.isExpired(timeoutSec));

            // Vérifier si ce joueur a déjà une demande en cours pour cette cible
            if (requests.stream().anyMatch(r -> r.requesterId.equals(requesterId))) {
                player.sendMessage("§cVous avez déjà une demande en cours vers §f" + target.getName() + "§c.");
                return true;
            }

            requests.add(request);
        }

        player.sendMessage("§aDemande envoyée à §f" + target.getName() + "§a. Expire dans §f" + timeoutSec + "s§a.");
        target.sendMessage("§e" + player.getName() + " §asouhaite se téléporter vers vous. §f/tpaccept " + player.getName());

        // Planification de l'expiration sur le scheduler global
        Bukkit.getGlobalRegionScheduler().runDelayed(plugin, task -> {
            List<TpaRequest> list = pendingTpa.get(targetId);
            if (list == null) return;
            boolean removed;
            synchronized (list) {
                // Only this timer's own request is removed, so an older timer never removes a newer
                // request the same requester sent after the first was accepted.
                removed = list.remove(request);
                if (list.isEmpty()) pendingTpa.remove(targetId);
            }
            // False when an accept already took this request, so players get no expiry notice for
            // a request that was used.
            if (!removed) return;

            // Notifier les deux joueurs s'ils sont encore connectés
            Player p = Bukkit.getPlayer(requesterId);
            // Both players are looked up again by UUID because either may have logged out; the
            // messages use the target and player objects captured when the request was sent.
            Player t = Bukkit.getPlayer(targetId);
            if (p != null) p.sendMessage("§cVotre demande vers §f" + target.getName() + "§c a expiré.");
            if (t != null) t.sendMessage("§cLa demande de §f" + player.getName() + "§c a expiré.");
        }, 20L * timeoutSec);

        return true;
    }

    /**
     * /tpaccept <joueur>
     * Accepte la demande de téléportation d'un joueur.
     */
    public boolean handleTpaccept(Player player, String[] args) {
        if (!plugin.getConfig().getBoolean("tpa.enabled", true)) {
            player.sendMessage("§cTPA est désactivé.");
            return true;
        }

        if (args.length != 1) {
            player.sendMessage("§eUsage : /tpaccept <joueur>");
            return true;
        }

        Player requester = plugin.getServer().getPlayer(args[0]);
        if (requester == null || !requester.isOnline()) {
            player.sendMessage("§cJoueur introuvable ou hors ligne.");
            return true;
        }

        // Used here only to prune requests that are past their age before searching, in case their
        // expiry timer has not fired yet.
        int timeoutSec = plugin.getConfig().getInt("tpa.timeout", 60);
        UUID targetId = player.getUniqueId();

        // This may create an empty list for a target with no requests; the isEmpty checks below
        // remove it again before returning.
        List<TpaRequest> requests = pendingTpa.computeIfAbsent(targetId, k -> new ArrayList<>());
        synchronized (requests) {
            requests.removeIf(r -> r.isExpired(timeoutSec));

            TpaRequest found = requests.stream()
                    .filter(r -> r.requesterId.equals(requester.getUniqueId()))
                    .findFirst()
                    .orElse(null);

            if (found == null) {
                if (requests.isEmpty()) pendingTpa.remove(targetId);
                player.sendMessage("§cAucune demande active de §f" + requester.getName() + "§c.");
                return true;
            }

            requests.remove(found);
            if (requests.isEmpty()) pendingTpa.remove(targetId);
        }

        // Seconds before the teleport, default 3, converted below to ticks, e.g. 3 gives 60 ticks.
        int delay = plugin.getConfig().getInt("tpa.delay", 3);

        player.sendMessage("§aAcceptée ! §f" + requester.getName() + " §aarrivera dans §f" + delay + "s§a.");
        requester.sendMessage("§aDemande acceptée ! Téléportation dans §f" + delay + "s§a...");

        // Runs on the requester's entity scheduler; the second callback runs instead if that
        // entity is retired before the delay ends, as when the player leaves.
        requester.getScheduler().runDelayed(plugin, t -> {
            Player freshRequester = Bukkit.getPlayer(requester.getUniqueId());
            Player freshTarget = Bukkit.getPlayer(targetId);

            // If the requester is gone there is no one to message, so the task ends silently.
            if (freshRequester == null) return;

            if (freshTarget == null) {
                freshRequester.sendMessage("§cTéléportation annulée (cible déconnectée).");
                return;
            }

            // The target's location is read when the task fires, so the requester lands where the
            // target stands then; the future's boolean reports whether the move succeeded.
            freshRequester.teleportAsync(freshTarget.getLocation()).thenAccept(success -> {
                if (success) {
                    freshRequester.sendMessage("§aTéléporté chez §f" + freshTarget.getName() + "§a.");
                    freshTarget.sendMessage("§f" + freshRequester.getName() + " §aest arrivé.");
                } else {
                    freshRequester.sendMessage("§cLa téléportation a échoué.");
                }
            });

        }, () -> requester.sendMessage("§cTéléportation annulée."), delay * 20L);
        return true;
    }

    /**
     * Stocke une demande TPA associée à une cible.
     */
    private static class TpaRequest {
        final UUID requesterId;
        final String requesterName;
        final long timestamp;

        TpaRequest(UUID id, String name) {
            this.requesterId = id;
            this.requesterName = name;
            // Wall-clock milliseconds at creation, compared against the current time by isExpired.
            this.timestamp = System.currentTimeMillis();
        }

        boolean isExpired(int timeoutSec) {
            // 1000L makes the multiply long, so large timeouts cannot overflow int.
            // The test is strict, so a request is still valid at exactly the timeout.
            return System.currentTimeMillis() - timestamp > timeoutSec * 1000L;
        }
    }
}
