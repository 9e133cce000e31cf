/*
 * Checks how skill levels, perk ranks, armour, shields and mob levels change dealt and taken
 * damage, using hits fired by the Fights helpers. Each test makes a character with character() and
 * sets levels and perks straight on the profile from profile(). It then fires an
 * EntityDamageByEntityEvent or EntityShootBowEvent and reads back the final damage, health, arrow
 * velocity or shield cooldown. The damage tests call calm() first so that no critical hit, ambient
 * effect or mob dodge alters the numbers. The dodge test instead sets those chances to certainty.
 */
package dorvivio.lotn.combat;

import static dorvivio.lotn.combat.Fights.calm;
import static dorvivio.lotn.combat.Fights.hit;
import static dorvivio.lotn.combat.Fights.mob;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import dorvivio.lotn.attributes.AttributeType;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.perks.PerkManager;
import dorvivio.lotn.skills.SkillType;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import paperstub.StubLivingEntity;
import paperstub.StubMobs;
import paperstub.StubPlayer;

class CombatSkillEffectsTest extends ServerTest {
    @Test
    void skillsAndPerksScaleDamageDealtAndTakenAndSweepNearbyFoes() {
        StubPlayer alice = character("Alice");
        // calm runs once the character exists and before any hit, so every later assertion sees
        // damage with no random roll in it.
        calm(plugin);
        PlayerProfile profile = profile();
        // Levels and ranks go onto the live profile object, and the test expects the combat
        // listeners to read them on the very next hit.
        profile.setSkillLevel(SkillType.ONE_HANDED, 10);
        profile.setPerkRank("armsman", 1);
        profile.setSkillLevel(SkillType.HEAVY_ARMOR, 10);
        profile.setPerkRank("iron_skin", 1);
        alice.getInventory().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
        alice.getInventory().setChestplate(new ItemStack(Material.IRON_CHESTPLATE));
        // mob() puts the zombie two blocks east of Alice and stores mob level 1, the level the
        // shield test later raises.
        StubLivingEntity zombie = mob(console, EntityType.ZOMBIE);
        // Dealt: 10 x 1.10 (one-handed 10) x 1.04 (armsman I). Taken: 10 x (1 - 10 x 0.022 - 0.022).
        assertEquals(11.44, hit(alice, zombie, 10, 0).getFinalDamage(), 1e-9);
        // Worked: 1 - 0.220 - 0.022 = 0.758, so 10 base damage arrives as 7.58.
        assertEquals(7.58, hit(zombie, alice, 10, 0).getFinalDamage(), 1e-9);

        profile.setPerkRank("sweeping_force", 1);
        alice.getInventory().setItemInMainHand(new ItemStack(Material.IRON_AXE));
        // mob() places this zombie at the same spot as the first, two blocks east of Alice, so it
        // is as near as the target is.
        StubLivingEntity beside = mob(console, EntityType.ZOMBIE);
        // Only the neighbour's health is asserted; the struck zombie's own loss is left unchecked.
        hit(alice, zombie, 4, 0);
        // The neighbour starts at 20 health and loses a quarter of the 4 base damage, leaving 19.
        assertEquals(20 - 4 * 0.25, beside.getHealth(), 1e-9);

        profile.setPerkRank("eagle_eye", 1);
        profile.setPerkRank("hunters_draw", 1);
        StubMobs.Arrow arrow = new StubMobs.Arrow(EntityType.ARROW, alice.getLocation());
        arrow.setVelocity(new Vector(1, 0, 0));
        // The bow event goes through the plugin manager, so the registered listeners change the
        // arrow as they would for a real shot.
        plugin.getServer().getPluginManager().callEvent(new EntityShootBowEvent(alice, new ItemStack(Material.BOW), arrow, 1F));
        // Hunter's Draw I: 10% faster. Eagle Eye I: turned a quarter toward where Alice looks (+z).
        assertEquals(1.1, arrow.getVelocity().length(), 1e-9);
        assertTrue(arrow.getVelocity().getZ() > 0, "aimed");
    }

    @Test
    void perkEffectsAreReadFromSkillsYmlByRank() {
        // Creating the character makes its profile the one that profile() returns next.
        character("Alice");
        PerkManager perks = plugin.getPerkManager();
        PlayerProfile profile = profile();
        // Every effect the code asks for (spelt with hyphens) is configured in skills.yml (with underscores).
        for (String asked : ("armsman damage-percent,bleeding_edge chance,bleeding_edge duration-ticks,bleeding_edge damage-per-tick,"
                + "barbarian damage-percent,crushing_blows chance,crushing_blows armor-ignore-percent,heavy_impact chance,"
                + "heavy_impact duration-ticks,sweeping_force radius,sweeping_force damage-percent,sweeping_force cooldown-ticks,"
                + "steady_aim damage-percent,eagle_eye accuracy-percent,hunters_draw projectile-velocity-percent,piercing_shot chance,"
                + "piercing_shot armor-ignore-percent,deflection additional-block-percent,steadfast shield-disable-reduction-percent,"
                + "counterguard chance,counterguard duration-ticks,counterguard cooldown-ticks,last_bastion health-threshold-percent,"
                + "last_bastion additional-block-percent,last_bastion cooldown-ticks,agile_defense armor-percent,evasion chance,"
                + "evasion damage-reduction-percent,evasion cooldown-ticks,iron_skin armor-percent,"
                + "juggernaut damage-reduction-percent,temper maximum-upgrade-rank").split(",")) {
            // Each entry is "perk effect". The perk gets rank 1 first because an unowned perk
            // answers the fallback.
            String[] perkAndEffect = asked.split(" ");
            profile.setPerkRank(perkAndEffect[0], 1);
            // NaN is the fallback because any configured number, zero included, is not NaN. A
            // missing key fails the test with the pair as its message.
            assertFalse(Double.isNaN(perks.getDoubleEffect(profile, perkAndEffect[0], perkAndEffect[1], Double.NaN)), asked);
        }
        profile.setPerkRank("armsman", 3);
        // At rank 3 the effect is 12 percent, against the 4 percent per rank-1 hit seen in the
        // first test.
        assertEquals(12, perks.getDoubleEffect(profile, "armsman", "damage-percent", 0));
        // An unowned perk answers the fallback.
        assertEquals(-1, perks.getDoubleEffect(profile, "windstep", "movement-speed-percent", -1));
    }

