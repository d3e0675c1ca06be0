/*
 * Asks the update API (at the spigot.api property if set) for a resource's latest version once,
 * when constructed, and logs an info notice through the plugin's logger if it differs from the
 * plugin's version, case ignored. Any exception, including the one an HTTP 404 raises, logs
 * nothing.
 */
package ga.ishadey.web;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit counterpart of BungeeUpdater: logs its console notice when the versions differ.
 */
public class SpigotUpdater {

	public SpigotUpdater(final JavaPlugin plugin, int resource) {
		try {
			String version = new BufferedReader(new InputStreamReader(new URL(System.getProperty("spigot.api", "https://api.spigotmc.org")
					+ "/legacy/update.php?resource=" + resource).openStream())).readLine();
			String own = plugin.getDescription().getVersion();
			if (!version.equalsIgnoreCase(own)) {
				// Versions behind subtracts the two versions with every non-digit stripped, so
				// 1.4.2-BETA against 1.0 gives 142 - 10 = 132.
				plugin.getLogger().info("A" + (version.endsWith("-BETA") ? " beta" : "n") + " update is available! v" + own + " -> " + version
						+ ". You are " + (Integer.parseInt(version.replaceAll("[^0-9]", "")) - Integer.parseInt(own.replaceAll("[^0-9]", "")))
						+ " versions behind. Update at https://spigotmc.org/resources/" + resource);
			}
		} catch (Exception e) {
		}
	}
}
