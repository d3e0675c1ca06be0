package ga.ishadey.web;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

/**
 * Reads the resource's latest version string from the Spigot update API and tells the console and
 * players with bungeeupdate.check when it differs from the plugin's own version.
 */
public class BungeeUpdater implements Listener {

	private final Plugin plugin;

	/**
	* Latest version as returned by the update API.
	*/
	private String version;
	/**
	* Time at which we can fetch information again.
	*/
	private long nextInformationCheck;

	private int resource;

	public BungeeUpdater(final Plugin plugin, int resource) {
		this.plugin = plugin;
		this.nextInformationCheck = 0;
		this.resource = resource;
		plugin.getProxy().getPluginManager().registerListener(plugin, this);

		// First refresh information
		this.refresh();

		// Every 15 minutes, first after 15, this re-announces without refetching, so the version
		// stays as last read by refresh.
		plugin.getProxy().getScheduler().schedule(plugin, new Runnable() {
			@Override
			public void run() {
				BungeeUpdater.this.notifyUpdate();
			}
		}, 15, 15, TimeUnit.MINUTES);

	}

	/**
	 * The joining player gets the same permission-gated notice as notifyUpdate(ProxiedPlayer).
	 */
	@EventHandler
	public void onJoin(final PostLoginEvent e) {
		this.notifyUpdate(e.getPlayer());
	}

	/**
	* Gets the raw version number.
	* 
	* @return Raw version number, including -BETA.
	*/
	public String getRawLatestVersion() {
		return this.version;
	}
	
		public void checkForUpdates() throws Exception {
			this.plugin.getLogger().info("Checking for updates...");
			if (this.canRefresh()) {
				this.refresh();
			}
	}

	/**
	* Returns true if there is an update available.
	* 
	* @return true if there is an update available, false if not.
	*/
	public boolean hasUpdate() {
		// Any difference in the string, case ignored, counts as an update, not only a newer
		// version.
		return this.version != null && !this.version.equalsIgnoreCase(this.plugin.getDescription().getVersion());
	}

	/**
	* Gets the latest version number.
	* @return Latest version with the -BETA removed.
	*/
	public String getLatestVersion() {
		return this.isBeta() ? this.version.replace("-BETA", "") : this.version;
	}

	/**
	* Checks if this is a beta release.
	* @return true if this update is a beta.
	*/
	public boolean isBeta() {
		return this.version.endsWith("-BETA");
	}

	/**
	* Gets number of versions we are behind by.
	* @return Signed number of build versions behind it we are.
	*/
	public int getVersionsBehind() {
		// Keeps only the digits of each string and subtracts: remote "1.4.2" gives 142, local
		// "1.3" gives 13, result 129. A string with no digits throws NumberFormatException.
		return Integer.parseInt(this.version.replaceAll("[^0-9]", "")) - Integer.parseInt(this.plugin.getDescription().getVersion().replaceAll("[^0-9]", ""));
	}

	/**
	* Checks if it's time for a new refresh
	* @return If a refresh is available.
	*/
	public boolean canRefresh() {
		// The constructor sets nextInformationCheck to 0 and this class never changes it, so this
		// returns true.
		if (nextInformationCheck <= System.currentTimeMillis()) {
			return true;
		}
		
		return false;
	}

	/**
	* Attempts to refresh the latest version from the Spigot update API.
	* If it is not yet time to refresh, we will ignore the request.
	*/
	public void refresh() {
		try {
			if (nextInformationCheck > System.currentTimeMillis()) {
				return;
			}

			URLConnection con = new URL(System.getProperty("spigot.api", "https://api.spigotmc.org") + "/legacy/update.php?resource=" + this.resource).openConnection();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(con.getInputStream()));
			// Only the first response line is used; on any failure the previous version is kept
			// and the exception is discarded.
			this.version = reader.readLine();
			reader.close();
		} catch (Exception e) {
		}
	}

	/**
	* Notifies the console and all online players of an available update.
	*/
	public void notifyUpdate() {
		if (!this.hasUpdate()) {
			return;
		}

		// Builds "A beta update" for versions ending in -BETA, otherwise "An update".
		this.plugin.getLogger().info("A" + (this.isBeta() ? " beta" : "n") + " update is available! v" + this.plugin.getDescription().getVersion() +
				" -> " + this.version + ". You are " + this.getVersionsBehind() + " versions behind. Update at https://spigotmc.org/resources/" + this.resource);
		
		for (ProxiedPlayer p : plugin.getProxy().getPlayers()) {
			this.notifyUpdate(p);
		}
	}

	/**
	* Notify the specified player of an update.
	* @param player Player that we will notify of the update.
	*/
	public void notifyUpdate(ProxiedPlayer player) {
		if (!this.hasUpdate() || !player.hasPermission("bungeeupdate.check")) {
			return;
		}
		
		// The data folder's name serves as the plugin label in the prefix.
		player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&8[&6" + this.plugin.getDataFolder().getName() + "&8] &eA" + (this.isBeta() ? " beta" : "n") + " update is available! v" + this.plugin.getDescription().getVersion() +
				" -> " + this.version + ". You are " + this.getVersionsBehind() + " versions behind. Update at https://spigotmc.org/resources/" + this.resource)));

		
	}

}
