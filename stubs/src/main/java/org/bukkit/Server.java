// Stand-in for Paper's server, not the real one: it loads one plug-in from its plugin.yml, keeps the
// worlds and players, runs the schedulers' tasks on ticks of 50 ms and carries out the console
// lines of the README. Started with the plug-in jar: java -jar paper-stand-in-1.0-server.jar <jar>
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final File root;
    private final Consumer<String> out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final AsyncScheduler asyncScheduler = new AsyncScheduler();
    private final GlobalRegionScheduler globalRegionScheduler = new GlobalRegionScheduler();
    private final CommandSender console;
    private JavaPlugin plugin;
    private Map<String, Map<String, Object>> commands;

    /** A server whose plugins/ folder is under root and whose every printed line goes to out. */
    public Server(File root, Consumer<String> out) {
        this.root = root;
        this.out = out;
        for (String name : new String[] {"world", "world_nether", "world_the_end"}) {
            worlds.put(name, new World(name));
        }
        console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                print("[console] " + message);
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }
        };
        // Each new server replaces the static one, as the second start() in a test needs; Bukkit's
        // setServer throws once a server is set.
        Bukkit.server = this;
    }

    /** Creates the plug-in that the loader's plugin.yml names, sets it up and enables it. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        commands = (Map<String, Map<String, Object>>) description.get("commands");
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name));
        // Only onEnable is called here; a real server calls the plug-in's onLoad before it.
        plugin.onEnable();
    }

    /** Carries out one console line; false once the server has stopped. */
    public boolean handle(String line) throws InterruptedException {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "join" -> players.put(words[1].toLowerCase(), new Player(this, words[1],
                    words.length > 2 && words[2].equals("op"), spawn()));
            case "quit" -> players.remove(words[1].toLowerCase()).quit();
            case "move" -> getPlayer(words[1]).teleportAsync(new Location(getWorld(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]), 0, 0));
            case "where" -> {
                Player player = getPlayer(words[1]);
                Location at = player.getLocation();
                print(player.getName() + " : " + at.getWorld().getName() + " " + at.getX() + " " + at.getY() + " "
                        + at.getZ() + " " + player.getGameMode());
            }
            case "die" -> {
                Player player = getPlayer(words[1]);
                pluginManager.callEvent(new PlayerDeathEvent(player));
                player.teleportAsync(spawn());
            }
            case "gamemode" -> getPlayer(words[1]).setGameMode(GameMode.valueOf(words[2].toUpperCase()));
            case "wait" -> {
                // Ticks pass only during wait: 0.5 rounds to 10 ticks, each after a 50 ms sleep; a
                // real server keeps ticking on its own.
                for (long ticks = Math.round(Double.parseDouble(words[1]) * 20); ticks > 0; ticks--) {
                    Thread.sleep(50);
                    globalRegionScheduler.tick();
                }
            }
            case "stop" -> {
                stop();
                return false;
            }
            default -> dispatch(words[0].equals("console") ? console : getPlayer(words[0]), words);
        }
        return true;
    }

    /** Sends "/name args..." to the plug-in; an undeclared name is unknown, false prints the usage. */
    private void dispatch(CommandSender sender, String[] words) {
        String label = words[1].substring(1).toLowerCase();
        // Only declared names are found; a real server also accepts the aliases that plugin.yml
        // lists for a command.
        Map<String, Object> declared = commands.get(label);
        if (declared == null) {
            sender.sendMessage("Unknown command: /" + label);
        } else if (!plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 2, words.length))) {
            sender.sendMessage(String.valueOf(declared.get("usage")).replace("<command>", label));
        }
    }

    public void stop() {
        if (plugin != null) plugin.onDisable();
        plugin = null;
    }

    public void print(String line) {
        out.accept(line);
    }

    private Location spawn() {
        return new Location(worlds.get("world"), 0, 64, 0, 0, 0);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public AsyncScheduler getAsyncScheduler() {
        return asyncScheduler;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return globalRegionScheduler;
    }

    public Player getPlayer(String name) {
        // An exact name, case ignored; Bukkit's getPlayer(String) also falls back to a player
        // whose name starts with the given text.
        return players.get(name.toLowerCase());
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    /** Loads the plug-in jar named first, then reads console lines from standard input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out::println);
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!server.handle(line)) return;
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        server.stop();
    }
}
