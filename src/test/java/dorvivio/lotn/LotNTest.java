/*
 * Checks enabling, reloading and disabling the plugin, and the files it keeps under plugins/LotN
 * in the per-test temporary directory. It covers the console reload against a player's reload,
 * profiles written on disable, bundled files copied on first enable, bundled values filling keys a
 * file leaves out, and the step-by-step schema migration of config.yml, skills.yml and
 * scoreboard.yml. The helpers resolve and overwrite those files and restart the console on the
 * same folder, so the next boot reads what a test wrote.
 */
package dorvivio.lotn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import paperstub.Console;
import paperstub.StubConsoleSender;

/** Enable, reload and disable; the config files and their schema migrations. */
class LotNTest extends ServerTest {
    /**
     * Every data file sits under plugins/LotN inside the test's own temporary directory.
     */
    private File data(String name) {
        return dir.resolve("plugins/LotN/" + name).toFile();
    }

    private YamlConfiguration yaml(String name) {
        return YamlConfiguration.loadConfiguration(data(name));
    }

    /**
     * Replaces the whole file, so any key not in the text is absent on disk and must come from the
     * bundled default or a migration.
     */
    private void write(String name, String text) throws Exception {
        Files.writeString(data(name).toPath(), text);
    }

    /**
     * Stopping first lets the running plugin disable and write its state. The new Console reuses
     * the same plugins folder, and true matches ServerTest's standIns(). plugin must be reassigned
     * because it points at the stopped instance.
     */
    private void restart() {
        console.stop();
        console = new Console(dir.resolve("plugins").toFile(), true);
        plugin = (LotN) console.lotn;
    }

    /**
     * Counts the scheduler tasks the plugin still owns, so a reload that turns systems off shows
     * up as fewer tasks.
     */
    private int timers() {
        return console.server.getScheduler().pendingTasks(plugin);
    }

    @Test
    void enableReloadAsConsoleAndDisableFlushingProfiles() throws Exception {
        assertTrue(plugin.isEnabled());
        // Taken before the reload, so the check below is relative to whatever else the plugin
        // schedules.
        int running = timers();
        // Injuries and water currents off on disk: the reload stops their two timers.
        write("config.yml", "schema-version: 7\nsystems:\n  injuries: false\n  water-currents: false\n");
        run("console lotn reload");
        // The console reload answers the console sender, whose captured messages then hold exactly
        // this one line.
        StubConsoleSender sender = (StubConsoleSender) console.server.getConsoleSender();
        assertEquals(List.of("LotN configuration reloaded."), sender.getMessages());
        assertEquals(running - 2, timers());

        character("Alice");
        // Alice is not an op, so the same command from a player is refused.
        run("/lotn reload");
        assertTold("You do not have permission.");
        // Profiles are stored as players/<uuid>.yml, keyed by the joined player's UUID.
        File profile = data("players/" + console.player.getUniqueId() + ".yml");
        console.stop();
        // The change was still waiting in the two-second debounce; disabling wrote it.
        assertEquals("Aliceson", YamlConfiguration.loadConfiguration(profile).getString("identity.character-name"));
    }

    @Test
    void everyBundledFileIsCopiedAndKeysLeftOutReadTheBundledValue() throws Exception {
        // Each bundled file must exist after the first enable, although the test wrote none of
        // them.
        for (String name : List.of("config.yml", "skills.yml", "mobs.yml", "custom-enchants.yml", "quests.yml",
                "combat.yml", "fishing.yml", "scoreboard.yml", "attributes.yml", "discoveries.yml", "factions.yml",
                "codex.yml", "achievements.yml", "survival.yml", "alchemy.yml", "effects.yml", "bosses.yml")) {
            assertTrue(data(name).isFile(), name);
        }
        // Only the cancel word is given, so leveling.xp-curve.base-xp can only come from the
        // bundled config.yml, where it reads 125.0.
        write("config.yml", "schema-version: 7\ncharacter-creation:\n  chat-input:\n    cancel-word: stop\n");
        restart();
        assertEquals(125.0, plugin.getLotNConfigManager().main().getDouble("leveling.xp-curve.base-xp"));
        console.join("Alice", false);
        // The configured cancel word stop ends naming instead of being taken as the name.
        run("/lotn", "click 13", "chat stop");
        assertTold("Character naming cancelled.");
    }

    @Test
    void oldConfigSkillsAndScoreboardFilesAreMigratedStepByStep() throws Exception {
        // A schema-version 1 config holding keys that later steps drop or change; after restart
        // every step up to 7 must have run while user values survive.
        write("config.yml", "schema-version: 1\nvitals:\n  health-upgrade: 25.0\nsystems:\n  seasons: true\n"
                + "leveling:\n  legacy-direct-xp-enabled: true\ncharacter-creation:\n  anvil-title: Old\n"
                + "  name:\n    minimum-length: 5\n");
        // This skills.yml has no schema-version, yet after restart it is at version 5, so it is
        // migrated as an old file.
        write("skills.yml", "exploration:\n  enabled: true\nsurvival:\n  enabled: true\nprogression:\n  max-level: 50\n");
        write("scoreboard.yml", "title: '&aOld'\nlines:\n- old line\n");
        restart();

        YamlConfiguration config = yaml("config.yml");
        assertEquals(7, config.getInt("schema-version"));
        assertEquals(25.0, config.getDouble("vitals.health-upgrade"), "user values stay");
        assertEquals(5, config.getInt("character-creation.name.minimum-length"));
        assertFalse(config.contains("character-creation.anvil-title"), "step 3 drops the anvil title");
        // The old file never set cancel-word, yet the migrated file holds cancel.
        assertEquals("cancel", config.getString("character-creation.chat-input.cancel-word"));
        assertFalse(config.contains("systems.seasons"), "step 5 drops seasons");
        assertFalse(config.getBoolean("leveling.legacy-direct-xp-enabled", true), "step 6 turns legacy XP off");
        // A key the old file never had is written with its bundled value.
        assertEquals(0.65, config.getDouble("leveling.skill-level-contribution.minimum-diversity-multiplier"));

        YamlConfiguration skills = yaml("skills.yml");
        assertEquals(5, skills.getInt("schema-version"));
        assertFalse(skills.contains("exploration"));
        assertFalse(skills.getBoolean("survival.enabled", true));
        assertTrue(skills.getBoolean("alchemy.enabled", false));
        // The 50 written above becomes 100, so this migration replaces the user's value, unlike
        // the config.yml values kept above.
        assertEquals(100, skills.getInt("progression.max-level"));

        YamlConfiguration scoreboard = yaml("scoreboard.yml");
        YamlConfiguration bundled = YamlConfiguration.loadConfiguration(
                new java.io.InputStreamReader(plugin.getResource("scoreboard.yml")));
        // The old title and lines are replaced by the bundled ones, so user edits to
        // scoreboard.yml do not survive this migration.
        assertEquals(10, scoreboard.getInt("schema-version"));
        assertEquals(bundled.getString("title"), scoreboard.getString("title"));
        assertEquals(bundled.getStringList("lines"), scoreboard.getStringList("lines"));

        // The reload runs the same steps; a newer skills.yml keeps its version but loses exploration.
        write("skills.yml", "schema-version: 7\nexploration:\n  enabled: true\n");
        run("console lotn reload");
        // A version above 5 is left as written, yet the exploration section is still removed.
        assertEquals(7, yaml("skills.yml").getInt("schema-version"));
        assertFalse(yaml("skills.yml").contains("exploration"));
    }
}
