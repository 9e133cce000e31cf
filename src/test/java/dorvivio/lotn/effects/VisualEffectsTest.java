package dorvivio.lotn.effects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.mobs.MobServerTest;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VisualEffectsTest extends MobServerTest {
    /** Particles and sounds leave nothing in the stand-in, but a failing handler or task is logged. */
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

    @Test
    void bossAndEliteHitsABossDeathACastAndAQuestRunTheirBurstsWithoutError() {
        plugin.getLogger().addHandler(warnings);
        character("Alice");
        yaml("mobs.yml", """
                families:
                  undead: {enabled: false}
                  test:
                    entities: [ZOMBIE]
                    variants: {knight: {tier: 4, weights: [1, 1, 1, 1, 1, 1, 1, 1]}}
                """, "combat.yml", CALM);
        run("give IRON_SWORD");
        LivingEntity knight = spawn("ZOMBIE");
        assertTrue(mobs().isElite(knight));
        run("attack " + knight.getEntityId());
        LivingEntity warden = spawn("WARDEN");
        kill(warden);
        run("tick 10", "fish");
        plugin.getQuestManager().accept(console.player, "frontier_bounty");
        run("tick");

        assertTrue(warden.isDead());
        assertTold("Quest accepted");
        assertEquals(List.of(), problems);
    }
}
