// Stand-in for Bukkit's ChatColor: BungeeCord's does the same.
package org.bukkit;

/**
 * Only the code translation exists here, not Bukkit's enum of colors.
 */
public final class ChatColor {
    public static String translateAlternateColorCodes(char alt, String text) {
        return net.md_5.bungee.api.ChatColor.translateAlternateColorCodes(alt, text);
    }
}
