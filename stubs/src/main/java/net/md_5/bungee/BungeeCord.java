// Stand-in for the BungeeCord proxy program.
package net.md_5.bungee;

import java.io.*;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.ExceptionMethod;
import net.bytebuddy.matcher.ElementMatchers;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.event.*;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/** The members that nothing calls are made at start and throw UnsupportedOperationException. */
public abstract class BungeeCord extends ProxyServer {
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager(this);
    private final Timer timer = new Timer(true);
    private final TaskScheduler scheduler = (TaskScheduler) fake((o, m, a) -> {
        // Only the five-argument schedule(plugin, task, delay, period, unit) runs, on a daemon
        // Timer; every other scheduler call throws. BungeeCord, by contrast, also runs one-shot
        // and async tasks and can cancel them.
        if (a.length != 5) throw new UnsupportedOperationException(m.getName());
        long unit = ((TimeUnit) a[4]).toMillis(1);
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() { ((Runnable) a[1]).run(); }
        }, (long) a[2] * unit, (long) a[3] * unit);
        return null;
    }, TaskScheduler.class);

    public BungeeCord(File pluginsFolder) {
        ProxyServer.setInstance(this);
        this.pluginsFolder = pluginsFolder;
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /** Start: PLUGINS_FOLDER PLAYER...; then lines "NAME TEXT". */
    public static void main(String[] args) throws Exception {
        BungeeCord proxy = new ByteBuddy().subclass(BungeeCord.class)
                .method(ElementMatchers.isAbstract()).intercept(ExceptionMethod.throwing(UnsupportedOperationException.class))
                .make().load(BungeeCord.class.getClassLoader()).getLoaded().getConstructor(File.class).newInstance(new File(args[0]));
        for (int i = 1; i < args.length; i++) proxy.join(args[i]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.split(" ", 2);
            ProxiedPlayer player = proxy.getPlayer(words[0]);
            proxy.pluginManager.callEvent(new ChatEvent(player, player.getServer(), words[1]));
        }
    }

    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }

    private static Object fake(InvocationHandler handler, Class<?>... types) {
        return Proxy.newProxyInstance(BungeeCord.class.getClassLoader(), types, handler);
    }

    private void join(String spec) {
        String[] parts = (spec + ": ").split("[@:]");
        List<String> perms = Arrays.asList(parts[2].split(","));
        Object server = fake((o, m, a) -> m.getName().equals("getInfo") ? o : parts[1], Server.class, ServerInfo.class);
        ProxiedPlayer player = (ProxiedPlayer) fake((o, m, a) -> {
            switch (m.getName()) {
                case "getName": case "toString": return parts[0];
                case "getServer": return server;
                case "hasPermission": return perms.contains(a[0]);
                // Prints 'name: legacy text' to standard output instead of sending it to a client
                // as BungeeCord does.
                case "sendMessage": System.out.println(parts[0] + ": " + ((BaseComponent) a[0]).toLegacyText()); return null;
                default: throw new UnsupportedOperationException(m.getName());
            }
        }, ProxiedPlayer.class);
        players.put(parts[0], player);
        pluginManager.callEvent(new PostLoginEvent(player, (ServerInfo) server, (e, t) -> { }));
    }

    public Logger getLogger() { return Logger.getLogger("BungeeCord"); }
    public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
    public ProxiedPlayer getPlayer(String name) { return players.get(name); }
    public PluginManager getPluginManager() { return pluginManager; }
    public File getPluginsFolder() { return pluginsFolder; }
    public TaskScheduler getScheduler() { return scheduler; }
}
