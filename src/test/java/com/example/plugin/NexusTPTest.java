/*
 * Drives the whole plug-in through the Server of org.bukkit: each test writes files under a fresh
 * temporary root, starts a server, types console lines at it and checks the printed lines and the
 * files under plugins/NexusTP. Every printed line lands in out for the whole test, across
 * restarts, and run returns only the lines its own calls added. Time passes only through "wait"
 * lines or direct ticks of the global scheduler, at 20 ticks per second. A player's id is derived
 * from the name, so the same name finds its files again after a restart.
 */
package com.example.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebhookReceiver;

/** Each job of the plug-in, through the stand-in server loading Main from plugin.yml as from the jar. */
class NexusTPTest {

    /** Short delays so the tests wait little; the other keys keep the code's defaults. */
    private static final String FAST = "tpa:\n  timeout: 1\n  delay: 1\nhome:\n  delay: 1\n";

    /**
     * A new folder for each test; a second start() in the same test reuses it, so the files of the
     * first run are still there.
     */
    @TempDir
    File root;
    /**
     * Never cleared, so run tells its own lines apart from earlier ones by their index.
     */
    private final List<String> out = new ArrayList<>();
    /**
     * Replaced by each start(), which also points Bukkit's static server at the new one.
     */
    private Server server;

    private void start() throws Exception {
        server = new Server(root, out::add);
        // The test class loader serves plugin.yml and the bundled config.yml from the test
        // classpath.
        server.load(getClass().getClassLoader());
    }

    private void start(String config) throws Exception {
        // Written before load, so the file is already in place when the plug-in is enabled.
        write("config.yml", config);
        start();
    }

    /** Carries out console lines and returns what they printed. */
    private List<String> run(String... lines) throws InterruptedException {
        // With 5 lines already in out and 2 printed by these lines, this returns out[5] and
        // out[6]; the copy keeps later prints out of it, as subList alone is a live view.
        int from = out.size();
        for (String line : lines) server.handle(line);
        return new ArrayList<>(out.subList(from, out.size()));
    }

    private File data(String path) {
        return new File(root, "plugins/NexusTP/" + path);
    }

    private void write(String path, String text) throws IOException {
        // The plugins/NexusTP folders do not exist before the plug-in has run, so a test that
        // writes first must create them.
        data(path).getParentFile().mkdirs();
        Files.writeString(data(path).toPath(), text);
    }

    private String read(String path) throws IOException {
        return Files.readString(data(path).toPath());
    }

    /**
     * The player must have joined; otherwise getPlayer gives null and this throws.
     */
    private String uuid(String name) {
        return server.getPlayer(name).getUniqueId().toString();
    }

    private static void has(List<String> lines, String text) {
        // A substring of any line is enough, so the colour codes around the text need not match.
        assertTrue(lines.stream().anyMatch(l -> l.contains(text)), () -> "'" + text + "' not in " + lines);
    }

