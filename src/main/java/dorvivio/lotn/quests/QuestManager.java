/*
 * Loads quest definitions from the quests config and drives each player's quest lifecycle, with
 * the per-player state kept in their PlayerProfile. reload parses every enabled section into the
 * shared definitions map, and accept, select and track start or resume a quest. record, called by
 * other code, adds progress to the tracked quest only, and complete grants the rewards. On the
 * next server tick, complete asks QuestRotationPolicy for a follow-up quest. A profile holds one
 * tracked quest id, so at most one quest is tracked while other active quests wait untracked. Most
 * state changes are followed by profiles.save and a quest bar refresh.
 */
package dorvivio.lotn.quests;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.economy.EconomyService;
import dorvivio.lotn.events.PlayerLevelUpEvent;
import dorvivio.lotn.events.QuestCompleteEvent;
import dorvivio.lotn.events.SkillLevelUpEvent;
import dorvivio.lotn.leveling.LevelingService;
import dorvivio.lotn.reputation.ReputationManager;
import dorvivio.lotn.skills.SkillManager;
import dorvivio.lotn.skills.SkillType;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Registered as a Bukkit listener, but every handler only calls ensureContinuity, which prunes
 * stale quest state and logs when nothing is left to do.
 */
public final class QuestManager implements Listener {
    private final LotN plugin;
    private final ConfigManager config;
    private final ProfileManager profiles;
    private final LevelingService leveling;
    private final SkillManager skills;
    private final ReputationManager reputation;
    private final EconomyService economy;
    /**
     * Keyed by lower-cased quest id in config order, with the built-in fallback appended last.
     * Every lookup lower-cases its id first, so ids match regardless of case.
     */
    private final Map<String, QuestDefinition> definitions = new LinkedHashMap<>();

    public QuestManager(LotN plugin,
                        ConfigManager config,
                        ProfileManager profiles,
                        LevelingService leveling,
                        SkillManager skills,
                        ReputationManager reputation,
                        EconomyService economy) {
        this.plugin = plugin;
        this.config = config;
        this.profiles = profiles;
        this.leveling = leveling;
        this.skills = skills;
        this.reputation = reputation;
        this.economy = economy;
        // Definitions are loaded during construction, so every public method can rely on the map
        // being populated.
        reload();
    }

    public void reload() {
        // Clearing first means a quest removed from config disappears on reload. Player progress
        // for it is only pruned later, by ensureContinuity.
        definitions.clear();
        ConfigurationSection quests = config.quests().getConfigurationSection("quests");
        if (quests != null) {
            for (String id : quests.getKeys(false)) {
                ConfigurationSection section = quests.getConfigurationSection(id);
                // A section without an enabled key counts as enabled; only an explicit false skips
                // it.
                if (section == null || !section.getBoolean("enabled", true)) {
                    continue;
                }
                QuestDefinition definition = parseDefinition(id, section);
                // A quest whose objectives were all rejected as unsupported types is dropped
                // entirely rather than kept as an instantly completable quest.
                if (!definition.objectives().isEmpty()) {
                    definitions.put(id.toLowerCase(Locale.ROOT), definition);
                } else {
                    plugin.getLogger().warning("Ignored quest " + id + " because it has no valid objectives.");
                }
            }
        }
        // Runs after the loop so it sees the complete set and can tell whether any loaded quest is
        // always available.
        ensureEndlessFallback();
    }

