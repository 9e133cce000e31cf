/*
 * Checks the storage of player profiles as players/<uuid>.yml under the plugin folder. Saves run
 * on another thread, so awaitSaved polls the file until a key holds the expected value or a
 * deadline passes. restart() stops the console and boots a new one on the same folder, so loading
 * is tested against what was actually written. The tests cover debounced saving, saving on quit,
 * timed autosave and the migration of a version 1 file with its backup.
 */
package dorvivio.lotn.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.LotN;
import dorvivio.lotn.ServerTest;
import dorvivio.lotn.skills.SkillType;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import paperstub.Console;

/** Player profiles: players/<uuid>.yml loaded on demand, saved after changes and on quit, legacy files migrated. */
class ProfileTest extends ServerTest {
    private File file(String name) {
        // Builds the offline-mode UUID from "OfflinePlayer:" plus the name, so the path matches
        // the file the plugin writes.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return dir.resolve("plugins/LotN/players/" + id + ".yml").toFile();
    }

    /** Waits for the save thread to write a value. */
    private YamlConfiguration awaitSaved(File file, String key, Object value, long millis) throws Exception {
        // The file is re-read every 50 ms until the deadline. A missing or half-written file
        // simply fails that round.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            // value.equals is called on the expected value, so an Integer 5 matches only when YAML
            // loads the key as an Integer.
            if (value.equals(yaml.get(key))) {
                return yaml;
            }
        }
        throw new AssertionError(file + " never held " + key + ": " + value);
    }

    private void restart() {
        console.stop();
        // The new console uses the same plugins folder, so it finds the files the stopped one
        // saved.
        console = new Console(dir.resolve("plugins").toFile(), true);
        plugin = (LotN) console.lotn;
    }

    @Test
    void aCharacterIsSavedAfterTheChangeAndLoadedAfterARestart() throws Exception {
        character("Alice");
        // The change alone writes the file, after the two-second debounce.
        YamlConfiguration saved = awaitSaved(file("Alice"), "identity.character-name", "Aliceson", 5000);
        // The saved file records data version 7.
        assertEquals(7, saved.getInt("data-version"));
        assertTrue(saved.getBoolean("identity.character-created", false));

        restart();
        console.join("Alice", false);
        // A tick runs before /lotn so the rejoined player's profile is in place when the menu
        // opens.
        run("tick", "/lotn");
        assertEquals("Aliceson", profile().getCharacterName());
        assertTrue(shown().startsWith("window: Legends of the North"), shown());
    }

    @Test
    void quittingWritesAtOnceAndDropsTheProfileFromTheCache() throws Exception {
        character("Alice");
        UUID id = console.player.getUniqueId();
        // The profile leaves the cache at once, and the file must appear within 1.5 s.
        run("quit");
        assertNull(plugin.getProfileManager().getIfLoaded(id));
        // Well inside the two seconds a debounced save would wait.
        awaitSaved(file("Alice"), "identity.character-name", "Aliceson", 1500);
    }

    @Test
    void autosaveWritesWhatNoChangeSaved() throws Exception {
        // Autosave every 200 ticks is written into config.yml before the restart so that the new
        // console reads it.
        Files.writeString(dir.resolve("plugins/LotN/config.yml"), "schema-version: 7\nstorage:\n  autosave-ticks: 200\n");
        restart();
        character("Alice");
        // This change alone triggers no save, so only the autosave can write the 5.
        profile().setUpgradePoints(5);
        // 200 ticks reach the first autosave.
        run("tick 200");
        awaitSaved(file("Alice"), "upgrade-points", 5, 5000);
    }

    @Test
    void aLegacyProfileIsBackedUpAndMigratedWhenThePlayerJoins() throws Exception {
        File file = file("Bob");
        // A version 1 layout with flat level, progress, skill-points and mining keys and a max
        // health of 50.
        String legacy = "data-version: 1\nidentity:\n  character-name: Old Bjorn\n  character-created: true\n"
                + "level: 5\nprogress: 12.5\nskill-points: 3\nskills:\n  mining: 4\nvitals:\n  max-health: 50.0\n";
        Files.writeString(file.toPath(), legacy);

        console.join("Bob", false);
        PlayerProfile profile = profile();
        assertEquals("Old Bjorn", profile.getCharacterName());
        assertEquals(5, profile.getLevel());
        assertEquals(12.5, profile.getProgress());
        // The 3 legacy skill points become available perk points.
        assertEquals(3, profile.getAvailablePerkPoints());
        assertEquals(4, profile.getAttributePoints(), "one attribute point per level past the first");
        assertEquals(4, profile.getSkillLevel(SkillType.MINING));
        assertEquals(100.0, profile.getMaxHealth(), "maxima floored at 100");

        // The untouched original is kept as backups/<uuid>.v1.yml next to the players folder's
        // files.
        File backup = new File(file.getParentFile(), "backups/" + file.getName().replace(".yml", ".v1.yml"));
        assertEquals(legacy, Files.readString(backup.toPath()));

        // Stopping the console saves the profile, so the file on disk now holds the version 7
        // layout.
        console.stop();
        YamlConfiguration migrated = YamlConfiguration.loadConfiguration(file);
        assertEquals(7, migrated.getInt("data-version"));
        assertEquals(5, migrated.getInt("progression.overall-player-level"));
        assertEquals(4, migrated.getInt("skills.mining.level"));
        assertEquals(4, migrated.getInt("attribute-points"));
    }
}
