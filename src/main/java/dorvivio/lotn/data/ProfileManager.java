/*
 * Caches player profiles in a concurrent map, loads them lazily from per-player YAML files and
 * saves them by copying each profile into a YamlConfiguration snapshot whose write runs on one
 * background thread. queueSave records the snapshot, a rising generation number and the scheduled
 * task under saveLock. flushOne writes only while its generation is still the newest, and load
 * reads a still-pending snapshot before the file. close refuses further saves, snapshots every
 * cached profile, queues those writes and waits up to ten seconds for the thread to drain. Loading
 * also migrates older data versions, clamps values into range and accepts legacy keys.
 */
package dorvivio.lotn.data;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import dorvivio.lotn.LotN;
import dorvivio.lotn.attributes.AttributeType;
import dorvivio.lotn.enchants.CustomEnchantType;
import dorvivio.lotn.quests.QuestProgress;
import dorvivio.lotn.skills.SkillNodeType;
import dorvivio.lotn.skills.SkillType;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Coordinates in-memory profiles with asynchronous YAML persistence.
 *
 * <p>Snapshots are copied on the calling thread and written by a one-thread
 * executor. Each queued save carries a generation number, so only the newest
 * pending snapshot per player is written. Finished writes use an atomic
 * same-directory move where the filesystem supports it, falling back to a
 * plain replacing move otherwise.</p>
 */
public final class ProfileManager implements AutoCloseable {

    private final LotN plugin;
    private final File folder;
    /**
     * Filled by get through computeIfAbsent and emptied one player at a time by unload; saveAll
     * and close iterate it.
     */
    private final Map<UUID, PlayerProfile> profiles = new ConcurrentHashMap<>();
    /**
     * A single thread runs every write, so two writes for the same player never overlap and close
     * can drain them all with shutdown and awaitTermination.
     */
    private final ScheduledExecutorService saveExecutor;
    /**
     * Newest unwritten snapshot per player, kept until the write of its own generation finishes,
     * so load can read it meanwhile.
     */
    private final Map<UUID, YamlConfiguration> pendingSnapshots = new ConcurrentHashMap<>();
    /**
     * The task currently scheduled per player, kept so a newer queueSave can cancel it.
     */
    private final Map<UUID, ScheduledFuture<?>> pendingTasks = new ConcurrentHashMap<>();
    /**
     * Generation of the newest save queued per player; flushOne compares its own generation
     * against this entry.
     */
    private final Map<UUID, Long> pendingGenerations = new ConcurrentHashMap<>();
    /**
     * Guards the three pending maps, nextSaveGeneration and the closed check together so
     * queueSave, flushOne, load and close see them change as one step.
     */
    private final Object saveLock = new Object();

    /**
     * One counter shared by all players and only incremented under saveLock, so each queued save
     * gets a distinct value and a stale task can never match a newer entry.
     */
    private long nextSaveGeneration;

    /**
     * Holds -1 while no Bukkit repeating task is scheduled; startAutosave and close both test it.
     */
    private int autosaveTaskId = -1;
    /**
     * Set once by close under saveLock; from then on queueSave drops every request.
     */
    private volatile boolean closed;

