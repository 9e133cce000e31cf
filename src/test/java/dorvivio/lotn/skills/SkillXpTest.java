/*
 * Tests how player actions turn into skill experience. Combat trains the weapon skill, sneak,
 * archery, block and armor, and gathering, crafting and smelting train their own skills. Combat
 * experience is capped per hit, refused for some targets and reduced on repeated hits. The Fights
 * helpers spawn mobs and deliver hits. Expected values are built from the rates given in the
 * comments.
 */
package dorvivio.lotn.skills;

import static dorvivio.lotn.combat.Fights.calm;
import static dorvivio.lotn.combat.Fights.hit;
import static dorvivio.lotn.combat.Fights.mob;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dorvivio.lotn.ServerTest;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import paperstub.StubLivingEntity;
import paperstub.StubMobs;
import paperstub.StubPlayer;

class SkillXpTest extends ServerTest {
    private double xp(SkillType skill) {
        return profile().getSkillExperience(skill);
    }

    @Test
    void fightingTrainsTheWeaponSneakArcheryBlockAndArmorSkills() {
        StubPlayer alice = character("Alice");
        calm(plugin);
        StubLivingEntity zombie = mob(console, EntityType.ZOMBIE);
        alice.setSneaking(true);
        // Attacking while sneaking also trains sneak.
        run("give IRON_SWORD", "attack " + zombie.getEntityId());
        // 5 damage x 0.70 one-handed XP, and 35% of that as sneak XP.
        assertEquals(3.5, xp(SkillType.ONE_HANDED), 1e-9);
        assertEquals(3.5 * 0.35, xp(SkillType.SNEAK), 1e-9);

        StubMobs.Arrow arrow = new StubMobs.Arrow(EntityType.ARROW, alice.getLocation());
        arrow.setShooter(alice);
        plugin.getServer().getPluginManager().callEvent(new EntityShootBowEvent(alice, new ItemStack(Material.BOW), arrow, 1F));
        hit(arrow, zombie, 4, 0);
        // 4 x 0.70, plus 1% per block flown (2 blocks).
        assertEquals(2.8 * 1.02, xp(SkillType.ARCHERY), 1e-9);

        alice.getInventory().setItemInOffHand(new ItemStack(Material.SHIELD));
        alice.getInventory().setChestplate(new ItemStack(Material.IRON_CHESTPLATE));
        run("block-shield on");
        hit(zombie, alice, 6, -6);
        // A level 1 mob's hit gets 10% past the shield (combat.yml): 5.4 of the 6 is blocked at 0.9
        // block XP each, and the 0.6 that lands trains heavy armor at 0.45 a point for one piece of four.
        assertEquals(5.4 * 0.9, xp(SkillType.BLOCK), 1e-9);
        assertEquals(0.6 * 0.45 / 4, xp(SkillType.HEAVY_ARMOR), 1e-9);
    }

    @Test
    void gatheringTrainsMiningWoodcuttingAndFarmingButNotOnPlacedOresOrUnripeCrops() {
        character("Alice");
        run("block 3 63 3 DIAMOND_ORE", "break 3 63 3", "block 4 63 3 OAK_LOG", "break 4 63 3",
                "block 5 63 3 WHEAT[age=7]", "break 5 63 3", "block 6 63 3 WHEAT[age=3]", "break 6 63 3",
                "place IRON_ORE 7 63 3", "break 7 63 3");
        // The diamond ore gives 12, while the placed iron ore gives nothing; the unripe wheat adds
        // no farming.
        assertEquals(12, xp(SkillType.MINING), 1e-9);
        assertEquals(1, xp(SkillType.WOODCUTTING), 1e-9);
        assertEquals(1, xp(SkillType.FARMING), 1e-9);
    }

    @Test
    void craftingAndSmeltingTrainSmithing() {
        character("Alice");
        run("craft IRON_SWORD", "craft STICK", "smelt IRON_INGOT 8");
        // Iron sword 4, stick 0.5 and 8 ingots at 0.6 sum to 9.3.
        assertEquals(4 + 0.5 + 8 * 0.6, xp(SkillType.SMITHING), 1e-9);
    }

    @Test
    void combatXpIsCappedPerHitAndRefusedForFriendlyCommandSpawnedAndPlayerTargets() {
        StubPlayer alice = character("Alice");
        calm(plugin);
        alice.getInventory().setItemInMainHand(new ItemStack(Material.IRON_AXE));
        hit(alice, mob(console, EntityType.ZOMBIE), 10, 0);
        // The iron axe trains two-handed at 0.7 per damage point, so 10 damage gives 7.
        assertEquals(7, xp(SkillType.TWO_HANDED), 1e-9);
        hit(alice, mob(console, EntityType.ZOMBIE), 100, 0);
        // 100 damage would give 70, but a hit is capped at 12.
        assertEquals(7 + 12, xp(SkillType.TWO_HANDED), 1e-9);

        // The pig, the command-spawned zombie and the player below give nothing, so the total
        // stays 19.
        hit(alice, mob(console, EntityType.PIG), 10, 0);
        StubLivingEntity summoned = mob(console, EntityType.ZOMBIE);
        plugin.getServer().getPluginManager().callEvent(new CreatureSpawnEvent(summoned, CreatureSpawnEvent.SpawnReason.COMMAND));
        hit(alice, summoned, 10, 0);
        StubPlayer bob = console.join("Bob", false);
        hit(alice, bob, 2, 0);
        // Joining made Bob the current player, so this restores Alice for profile().
        console.player = alice;
        assertEquals(19, xp(SkillType.TWO_HANDED), 1e-9);
    }

    @Test
    void repeatedHitsOnOneMobOrOneKindLoseXpDownToTheFloor() {
        StubPlayer alice = character("Alice");
        SkillManager skills = plugin.getSkillManager();
        StubLivingEntity zombie = mob(console, EntityType.ZOMBIE);
        for (int hit = 1; hit <= 6; hit++) {
            // The first six hits on one mob give full experience.
            assertEquals(10, skills.applyCombatDiminishing(alice, zombie, 10), 1e-9);
        }
        // The seventh loses 12%, giving 8.8.
        assertEquals(8.8, skills.applyCombatDiminishing(alice, zombie, 10), 1e-9);
        for (int hit = 8; hit <= 13; hit++) {
            skills.applyCombatDiminishing(alice, zombie, 10);
        }
        // 1 - 8 x 0.12 would be 0.04; the floor is 0.15.
        assertEquals(1.5, skills.applyCombatDiminishing(alice, zombie, 10), 1e-9);
        // New zombies give full XP until 30 zombie hits in the window, then 1.5% less per hit.
        for (int hit = 15; hit <= 30; hit++) {
            // Fresh zombies avoid the per-mob loss until the kind's 30 hits are reached.
            assertEquals(10, skills.applyCombatDiminishing(alice, mob(console, EntityType.ZOMBIE), 10), 1e-9);
        }
        // The 31st zombie hit loses 1.5%: 10 * 0.985 = 9.85.
        assertEquals(9.85, skills.applyCombatDiminishing(alice, mob(console, EntityType.ZOMBIE), 10), 1e-9);
    }
}
