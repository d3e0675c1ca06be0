/*
 * Watches commands typed by players on a BungeeCord proxy and reports them to staff. On enable it
 * copies the bundled config.yml into the data folder if there is none, loads it into conf, and
 * registers itself as a listener, so chat only runs once conf is set. Each command that is not
 * cancelled, is sent by a player without cmdspy.bypass, and is not in the hidden list is put into
 * the cmdspy.msg template. The result is logged to the console and sent to every other player who
 * has cmdspy.use.
 */
package ga.ishadey.plugin.commandspy;

import ga.ishadey.web.BungeeUpdater;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public class BungeecordProxy extends Plugin implements Listener {
    private Configuration conf;
    private boolean configCreated = false;

    @SuppressWarnings("deprecation")
	public void onEnable() {
        new BungeeUpdater(this, 27132);
        if (!this.getDataFolder().exists()) this.getDataFolder().mkdir();
        File configFile = new File(this.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            try {
                Files.copy(getResourceAsStream("config.yml"), configFile.toPath());
                // Marks a first run, so that onEnable can override the message template.
                configCreated = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            conf = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        this.getProxy().getPluginManager().registerListener(this, this);

        // Only on a first run, this replaces cmdspy.msg in the loaded configuration with a default
        // format.
        if (configCreated) conf.set("cmdspy.msg", "&7[%server] &8[&6Spy&8] &7%player >> %cmd");
    }

    @SuppressWarnings("deprecation")
	@EventHandler
    public void chat(ChatEvent e) {
        if (e.isCommand() && !e.isCancelled()) {
            List<String> hcmds = conf.getStringList("cmdspy.hiddenCommands");
            // Senders that are not players, such as the console, are not reported.
            if (!(e.getSender() instanceof ProxiedPlayer)) return;
            ProxiedPlayer p = (ProxiedPlayer) e.getSender();
            if (p.hasPermission("cmdspy.bypass")) return;
            for (int i = 0; i < hcmds.size(); i++) {
                // The first word loses one leading slash and is compared ignoring case: "/Msg Bob
                // hi" gives "Msg", which matches a hidden entry "msg".
                if (e.getMessage().split(" ")[0].replaceFirst("/", "").equalsIgnoreCase(hcmds.get(i))) {
                    return;
                }
            }

            // The console line uses the same template with the colour codes stripped.
            getLogger().info(ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', conf.getString("cmdspy.msg")
                    .replace("%server", p.getServer().getInfo().getName())
                    .replace("%player", p.getName())
                    .replace("%cmd", e.getMessage()))));
            for (ProxiedPlayer pl : BungeeCord.getInstance().getPlayers()) {
                // Names are compared so the sender never sees their own command.
                if (!p.getName().equals(pl.getName()) && pl.hasPermission("cmdspy.use")) {
                    pl.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', conf.getString("cmdspy.msg")
                            .replace("%server", p.getServer().getInfo().getName())
                            .replace("%player", p.getName())
                            .replace("%cmd", e.getMessage()))));
                }
            }
        }
    }

}
