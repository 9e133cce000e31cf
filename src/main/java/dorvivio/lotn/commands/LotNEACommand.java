/*
 * Handles an operator testing command that edits the calling player's saved progression profile,
 * plus two permission-gated subcommands that break or heal a player's leg. onCommand sends the leg
 * subcommands to handleLegCommand before any operator check, so those depend only on their own
 * permissions and also work from the console. Every other subcommand needs an operator who is a
 * player; each one loads that player's profile, changes it, saves it and, where levels or perks
 * change, resyncs the experience bar. Tab completion offers the same subcommand names and applies
 * the same permission checks to the leg entries.
 */
package dorvivio.lotn.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dorvivio.lotn.LotN;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.enchants.CustomEnchantType;
import dorvivio.lotn.gui.MenuManager;
import dorvivio.lotn.leveling.LevelingService;
import dorvivio.lotn.perks.PerkDefinition;
import dorvivio.lotn.skills.SkillDefinition;
import dorvivio.lotn.survival.BrokenLegService;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Holds the services shared by every subcommand; it keeps no state of its own between calls.
 */
public final class LotNEACommand implements CommandExecutor, TabCompleter {
    private final LotN plugin;
    private final ProfileManager profiles;
    private final LevelingService leveling;
    private final MenuManager menus;

