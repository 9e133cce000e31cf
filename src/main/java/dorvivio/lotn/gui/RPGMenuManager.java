/*
 * Builds six kinds of 54-slot chest menus (attributes, quest journal, contracts, codex with
 * per-category pages, fishdex and factions) from the player's profile, the config files and the
 * quest, reputation and codex managers. Each open method creates a new RPGMenuHolder holding the
 * menu kind, view and page. fillPage lays out one page of content and records in that holder what
 * each clickable slot does. finish then adds Back and the border and opens the inventory.
 * onInventoryClick reads the holder back from the top inventory and routes Back, paging, view
 * buttons and slot actions. Every action rebuilds its menu from scratch rather than editing the
 * open one, so what is shown always comes from the managers' current state.
 */
package dorvivio.lotn.gui;

import static dorvivio.lotn.gui.MenuManager.fillBorder;
import static dorvivio.lotn.gui.MenuManager.item;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import dorvivio.lotn.LotN;
import dorvivio.lotn.attributes.AttributeManager;
import dorvivio.lotn.attributes.AttributeType;
import dorvivio.lotn.codex.CodexManager;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.DiscoveryRecord;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.economy.EconomyService;
import dorvivio.lotn.enchants.CustomEnchantType;
import dorvivio.lotn.quests.QuestDefinition;
import dorvivio.lotn.quests.QuestManager;
import dorvivio.lotn.quests.QuestObjective;
import dorvivio.lotn.quests.QuestProgress;
import dorvivio.lotn.reputation.ReputationManager;
import dorvivio.lotn.skills.SkillType;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Builds the attributes, journal, contracts, codex, fishdex and factions menus. They use their own
 * holder, so MenuManager's click routing (which only handles LotNMenuHolder) leaves them alone,
 * and this listener cancels and routes their clicks itself.
 */
public final class RPGMenuManager implements Listener {
    private static final String SEPARATOR = ChatColor.DARK_GRAY + "-------------------";
    /**
     * The bottom row of a 54-slot menu is slots 45 to 53. Back sits in its middle, and Previous
     * and Next sit directly either side of it.
     */
    private static final int BACK_SLOT = 49;
    private static final int PREV_SLOT = 48;
    private static final int NEXT_SLOT = 50;
    /** The interior of a 54-slot menu: four rows of seven, the same rows as the enchant browser. */
    private static final int[] CONTENT_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25,
        28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
    /**
     * Two rows of three, centred in rows three and four. openAttributes gives these slots to
     * AttributeType.values() in order, so a seventh attribute type would get no button.
     */
    private static final int[] ATTRIBUTE_SLOTS = {20, 22, 24, 29, 31, 33};
    /** Journal and contracts views, with their buttons on the bottom row around Back. */
    private static final String[] VIEWS = {"active", "inactive", "available", "completed"};
    /**
     * Parallel to VIEWS and to openQuests' viewIcons: index i of each describes the same button.
     * All three arrays must keep the same length and order, or the loops in openQuests and
     * onInventoryClick pair the wrong view with a slot or run past an array's end.
     */
    private static final int[] VIEW_SLOTS = {46, 47, 51, 52};

    /**
     * These are the only fields. The menus keep no state between openings; everything shown is
     * read again from these collaborators on each open.
     */
    private final LotN plugin;
    private final ConfigManager config;
    private final ProfileManager profiles;
    private final AttributeManager attributes;
    private final QuestManager quests;
    private final ReputationManager reputation;
    private final CodexManager codex;

    public RPGMenuManager(LotN plugin, ConfigManager config, ProfileManager profiles, AttributeManager attributes,
                          QuestManager quests, ReputationManager reputation, CodexManager codex) {
        this.plugin = plugin;
        this.config = config;
        this.profiles = profiles;
        this.attributes = attributes;
        this.quests = quests;
        this.reputation = reputation;
        this.codex = codex;
    }

    // ---------------------------------------------------------------- Attributes

