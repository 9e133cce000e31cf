/*
 * Builds the plugin's chest-style menus (main hub, character stats, skill categories, skill lists,
 * perk trees, enchant pages, the fishing shop and fast travel) and turns clicks in them into
 * actions. Every open method builds its inventory through create, which tags it with a
 * LotNMenuHolder carrying a MenuType. onInventoryClick reads that type back and passes the click
 * to the matching handle method, so each menu's layout and its handler must agree on slot numbers.
 * Per-player choices (enchant page, selected skill, selected category, spawnpoint index) live in
 * UUID-keyed maps that open methods write and later clicks read. Most handlers end by reopening a
 * menu, so the values shown are rebuilt from the profile.
 */
package dorvivio.lotn.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import dorvivio.lotn.LotN;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.enchants.CustomEnchantService;
import dorvivio.lotn.enchants.CustomEnchantType;
import dorvivio.lotn.fishing.CaughtFish;
import dorvivio.lotn.fishing.FishingService;
import dorvivio.lotn.items.SkillLoreService;
import dorvivio.lotn.leveling.LevelingService;
import dorvivio.lotn.perks.PerkDefinition;
import dorvivio.lotn.perks.PerkManager;
import dorvivio.lotn.skills.SkillDefinition;
import dorvivio.lotn.skills.SkillNodeType;
import dorvivio.lotn.skills.SkillType;
import dorvivio.lotn.survival.FastTravelService;
import dorvivio.lotn.vitals.VitalityService;
import dorvivio.lotn.weight.ItemWeightService;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Handles both click and drag events as a Bukkit listener, so it must be registered with the
 * plugin manager for the menus to react. The open methods build and show inventories without that
 * registration, but clicks and drags in them would then not be cancelled or handled.
 */
public final class MenuManager implements Listener {
    private final LotN plugin;
    private final ProfileManager profiles;
    private final LevelingService leveling;
    private final VitalityService vitality;
    private final CustomEnchantService customEnchants;
    private final SkillLoreService skillLore;
    private final FishingService fishing;
    /**
     * Holds the page each player last opened in the enchant menu. handleEnchantsClick combines it
     * with the clicked slot to work out which enchant was chosen, and it falls back to page 0 when
     * there is no entry.
     */
    private final Map<UUID, Integer> enchantPage = new HashMap<>();
    /**
     * Holds the skill whose perk tree each player last opened. handleSkillTreeClick resolves perk
     * slots against this skill and does nothing when no entry exists.
     */
    private final Map<UUID, SkillType> selectedSkill = new HashMap<>();
    /**
     * Holds the category each player last browsed. The skill-list handler needs it to map slot
     * positions back to skills, and the perk tree's Back button uses it to return to that list
     * instead of the category overview.
     */
    private final Map<UUID, SkillCategory> selectedCategory = new HashMap<>();
    /**
     * Optional service that is injected after construction. While it is null, the main menu shows
     * zero spawnpoints and every fast-travel open and click method returns without doing anything.
     */
    private FastTravelService fastTravel;
    /**
     * Optional menu manager for the journal, codex, fishdex, factions and attribute screens. While
     * it is null, main-menu slots 10, 12, 14 and 16 and stats slot 25 still show their buttons,
     * but clicks on them do nothing.
     */
    private RPGMenuManager rpgMenus;

    /**
     * The setters exist because these two services are wired after this object is built. Callers
     * may leave either unset, and every use of them here checks for null first.
     */
    public void setFastTravelService(FastTravelService ft) { this.fastTravel = ft; }
    public void setRpgMenus(RPGMenuManager rpgMenus) { this.rpgMenus = rpgMenus; }

    /**
     * Main-menu slot numbers shared by openMain, which places the buttons, and handleMainClick,
     * which reacts to them. Changing one side without the other leaves a button dead or misrouted.
     */
    private static final int MAIN_ALCHEMY_SLOT = 29;
    private static final int MAIN_FAST_TRAVEL_SLOT = 31;
    private static final int MAIN_ADVENTURE_SLOT = 33;
    /**
     * The array position is the spawnpoint index passed to the fast-travel service: slot 20 is
     * index 0, 22 is index 1 and 24 is index 2. Its length of three matches the "/3" shown in the
     * lore.
     */
    private static final int[] FAST_TRAVEL_SLOTS = {20, 22, 24};
    /**
     * Slot 49 is the centre of the bottom row in a 54-slot menu. It serves stats, skill, fish-shop
     * and fast-travel menus. The 45-slot main menu has no back button.
     */
    private static final int BACK_SLOT = 49;
    /**
     * The enchant menu uses its own navigation row at slots 39–41, with Back in the middle at 40.
     * That is why its handler checks ENCHANTS_BACK_SLOT rather than BACK_SLOT.
     */
    private static final int ENCHANTS_PREV_SLOT = 39;
    private static final int ENCHANTS_NEXT_SLOT = 41;
    private static final int ENCHANTS_BACK_SLOT = 40;

    /**
     * Stores the services that every menu needs. fastTravel and rpgMenus are not part of the
     * constructor and stay null until their setters are called.
     */
    public MenuManager(
        LotN plugin,
        ProfileManager profiles,
        LevelingService leveling,
        VitalityService vitality,
        CustomEnchantService customEnchants,
        SkillLoreService skillLore,
        FishingService fishing
    ) {
        this.plugin = plugin;
        this.profiles = profiles;
        this.leveling = leveling;
        this.vitality = vitality;
        this.customEnchants = customEnchants;
        this.skillLore = skillLore;
        this.fishing = fishing;
    }

