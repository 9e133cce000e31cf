/*
 * Loads a fixed set of YAML configuration files from the plugin's data folder, upgrades each one
 * in place, and caches it by file name. For each file, reloadAll copies a missing file from the
 * bundled resources, reads it, attaches the bundled copy as defaults, and then runs a chain of
 * per-file migrations keyed on the integer schema-version stored in the file. Each migration
 * compares against the version read before any change. A file several versions behind therefore
 * passes through every later step in order and ends at the newest version. The named accessors,
 * get and isWorldEnabled all read from the cache that reloadAll fills, so reloadAll must run
 * before any of them.
 */
package dorvivio.lotn.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorvivio.lotn.LotN;

import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ConfigManager {

    /**
     * Load order for reloadAll, and the only names that ever reach the cache, so get throws for
     * any other name. config.yml comes first, and saveDefaultConfig writes it just before the loop
     * starts.
     */
    private static final List<String> FILES = List.of(
            "config.yml",
            "skills.yml",
            "mobs.yml",
            "custom-enchants.yml",
            "quests.yml",
            "combat.yml",
            "fishing.yml",
            "scoreboard.yml",
            "attributes.yml",
            "discoveries.yml",
            "factions.yml",
            "codex.yml",
            "achievements.yml",
            "survival.yml",
            "alchemy.yml",
            "effects.yml",
            "bosses.yml"
    );

    private final LotN plugin;
    /**
     * Maps a file name to its loaded configuration. A file has an entry only after reloadAll has
     * processed it, and get hands the same object to every caller until the next reload replaces
     * it.
     */
    private final Map<String, FileConfiguration> configurations = new HashMap<>();

    public ConfigManager(LotN plugin) {
        this.plugin = plugin;
    }

    /**
     * Rebuilds the whole cache. Migrations write their changes back to disk as they go, so on the
     * next reload an upgraded file reads as current and its migration blocks are skipped.
     */
    public void reloadAll() {
        // Writes the bundled config.yml only when none exists, so the existence check inside the
        // loop already finds it.
        plugin.saveDefaultConfig();
        // Cleared up front so stale entries never survive a reload; until the loop reaches a file,
        // get throws for it.
        configurations.clear();

        for (String fileName : FILES) {
            File file = new File(plugin.getDataFolder(), fileName);
            // Only a missing file is copied from the jar resource of the same name, so an existing
            // file keeps its contents and is migrated instead.
            if (!file.exists()) {
                plugin.saveResource(fileName, false);
            }
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);

            // Both flags and schemaVersion are read before defaults are attached, so they reflect
            // only what the file on disk holds. A file with no schema-version key counts as
            // version 0 and runs every block below for its name.
            boolean scoreboardMigration = fileName.equals("scoreboard.yml") && !config.contains("schema-version");
            boolean skillsLegacyMigration = fileName.equals("skills.yml") && !config.contains("schema-version");
            // Captured once; every block compares against this original value, not the key it
            // rewrites, which lets several blocks run in a row. Example: a scoreboard.yml at
            // version 6 runs the <7, <8, <9 and <10 blocks, is saved after each, and ends at 10.
            int schemaVersion = config.getInt("schema-version", 0);

            // With no bundled resource of this name the stream is null, and the file is cached as
            // read, with no defaults and no migrations. An IOException from closing the stream or
            // from any save below jumps to the catch and skips the remaining migrations for this
            // file.
            try (InputStream defaultsStream = plugin.getResource(fileName)) {
                if (defaultsStream != null) {
                    YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                            new InputStreamReader(defaultsStream, StandardCharsets.UTF_8));
                    // Lookups fall back to bundled values for keys the file lacks. With
                    // copyDefaults on, each later save also writes those missing keys into the
                    // file, alongside the migration's own changes.
                    config.setDefaults(defaults);
                    config.options().copyDefaults(true);
                    // Unversioned scoreboard: title, interval and lines are reset to the bundled
                    // ones. This block does not save. Because schemaVersion is 0 here, the <3
                    // block right after it also runs and saves.
                    if (scoreboardMigration) {
                        config.set("schema-version", defaults.getInt("schema-version", 2));
                        config.set("title", defaults.getString("title", "&9LOTN"));
                        config.set("update-interval-ticks", defaults.getInt("update-interval-ticks", 20));
                        config.set("lines", defaults.getStringList("lines"));
                    }
                    // From here on, each scoreboard step resets lines, and in some steps the
                    // title, to the bundled values, so layout edits are replaced whenever the file
                    // is behind. A missing bundled list reads as empty.
                    if (fileName.equals("scoreboard.yml") && schemaVersion < 3) {
                        config.set("schema-version", 3);
                        config.set("title", defaults.getString("title", "&9LOTN"));
                        config.set("lines", defaults.getStringList("lines"));
                        config.save(file);
                    }
                    if (fileName.equals("scoreboard.yml") && schemaVersion < 4) {
                        config.set("schema-version", 4);
                        config.set("title", defaults.getString("title", "&9LOTN"));
                        config.set("lines", defaults.getStringList("lines"));
                        config.save(file);
                    }
                    // quest-bar is replaced as a whole by the bundled section. If the bundled file
                    // has none, the value is null and the key is removed.
                    if (fileName.equals("scoreboard.yml") && schemaVersion < 5) {
                        config.set("schema-version", 5);
                        config.set("lines", defaults.getStringList("lines"));
                        config.set("quest-bar", defaults.getConfigurationSection("quest-bar"));
                        config.save(file);
                    }
                    if (fileName.equals("scoreboard.yml") && schemaVersion < 6) {
                        config.set("schema-version", 6);
                        config.set("title", defaults.getString("title", "&9LOTN"));
                        config.set("lines", defaults.getStringList("lines"));
                        config.save(file);
                    }
                    if (fileName.equals("scoreboard.yml") && schemaVersion < 7) {
                        config.set("schema-version", 7);
                        config.set("lines", defaults.getStringList("lines"));
                        config.save(file);
                    }
                    // The literal title here is used only when the bundled file has no title.
                    if (fileName.equals("scoreboard.yml") && schemaVersion < 8) {
                        config.set("schema-version", 8);
                        config.set("title", defaults.getString("title", "&m        &9LOTN&r&m        "));
                        config.set("lines", defaults.getStringList("lines"));
                        config.save(file);
                    }
                    if (fileName.equals("scoreboard.yml") && schemaVersion < 9) {
                        config.set("schema-version", 9);
                        config.set("lines", defaults.getStringList("lines"));
                        config.save(file);
                    }
                    if (fileName.equals("scoreboard.yml") && schemaVersion < 10) {
                        config.set("schema-version", 10);
                        config.set("lines", defaults.getStringList("lines"));
                        config.save(file);
                    }
                    // An unversioned skills.yml gets the bundled version number and fixed toggles:
                    // alchemy on, the other four listed skills off. It saves nothing itself.
                    // schemaVersion is 0, so the <4 and <5 skills blocks also run, and the <4
                    // block overwrites schema-version with 4.
                    if (skillsLegacyMigration) {
                        config.set("schema-version", defaults.getInt("schema-version", 2));
                        config.set("alchemy.enabled", true);
                        config.set("survival.enabled", false);
                        config.set("restoration.enabled", false);
                        config.set("destruction.enabled", false);
                        config.set("trading.enabled", false);
                    }
                    // The config.yml steps 2 to 7 run in order for an old file. Each saves at
                    // once, so a failure partway leaves the file on disk at the last completed
                    // version.
                    if (fileName.equals("config.yml") && schemaVersion < 2) {
                        config.set("schema-version", 2);
                        if (!config.isSet("character-creation")) {
                            ConfigurationSection characterDefaults = defaults.getConfigurationSection("character-creation");
                            if (characterDefaults != null) {
                                // getValues(true) walks the whole bundled section and yields
                                // nested sections as well as leaves. Skipping sections and setting
                                // only leaves by their full dotted path rebuilds the same tree
                                // under character-creation.
                                characterDefaults.getValues(true).forEach((path, defaultValue) -> {
                                    if (!(defaultValue instanceof ConfigurationSection)) {
                                        config.set("character-creation." + path, defaultValue);
                                    }
                                });
                            }
                        }
                        config.save(file);
                    }
                    if (fileName.equals("config.yml") && schemaVersion < 3) {
                        config.set("schema-version", 3);
                        // Setting a path to null removes it, so the anvil-title key is dropped.
                        // The chat prompt and cancel word then come from the bundled file, with
                        // the literals as fallback.
                        config.set("character-creation.anvil-title", null);
                        config.set("character-creation.chat-input.prompt", defaults.getString("character-creation.chat-input.prompt",
                                "&6Type your LOTN character name in chat. Type &ecancel &6to stop."));
                        config.set("character-creation.chat-input.cancel-word", defaults.getString("character-creation.chat-input.cancel-word", "cancel"));
                        config.save(file);
                    }
                    if (fileName.equals("config.yml") && schemaVersion < 4) {
                        config.set("schema-version", 4);
                        config.set("vitals.attacks", defaults.getConfigurationSection("vitals.attacks"));
                        config.save(file);
                    }
                    if (fileName.equals("config.yml") && schemaVersion < 5) {
                        config.set("schema-version", 5);
                        config.set("systems.seasons", null);
                        config.save(file);
                    }
                    if (fileName.equals("config.yml") && schemaVersion < 6) {
                        config.set("schema-version", 6);
                        // Each section copied from defaults replaces the whole user subtree at
                        // that path. Where the bundled file lacks a section, the value is null and
                        // the key is deleted. legacy-direct-xp-enabled is forced to false whatever
                        // the defaults say.
                        config.set("leveling.xp-curve", defaults.getConfigurationSection("leveling.xp-curve"));
                        config.set("leveling.perk-points-per-level", defaults.getInt("leveling.perk-points-per-level", 1));
                        config.set("leveling.legacy-direct-xp-enabled", false);
                        config.set("leveling.skill-level-contribution", defaults.getConfigurationSection("leveling.skill-level-contribution"));
                        config.set("leveling.messages", defaults.getConfigurationSection("leveling.messages"));
                        config.set("leveling.feedback", defaults.getConfigurationSection("leveling.feedback"));
                        config.save(file);
                    }
                    if (fileName.equals("config.yml") && schemaVersion < 7) {
                        config.set("schema-version", 7);
                        config.set("leveling.skill-level-contribution.base-xp", defaults.getDouble("leveling.skill-level-contribution.base-xp", 75.0));
                        config.set("leveling.skill-level-contribution.minimum-diversity-multiplier", defaults.getDouble("leveling.skill-level-contribution.minimum-diversity-multiplier", 0.65));
                        config.save(file);
                    }
                    // Season data is removed in three places: this seasons tree, systems.seasons
                    // in config.yml version 5, and the per-fish seasons entries in fishing.yml.
                    if (fileName.equals("survival.yml") && schemaVersion < 2) {
                        config.set("schema-version", 2);
                        config.set("seasons", null);
                        config.save(file);
                    }
                    // Broken-leg settings: sprint blocking and persistence through death are
                    // forced on, two older keys are removed, and the messages section is replaced
                    // by the bundled one.
                    if (fileName.equals("survival.yml") && schemaVersion < 3) {
                        config.set("schema-version", 3);
                        config.set("injuries.broken-leg.movement-speed-multiplier", defaults.getDouble("injuries.broken-leg.movement-speed-multiplier", 0.55));
                        config.set("injuries.broken-leg.disable-sprinting", true);
                        config.set("injuries.broken-leg.persist-through-death", true);
                        config.set("injuries.broken-leg.healing-potions", defaults.getStringList("injuries.broken-leg.healing-potions"));
                        config.set("injuries.broken-leg.natural-healing", defaults.getConfigurationSection("injuries.broken-leg.natural-healing"));
                        config.set("injuries.broken-leg.slowness-level", null);
                        config.set("injuries.broken-leg.effect-refresh-ticks", null);
                        config.set("messages", defaults.getConfigurationSection("messages"));
                        config.save(file);
                    }
                    // Most of the skills tree is replaced with bundled sections and max-level is
                    // pinned at 100. Custom skill definitions or perk trees in an older file are
                    // overwritten, and a missing bundled section deletes its key.
                    if (fileName.equals("skills.yml") && schemaVersion < 4) {
                        config.set("schema-version", 4);
                        config.set("progression.max-level", 100);
                        config.set("progression.xp-curve", defaults.getConfigurationSection("progression.xp-curve"));
                        config.set("progression.maximum-single-xp-gain", defaults.getDouble("progression.maximum-single-xp-gain", 10_000.0));
                        config.set("progression.perk-point-every-skill-levels", null);
                        config.set("messages", defaults.getConfigurationSection("messages"));
                        config.set("anti-exploit", defaults.getConfigurationSection("anti-exploit"));
                        config.set("skill-definitions", defaults.getConfigurationSection("skill-definitions"));
                        config.set("perk-trees", defaults.getConfigurationSection("perk-trees"));
                        config.set("xp-sources.archery", defaults.getConfigurationSection("xp-sources.archery"));
                        config.set("xp-sources.block", defaults.getConfigurationSection("xp-sources.block"));
                        config.set("xp-sources.heavy-armor", defaults.getConfigurationSection("xp-sources.heavy-armor"));
                        config.set("xp-sources.light-armor", defaults.getConfigurationSection("xp-sources.light-armor"));
                        config.save(file);
                    }
                    if (fileName.equals("skills.yml") && schemaVersion < 5) {
                        config.set("schema-version", 5);
                        config.set("perk-trees.smithing.temper", defaults.getConfigurationSection("perk-trees.smithing.temper"));
                        config.set("item-progression", defaults.getConfigurationSection("item-progression"));
                        config.save(file);
                    }
                    // Quest rework: main-campaign and the listed quest ids are deleted outright.
                    // Leftover fields and DELIVERY objectives are then stripped from the remaining
                    // quests, and finally every bundled quest is written in by id.
                    if (fileName.equals("quests.yml") && schemaVersion < 4) {
                        config.set("schema-version", 4);
                        config.set("main-campaign", null);
                        for (String legacyQuest : List.of("a_new_trail", "iron_in_the_fire", "waters_provide",
                                "hands_for_the_harvest", "beneath_the_stone", "fire_beyond", "horizon_of_water",
                                "practiced_hands", "edge_of_the_world", "northern_legend", "trouble_in_the_pines",
                                "echoes_below", "river_provisions", "iron_for_the_watch", "frontier_patrol")) {
                            config.set("quests." + legacyQuest, null);
                        }
                        // Read after the legacy deletions, so only quests that survived them are
                        // cleaned.
                        ConfigurationSection existingQuests = config.getConfigurationSection("quests");
                        if (existingQuests != null) {
                            for (String id : existingQuests.getKeys(false)) {
                                String path = "quests." + id;
                                config.set(path + ".campaign-chapter", null);
                                config.set(path + ".fallback", null);
                                config.set(path + ".abandonable", null);
                                ConfigurationSection objectives = config.getConfigurationSection(path + ".objectives");
                                if (objectives != null) {
                                    for (String objectiveId : objectives.getKeys(false)) {
                                        String objectivePath = path + ".objectives." + objectiveId;
                                        // The type match ignores case. An objective with no type
                                        // reads as the empty string and is kept.
                                        if (config.getString(objectivePath + ".type", "").equalsIgnoreCase("DELIVERY")) {
                                            config.set(objectivePath, null);
                                        }
                                    }
                                }
                            }
                        }
                        // A bundled quest overwrites any user quest with the same id. User quests
                        // whose ids the bundle lacks are kept.
                        ConfigurationSection redesigned = defaults.getConfigurationSection("quests");
                        if (redesigned != null) {
                            for (String id : redesigned.getKeys(false)) {
                                config.set("quests." + id, redesigned.getConfigurationSection(id));
                            }
                        }
                        config.save(file);
                    }
                    // An unversioned combat.yml reads as 0, so all three combat steps run for it.
                    // freeze-mobs is forced on whatever the defaults say.
                    if (fileName.equals("combat.yml") && schemaVersion < 1) {
                        config.set("schema-version", 1);
                        config.set("frost.freeze-mobs", true);
                        config.set("combat-effects", defaults.getConfigurationSection("combat-effects"));
                        config.save(file);
                    }
                    if (fileName.equals("combat.yml") && schemaVersion < 2) {
                        config.set("schema-version", 2);
                        config.set("combat-effects.secondary-damage", defaults.getConfigurationSection("combat-effects.secondary-damage"));
                        config.save(file);
                    }
                    if (fileName.equals("combat.yml") && schemaVersion < 3) {
                        config.set("schema-version", 3);
                        config.set("mob-shield-damage", defaults.getConfigurationSection("mob-shield-damage"));
                        config.save(file);
                    }
                    if (fileName.equals("alchemy.yml") && schemaVersion < 1) {
                        config.set("schema-version", 1);
                        config.set("messages", defaults.getConfigurationSection("messages"));
                        config.set("recipes.greater_health", defaults.getConfigurationSection("recipes.greater_health"));
                        config.save(file);
                    }
                    // Only the seasons entry of each fish is removed; the rest of each fish entry
                    // stays as it is.
                    if (fileName.equals("fishing.yml") && schemaVersion < 1) {
                        ConfigurationSection fish = config.getConfigurationSection("fish");
                        if (fish != null) {
                            for (String id : fish.getKeys(false)) {
                                config.set("fish." + id + ".seasons", null);
                            }
                        }
                        config.set("schema-version", 1);
                        config.save(file);
                    }
                    // The mobs.yml steps 3 to 5 change the in-memory config without saving. Their
                    // changes reach disk through the save in the version 6 block, which also runs
                    // for any file below 3, 4 or 5.
                    if (fileName.equals("mobs.yml") && schemaVersion < 3) {
                        // The old max-view-distance value is carried over as visibility-range. If
                        // it is absent, the bundled visibility-range is used, and failing that,
                        // 32.0.
                        double oldVisibility = config.getDouble("hologram.max-view-distance",
                                defaults.getDouble("hologram.visibility-range", 32.0));
                        config.set("hologram.visibility-range", oldVisibility);
                        config.set("hologram.movement-update-interval-ticks", defaults.getInt("hologram.movement-update-interval-ticks", 2));
                        config.set("hologram.idle-update-interval-ticks", defaults.getInt("hologram.idle-update-interval-ticks", 10));
                        config.set("hologram.movement-threshold", defaults.getDouble("hologram.movement-threshold", 0.03));
                        // Same pattern for the offset: an existing height-offset value becomes
                        // vertical-offset; otherwise the bundled value or 0.35 is used.
                        config.set("hologram.style.vertical-offset",
                                config.getDouble("hologram.style.height-offset", defaults.getDouble("hologram.style.vertical-offset", 0.35)));
                        config.set("schema-version", 3);
                    }
                    // For a file below 3, this step overwrites the interval and threshold values
                    // the previous block just set, and the next block then removes them again.
                    if (fileName.equals("mobs.yml") && schemaVersion < 4) {
                        config.set("hologram.movement-update-interval-ticks", defaults.getInt("hologram.movement-update-interval-ticks", 1));
                        config.set("hologram.movement-threshold", defaults.getDouble("hologram.movement-threshold", 0.005));
                        config.set("hologram.movement-prediction-ticks", defaults.getDouble("hologram.movement-prediction-ticks", 0.5));
                        config.set("hologram.duplicate-audit-interval-ticks", defaults.getInt("hologram.duplicate-audit-interval-ticks", 20));
                        config.set("hologram.style.interpolation-duration-ticks", defaults.getInt("hologram.style.interpolation-duration-ticks", 2));
                        config.set("hologram.style.teleport-duration-ticks", defaults.getInt("hologram.style.teleport-duration-ticks", 1));
                        config.set("schema-version", 4);
                    }
                    // Clears the per-movement update tuning and adds a single visibility refresh
                    // interval; the version 6 step below removes that interval as well.
                    if (fileName.equals("mobs.yml") && schemaVersion < 5) {
                        config.set("hologram.movement-update-interval-ticks", null);
                        config.set("hologram.idle-update-interval-ticks", null);
                        config.set("hologram.movement-threshold", null);
                        config.set("hologram.movement-prediction-ticks", null);
                        config.set("hologram.style.interpolation-duration-ticks", null);
                        config.set("hologram.style.teleport-duration-ticks", null);
                        config.set("hologram.visibility-refresh-interval-ticks",
                                defaults.getInt("hologram.visibility-refresh-interval-ticks", 5));
                        config.set("schema-version", 5);
                    }
                    // Visibility settings move under hologram.visibility. combat-retain-ms must be
                    // read from combat-duration-ms before that key is deleted; if the two steps
                    // were swapped, the user's value would be lost and 8000 used instead.
                    if (fileName.equals("mobs.yml") && schemaVersion < 6) {
                        config.set("hologram.implementation", null);
                        config.set("hologram.armor-stand-fallback", null);
                        config.set("hologram.visibility-refresh-interval-ticks", null);
                        config.set("hologram.duplicate-audit-interval-ticks", null);
                        config.set("hologram.suspend-without-nearby-players", null);
                        config.set("hologram.require-line-of-sight", null);
                        config.set("hologram.format.health-line", null);
                        config.set("hologram.format.health-decimals", null);
                        config.set("hologram.style.line-spacing", null);

                        config.set("hologram.visibility.poll-interval-ticks",
                                defaults.getInt("hologram.visibility.poll-interval-ticks", 1));
                        config.set("hologram.visibility.look-enabled", true);
                        config.set("hologram.visibility.look-range",
                                defaults.getDouble("hologram.visibility.look-range", 8.0));
                        config.set("hologram.visibility.ray-size",
                                defaults.getDouble("hologram.visibility.ray-size", 0.15));
                        config.set("hologram.visibility.look-retain-ms", 2000L);
                        config.set("hologram.visibility.combat-enabled", true);
                        config.set("hologram.visibility.combat-retain-ms",
                                config.getLong("hologram.combat-duration-ms", 8000L));
                        config.set("hologram.combat-duration-ms", null);

                        config.set("hologram.format.name-line",
                                defaults.getString("hologram.format.name-line",
                                        "&c{name} &8\u2022 &7Lv. &f{level}"));
                        config.set("hologram.health-bar",
                                defaults.getConfigurationSection("hologram.health-bar"));
                        config.set("schema-version", 6);
                        config.save(file);
                    }
                    // Steps 7 to 10 write fixed literals rather than bundled values, so these
                    // health-bar and style settings are reset even if the server owner changed
                    // them.
                    if (fileName.equals("mobs.yml") && schemaVersion < 7) {
                        config.set("hologram.health-bar.segments", 10);
                        config.set("hologram.health-bar.left", "");
                        config.set("hologram.health-bar.filled", "&a&m ");
                        config.set("hologram.health-bar.missing", "&c&m ");
                        config.set("hologram.health-bar.right", "");
                        config.set("schema-version", 7);
                        config.save(file);
                    }
                    if (fileName.equals("mobs.yml") && schemaVersion < 8) {
                        config.set("hologram.style.billboard", "VERTICAL");
                        config.set("hologram.style.line-width", 160);
                        config.set("hologram.style.display-width", 2.5);
                        config.set("hologram.style.display-height", 1.0);
                        config.set("hologram.style.view-range", 1.0);
                        config.set("hologram.style.shadow-radius", 0.0);
                        config.set("hologram.style.shadow-strength", 0.0);
                        config.set("hologram.visibility.minimum-view-distance", 0.75);
                        config.set("hologram.visibility.hide-when-camera-inside", true);
                        config.set("schema-version", 8);
                        config.save(file);
                    }
                    if (fileName.equals("mobs.yml") && schemaVersion < 9) {
                        config.set("hologram.format.name-line", "&c{name} &8\u2022 &7Lv. &f{level}");
                        config.set("schema-version", 9);
                        config.save(file);
                    }
                    if (fileName.equals("mobs.yml") && schemaVersion < 10) {
                        config.set("hologram.style.background.alpha", 0);
                        config.set("schema-version", 10);
                        config.save(file);
                    }
                    // An unversioned effects.yml reads as 0 and so runs all three effects steps,
                    // each saving before the next.
                    if (fileName.equals("effects.yml") && schemaVersion < 2) {
                        config.set("schema-version", 2);
                        config.set("combat.boss-particle-multiplier", defaults.getInt("combat.boss-particle-multiplier", 3));
                        config.set("combat.boss-burst-cooldown-ms", defaults.getLong("combat.boss-burst-cooldown-ms", 300L));
                        config.set("combat.boss-death-particles", defaults.getInt("combat.boss-death-particles", 75));
                        config.save(file);
                    }
                    if (fileName.equals("effects.yml") && schemaVersion < 3) {
                        config.set("schema-version", 3);
                        config.set("combat.legacy-weapon-impacts-enabled", false);
                        config.save(file);
                    }
                    if (fileName.equals("effects.yml") && schemaVersion < 4) {
                        config.set("schema-version", 4);
                        config.set("quests.campaign-start-particles", null);
                        config.set("quests.campaign-complete-particles", null);
                        config.save(file);
                    }
                }
            } catch (IOException exception) {
                // A failed read or save is only logged. The file is still cached below in whatever
                // state it reached, and the loop moves on to the next file.
                plugin.getLogger().warning("Could not load defaults for " + fileName + ": " + exception.getMessage());
            }

            // Runs outside the defaults block, so it applies even when the bundled skills.yml is
            // missing or a save above failed: schema-version is raised to at least 5 and any
            // exploration section is dropped.
            if (fileName.equals("skills.yml")) {
                // dirty is computed before the changes below, so the file is written only when
                // they alter something. Example: version 7 with no exploration key stays 7 and is
                // not saved; a file still reading 3 becomes 5 and is saved.
                boolean dirty = config.getInt("schema-version", 0) < 5 || config.contains("exploration");
                config.set("schema-version", Math.max(5, config.getInt("schema-version", 5)));
                config.set("exploration", null);
                if (dirty) {
                    try {
                        config.save(file);
                    } catch (IOException exception) {
                        plugin.getLogger().warning("Could not finalize skills.yml migration: " + exception.getMessage());
                    }
                }
            }

            // Stored whatever happened above, so a file whose migration failed is still available
            // through the accessors.
            configurations.put(fileName, config);
        }
    }

    /**
     * One shortcut per name in FILES. Each goes through get and throws the same way if reloadAll
     * has not loaded that file.
     */
    public FileConfiguration main() { return get("config.yml"); }
    public FileConfiguration skills() { return get("skills.yml"); }
    public FileConfiguration mobs() { return get("mobs.yml"); }
    public FileConfiguration customEnchants() { return get("custom-enchants.yml"); }
    public FileConfiguration quests() { return get("quests.yml"); }
    public FileConfiguration combat() { return get("combat.yml"); }
    public FileConfiguration fishing() { return get("fishing.yml"); }
    public FileConfiguration scoreboard() { return get("scoreboard.yml"); }
    public FileConfiguration attributes() { return get("attributes.yml"); }
    public FileConfiguration discoveries() { return get("discoveries.yml"); }
    public FileConfiguration factions() { return get("factions.yml"); }
    public FileConfiguration codex() { return get("codex.yml"); }
    public FileConfiguration achievements() { return get("achievements.yml"); }
    public FileConfiguration survival() { return get("survival.yml"); }
    public FileConfiguration alchemy() { return get("alchemy.yml"); }
    public FileConfiguration effects() { return get("effects.yml"); }
    public FileConfiguration bosses() { return get("bosses.yml"); }

    /**
     * A name outside FILES, or a call before the first reloadAll, throws IllegalStateException
     * instead of returning null.
     */
    public FileConfiguration get(String fileName) {
        FileConfiguration config = configurations.get(fileName);
        if (config == null) {
            throw new IllegalStateException("Configuration not loaded: " + fileName);
        }
        return config;
    }

    /**
     * Reads both lists from config.yml on every call, so a reload takes effect at once. Names are
     * compared ignoring case, and the blacklist is checked before the whitelist.
     */
    public boolean isWorldEnabled(World world) {
        List<String> whitelist = main().getStringList("worlds.whitelist");
        List<String> blacklist = main().getStringList("worlds.blacklist");
        // Example: with whitelist [world] and blacklist [WORLD], a world named world gives false,
        // because the blacklist check comes first.
        if (blacklist.stream().anyMatch(name -> name.equalsIgnoreCase(world.getName()))) {
            return false;
        }
        // A missing or empty whitelist lets every world that is not blacklisted through; otherwise
        // the world must be on the whitelist.
        return whitelist.isEmpty() || whitelist.stream().anyMatch(name -> name.equalsIgnoreCase(world.getName()));
    }
}
