/*
 * Drives the plugin's menus through ServerTest: it issues chat commands and "click N" slot clicks,
 * then reads the open window back as text through shown(). The first test reaches the main menu by
 * three different commands, opens each sub-menu by its slot, and returns through that sub-menu's
 * Back slot. The second test spends upgrade points in the character menu, then checks the profile
 * and the player's max-health attribute. Each test makes a character and runs a tick first, so
 * that creation's delayed close does not shut the menu it just opened.
 */
package dorvivio.lotn.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import dorvivio.lotn.data.PlayerProfile;
import java.util.Map;
import org.bukkit.attribute.Attribute;
import org.junit.jupiter.api.Test;

/** The main menu and its routing, and the character/stats menu. */
class MenuTest extends ServerTest {
    /**
     * The first line of the rendering is the window title, e.g. "window: Legends of the North";
     * orElseThrow fails the test when nothing is shown.
     */
    private String window() {
        return shown().lines().findFirst().orElseThrow();
    }

    @Test
    void theMainMenuOpensEverySubMenuAndEachBackButtonReturns() {
        character("Alice");
        run("tick"); // creation closes the window once more on the next tick
        // All three commands must land on the same window, and the command is passed as the
        // failure message so a failure names it.
        for (String command : new String[] {"/lotn", "/legends", "/lotn menu"}) {
            run(command);
            assertEquals("window: Legends of the North", window(), command);
        }
        // main-menu slot -> sub-menu title and its Back slot
        Map<Integer, String> menus = Map.of(10, "Quest Journal 49", 12, "Codex 49", 14, "Fishdex 49", 16, "Factions 49",
                20, "Character 49", 22, "Skill Tree 49", 24, "Enchants 40", 29, "Alchemy 22", 31, "Fast Travel 49",
                33, "Adventure 49");
        // Each value is split at its last space, so "Quest Journal 49" keeps its two-word title
        // and yields Back slot 49, and "Enchants 40" yields slot 40.
        menus.forEach((slot, target) -> {
            String title = target.substring(0, target.lastIndexOf(' '));
            // Reopening the main menu before every click starts each slot from a known window,
            // whatever order Map.of iterates in.
            run("/lotn", "click " + slot);
            assertTrue(window().startsWith("window: " + title), slot + " -> " + window());
            run("click " + target.substring(target.lastIndexOf(' ') + 1));
            assertEquals("window: Legends of the North", window(), title + " Back");
        });
    }

    @Test
    void upgradePointsRaiseMaxHealthStaminaAndMagicka() {
        character("Alice");
        // With no points, slot 19 must refuse with a message and leave health at 100.
        run("tick", "/character", "click 19");
        assertTold("LotN: You do not have any upgrade points.");
        PlayerProfile profile = profile();
        assertEquals(100.0, profile.getMaxHealth());

        // Three points spent on slots 19, 21 and 23 raise health, stamina and magicka by 10 each,
        // from 100 to 110, leaving 0 points.
        profile.setUpgradePoints(3);
        run("/lotn stats", "click 19", "click 21", "click 23");
        assertTold("LotN: Max health increased by 10.");
        assertTold("LotN: Max magicka increased by 10.");
        assertEquals(110.0, profile.getMaxHealth());
        assertEquals(110.0, profile.getMaxStamina());
        assertEquals(110.0, profile.getMaxMagicka());
        assertEquals(0, profile.getUpgradePoints());
        // The profile's 110 reaches the vanilla attribute as a fifth of itself: 110 / 5 = 22.
        assertEquals(22.0, console.player.getAttribute(Attribute.MAX_HEALTH).getValue(), "110 shown as 22 health");
        assertTrue(shown().contains("Upgrade Points: 0"), "the menu reopens with the points left");
    }
}