    public void openAttributes(Player player) {
        // Called again after every click, so the points and values shown always match the profile
        // at that moment.
        PlayerProfile profile = profiles.get(player);
        int cap = attributeCap();
        // Attributes fit on one page and have no views, hence the empty view and page 0.
        RPGMenuHolder holder = new RPGMenuHolder(Kind.ATTRIBUTES, "", 0);
        Inventory inventory = create(holder, ChatColor.DARK_AQUA + "" + ChatColor.BOLD + "Attributes");
        // Slot 4 is the middle of the top row. Every menu here puts its summary item there.
        inventory.setItem(4, item(Material.NETHER_STAR,
            ChatColor.GOLD + "" + ChatColor.BOLD + "Attributes",
            List.of(SEPARATOR,
                ChatColor.GRAY + "Attribute Points: " + ChatColor.GOLD + ChatColor.BOLD + profile.getAttributePoints(),
                ChatColor.GRAY + "Maximum per attribute: " + ChatColor.WHITE + cap)));
        AttributeType[] types = AttributeType.values();
        // The loop stops at whichever array ends first, so at most six attributes are shown.
        for (int i = 0; i < types.length && i < ATTRIBUTE_SLOTS.length; i++) {
            AttributeType type = types[i];
            int value = profile.getAttribute(type);
            // The hint follows the same checks as spend, so it says what a click would do.
            String hint = value >= cap ? ChatColor.GREEN + "Maximum reached"
                : profile.getAttributePoints() > 0 ? ChatColor.GREEN + "" + ChatColor.BOLD + "[CLICK TO RAISE]"
                : ChatColor.DARK_GRAY + "No attribute points";
            inventory.setItem(ATTRIBUTE_SLOTS[i], item(type.getIcon(),
                ChatColor.GOLD + "" + ChatColor.BOLD + type.getDisplayName(),
                List.of(SEPARATOR,
                    ChatColor.GRAY + type.getDescription(),
                    "",
                    ChatColor.GRAY + "Points: " + ChatColor.WHITE + value + ChatColor.DARK_GRAY + "/" + ChatColor.WHITE + cap,
                    "",
                    hint)));
            // The attribute id is stored as the slot's action and turned back into a type with
            // AttributeType.fromId when clicked.
            holder.actions.put(ATTRIBUTE_SLOTS[i], type.getId());
        }
        finish(player, inventory, Material.GRAY_STAINED_GLASS_PANE);
    }

    private void spendAttribute(Player player, AttributeType type) {
        // spend sends its own success message; a refusal is silent there, so it is explained here.
        if (!attributes.spend(player, type)) {
            player.sendMessage(ChatColor.RED + "LotN: " + attributeRefusal(player, type));
        }
        // Reopens whether or not the spend succeeded, so the new point count and hint replace the
        // old ones.
        openAttributes(player);
    }

    /**
     * Repeats AttributeManager.spend's checks in the same order to name the one that failed.
     */
    private String attributeRefusal(Player player, AttributeType type) {
        if (!config.main().getBoolean("systems.attributes", true)
                || !config.attributes().getBoolean("settings.enabled", true)) {
            return "Attributes are disabled.";
        }
        if (!config.isWorldEnabled(player.getWorld())) {
            return "Attributes cannot be raised in this world.";
        }
        if (profiles.get(player).getAttributePoints() <= 0) {
            return "You do not have any attribute points.";
        }
        // Reached only when the disabled, world and points checks all passed, so the remaining
        // refusal is reported as the cap.
        return type.getDisplayName() + " is already at the maximum of " + attributeCap() + ".";
    }

    private int attributeCap() {
        // Defaults to 50 when unset. Both the menu display and the refusal text use this one
        // lookup, so they always agree.
        return config.attributes().getInt("settings.max-points-per-attribute", 50);
    }

    // ---------------------------------------------------------------- Journal and contracts

    public void openJournal(Player player) {
        // The journal starts on the tracked quest.
        openJournal(player, "active");
    }

    public void openJournal(Player player, String view) {
        openQuests(player, Kind.JOURNAL, view, 0);
    }

    /**
     * Contracts open on their available view, since picking a contract is what the menu is for.
     */
    public void openContracts(Player player) {
        openQuests(player, Kind.CONTRACTS, "available", 0);
    }

    private void openQuests(Player player, Kind kind, String requestedView, int requestedPage) {
        boolean contracts = kind == Kind.CONTRACTS;
        // A null, blank or unknown view becomes "active"; " Completed " is trimmed and lower-cased
        // to "completed".
        String view = normalizeView(requestedView);
        PlayerProfile profile = profiles.get(player);
        // The list is computed before the holder so the requested page can be clamped against its
        // real size; a stale page after accepting or finishing a quest lands on the last page that
        // still exists.
        List<QuestDefinition> shown = questsInView(player, profile, contracts, view);
        String name = contracts ? "Contracts" : "Quest Journal";
        RPGMenuHolder holder = new RPGMenuHolder(kind, view, clampPage(requestedPage, shown.size()));
        Inventory inventory = create(holder, ChatColor.DARK_AQUA + "" + ChatColor.BOLD + name);
        inventory.setItem(4, item(contracts ? Material.PAPER : Material.WRITABLE_BOOK,
            ChatColor.GOLD + "" + ChatColor.BOLD + name,
            List.of(SEPARATOR,
                ChatColor.GRAY + "Viewing: " + ChatColor.WHITE + prettify(view),
                ChatColor.GRAY + "Only one quest is tracked at a time.")));
        // The icons, in VIEWS order.
        Material[] viewIcons = {Material.COMPASS, Material.BOOK, Material.WRITABLE_BOOK, Material.ENCHANTED_BOOK};
        for (int i = 0; i < VIEWS.length; i++) {
            boolean current = VIEWS[i].equals(view);
            inventory.setItem(VIEW_SLOTS[i], item(viewIcons[i],
                (current ? ChatColor.GREEN : ChatColor.YELLOW) + "" + ChatColor.BOLD + prettify(VIEWS[i]),
                List.of(ChatColor.GRAY + "Quests: " + ChatColor.WHITE + questsInView(player, profile, contracts, VIEWS[i]).size(),
                    "",
                    current ? ChatColor.GREEN + "Viewing" : ChatColor.YELLOW + "Click to view")));
        }
        // The quest id becomes the slot's action, which questClick receives.
        fillPage(inventory, holder, shown,
            quest -> questItem(profile, quest, view),
            // Completed quests have nothing to click.
            quest -> view.equals("completed") ? null : quest.id(),
            "No " + (view.equals("active") ? "tracked" : view) + (contracts ? " contracts." : " quests."));
        finish(player, inventory, Material.BLACK_STAINED_GLASS_PANE);
    }

