/*
 * Reports player commands on a Bukkit server. On enable it starts the update checker, can rewrite
 * config.yml with defaults, and registers the listener. Each command from a player without
 * cmdspy.bypass whose first word is not hidden is broadcast as cmdspy.msg, with %player and %cmd
 * filled in, to holders of cmdspy.use.
 */
package ga.ishadey.plugin.commandspy;

import ga.ishadey.web.SpigotUpdater;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class CraftBukkit extends JavaPlugin implements Listener {

    @SuppressWarnings("deprecation")
	public void onEnable() {
        new SpigotUpdater(this, 27132);
        // When resetConfigOnEnable is true, the default values are copied in and saved to
        // config.yml.
        if (this.getConfig().getBoolean("resetConfigOnEnable")) {
            this.getConfig().options().copyDefaults(true);
            this.saveConfig();
        }
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    /**
     * Cancelled commands never reach this handler.
     */
    @EventHandler(ignoreCancelled = true)
    public void cmd(PlayerCommandPreprocessEvent e) {
        List<String> hcmds = this.getConfig().getStringList("cmdspy.hiddenCommands");
        if (e.getPlayer().hasPermission("cmdspy.bypass")) return;
        for (int i = 0; i < hcmds.size(); i++) {
            if (e.getMessage().split(" ")[0].replaceFirst("/", "").equalsIgnoreCase(hcmds.get(i))) {
                return;
            }
        }
        // Only players with cmdspy.use receive this, and that includes the sender if they have it.
        // %server is not replaced here.
        Bukkit.broadcast(ChatColor.translateAlternateColorCodes('&', this.getConfig().getString("cmdspy.msg")
                .replace("%player", e.getPlayer().getName())
                .replace("%cmd", e.getMessage())), "cmdspy.use");
    }

    /**
     * Sends the message, with & colour codes translated, to every online operator.
     */
    public void broadcast(String message) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.isOp()) {
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
            }
        }
    }
}