    private QuestDefinition parseDefinition(String id, ConfigurationSection section) {
        List<QuestObjective> objectives = new ArrayList<>();
        ConfigurationSection objectiveSection = section.getConfigurationSection("objectives");
        if (objectiveSection != null) {
            for (String objectiveId : objectiveSection.getKeys(false)) {
                ConfigurationSection raw = objectiveSection.getConfigurationSection(objectiveId);
                if (raw == null) {
                    continue;
                }
                String configuredType = raw.getString("type", "");
                QuestObjectiveType.fromString(configuredType).ifPresentOrElse(type -> {
                    String target = raw.getString("target", "ANY");
                    // KILL objectives without a description use the boss name service, giving for
                    // example "Defeat " plus the configured boss name. Otherwise the fallback is
                    // the prettified objective key, so "slay_wolves" becomes "Slay wolves".
                    String fallbackDescription = type == QuestObjectiveType.KILL
                            ? plugin.getBossNameService().configuredNameForTarget(target)
                                    .map(name -> "Defeat " + name)
                                    .orElse(prettify(objectiveId))
                            : prettify(objectiveId);
                    objectives.add(new QuestObjective(objectiveId, type, target, raw.getInt("amount", 1),
                            raw.getString("description", fallbackDescription)));
                }, () -> plugin.getLogger().warning("Ignored objective " + id + "." + objectiveId
                        + " because '" + configuredType + "' is not a supported objective type."));
            }
        }
        ConfigurationSection rewards = section.getConfigurationSection("rewards");
        Map<SkillType, Double> skillRewards = new EnumMap<>(SkillType.class);
        ConfigurationSection skillSection = rewards == null ? null : rewards.getConfigurationSection("skill-xp");
        if (skillSection != null) {
            for (String key : skillSection.getKeys(false)) {
                // Skill ids that SkillType.fromId does not recognise are skipped without a
                // warning.
                SkillType.fromId(key).ifPresent(type -> skillRewards.put(type, skillSection.getDouble(key)));
            }
        }
        Map<String, Integer> reputationRewards = new LinkedHashMap<>();
        ConfigurationSection repSection = rewards == null ? null : rewards.getConfigurationSection("reputation");
        if (repSection != null) {
            for (String key : repSection.getKeys(false)) {
                // Faction keys are stored exactly as written, with no case normalisation, unlike
                // quest ids.
                reputationRewards.put(key, repSection.getInt(key));
            }
        }
        // An unknown or misspelt icon name falls back to BOOK instead of failing the whole quest.
        Material icon = Material.matchMaterial(section.getString("icon", "BOOK"));
        if (icon == null) {
            icon = Material.BOOK;
        }
        // Without a configured cap the maximum is Integer.MAX_VALUE, which ensureEndlessFallback
        // treats as "no level cap".
        int maxLevel = section.getInt("requirements.maximum-level", Integer.MAX_VALUE);
        Map<SkillType, Integer> requiredSkills = new EnumMap<>(SkillType.class);
        ConfigurationSection requiredSkillSection = section.getConfigurationSection("requirements.skills");
        if (requiredSkillSection != null) {
            for (String key : requiredSkillSection.getKeys(false)) {
                SkillType.fromId(key).ifPresent(type -> requiredSkills.put(type, requiredSkillSection.getInt(key)));
            }
        }
        Set<String> requiredDiscoveries = new HashSet<>();
        for (String discovery : section.getStringList("requirements.discoveries")) {
            // Discoveries are lower-cased so the containsAll check in isAvailable compares like
            // with like, provided profile discoveries are stored the same way.
            requiredDiscoveries.add(discovery.toLowerCase(Locale.ROOT));
        }
        // Collections are copied into immutable forms. The completed-quest requirement is
        // lower-cased so it matches the lower-cased ids stored in completed sets.
        return new QuestDefinition(
                id.toLowerCase(Locale.ROOT),
                section.getString("display-name", prettify(id)),
                section.getStringList("description"),
                icon,
                section.getString("category", "adventure"),
                List.copyOf(objectives),
                rewards == null ? 0.0 : rewards.getDouble("experience", 0.0),
                Map.copyOf(skillRewards),
                rewards == null ? 0.0 : rewards.getDouble("money", 0.0),
                Map.copyOf(reputationRewards),
                rewards == null ? List.of() : rewards.getStringList("items"),
                section.getInt("requirements.minimum-level", 1),
                maxLevel,
                section.getString("requirements.permission", ""),
                section.getBoolean("repeatable", false),
                section.getLong("cooldown-seconds", 0L),
                section.getBoolean("ordered", false),
                section.getString("requirements.completed-quest", "").toLowerCase(Locale.ROOT),
                Set.copyOf(requiredDiscoveries),
                Map.copyOf(requiredSkills));
    }