    public void openMain(Player player) {
        // 45 slots give five rows. The border then takes row 0, row 4 and the two outer columns,
        // leaving slots 10–16, 19–25 and 28–34 for buttons.
        Inventory inventory = create(MenuType.MAIN, 45, ChatColor.DARK_AQUA + "" + ChatColor.BOLD + "Legends of the North");
        PlayerProfile profile = profiles.get(player);
        inventory.setItem(4, decorative(Material.NETHER_STAR,
            ChatColor.AQUA + "" + ChatColor.BOLD + "Legends of the North",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Level: " + ChatColor.WHITE + ChatColor.BOLD + profile.getLevel(),
                ChatColor.GRAY + "Progress: " + leveling.getProgressText(profile),
                "",
                ChatColor.GRAY + "Perk Points: " + ChatColor.YELLOW + ChatColor.BOLD + profile.getAvailablePerkPoints())));
        // Counts the tracked quest, if one is set, as the single active quest and every other
        // entry in the active list as inactive. For example, with three active quests and one
        // tracked, the menu shows Active 1 and Inactive 2. Math.max keeps the inactive count at 0
        // when a quest is tracked but the list is empty.
        int activeQuests = profile.getTrackedQuestId().isBlank() ? 0 : 1;
        int inactiveQuests = Math.max(0, profile.getActiveQuests().size() - activeQuests);
        inventory.setItem(10, item(Material.WRITABLE_BOOK,
            ChatColor.GOLD + "" + ChatColor.BOLD + "Quest Journal",
            List.of(ChatColor.GRAY + "Active: " + ChatColor.WHITE + activeQuests,
                ChatColor.GRAY + "Inactive: " + ChatColor.WHITE + inactiveQuests,
                ChatColor.GRAY + "Completed: " + ChatColor.WHITE + profile.getCompletedQuests().size(),
                "",
                ChatColor.YELLOW + "Click to open")));
        inventory.setItem(12, item(Material.BOOKSHELF,
            ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Codex",
            List.of(ChatColor.GRAY + "Known entries: " + ChatColor.WHITE + profile.getCodexEntries().size(),
                "",
                ChatColor.YELLOW + "Click to open")));
        inventory.setItem(14, item(Material.COD,
            ChatColor.AQUA + "" + ChatColor.BOLD + "Fishdex",
            List.of(ChatColor.GRAY + "Species found: " + ChatColor.WHITE + profile.getFishCaughtByType().size(),
                "",
                ChatColor.YELLOW + "Click to open")));
        inventory.setItem(16, item(Material.SHIELD,
            ChatColor.GREEN + "" + ChatColor.BOLD + "Factions",
            List.of(ChatColor.GRAY + "Reputation and standing",
                "",
                ChatColor.YELLOW + "Click to open")));
        // Weighs the player's real inventory each time the menu opens. The colour is red above the
        // carry limit, yellow above 90% of it and white otherwise. With a limit of 50 kg, 46 kg
        // shows yellow and 51 kg shows red.
        double carryNow = ItemWeightService.calculateInventoryWeight(player.getInventory());
        String weightColor = (carryNow > profile.getMaxCarryWeight()) ? ChatColor.RED.toString() :
                            (carryNow > profile.getMaxCarryWeight() * 0.9) ? ChatColor.YELLOW.toString() : ChatColor.WHITE.toString();
        inventory.setItem(20, item(Material.PLAYER_HEAD,
            ChatColor.GOLD + "" + ChatColor.BOLD + "Character",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "View your stats and attributes",
                ChatColor.GRAY + "Health: " + ChatColor.RED + Math.round(vitality.getDisplayedHealth(player)) + ChatColor.DARK_GRAY + "/" + ChatColor.RED + Math.round(profile.getMaxHealth()),
                ChatColor.GRAY + "Stamina: " + ChatColor.GREEN + Math.round(profile.getStamina()) + ChatColor.DARK_GRAY + "/" + ChatColor.GREEN + Math.round(vitality.getEffectiveMaxStamina(profile)),
                ChatColor.GRAY + "Weight: " + weightColor + String.format("%.1f", carryNow) + ChatColor.DARK_GRAY + "/" + ChatColor.WHITE + String.format("%.0f", profile.getMaxCarryWeight()) + " kg",
                "",
                ChatColor.YELLOW + "Click to view details")));
        inventory.setItem(22, item(Material.IRON_SWORD,
            ChatColor.RED + "" + ChatColor.BOLD + "Skills",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Combat, Protection, Professions",
                ChatColor.GRAY + "Total: " + ChatColor.WHITE + ChatColor.BOLD + profile.getTotalSkillLevel(),
                "",
                ChatColor.YELLOW + "Click to manage")));
        inventory.setItem(24, item(Material.ENCHANTED_BOOK,
            ChatColor.AQUA + "" + ChatColor.BOLD + "Enchants",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Apply discovered enchants",
                ChatColor.GRAY + "Unlocked: " + ChatColor.GREEN + ChatColor.BOLD + profile.getUnlockedEnchants().size(),
                "",
                ChatColor.YELLOW + "Click to browse")));
        inventory.setItem(MAIN_ALCHEMY_SLOT, item(Material.BREWING_STAND,
            ChatColor.DARK_GREEN + "" + ChatColor.BOLD + "Alchemy",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Study ingredients and brew",
                ChatColor.GRAY + "fixed three-item recipes.",
                "",
                ChatColor.YELLOW + "Click to open")));
        inventory.setItem(MAIN_ADVENTURE_SLOT, item(Material.FISHING_ROD,
            ChatColor.AQUA + "" + ChatColor.BOLD + "Adventure",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Catch and sell fish for gold",
                ChatColor.GRAY + "Fish Caught: " + ChatColor.WHITE + profile.getFishCaught(),
                ChatColor.GRAY + "Gold Earned: " + ChatColor.GOLD + String.format("%.2f", profile.getFishSoldValue()),
                "",
                ChatColor.YELLOW + "Click to open")));
        // Shows 0 spawnpoints when no fast-travel service is wired, so the main menu can be built
        // without it.
        int travelCount = fastTravel != null ? fastTravel.getCount(player) : 0;
        inventory.setItem(MAIN_FAST_TRAVEL_SLOT, item(Material.ENDER_PEARL,
            ChatColor.GREEN + "" + ChatColor.BOLD + "Fast Travel",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Teleport to selected spawnpoints",
                ChatColor.GRAY + "Spawnpoints: " + ChatColor.WHITE + travelCount + ChatColor.DARK_GRAY + "/3",
                ChatColor.GRAY + "Save the safe block beneath you.",
                "",
                ChatColor.YELLOW + "Click to open")));
        // Runs last because fillBorder only fills slots that are still empty, so it never covers
        // the buttons placed above.
        fillBorder(inventory, Material.BLACK_STAINED_GLASS_PANE);
        player.openInventory(inventory);
    }

    public void openStats(Player player) {
        Inventory inventory = create(MenuType.STATS, 54, ChatColor.DARK_AQUA + "" + ChatColor.BOLD + "Character");
        PlayerProfile profile = profiles.get(player);
        int level = profile.getLevel();
        double progress = profile.getProgress();
        // The XP needed to finish the current level, shown next to the progress already earned. It
        // is displayed only and does not change the profile.
        double required = leveling.getRequiredExperience(level);
        inventory.setItem(4, item(Material.EXPERIENCE_BOTTLE,
            ChatColor.GOLD + "" + ChatColor.BOLD + "Level " + level,
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Progress: " + ChatColor.WHITE + Math.round(progress) + ChatColor.DARK_GRAY + "/" + ChatColor.WHITE + Math.round(required),
                "",
                ChatColor.GRAY + "Perk Points: " + ChatColor.YELLOW + ChatColor.BOLD + profile.getAvailablePerkPoints(),
                ChatColor.GRAY + "Upgrade Points: " + ChatColor.AQUA + ChatColor.BOLD + profile.getUpgradePoints(),
                "",
                ChatColor.GRAY + "Maximum: " + ChatColor.YELLOW + leveling.getMaxLevel())));
        
        // Only decides which text the three upgrade buttons show. A click on them still calls the
        // vitality service's choose methods, which make the actual decision about spending points.
        boolean canUpgrade = profile.getUpgradePoints() > 0;
        // The per-upgrade gains come from the main config, with 10 as the default when a key is
        // missing. They are used here only for the "current + gain" preview line.
        double healthIncrease = plugin.getLotNConfigManager().main().getDouble("vitals.health-upgrade", 10.0);
        double staminaIncrease = plugin.getLotNConfigManager().main().getDouble("vitals.stamina-upgrade", 10.0);
        double magickaIncrease = plugin.getLotNConfigManager().main().getDouble("vitals.magicka-upgrade", 10.0);
        
        inventory.setItem(19, item(Material.RED_DYE,
            ChatColor.RED + "" + ChatColor.BOLD + "Health",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Your health: " + ChatColor.RED + Math.round(vitality.getDisplayedHealth(player)) + ChatColor.DARK_GRAY + "/" + ChatColor.RED + Math.round(profile.getMaxHealth()),
                ChatColor.GRAY + "Upgrade: " + ChatColor.RED + Math.round(profile.getMaxHealth()) + ChatColor.DARK_GRAY + " + " + ChatColor.RED + Math.round(healthIncrease),
                "",
                canUpgrade ? ChatColor.GREEN + "" + ChatColor.BOLD + "[CLICK TO UPGRADE]" : ChatColor.DARK_GRAY + "No upgrade points")));
        // The first line compares current stamina with the effective maximum from the vitality
        // service. The upgrade preview uses the profile's base maximum, so the two numbers can
        // differ. Magicka below follows the same pattern.
        inventory.setItem(21, item(Material.GREEN_DYE,
            ChatColor.GREEN + "" + ChatColor.BOLD + "Stamina",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Your stamina: " + ChatColor.GREEN + Math.round(profile.getStamina()) + ChatColor.DARK_GRAY + "/" + ChatColor.GREEN + Math.round(vitality.getEffectiveMaxStamina(profile)),
                ChatColor.GRAY + "Upgrade: " + ChatColor.GREEN + Math.round(profile.getMaxStamina()) + ChatColor.DARK_GRAY + " + " + ChatColor.GREEN + Math.round(staminaIncrease),
                "",
                canUpgrade ? ChatColor.GREEN + "" + ChatColor.BOLD + "[CLICK TO UPGRADE]" : ChatColor.DARK_GRAY + "No upgrade points")));
        inventory.setItem(23, item(Material.BLUE_DYE,
            ChatColor.BLUE + "" + ChatColor.BOLD + "Magicka",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Your magicka: " + ChatColor.BLUE + Math.round(profile.getMagicka()) + ChatColor.DARK_GRAY + "/" + ChatColor.BLUE + Math.round(vitality.getEffectiveMaxMagicka(profile)),
                ChatColor.GRAY + "Upgrade: " + ChatColor.BLUE + Math.round(profile.getMaxMagicka()) + ChatColor.DARK_GRAY + " + " + ChatColor.BLUE + Math.round(magickaIncrease),
                "",
                canUpgrade ? ChatColor.GREEN + "" + ChatColor.BOLD + "[CLICK TO UPGRADE]" : ChatColor.DARK_GRAY + "No upgrade points")));
        
        inventory.setItem(25, item(Material.GOLD_BLOCK,
            ChatColor.GOLD + "" + ChatColor.BOLD + "Points",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Perk Points: " + ChatColor.YELLOW + ChatColor.BOLD + profile.getAvailablePerkPoints(),
                ChatColor.GRAY + "Upgrade Points: " + ChatColor.AQUA + ChatColor.BOLD + profile.getUpgradePoints(),
                ChatColor.GRAY + "Attribute Points: " + ChatColor.GOLD + ChatColor.BOLD + profile.getAttributePoints(),
                "",
                ChatColor.YELLOW + "Click to allocate attributes")));
        // Weight info
        double carryNowStats = ItemWeightService.calculateInventoryWeight(player.getInventory());
        double maxCarryStats = profile.getMaxCarryWeight();
        // Divides by at least 1 so that a carry limit of zero or below 1 kg cannot cause a
        // division by zero or an inflated ratio. For example, 45 kg carried with a 50 kg limit
        // gives a ratio of 0.9.
        double carryRatio = carryNowStats / Math.max(1, maxCarryStats);
        // Checks the thresholds from highest to lowest so the first one that matches wins. With a
        // 50 kg limit: 45 kg (0.90) is white, 46 kg (0.92) yellow, 51 kg (1.02) gold and 55 kg
        // (1.10) red. The penalty text below uses the same cut-offs, so colour and message always
        // agree.
        ChatColor carryColor = (carryRatio >= 1.1) ? ChatColor.RED :
                               (carryRatio >= 1.01) ? ChatColor.GOLD :
                               (carryRatio >= 0.91) ? ChatColor.YELLOW : ChatColor.WHITE;
        inventory.setItem(31, item(Material.CHEST,
            ChatColor.GOLD + "" + ChatColor.BOLD + "Carry Weight",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Carrying: " + carryColor + String.format("%.1f", carryNowStats) + ChatColor.DARK_GRAY + "/" + ChatColor.WHITE + String.format("%.0f", maxCarryStats) + " kg",
                ChatColor.GRAY + "Usage: " + carryColor + String.format("%.0f%%", carryRatio * 100),
                "",
                carryRatio >= 1.1 ? ChatColor.RED + "Slowness I active!" :
                carryRatio >= 1.01 ? ChatColor.GOLD + "Can't sprint!" :
                carryRatio >= 0.91 ? ChatColor.YELLOW + "Stamina regen reduced" : ChatColor.GREEN + "No penalty")));
        
        inventory.setItem(40, item(Material.BARRIER,
            ChatColor.GOLD + "" + ChatColor.BOLD + "Progress",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Bounty Level: " + ChatColor.GOLD + profile.getBountyLevel(),
                ChatColor.GRAY + "Total Kills: " + ChatColor.WHITE + profile.getBountyKills())));
        inventory.setItem(BACK_SLOT, item(Material.ARROW,
            ChatColor.YELLOW + "" + ChatColor.BOLD + "Back",
            List.of(ChatColor.GRAY + "Return to menu")));
        fillBorder(inventory, Material.GRAY_STAINED_GLASS_PANE);
        player.openInventory(inventory);
    }

    public void openSkillCategories(Player player) {
        Inventory inventory = create(MenuType.SKILL_CATEGORIES, 54, ChatColor.DARK_AQUA + "" + ChatColor.BOLD + "Skill Tree");
        PlayerProfile profile = profiles.get(player);
        inventory.setItem(4, item(Material.BOOK,
            ChatColor.GOLD + "" + ChatColor.BOLD + "Choose a Path",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Perk Points: " + ChatColor.YELLOW + ChatColor.BOLD + profile.getAvailablePerkPoints(),
                ChatColor.GRAY + "Total Level: " + ChatColor.WHITE + profile.getTotalSkillLevel())));
        // Each category is placed by its position in the enum through categorySlot, and
        // handleSkillCategoryClick uses the same mapping. Reordering enum constants therefore
        // moves buttons and their click targets together.
        SkillCategory[] categories = SkillCategory.values();
        for (int i = 0; i < categories.length; i++) {
            SkillCategory category = categories[i];
            int slot = categorySlot(i, category);
            // Sum the skill levels in this category
            int total = 0;
            // The category total is the sum of the player's levels in every skill the registry
            // lists for that category. A category with no skills shows a total of 0.
            for (SkillType st : category.getSkills(plugin.getSkillRegistry())) {
                total += profile.getSkillLevel(st);
            }
            inventory.setItem(slot, item(category.getIcon(),
                ChatColor.GOLD + "" + ChatColor.BOLD + category.getDisplayName(),
                List.of(ChatColor.DARK_GRAY + "-------------------",
                    ChatColor.GRAY + category.getDescription(),
                    ChatColor.GRAY + "Total: " + ChatColor.WHITE + total,
                    "",
                    ChatColor.YELLOW + "Click to view skills")));
        }
        inventory.setItem(BACK_SLOT, item(Material.ARROW,
            ChatColor.YELLOW + "" + ChatColor.BOLD + "Back",
            List.of(ChatColor.GRAY + "Return to menu")));
        fillBorder(inventory, Material.BLACK_STAINED_GLASS_PANE);
        player.openInventory(inventory);
    }

    public void openSkillSubcategories(Player player, SkillCategory category) {
        // Records the category before building the menu so that clicks in it, and the perk tree's
        // Back button, can find which list the player came from.
        selectedCategory.put(player.getUniqueId(), category);
        Inventory inventory = create(MenuType.SKILL_SUBCATEGORIES, 54, ChatColor.DARK_AQUA + "" + ChatColor.BOLD + category.getDisplayName() + " Skills");
        PlayerProfile profile = profiles.get(player);
        inventory.setItem(4, item(category.getIcon(),
            ChatColor.GOLD + "" + ChatColor.BOLD + category.getDisplayName(),
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Perk Points: " + ChatColor.YELLOW + ChatColor.BOLD + profile.getAvailablePerkPoints())));
        
        List<SkillType> skills = category.getSkills(plugin.getSkillRegistry());
        for (int i = 0; i < skills.size(); i++) {
            SkillType skill = skills.get(i);
            SkillDefinition definition = plugin.getSkillRegistry().get(skill.getId()).orElse(null);
            int level = profile.getSkillLevel(skill);
            // Prefers the registry definition's max level, and asks the skill manager only when
            // the registry has no definition for this skill id.
            int max = definition == null ? plugin.getSkillManager().getMaxLevel(skill) : definition.maxLevel();
            // Places skills two slots apart starting at 19, so index 0 goes to 19, index 1 to 21
            // and index 2 to 23. handleSkillSubcategoryClick relies on the same formula to map a
            // click back to a skill.
            int slot = 19 + (i * 2);
            // A skill counts as available only if the skill type allows it and, when a skill
            // manager exists, the manager has it enabled. Unavailable skills get a barrier and the
            // "In progress" placeholder instead of stats.
            boolean available = skill.isAvailable() && (plugin.getSkillManager() == null || plugin.getSkillManager().isEnabled(skill));
            // Calculate XP progress for this skill
            double xp = profile.getSkillExperience(skill);
            // At max level the requirement is set to 1, so the bar is scaled against that value
            // rather than the next level's requirement.
            double required = (level >= max) ? 1 : plugin.getSkillManager().getRequiredExperience(skill, level);
            String bar = createProgressBar(xp, required, 12);
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.DARK_GRAY + "-------------------");
            if (available) {
                lore.add(ChatColor.GRAY + (definition == null ? skill.getDescription() : definition.description()));
                lore.add("");
                lore.add(ChatColor.GRAY + "Level: " + ChatColor.GREEN + ChatColor.BOLD + level + ChatColor.DARK_GRAY + "/" + ChatColor.WHITE + ChatColor.BOLD + max);
                if (plugin.getSkillManager() != null) {
                    lore.add(ChatColor.GRAY + "XP: " + ChatColor.WHITE + plugin.getSkillManager().getProgressText(profile, skill));
                }
                lore.add(ChatColor.DARK_GRAY + "[" + bar + ChatColor.DARK_GRAY + "]");
                // This count ignores perk points. It counts perks whose next rank already meets
                // the skill level and prerequisite, so the player may still have to earn points
                // before buying any of them.
                lore.add(ChatColor.GRAY + "Available perk upgrades: " + ChatColor.YELLOW + availablePerkUpgrades(profile, skill.getId()));
                lore.add("");
                lore.add(ChatColor.YELLOW + "Click to open skill tree");
            } else {
                // Unavailable skills show only this note. Their click is turned away in
                // handleSkillSubcategoryClick with a chat message, and the tree does not open.
                lore.add(ChatColor.RED + "Early version - Not available yet");
            }
            Material icon = available ? (definition == null ? skill.getIcon() : definition.icon()) : Material.BARRIER;
            ChatColor nameColor = available ? ChatColor.GOLD : ChatColor.YELLOW;
            String displayName = available ? (definition == null ? skill.getDisplayName() : definition.displayName()) : "In progress";
            inventory.setItem(slot, item(icon,
                nameColor + "" + ChatColor.BOLD + displayName,
                lore));
        }
        inventory.setItem(BACK_SLOT, item(Material.ARROW,
            ChatColor.YELLOW + "" + ChatColor.BOLD + "Back",
            List.of(ChatColor.GRAY + "Return to categories")));
        fillBorder(inventory, Material.BLACK_STAINED_GLASS_PANE);
        player.openInventory(inventory);
    }

    public void openSkillTree(Player player, SkillType skill) {
        // Saved before anything else so that perk clicks in the tree, including the unavailable
        // placeholder, resolve against this skill.
        selectedSkill.put(player.getUniqueId(), skill);
        SkillDefinition skillDefinition = plugin.getSkillRegistry().get(skill.getId()).orElse(null);
        String skillName = skillDefinition == null ? skill.getDisplayName() : skillDefinition.displayName();
        Inventory inventory = create(MenuType.SKILL_TREE, 54, ChatColor.DARK_AQUA + "" + ChatColor.BOLD + skillName + " Tree");
        PlayerProfile profile = profiles.get(player);
        
        // Check if skill is available
        if (!skill.isAvailable()) {
            // Unavailable skills get a single placeholder, a back button and the border, and the
            // method returns early. No perks, XP data or migration are touched on this path.
            inventory.setItem(22, item(Material.BARRIER,
                ChatColor.YELLOW + "" + ChatColor.BOLD + "In Progress",
                List.of(ChatColor.DARK_GRAY + "-------------------",
                    ChatColor.GRAY + "This skill is being worked on.",
                    ChatColor.GRAY + "Check back in a future update!")));
            inventory.setItem(BACK_SLOT, item(Material.ARROW,
                ChatColor.YELLOW + "" + ChatColor.BOLD + "Back",
                List.of(ChatColor.GRAY + "Return to skills")));
            fillBorder(inventory, Material.BLACK_STAINED_GLASS_PANE);
            player.openInventory(inventory);
            return;
        }

        // Passes the profile to the perk manager's migrate step before any perk rank is read, so
        // the ranks shown come from the profile after that step.
        plugin.getPerkManager().migrate(profile);
        int level = profile.getSkillLevel(skill);
        // This view takes the max level from the skill manager directly, unlike the skill list,
        // which prefers the registry definition.
        int max = plugin.getSkillManager().getMaxLevel(skill);
        inventory.setItem(4, item(skillDefinition == null ? skill.getIcon() : skillDefinition.icon(),
            ChatColor.GOLD + "" + ChatColor.BOLD + skillName,
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + (skillDefinition == null ? skill.getDescription() : skillDefinition.description()),
                "",
                ChatColor.GRAY + "Level: " + ChatColor.GREEN + ChatColor.BOLD + level + ChatColor.DARK_GRAY + "/" + ChatColor.WHITE + ChatColor.BOLD + max,
                ChatColor.GRAY + "XP: " + ChatColor.WHITE + plugin.getSkillManager().getProgressText(profile, skill),
                ChatColor.GRAY + "Perk Points: " + ChatColor.YELLOW + ChatColor.BOLD + profile.getAvailablePerkPoints())));

        // Perks come from the registry filtered by skill id. When none are configured, slot 22
        // explains that the skill levels up through normal play. The loop and connector drawing
        // then have nothing to do.
        List<PerkDefinition> visiblePerks = plugin.getPerkRegistry().forSkill(skill.getId());
        if (visiblePerks.isEmpty()) {
            inventory.setItem(22, item(skill.getIcon(),
                ChatColor.GREEN + "" + ChatColor.BOLD + "Use-Based Skill",
                List.of(ChatColor.DARK_GRAY + "-------------------",
                    ChatColor.GRAY + "This skill advances through real Minecraft actions.",
                    ChatColor.GRAY + "No perks are configured for this skill.")));
        }

        for (PerkDefinition perk : visiblePerks) {
            // Works out each perk's state from its current rank. next is the rank that would be
            // bought and stays null once rank reaches maxRank. The skill and point checks count as
            // met when there is no next rank. purchasable needs every condition, for example rank
            // 1 of 3, prerequisite met, skill level 20 against a requirement of 15, and 2 points
            // against a cost of 1.
            int rank = profile.getPerkRank(perk.id());
            boolean maxed = rank >= perk.maxRank();
            PerkDefinition.Rank next = maxed ? null : perk.rank(rank + 1);
            boolean prerequisiteMet = perk.prerequisiteId() == null
                || profile.getPerkRank(perk.prerequisiteId()) >= perk.prerequisiteRank();
            boolean skillMet = next == null || level >= next.requiredSkillLevel();
            boolean pointsMet = next == null || profile.getAvailablePerkPoints() >= next.cost();
            boolean purchasable = !maxed && prerequisiteMet && skillMet && pointsMet;
            // A gray pane replaces the icon only when the skill level or the prerequisite is
            // missing. A perk that is merely short of points keeps its real icon but gets a
            // dark-gray name.
            Material icon = maxed
                ? perk.icon()
                : (prerequisiteMet && skillMet ? perk.icon() : Material.GRAY_STAINED_GLASS_PANE);
            // Green marks a maxed perk, yellow one that can be bought now, and dark gray anything
            // blocked for any reason.
            ChatColor nameColor = maxed
                ? ChatColor.GREEN
                : (purchasable ? ChatColor.YELLOW : ChatColor.DARK_GRAY);
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.DARK_GRAY + "-------------------");
            for (String line : perk.description()) {
                lore.add(ChatColor.GRAY + line);
            }
            lore.add("");
            lore.add(ChatColor.GRAY + "Current rank: " + ChatColor.AQUA + rank + ChatColor.DARK_GRAY + "/" + ChatColor.AQUA + perk.maxRank());
            if (maxed) {
                lore.add(ChatColor.GREEN + "" + ChatColor.BOLD + "MAX");
            } else {
                lore.add(ChatColor.GRAY + "Next rank: " + ChatColor.AQUA + next.rank() + ChatColor.DARK_GRAY + "/" + ChatColor.AQUA + perk.maxRank());
                lore.add(ChatColor.GRAY + "Required " + skillName + " level: "
                    + (skillMet ? ChatColor.GREEN : ChatColor.RED) + next.requiredSkillLevel());
                lore.add(ChatColor.GRAY + "Your " + skillName + " level: " + ChatColor.WHITE + level);
                lore.add(ChatColor.GRAY + "Cost: " + ChatColor.YELLOW + next.cost() + " perk point" + (next.cost() == 1 ? "" : "s"));
                if (perk.prerequisiteId() != null) {
                    PerkDefinition prerequisite = plugin.getPerkRegistry().get(perk.prerequisiteId()).orElse(null);
                    lore.add(ChatColor.GRAY + "Prerequisite: "
                        + (prerequisiteMet ? ChatColor.GREEN : ChatColor.RED)
                        + (prerequisite == null ? perk.prerequisiteId() : prerequisite.displayName())
                        + " " + perk.prerequisiteRank());
                }
                lore.add("");
                // Shows at most one reason. They are checked in order: skill level, then
                // prerequisite, then points. A perk that fails several checks only shows the first
                // one that applies.
                if (purchasable) {
                    lore.add(ChatColor.GREEN + "Click to upgrade.");
                } else if (!skillMet) {
                    lore.add(ChatColor.RED + "Reach " + skillName + " level " + next.requiredSkillLevel() + " to unlock this rank.");
                } else if (!prerequisiteMet) {
                    lore.add(ChatColor.RED + "Unlock the prerequisite perk first.");
                } else if (!pointsMet) {
                    lore.add(ChatColor.RED + "You need more perk points.");
                }
            }
            // The suffix is " MAX" when maxed, the Roman numeral of the current rank when at least
            // one rank is owned, and nothing at rank 0. For example, rank 2 of 3 reads "Name II".
            ItemStack display = item(icon,
                nameColor + "" + ChatColor.BOLD + perk.displayName()
                    + (maxed ? " MAX" : (rank > 0 ? " " + toRoman(rank) : "")),
                lore);
            if (purchasable) {
                // Add glow effect for available perks
                ItemMeta meta = display.getItemMeta();
                if (meta != null) {
                    meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    display.setItemMeta(meta);
                }
            }
            // Each perk's position comes from its configured guiSlot. Two perks configured with
            // the same slot overwrite each other, and the one later in the list stays visible.
            inventory.setItem(perk.guiSlot(), display);
        }
        
        // Draw connection lines between perks
        drawPerkConnections(inventory, visiblePerks);
        
        inventory.setItem(BACK_SLOT, item(Material.ARROW,
            ChatColor.YELLOW + "" + ChatColor.BOLD + "Back",
            List.of(ChatColor.GRAY + "Return to " + (selectedCategory.get(player.getUniqueId()) != null ? selectedCategory.get(player.getUniqueId()).getDisplayName() : "skills"))));
        fillBorder(inventory, Material.BLACK_STAINED_GLASS_PANE);
        player.openInventory(inventory);
    }
    
    /**
     * Draws a light-gray connector path from each perk's prerequisite to the perk. It runs after
     * every perk is placed and before the back button and border, so it can see which slots are
     * taken. Prerequisites not found in the registry are skipped.
     */
    private void drawPerkConnections(Inventory inventory, List<PerkDefinition> perks) {
        ItemStack connector = decorative(Material.LIGHT_GRAY_STAINED_GLASS_PANE, ChatColor.DARK_GRAY + ".", List.of());
        for (PerkDefinition perk : perks) {
            if (perk.prerequisiteId() == null) continue;
            PerkDefinition prerequisite = plugin.getPerkRegistry().get(perk.prerequisiteId()).orElse(null);
            if (prerequisite == null) continue;
            int[] path = getConnectionPath(prerequisite.guiSlot(), perk.guiSlot());
            for (int slot : path) {
                // Only fills empty or air slots, so perk icons sitting on a path are never
                // replaced. Later border filling leaves these connectors alone because the slots
                // are no longer empty.
                if (inventory.getItem(slot) == null || inventory.getItem(slot).getType().isAir()) {
                    inventory.setItem(slot, connector);
                }
            }
        }
    }
    
    /**
     * Converts both slots to row and column in a 9-wide grid and returns the slots between them as
     * an L shape: down the source column to the target row, then sideways along the target row.
     * The target slot itself is left out. From 13 (row 1, col 4) to 29 (row 3, col 2) the path is
     * 22, 31, 30.
     */
    private int[] getConnectionPath(int fromSlot, int toSlot) {
        // Slots between the two ends, going down first and then sideways
        int fromRow = fromSlot / 9;
        int fromCol = fromSlot % 9;
        int toRow = toSlot / 9;
        int toCol = toSlot % 9;
        
        List<Integer> path = new ArrayList<>();
        // Vertical line first
        int currentRow = fromRow;
        // Only moves downward. When the target row is at or above the source row, the vertical leg
        // is skipped and the sideways leg still runs along the target row.
        while (currentRow < toRow) {
            currentRow++;
            int slot = currentRow * 9 + fromCol;
            if (slot != toSlot) path.add(slot);
        }
        // Horizontal line
        int currentCol = fromCol;
        // Steps one column at a time toward the target column in whichever direction is needed.
        // When both columns are equal, no sideways slots are added.
        while (currentCol != toCol) {
            currentCol += (toCol > currentCol) ? 1 : -1;
            int slot = toRow * 9 + currentCol;
            if (slot != toSlot) path.add(slot);
        }
        return path.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Opens the first page.
     */
    public void openEnchants(Player player) {
        openEnchants(player, 0);
    }

    public void openEnchants(Player player, int page) {
        // Saved so that paging and enchant clicks know which slice of the enchant list is on
        // screen.
        enchantPage.put(player.getUniqueId(), page);
        // Three rows of seven slots inside the border, 21 per page. getEnchantAtSlot and the 21 in
        // handleEnchantsClick must match this array exactly, or clicks will pick the wrong
        // enchant.
        int[] contentSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        int enchantsPerPage = contentSlots.length;
        String title = ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + "Enchants" + (page > 0 ? " (Page " + (page + 1) + ")" : "");
        Inventory inventory = create(MenuType.ENCHANTS, 54, title);
        PlayerProfile profile = profiles.get(player);
        
        CustomEnchantType[] allEnchants = CustomEnchantType.values();
        // Each page shows a slice of the enum order. With 30 enchants, page 0 covers indices 0–20
        // and page 1 covers 21–29 in its first nine slots. The loop stops at whichever runs out
        // first, the slots or the enchants.
        int startIndex = page * enchantsPerPage;
        
        for (int i = 0; i < contentSlots.length && startIndex + i < allEnchants.length; i++) {
            CustomEnchantType type = allEnchants[startIndex + i];
            boolean unlocked = profile.hasUnlocked(type);
            Material icon = unlocked ? type.getIcon() : Material.GRAY_STAINED_GLASS_PANE;
            ChatColor nameColor = unlocked ? ChatColor.AQUA : ChatColor.DARK_GRAY;
            
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.DARK_GRAY + "-------------------");
            lore.add(ChatColor.GRAY + type.getDescription());
            lore.add("");
            lore.add(ChatColor.DARK_GRAY + "Target: " + ChatColor.GRAY + formatTarget(type.getTarget()));
            lore.add("");
            
            if (unlocked) {
                lore.add(ChatColor.GREEN + "" + ChatColor.BOLD + "UNLOCKED");
                lore.add("");
                lore.add(ChatColor.YELLOW + "Hold item, click here");
            } else {
                lore.add(ChatColor.DARK_GRAY + "" + ChatColor.BOLD + "LOCKED");
                lore.add("");
                lore.add(ChatColor.GRAY + "Use grindstone to unlock");
            }
            
            inventory.setItem(contentSlots[i], item(icon,
                nameColor + "" + ChatColor.BOLD + type.getDisplayName(),
                lore));
        }
        
        // Rounds up so a partial last page still counts. 30 enchants give ceil(30/21) = 2 pages,
        // and exactly 21 give 1 page.
        int totalPages = (int) Math.ceil((double) allEnchants.length / enchantsPerPage);
        inventory.setItem(37, item(Material.BOOK,
            ChatColor.GOLD + "" + ChatColor.BOLD + "Unlocked: " + ChatColor.GREEN + profile.getUnlockedEnchants().size() + ChatColor.GRAY + "/" + allEnchants.length,
            List.of(ChatColor.GRAY + "Page " + (page + 1) + "/" + totalPages)));
        // Previous appears only after the first page, and Next appears only before the last. The
        // handler repeats the same bounds, so a click on the empty nav slot changes nothing.
        if (page > 0) {
            inventory.setItem(ENCHANTS_PREV_SLOT, item(Material.ARROW,
                ChatColor.YELLOW + "" + ChatColor.BOLD + "< Previous",
                List.of(ChatColor.GRAY + "Page " + page + "/" + totalPages)));
        }
        inventory.setItem(ENCHANTS_BACK_SLOT, item(Material.BARRIER,
            ChatColor.RED + "" + ChatColor.BOLD + "Back",
            List.of(ChatColor.GRAY + "Return to menu")));
        if (page < totalPages - 1) {
            inventory.setItem(ENCHANTS_NEXT_SLOT, item(Material.ARROW,
                ChatColor.YELLOW + "" + ChatColor.BOLD + "Next >",
                List.of(ChatColor.GRAY + "Page " + (page + 2) + "/" + totalPages)));
        }
        fillBorder(inventory, Material.BLACK_STAINED_GLASS_PANE);
        player.openInventory(inventory);
    }
    
    /**
     * Turns an enum constant into lowercase words. A constant named TWO_WORDS becomes "two words".
     */
    private String formatTarget(CustomEnchantType.Target target) {
        return target.name().replace('_', ' ').toLowerCase(Locale.ROOT);
    }

    public void openFishShop(Player player) {
        // The stats panel further down shows a sell multiplier of 1 plus the fishing level times
        // the configured per-level bonus, which defaults to 0.01. For example, level 25 shows
        // 1.25x. The value is only displayed here.
        Inventory inventory = create(MenuType.FISH_SHOP, 54, ChatColor.DARK_AQUA + "" + ChatColor.BOLD + "Adventure");
        PlayerProfile profile = profiles.get(player);
        // Shows a balance of 0 when the economy integration is disabled, but still formats it
        // through the economy.
        double balance = fishing.getEconomy().isEnabled() ? fishing.getEconomy().getBalance(player) : 0.0;
        
        // Summary
        inventory.setItem(4, item(Material.GOLD_INGOT,
            ChatColor.GOLD + "" + ChatColor.BOLD + "Adventure",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Balance: " + ChatColor.GOLD + fishing.getEconomy().format(balance),
                "",
                ChatColor.GRAY + "Catch and sell fish for gold")));
        
        // Sell all button
        inventory.setItem(21, item(Material.SALMON,
            ChatColor.AQUA + "" + ChatColor.BOLD + "Sell All Fish",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Sell every fish in your",
                ChatColor.GRAY + "inventory at once.",
                "",
                ChatColor.YELLOW + "Click to sell all")));
        
        // Count and value of the fish in the inventory
        int fishCount = 0;
        double totalValue = 0;
        // Adds up every stack the fishing service recognises as a fish and can parse. Each stack's
        // amount counts toward the total, so a stack of 3 fish worth 2.50 each adds 3 to the count
        // and 7.50 to the value. Stacks that fail to parse are left out of both.
        for (ItemStack stack : player.getInventory().getContents()) {
            if (fishing.isFishItem(stack)) {
                CaughtFish fish = fishing.parseFishItem(stack);
                if (fish != null) {
                    fishCount += stack.getAmount();
                    totalValue += fish.getSellPrice() * stack.getAmount();
                }
            }
        }
        
        inventory.setItem(22, item(Material.COD,
            ChatColor.WHITE + "" + ChatColor.BOLD + "Inventory Fish",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Fish in inventory: " + ChatColor.WHITE + fishCount,
                ChatColor.GRAY + "Total value: " + ChatColor.GOLD + String.format("%.2f", totalValue))));
        
        // Fishing stats and records (display only)
        inventory.setItem(23, item(Material.FISHING_ROD,
            ChatColor.AQUA + "" + ChatColor.BOLD + "Fishing Stats",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Fish Caught: " + ChatColor.WHITE + profile.getFishCaught(),
                ChatColor.GRAY + "Gold Earned: " + ChatColor.GOLD + String.format("%.2f", profile.getFishSoldValue()),
                ChatColor.GRAY + "Fishing Level: " + ChatColor.AQUA + profile.getSkillLevel(SkillType.FISHING),
                "",
                ChatColor.GRAY + "Sell Multiplier: " + ChatColor.GREEN + String.format("%.2fx",
                    1.0 + (profile.getSkillLevel(SkillType.FISHING) * plugin.getLotNConfigManager().fishing().getDouble("fishing-skill.sell-price-per-level", 0.01))))));
        
        // The four record panels read stored bests from the profile and only display them. Their
        // slots have no click handling.
        inventory.setItem(28, item(Material.ANVIL,
            ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Heaviest Catch",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Fish: " + ChatColor.WHITE + profile.getBiggestFishWeightName(),
                ChatColor.GRAY + "Weight: " + ChatColor.WHITE + String.format("%.2f kg", profile.getBiggestFishWeight()))));
        
        inventory.setItem(30, item(Material.STICK,
            ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Longest Catch",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Fish: " + ChatColor.WHITE + profile.getBiggestFishLengthName(),
                ChatColor.GRAY + "Length: " + ChatColor.WHITE + String.format("%.1f cm", profile.getBiggestFishLength()))));
        
        inventory.setItem(32, item(Material.GOLD_BLOCK,
            ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Most Valuable Catch",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Fish: " + ChatColor.WHITE + profile.getMostExpensiveFishName(),
                ChatColor.GRAY + "Value: " + ChatColor.GOLD + String.format("%.2f", profile.getMostExpensiveFish()))));
        
        inventory.setItem(34, item(Material.NETHER_STAR,
            ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Rarest Catch",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Fish: " + ChatColor.WHITE + profile.getRarestFishName(),
                ChatColor.GRAY + "Rarity Rank: " + ChatColor.AQUA + profile.getRarestFishRank())));
        
        inventory.setItem(BACK_SLOT, item(Material.ARROW,
            ChatColor.YELLOW + "" + ChatColor.BOLD + "Back",
            List.of(ChatColor.GRAY + "Return to menu")));
        fillBorder(inventory, Material.LIGHT_BLUE_STAINED_GLASS_PANE);
        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Uses a pattern match to require a player as the clicker and to bind it for the handlers.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        // Treats an inventory as one of these menus only when its holder is a LotNMenuHolder.
        // Other plugins' and vanilla inventories pass through untouched.
        if (!(top.getHolder() instanceof LotNMenuHolder holder)) return;
        // Cancels before the slot checks, so clicks in the player's own inventory below the menu
        // are blocked as well, including shift-clicks that would move items into it.
        event.setCancelled(true);
        // Raw slots below the top inventory's size belong to the menu. Anything else, including
        // clicks outside the window that report negative slots, gets no action beyond the cancel.
        if (event.getRawSlot() < 0 || event.getRawSlot() >= top.getSize()) return;
        // Clicks on empty slots are ignored. Filler panes and connectors are real items, so their
        // clicks do reach the handlers, which simply match no button for them.
        if (event.getCurrentItem() == null || event.getCurrentItem().getType().isAir()) return;
        int slot = event.getRawSlot();
        MenuType type = holder.getType();
        // Sends the raw slot to the handler for the menu type. Handlers that may change the cursor
        // or need click details also receive the event.
        switch (type) {
            case MAIN -> handleMainClick(player, slot);
            case STATS -> handleStatsClick(player, slot);
            case SKILL_CATEGORIES -> handleSkillCategoryClick(player, slot);
            case SKILL_SUBCATEGORIES -> handleSkillSubcategoryClick(player, slot);
            case SKILL_TREE -> handleSkillTreeClick(event, player, slot);
            case ENCHANTS -> handleEnchantsClick(event, player, slot);
            case FISH_SHOP -> handleFishShopClick(event, player, slot);
            case FAST_TRAVEL -> handleFastTravelClick(player, slot);
            case FAST_TRAVEL_CONFIRM -> handleFastTravelConfirmClick(player, slot);
            default -> {
            }
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Cancels any drag whose top inventory is one of these menus, since drags are a separate
        // event that the click cancel does not cover.
        if (event.getView().getTopInventory().getHolder() instanceof LotNMenuHolder) event.setCancelled(true);
    }

    /**
     * Each slot here matches the position openMain gave the button. The four rpgMenus buttons do
     * nothing until that manager is set, and Alchemy needs the plugin's alchemy manager.
     */
    private void handleMainClick(Player player, int slot) {
        if (slot == 10 && rpgMenus != null) {
            rpgMenus.openJournal(player);
        } else if (slot == 12 && rpgMenus != null) {
            rpgMenus.openCodex(player);
        } else if (slot == 14 && rpgMenus != null) {
            rpgMenus.openFishdex(player);
        } else if (slot == 16 && rpgMenus != null) {
            rpgMenus.openFactions(player);
        } else if (slot == 20) {
            openStats(player);
        } else if (slot == 22) {
            openSkillCategories(player);
        } else if (slot == 24) {
            openEnchants(player, 0);
            enchantPage.put(player.getUniqueId(), 0);
        } else if (slot == MAIN_ALCHEMY_SLOT && plugin.getAlchemyManager() != null) {
            plugin.getAlchemyManager().open(player);
        } else if (slot == MAIN_ADVENTURE_SLOT) {
            openFishShop(player);
        } else if (slot == MAIN_FAST_TRAVEL_SLOT) {
            openFastTravel(player);
        }
    }

    /**
     * Back returns to the main menu. The three vitality slots hand the choice to the vitality
     * service and then reopen the stats view, so the new maximums and remaining points show at
     * once.
     */
    private void handleStatsClick(Player player, int slot) {
        if (slot == BACK_SLOT) {
            openMain(player);
            return;
        }
        if (slot == 19) {
            vitality.chooseHealth(player);
            openStats(player);
        } else if (slot == 21) {
            vitality.chooseStamina(player);
            openStats(player);
        } else if (slot == 23) {
            vitality.chooseMagicka(player);
            openStats(player);
        }
         else if (slot == 25 && rpgMenus != null) {
            rpgMenus.openAttributes(player);
        }
    }

    /**
     * Tries each category's slot in turn and opens the first one that matches the click. Slots
     * with no category, such as the border, do nothing.
     */
    private void handleSkillCategoryClick(Player player, int slot) {
        if (slot == BACK_SLOT) {
            openMain(player);
            return;
        }
        SkillCategory[] categories = SkillCategory.values();
        for (int i = 0; i < categories.length; i++) {
            if (slot == categorySlot(i, categories[i])) {
                openSkillSubcategories(player, categories[i]);
                return;
            }
        }
    }

    private void handleSkillSubcategoryClick(Player player, int slot) {
        if (slot == BACK_SLOT) {
            openSkillCategories(player);
            return;
        }
        // Without a saved category the slot cannot be mapped to a skill, so the player is sent
        // back to the category overview instead.
        SkillCategory category = selectedCategory.get(player.getUniqueId());
        if (category == null) {
            openSkillCategories(player);
            return;
        }
        List<SkillType> skills = category.getSkills(plugin.getSkillRegistry());
        for (int i = 0; i < skills.size(); i++) {
            if (slot == 19 + (i * 2)) {
                SkillType skill = skills.get(i);
                // Runs the same availability test as the list display. A skill shown as "In
                // progress" therefore replies in chat instead of opening its tree.
                if (!skill.isAvailable() || (plugin.getSkillManager() != null && !plugin.getSkillManager().isEnabled(skill))) {
                    player.sendMessage(ChatColor.YELLOW + "LotN: This skill is still being worked on.");
                    return;
                }
                openSkillTree(player, skill);
                return;
            }
        }
    }

    /**
     * Back goes to the saved category's skill list, or to the category overview when none is
     * saved. Any other click is matched against the perks of the saved skill.
     */
    private void handleSkillTreeClick(InventoryClickEvent event, Player player, int slot) {
        if (slot == BACK_SLOT) {
            SkillCategory category = selectedCategory.get(player.getUniqueId());
            if (category != null) {
                openSkillSubcategories(player, category);
            } else {
                openSkillCategories(player);
            }
            return;
        }
        SkillType skill = selectedSkill.get(player.getUniqueId());
        if (skill == null) {
            return;
        }
        PerkDefinition clicked = null;
        // Finds the clicked perk by comparing guiSlot values, so filler and connector slots match
        // nothing and end the method.
        for (PerkDefinition perk : plugin.getPerkRegistry().forSkill(skill.getId())) {
            if (perk.guiSlot() == slot) {
                clicked = perk;
                break;
            }
        }
        if (clicked == null) return;
        // All rank checks and point spending happen inside the perk manager. This handler only
        // reports the result and refreshes the views.
        PerkManager.PurchaseResult result = plugin.getPerkManager().purchase(player, clicked.id());
        // A switch expression over the enum must cover every constant, so a new purchase result
        // will not compile until it gets both a message key and a fallback text here.
        String key = switch (result) {
            case SUCCESS -> "messages.perk-purchased";
            case MAX_RANK -> "messages.perk-max-rank";
            case SKILL_LEVEL_REQUIRED -> "messages.perk-skill-required";
            case PREREQUISITE_REQUIRED -> "messages.perk-prerequisite-required";
            case NOT_ENOUGH_POINTS -> "messages.perk-not-enough-points";
            case UNKNOWN_PERK -> "messages.perk-unknown";
        };
        String fallback = switch (result) {
            case SUCCESS -> "&aLotN: Upgraded &6{perk}&a.";
            case MAX_RANK -> "&eLotN: {perk} is already fully upgraded.";
            case SKILL_LEVEL_REQUIRED -> "&cLotN: Your skill level is too low for the next rank.";
            case PREREQUISITE_REQUIRED -> "&cLotN: Unlock the prerequisite perk first.";
            case NOT_ENOUGH_POINTS -> "&cLotN: You do not have enough perk points.";
            case UNKNOWN_PERK -> "&cLotN: That perk is no longer configured.";
        };
        // Reads the message from the skills config, or uses the fallback text when the key is
        // missing. It then puts the perk's display name in place of {perk} and turns &-style
        // colour codes into chat colours.
        player.sendMessage(ChatColor.translateAlternateColorCodes('&',
            plugin.getLotNConfigManager().skills().getString(key, fallback).replace("{perk}", clicked.displayName())));
        // Only a successful purchase refreshes the experience bar, the skill lore on the player's
        // items and the tree itself. Failures leave the open menu as it was.
        if (result == PerkManager.PurchaseResult.SUCCESS) {
            leveling.syncExperienceBar(player);
            skillLore.syncInventory(player);
            openSkillTree(player, skill);
        }
    }

    private void handleEnchantsClick(InventoryClickEvent event, Player player, int slot) {
        if (slot == ENCHANTS_BACK_SLOT) {
            openMain(player);
            return;
        }
        int currentPage = enchantPage.getOrDefault(player.getUniqueId(), 0);
        // Must equal the number of content slots in openEnchants and getEnchantAtSlot. For
        // example, with 22 enchants it gives two pages, so Next is only accepted on page 0.
        int enchantsPerPage = 21;
        int totalPages = (int) Math.ceil((double) CustomEnchantType.values().length / enchantsPerPage);
        // Navigation clicks are checked against the same page bounds that decided whether the
        // arrows were drawn, so an out-of-range page is never requested.
        if (slot == ENCHANTS_PREV_SLOT && currentPage > 0) {
            openEnchants(player, currentPage - 1);
            return;
        }
        if (slot == ENCHANTS_NEXT_SLOT && currentPage < totalPages - 1) {
            openEnchants(player, currentPage + 1);
            return;
        }
        // Find which enchant was clicked
        CustomEnchantType type = getEnchantAtSlot(slot, currentPage);
        // Runs the checks in a fixed order: the enchant at the slot, then the enchanter
        // requirement, then whether the enchant is unlocked. Each failure returns with its own
        // message, and the item is never touched.
        if (type == null) return;
        PlayerProfile profile = profiles.get(player);
        // Accepts either the started Smithing Enchanter node or owning the "enchanter" perk.
        // Failing both blocks every enchant, unlocked or not.
        if (!profile.hasStartedNode(SkillNodeType.SM_ENCHANTER) && !plugin.getPerkManager().has(profile, "enchanter")) {
            player.sendMessage(ChatColor.RED + "LotN: Unlock Smithing - Enchanter before enchanting items.");
            return;
        }
        if (!profile.hasUnlocked(type)) {
            player.sendMessage(ChatColor.RED + "LotN: This enchant is locked. Disenchant an item in a grindstone first.");
            return;
        }
        // An item held on the cursor takes priority over the main-hand item. usingCursor records
        // which one was used, so the result is written back to the same place.
        ItemStack cursor = event.getCursor();
        boolean usingCursor = cursor != null && !cursor.getType().isAir();
        if (!usingCursor) {
            cursor = player.getInventory().getItemInMainHand();
        }
        if (cursor == null || cursor.getType().isAir()) {
            player.sendMessage(ChatColor.YELLOW + "LotN: Hold a compatible item in your main hand or pick one up with your cursor, then click the enchant.");
            return;
        }
        if (!type.isCompatible(cursor.getType())) {
            player.sendMessage(ChatColor.RED + "LotN: " + ChatColor.AQUA + type.getDisplayName()
                + ChatColor.RED + " is not compatible with that item.");
            return;
        }
        // Enchanting works on the chosen stack. Only when the enchant service reports success does
        // the stack get written back to the cursor or main hand, the player get skill XP from the
        // config (default 3.0) and a client refresh get scheduled.
        if (customEnchants.addEnchant(cursor, type)) {
            if (usingCursor) {
                event.setCursor(cursor);
            } else {
                player.getInventory().setItemInMainHand(cursor);
            }
            player.sendMessage(ChatColor.GREEN + "LotN: Applied " + ChatColor.AQUA + type.getDisplayName()
                + ChatColor.GREEN + "!");
            if (plugin.getSkillManager() != null) {
                plugin.getSkillManager().awardExperience(player, SkillType.ENCHANTING,
                    plugin.getLotNConfigManager().customEnchants().getDouble("knowledge.apply-skill-xp", 3.0),
                    "enchantment application");
            }
            // The refresh is scheduled for a later server tick, after the cancelled click has been
            // handled, so the client is re-sent the changed item instead of a stale copy.
            plugin.getServer().getScheduler().runTask(plugin, player::updateInventory);
        } else {
            player.sendMessage(ChatColor.RED + "LotN: That item already has this enchant.");
        }
    }

    private void handleFishShopClick(InventoryClickEvent event, Player player, int slot) {
        if (slot == BACK_SLOT) {
            openMain(player);
            return;
        }
        
        // Selling is done by the fishing service. Only a positive total is added to the profile's
        // lifetime earnings, saved and shown by reopening the shop, so a sale of zero leaves the
        // menu as it was.
        if (slot == 21) {
            double earned = fishing.sellAllFish(player);
            if (earned > 0) {
                PlayerProfile profile = profiles.get(player);
                profile.addFishSoldValue(earned);
                profiles.save(profile);
                openFishShop(player);
            }
        }
    }

    /**
     * Builds one button per entry in FAST_TRAVEL_SLOTS, using the service's spawnpoint item for a
     * saved point and its empty-slot item otherwise. Without a service, nothing opens.
     */
    public void openFastTravel(Player player) {
        if (fastTravel == null) return;
        Inventory inventory = create(MenuType.FAST_TRAVEL, 54, ChatColor.GREEN + "" + ChatColor.BOLD + "Fast Travel");
        for (int i = 0; i < FAST_TRAVEL_SLOTS.length; i++) {
            FastTravelService.SpawnPoint point = fastTravel.getSpawnPoint(player, i);
            inventory.setItem(FAST_TRAVEL_SLOTS[i],
                point == null ? fastTravel.buildEmptySlotItem(i) : fastTravel.buildSpawnPointItem(point));
        }
        inventory.setItem(4, item(Material.ENDER_PEARL,
            ChatColor.GREEN + "" + ChatColor.BOLD + "Fast Travel",
            List.of(ChatColor.DARK_GRAY + "-------------------",
                ChatColor.GRAY + "Registered: " + ChatColor.WHITE + fastTravel.getCount(player)
                    + ChatColor.DARK_GRAY + "/3",
                "",
                ChatColor.GRAY + "Click an empty slot to save the",
                ChatColor.GRAY + "safe solid block beneath you.",
                ChatColor.YELLOW + "Click a spawnpoint"
                    + ChatColor.GRAY + " for Teleport/Delete.")));
        inventory.setItem(BACK_SLOT, item(Material.ARROW,
            ChatColor.YELLOW + "" + ChatColor.BOLD + "Back",
            List.of(ChatColor.GRAY + "Return to menu")));
        fillBorder(inventory, Material.GREEN_STAINED_GLASS_PANE);
        player.openInventory(inventory);
    }

    /**
     * Opens the 27-slot action menu for one saved spawnpoint. When the index has no spawnpoint,
     * the player goes back to the list instead. The index is stored so that Teleport and Delete
     * clicks know which point to act on.
     */
    private void openFastTravelConfirm(Player player, int index) {
        if (fastTravel == null) return;
        FastTravelService.SpawnPoint sp = fastTravel.getSpawnPoint(player, index);
        if (sp == null) {
            openFastTravel(player);
            return;
        }
        fastTravelConfirmIndex.put(player.getUniqueId(), index);
        Inventory inventory = create(MenuType.FAST_TRAVEL_CONFIRM, 27,
            ChatColor.GREEN + "" + ChatColor.BOLD + "Spawnpoint Options");
        inventory.setItem(13, fastTravel.buildSpawnPointItem(sp));
        inventory.setItem(11, item(Material.ENDER_PEARL,
            ChatColor.GREEN + "" + ChatColor.BOLD + "Teleport Here",
            List.of(ChatColor.GRAY + "Fast travel to " + sp.name + ".")));
        inventory.setItem(15, item(Material.BARRIER,
            ChatColor.RED + "" + ChatColor.BOLD + "Delete Spawnpoint",
            List.of(ChatColor.GRAY + "Remove this saved location.")));
        inventory.setItem(22, item(Material.ARROW,
            ChatColor.YELLOW + "" + ChatColor.BOLD + "Cancel",
            List.of(ChatColor.GRAY + "Go back")));
        fillBorder(inventory, Material.GRAY_STAINED_GLASS_PANE);
        player.openInventory(inventory);
    }

    /**
     * Maps each player to the spawnpoint index their confirm menu was opened for. Delete and
     * Cancel remove the entry, while a teleport leaves it in place until the next confirm menu
     * overwrites it.
     */
    private final Map<UUID, Integer> fastTravelConfirmIndex = new HashMap<>();

    /**
     * The position in FAST_TRAVEL_SLOTS gives the spawnpoint index. An empty index tries to save
     * the block under the player and reopens the list only if the service accepts it. A filled
     * index opens the Teleport/Delete menu.
     */
    private void handleFastTravelClick(Player player, int slot) {
        if (slot == BACK_SLOT) {
            openMain(player);
            return;
        }
        if (fastTravel == null) return;
        for (int i = 0; i < FAST_TRAVEL_SLOTS.length; i++) {
            if (FAST_TRAVEL_SLOTS[i] == slot) {
                if (fastTravel.getSpawnPoint(player, i) == null) {
                    if (fastTravel.registerCurrentBlock(player, i)) {
                        openFastTravel(player);
                    }
                } else {
                    openFastTravelConfirm(player, i);
                }
                return;
            }
        }
    }

    /**
     * Without a stored index the menu cannot tell which spawnpoint it is for, so it returns to the
     * list. Slot 11 teleports and closes the menu only if the service reports success, 15 deletes,
     * and 22 cancels.
     */
    private void handleFastTravelConfirmClick(Player player, int slot) {
        if (fastTravel == null) return;
        Integer index = fastTravelConfirmIndex.get(player.getUniqueId());
        if (index == null) {
            openFastTravel(player);
            return;
        }
        if (slot == 11) {
            if (fastTravel.teleport(player, index)) {
                player.closeInventory();
            }
        } else if (slot == 15) {
            fastTravel.deleteSpawnPoint(player, index);
            player.sendMessage(ChatColor.YELLOW + "LotN: Spawnpoint deleted.");
            fastTravelConfirmIndex.remove(player.getUniqueId());
            openFastTravel(player);
        } else if (slot == 22) {
            fastTravelConfirmIndex.remove(player.getUniqueId());
            openFastTravel(player);
        }
    }
    
    /**
     * Reverses the openEnchants layout. It finds the slot's position in the content array and adds
     * the page offset, so on page 1, slot 11 (position 1) gives global index 22. It returns null
     * for non-content slots and for positions past the last enchant.
     */
    private CustomEnchantType getEnchantAtSlot(int slot, int currentPage) {
        int[] contentSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        int slotIndex = -1;
        for (int i = 0; i < contentSlots.length; i++) {
            if (contentSlots[i] == slot) {
                slotIndex = i;
                break;
            }
        }
        if (slotIndex == -1) return null;
        int globalIndex = currentPage * contentSlots.length + slotIndex;
        CustomEnchantType[] all = CustomEnchantType.values();
        if (globalIndex >= all.length) return null;
        return all[globalIndex];
    }

    /**
     * Eight fixed positions in rows 2 and 3. Indexes past the last entry all clamp to slot 34, so
     * a ninth or later category would share that slot with the eighth.
     */
    private int categorySlot(int index, SkillCategory category) {
        int[] slots = {19, 21, 23, 25, 28, 30, 32, 34};
        return slots[Math.min(index, slots.length - 1)];
    }
    
    /**
     * Scales current against max, treating a max below 1 as 1, and rounds to the nearest whole
     * cell. With 30 of 100 XP and 12 cells, the ratio is 0.3 and 4 cells are filled in gold. A
     * ratio of 1 or more fills every cell, because the loop never draws more than length cells.
     */
    private String createProgressBar(double current, double max, int length) {
        double ratio = current / Math.max(1, max);
        int filled = (int) Math.round(ratio * length);
        // Color based on progress
        ChatColor fill = ratio >= 1.0 ? ChatColor.GOLD :
                         ratio > 0.75 ? ChatColor.GREEN :
                         ratio > 0.5 ? ChatColor.YELLOW :
                         ratio > 0.25 ? ChatColor.GOLD : ChatColor.RED;
        StringBuilder bar = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i < filled) {
                bar.append(fill).append("|");
            } else {
                bar.append(ChatColor.DARK_GRAY).append(".");
            }
        }
        return bar.toString();
    }

    /**
     * Counts perks for the skill whose next rank exists and already meets its skill-level and
     * prerequisite rules. Maxed perks are skipped, and perk points are not checked.
     */
    private int availablePerkUpgrades(PlayerProfile profile, String skillId) {
        int available = 0;
        for (PerkDefinition perk : plugin.getPerkRegistry().forSkill(skillId)) {
            int current = profile.getPerkRank(perk.id());
            if (current >= perk.maxRank()) continue;
            PerkDefinition.Rank next = perk.rank(current + 1);
            if (next == null) continue;
            if (profile.getSkillLevel(skillId) < next.requiredSkillLevel()) continue;
            if (perk.prerequisiteId() != null
                && profile.getPerkRank(perk.prerequisiteId()) < perk.prerequisiteRank()) continue;
            available++;
        }
        return available;
    }

    /**
     * Covers ranks 1–5. Any other value is shown as plain digits.
     */
    private String toRoman(int value) {
        return switch (value) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> String.valueOf(value);
        };
    }

    /**
     * The holder is made first and receives the inventory afterward, because Bukkit needs the
     * holder when the inventory is created. The holder's MenuType is what onInventoryClick later
     * reads to choose a handler.
     */
    private Inventory create(MenuType type, int size, String title) {
        LotNMenuHolder holder = new LotNMenuHolder(type);
        Inventory inventory = Bukkit.createInventory(holder, size, title);
        holder.setInventory(inventory);
        return inventory;
    }

    /**
     * Fills the top row, bottom row and both outer columns with unnamed filler, but only in slots
     * that are still empty, so it must run after the menu's content is placed. A 54-slot menu gets
     * rows 0 and 5 plus columns 0 and 8 of rows 1–4. It is static and package-visible so other
     * menus in this package can reuse it.
     */
    static void fillBorder(Inventory inventory, Material fillerMaterial) {
        ItemStack filler = item(fillerMaterial, ChatColor.DARK_GRAY.toString(), List.of());
        int size = inventory.getSize();
        int rows = size / 9;
        for (int i = 0; i < 9; i++) {
            if (inventory.getItem(i) == null) inventory.setItem(i, filler);
            if (inventory.getItem((rows - 1) * 9 + i) == null) inventory.setItem((rows - 1) * 9 + i, filler);
        }
        for (int row = 1; row < rows - 1; row++) {
            if (inventory.getItem(row * 9) == null) inventory.setItem(row * 9, filler);
            if (inventory.getItem(row * 9 + 8) == null) inventory.setItem(row * 9 + 8, filler);
        }
    }

    /**
     * Builds a menu icon with a name and lore and hides attribute, enchant and unbreakable lines
     * from the tooltip. When the material has no meta, it returns a bare stack with no name or
     * lore.
     */
    public static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack itemStack = new ItemStack(material);
        ItemMeta meta = itemStack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_UNBREAKABLE);
            itemStack.setItemMeta(meta);
        }
        return itemStack;
    }

    /**
     * Produces the same item as item; it only marks call sites whose icons are meant for display
     * rather than as buttons.
     */
    private ItemStack decorative(Material material, String name, List<String> lore) {
        return item(material, name, lore);
    }
}