    /**
     * active is the tracked quest, inactive the accepted but untracked ones, available what can be
     * accepted now, and completed the finished non-repeatable quests.
     */
    private List<QuestDefinition> questsInView(Player player, PlayerProfile profile, boolean contracts, String view) {
        return switch (view) {
            // Selectable quests that the profile has already accepted. The tracked quest's own
            // handling lies in QuestManager.getSelectable.
            case "inactive" -> quests.getSelectable(player, contracts).stream()
                .filter(quest -> profile.getActiveQuests().containsKey(quest.id())).toList();
            // Here the contracts flag is handed to QuestManager, unlike the other views, which
            // filter with it themselves.
            case "available" -> quests.getAvailable(player, contracts);
            case "completed" -> profile.getCompletedQuests().stream()
                .map(quests::getDefinition)
                .filter(quest -> quest != null && (!contracts || quest.isContract()))
                .sorted(Comparator.comparing(QuestDefinition::displayName)).toList();
            // The journal shows every active quest. Contracts keep only those marked isContract.
            default -> quests.getActive(player).stream()
                .filter(quest -> !contracts || quest.isContract()).toList();
        };
    }

    private ItemStack questItem(PlayerProfile profile, QuestDefinition quest, String view) {
        List<String> lore = new ArrayList<>();
        lore.add(SEPARATOR);
        for (String line : quest.description()) {
            lore.add(ChatColor.GRAY + ChatColor.translateAlternateColorCodes('&', line));
        }
        lore.add("");
        lore.add(ChatColor.GOLD + "Objectives" + (quest.ordered() ? ChatColor.GRAY + " (in order)" : ""));
        // Null for quests not yet accepted, such as those in the available view; their objectives
        // then show 0.
        QuestProgress progress = profile.getActiveQuests().get(quest.id());
        for (QuestObjective objective : quest.objectives()) {
            // Completed quests no longer keep progress, so their objectives show as full.
            int current = view.equals("completed") ? objective.required()
                : progress == null ? 0 : Math.min(objective.required(), progress.getProgress(objective.id()));
            lore.add((current >= objective.required() ? ChatColor.GREEN : ChatColor.WHITE) + "- "
                + objective.description() + " " + current + "/" + objective.required());
        }
        List<String> rewards = rewardLines(quest);
        if (!rewards.isEmpty()) {
            lore.add("");
            lore.add(ChatColor.GOLD + "Rewards");
            lore.addAll(rewards);
        }
        // Requirements only matter before accepting, so other views leave them out.
        if (view.equals("available")) {
            List<String> requirements = requirementLines(profile, quest);
            if (!requirements.isEmpty()) {
                lore.add("");
                lore.add(ChatColor.GOLD + "Requirements");
                lore.addAll(requirements);
            }
        }
        if (quest.repeatable()) {
            lore.add("");
            lore.add(ChatColor.AQUA + "Repeatable" + (quest.cooldownSeconds() > 0
                ? ChatColor.GRAY + " (cooldown " + duration(quest.cooldownSeconds() * 1000L) + ")" : ""));
        }
        lore.add("");
        if (view.equals("completed")) {
            lore.add(ChatColor.GREEN + "Completed");
        } else {
            // The hint names what questClick will do in this view; "available" falls to the
            // default.
            lore.add(ChatColor.YELLOW + switch (view) {
                case "active" -> "Click to make inactive";
                case "inactive" -> "Click to track";
                default -> "Click to accept";
            });
        }
        return item(quest.icon(), ChatColor.GOLD + "" + ChatColor.BOLD + quest.displayName(), lore);
    }

    /**
     * Only rewards the quest really pays are listed: overall XP needs the legacy flag that
     * LevelingService.awardExperience checks, and money needs the economy.
     */
    private List<String> rewardLines(QuestDefinition quest) {
        List<String> lines = new ArrayList<>();
        // The legacy flag defaults to false, so quest XP is hidden unless the config turns it on.
        if (quest.experienceReward() > 0 && config.main().getBoolean("leveling.legacy-direct-xp-enabled", false)) {
            lines.add(ChatColor.WHITE + "+" + number(quest.experienceReward()) + " XP");
        }
        quest.skillExperienceRewards().forEach((skill, amount) ->
            lines.add(ChatColor.WHITE + "+" + number(amount) + " " + skill.getDisplayName() + " XP"));
        // The economy service can be null, for example when no economy is hooked, so it is checked
        // before use.
        EconomyService economy = plugin.getEconomyService();
        if (quest.moneyReward() > 0 && economy != null && economy.isEnabled()) {
            lines.add(ChatColor.GOLD + "+" + economy.format(quest.moneyReward()));
        }
        quest.reputationRewards().forEach((faction, amount) ->
            lines.add((amount >= 0 ? ChatColor.GREEN + "+" : ChatColor.RED + "") + amount + " "
                + reputation.getFactionName(faction.toLowerCase(Locale.ROOT)) + " reputation"));
        for (String encoded : quest.itemRewards()) {
            // Items are "MATERIAL" or "MATERIAL:amount", as QuestManager pays them.
            String[] parts = encoded.split(":", 2);
            lines.add(ChatColor.WHITE + (parts.length > 1 ? parts[1].trim() + " x " : "") + prettify(parts[0].trim()));
        }
        return lines;
    }

