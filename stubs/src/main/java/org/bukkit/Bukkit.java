// Stand-in for the Bukkit server.
package org.bukkit;

import java.io.*;
import java.lang.reflect.Method;
import java.util.*;

import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class Bukkit {
    private static final Map<String, Player> players = new LinkedHashMap<>();
    private static final PluginManager pluginManager = new PluginManager();

    /** Start: PLUGIN_JAR PLAYER...; then lines "NAME /command". */
    public static void main(String[] args) throws Exception {
        JavaPlugin.load(new File(args[0]));
        for (int i = 1; i < args.length; i++) join(args[i]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.split(" ", 2);
            pluginManager.callEvent(new PlayerCommandPreprocessEvent(players.get(words[0]), words[1]));
        }
    }

    public static Player join(String spec) {
        Player player = new Player(spec);
        players.put(player.getName(), player);
        return player;
    }

    public static PluginManager getPluginManager() { return pluginManager; }
    public static Collection<Player> getOnlinePlayers() { return players.values(); }

    public static void broadcast(String message, String permission) {
        System.out.println(message);
        for (Player p : players.values()) {
            if (p.hasPermission(permission)) p.sendMessage(message);
        }
    }

    /** Stand-in for Bukkit's plugin manager. */
    public static class PluginManager {
        private final List<Listener> listeners = new ArrayList<>();

        public void registerEvents(Listener listener, JavaPlugin plugin) {
            listeners.add(listener);
        }

        public void callEvent(PlayerCommandPreprocessEvent event) throws Exception {
            for (Listener listener : listeners) {
                for (Method m : listener.getClass().getMethods()) {
                    EventHandler h = m.getAnnotation(EventHandler.class);
                    // Handlers are found by reflection on every call and run in getMethods order,
                    // unlike Bukkit, which orders them by EventPriority.
                    if (h != null && m.getParameterTypes()[0].isInstance(event) && !(h.ignoreCancelled() && event.cancelled)) m.invoke(listener, event);
                }
            }
        }
    }
}
