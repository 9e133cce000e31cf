/*
 * Handles the /lotn command and its alias labels, and offers tab completion for them. Each call
 * picks a subcommand that opens a menu, sells fish or runs an admin action. The subcommand is the
 * first argument, or the label when no argument is given. Checks run in a fixed order: the
 * lotn.use permission, then the character-admin branch, then the character-setup gate, and only
 * then the subcommand switch. Actions that change progress load a PlayerProfile from the
 * ProfileManager, change it, and save it straight away.
 */
package dorvivio.lotn.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import dorvivio.lotn.LotN;
import dorvivio.lotn.character.CharacterNamePolicy;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.enchants.CustomEnchantService;
import dorvivio.lotn.enchants.CustomEnchantType;
import dorvivio.lotn.fishing.FishingService;
import dorvivio.lotn.gui.MenuManager;
import dorvivio.lotn.gui.RPGMenuManager;
import dorvivio.lotn.leveling.LevelingService;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class LotNCommand implements CommandExecutor, TabCompleter {
    private final LotN plugin;
    private final ProfileManager profiles;
    private final LevelingService leveling;
    private final MenuManager menus;
    private final CustomEnchantService customEnchants;
    private final FishingService fishing;
    private final RPGMenuManager rpgMenus;

    public LotNCommand(LotN plugin, ProfileManager profiles, LevelingService leveling, MenuManager menus,
                       CustomEnchantService customEnchants, FishingService fishing, RPGMenuManager rpgMenus) {
        this.plugin = plugin;
        this.profiles = profiles;
        this.leveling = leveling;
        this.menus = menus;
        this.customEnchants = customEnchants;
        this.fishing = fishing;
        this.rpgMenus = rpgMenus;
    }

    @Override
    public boolean onCommand(CommandSender sender,
                             Command command,
                             String label,
                             String[] args) {
        // Every path needs lotn.use, admin ones included. Admin subcommands also check lotn.admin
        // or lotn.admin.character.
        if (!sender.hasPermission("lotn.use")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission.");
            return true;
        }

        // With no arguments the label picks the action, so "/skills" resolves to "skills" and a
        // bare "/lotn" resolves to "lotn", which opens the main menu. "/lotn skills" reads args[0]
        // instead, lower-cased with the ROOT locale so matching does not depend on the server's
        // locale.
        String subcommand = args.length > 0
                ? args[0].toLowerCase(Locale.ROOT)
                : label.toLowerCase(Locale.ROOT);

        // The character-admin branch runs before the setup gate, so an admin who has no character
        // can still administer others. It needs an operation argument, so "/character" or "/lotn
        // character" with nothing after it falls through to the stats menu.
        if (subcommand.equals("character") && args.length >= 2) return handleCharacterAdmin(sender, args);

        // Setup precedes all player progression: the player must choose a name first.
        if (sender instanceof Player player && !plugin.getCharacterManager().hasCharacter(player)) {
            // Console senders are not Player instances and skip this gate, so admin subcommands
            // work from the console. A player without a character is sent to setup, and every
            // subcommand is refused until then, including reload and givexp.
            player.sendMessage(ChatColor.YELLOW + "Choose your LOTN character name before beginning.");
            plugin.getCharacterManager().openSetup(player);
            return true;
        }

        // Unknown subcommands, including "help", reach the default branch and print the help text.
        switch (subcommand) {
            case "lotn", "legends", "legendsofthenorth", "menu" -> {
                return playerOnly(sender, player -> menus.openMain(player));
            }
            case "stats", "character" -> {
                return playerOnly(sender, player -> menus.openStats(player));
            }
            case "skills" -> {
                return playerOnly(sender, player -> menus.openSkillCategories(player));
            }
            case "perks" -> {
                // "perks" opens the same skill-category menu as "skills".
                return playerOnly(sender, player -> menus.openSkillCategories(player));
            }
            case "attributes" -> {
                return playerOnly(sender, rpgMenus::openAttributes);
            }
            case "journal" -> {
                return playerOnly(sender, rpgMenus::openJournal);
            }
            case "quests" -> {
                // Calls the two-argument journal overload with "available", while "journal" uses
                // the one-argument form.
                return playerOnly(sender, player -> rpgMenus.openJournal(player, "available"));
            }
            case "contracts" -> {
                return playerOnly(sender, rpgMenus::openContracts);
            }
            case "codex" -> {
                return playerOnly(sender, rpgMenus::openCodex);
            }
            case "fishdex" -> {
                return playerOnly(sender, rpgMenus::openFishdex);
            }
            case "factions", "reputation" -> {
                return playerOnly(sender, rpgMenus::openFactions);
            }
            case "enchants" -> {
                return playerOnly(sender, player -> menus.openEnchants(player));
            }
            case "alchemy" -> {
                return playerOnly(sender, player -> plugin.getAlchemyManager().open(player));
            }
            case "fish" -> {
                return playerOnly(sender, player -> menus.openFishShop(player));
            }
            case "travel", "fasttravel" -> {
                return playerOnly(sender, player -> menus.openFastTravel(player));
            }
            case "sellfish", "sellall" -> {
                return playerOnly(sender, player -> {
                    // The profile is written only when the sale earned more than zero. Selling
                    // with no fish leaves the stored running total untouched.
                    double earned = fishing.sellAllFish(player);
                    if (earned > 0) {
                        PlayerProfile profile = profiles.get(player);
                        profile.addFishSoldValue(earned);
                        profiles.save(profile);
                    }
                });
            }
            case "reload" -> {
                // Admin subcommands need lotn.admin on top of the lotn.use check above.
                if (!sender.hasPermission("lotn.admin")) {
                    sender.sendMessage(ChatColor.RED + "You do not have permission.");
                    return true;
                }
                plugin.reloadPlugin();
                sender.sendMessage(ChatColor.GREEN + "LotN configuration reloaded.");
                return true;
            }
            case "givexp" -> {
                if (!sender.hasPermission("lotn.admin")) {
                    sender.sendMessage(ChatColor.RED + "You do not have permission.");
                    return true;
                }
                if (args.length < 3) {
                    sender.sendMessage(ChatColor.RED + "Usage: /lotn givexp <player> <amount>");
                    return true;
                }
                // getPlayerExact matches only an online player whose name is exactly this
                // argument, so offline or partial names give "Player not found".
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    sender.sendMessage(ChatColor.RED + "Player not found.");
                    return true;
                }
                // The helper returns NaN for anything that is not a positive finite number, and
                // isFinite turns that into the error. For example "2.5" gives 2.5, while "0", "-1"
                // and "abc" give NaN.
                double amount = parsePositiveDouble(args[2]);
                if (!Double.isFinite(amount)) {
                    sender.sendMessage(ChatColor.RED + "Amount must be a finite number greater than zero.");
                    return true;
                }
                leveling.awardDirectExperience(target, amount, "admin command");
                // The rounding only affects the message, and the full amount is awarded. For
                // example 2.5 is awarded as 2.5 but reported as 3.
                sender.sendMessage(ChatColor.GREEN + "Gave " + Math.round(amount)
                        + " LotN progress to " + target.getName() + ".");
                return true;
            }
            case "givepoints" -> {
                if (!sender.hasPermission("lotn.admin")) {
                    sender.sendMessage(ChatColor.RED + "You do not have permission.");
                    return true;
                }
                if (args.length < 3) {
                    sender.sendMessage(ChatColor.RED + "Usage: /lotn givepoints <player> <amount>");
                    return true;
                }
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    sender.sendMessage(ChatColor.RED + "Player not found.");
                    return true;
                }
                // The helper returns -1 for bad input, so "0", "-3", "1.5" and values too large
                // for an int all fail the check below.
                int amount = parsePositiveInteger(args[2]);
                if (amount < 1) {
                    sender.sendMessage(ChatColor.RED + "Amount must be a whole number greater than zero.");
                    return true;
                }
                // The profile is saved straight after the change, so the new points are written
                // before the confirmation goes out.
                PlayerProfile profile = profiles.get(target);
                profile.addSkillPoints(amount);
                profiles.save(profile);
                sender.sendMessage(ChatColor.GREEN + "Gave " + amount + " perk points to " + target.getName() + ".");
                return true;
            }
            case "unlockenchant" -> {
                if (!sender.hasPermission("lotn.admin")) {
                    sender.sendMessage(ChatColor.RED + "You do not have permission.");
                    return true;
                }
                if (args.length < 3) {
                    sender.sendMessage(ChatColor.RED + "Usage: /lotn unlockenchant <player> <enchant>");
                    return true;
                }
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    sender.sendMessage(ChatColor.RED + "Player not found.");
                    return true;
                }
                // fromId yields an Optional, and orElse(null) reduces it to a plain null check.
                CustomEnchantType type = CustomEnchantType.fromId(args[2]).orElse(null);
                if (type == null) {
                    sender.sendMessage(ChatColor.RED + "Unknown enchant.");
                    return true;
                }
                customEnchants.unlock(target, type);
                return true;
            }
            default -> {
                showHelp(sender);
                return true;
            }
        }
    }

    /**
     * Lists alias labels rather than every subcommand. Admin lines appear only when the sender has
     * lotn.admin.
     */
    private void showHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "=== Legends of the North ===");
        sender.sendMessage(ChatColor.YELLOW + "/lotn" + ChatColor.GRAY + " - Open the RPG menu");
        sender.sendMessage(ChatColor.YELLOW + "/character, /skills, /journal" + ChatColor.GRAY + " - Character progression");
        sender.sendMessage(ChatColor.YELLOW + "/quests, /contracts" + ChatColor.GRAY + " - Find adventures");
        sender.sendMessage(ChatColor.YELLOW + "/codex, /fishdex, /factions" + ChatColor.GRAY + " - Collections and reputation");
        sender.sendMessage(ChatColor.YELLOW + "/alchemy" + ChatColor.GRAY + " - Study ingredients and brew mixtures");
        if (sender.hasPermission("lotn.admin")) {
            sender.sendMessage(ChatColor.YELLOW + "/lotn reload" + ChatColor.GRAY + " - Reload config");
            sender.sendMessage(ChatColor.YELLOW + "/lotn character <setname|reset|info|complete>" + ChatColor.GRAY + " - Character administration");
        }
    }

    /**
     * Arguments are laid out as args[1] = operation, args[2] = player, and args[3] onward = the
     * new name. Reading args[1] before any length check works because onCommand calls this only
     * when there are at least two arguments.
     */
    private boolean handleCharacterAdmin(CommandSender sender, String[] args) {
        if (!sender.hasPermission("lotn.admin.character")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to administer characters.");
            return true;
        }
        String operation = args[1].toLowerCase(Locale.ROOT);
        if (args.length < 3) {
            sender.sendMessage(ChatColor.RED + "Usage: /lotn character <setname|reset|info|complete> <player> [name]");
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[2]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player must be online.");
            return true;
        }
        // The profile is fetched once for all operations, but only "info" reads it.
        PlayerProfile profile = profiles.get(target);
        switch (operation) {
            case "setname" -> {
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + "Usage: /lotn character setname <player> <name>");
                    return true;
                }
                // Everything after the player name is joined with single spaces, so names can hold
                // spaces. For example "setname Player Red Wolf" requests "Red Wolf".
                String requested = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
                CharacterNamePolicy.Validation result =
                        plugin.getCharacterManager().setName(target, requested, true);
                if (!result.valid()) {
                    sender.sendMessage(ChatColor.RED + result.message());
                } else {
                    // Reports the normalized name that the policy returned, which may differ from
                    // what was typed.
                    sender.sendMessage(ChatColor.GREEN + "Character renamed to " + result.normalizedName() + ".");
                }
            }
            case "reset" -> {
                plugin.getCharacterManager().reset(target);
                sender.sendMessage(ChatColor.YELLOW + "Character creation reset for " + target.getName()
                        + "; progression was preserved.");
            }
            case "info" -> {
                sender.sendMessage(ChatColor.GOLD + "Character identity for " + target.getName() + ":");
                sender.sendMessage(ChatColor.GRAY + "Minecraft username: " + ChatColor.WHITE
                        + profile.getMinecraftUsername());
                sender.sendMessage(ChatColor.GRAY + "LOTN character: " + ChatColor.WHITE
                        + (profile.getCharacterName().isBlank() ? "Not chosen" : profile.getCharacterName()));
                sender.sendMessage(ChatColor.GRAY + "Creation complete: " + ChatColor.WHITE
                        + profile.isCharacterCreated());
                sender.sendMessage(ChatColor.GRAY + "Level: " + ChatColor.WHITE + profile.getLevel());
            }
            case "complete" -> {
                CharacterNamePolicy.Validation result = plugin.getCharacterManager().complete(target);
                if (!result.valid()) {
                    sender.sendMessage(ChatColor.RED + result.message());
                } else {
                    sender.sendMessage(ChatColor.GREEN + "Character creation completed for " + target.getName() + ".");
                }
            }
            default -> sender.sendMessage(ChatColor.RED + "Unknown character operation.");
        }
        // Always returns true, even for unknown operations, so Bukkit never prints the command's
        // usage string.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender,
                                      Command command,
                                      String alias,
                                      String[] args) {
        // For the first argument, offers the player subcommands, plus the admin ones when the
        // sender has lotn.admin. Working labels such as "lotn", "legends" and "fasttravel" are not
        // offered.
        if (args.length == 1) {
            List<String> base = new ArrayList<>(List.of("menu", "stats", "character", "attributes", "skills",
                    "perks", "journal", "quests", "contracts", "codex", "fishdex", "factions", "enchants",
                    "alchemy", "fish", "sellfish", "sellall", "travel"));
            if (sender.hasPermission("lotn.admin")) base.addAll(List.of("reload", "givexp", "givepoints", "unlockenchant"));
            return filter(base, args[0]);
        }
        // For the second argument of givexp, givepoints and unlockenchant, offers the names of
        // online players, matching the getPlayerExact lookup in onCommand.
        if (args.length == 2
                && sender.hasPermission("lotn.admin")
                && List.of("givexp", "givepoints", "unlockenchant").contains(args[0].toLowerCase(Locale.ROOT))) {
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        }
        // The character-admin suggestions need lotn.admin.character, the same permission
        // handleCharacterAdmin checks.
        if (args.length == 2 && args[0].equalsIgnoreCase("character") && sender.hasPermission("lotn.admin.character")) {
            return filter(List.of("setname", "reset", "info", "complete"), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("character") && sender.hasPermission("lotn.admin.character")) {
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[2]);
        }
        // For the third argument of unlockenchant, offers every enchant id, the form that fromId
        // parses.
        if (args.length == 3
                && sender.hasPermission("lotn.admin")
                && args[0].equalsIgnoreCase("unlockenchant")) {
            return filter(Arrays.stream(CustomEnchantType.values())
                    .map(CustomEnchantType::getId)
                    .toList(), args[2]);
        }
        // Returns an empty list rather than null, because Bukkit falls back to suggesting online
        // player names when a completer returns null.
        return List.of();
    }

    /**
     * Always returns true, so a non-player gets the red message instead of Bukkit's usage text.
     */
    private boolean playerOnly(CommandSender sender, PlayerAction action) {
        if (sender instanceof Player player) {
            action.run(player);
            return true;
        }
        sender.sendMessage(ChatColor.RED + "Only players can use that command.");
        return true;
    }

    /**
     * Lets each switch case pass a lambda or method reference that runs only after the sender is
     * known to be a Player.
     */
    @FunctionalInterface
    private interface PlayerAction {
        void run(Player player);
    }

    /**
     * Uses NaN as the failure value. isFinite also rejects "NaN" and "Infinity", which
     * Double.parseDouble accepts without throwing.
     */
    private double parsePositiveDouble(String raw) {
        try {
            double value = Double.parseDouble(raw);
            return Double.isFinite(value) && value > 0 ? value : Double.NaN;
        } catch (NumberFormatException exception) {
            return Double.NaN;
        }
    }

    /**
     * Uses -1 as the failure value for zero, negative and unparseable input. Text beyond the int
     * range throws NumberFormatException and lands here too.
     */
    private int parsePositiveInteger(String raw) {
        try {
            int value = Integer.parseInt(raw);
            return value > 0 ? value : -1;
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    /**
     * Matches prefixes without regard to case, with both sides lower-cased. For example "Fi" keeps
     * "fishdex" and "fish", and an empty prefix keeps every value.
     */
    private List<String> filter(List<String> values, String prefix) {
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT)))
                .toList();
    }
}
