/*
 * Writes a layout with the {biome} placeholder to scoreboard.yml, reloads, and checks that the
 * dark forest biome appears in words as Dark Forest.
 */
package dorvivio.lotn.scoreboard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import java.io.File;
import java.util.List;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class SidebarBiomeTest extends ServerTest {
    @Test
    void theSidebarNamesTheBiomeInWords() throws Exception {
        character("Alice", "Aldric", true);
        File file = new File(plugin.getDataFolder(), "scoreboard.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        yaml.set("lines", List.of("&f{character_name}", "&a{biome}"));
        // Saved to disk because the reload rereads the file.
        yaml.save(file);
        run("/lotn reload", "biome DARK_FOREST", "tick 20");
        assertTrue(shown().contains("Dark Forest"), shown());
    }
}