    public boolean accept(Player player, String questId) {
        // Refuses when the quest system is switched off, the player's world is disabled or their
        // character is not unlocked. The same checks gate record and ensureContinuity.
        if (!config.main().getBoolean("systems.quests", true) || !config.isWorldEnabled(player.getWorld())
                || !plugin.getCharacterManager().isUnlocked(player)) return false;
        QuestDefinition quest = definitions.get(questId.toLowerCase(Locale.ROOT));
        // isAvailable repeats the system and world checks and adds the level, permission, chain,
        // discovery, skill and cooldown requirements.
        if (quest == null || !isAvailable(player, quest)) {
            return false;
        }
        return acceptDefinition(player, quest);
    }

    private boolean acceptDefinition(Player player, QuestDefinition quest) {
        PlayerProfile profile = profiles.get(player);
        // Clears a stale tracked id first, so a quest deleted from config cannot block the player
        // from choosing a new one.
        repairTrackedQuest(profile);
        if (!profile.getTrackedQuestId().isBlank()) {
            player.sendMessage(ChatColor.YELLOW + "Disable your current active quest before choosing another.");
            return false;
        }
        // Guards against accepting twice, which would reset existing progress by replacing the
        // QuestProgress entry.
        if (profile.getActiveQuests().containsKey(quest.id())
                || !quest.repeatable() && profile.getCompletedQuests().contains(quest.id())) {
            return false;
        }
        QuestProgress progress = new QuestProgress(quest.id());
        for (QuestObjective objective : quest.objectives()) {
            // Places the player has already discovered count at once. For a DISCOVER objective
            // requiring 1 whose target the player already has, progress is set straight to 1/1.
            if (objective.type() == QuestObjectiveType.DISCOVER
                    && profile.getDiscoveries().stream()
                    .anyMatch(discovery -> objective.matches(QuestObjectiveType.DISCOVER, discovery))) {
                progress.addProgress(objective.id(), objective.required(), objective.required());
            }
        }
        // The quest is stored, tracked and saved before the completion check. A quest made only of
        // pre-satisfied DISCOVER objectives therefore completes immediately inside this call.
        profile.getActiveQuests().put(quest.id(), progress);
        profile.trackQuest(quest.id());
        profiles.save(profile);
        player.sendMessage(ChatColor.GOLD + "LotN: Quest accepted - "
                + ChatColor.YELLOW + quest.displayName() + ".");
        refreshQuestBar(player);
        if (plugin.getVisualEffects() != null) {
            plugin.getVisualEffects().questAccepted(player);
        }
        if (isComplete(quest, progress)) {
            complete(player, quest);
        }
        return true;
    }

    public boolean track(Player player, String questId) {
        PlayerProfile profile = profiles.get(player);
        // A null id becomes an empty string, which never matches a definition key, so the method
        // returns false.
        String normalized = questId == null ? "" : questId.toLowerCase(Locale.ROOT);
        QuestDefinition quest = definitions.get(normalized);
        if (quest == null || !profile.getActiveQuests().containsKey(normalized)) return false;
        repairTrackedQuest(profile);
        // Re-tracking the quest that is already tracked passes this check; only switching away
        // from a different tracked quest is refused.
        if (!profile.getTrackedQuestId().isBlank() && !profile.getTrackedQuestId().equals(normalized)) {
            player.sendMessage(ChatColor.YELLOW + "Disable your current active quest before choosing another.");
            return false;
        }
        // Nothing is saved or announced if the profile refuses the change.
        if (!profile.trackQuest(normalized)) return false;
        profiles.save(profile);
        player.sendMessage(ChatColor.GREEN + "Now tracking: " + ChatColor.YELLOW + quest.displayName() + ".");
        refreshQuestBar(player);
        return true;
    }

