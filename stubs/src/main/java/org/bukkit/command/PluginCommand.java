// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

// A command declared in plugin.yml; the server core builds it (the constructor is public here).
public class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) return true;
        boolean success;
        try {
            success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName(), ex);
        }
        // As on the real server, a false result shows the usage from plugin.yml.
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return success;
    }

    // Returns null when neither the completer nor the executor completes (the server then offers player names).
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter source = completer != null ? completer
                : executor instanceof TabCompleter t ? t : null;
        if (source == null) return null;
        try {
            return source.onTabComplete(sender, this, alias, args);
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception during tab completion for command '/" + alias
                    + "' in plugin " + owningPlugin.getName(), ex);
        }
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public Plugin getPlugin() { return owningPlugin; }
}
