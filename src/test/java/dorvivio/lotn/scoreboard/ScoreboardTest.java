/*
 * Checks the sidebar the scoreboard service renders. There is none before a character exists, and
 * the default layout appears once one does. Configured lines get their placeholders filled, keep
 * blank lines and are cut to 64 characters, and the sidebar goes away when disabled. shown() and
 * console.view() give the rendered text the assertions compare.
 */
package dorvivio.lotn.scoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import java.util.List;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

class ScoreboardTest extends ServerTest {
    @Test
    void aCharacterSeesNameLevelCalendarTemperatureBalanceAndWeight() {
        console.join("Alice", false);
        run("tick 20");
        // Twenty ticks pass after joining, yet no sidebar appears without a character.
        assertFalse(shown().contains("sidebar:"), "no sidebar before the character");
        character("Alice", "Aldric", false);
        run("tick 10");
        // \s keeps trailing spaces that a text block would otherwise strip.
        assertTrue(shown().contains("""
                sidebar:          LOTN        \s
                  [ Character ]
                  Aldric
                  Lv. 1
                 \s
                  [ World ]
                  January 1
                  1°C
                 \s
                  [ Inventory ]
                  0 Gold
                  0/200 kg
                """), shown());
    }

    @Test
    void configuredLinesFillEveryPlaceholderKeepRepeatsAndCutAt64() {
        character("Alice", "Aldric", false);
        FileConfiguration scoreboard = plugin.getLotNConfigManager().scoreboard();
        scoreboard.set("lines", List.of("{date} {time} {month} {day} {year}", "{temp_c} {temp_f} {temperature}",
                "{health}/{max_health} {stamina}/{max_stamina} {magicka}/{max_magicka}",
                "{carry_weight} {max_weight} {location}", "{level} {level_progress} {balance}", "", "", "x".repeat(70)));
        // Day 395 is February 6 of year 2; tick 6000 is noon: plains 12 - 10 + 4.
        console.world.setFullTime(395L * 24000 + 6000);
        // The iron helmet adds 7 kg, as the carry weight line shows.
        run("give IRON_HELMET", "tick 10");
        // Takes the indented lines after the sidebar header and drops their two-space indent.
        List<String> lines = console.view().stream().dropWhile(l -> !l.startsWith("sidebar:")).skip(1)
                .takeWhile(l -> l.startsWith("  ")).map(l -> l.substring(2)).toList();
        // Both empty lines survive, and the level line reads level 1, 0 of level 1's required
        // experience, then a balance of 0.
        assertEquals(List.of("February 6, 2 12:00 February 6 2", "6°C 43°F 6°C", "100/100 100/100 100/100",
                "7 kg 200 kg 0,64,0", "1 0 / " + Math.round(plugin.getLevelingService().getRequiredExperience(1)) + " 0",
                "", "", "x".repeat(64)), lines);

        // The live config change is picked up on the next ticks without a reload.
        scoreboard.set("enabled", false);
        run("tick 10");
        assertFalse(shown().contains("sidebar:"), shown());
    }
}