    /**
     * The permission requirement is left out, since a permission node means nothing to players.
     */
    private List<String> requirementLines(PlayerProfile profile, QuestDefinition quest) {
        List<String> lines = new ArrayList<>();
        // The line appears only when the range is bounded. Minimum 5 with no maximum shows "Level:
        // 5+"; minimum 1 with maximum 10 shows "Level: 1 to 10".
        if (quest.minimumLevel() > 1 || quest.maximumLevel() != Integer.MAX_VALUE) {
            lines.add(ChatColor.GRAY + "Level: " + ChatColor.WHITE + quest.minimumLevel()
                + (quest.maximumLevel() == Integer.MAX_VALUE ? "+" : " to " + quest.maximumLevel()));
        }
        // A blank chainAfter means the quest has no predecessor. A predecessor that is no longer
        // configured is shown by its prettified id.
        if (!quest.chainAfter().isBlank()) {
            QuestDefinition previous = quests.getDefinition(quest.chainAfter());
            lines.add(ChatColor.GRAY + "Completed: " + ChatColor.WHITE
                + (previous == null ? prettify(quest.chainAfter()) : previous.displayName()));
        }
        for (String discovery : quest.requiredDiscoveries()) {
            // Uses the name from the player's discovery record when there is one, which can be
            // more readable than the id.
            lines.add(ChatColor.GRAY + "Discovered: " + ChatColor.WHITE + discoveryName(profile, discovery));
        }
        quest.requiredSkills().forEach((skill, level) ->
            lines.add(ChatColor.GRAY + skill.getDisplayName() + ": " + ChatColor.WHITE + level));
        return lines;
    }

    /**
     * The tracked quest is made inactive; an inactive or available one is selected (tracked or
     * accepted). The menu then reopens on the same view and page.
     */
    private void questClick(Player player, RPGMenuHolder holder, String questId) {
        QuestDefinition quest = quests.getDefinition(questId);
        // The id came from a holder built earlier, and the config may have been reloaded since.
        if (quest == null) {
            player.sendMessage(ChatColor.RED + "LotN: That quest is no longer configured.");
        } else if (holder.view.equals("active")) {
            // In the active view the clicked quest is the tracked one, so the click untracks it.
            if (!quests.makeInactive(player, questId)) {
                player.sendMessage(ChatColor.RED + "LotN: That quest is no longer tracked.");
            }
        } else {
            // QuestManager already explains a refusal caused by another tracked quest, so only
            // the other refusals get a message here.
            QuestDefinition tracked = quests.getTracked(player);
            // The quest counts as blocked only when a different quest is tracked. If this same
            // quest is tracked, a refusal still gets the message below.
            boolean blockedByTracked = tracked != null && !tracked.id().equals(quest.id());
            if (!quests.select(player, questId) && !blockedByTracked) {
                player.sendMessage(ChatColor.RED + "LotN: " + questRefusal(player));
            }
        }
        // Reopens on the same view and page; openQuests clamps the page if the list shrank.
        openQuests(player, holder.kind, holder.view, holder.page);
    }

    /**
     * Names the first of QuestManager.accept's checks that fails; otherwise the quest is simply no
     * longer available (already active, completed, on cooldown or out of requirements).
     */
    private String questRefusal(Player player) {
        if (!config.main().getBoolean("systems.quests", true)) return "Quests are disabled.";
        if (!config.isWorldEnabled(player.getWorld())) return "Quests are disabled in this world.";
        // The character check is skipped entirely when no character manager exists.
        if (plugin.getCharacterManager() != null && !plugin.getCharacterManager().isUnlocked(player)) {
            return "Create your character first.";
        }
        return "That quest is not available right now.";
    }

    private String normalizeView(String view) {
        String normalized = view == null ? "" : view.trim().toLowerCase(Locale.ROOT);
        for (String known : VIEWS) {
            if (known.equals(normalized)) return known;
        }
        return "active";
    }

    // ---------------------------------------------------------------- Codex

    public void openCodex(Player player) {
        openCodex(player, 0);
    }

