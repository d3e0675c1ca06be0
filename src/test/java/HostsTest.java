/*
 * Drives the CmdSpy jar through both platforms in one JVM. start brings up the local update API,
 * then the proxy with four players and scripted chat lines, then the server plugin. Every console,
 * log and player line goes into out, which is never cleared, so printed can match output from
 * startup or from any earlier test. Plugin classes exist only in the jar's class loader, which is
 * why updater, call and the broadcast test use reflection.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.*;
import org.bukkit.Bukkit;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.*;
import stubs.UpdateApi;

public class HostsTest {
    static final String NOTICE = "A beta update is available! v1.0 -> 1.4.2-BETA. You are 132 versions behind. Update at https://spigotmc.org/resources/27132\n";
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static Path dir;
    static PluginManager proxy;
    static Plugin plugin;
    static JavaPlugin server;

    @BeforeClass
    public static void start() throws Exception {
        // Redirected before anything logs, so the console output that java.util.logging writes to
        // System.err also lands in out.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        System.setErr(System.out);
        // Port 0 picks any free port. A resource with no version given, such as 404, gets an HTTP
        // 404.
        UpdateApi.main(new String[] {"0", "27132=1.4.2-BETA", "6=1.3", "7=1.3-BETA", "8=1.0"});
        dir = Files.createTempDirectory("plugins");
        Files.createDirectories(dir.resolve("server"));
        for (String jar : new String[] {"cmdspy.jar", "server/cmdspy.jar"}) Files.copy(Paths.get("target/cmdspy-1.0.jar"), dir.resolve(jar));
        // BungeeCord.main reads this line by line after the players join. Every line holding
        // 'nope' is one that CmdSpy must not relay.
        System.setIn(new ByteArrayInputStream("bob /tp alice\nalice /gm 1\ncarl /nope\nbob nope\nbob /LOGIN nope\n".getBytes()));
        BungeeCord.main(new String[] {dir.toString(), "alice@lobby:cmdspy.use,bungeeupdate.check", "bob@survival", "carl@lobby:cmdspy.bypass", "dan@lobby"});
        proxy = BungeeCord.getInstance().getPluginManager();
        plugin = proxy.getPlugin("CmdSpy");
        server = JavaPlugin.load(dir.resolve("server/cmdspy.jar").toFile());
    }

    static boolean printed(String text) throws Exception {
        return out.toString("UTF-8").contains(text);
    }

    /**
     * Loads through the plugin's own class loader, where the jar's classes live, and treats the
     * first public constructor as the (plugin, resource) one.
     */
    static Object updater(Object plugin, String name, int resource) throws Exception {
        return plugin.getClass().getClassLoader().loadClass("ga.ishadey.web." + name).getConstructors()[0].newInstance(plugin, resource);
    }

    /**
     * Joins the results of the no-argument calls with spaces, so a void method adds 'null'.
     */
    static String call(Object o, String... methods) throws Exception {
        String answers = "";
        for (String m : methods) answers += " " + o.getClass().getMethod(m).invoke(o);
        return answers.trim();
    }

    @Test
    public void proxyEnableCopiesTheConfigOnce() throws Exception {
        Path config = dir.resolve("CmdSpy/config.yml");
        Files.write(config, "# edited\n".getBytes(), StandardOpenOption.APPEND);
        plugin.onEnable();
        // After a second onEnable, the appended line must still end the file with no other '#'
        // before it. So an existing config is neither rewritten nor extended.
        assertTrue(new String(Files.readAllBytes(config)).matches("resetConfigOnEnable: true\n[^#]*register\n# edited\n"));
    }

    @Test
    public void proxyCommandsReachOtherSpiesOnly() throws Exception {
        ProxiedPlayer bob = BungeeCord.getInstance().getPlayer("bob");
        ChatEvent cancelled = new ChatEvent(bob, bob.getServer(), "/nope");
        cancelled.setCancelled(true);
        proxy.callEvent(cancelled);
        proxy.callEvent(new ChatEvent(bob.getServer(), bob, "/nope"));
        assertTrue(printed("[CmdSpy] [survival] [Spy] bob >> /tp alice\n") && printed("alice: §f§7[survival] §8[§6Spy§8] §7bob >> /tp alice\n"));
        // alice's own command reaches only the console, and no 'nope' line appears anywhere,
        // whether it was cancelled, sent by a server or read from stdin.
        assertTrue(printed("[CmdSpy] [lobby] [Spy] alice >> /gm 1\n") && !printed("alice: §f§7[lobby]") && !printed("nope"));
    }

    @Test
    public void proxyUpdateNoticeGoesToCheckersAndTheConsole() throws Exception {
        for (int r : new int[] {6, 8, 404}) call(updater(plugin, "BungeeUpdater", r), "notifyUpdate");
        // alice's notice is for resource 27132, which no call here asks for, so it comes from the
        // plugin's own check. Resource 6 (1.3) gives the console line, while 8 equals v1.0 and 404
        // has no version, so neither prints.
        assertTrue(printed("alice: §f§8[§6CmdSpy§8] §e" + NOTICE) && printed("[CmdSpy] An update is available! v1.0 -> 1.3.") && printed("§eAn update"));
        assertFalse(printed("dan: ") || printed("resources/8"));
    }

    @Test
    public void updaterAnswersFromTheApi() throws Exception {
        Object updater = updater(plugin, "BungeeUpdater", 7);
        // Resource 7 is 1.3-BETA: the latest version drops the suffix, and 13 - 10 gives 3
        // versions behind.
        assertEquals("true true 1.3 1.3-BETA 3 true",
                call(updater, "hasUpdate", "isBeta", "getLatestVersion", "getRawLatestVersion", "getVersionsBehind", "canRefresh"));
        UpdateApi.versions.put("7", "0.9");
        // refresh is void, so it gives null; 0.9 against v1.0 gives 9 - 10 = -1.
        assertEquals("null -1", call(updater, "refresh", "getVersionsBehind"));
        UpdateApi.versions.put("7", "1.0");
        assertEquals("null false", call(updater, "checkForUpdates", "hasUpdate"));
    }

    @Test
    public void serverEnableSavesTheDefaults() throws Exception {
        assertEquals("resetConfigOnEnable: true\ncmdspy:\n  msg: '&8[&6Spy&8] &7%player >> %cmd'\n  hiddenCommands:\n  - login\n  - register\n",
                new String(Files.readAllBytes(dir.resolve("server/CmdSpy/config.yml"))));
    }

    @Test
    public void serverCommandsReachSpiesButNotFromBypassHiddenOrCancelled() throws Exception {
        Bukkit.join("sam:cmdspy.use");
        for (String command : new String[] {"tom /gm 1", "uma:cmdspy.bypass /nix", "tom /Login nix", "tom /nix"}) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(Bukkit.join(command.split(" ")[0]), command.split(" ", 2)[1]);
            event.cancelled = command.equals("tom /nix");
            Bukkit.getPluginManager().callEvent(event);
        }
        assertTrue(printed("sam: §8[§6Spy§8] §7tom >> /gm 1\n") && !printed("nix"));
    }

    @Test
    public void serverBroadcastReachesOpsOnly() throws Exception {
        Bukkit.join("@root");
        Bukkit.join("ann:cmdspy.use");
        // root is an op with no permissions and ann holds cmdspy.use, so the plugin's broadcast
        // picks receivers by op status and translates the '&' codes.
        server.getClass().getMethod("broadcast", String.class).invoke(server, "&aHi");
        assertTrue(printed("root: §aHi\n") && !printed("ann: "));
    }

    @Test
    public void serverUpdateNoticeIsLoggedOnlyWhenTheVersionsDiffer() throws Exception {
        updater(server, "SpigotUpdater", 8);
        updater(server, "SpigotUpdater", 404);
        // The NOTICE line comes from the plugin's own check of resource 27132, logged at INFO
        // level. Resource 8 matches v1.0 and 404 fails, so neither logs.
        assertTrue(printed("INFO: " + NOTICE));
        assertFalse(printed("resources/8") || printed("resources/404"));
    }
}
