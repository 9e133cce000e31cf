package dorvivio.lotn.vitals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import dorvivio.lotn.combat.Fights;
import java.util.Comparator;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import paperstub.StubPlayer;

class VitalityTest extends ServerTest {
    /** A mob's random dodge or a critical hit would change a hit now and then. */
    @BeforeEach
    void noDodges() {
        Fights.calm(plugin);
    }

    /** Spawns a zombie ahead with the console's verb. */
    private LivingEntity zombie() {
        run("spawn ZOMBIE");
        return (LivingEntity) console.world.getEntities().stream().filter(e -> e.getType() == EntityType.ZOMBIE)
                .max(Comparator.comparingInt(Entity::getEntityId)).orElseThrow();
    }

    @Test
    void sprintingDrainsStaminaAndAWeaponHitCostsItOnTheActionBar() {
        StubPlayer player = character("Alice");
        run("tick 10");
        assertTrue(player.actionBar.contains("100/100 | |||||||||| 100/100"), player.actionBar);
        run("sprint on", "tick 20", "sprint off");
        double stamina = profile().getStamina();
        assertTrue(stamina < 100, "sprint drains 3 a half second: " + stamina);
        assertTrue(player.actionBar.contains(Math.round(stamina) + "/100"), player.actionBar);
        run("give IRON_SWORD", "attack " + zombie().getEntityId());
        // Sword cost 2.0 x drain multiplier 0.5; the sprint stop delays regeneration.
        assertEquals(stamina - 1.0, profile().getStamina(), 1e-9);
    }

    @Test
    void runningDryExhaustsRefusesSprintAndRecoversAboveAQuarter() {
        StubPlayer player = character("Alice");
        run("tick 10");
        profile().setStamina(2);
        run("sprint on", "tick 10");
        assertTold("LotN: Exhausted! Slowness 5 for 2 seconds.");
        assertFalse(player.isSprinting());
        assertEquals(4, player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        run("sprint on");
        assertTold("You are exhausted! Wait for stamina to recover.");
        assertFalse(player.isSprinting());
        // 18/s x 0.8 at 1 degree: 7.2 a half second, so the 25 threshold is passed on the fourth run.
        run("tick 30");
        assertFalse(told("Stamina recovered!"));
        run("tick 10");
        assertTold("LotN: Stamina recovered!");
        run("sprint on");
        assertTrue(player.isSprinting());

        // A raised shield drains 4 a half second and is lowered onto cooldown when empty.
        run("sprint off");
        profile().setStamina(3);
        run("block-shield on", "tick 10");
        assertEquals(0, profile().getStamina());
        assertTrue(player.getCooldown(Material.SHIELD) > 0);

        // At zero stamina a hit costs nothing but the next one within 24 ticks is cancelled.
        LivingEntity zombie = zombie();
        run("give IRON_AXE");
        profile().setStamina(0);
        run("attack " + zombie.getEntityId());
        assertEquals("Exhausted - attacks are slower", player.actionBar);
        double health = zombie.getHealth();
        run("attack " + zombie.getEntityId());
        assertEquals(health, zombie.getHealth());
    }

    @Test
    void magickaRegenFollowsTemperatureAndHealthFollowsTheProfileMaximum() {
        StubPlayer player = character("Alice");
        run("tick 20");
        profile().setMagicka(0);
        profile().setMaxHealth(200);
        run("tick 10");
        // 20/s x 0.75 (healing multiplier at 1 degree) for half a second.
        assertEquals(7.5, profile().getMagicka(), 1e-9);
        assertEquals(40, player.getAttribute(Attribute.MAX_HEALTH).getBaseValue(), 1e-9, "200 / 5 per heart point");
        assertTrue(player.isHealthScaled());
        assertEquals(20, player.getHealthScale());
        assertTrue(player.actionBar.startsWith("|||||||||| 100/200"), player.actionBar);
    }
}
