/*
 * Routes the first argument, lowercased, to one of three admin actions: a status line built from
 * the hologram service's counts, clearing a target player's fast-travel points, or removing
 * enchantments from the target's main-hand item. The two player actions share target, which
 * resolves the second argument to an online player and reports any failure itself, so the caller
 * only has to return. Tab completion applies the same permission gate, then offers subcommands for
 * the first argument and online player names for the second.
 */
package dorvivio.lotn.commands;

import java.util.List;
import java.util.Locale;

import dorvivio.lotn.LotN;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Handles /lotna: admin operations the services offer and nothing else calls. Every path needs
 * lotn.admin and returns true, so Bukkit never prints its own usage text.
 */
public final class LotNAdminCommand implements CommandExecutor, TabCompleter {
    /**
     * Only tab completion reads this list; the switch in onCommand matches its own literals, so a
     * new subcommand must be added in both places.
     */
    private static final List<String> SUBCOMMANDS = List.of("status", "cleartravel", "stripenchants");
    private final LotN plugin;

    public LotNAdminCommand(LotN plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("lotn.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission.");
            return true;
        }
        // With no arguments the subcommand is the empty string, which matches no case and falls
        // through to the help text; lowercasing lets "STATUS" work like "status".
        String subcommand = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        switch (subcommand) {
            case "status" -> sender.sendMessage(ChatColor.GREEN + "LotN: Holograms registered: "
                    + plugin.getHologramService().registeredHologramCount()
                    + ", centralized tasks: " + plugin.getHologramService().centralizedTaskCount() + ".");
            case "cleartravel" -> {
                Player target = target(sender, args, "Usage: /lotna cleartravel <player>");
                // Usage or "Player not found." has already been sent by target, so returning true
                // here only keeps Bukkit from printing its own usage text.
                if (target == null) return true;
                plugin.getFastTravelService().clearAll(target);
                sender.sendMessage(ChatColor.GREEN + "LotN: Cleared the fast-travel points of " + target.getName() + ".");
            }
            case "stripenchants" -> {
                Player target = target(sender, args, "Usage: /lotna stripenchants <player>");
                if (target == null) return true;
                // This removes every enchantment on the held item, vanilla ones included. The
                // stack is set back so the change reaches the slot, and the lore is rebuilt as
                // /lotn reload does, so its Effects lines go too.
                ItemStack item = target.getInventory().getItemInMainHand();
                plugin.getCustomEnchantService().stripCustomEnchants(item);
                target.getInventory().setItemInMainHand(item);
                plugin.getSkillLoreService().syncInventory(target);
                sender.sendMessage(ChatColor.GREEN + "LotN: Stripped the enchantments from " + target.getName() + "'s held item.");
            }
            // Any unrecognised word, including the empty subcommand, lands here.
            default -> showHelp(sender);
        }
        return true;
    }

    /**
     * Sends the usage or "Player not found." and returns null when the second argument names no
     * online player.
     */
    private Player target(CommandSender sender, String[] args, String usage) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + usage);
            return null;
        }
        // getPlayerExact needs the full name, not a prefix, so "Ste" will not find "Steve" even
        // though tab completion suggests names by prefix.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) sender.sendMessage(ChatColor.RED + "Player not found.");
        return target;
    }

    private void showHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "=== LotN Admin ===");
        sender.sendMessage(ChatColor.YELLOW + "/lotna status" + ChatColor.GRAY + " - Hologram and task counts");
        sender.sendMessage(ChatColor.YELLOW + "/lotna cleartravel <player>" + ChatColor.GRAY + " - Clear fast-travel points");
        sender.sendMessage(ChatColor.YELLOW + "/lotna stripenchants <player>" + ChatColor.GRAY + " - Strip all enchantments from the held item");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Without the permission nothing is suggested, so the subcommands and player names stay
        // hidden from anyone the command would refuse.
        if (!sender.hasPermission("lotn.admin")) return List.of();
        if (args.length == 1) return filter(SUBCOMMANDS, args[0]);
        // Player names are offered only after the two subcommands that take a target, matched
        // case-insensitively as onCommand does; "status" gets no second suggestions.
        if (args.length == 2 && List.of("cleartravel", "stripenchants").contains(args[0].toLowerCase(Locale.ROOT))) {
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        }
        return List.of();
    }

    private List<String> filter(List<String> values, String prefix) {
        // Case-insensitive prefix match: "CL" keeps "cleartravel", and an empty prefix, right
        // after a space, keeps every value.
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT)))
                .toList();
    }
}
