/*
 * Drives the travel menu by clicking slots and checks the outcome through chat, the rendered menu
 * text, the service's saved-point count and the block position read by at(). In these tests slot
 * 20 saves a point when none exists, and otherwise it opens point 1, whose menu travels on 11 and
 * deletes on 15. Slot 22 asks to save another point.
 */
package dorvivio.lotn.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import dorvivio.lotn.combat.Fights;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /lotn travel: saving, teleporting to and deleting spawn points, and the refusals. */
class FastTravelTest extends ServerTest {
    /** A mob's random dodge or a critical hit would change a hit now and then. */
    @BeforeEach
    void noDodges() {
        Fights.calm(plugin);
    }

    private void ready() {
        character("Alice");
        run("tick");
    }

    private String at() {
        Location l = console.player.getLocation();
        return l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
    }

    @Test
    void aSavedSpawnPointTakesThePlayerBackAndCanBeDeleted() {
        ready();
        run("/lotn travel", "click 20");
        assertTold("Saved spawnpoint 1 on this block.");
        // The point records the block under the player, who stands at 0 64 0.
        assertTrue(shown().contains("20: ") && shown().contains("\"Spawnpoint 1\" | ------------------- | World: world | Block: 0, 63, 0"), shown());

        run("tp 30.5 64 40.5", "/lotn travel", "click 20", "click 11");
        assertTold("Fast traveled to world 0,0.");
        // Travel lands on top of the saved block 0,63,0, not at 30.5 64 40.5 where the player was.
        assertEquals("0 64 0", at());

        run("/lotn travel", "click 20", "click 15");
        assertTold("Spawnpoint deleted.");
        assertEquals(0, plugin.getFastTravelService().getCount(console.player));
    }

    @Test
    void unsafeBlocksTheSameBlockTwiceAndCombatAreRefused() {
        ready();
        run("block 0 63 0 MAGMA_BLOCK", "/lotn travel", "click 20");
        assertTold("Stand on a safe solid block with two clear blocks above it.");
        assertEquals(0, plugin.getFastTravelService().getCount(console.player));

        // Magma was refused above, so this saves block 5,63,5 as point 1, and the second save on
        // the same block is turned down.
        run("tp 5.5 64 5.5", "/lotn travel", "click 20", "click 22");
        assertTold("This block is already a saved spawnpoint.");
        assertEquals(1, plugin.getFastTravelService().getCount(console.player));

        // A saved block that turned unsafe is refused at travel time.
        run("block 5 63 5 LAVA", "tp 9.5 64 9.5", "/lotn travel", "click 20", "click 11");
        assertTold("That spawnpoint is no longer safe.");
        // Restores the block so that the combat check below is the only reason left to refuse.
        run("block 5 63 5 STONE");

        run("give IRON_SWORD", "spawn ZOMBIE");
        LivingEntity zombie = console.world.getLivingEntities().stream()
                .filter(e -> e.getType() == EntityType.ZOMBIE).findFirst().orElseThrow();
        // Clears earlier chat so the assertion can only match what follows the attack.
        console.player.messages.clear();
        run("attack " + zombie.getEntityId(), "/lotn travel", "click 20", "click 11");
        assertTold("You cannot fast travel while in combat!");
        assertEquals("9 64 9", at());
    }
}
