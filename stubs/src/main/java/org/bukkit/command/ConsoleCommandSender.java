// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
