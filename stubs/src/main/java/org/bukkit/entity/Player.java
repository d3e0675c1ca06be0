// Stand-in for a Bukkit player, from "name:perm,perm" with '@' before an op's name.
package org.bukkit.entity;

import java.util.Arrays;

public class Player {
    private final String[] spec;

    public Player(String spec) { this.spec = (spec + ": ").split(":"); }
    public String getName() { return spec[0].replace("@", ""); }
    public boolean isOp() { return spec[0].startsWith("@"); }
    public boolean hasPermission(String permission) { return Arrays.asList(spec[1].split(",")).contains(permission); }
    /**
     * Prints to standard output rather than messaging a client as Bukkit does.
     */
    public void sendMessage(String message) { System.out.println(getName() + ": " + message); }
}
