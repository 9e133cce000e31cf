package dorvivio.lotn.survival;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import org.junit.jupiter.api.Test;

class WaterCurrentTest extends ServerTest {
    @Test
    void flowingWaterPushesThePlayerAwayFromTheSource() {
        character("Alice");
        // The source lies west of the player's block and the levels rise eastward, so the water
        // flows east.
        run("block -1 64 0 WATER[level=0]", "block 0 64 0 WATER[level=1]", "block 1 64 0 WATER[level=2]", "tick 8");
        double x = console.player.getVelocity().getX();
        assertTrue(x > 0, "pushed east along the current, velocity x " + x);
    }
}