    public boolean select(Player player, String questId) {
        String normalized = questId == null ? "" : questId.toLowerCase(Locale.ROOT);
        PlayerProfile profile = profiles.get(player);
        // Active quests are resumed through track; anything else goes through the full accept
        // checks. activateNextQuest relies on this to either resume or start its chosen quest.
        if (profile.getActiveQuests().containsKey(normalized)) {
            return track(player, normalized);
        }
        return accept(player, normalized);
    }

    public boolean makeInactive(Player player, String questId) {
        PlayerProfile profile = profiles.get(player);
        String normalized = questId == null ? "" : questId.toLowerCase(Locale.ROOT);
        QuestDefinition quest = definitions.get(normalized);
        // Only the currently tracked quest can be moved to inactive. Its progress stays in the
        // active map, so getSelectable lists it and select can resume it later.
        if (quest == null || !profile.getActiveQuests().containsKey(normalized)
                || !profile.getTrackedQuestId().equals(normalized)) {
            return false;
        }
        profile.setTrackedQuestId("");
        profiles.save(profile);
        player.sendMessage(ChatColor.YELLOW + "Quest moved to inactive: " + ChatColor.GOLD
                + quest.displayName() + ChatColor.YELLOW + ".");
        refreshQuestBar(player);
        return true;
    }

    public void record(Player player, QuestObjectiveType type, String target, int amount) {
        // Zero or negative amounts are ignored. The permission check applies only to gaining
        // progress, not to accepting quests.
        if (amount <= 0 || !config.main().getBoolean("systems.quests", true)
                || !player.hasPermission("lotn.progress.quests")
                || !config.isWorldEnabled(player.getWorld())
                || !plugin.getCharacterManager().isUnlocked(player)) {
            return;
        }
        PlayerProfile profile = profiles.get(player);
        boolean changed = false;
        List<QuestDefinition> completed = new ArrayList<>();
        // Only the tracked quest receives progress.
        QuestProgress trackedProgress = profile.getActiveQuests().get(profile.getTrackedQuestId());
        // When no quest is tracked, or the tracked id has no progress entry, nothing is recorded.
        if (trackedProgress == null) return;
        for (QuestProgress progress : List.of(trackedProgress)) {
            QuestDefinition quest = definitions.get(progress.getQuestId());
            if (quest == null) {
                continue;
            }
            for (QuestObjective objective : quest.objectives()) {
                // In an ordered quest only the first unfinished objective in list order can
                // receive progress, even if a later objective matches this event.
                if (quest.ordered() && !isCurrentOrderedObjective(quest, progress, objective)) {
                    continue;
                }
                if (!objective.matches(type, target)) {
                    continue;
                }
                int before = progress.getProgress(objective.id());
                // The returned value is compared with the previous one to detect a real change. A
                // result equal to before means the amount had no effect, so no save or bar refresh
                // is triggered.
                int after = progress.addProgress(objective.id(), amount, objective.required());
                if (after != before) {
                    changed = true;
                    // The stage is recalculated after each change so it reflects the leading run
                    // of finished objectives.
                    updateStage(quest, progress);
                    refreshQuestBar(player);
                }
            }
            if (isComplete(quest, progress)) {
                completed.add(quest);
            }
        }
        // The profile is saved once per call, however many objectives advanced.
        if (changed) {
            profiles.save(profile);
        }
        // Rewards are granted only after the progress save above.
        for (QuestDefinition quest : completed) {
            complete(player, quest);
        }
    }

