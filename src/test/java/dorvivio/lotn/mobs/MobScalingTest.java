/*
 * Tests how the mob service scales natural spawns. The nearest character's level picks a bracket.
 * The bracket's variant weights then choose a variant, whose tier sets the rank and armor. A level
 * is rolled inside the bracket and capped by the configured maximum, and health is derived from
 * that level and the variant's multiplier. One test loads a family catalog straight from YAML to
 * show which entries are dropped and how a bracket shift is clamped. Boss tests show that the four
 * boss types get configured names and a fixed level instead of scaling. yaml() merges top-level
 * keys into mobs.yml or bosses.yml and reloads, so later spawns see the new settings.
 */
package dorvivio.lotn.mobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.junit.jupiter.api.Test;
import paperstub.StubMobs;

class MobScalingTest extends MobServerTest {
    /**
     * Reads the scaled max-health attribute rather than current health, which the spawn only sets
     * to match.
     */
    private static double health(LivingEntity mob) {
        return mob.getAttribute(Attribute.MAX_HEALTH).getValue();
    }

    @Test
    void aNaturalZombieNearANewCharacterIsScaledInTheFirstBracketAndKeepsItsSpawnReason() {
        // The character's level puts this spawn in the first bracket, so its rolled level must
        // fall in 1 to 10.
        character("Alice");
        LivingEntity zombie = spawn("ZOMBIE");
        // An unexpected variant makes get return null, and unboxing it throws, so the test fails
        // there. The tier then indexes the rank list below: tier 1 is COMMON and tier 6 is
        // LEGENDARY.
        int tier = Map.of("shambler", 1, "ghoul", 2, "grave_knight", 4, "barrow_lord", 6).get(mobs().getMobVariant(zombie));
        int level = mobs().getMobLevel(zombie);
        assertEquals("undead", mobs().getMobFamily(zombie));
        assertTrue(level >= 1 && level <= 10, "level " + level);
        assertEquals(List.of("COMMON", "UNCOMMON", "STRONG", "ELITE", "CHAMPION", "LEGENDARY").get(tier - 1), mobs().getMobRank(zombie));
        // Health grows 2.8% per level above 1 from the vanilla 20; for example, level 10 gives 20
        // * (1 + 9 * 0.028) = 25.04.
        assertEquals(20 * (1 + (level - 1) * 0.028), health(zombie), 1e-9);
        // The spawn fills current health to the new maximum.
        assertEquals(health(zombie), zombie.getHealth(), 1e-9);
        // Only grave_knight (tier 4) and barrow_lord (tier 6) wear a chainmail helmet; tiers 1 and
        // 2 get none.
        assertEquals(tier >= 4 ? Material.CHAINMAIL_HELMET : Material.AIR, zombie.getEquipment().getHelmet().getType());
        // The name is shown by the hologram, not by the vanilla nameplate.
        assertTrue(mobs().isCustomEnemy(zombie));
        assertNull(zombie.getCustomName());
        assertEquals("NATURAL", mobs().getSpawnSource(zombie));
        // The recorded source follows the spawn reason, here a cow from a spawner.
        assertEquals("SPAWNER", mobs().getSpawnSource(spawn(EntityType.COW, ahead(3), SpawnReason.SPAWNER)));
    }

    @Test
    void theVariantFollowsTheWeightsOfThePlayersBracketAndTheLevelStaysInsideItsBounds() {
        character("Alice");
        // Each weights list has eight entries, one per ten-level bracket, so whelp weighs only in
        // levels 1-10 and brute only from 31 up.
        yaml("mobs.yml", """
                families:
                  undead: {enabled: false}
                  test:
                    entities: [ZOMBIE]
                    variants:
                      whelp: {tier: 1, weights: [1, 0, 0, 0, 0, 0, 0, 0]}
                      brute: {tier: 5, weights: [0, 0, 0, 1, 1, 1, 1, 1], stats: {health-multiplier: 2.0}}
                levels: {maximum: 38}
                """);
        assertEquals("whelp", mobs().getMobVariant(spawn("ZOMBIE")));
        profile().setLevel(15);
        LivingEntity unscaled = spawn("ZOMBIE");
        // Level 15 falls in the second bracket, where every weight is zero, so no variant is
        // chosen and health stays vanilla.
        assertEquals("", mobs().getMobVariant(unscaled), "nothing weighs in the 11-20 bracket");
        assertEquals(20.0, health(unscaled));

        profile().setLevel(35);
        LivingEntity brute = spawn("ZOMBIE");
        int level = mobs().getMobLevel(brute);
        // Tier 5 maps to CHAMPION, the fifth rank in the list used above.
        assertEquals("CHAMPION", mobs().getMobRank(brute));
        assertTrue(level >= 31 && level <= 38, "rolled in 31-40, capped at 38: " + level);
        // The 2.0 multiplier doubles the level-scaled health; at level 38 this gives 20 * (1 + 37
        // * 0.028) * 2 = 81.44.
        assertEquals(20 * (1 + (level - 1) * 0.028) * 2, health(brute), 1e-9);
        assertEquals(Material.CHAINMAIL_CHESTPLATE, brute.getEquipment().getChestplate().getType());
        // Beyond the 48 block detection radius the default level 1 sets the bracket.
        assertEquals("whelp", mobs().getMobVariant(spawn(EntityType.ZOMBIE, ahead(60), SpawnReason.NATURAL)));
    }