    /**
     * The requested page comes from paging and is clamped once the category list is known.
     */
    private void openCodex(Player player, int requestedPage) {
        PlayerProfile profile = profiles.get(player);
        Map<String, Long> counts = codex.categoryCounts(profile);
        // Configured categories come first in codex.yml order, so empty ones are shown too; any
        // other category found in the profile follows alphabetically.
        Set<String> categories = new LinkedHashSet<>();
        ConfigurationSection configured = config.codex().getConfigurationSection("categories");
        if (configured != null) {
            // Ids are lower-cased to match the category keys that the profile counts use.
            for (String id : configured.getKeys(false)) categories.add(id.toLowerCase(Locale.ROOT));
        }
        // Profile categories are added in sorted order. The LinkedHashSet ignores those already
        // added from config, so configured ones keep their place at the front.
        counts.keySet().stream().sorted().forEach(categories::add);
        RPGMenuHolder holder = new RPGMenuHolder(Kind.CODEX, "", clampPage(requestedPage, categories.size()));
        Inventory inventory = create(holder, ChatColor.DARK_AQUA + "" + ChatColor.BOLD + "Codex");
        inventory.setItem(4, item(Material.BOOKSHELF,
            ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Codex",
            List.of(SEPARATOR,
                ChatColor.GRAY + "Known entries: " + ChatColor.WHITE + profile.getCodexEntries().size())));
        // Copied into a list because fillPage needs index access.
        fillPage(inventory, holder, new ArrayList<>(categories),
            category -> item(categoryIcon(category),
                ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + categoryName(category),
                List.of(SEPARATOR,
                    ChatColor.GRAY + "Entries: " + ChatColor.WHITE + counts.getOrDefault(category, 0L),
                    "",
                    ChatColor.YELLOW + "Click to browse")),
            category -> category,
            "No codex categories.");
        finish(player, inventory, Material.PURPLE_STAINED_GLASS_PANE);
    }

    private void openCodexCategory(Player player, String category, int requestedPage) {
        PlayerProfile profile = profiles.get(player);
        // Entry ids are sorted so pages keep a stable order between openings.
        List<String> entries = codex.entries(profile, category).stream().sorted().toList();
        // The category travels in the holder's view field, which reopen and paging read back.
        RPGMenuHolder holder = new RPGMenuHolder(Kind.CODEX_CATEGORY, category, clampPage(requestedPage, entries.size()));
        Inventory inventory = create(holder, ChatColor.DARK_AQUA + "" + ChatColor.BOLD + "Codex - " + categoryName(category));
        inventory.setItem(4, item(categoryIcon(category),
            ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + categoryName(category),
            List.of(SEPARATOR, ChatColor.GRAY + "Entries: " + ChatColor.WHITE + entries.size())));
        // Entries have no click action, so only paging and Back work on this page.
        fillPage(inventory, holder, entries, id -> codexEntry(profile, category, id), id -> null,
            "No entries yet.");
        finish(player, inventory, Material.PURPLE_STAINED_GLASS_PANE);
    }

    /**
     * Each entry's name comes from where its category is defined: quest definitions, factions,
     * achievements.yml, the enchant types, fishing.yml or the profile's discovery records. Elite
     * ids are "rank:entitytype".
     */
    private ItemStack codexEntry(PlayerProfile profile, String category, String id) {
        // The category icon is the default; quest, enchant and fish entries replace it with their
        // own when one is known.
        Material icon = categoryIcon(category);
        String name;
        List<String> lore = new ArrayList<>();
        lore.add(SEPARATOR);
        switch (category) {
            case "quest" -> {
                QuestDefinition quest = quests.getDefinition(id);
                name = quest == null ? prettify(id) : quest.displayName();
                if (quest != null) icon = quest.icon();
            }
            case "faction" -> {
                name = reputation.getFactionName(id);
                // The reputation is read with the entry id exactly as the codex recorded it.
                int value = profile.getReputation(id);
                lore.add(ChatColor.GRAY + "Reputation: " + ChatColor.WHITE + value
                    + ChatColor.GRAY + " (" + reputation.getRank(value) + ")");
            }
            // Falls back to the prettified id when achievements.yml has no display name for the
            // entry.
            case "achievement" -> name = config.achievements().getString("entries." + id + ".display-name", prettify(id));
            case "enchant" -> {
                Optional<CustomEnchantType> type = CustomEnchantType.fromId(id);
                name = type.map(CustomEnchantType::getDisplayName).orElse(prettify(id));
                if (type.isPresent()) {
                    icon = type.get().getIcon();
                    lore.add(ChatColor.GRAY + type.get().getDescription());
                }
            }
            case "fish" -> {
                name = config.fishing().getString("fish." + id + ".display-name", prettify(id));
                // An unset or unknown fish icon falls back to the category icon chosen above.
                icon = material(config.fishing().getString("fish." + id + ".icon"), icon);
                lore.add(ChatColor.GRAY + "Caught: " + ChatColor.WHITE + profile.getFishCaught(id));
            }
            case "discovery" -> {
                name = discoveryName(profile, id);
                DiscoveryRecord record = profile.getDiscoveryRecords().get(id);
                if (record != null) {
                    lore.add(ChatColor.GRAY + "Found in " + ChatColor.WHITE + record.world()
                        + ChatColor.GRAY + " at " + ChatColor.WHITE + record.x() + ", " + record.y() + ", " + record.z());
                }
            }
            case "elite" -> {
                String[] parts = id.split(":", 2);
                // Splitting at the first colon, "boss:zombie" gives "Zombie (Boss)". An id with no
                // colon is prettified whole.
                name = parts.length < 2 ? prettify(id) : prettify(parts[1]) + " (" + prettify(parts[0]) + ")";
            }
            default -> name = prettify(id);
        }
        return item(icon, ChatColor.WHITE + "" + ChatColor.BOLD + name, lore);
    }