    @Test
    void damageReductionIsCappedAndMobsOfHigherLevelHitHarderThroughAShield() {
        StubPlayer alice = character("Alice");
        calm(plugin);
        profile().setSkillLevel(SkillType.HEAVY_ARMOR, 100);
        alice.getInventory().setChestplate(new ItemStack(Material.IRON_CHESTPLATE));
        StubLivingEntity zombie = mob(console, EntityType.ZOMBIE);
        // Uncapped, 100 x 0.022 = 2.2 would remove more than the whole hit, so a final 2 out of 10
        // means the reduction stops at 80 percent.
        assertEquals(2, hit(zombie, alice, 10, 0).getFinalDamage(), 1e-9);

        // The chestplate comes off so that armour reduction does not mix with the shield numbers
        // that follow.
        alice.getInventory().setChestplate(null);
        alice.getInventory().setItemInOffHand(new ItemStack(Material.SHIELD));
        // The stub command raises the shield, and the -10 BLOCKING share given to hit() is the
        // part it stopped.
        run("block-shield on");
        // A level 1 mob gets 10% through the shield, a level 21 mob 10% + 20 x 0.75%.
        assertEquals(1, hit(zombie, alice, 10, -10).getFinalDamage(), 1e-9);
        // Overwrites the level 1 that mob() stored under the same key.
        zombie.getPersistentDataContainer().set(new NamespacedKey(plugin, "mob_level"), PersistentDataType.INTEGER, 21);
        profile().setPerkRank("steadfast", 1);
        // A running shield cooldown stands for a shield the blow has disabled, which is what
        // Steadfast acts on.
        alice.setCooldown(Material.SHIELD, 100);
        // Worked: 10% + 20 x 0.75% = 25%, and 25% of 10 is 2.5.
        assertEquals(2.5, hit(zombie, alice, 10, -10).getFinalDamage(), 1e-9);
        // Steadfast I cuts the disabled shield's cooldown by 25% on the tick after the block.
        run("tick");
        // 100 ticks cut by 25% leaves 75.
        assertEquals(75, alice.getCooldown(Material.SHIELD));
    }

    @Test
    void aRaisedShieldReducesOnlyTheHitsItBlocks() {
        StubPlayer alice = character("Alice");
        calm(plugin);
        // Block level 20 is worth 20% off, which the assertions below expect not to be applied.
        profile().setSkillLevel(SkillType.BLOCK, 20);
        alice.getInventory().setItemInOffHand(new ItemStack(Material.SHIELD));
        run("block-shield on");
        StubLivingEntity zombie = mob(console, EntityType.ZOMBIE);
        // A hit the shield did not stop (no BLOCKING share), and a fire, get block's 20% off neither.
        assertEquals(10, hit(zombie, alice, 10, 0).getFinalDamage(), 1e-9);
        double health = alice.getHealth();
        // The stub's hurt command deals 4 fire damage, and the health must fall by exactly that
        // amount.
        run("hurt FIRE 4");
        assertEquals(health - 4, alice.getHealth(), 1e-9);
    }

    @Test
    void aDodgedHitGetsNoneOfTheAttackersSkillsOrEffects() {
        StubPlayer bob = character("Bob");
        // profile() reads the latest character, so Bob gets his agility point before Alice is
        // created and becomes the attacker.
        profile().setAttribute(AttributeType.AGILITY, 1);
        StubPlayer alice = character("Alice");
        // One agility point dodges for certain; the attacker's critical hit and poison are certain too.
        plugin.getLotNConfigManager().attributes().set("agility.dodge-chance-per-point", 1.0);
        plugin.getLotNConfigManager().attributes().set("agility.max-dodge-chance", 1.0);
        FileConfiguration combat = plugin.getLotNConfigManager().combat();
        combat.set("critical.base-chance", 1.0);
        combat.set("critical.max-chance", 1.0);
        combat.set("ambient-effects.enabled", true);
        combat.set("poison.base-chance", 1.0);
        alice.getInventory().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
        // A dodged hit leaves the event cancelled, and the two checks below show that neither the
        // critical hit nor the poison went ahead.
        assertTrue(hit(alice, bob, 5, 0).isCancelled(), "dodged");
        assertFalse(told("Critical Hit!"));
        assertFalse(bob.hasPotionEffect(PotionEffectType.POISON));
    }
}