    @Test
    void theCatalogDropsBrokenEntriesAndClampsTheShiftedBracket() {
        // Entity names match regardless of case, so husk resolves to HUSK, while NOT_A_MOB is
        // skipped without failing the load.
        EnemyFamilyCatalog catalog = EnemyFamilyCatalog.load(YamlConfiguration.loadConfiguration(new StringReader("""
                families:
                  first:
                    entities: [husk, NOT_A_MOB]
                    bracket-shift: 3
                    variants: {short: {weights: [1, 1, 1]}, hulk: {weights: [0, 0, 0, 0, 0, 0, 0, 9]}}
                  second: {entities: [HUSK, STRAY], variants: {only: {weights: [1, 1, 1, 1, 1, 1, 1, 1]}}}
                  empty: {entities: [SPIDER], variants: {broken: {weights: [1]}}}
                """)));
        EnemyFamilyDefinition first = catalog.familyFor(EntityType.HUSK).orElseThrow();
        // short has three weights instead of eight and is dropped, leaving hulk, whose display
        // name is shown here as Hulk.
        assertEquals(List.of("Hulk"), first.variants().stream().map(EnemyVariantDefinition::displayName).toList());
        // first lists HUSK before second does and keeps it, so only STRAY resolves to second.
        assertEquals("second", catalog.familyFor(EntityType.STRAY).orElseThrow().id());
        // broken has a single weight and is dropped; with no variants left, the empty family is
        // dropped too and SPIDER has no family.
        assertEquals(Optional.empty(), catalog.familyFor(EntityType.SPIDER));
        // bracket-shift adds 3 to the bracket index: bracket 0 becomes index 3, where hulk weighs
        // 0 and short is gone.
        assertEquals(Optional.empty(), catalog.select(first, 0, new Random()), "bracket 0 + 3 weighs nothing");
        // 6 + 3 = 9 lies past the last index 7, so it is clamped to 7, where hulk weighs 9.
        assertEquals("hulk", catalog.select(first, 6, new Random()).orElseThrow().id(), "bracket 6 + 3 is clamped to 7");
    }

    @Test
    void theFourBossesGetTheirLotnNamesAndTheBossLevelInsteadOfScaling() {
        character("Alice");
        // Each boss gets its name behind §5 as a hidden vanilla custom name, level 80 and rank
        // BOSS, while max health stays at the stub's 20, unscaled.
        Map.of("ENDER_DRAGON", "Enderodian", "WITHER", "Wither", "ELDER_GUARDIAN", "Leviathan", "WARDEN", "Ehrnal").forEach((type, name) -> {
            LivingEntity boss = spawn(type);
            assertEquals("§5" + name, boss.getCustomName());
            assertFalse(boss.isCustomNameVisible());
            assertEquals(name, mobs().getMobName(boss));
            assertEquals(80, mobs().getMobLevel(boss));
            assertEquals("BOSS", mobs().getMobRank(boss));
            assertEquals(20.0, health(boss));
        });
        // QuestManager names a KILL objective on a boss type "Defeat <name>".
        assertEquals(Optional.of("Ehrnal"), plugin.getBossNameService().configuredNameForTarget("warden"));
        assertEquals(Optional.empty(), plugin.getBossNameService().configuredNameForTarget("WARDEN|HOSTILE"));
    }

    @Test
    void aBossKeepsANameGivenElsewhereUnlessToldOtherwiseAndItsLevelIsAtLeastOne() {
        character("Alice");
        // A level of 0 is raised to the minimum of 1, as the assertions below show.
        yaml("bosses.yml", "names: {warden: {display-name: Deepwarden, level: 0}}\n");
        // The mob is built and the event fired by hand, so a custom name exists before the spawn
        // event sees it.
        LivingEntity tagged = (LivingEntity) StubMobs.create(EntityType.WARDEN, ahead(2));
        tagged.setCustomName("Bob");
        console.world.add(tagged);
        plugin.getServer().getPluginManager().callEvent(new CreatureSpawnEvent(tagged, SpawnReason.NATURAL));
        // By default a boss with a name from elsewhere keeps it, and that name is also the mob
        // name.
        assertEquals("Bob", tagged.getCustomName());
        assertEquals("Bob", mobs().getMobName(tagged));
        assertEquals(1, mobs().getMobLevel(tagged));
        assertEquals("§5Deepwarden", spawn("WARDEN").getCustomName());

        // yaml() only replaces the given key, so the Deepwarden entry stays and the reload renames
        // the boss already in the world.
        yaml("bosses.yml", "respect-existing-custom-name: false\n");
        assertEquals("§5Deepwarden", tagged.getCustomName(), "the reload renames loaded bosses");
        // With bosses disabled a new warden gets no custom name at all.
        yaml("bosses.yml", "enabled: false\n");
        assertNull(spawn("WARDEN").getCustomName());
    }
}