    private String categoryName(String category) {
        // Falls back to the prettified id when codex.yml does not define the category.
        return config.codex().getString("categories." + category + ".display-name", prettify(category));
    }

    private Material categoryIcon(String category) {
        // Unset or unknown material names fall back to a book.
        return material(config.codex().getString("categories." + category + ".icon"), Material.BOOK);
    }

    /**
     * The recorded name is used when DiscoveryManager kept one; otherwise the last part of the id,
     * e.g. "biome:dark_forest" gives "Dark Forest".
     */
    private String discoveryName(PlayerProfile profile, String id) {
        DiscoveryRecord record = profile.getDiscoveryRecords().get(id);
        // With no colon lastIndexOf returns -1, so the whole id is used: "ruins" gives "Ruins".
        return record != null ? record.displayName() : prettify(id.substring(id.lastIndexOf(':') + 1));
    }

    // ---------------------------------------------------------------- Fishdex

    public void openFishdex(Player player) {
        openFishdex(player, 0);
    }

    /**
     * The species are the fishing.yml fish sections, the same ones FishingService draws catches
     * from; FishingService has no list of them, so the section is read here.
     */
    private void openFishdex(Player player, int requestedPage) {
        PlayerProfile profile = profiles.get(player);
        ConfigurationSection section = config.fishing().getConfigurationSection("fish");
        // Only top-level keys are taken, one per species, in config order.
        List<String> species = section == null ? List.of() : new ArrayList<>(section.getKeys(false));
        // A species counts as found once at least one has been caught.
        long found = species.stream().filter(id -> profile.getFishCaught(id) > 0).count();
        RPGMenuHolder holder = new RPGMenuHolder(Kind.FISHDEX, "", clampPage(requestedPage, species.size()));
        Inventory inventory = create(holder, ChatColor.DARK_AQUA + "" + ChatColor.BOLD + "Fishdex");
        inventory.setItem(4, item(Material.COD,
            ChatColor.AQUA + "" + ChatColor.BOLD + "Fishdex",
            List.of(SEPARATOR,
                ChatColor.GRAY + "Species found: " + ChatColor.WHITE + found + ChatColor.DARK_GRAY + "/" + ChatColor.WHITE + species.size(),
                ChatColor.GRAY + "Fish caught: " + ChatColor.WHITE + profile.getFishCaught())));
        fillPage(inventory, holder, species, id -> {
            int caught = profile.getFishCaught(id);
            if (caught <= 0) {
                // Uncaught species reveal neither name nor icon.
                return item(Material.GRAY_DYE, ChatColor.DARK_GRAY + "" + ChatColor.BOLD + "Unknown species",
                    List.of(SEPARATOR, ChatColor.GRAY + "Not caught yet."));
            }
            // section cannot be null here: without it species is empty and fillPage returns before
            // calling this function.
            return item(material(section.getString(id + ".icon"), Material.COD),
                ChatColor.AQUA + "" + ChatColor.BOLD + section.getString(id + ".display-name", prettify(id)),
                List.of(SEPARATOR,
                    ChatColor.GRAY + "Caught: " + ChatColor.WHITE + caught,
                    ChatColor.GRAY + "Best weight: " + ChatColor.WHITE + String.format(Locale.ROOT, "%.2f kg", profile.getBestFishWeight(id)),
                    ChatColor.GRAY + "Best length: " + ChatColor.WHITE + String.format(Locale.ROOT, "%.1f cm", profile.getBestFishLength(id))));
        }, id -> null, "No fish species are configured.");
        finish(player, inventory, Material.LIGHT_BLUE_STAINED_GLASS_PANE);
    }

    // ---------------------------------------------------------------- Factions

    public void openFactions(Player player) {
        openFactions(player, 0);
    }

