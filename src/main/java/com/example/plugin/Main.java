/*
 * Starts the plugin, builds one instance of each module around this plugin and routes each player
 * command by name to the matching module handler. The modules read their on/off switches from the
 * plugin config on every call, and the config command here writes those switches in memory, so
 * toggling a feature takes effect on the next command or event. Console senders are turned away
 * before any routing.
 */
package com.example.plugin;

import com.example.plugin.modules.BackModule;
import com.example.plugin.modules.GameModeModule;
import com.example.plugin.modules.HomeModule;
import com.example.plugin.modules.TpaModule;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

    private TpaModule   tpaModule;
    private HomeModule  homeModule;
    private BackModule  backModule;
    private GameModeModule gameModeModule;

    @Override
    public void onEnable() {
        // Writes the bundled config to the data folder if it is absent, before any module reads
        // from getConfig.
        saveDefaultConfig();

        this.tpaModule       = new TpaModule(this);
        this.homeModule      = new HomeModule(this);
        this.backModule      = new BackModule(this);
        this.gameModeModule  = new GameModeModule(this);

        // Only the back and game mode modules are registered as listeners; without this their
        // death and game mode handlers never fire.
        getServer().getPluginManager().registerEvents(backModule, this);
        getServer().getPluginManager().registerEvents(gameModeModule, this);

        homeModule.logLoadedCount();
        getLogger().info("NexusTP activé !");
    }

    @Override
    public void onDisable() {
        getLogger().info("NexusTP désactivé !");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern binds the sender as a Player; returning true after the message keeps the
        // server from also printing usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Seuls les joueurs peuvent utiliser cette commande.");
            return true;
        }

        // Lowercasing makes matching case-insensitive; an unknown name returns false, which makes
        // the server show the command's usage.
        return switch (command.getName().toLowerCase()) {
            case "tpa"      -> tpaModule.handleTpa(player, args);
            case "tpaccept" -> tpaModule.handleTpaccept(player, args);
            case "sethome"  -> homeModule.handleSethome(player, args);
            case "home"     -> homeModule.handleHome(player, args);
            case "delhome"  -> homeModule.handleDelhome(player, args);
            case "homes"    -> homeModule.handleHomes(player);
            case "back"     -> backModule.handleBack(player);
            case "config"   -> handleConfig(player, args);
            default         -> false;
        };
    }

    private boolean handleConfig(Player player, String[] args) {
        if (!player.hasPermission("paperplugin.config")) {
            player.sendMessage("§cVous n'avez pas la permission d'utiliser cette commande.");
            return true;
        }

        if (args.length != 2) {
            player.sendMessage("§eUsage : /config <feature> <on|off>");
            return true;
        }

        String feature = args[0].toLowerCase();
        // Only on or enable, in any case, turn a feature on; every other word, off included,
        // stores false. Example: /config home off sets home.enabled to false, which HomeModule
        // checks on each home command.
        boolean enabled = args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("enable");

        getConfig().set(feature + ".enabled", enabled);
        saveConfig();

        player.sendMessage("§aFonctionnalité §f'" + feature + "' " +
                (enabled ? "§2activée" : "§cdésactivée") + "§a.");
        return true;
    }
}
