package dorvivio.lotn.effects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.mobs.MobServerTest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import paperstub.StubWorld;

class VisualEffectsTest extends MobServerTest {
    /** A failing handler or task is logged. */
    private final List<String> problems = new ArrayList<>();
    private final Handler warnings = new Handler() {
        @Override
        public void publish(LogRecord record) {
            if (record.getLevel().intValue() >= Level.WARNING.intValue()) problems.add(record.getMessage() + " " + record.getThrown());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @AfterEach
    void stopListening() {
        plugin.getLogger().removeHandler(warnings);
    }

    /** Asserts the world was given a burst of the particle, as many as count, at the location. */
    private void assertBurst(Particle particle, int count, Location at) {
        StubWorld.Effect burst = new StubWorld.Effect(particle, null, count, at);
        assertTrue(console.world.effects.contains(burst), () -> "expected " + burst + " in " + console.world.effects);
    }

    @Test
    void aBossHitAFishCatchADiscoveryAndAQuestCompletionSpawnTheirBursts() {
        plugin.getLogger().addHandler(warnings);
        character("Alice");
        yaml("combat.yml", CALM);
        run("give IRON_SWORD");
        LivingEntity warden = spawn("WARDEN");
        run("attack " + warden.getEntityId(), "tick 2");
        // effects.yml sets no counts, so the code's defaults hold: 7 particles a hit, 3 times over
        // for a boss, at its chest, and the same again two ticks later.
        Location chest = warden.getLocation().add(0, warden.getHeight() * 0.55, 0);
        assertBurst(Particle.DRAGON_BREATH, 21, chest);
        assertBurst(Particle.END_ROD, 21, chest);

        Map.of("fishing.base-catch-chance", 1, "fishing.junk-chance", 0, "fishing.treasure-chance", 0)
                .forEach(plugin.getLotNConfigManager().fishing()::set);
        run("fish");
        // 14 bubbles a catch, a block above the angler's feet.
        assertBurst(Particle.BUBBLE_POP, 14, console.player.getLocation().add(0, 1, 0));

        // The Road to Town is done when a village is discovered.
        run("/quests", "click 12", "spawn VILLAGER", "tp 40 64 0");
        assertTold("Discovered: Village Settlement at ");
        Location above = console.player.getLocation().add(0, 1, 0);
        assertBurst(Particle.END_ROD, 14, above);
        assertBurst(Particle.TOTEM_OF_UNDYING, 35, above);
        assertEquals(List.of(), problems);
    }
}