    private void openFactions(Player player, int requestedPage) {
        PlayerProfile profile = profiles.get(player);
        List<String> factions = reputation.getFactionIds();
        RPGMenuHolder holder = new RPGMenuHolder(Kind.FACTIONS, "", clampPage(requestedPage, factions.size()));
        Inventory inventory = create(holder, ChatColor.DARK_AQUA + "" + ChatColor.BOLD + "Factions");
        inventory.setItem(4, item(Material.SHIELD,
            ChatColor.GREEN + "" + ChatColor.BOLD + "Factions",
            List.of(SEPARATOR,
                ChatColor.GRAY + "Reputation ranges from " + ChatColor.WHITE + config.factions().getInt("settings.minimum", -1000)
                    + ChatColor.GRAY + " to " + ChatColor.WHITE + config.factions().getInt("settings.maximum", 1000) + ChatColor.GRAY + ".")));
        fillPage(inventory, holder, factions, id -> {
            // ReputationManager stores and names factions by their lower-cased id.
            String faction = id.toLowerCase(Locale.ROOT);
            int value = profile.getReputation(faction);
            // The sign of the reputation picks both the text colour and the banner: positive is
            // green, negative is red, zero is white.
            ChatColor color = value > 0 ? ChatColor.GREEN : value < 0 ? ChatColor.RED : ChatColor.WHITE;
            return item(value > 0 ? Material.GREEN_BANNER : value < 0 ? Material.RED_BANNER : Material.WHITE_BANNER,
                ChatColor.GREEN + "" + ChatColor.BOLD + reputation.getFactionName(faction),
                List.of(SEPARATOR,
                    ChatColor.GRAY + "Reputation: " + color + value,
                    ChatColor.GRAY + "Rank: " + ChatColor.WHITE + reputation.getRank(value)));
        }, id -> null, "No factions are configured.");
        finish(player, inventory, Material.GREEN_STAINED_GLASS_PANE);
    }

    // ---------------------------------------------------------------- Click routing

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        // Only the top inventory's holder decides ownership, so menus with other holders pass
        // through untouched.
        if (!(top.getHolder() instanceof RPGMenuHolder holder)) return;
        // Every click is cancelled while one of these menus is on top, including clicks in the
        // player's own inventory, so no item can be moved into or out of the menu.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        int slot = event.getRawSlot();
        // Raw slots past the top inventory belong to the player's own inventory. Negative raw
        // slots are clicks outside the window.
        if (slot < 0 || slot >= top.getSize()) return;
        // Clicks on empty slots do nothing, so Previous and Next only react when their arrow is
        // actually there.
        if (event.getCurrentItem() == null || event.getCurrentItem().getType().isAir()) return;
        if (slot == BACK_SLOT) {
            if (holder.kind == Kind.CODEX_CATEGORY) openCodex(player);
            else plugin.getMenuManager().openMain(player);
            return;
        }
        if (slot == PREV_SLOT || slot == NEXT_SLOT) {
            // A border pane in slot 48 or 50 also lands here. The open methods clamp an
            // out-of-range page such as -1 back to a valid one, and ATTRIBUTES reaches reopen's
            // empty default.
            reopen(player, holder, holder.page + (slot == NEXT_SLOT ? 1 : -1));
            return;
        }
        if (holder.kind == Kind.JOURNAL || holder.kind == Kind.CONTRACTS) {
            for (int i = 0; i < VIEW_SLOTS.length; i++) {
                if (VIEW_SLOTS[i] == slot) {
                    // Switching view always starts again at the first page.
                    openQuests(player, holder.kind, VIEWS[i], 0);
                    return;
                }
            }
        }
        // Headers, borders and non-clickable content have no action.
        String action = holder.actions.get(slot);
        if (action == null) return;
        switch (holder.kind) {
            // An id that no longer maps to an AttributeType is ignored.
            case ATTRIBUTES -> AttributeType.fromId(action).ifPresent(type -> spendAttribute(player, type));
            case JOURNAL, CONTRACTS -> questClick(player, holder, action);
            case CODEX -> openCodexCategory(player, action, 0);
            // The codex category, fishdex and factions menus have no clickable content.
            default -> {
            }
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Dragging fires InventoryDragEvent rather than a click event, so it has to be cancelled
        // separately.
        if (event.getView().getTopInventory().getHolder() instanceof RPGMenuHolder) event.setCancelled(true);
    }

    private void reopen(Player player, RPGMenuHolder holder, int page) {
        // Attributes have a single page, so they fall to the empty default.
        switch (holder.kind) {
            case JOURNAL, CONTRACTS -> openQuests(player, holder.kind, holder.view, page);
            case CODEX -> openCodex(player, page);
            case CODEX_CATEGORY -> openCodexCategory(player, holder.view, page);
            case FISHDEX -> openFishdex(player, page);
            case FACTIONS -> openFactions(player, page);
            default -> {
            }
        }
    }

    // ---------------------------------------------------------------- Helpers (MenuManager's look)

    /**
     * Places one page of elements in the content slots, records the action of each clickable one,
     * and adds Previous/Next buttons beside Back when there are more pages.
     */
    private <T> void fillPage(Inventory inventory, RPGMenuHolder holder, List<T> all, Function<T, ItemStack> icon,
                              Function<T, String> action, String emptyText) {
        if (all.isEmpty()) {
            // Slot 22 is the centre of the content area. Without content no paging buttons are
            // placed either.
            inventory.setItem(22, item(Material.PAPER, ChatColor.GRAY + emptyText, List.of()));
            return;
        }
        // Page 1 starts at element 28, since each page holds the 28 content slots.
        int start = holder.page * CONTENT_SLOTS.length;
        // The loop stops at the end of the list, so the last page may be only partly filled.
        for (int i = 0; i < CONTENT_SLOTS.length && start + i < all.size(); i++) {
            T element = all.get(start + i);
            inventory.setItem(CONTENT_SLOTS[i], icon.apply(element));
            String value = action.apply(element);
            if (value != null) holder.actions.put(CONTENT_SLOTS[i], value);
        }
        // A ceiling division: 30 elements give (30 + 27) / 28 = 2 pages, and 28 give exactly 1.
        int pages = (all.size() + CONTENT_SLOTS.length - 1) / CONTENT_SLOTS.length;
        if (holder.page > 0) {
            inventory.setItem(PREV_SLOT, item(Material.ARROW, ChatColor.YELLOW + "" + ChatColor.BOLD + "< Previous",
                List.of(ChatColor.GRAY + "Page " + holder.page + "/" + pages)));
        }
        if (holder.page < pages - 1) {
            inventory.setItem(NEXT_SLOT, item(Material.ARROW, ChatColor.YELLOW + "" + ChatColor.BOLD + "Next >",
                List.of(ChatColor.GRAY + "Page " + (holder.page + 2) + "/" + pages)));
        }
    }

