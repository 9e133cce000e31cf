/*
 * Runs whole fights through stub console commands on a MobServerTest. Each test writes mobs.yml
 * and combat.yml with yaml(), spawns mobs, and attacks them with the iron sword from swordInHand,
 * measuring the health they lose. The tests cover the critical-hit cap and its heavy-armour
 * penalty, and the ambient effects (bleed, poison, frost, shock) with their switch. They also
 * cover mob dodge by tier, and the freezing and burning set by the particle manager. Timing is
 * driven both by the tick command and by real sleeps.
 */
package dorvivio.lotn.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.mobs.MobServerTest;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CombatTest extends MobServerTest {
    /**
     * A YAML fragment that ends in a newline, so other keys can be appended to it.
     */
    private static final String NO_DODGE = "combat-effects: {mob-dodge: {enabled: false}}\n";

    @BeforeEach
    void swordInHand() {
        // Runs before every test, so each one starts with Alice as the console player holding an
        // iron sword.
        character("Alice");
        run("give IRON_SWORD");
    }

    /** The health the mob loses to one hit of the iron sword (5 damage). */
    private double hit(LivingEntity mob) {
        // Loss is measured as a health difference. A dodged attack therefore reads 0, and extra
        // damage from the same attack, such as shock's, is counted.
        double before = mob.getHealth();
        run("attack " + mob.getEntityId());
        return before - mob.getHealth();
    }

    @Test
    void aCertainCriticalHitWithEveryAmbientEffectOn() {
        // Every chance is 1.0, so each effect fires on the single attack.
        yaml("mobs.yml", PLAIN_ZOMBIES, "combat.yml", """
                critical: {base-chance: 1.0, max-chance: 1.0}
                combat-effects: {mob-dodge: {enabled: false}}
                bleed: {base-chance: 1.0, interval-ticks: 2, duration-ticks: 4}
                poison: {base-chance: 1.0}
                frost: {chance: 1.0, duration-ticks: 200}
                shock: {chance: 1.0, chain-chance: 0}
                """);
        LivingEntity zombie = spawn("ZOMBIE");
        // Worked: 5 x 1.5 = 7.5, and 7.5 x 1.15 = 8.625.
        assertEquals(7.5 * 1.15, hit(zombie), 1e-9, "5 x 1.5, then shock adds 15 %");
        // The chat line reports the critical damage before shock's extra is added.
        assertTold("Critical Hit! 7.5 damage");
        for (PotionEffectType type : List.of(PotionEffectType.POISON, PotionEffectType.SLOWNESS, PotionEffectType.WEAKNESS, PotionEffectType.NAUSEA)) {
            assertTrue(zombie.hasPotionEffect(type), type.getKey().getKey());
        }
        assertFalse(((Mob) zombie).isAware(), "frozen by frost");
        double before = zombie.getHealth();
        // Six ticks run past the bleed's four, so the check also shows that no hit follows the end
        // of the bleed.
        run("tick 6");
        assertEquals(2.0, before - zombie.getHealth(), 1e-9, "bleed: 1 every 2 ticks for 4 ticks");
    }

    @Test
    void aBleedEndingAfterItsMarkerExpiredLeavesTheNextBleedsMarkerSoBleedsNeverStack() throws InterruptedException {
        yaml("mobs.yml", PLAIN_ZOMBIES, "combat.yml", NO_DODGE);
        LivingEntity zombie = spawn("ZOMBIE");
        CombatEffectService effects = plugin.getCombatEffectService();
        // A one-tick bleed hits on the next tick; its 50 ms marker is surely over after 100 ms, and
        // its task ends on the tick after. An hour-long bleed starts in between.
        effects.applyBleed(console.player, zombie, 1, 1, 1.0);
        run("tick");
        Thread.sleep(100);
        effects.applyBleed(console.player, zombie, 72000, 1, 1.0);
        run("tick");
        // A second hour-long bleed arrives while the first is running. If bleeds stacked, the next
        // tick would cost 2.
        effects.applyBleed(console.player, zombie, 72000, 1, 1.0);
        double before = zombie.getHealth();
        run("tick");
        assertEquals(1.0, before - zombie.getHealth(), 1e-9, "the hour-long bleed alone");
    }

    @Test
    void criticalChanceIsCappedAndLoweredByHeavyArmorAndAmbientEffectsNeedTheirSwitch() {
        // The base chance of 1.0 is capped at 0.0, and poison is certain but its ambient switch is
        // off.
        yaml("mobs.yml", PLAIN_ZOMBIES, "combat.yml", NO_DODGE + "ambient-effects: {enabled: false}\npoison: {base-chance: 1.0}\ncritical: {base-chance: 1.0, max-chance: 0.0}\n");
        LivingEntity zombie = spawn("ZOMBIE");
        assertEquals(5.0, hit(zombie), 1e-9);
        assertFalse(told("Critical Hit!"));
        assertFalse(zombie.hasPotionEffect(PotionEffectType.POISON));

        // Each heavy piece takes 1.0 off a chance of 4.0, capped at 1.0.
        yaml("combat.yml", NO_DODGE + "critical: {base-chance: 4.0, heavy-armor-penalty: -1.0, max-chance: 1.0}\n");
        console.player.getInventory().setHelmet(new ItemStack(Material.IRON_HELMET));
        console.player.getInventory().setChestplate(new ItemStack(Material.GOLDEN_CHESTPLATE));
        console.player.getInventory().setLeggings(new ItemStack(Material.DIAMOND_LEGGINGS));
        console.player.getInventory().setBoots(new ItemStack(Material.NETHERITE_BOOTS));
        // Worked: 4.0 - 4 x 1.0 = 0, so no critical hit lands.
        assertEquals(5.0, hit(zombie), 1e-9, "four heavy pieces");
        console.player.getInventory().setBoots(new ItemStack(Material.CHAINMAIL_BOOTS));
        // Worked: 4.0 - 3 x 1.0 = 1.0 with three heavy pieces, so the hit is critical: 5 x 1.5 =
        // 7.5.
        assertEquals(7.5, hit(zombie), 1e-9, "chainmail is light");
    }

    @Test
    void dodgeChanceGrowsWithTierUpToItsCapAndFrozenMobsNeverDodge() {
        // The default families are switched off so that zombies and spiders spawn only as the tier
        // 1 grunt and the tier 2 weaver.
        yaml("mobs.yml", """
                families:
                  undead: {enabled: false}
                  spiders: {enabled: false}
                  grunts: {entities: [ZOMBIE], variants: {grunt: {tier: 1, weights: [1, 1, 1, 1, 1, 1, 1, 1]}}}
                  weavers: {entities: [SPIDER], variants: {weaver: {tier: 2, weights: [1, 1, 1, 1, 1, 1, 1, 1]}}}
                """, "combat.yml",
                "critical: {base-chance: 0}\nambient-effects: {enabled: false}\ncombat-effects: {mob-dodge: {base-chance: 0.0, chance-per-tier: 1.0, maximum-chance: 1.0}}\n");
        LivingEntity grunt = spawn("ZOMBIE");
        LivingEntity weaver = spawn("SPIDER");
        assertEquals(5.0, hit(grunt), 1e-9, "tier 1 adds nothing to 0");
        assertEquals(0.0, hit(weaver), 1e-9, "tier 2 adds 1.0: dodged");
        // Freezing for 200 ticks puts the weaver's dodge out of play even though its chance is
        // 1.0.
        plugin.getCombatParticleManager().applyFreezing(weaver, 200);
        assertEquals(5.0, hit(weaver), 1e-9, "frozen");

        // A base chance of 1.0 with a maximum of 0.0 shows that the cap wins over the base.
        yaml("combat.yml", "combat-effects: {mob-dodge: {base-chance: 1.0, maximum-chance: 0.0}}\n");
        assertEquals(5.0, hit(grunt), 1e-9, "capped at 0");
    }

    @Test
    void aFrozenMobDoesNoHarmUntilItThawsAndBurningIsKeptUpUntilItExpires() throws InterruptedException {
        yaml("mobs.yml", PLAIN_ZOMBIES);
        LivingEntity zombie = spawn("ZOMBIE");
        double health = console.player.getHealth();
        // Both last as many ticks of wall-clock time: an hour is not over before these checks.
        plugin.getCombatParticleManager().applyFreezing(zombie, 72000);
        plugin.getCombatParticleManager().applyBurning(zombie, 72000);
        // The frozen zombie's blow leaves the player's health where it was.
        console.player.damage(3, zombie);
        assertEquals(health, console.player.getHealth());
        assertEquals(72000, zombie.getFireTicks());
        zombie.setFireTicks(1);
        run("tick 8");
        assertEquals(10, zombie.getFireTicks(), "topped up past the next 8-tick run");

        // One tick (50 ms) is surely over after 100 ms.
        LivingEntity thawed = spawn("ZOMBIE");
        plugin.getCombatParticleManager().applyFreezing(thawed, 1);
        plugin.getCombatParticleManager().applyBurning(thawed, 1);
        Thread.sleep(100);
        thawed.setFireTicks(1);
        run("tick 8");
        // Once burning has expired it is no longer topped up, so the fire ticks stay at the 1 they
        // were set to.
        assertEquals(1, thawed.getFireTicks());
        assertTrue(((Mob) thawed).isAware());
        console.player.damage(3, thawed);
        // Thawed, the zombie's 3 damage reaches the player in full.
        assertEquals(health - 3, console.player.getHealth(), 1e-9);
    }
}