    public LotNEACommand(LotN plugin, ProfileManager profiles, LevelingService leveling, MenuManager menus) {
        this.plugin = plugin;
        this.profiles = profiles;
        this.leveling = leveling;
        this.menus = menus;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before the operator and player checks, so a non-operator or the console with the
        // right permission can still break or heal legs.
        if (args.length > 0 && (args[0].equalsIgnoreCase("breakleg") || args[0].equalsIgnoreCase("healleg"))) {
            return handleLegCommand(sender, args);
        }

        if (!sender.isOp()) {
            sender.sendMessage(ChatColor.RED + "This command is restricted to server operators only.");
            return true;
        }
        // The remaining subcommands act on the sender's own profile, so a Player is required.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            return true;
        }
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            showHelp(sender);
            return true;
        }
        // Lowercasing with Locale.ROOT keeps the matching independent of the server's default
        // locale, so "MAXPOINTS" matches even under a Turkish locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "maxpoints" -> {
                PlayerProfile profile = profiles.get(player);
                // Adds to the existing balance rather than setting it, so running it twice gives
                // 2000 more points.
                profile.addAvailablePerkPoints(1000);
                profiles.save(profile);
                sender.sendMessage(ChatColor.GREEN + "[LotN-EA] Gave you 1000 perk points.");
            }

            case "maxupgrades" -> {
                PlayerProfile profile = profiles.get(player);
                profile.addUpgradePoints(1000);
                profiles.save(profile);
                sender.sendMessage(ChatColor.GREEN + "[LotN-EA] Gave you 1000 upgrade points.");
            }

            case "unlockall" -> {
                PlayerProfile profile = profiles.get(player);
                // Unlike unlockallforce, this keeps skill-level and prerequisite requirements, so
                // the count may be lower than the number of configured ranks.
                int unlocked = unlockAvailablePerks(profile);
                profiles.save(profile);
                leveling.syncExperienceBar(player);
                sender.sendMessage(ChatColor.GREEN + "[LotN-EA] Added " + unlocked + " currently eligible configured perk ranks.");
            }

            case "unlockallforce" -> {
                PlayerProfile profile = profiles.get(player);
                int unlocked = 0;
                for (PerkDefinition perk : plugin.getPerkRegistry().all()) {
                    int current = profile.getPerkRank(perk.id());
                    // Only raises ranks. For a perk at rank 1 with maxRank 3, this adds 2 to the
                    // count; a perk already at or above its maximum is left unchanged.
                    if (current < perk.maxRank()) {
                        unlocked += perk.maxRank() - current;
                        profile.setPerkRank(perk.id(), perk.maxRank());
                    }
                }
                profiles.save(profile);
                leveling.syncExperienceBar(player);
                sender.sendMessage(ChatColor.GREEN + "[LotN-EA] Force-added " + unlocked + " configured perk ranks, ignoring requirements.");
            }

            case "resetnodes" -> {
                PlayerProfile profile = profiles.get(player);
                // Both collections are cleared in place on the profile, so the save below stores
                // the emptied state.
                profile.getUnlockedNodes().clear();
                profile.getPerkRanks().clear();
                profiles.save(profile);
                sender.sendMessage(ChatColor.YELLOW + "[LotN-EA] Cleared all current perks and legacy nodes.");
            }

            case "maxlevel" -> {
                PlayerProfile profile = profiles.get(player);
                // Only enabled skills are raised. Experience is set to 0 so each skill sits at the
                // start of its maximum level.
                for (SkillDefinition skill : plugin.getSkillRegistry().enabled()) {
                    profile.setSkillLevel(skill.id(), skill.maxLevel());
                    profile.setSkillExperience(skill.id(), 0D);
                }
                profiles.save(profile);
                leveling.syncExperienceBar(player);
                sender.sendMessage(ChatColor.GREEN + "[LotN-EA] Set all enabled skills to their configured maximum.");
            }

            case "unlockallenchants" -> {
                PlayerProfile profile = profiles.get(player);
                // Adds every enum constant, whether or not the profile already held it.
                for (CustomEnchantType type : CustomEnchantType.values()) {
                    profile.getUnlockedEnchants().add(type);
                }
                profiles.save(profile);
                sender.sendMessage(ChatColor.GREEN + "[LotN-EA] Unlocked all enchants.");
            }

            // Opens the menu without loading or saving the profile.
            case "menu" -> menus.openSkillCategories(player);

            case "resetall" -> {
                PlayerProfile profile = profiles.get(player);
                profile.resetProgressionForTesting();
                profiles.save(profile);
                leveling.syncExperienceBar(player);
                // Health is resynced as well as the experience bar, because the reset also covers
                // attributes.
                plugin.getVitalityService().syncHealth(player);
                sender.sendMessage(ChatColor.YELLOW + "[LotN-EA] Reset levels, skill XP, attributes, perks, enchants and progression points. Quest and collection data was preserved.");
            }

            // An unknown subcommand falls back to the help text. The method still returns true, so
            // Bukkit does not print the command's usage string.
            default -> showHelp(sender);
        }
        return true;
    }

    private void showHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "=== LotN Early Access (OP only) ===");
        sender.sendMessage(ChatColor.YELLOW + "/lotnea maxpoints" + ChatColor.GRAY + " - Give 1000 perk points");
        sender.sendMessage(ChatColor.YELLOW + "/lotnea maxupgrades" + ChatColor.GRAY + " - Give 1000 upgrade points");
        sender.sendMessage(ChatColor.YELLOW + "/lotnea unlockall" + ChatColor.GRAY + " - Unlock eligible configured perk ranks");
        sender.sendMessage(ChatColor.YELLOW + "/lotnea unlockallforce" + ChatColor.GRAY + " - Force all configured perks to maximum rank");
        sender.sendMessage(ChatColor.YELLOW + "/lotnea resetnodes" + ChatColor.GRAY + " - Clear configured perks and legacy nodes");
        sender.sendMessage(ChatColor.YELLOW + "/lotnea maxlevel" + ChatColor.GRAY + " - Max all enabled skill levels");
        sender.sendMessage(ChatColor.YELLOW + "/lotnea unlockallenchants" + ChatColor.GRAY + " - Unlock all custom enchants");
        sender.sendMessage(ChatColor.YELLOW + "/lotnea menu" + ChatColor.GRAY + " - Open skill tree menu");
        sender.sendMessage(ChatColor.YELLOW + "/lotnea resetall" + ChatColor.GRAY + " - Reset progression without deleting quests/collections");
        // The leg entries are listed only for holders of the same permissions that
        // handleLegCommand checks.
        if (sender.hasPermission("lotn.admin.breakleg")) {
            sender.sendMessage(ChatColor.YELLOW + "/lotnea breakleg [player]" + ChatColor.GRAY + " - Break a player's leg");
        }
        if (sender.hasPermission("lotn.admin.healleg")) {
            sender.sendMessage(ChatColor.YELLOW + "/lotnea healleg [player]" + ChatColor.GRAY + " - Heal a player's broken leg");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Starts as a mutable ArrayList because List.of is immutable and the leg entries may
            // be appended below.
            ArrayList<String> values = new ArrayList<>(List.of("maxpoints", "maxupgrades", "unlockall", "unlockallforce", "resetnodes", "maxlevel", "unlockallenchants", "menu", "resetall"));
            if (sender.hasPermission("lotn.admin.breakleg")) {
                values.add("breakleg");
            }
            if (sender.hasPermission("lotn.admin.healleg")) {
                values.add("healleg");
            }
            // Every entry is lowercase, so lowercasing the typed prefix makes matching
            // case-insensitive. For example, "Un" yields unlockall, unlockallforce and
            // unlockallenchants.
            return values.stream().filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        // Player names are suggested only as the second argument of a leg subcommand, and only to
        // a sender with the matching permission.
        if (args.length == 2 && (args[0].equalsIgnoreCase("breakleg") || args[0].equalsIgnoreCase("healleg"))) {
            String permission = args[0].equalsIgnoreCase("breakleg") ? "lotn.admin.breakleg" : "lotn.admin.healleg";
            if (!sender.hasPermission(permission)) {
                return List.of();
            }
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        return List.of();
    }

    private boolean handleLegCommand(CommandSender sender, String[] args) {
        // Only breakleg and healleg are routed here, so anything that is not breakleg is treated
        // as healleg.
        boolean breaking = args[0].equalsIgnoreCase("breakleg");
        String permission = breaking ? "lotn.admin.breakleg" : "lotn.admin.healleg";
        if (!sender.hasPermission(permission)) {
            // Each message is read from the survival config under messages.admin, with a built-in
            // default used when the key is absent.
            sender.sendMessage(color(plugin.getLotNConfigManager().survival().getString("messages.admin.no-permission", "&cYou do not have permission.")));
            return true;
        }

        Player target;
        if (args.length >= 2) {
            // Looks up an online player by full name rather than by prefix; an offline or unknown
            // name gives null.
            target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                sender.sendMessage(color(plugin.getLotNConfigManager().survival().getString("messages.admin.player-not-found", "&cPlayer not found.")));
                return true;
            }
        } else if (sender instanceof Player player) {
            target = player;
        } else {
            sender.sendMessage(color(plugin.getLotNConfigManager().survival().getString(
                    "messages.admin.console-player-required",
                    "&cConsole must provide an online player: /lotnea {command} <player>"
            ).replace("{command}", args[0].toLowerCase(Locale.ROOT))));
            return true;
        }

        if (breaking) {
            // A false result from breakLeg is reported with the already-broken message and
            // produces no success message.
            if (!plugin.getBrokenLegService().breakLeg(target, "administration")) {
                sender.sendMessage(color(plugin.getLotNConfigManager().survival().getString("messages.admin.already-broken", "&e{player} already has a broken leg.").replace("{player}", target.getName())));
                return true;
            }
            sender.sendMessage(color(plugin.getLotNConfigManager().survival().getString("messages.admin.broken", "&aBroke {player}'s leg.").replace("{player}", target.getName())));
        } else {
            // Healing passes the ADMIN reason; a false result is reported with the not-broken
            // message.
            if (!plugin.getBrokenLegService().healLeg(target, BrokenLegService.HealingReason.ADMIN)) {
                sender.sendMessage(color(plugin.getLotNConfigManager().survival().getString("messages.admin.not-broken", "&e{player} does not have a broken leg.").replace("{player}", target.getName())));
                return true;
            }
            sender.sendMessage(color(plugin.getLotNConfigManager().survival().getString("messages.admin.healed", "&aHealed {player}'s broken leg.").replace("{player}", target.getName())));
        }
        return true;
    }

    private String color(String raw) {
        // A null string becomes empty, and '&' codes such as "&c" are turned into chat colours.
        return ChatColor.translateAlternateColorCodes('&', raw == null ? "" : raw);
    }

    /**
     * Grants every rank the profile currently qualifies for and returns how many were added. The
     * outer loop repeats whole passes until one makes no change, because a perk checked early may
     * qualify only after its prerequisite is raised later in the same pass. For example, if A
     * needs B at rank 1 and A comes first, pass one raises B, pass two raises A and pass three
     * changes nothing. The loop ends because ranks only increase and are capped by maxRank.
     */
    private int unlockAvailablePerks(PlayerProfile profile) {
        int total = 0;
        boolean changed;
        do {
            changed = false;
            for (PerkDefinition perk : plugin.getPerkRegistry().all()) {
                int current = profile.getPerkRank(perk.id());
                // Raises one rank at a time and stops at the first rank that has no definition or
                // whose required skill level is above the player's current level.
                while (current < perk.maxRank()) {
                    PerkDefinition.Rank next = perk.rank(current + 1);
                    if (next == null || profile.getSkillLevel(perk.skillId()) < next.requiredSkillLevel()) {
                        break;
                    }
                    // The prerequisite check uses the perk-wide prerequisite rank, so it blocks
                    // every step of this perk alike until that prerequisite is met.
                    if (perk.prerequisiteId() != null && profile.getPerkRank(perk.prerequisiteId()) < perk.prerequisiteRank()) {
                        break;
                    }
                    current += 1;
                    profile.setPerkRank(perk.id(), current);
                    total += 1;
                    changed = true;
                }
            }
        } while (changed);
        return total;
    }
}