    @Test
    void loadWritesBundledConfigLogsAndUnloads() throws Exception {
        // Two .json files and one .txt file: the logged count of 2 shows that only the .json files
        // are counted.
        write("homes/a.json", "{}");
        write("homes/b.json", "{}");
        write("homes/notes.txt", "");
        start();
        // Equality on the whole list fixes both the exact two lines and their order.
        assertEquals(List.of("[NexusTP] Homes : 2 joueur(s) avec données persistées.", "[NexusTP] NexusTP activé !"), out);
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            assertEquals(new String(bundled.readAllBytes(), StandardCharsets.UTF_8), read("config.yml"));
        }
        assertEquals(List.of("[NexusTP] NexusTP désactivé !"), run("stop"));
    }

    @Test
    void consoleIsRefusedEveryCommand() throws Exception {
        start();
        // The "console" word makes the server send the command as the console, which holds every
        // permission, so the refusal comes from its not being a player.
        for (String command : List.of("tpa bob", "tpaccept bob", "sethome a", "home", "delhome a", "homes", "back", "config home off")) {
            assertEquals(List.of("[console] Seuls les joueurs peuvent utiliser cette commande."), run("console /" + command));
        }
    }

    @Test
    void tpaTellsTargetAndRefusesBadRequests() throws Exception {
        start();
        // alice is op so that she may use /config later in the test.
        run("join alice op", "join bob");
        has(run("bob /tpa alice"), "[alice] §ebob §asouhaite se téléporter vers vous. §f/tpaccept bob");
        has(run("bob /tpa alice"), "[bob] §cVous avez déjà une demande en cours vers §falice");
        has(run("bob /tpa"), "[bob] §eUsage : /tpa <joueur>");
        has(run("bob /tpa carol"), "[bob] §cJoueur introuvable ou hors ligne.");
        has(run("bob /tpa bob"), "[bob] §cVous ne pouvez pas vous téléporter à vous-même.");
        run("alice /config tpa off");
        has(run("bob /tpa alice"), "[bob] §cTPA est désactivé.");
    }

    @Test
    void tpacceptTeleportsAfterDelayOrCancelsOnQuit() throws Exception {
        start(FAST);
        // alice leaves the spawn where bob stands, so bob's arrival can be seen.
        run("join alice", "join bob", "move alice world_nether 5 70 5");
        has(run("alice /tpaccept bob"), "[alice] §cAucune demande active de §fbob");
        run("bob /tpa alice", "alice /tpaccept bob", "wait 0.5");
        // With FAST the delay is 1 s, 20 ticks; after wait 0.5, 10 ticks, bob is still at spawn.
        has(run("where bob"), "bob : world 0.0 64.0 0.0");
        // 0.6 more is 12 ticks, 22 in all, past the 20-tick delay.
        has(run("wait 0.6", "where bob"), "bob : world_nether 5.0 70.0 5.0");

        run("bob /tpa alice", "alice /tpaccept bob");
        // Quitting retires bob's entity scheduler, so the pending teleport runs its retired
        // callback instead.
        has(run("quit bob"), "[bob] §cTéléportation annulée.");
    }

    @Test
    void tpaExpiresForBoth() throws Exception {
        start(FAST);
        run("join alice", "join bob", "bob /tpa alice");
        // The 1 s timeout is 20 ticks; wait 1.2 gives 24.
        List<String> expired = run("wait 1.2");
        has(expired, "[bob] §cVotre demande vers §falice§c a expiré.");
        has(expired, "[alice] §cLa demande de §fbob§c a expiré.");
        has(run("alice /tpaccept bob"), "[alice] §cAucune demande active de §fbob");

        // Ticks that catch up after a lag run back to back, yet the timer still ends the request.
        run("bob /tpa alice");
        int from = out.size();
        // Twenty ticks with no sleep between them equal the 1 s timeout exactly.
        for (int tick = 0; tick < 20; tick++) server.getGlobalRegionScheduler().tick();
        has(out.subList(from, out.size()), "[alice] §cLa demande de §fbob§c a expiré.");
    }

    @Test
    void sethomeLowercasesSavesAndKeepsToMax() throws Exception {
        start();
        // With the default maximum of 2, these two names fill it, and "Base" is stored as "base".
        run("join alice", "alice /sethome Base", "alice /sethome mine");
        assertTrue(read("homes/" + uuid("alice") + ".json").contains("\"base\""));
        has(run("alice /sethome third"), "[alice] §cMaximum de homes atteint (§f2§c)");
        // BASE matches the existing "base" once lowercased, so it overwrites that home in place
        // instead of counting as a third.
        has(run("move alice world_the_end 1 2 3", "alice /sethome BASE"), "[alice] §aHome §f'base' §adéfinie");
        String file = read("homes/" + uuid("alice") + ".json");
        assertTrue(file.contains("world_the_end") && !file.contains("third"), file);
    }

    @Test
    void homeAloneListsClickableSortedByName() throws Exception {
        start();
        run("join alice");
        has(run("alice /home"), "[alice] §eVous n'avez pas de home.");
        // Indexes 0 and 1 are the two sethome replies and 2 is the list's first line, so 3 and 4
        // are the entries; alpha coming first though set later shows the sort.
        List<String> list = run("alice /sethome zeta", "alice /sethome alpha", "alice /home");
        assertTrue(list.get(3).contains("{\"action\":\"run_command\",\"value\":\"/home alpha\"}"), list.get(3));
        assertTrue(list.get(3).contains("\"show_text\"") && list.get(3).contains("Cliquez pour aller à"), list.get(3));
        assertTrue(list.get(4).contains("\"value\":\"/home zeta\""), list.get(4));
    }

    @Test
    void homeTeleportsAfterDelayUnlessGone() throws Exception {
        start(FAST);
        // "mine" gives the unknown-home reply a second name to list, and the last move sets a
        // start point that differs from the home.
        run("join alice", "move alice world_nether 1 2 3", "alice /sethome base", "alice /sethome mine", "move alice world 9 9 9");
        run("alice /home Base", "wait 0.5");
        // The home delay is 1 s with FAST; 10 ticks in, alice has not moved.
        has(run("where alice"), "alice : world 9.0 9.0 9.0");
        has(run("wait 0.6", "where alice"), "alice : world_nether 1.0 2.0 3.0");

        List<String> unknown = run("alice /home nope");
        has(unknown, "[alice] §cHome §f'nope' §cintrouvable.");
        has(unknown, "[alice] §eDisponibles : §fbase§e, §fmine");

        // The home is deleted during the 22 ticks of waiting, so when the delay ends the teleport
        // finds it gone.
        has(run("alice /home base", "alice /delhome base", "wait 1.1"), "[alice] §cHome §f'base' §cn'existe plus.");
    }

    @Test
    void delhomeRemovesFromFile() throws Exception {
        start();
        run("join alice", "alice /sethome base", "alice /sethome mine");
        // BASE is lowercased before lookup, so it deletes "base".
        has(run("alice /delhome BASE"), "[alice] §aHome §f'base' §asupprimée.");
        assertFalse(read("homes/" + uuid("alice") + ".json").contains("\"base\""));
        has(run("alice /delhome base"), "[alice] §cHome §f'base' §cintrouvable.");
    }

    @Test
    void homesListsInFileOrderWithTruncatedCoordinates() throws Exception {
        start();
        run("join alice");
        has(run("alice /homes"), "[alice] §eVous n'avez aucune home définie.");
        // 10.7 shows as 10 and -3.9 as -3: truncated toward zero, where flooring would give -4.
        List<String> list = run("move alice world_nether 10.7 70 -3.9", "alice /sethome zeta", "alice /sethome alpha", "alice /homes");
        // zeta before alpha: this list keeps the order the homes were set, unlike the sorted /home
        // list.
        assertEquals(List.of("[alice] §aVos homes §7(2)§a :", "[alice] §f  - §ezeta §7(world_nether  10 70 -3)",
                "[alice] §f  - §ealpha §7(world_nether  10 70 -3)"), list.subList(2, 5));
    }

    @Test
    void backReturnsToDeathOnce() throws Exception {
        start();
        // Death fires PlayerDeathEvent and then moves alice back to spawn, so the death spot is
        // only in the back file.
        run("join alice", "move alice world_nether 4 50 -6", "die alice");
        assertTrue(data("back/" + uuid("alice") + ".json").exists());
        // No wait is needed: where right after /back already shows the death spot.
        has(run("alice /back", "where alice"), "alice : world_nether 4.0 50.0 -6.0");
        // The back file is removed once used, so a second /back finds nothing.
        assertFalse(data("back/" + uuid("alice") + ".json").exists());
        has(run("alice /back"), "[alice] §cAucune position de mort enregistrée.");
    }

    @Test
    void configWritesFeatureFlagThatModulesRead() throws Exception {
        start();
        run("join alice op");
        // "Home" is lowercased to "home" and stored under home.enabled.
        has(run("alice /config Home off"), "[alice] §aFonctionnalité §f'home' §cdésactivée§a.");
        assertTrue(read("config.yml").contains("home:\n  enabled: false"), read("config.yml"));
        has(run("alice /sethome base"), "[alice] §cLes homes sont désactivées.");
        has(run("alice /config home"), "[alice] §eUsage : /config <feature> <on|off>");
    }

    @Test
    void configNeedsPermissionAndOnlyOnOrEnableMeanTrue() throws Exception {
        start();
        run("join alice op", "join bob");
        has(run("bob /config home off"), "[bob] §cVous n'avez pas la permission d'utiliser cette commande.");
        assertTrue(read("config.yml").contains("home:\n  enabled: true"));
        // "of" is neither on nor enable, so it turns back off.
        run("alice /config back of");
        has(run("die alice", "alice /back"), "[alice] §cLa commande /back est désactivée.");
        // ENABLE in capitals still turns it on.
        has(run("alice /config back ENABLE"), "§2activée");
    }

    @Test
    void creativeIsRefusedAndReportedToDiscord() throws Exception {
        // The receiver adds from its own thread while the test reads, so the list must be safe
        // across threads.
        List<String> posts = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, read back just below.
        HttpServer receiver = WebhookReceiver.start(0, posts::add);
        try {
            start("discord:\n  webhook-url: http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook\n"
                    + "  server-name: Lobby\n");
            run("join carol", "gamemode carol adventure");
            // Though carol was in adventure, the refusal leaves her in SURVIVAL.
            has(run("gamemode carol creative", "where carol"), "carol : world 0.0 64.0 0.0 SURVIVAL");
            has(out, "[carol] §cLe mode Créatif n'est pas autorisé. Retour en Survie.");
            // Only the attempt at creative is posted, not the change to adventure.
            assertEquals(1, posts.size());
            assertTrue(posts.get(0).startsWith("POST /hook {\"embeds\""), posts.get(0));
            assertTrue(posts.get(0).contains("**carol** a tenté de passer en Créatif sur **Lobby**"), posts.get(0));
        } finally {
            receiver.stop(0);
        }
    }

    @Test
    void creativeGoesThroughWithBypassOrWhenDisabledAndBlankUrlPostsNothing() throws Exception {
        start();
        run("join alice op", "join bob");
        // alice is op, so she holds the bypass permission; bob has none.
        has(run("gamemode alice creative", "where alice"), "CREATIVE");
        has(run("gamemode bob creative", "where bob"), "SURVIVAL");
        // The bundled config has a blank webhook url, so no Discord line is printed.
        assertFalse(out.stream().anyMatch(l -> l.contains("Discord")), out.toString());
        run("alice /config gamemode off");
        // With the gamemode feature off, even bob keeps creative.
        has(run("gamemode bob creative", "where bob"), "CREATIVE");
    }

    @Test
    void homesAndBackSurviveRestartAndUnloadedWorldsAreDropped() throws Exception {
        start(FAST);
        // "stop" disables the plug-in; the config.yml with FAST stays in root, so the next start
        // keeps the 1 s delays.
        run("join alice", "move alice world_nether 10.5 70 -3.2", "alice /sethome nether", "die alice", "stop");
        start();
        // 1.1 s is 22 ticks, past the 20-tick home delay.
        run("join alice", "alice /home nether", "wait 1.1");
        has(run("where alice"), "alice : world_nether 10.5 70.0 -3.2");
        // The death before the restart is still the /back target.
        run("move alice world 0 0 0", "alice /back");
        has(run("where alice"), "alice : world_nether 10.5 70.0 -3.2");

        String file = "homes/" + uuid("alice") + ".json";
        // No world named mars is loaded, so this home cannot be read back and is dropped with a
        // warning.
        write(file, read(file).replace("\"world_nether\"", "\"mars\""));
        List<String> homes = run("alice /homes");
        has(homes, "[NexusTP] WARNING Monde introuvable pour la home 'nether' de " + uuid("alice"));
        has(homes, "[alice] §eVous n'avez aucune home définie.");
    }
}