    private boolean isCurrentOrderedObjective(QuestDefinition quest,
                                              QuestProgress progress,
                                              QuestObjective candidate) {
        // Walks objectives in list order and returns whether the candidate is the first unfinished
        // one. With A at 5/5 and B at 2/4, only B qualifies. When every objective is finished, no
        // candidate is current.
        for (QuestObjective objective : quest.objectives()) {
            if (progress.getProgress(objective.id()) < objective.required()) {
                return objective.id().equals(candidate.id());
            }
        }
        return false;
    }

    private boolean isComplete(QuestDefinition quest, QuestProgress progress) {
        // An empty objective list would count as complete, but reload never keeps such definitions
        // and the fallback has one objective.
        return quest.objectives().stream().allMatch(objective ->
                progress.getProgress(objective.id()) >= objective.required());
    }

    private void complete(Player player, QuestDefinition quest) {
        PlayerProfile profile = profiles.get(player);
        // A null result from finishQuest ends the call, so no cooldown, codex entry or reward is
        // applied twice for the same completion.
        if (profile.finishQuest(quest.id(), quest.repeatable()) == null) {
            return;
        }
        if (quest.repeatable()) {
            // The cooldown is stored as an absolute epoch-millisecond deadline. With
            // cooldown-seconds 300 the quest becomes available again 300000 ms after completion;
            // isAvailable compares against that value.
            profile.getQuestCooldowns().put(quest.id(), System.currentTimeMillis() + quest.cooldownSeconds() * 1000L);
        }
        profile.getCodexEntries().add("quest:" + quest.id());
        // The finished state is saved before any reward is paid out, so reward handlers see the
        // quest as already completed.
        profiles.save(profile);
        refreshQuestBar(player);
        if (quest.experienceReward() > 0) {
            leveling.awardExperience(player, quest.experienceReward(), "quest: " + quest.id());
        }
        quest.skillExperienceRewards().forEach((skill, amount) ->
                skills.awardExperience(player, skill, amount, "quest"));
        // Money is only deposited when the economy service reports itself enabled; otherwise the
        // money reward is skipped.
        if (quest.moneyReward() > 0 && economy.isEnabled()) {
            economy.deposit(player, quest.moneyReward());
        }
        quest.reputationRewards().forEach((faction, amount) ->
                reputation.change(player, faction, amount, "quest"));
        giveItems(player, quest.itemRewards());
        plugin.getServer().getPluginManager().callEvent(new QuestCompleteEvent(player, quest));
        player.sendTitle(ChatColor.GOLD + "Quest Complete",
                ChatColor.YELLOW + quest.displayName(), 10, 50, 15);
        if (plugin.getVisualEffects() != null) {
            plugin.getVisualEffects().questComplete(player);
        }
        // The follow-up runs one tick later, after the rewards and QuestCompleteEvent handlers
        // have finished in the current tick.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            ensureContinuity(player);
            activateNextQuest(player, quest);
        });
    }

    private void activateNextQuest(Player player, QuestDefinition completedQuest) {
        // Does nothing if the player logged off or already tracks a quest, for example one started
        // by a QuestCompleteEvent handler.
        if (!player.isOnline() || getTracked(player) != null) return;
        List<QuestDefinition> selectable = getSelectable(player, false);
        List<QuestDefinition> contracts = selectable.stream()
                .filter(QuestDefinition::isContract)
                .toList();
        // Contract quests are preferred. Only when none is selectable does the pool fall back to
        // every selectable quest.
        List<QuestDefinition> pool = contracts.isEmpty() ? selectable : contracts;
        // The rotation policy receives all definition ids in map order, the ids allowed by the
        // pool and the just-completed id. A blank result means it chose nothing.
        String nextId = QuestRotationPolicy.chooseNextId(new ArrayList<>(definitions.keySet()),
                pool.stream().map(QuestDefinition::id).toList(),
                completedQuest.id());
        if (nextId.isBlank()) {
            plugin.getLogger().warning("No quest could be activated after "
                    + completedQuest.id() + " for " + player.getName() + ".");
            refreshQuestBar(player);
            return;
        }
        // select re-runs the availability checks, so the chosen quest can still be refused; the
        // announcement only follows a successful select.
        if (select(player, nextId)) {
            QuestDefinition next = definitions.get(nextId);
            if (next != null) {
                player.sendMessage(ChatColor.GOLD + "Next quest active: "
                        + ChatColor.YELLOW + next.displayName() + ChatColor.GOLD + ".");
            }
        }
    }

    private void giveItems(Player player, List<String> itemRewards) {
        for (String encoded : itemRewards) {
            // Entries use "MATERIAL" or "MATERIAL:amount". "BREAD:5" gives 5 bread, while
            // "BREAD:abc" and "BREAD:0" both give 1. Entries with an unknown material are skipped.
            String[] parts = encoded.split(":", 2);
            Material material = Material.matchMaterial(parts[0]);
            if (material == null) {
                continue;
            }
            int amount = 1;
            if (parts.length > 1) {
                try {
                    amount = Math.max(1, Integer.parseInt(parts[1]));
                } catch (NumberFormatException ignored) {
                }
            }
            // The amount is capped at one stack. "DIAMOND:100" gives 64 and "ENDER_PEARL:20" gives
            // 16.
            ItemStack item = new ItemStack(material, Math.min(material.getMaxStackSize(), amount));
            // Whatever addItem cannot fit into the inventory is dropped at the player's feet
            // rather than lost.
            player.getInventory().addItem(item).forEach((slot, leftover) ->
                    player.getWorld().dropItemNaturally(player.getLocation(), leftover));
        }
    }

    public boolean isAvailable(Player player, QuestDefinition quest) {
        if (!config.main().getBoolean("systems.quests", true) || !config.isWorldEnabled(player.getWorld())) {
            return false;
        }
        PlayerProfile profile = profiles.get(player);
        // Active quests are not offered again; getSelectable lists them separately.
        if (profile.getActiveQuests().containsKey(quest.id())) {
            return false;
        }
        if (!quest.repeatable() && profile.getCompletedQuests().contains(quest.id())) {
            return false;
        }
        // Both level bounds are inclusive. A quest with minimum 5 and maximum 10 accepts levels 5
        // through 10.
        if (profile.getLevel() < quest.minimumLevel() || profile.getLevel() > quest.maximumLevel()) {
            return false;
        }
        if (!quest.permission().isBlank() && !player.hasPermission(quest.permission())) {
            return false;
        }
        // chainAfter is blank when no prerequisite quest is configured.
        if (!quest.chainAfter().isBlank() && !profile.getCompletedQuests().contains(quest.chainAfter())) {
            return false;
        }
        if (!profile.getDiscoveries().containsAll(quest.requiredDiscoveries())) {
            return false;
        }
        for (Map.Entry<SkillType, Integer> requirement : quest.requiredSkills().entrySet()) {
            // Base skill levels are compared, so any bonuses the profile tracks separately do not
            // count toward a requirement.
            if (profile.getBaseSkillLevel(requirement.getKey()) < requirement.getValue()) {
                return false;
            }
        }
        // Quests with no cooldown entry default to 0 and are ready at once.
        long readyAt = profile.getQuestCooldowns().getOrDefault(quest.id(), 0L);
        return readyAt <= System.currentTimeMillis();
    }

    @EventHandler
    public void onLevelUp(PlayerLevelUpEvent event) {
        ensureContinuity(event.getPlayer());
    }

    @EventHandler
    public void onSkillLevelUp(SkillLevelUpEvent event) {
        ensureContinuity(event.getPlayer());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Continuity is checked on the next tick instead of inside the join event.
        plugin.getServer().getScheduler().runTask(plugin, () -> ensureContinuity(event.getPlayer()));
    }

    public String getTrackedQuestName(Player player) {
        QuestDefinition quest = getTracked(player);
        return quest == null ? "No active quest" : quest.displayName();
    }

    public String getTrackedQuestProgress(Player player) {
        PlayerProfile profile = profiles.get(player);
        QuestDefinition quest = getTracked(player);
        if (quest != null) {
            QuestProgress progress = profile.getActiveQuests().get(quest.id());
            if (progress != null) {
                for (QuestObjective objective : quest.objectives()) {
                    int current = progress.getProgress(objective.id());
                    if (current < objective.required()) {
                        // Shows the first unfinished objective in list order, for example "Kill
                        // hostile mobs 3/10". "Open /journal" is returned when nothing is tracked
                        // or every objective is already met.
                        return objective.description() + " " + current + "/" + objective.required();
                    }
                }
            }
        }
        return "Open /journal";
    }

    public double getTrackedQuestCompletion(Player player) {
        PlayerProfile profile = profiles.get(player);
        QuestDefinition quest = getTracked(player);
        if (quest == null) return 0.0;
        QuestProgress progress = profile.getActiveQuests().get(quest.id());
        if (progress == null || quest.objectives().isEmpty()) return 0.0;
        long current = 0;
        long required = 0;
        for (QuestObjective objective : quest.objectives()) {
            // Each objective's progress is capped at its requirement. With requirements 10 and 5
            // and progress 4 and 7, the result is (4 + 5) / 15 = 0.6. The max of 1 keeps the
            // divisor above zero.
            required += Math.max(1, objective.required());
            current += Math.min(objective.required(), progress.getProgress(objective.id()));
        }
        return required == 0 ? 0.0 : (double) current / required;
    }

    private void refreshQuestBar(Player player) {
        if (plugin.getQuestBarService() != null) {
            plugin.getQuestBarService().refresh(player);
        }
    }

    public List<QuestDefinition> getAvailable(Player player, boolean contractsOnly) {
        // Keeps definition order and optionally restricts the list to contract quests.
        return definitions.values().stream()
                .filter(quest -> !contractsOnly || quest.isContract())
                .filter(quest -> isAvailable(player, quest))
                .toList();
    }

    public List<QuestDefinition> getSelectable(Player player, boolean contractsOnly) {
        PlayerProfile profile = profiles.get(player);
        Map<String, QuestDefinition> selectable = new LinkedHashMap<>();
        // Active but untracked quests come first. The tracked quest is left out because it is
        // already being followed.
        for (String questId : profile.getActiveQuests().keySet()) {
            if (questId.equals(profile.getTrackedQuestId())) {
                continue;
            }
            QuestDefinition quest = definitions.get(questId);
            if (quest != null && (!contractsOnly || quest.isContract())) {
                selectable.put(quest.id(), quest);
            }
        }
        for (QuestDefinition quest : getAvailable(player, contractsOnly)) {
            // putIfAbsent keeps a quest listed once when it is both active and available.
            selectable.putIfAbsent(quest.id(), quest);
        }
        return List.copyOf(selectable.values());
    }

    public List<QuestDefinition> getActive(Player player) {
        PlayerProfile profile = profiles.get(player);
        // Returns at most one quest. Unlike getTracked, it does not repair a stale tracked id
        // first.
        QuestDefinition tracked = definitions.get(profile.getTrackedQuestId());
        return tracked == null ? List.of() : List.of(tracked);
    }

    public QuestDefinition getTracked(Player player) {
        PlayerProfile profile = profiles.get(player);
        // The repair changes the profile in memory without saving; the next save persists it.
        repairTrackedQuest(profile);
        return definitions.get(profile.getTrackedQuestId());
    }

    public void ensureContinuity(Player player) {
        if (!config.main().getBoolean("systems.quests", true)
                || !config.isWorldEnabled(player.getWorld())
                || !plugin.getCharacterManager().isUnlocked(player)) return;
        PlayerProfile profile = profiles.get(player);
        String before = profile.getTrackedQuestId();
        // Drops progress for quests whose definitions no longer exist, for example after a reload
        // removed them.
        boolean removedMissing = profile.getActiveQuests().entrySet()
                .removeIf(entry -> !definitions.containsKey(entry.getKey()));
        repairTrackedQuest(profile);
        // The profile is saved only when something was pruned or the tracked id changed.
        if (removedMissing || !before.equals(profile.getTrackedQuestId())) {
            profiles.save(profile);
        }
        List<QuestDefinition> available = getAvailable(player, false);
        // Only logs. No quest is started here.
        if (profile.getActiveQuests().isEmpty() && available.isEmpty()) {
            plugin.getLogger().warning("No valid quest is configured for " + player.getName() + ".");
        }
    }

    // Guarantees at least one repeatable quest without any requirement, so players always have something to do.
    private void ensureEndlessFallback() {
        // A quest counts as evergreen when it is repeatable with no cooldown, allows level 1 with
        // no level cap, and has no permission, chain, discovery or skill requirement.
        boolean hasEvergreenQuest = definitions.values().stream().anyMatch(quest ->
                quest.repeatable()
                        && quest.cooldownSeconds() <= 0
                        && quest.minimumLevel() <= 1
                        && quest.maximumLevel() == Integer.MAX_VALUE
                        && quest.permission().isBlank()
                        && quest.chainAfter().isBlank()
                        && quest.requiredDiscoveries().isEmpty()
                        && quest.requiredSkills().isEmpty());
        if (hasEvergreenQuest) {
            return;
        }
        QuestDefinition fallback = new QuestDefinition(
                "monster_hunt",
                "Monster Hunt",
                List.of("Kill 10 hostile mobs."),
                Material.IRON_SWORD,
                "repeatable",
                List.of(new QuestObjective("hostile_mobs", QuestObjectiveType.KILL, "HOSTILE", 10,
                        "Kill hostile mobs")),
                50.0,
                Map.of(),
                0.0,
                Map.of(),
                List.of(),
                1,
                Integer.MAX_VALUE,
                "",
                true,
                0L,
                false,
                "",
                Set.of(),
                Map.of());
        // Uses put, so a configured "monster_hunt" that failed the evergreen test is replaced by
        // this built-in version.
        definitions.put(fallback.id(), fallback);
        plugin.getLogger().warning("No always-available repeatable quest was configured. "
                + "Added the built-in Monster Hunt fallback.");
    }

    private void repairTrackedQuest(PlayerProfile profile) {
        // Clears the tracked id when it points at a quest that is not active or has no definition.
        // Callers decide whether to save.
        if (profile.getTrackedQuestId().isBlank()) return;
        if (!profile.getActiveQuests().containsKey(profile.getTrackedQuestId())
                || !definitions.containsKey(profile.getTrackedQuestId())) {
            profile.setTrackedQuestId("");
        }
    }

    private void updateStage(QuestDefinition quest, QuestProgress progress) {
        // Counts finished objectives from the start of the list and stops at the first unfinished
        // one. With A done, B unfinished and C done, the stage is 1.
        int stage = 0;
        for (QuestObjective objective : quest.objectives()) {
            if (progress.getProgress(objective.id()) < objective.required()) {
                break;
            }
            stage++;
        }
        progress.setStage(stage);
    }

    public QuestDefinition getDefinition(String id) {
        return id == null ? null : definitions.get(id.toLowerCase(Locale.ROOT));
    }

    public Map<String, QuestDefinition> getDefinitions() {
        // Returns an unmodifiable snapshot. Map.copyOf does not keep the insertion order of the
        // underlying LinkedHashMap.
        return Map.copyOf(definitions);
    }

    private String prettify(String id) {
        // Underscores become spaces and only each word's first letter is upper-cased, so
        // "iron_ore" becomes "Iron Ore" and "ironOre" stays "IronOre".
        String[] words = id.replace('_', ' ').split(" ");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (!result.isEmpty()) {
                result.append(' ');
            }
            if (!word.isEmpty()) {
                result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return result.toString();
    }
}
