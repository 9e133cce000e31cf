// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;

public abstract class Command {
    private final String name;
    private String label;
    private List<String> aliases = new ArrayList<>();
    private String description = "";
    private String usageMessage;
    private String permission;
    private String permissionMessage;

    protected Command(String name) {
        this.name = name;
        this.label = name;
        this.usageMessage = "/" + name;
    }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
    public Command setDescription(String description) { this.description = description == null ? "" : description; return this; }
    public String getUsage() { return usageMessage; }
    public Command setUsage(String usage) { this.usageMessage = usage == null ? "" : usage; return this; }
    public void setPermission(String permission) { this.permission = permission; }
    public Command setPermissionMessage(String message) { this.permissionMessage = message; return this; }

    // Checks the command's own permission (from plugin.yml) and tells the sender when it is missing.
    public boolean testPermission(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String node : permission.split(";")) {
            if (target.hasPermission(node)) return true;
        }
        String message = permissionMessage != null ? permissionMessage.replace("<permission>", permission)
                : ChatColor.RED + "I'm sorry, but you do not have permission to perform this command. "
                + "Please contact the server administrators if you believe that this is in error.";
        // Bukkit sends a custom message line by line, split at newlines; this stub sends it as one
        // message.
        if (!message.isEmpty()) target.sendMessage(message);
        return false;
    }

    @Override
    public String toString() { return getClass().getName() + "(" + name + ")"; }
}
