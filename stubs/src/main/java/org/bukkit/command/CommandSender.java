// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

// As in Paper, a sender is an Adventure Audience (action bars, boss bars come as default methods).
public interface CommandSender extends Audience {
    void sendMessage(String message);

    boolean hasPermission(String name);

    boolean isOp();
}