    /**
     * Keeps a page inside the list, e.g. after the list shrank: page 3 of a 30-element list is 1.
     */
    private int clampPage(int page, int size) {
        // Java's integer division rounds toward zero, so an empty list gives (0 - 1) / 28 = 0.
        // Math.max also keeps last at 0, and page 0 stays valid.
        int last = Math.max(0, (size - 1) / CONTENT_SLOTS.length);
        return Math.max(0, Math.min(page, last));
    }

    private Inventory create(RPGMenuHolder holder, String title) {
        // 54 slots make six rows. The slot constants above assume this size.
        Inventory inventory = Bukkit.createInventory(holder, 54, title);
        // Linking the holder to its inventory lets getInventory return it from now on.
        holder.inventory = inventory;
        return inventory;
    }

    /**
     * Adds the Back button and the border, then opens the menu. The border goes last so it only
     * fills slots that no button took.
     */
    private void finish(Player player, Inventory inventory, Material border) {
        // The holder is read back to choose Back's label; Back in a codex category page returns to
        // the codex.
        RPGMenuHolder holder = (RPGMenuHolder) inventory.getHolder();
        inventory.setItem(BACK_SLOT, item(Material.ARROW,
            ChatColor.YELLOW + "" + ChatColor.BOLD + "Back",
            List.of(ChatColor.GRAY + (holder != null && holder.kind == Kind.CODEX_CATEGORY ? "Return to codex" : "Return to menu"))));
        fillBorder(inventory, border);
        player.openInventory(inventory);
    }

    private Material material(String name, Material fallback) {
        // A null or unknown material name gives the fallback instead of null.
        Material material = name == null ? null : Material.matchMaterial(name);
        return material == null ? fallback : material;
    }

    /**
     * "iron_guard" and "IRON_ORE" become "Iron Guard" and "Iron Ore".
     */
    private String prettify(String id) {
        StringBuilder result = new StringBuilder();
        for (String word : id.toLowerCase(Locale.ROOT).replace('_', ' ').split(" ")) {
            // Empty words from repeated or edge underscores are skipped: "a__b" gives "A B".
            if (word.isEmpty()) continue;
            if (!result.isEmpty()) result.append(' ');
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }

    /**
     * Whole numbers are shown without decimals: 25.0 gives "25", 12.5 gives "12.5".
     */
    private String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    /**
     * Rounds up to whole seconds: 90500 ms gives "1m 31s", 3 700 000 ms gives "1h 1m".
     */
    private String duration(long millis) {
        // Rounding up keeps a short remainder visible, and the minimum of 1 makes 0 ms show "1s".
        // Once hours are shown, leftover seconds are dropped.
        long seconds = Math.max(1L, (millis + 999L) / 1000L);
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        if (hours > 0) return hours + "h " + minutes + "m";
        return minutes > 0 ? minutes + "m " + seconds % 60 + "s" : seconds + "s";
    }

    /**
     * CODEX_CATEGORY is the one kind whose holder view names a codex category rather than a quest
     * view.
     */
    private enum Kind { ATTRIBUTES, JOURNAL, CONTRACTS, CODEX, CODEX_CATEGORY, FISHDEX, FACTIONS }

    /**
     * Marks an inventory as one of these menus and carries what its clicks need: the menu kind, the
     * quest view or codex category, the page, and the attribute id, quest id or category behind each
     * clickable slot. getInventory returns null until the inventory is created.
     */
    private static final class RPGMenuHolder implements InventoryHolder {
        private final Kind kind;
        /**
         * The quest view for JOURNAL and CONTRACTS, the category id for CODEX_CATEGORY, and empty
         * for the other kinds.
         */
        private final String view;
        /**
         * Already clamped when the holder is created, so fillPage can index from it directly.
         */
        private final int page;
        /**
         * Filled while the menu is built and read when it is clicked. Each open creates a fresh
         * holder, so actions from an earlier page never carry over.
         */
        private final Map<Integer, String> actions = new HashMap<>();
        /**
         * Set by create right after the inventory is made.
         */
        private Inventory inventory;

        private RPGMenuHolder(Kind kind, String view, int page) {
            this.kind = kind;
            this.view = view;
            this.page = page;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
