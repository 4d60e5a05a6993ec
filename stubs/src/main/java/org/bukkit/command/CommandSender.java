// Stand-in for the Bukkit API (no registry serves it).
package org.bukkit.command;

public interface CommandSender {
    boolean isOp();

    void sendMessage(String message);
}