    public ProfileManager(LotN plugin) {
        this.plugin = plugin;
        // Profiles are stored as one YAML file per player in a players folder under the plugin
        // data folder.
        this.folder = new File(plugin.getDataFolder(), "players");
        // A failed mkdirs only logs, so the constructor still completes.
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("Could not create player data folder: " + folder);
        }
        // The daemon flag keeps this thread from holding the JVM open; close is what waits for
        // queued writes.
        this.saveExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "LotN-Profile-Save");
            thread.setDaemon(true);
            return thread;
        });
    }

    public PlayerProfile get(Player player) {
        return get(player.getUniqueId());
    }

    public PlayerProfile get(OfflinePlayer player) {
        return get(player.getUniqueId());
    }

    public PlayerProfile get(UUID uuid) {
        // ConcurrentHashMap runs load at most once for an absent key, and the result is cached
        // even when no file or pending snapshot exists, in which case it is a fresh default
        // profile.
        return profiles.computeIfAbsent(uuid, this::load);
    }

    /**
     * Returns the cached profile without creating or loading a profile from disk.
     */
    public PlayerProfile getIfLoaded(UUID uuid) {
        // Returns null when the player is not cached.
        return profiles.get(uuid);
    }
    /**
     * Checks character names against both cached and persisted profiles. The
     * files are only parsed when no in-memory duplicate was found.
     */
    public boolean isCharacterNameTaken(String name, UUID except) {
        // A null or blank name never counts as taken.
        if (name == null || name.isBlank()) {
            return false;
        }
        // The input is trimmed and lowercased with the root locale, so " Aria " and "aria" compare
        // equal.
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        // The excepted player and profiles without a created character are skipped.
        for (PlayerProfile profile : profiles.values()) {
            if (!profile.getUuid().equals(except) && profile.isCharacterCreated()
                    && profile.getCharacterName().toLowerCase(Locale.ROOT).equals(normalized)) {
                return true;
            }
        }
        // Only names ending in .yml are listed, so temporary .yml.tmp files and the backups folder
        // are left out.
        File[] files = folder.listFiles((directory, filename) -> filename.endsWith(".yml"));
        // listFiles returns null when the folder is missing or unreadable, which is treated as no
        // duplicate.
        if (files == null) {
            return false;
        }
        for (File file : files) {
            // Cuts the four characters of ".yml" to leave the UUID text, e.g. "<uuid>.yml" becomes
            // "<uuid>".
            String id = file.getName().substring(0, file.getName().length() - 4);
            try {
                // The excepted player's own file is skipped, and a file whose name is not a UUID
                // is skipped through the caught exception.
                if (UUID.fromString(id).equals(except)) {
                    continue;
                }
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            // Every remaining file is parsed on every call, so the cost grows with the number of
            // stored players.
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            if (yaml.getBoolean("identity.character-created", false)
                    && normalized.equals(yaml.getString("identity.character-name", "").trim().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
    public void unload(Player player) {
        // The profile leaves the cache first and is then queued with no delay; its snapshot stays
        // pending until written, so a quick rejoin loads it instead of the older file.
        PlayerProfile profile = profiles.remove(player.getUniqueId());
        if (profile != null) {
            queueSave(profile, 0L);
        }
    }

    public void startAutosave() {
        // A second call while autosave is scheduled does nothing.
        if (autosaveTaskId != -1) {
            return;
        }

        // Interval in server ticks from config, default 6000, raised to at least 200, so a
        // configured 100 becomes 200; it is used as both first delay and period.
        long interval = Math.max(200L, plugin.getLotNConfigManager().main().getLong("storage.autosave-ticks", 6000L));
        // A sync repeating task runs saveAll on the server main thread, so snapshots are taken
        // there.
        autosaveTaskId = plugin.getServer().getScheduler()
                .scheduleSyncRepeatingTask(plugin, this::saveAll, interval, interval);
    }

    public void saveAll() {
        // Each cached profile is queued with the two-second delay; a later save inside that window
        // replaces it.
        for (PlayerProfile profile : profiles.values()) {
            save(profile);
        }
    }

    /**
     * Captures a snapshot now and persists it asynchronously.
     */
    public void save(PlayerProfile profile) {
        // Each call cancels the player's pending task and schedules a new one two seconds out,
        // e.g. saves at 0 s and 1 s: generation 1 is cancelled and generation 2 writes at 3 s.
        queueSave(profile, 2000L);
    }

    private void queueSave(PlayerProfile profile, long delayMillis) {
        // The snapshot is copied on the caller's thread and before taking the lock, so the save
        // thread never reads the live profile and the lock is not held during the copy.
        YamlConfiguration snapshot = createSnapshot(profile);
        UUID uuid = profile.getUuid();
        synchronized (saveLock) {
            // After close the fresh snapshot is simply discarded.
            if (closed) {
                return;
            }
            // Pre-increment, so the first save ever gets generation 1.
            long generation = ++nextSaveGeneration;
            pendingSnapshots.put(uuid, snapshot);
            pendingGenerations.put(uuid, generation);
            // cancel(false) does not interrupt a write already running; that write finishes and
            // the new task runs after it on the same thread, so the newer snapshot lands last.
            ScheduledFuture<?> previous = pendingTasks.remove(uuid);
            if (previous != null) {
                previous.cancel(false);
            }
            // A negative delay is clamped to zero.
            ScheduledFuture<?> scheduled = saveExecutor.schedule(
                    () -> flushOne(uuid, generation), Math.max(0L, delayMillis), TimeUnit.MILLISECONDS);
            pendingTasks.put(uuid, scheduled);
        }
    }

    private void flushOne(UUID uuid, long generation) {
        YamlConfiguration snapshot;
        synchronized (saveLock) {
            // Only a task whose generation is still the newest one queued for the player writes.
            // A task that was cancelled too late to stop, or whose generation close() cleared,
            // writes nothing. Boxed Long values compare with equals.
            if (!Long.valueOf(generation).equals(pendingGenerations.get(uuid))) {
                return; // An older scheduled task lost to a newer snapshot.
            }
            snapshot = pendingSnapshots.get(uuid);
            // Only the task entry is dropped here, so a queueSave arriving during the write finds
            // nothing to cancel and just schedules its own task.
            pendingTasks.remove(uuid);
        }
        if (snapshot != null) {
            // The write runs outside the lock so queueSave and load are not blocked by disk I/O.
            writeSnapshot(uuid, snapshot);
        }
        // The snapshot stays pending until its file is written, so a load meanwhile reads it
        // rather than the older file. A newer save queued during the write keeps its own.
        synchronized (saveLock) {
            // The two-argument remove drops the entry only while it still maps to this generation.
            if (pendingGenerations.remove(uuid, generation)) {
                pendingSnapshots.remove(uuid);
            }
        }
    }

    /**
     * Every collection is copied into a new HashMap or a new list, and lists are sorted, so the
     * snapshot shares no mutable collection with the profile and files keep a stable order.
     */
    private YamlConfiguration createSnapshot(PlayerProfile profile) {
        YamlConfiguration yaml = new YamlConfiguration();
        // Stamps the current data version, which load compares against to decide on backup and
        // migration.
        yaml.set("data-version", PlayerProfile.CURRENT_DATA_VERSION);
        yaml.set("identity.minecraft-username", profile.getMinecraftUsername());
        yaml.set("identity.character-name", profile.getCharacterName());
        yaml.set("identity.character-created", profile.isCharacterCreated());
        // Level, progress and perk points are written under both flat keys and progression keys;
        // load prefers the progression keys and falls back to the flat ones.
        yaml.set("level", profile.getLevel());
        yaml.set("progress", profile.getProgress());
        yaml.set("skill-points", profile.getSkillPoints());
        yaml.set("progression.overall-player-level", profile.getLevel());
        yaml.set("progression.overall-player-xp", profile.getProgress());
        yaml.set("progression.available-perk-points", profile.getAvailablePerkPoints());
        yaml.set("upgrade-points", profile.getUpgradePoints());
        yaml.set("attribute-points", profile.getAttributePoints());
        yaml.set("origin", profile.getOrigin());
        yaml.set("quests.tracked", profile.getTrackedQuestId());
        yaml.set("vitals.max-health", profile.getMaxHealth());
        yaml.set("vitals.max-stamina", profile.getMaxStamina());
        yaml.set("vitals.max-magicka", profile.getMaxMagicka());
        yaml.set("vitals.stamina", profile.getStamina());
        yaml.set("vitals.magicka", profile.getMagicka());
        yaml.set("bounty.kills", profile.getBountyKills());
        yaml.set("bounty.level", profile.getBountyLevel());
        yaml.set("carry-weight", profile.getCarryWeight());
        yaml.set("max-carry-weight-base", profile.getMaxCarryWeight());

        yaml.set("fishing.fish-caught", profile.getFishCaught());
        yaml.set("fishing.fish-sold-value", profile.getFishSoldValue());
        yaml.set("fishing.biggest-fish-weight", profile.getBiggestFishWeight());
        yaml.set("fishing.biggest-fish-weight-name", profile.getBiggestFishWeightName());
        yaml.set("fishing.biggest-fish-length", profile.getBiggestFishLength());
        yaml.set("fishing.biggest-fish-length-name", profile.getBiggestFishLengthName());
        yaml.set("fishing.most-expensive-fish", profile.getMostExpensiveFish());
        yaml.set("fishing.most-expensive-fish-name", profile.getMostExpensiveFishName());
        yaml.set("fishing.rarest-fish-name", profile.getRarestFishName());
        yaml.set("fishing.rarest-fish-rank", profile.getRarestFishRank());
        yaml.set("fishing.caught-by-type", new HashMap<>(profile.getFishCaughtByType()));
        yaml.set("fishing.best-weight-by-type", new HashMap<>(profile.getFishBestWeightByType()));
        yaml.set("fishing.best-length-by-type", new HashMap<>(profile.getFishBestLengthByType()));
        // A skill gets a level entry only on its first level-up, so skills that have experience
        // but no entry yet are added at level 0, and their XP is written too.
        Map<String, Integer> skillLevels = profile.getSkillLevelsById();
        profile.getSkillExperienceById().keySet().forEach(id -> skillLevels.putIfAbsent(id, 0));
        for (Map.Entry<String, Integer> entry : skillLevels.entrySet()) {
            // Negative levels and experience are written as zero.
            yaml.set("skills." + entry.getKey() + ".level", Math.max(0, entry.getValue()));
            yaml.set("skills." + entry.getKey() + ".experience",
                    Math.max(0.0D, profile.getSkillExperience(entry.getKey())));
        }

        // Every AttributeType gets an entry, including those at zero.
        for (AttributeType type : AttributeType.values()) {
            yaml.set("attributes." + type.getId(), profile.getAttribute(type));
        }

        yaml.set("unlocked-nodes", new ArrayList<>(profile.getUnlockedNodes()).stream().sorted().toList());
        yaml.set("perk-ranks", new HashMap<>(profile.getPerkRanks()));
        // Derived from perk ranks: ids with rank above zero, sorted, e.g. {a=2, b=0} gives [a];
        // load raises each listed perk to at least rank 1.
        yaml.set("unlocked-perks", profile.getPerkRanks().entrySet().stream()
                .filter(entry -> entry.getValue() > 0)
                .map(Map.Entry::getKey)
                .sorted()
                .toList());
        yaml.set("injuries.broken-leg.active", profile.hasBrokenLeg());
        yaml.set("injuries.broken-leg.metadata", new HashMap<>(profile.getInjuryMetadata()));
        // Enchants are stored by id and resolved back to types on load.
        yaml.set("unlocked-enchants", profile.getUnlockedEnchants().stream()
                .map(CustomEnchantType::getId).sorted().toList());
        yaml.set("known-recipes", profile.getKnownRecipes().stream().sorted().toList());
        yaml.set("alchemy.known-ingredient-effects",
                profile.getKnownIngredientEffects().stream().sorted().toList());

        for (QuestProgress progress : profile.getActiveQuests().values()) {
            // The quest id becomes a path segment under quests.active.
            String path = "quests.active." + progress.getQuestId();
            yaml.set(path + ".started-at", progress.getStartedAt());
            yaml.set(path + ".stage", progress.getStage());
            yaml.set(path + ".objectives", new HashMap<>(progress.getObjectives()));
            yaml.set(path + ".state", new HashMap<>(progress.getState()));
        }
        yaml.set("quests.completed", profile.getCompletedQuests().stream().sorted().toList());
        yaml.set("quests.cooldowns", new HashMap<>(profile.getQuestCooldowns()));

        yaml.set("reputation", new HashMap<>(profile.getReputation()));
        yaml.set("discoveries", profile.getDiscoveries().stream().sorted().toList());
        for (DiscoveryRecord record : profile.getDiscoveryRecords().values()) {
            // Dots are the configuration path separator, so they become underscores to keep the
            // record one level deep, e.g. "town.gate" becomes key "town_gate" while .id keeps the
            // real id.
            String path = "discovery-details." + record.id().replace('.', '_');
            yaml.set(path + ".id", record.id());
            yaml.set(path + ".display-name", record.displayName());
            yaml.set(path + ".world", record.world());
            yaml.set(path + ".x", record.x());
            yaml.set(path + ".y", record.y());
            yaml.set(path + ".z", record.z());
            yaml.set(path + ".discovered-at", record.discoveredAt());
        }
        yaml.set("codex", profile.getCodexEntries().stream().sorted().toList());
        yaml.set("achievements", profile.getAchievements().stream().sorted().toList());
        return yaml;
    }

    /**
     * Writes to a temporary file in the same folder and then moves it over the real file, so with
     * an atomic move a reader sees either the whole old file or the whole new one.
     */
    private void writeSnapshot(UUID uuid, YamlConfiguration yaml) {
        File destination = file(uuid);
        File temporary = new File(folder, uuid + ".yml.tmp");
        try {
            yaml.save(temporary);
            try {
                Files.move(
                        temporary.toPath(),
                        destination.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException exception) {
                // Without atomic move support the replacing move is still used, which does not
                // give that guarantee.
                Files.move(temporary.toPath(), destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // A failure is only logged; flushOne still clears the pending snapshot afterwards.
            plugin.getLogger().warning("Could not save player profile " + uuid + ": " + exception.getMessage());
        }
    }

    private PlayerProfile load(UUID uuid) {
        File file = file(uuid);
        PlayerProfile profile = new PlayerProfile(uuid);
        // A snapshot still waiting to be written (a quit just before this join) is newer than the
        // file, so it is read instead.
        YamlConfiguration pending;
        synchronized (saveLock) {
            pending = pendingSnapshots.get(uuid);
        }

        // Neither a pending snapshot nor a file means a fresh default profile, with no backup.
        if (pending == null && !file.exists()) {
            return profile;
        }

        YamlConfiguration yaml = pending != null ? pending : YamlConfiguration.loadConfiguration(file);
        // A missing version or one below 1 counts as version 1.
        int sourceVersion = Math.max(1, yaml.getInt("data-version", 1));
        // Backup happens only for older versions and only while the config switch, default true,
        // is on; a pending snapshot always carries the current version, so it never triggers one.
        if (sourceVersion < PlayerProfile.CURRENT_DATA_VERSION && plugin.getLotNConfigManager().main()
                .getBoolean("storage.backup-legacy-profiles", true)) {
            backupLegacyProfile(file, uuid, sourceVersion);
        }
        // The profile is marked current, so its next save writes the current version and the file
        // needs no backup on a later load.
        profile.setDataVersion(PlayerProfile.CURRENT_DATA_VERSION);

        profile.setMinecraftUsername(yaml.getString("identity.minecraft-username", ""));
        profile.setCharacterName(yaml.getString("identity.character-name", ""));
        profile.setCharacterCreated(yaml.getBoolean("identity.character-created", false));
        // Prefers the progression key, then the flat level key, and floors at 1.
        profile.setLevel(Math.max(1, yaml.getInt("progression.overall-player-level", yaml.getInt("level", 1))));
        profile.setProgress(Math.max(0.0D, yaml.getDouble("progression.overall-player-xp",
                yaml.getDouble("progress", 0.0D))));
        // Three-step fallback: progression.available-perk-points, then available-perk-points, then
        // skill-points, else 0, floored at 0.
        profile.setAvailablePerkPoints(Math.max(0, yaml.getInt("progression.available-perk-points",
                yaml.getInt("available-perk-points", yaml.getInt("skill-points", 0)))));
        profile.setUpgradePoints(Math.max(0, yaml.getInt("upgrade-points", 0)));
        // Only version-1 data earns migration points, e.g. level 11 with one point per level gives
        // 10; max keeps a larger stored value, and newer versions get 0 here.
        int migratedAttributePoints = sourceVersion < 2
                ? Math.max(0, profile.getLevel() - 1) * plugin.getLotNConfigManager().attributes()
                        .getInt("settings.migration-points-per-existing-level", 1)
                : 0;
        profile.setAttributePoints(Math.max(migratedAttributePoints, yaml.getInt("attribute-points", 0)));
        profile.setOrigin(yaml.getString("origin", "wanderer"));
        profile.setTrackedQuestId(yaml.getString("quests.tracked", ""));

        // Maximum vitals are floored at 100; current stamina and magicka default to the loaded
        // maximum when missing and are only floored at zero.
        profile.setMaxHealth(Math.max(100.0D, yaml.getDouble("vitals.max-health", 100.0D)));
        profile.setMaxStamina(Math.max(100.0D, yaml.getDouble("vitals.max-stamina", 100.0D)));
        profile.setMaxMagicka(Math.max(100.0D, yaml.getDouble("vitals.max-magicka", 100.0D)));
        profile.setStamina(Math.max(0.0D, yaml.getDouble("vitals.stamina", profile.getMaxStamina())));
        profile.setMagicka(Math.max(0.0D, yaml.getDouble("vitals.magicka", profile.getMaxMagicka())));
        profile.setBountyKills(Math.max(0, yaml.getInt("bounty.kills", 0)));
        profile.setBountyLevel(Math.max(1, yaml.getInt("bounty.level", 1)));
        profile.setCarryWeight(Math.max(0.0D, yaml.getDouble("carry-weight", 0.0D)));
        // Defaults to 300 when missing and is floored at 100.
        profile.setMaxCarryWeight(Math.max(100.0D, yaml.getDouble("max-carry-weight-base", 300.0D)));

        loadFishing(profile, yaml);
        for (SkillType type : SkillType.values()) {
            String modern = "skills." + type.getId() + ".level";
            String legacy = "skills." + type.getId();
            // The nested level key is read first, then the flat "skills.<id>" form, then 0.
            profile.setSkillLevel(type, Math.max(0, yaml.getInt(modern, yaml.getInt(legacy, 0))));
            profile.setSkillExperience(type,
                    Math.max(0.0D, yaml.getDouble("skills." + type.getId() + ".experience", 0.0D)));
        }
        ConfigurationSection storedSkills = yaml.getConfigurationSection("skills");
        if (storedSkills != null) {
            // Skill ids that SkillType does not know are still loaded under their string id with
            // the same fallbacks.
            for (String id : storedSkills.getKeys(false)) {
                if (SkillType.fromId(id).isPresent()) {
                    continue;
                }
                profile.setSkillLevel(id, Math.max(0,
                        storedSkills.getInt(id + ".level", storedSkills.getInt(id, 0))));
                profile.setSkillExperience(id, Math.max(0.0D, storedSkills.getDouble(id + ".experience", 0.0D)));
            }
        }

        for (AttributeType type : AttributeType.values()) {
            // Attributes default to 0 and are not clamped.
            profile.setAttribute(type, yaml.getInt("attributes." + type.getId(), 0));
        }

        for (String id : yaml.getStringList("unlocked-nodes")) {
            // A node id may carry a ":suffix"; only the part before the last colon must name a
            // known SkillNodeType, but the full id is kept, e.g. "mining:2" is checked as
            // "mining"; unknown nodes are dropped.
            String baseId = id.contains(":") ? id.substring(0, id.lastIndexOf(':')) : id;
            SkillNodeType.fromId(baseId).ifPresent(node -> profile.getUnlockedNodes().add(id));
        }
        ConfigurationSection perkRanks = yaml.getConfigurationSection("perk-ranks");
        if (perkRanks != null) {
            for (String id : perkRanks.getKeys(false)) {
                profile.setPerkRank(id, Math.max(0, perkRanks.getInt(id)));
            }
        }
        // Runs after perk-ranks, so a listed perk keeps a higher rank but rises to at least 1,
        // e.g. rank 3 stays 3 and a missing rank becomes 1.
        for (String id : yaml.getStringList("unlocked-perks")) {
            profile.setPerkRank(id, Math.max(1, profile.getPerkRank(id)));
        }
        profile.setBrokenLeg(yaml.getBoolean("injuries.broken-leg.active", false));
        loadStringMap(yaml.getConfigurationSection("injuries.broken-leg.metadata"), profile.getInjuryMetadata());
        for (String id : yaml.getStringList("unlocked-enchants")) {
            // Unknown enchant ids are skipped; each known one also adds a codex entry
            // "enchant:<id>".
            CustomEnchantType.fromId(id).ifPresent(type -> {
                profile.getUnlockedEnchants().add(type);
                profile.getCodexEntries().add("enchant:" + type.getId());
            });
        }
        profile.getKnownRecipes().addAll(yaml.getStringList("known-recipes"));
        profile.getKnownIngredientEffects().addAll(yaml.getStringList("alchemy.known-ingredient-effects"));
        loadQuests(profile, yaml);

        ConfigurationSection reputation = yaml.getConfigurationSection("reputation");
        if (reputation != null) {
            for (String id : reputation.getKeys(false)) {
                // Reputation values are not clamped and may be negative.
                profile.setReputation(id, reputation.getInt(id));
            }
        }

        profile.getDiscoveries().addAll(yaml.getStringList("discoveries"));
        ConfigurationSection details = yaml.getConfigurationSection("discovery-details");
        if (details != null) {
            for (String key : details.getKeys(false)) {
                String path = "discovery-details." + key;
                // The key is the underscore form, so the real id comes from .id and falls back to
                // the key; coordinates default to 0 and the world to "unknown".
                String id = yaml.getString(path + ".id", key);
                profile.getDiscoveryRecords().put(id, new DiscoveryRecord(id,
                        yaml.getString(path + ".display-name", id),
                        yaml.getString(path + ".world", "unknown"),
                        yaml.getInt(path + ".x"), yaml.getInt(path + ".y"), yaml.getInt(path + ".z"),
                        yaml.getLong(path + ".discovered-at", 0L)));
            }
        }
        profile.getCodexEntries().addAll(yaml.getStringList("codex"));
        profile.getAchievements().addAll(yaml.getStringList("achievements"));
        return profile;
    }
    private void loadFishing(PlayerProfile profile, YamlConfiguration yaml) {
        // Headline records are replayed as catches before the per-type maps are loaded.
        profile.setFishCaught(Math.max(0, yaml.getInt("fishing.fish-caught", 0)));
        // A missing name or "None" means no record; each headline record is replayed as a catch
        // that carries only its own measure and zeros elsewhere.
        profile.setFishSoldValue(Math.max(0.0D, yaml.getDouble("fishing.fish-sold-value", 0.0D)));
        String weightName = yaml.getString("fishing.biggest-fish-weight-name");
        if (weightName != null && !weightName.equals("None")) {
            profile.recordFishCatch(weightName, yaml.getDouble("fishing.biggest-fish-weight"), 0.0D, 0.0D, 0);
        }
        String lengthName = yaml.getString("fishing.biggest-fish-length-name");
        if (lengthName != null && !lengthName.equals("None")) {
            profile.recordFishCatch(lengthName, 0.0D, yaml.getDouble("fishing.biggest-fish-length"), 0.0D, 0);
        }
        String priceName = yaml.getString("fishing.most-expensive-fish-name");
        if (priceName != null && !priceName.equals("None")) {
            profile.recordFishCatch(priceName, 0.0D, 0.0D, yaml.getDouble("fishing.most-expensive-fish"), 0);
        }
        String rareName = yaml.getString("fishing.rarest-fish-name");
        if (rareName != null && !rareName.equals("None")) {
            profile.recordFishCatch(rareName, 0.0D, 0.0D, 0.0D, yaml.getInt("fishing.rarest-fish-rank", 0));
        }
        // Keys are lowercased, so two keys differing only in case collapse into one entry and one
        // value overwrites the other.
        loadNormalizedIntMap(yaml.getConfigurationSection("fishing.caught-by-type"), profile.getFishCaughtByType());
        loadNormalizedDoubleMap(yaml.getConfigurationSection("fishing.best-weight-by-type"), profile.getFishBestWeightByType());
        loadNormalizedDoubleMap(yaml.getConfigurationSection("fishing.best-length-by-type"), profile.getFishBestLengthByType());
    }
    private void loadQuests(PlayerProfile profile, YamlConfiguration yaml) {
        // Read before the tracked id may be cleared, to tell a file with no setting from one that
        // stores an explicit empty value.
        boolean hadTrackedQuestSetting = yaml.contains("quests.tracked");
        ConfigurationSection active = yaml.getConfigurationSection("quests.active");
        if (active != null) {
            for (String questId : active.getKeys(false)) {
                // Quest ids are lowercased; a missing start time falls back to the current time.
                String normalizedQuestId = questId.toLowerCase(Locale.ROOT);
                QuestProgress progress = new QuestProgress(normalizedQuestId,
                        active.getLong(questId + ".started-at", System.currentTimeMillis()));
                progress.setStage(active.getInt(questId + ".stage", 0));
                ConfigurationSection objectives = active.getConfigurationSection(questId + ".objectives");
                if (objectives != null) {
                    loadIntMap(objectives, progress.getObjectives());
                }
                ConfigurationSection state = active.getConfigurationSection(questId + ".state");
                if (state != null) {
                    for (String key : state.getKeys(false)) {
                        progress.setState(key, state.getString(key, ""));
                    }
                }
                profile.getActiveQuests().put(normalizedQuestId, progress);
            }
        }
        // A tracked quest that is not among the loaded active quests is cleared.
        if (!profile.getTrackedQuestId().isBlank()
                && !profile.getActiveQuests().containsKey(profile.getTrackedQuestId())) {
            profile.setTrackedQuestId("");
        }
        // Only when the file had no tracked key at all does the first active quest in map order
        // become tracked; a stored empty value stays empty.
        if (!hadTrackedQuestSetting && profile.getTrackedQuestId().isBlank()
                && !profile.getActiveQuests().isEmpty()) {
            profile.setTrackedQuestId(profile.getActiveQuests().keySet().iterator().next());
        }
        // Null entries are dropped and ids lowercased before being added.
        yaml.getStringList("quests.completed").stream().filter(Objects::nonNull)
                .map(completedId -> completedId.toLowerCase(Locale.ROOT))
                .forEach(profile.getCompletedQuests()::add);
        ConfigurationSection cooldowns = yaml.getConfigurationSection("quests.cooldowns");
        if (cooldowns != null) {
            for (String id : cooldowns.getKeys(false)) {
                // Cooldown keys are lowercased to match the lowercased quest ids.
                profile.getQuestCooldowns().put(id.toLowerCase(Locale.ROOT), cooldowns.getLong(id));
            }
        }
    }
    /**
     * Keeps keys unchanged and floors values at zero; used for quest objectives.
     */
    private void loadIntMap(ConfigurationSection section, Map<String, Integer> target) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            target.put(key, Math.max(0, section.getInt(key)));
        }
    }
    private void loadNormalizedIntMap(ConfigurationSection section, Map<String, Integer> target) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            target.put(key.toLowerCase(Locale.ROOT), Math.max(0, section.getInt(key)));
        }
    }

    private void loadNormalizedDoubleMap(ConfigurationSection section, Map<String, Double> target) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            double value = section.getDouble(key);
            // NaN and infinite values become 0, and negatives are floored at 0.
            target.put(key.toLowerCase(Locale.ROOT), Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D);
        }
    }
    private void loadStringMap(ConfigurationSection section, Map<String, String> target) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            // Nested sections and nulls are skipped; any other value is stored through
            // String.valueOf.
            if (value != null && !(value instanceof ConfigurationSection)) {
                target.put(key, String.valueOf(value));
            }
        }
    }
    private File file(UUID uuid) {
        return new File(folder, uuid + ".yml");
    }

    /**
     * Copies the file to backups/<uuid>.v<version>.yml before migration; an existing copy for the
     * same version is never overwritten, and any failure only logs, so the load continues.
     */
    private void backupLegacyProfile(File source, UUID uuid, int version) {
        File backupFolder = new File(folder, "backups");
        if (!backupFolder.exists() && !backupFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create profile backup folder: " + backupFolder);
            return;
        }
        File backup = new File(backupFolder, uuid + ".v" + version + ".yml");
        if (backup.exists()) {
            return;
        }
        try {
            Files.copy(source.toPath(), backup.toPath());
            plugin.getLogger().info("Backed up legacy profile " + uuid + " before v7 migration.");
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not back up legacy profile " + uuid + ": " + exception.getMessage());
        }
    }

    @Override
    public void close() {
        // Idempotent: only the first call does the work.
        Map<UUID, YamlConfiguration> finalSnapshots;
        synchronized (saveLock) {
            if (closed) {
                return;
            }
            closed = true;
            // Cancelling tasks and clearing generations means any task that starts later fails its
            // generation check; a write already in progress still finishes first on the save
            // thread.
            for (ScheduledFuture<?> task : pendingTasks.values()) {
                task.cancel(false);
            }
            pendingTasks.clear();
            pendingGenerations.clear();
            // Cached profiles are snapshotted now, replacing older pending ones; pending snapshots
            // of players already unloaded stay and are written too.
            for (PlayerProfile profile : profiles.values()) {
                pendingSnapshots.put(profile.getUuid(), createSnapshot(profile));
            }
            // The copy is taken and the pending map cleared while still holding the lock, so
            // nothing else can queue or flush in between.
            finalSnapshots = Map.copyOf(pendingSnapshots);
            pendingSnapshots.clear();
        }
        // Autosave is cancelled after closed is set, so a run firing in between is dropped by
        // queueSave.
        if (autosaveTaskId != -1) {
            plugin.getServer().getScheduler().cancelTask(autosaveTaskId);
            autosaveTaskId = -1;
        }
        for (Map.Entry<UUID, YamlConfiguration> entry : finalSnapshots.entrySet()) {
            // Writes run in order on the single save thread, after any write already in progress.
            saveExecutor.execute(() -> writeSnapshot(entry.getKey(), entry.getValue()));
        }
        // shutdown still runs already submitted writes; awaitTermination waits at most ten seconds
        // and only logs on timeout.
        saveExecutor.shutdown();
        try {
            if (!saveExecutor.awaitTermination(10L, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Timed out while flushing LotN player profiles.");
            }
        } catch (InterruptedException exception) {
            // The interrupt flag is restored so callers further up can still see it.
            Thread.currentThread().interrupt();
            plugin.getLogger().warning("Interrupted while flushing LotN player profiles.");
        }
    }
}
