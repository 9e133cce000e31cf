/*
 * Drives the quest manager through host actions given as console commands, then checks progress,
 * completion and state. The actions are smelting, placing and breaking blocks, crafting, fishing,
 * attacking and moving. The checks cover objective progress, completion rewards, the tracked-quest
 * boss bar, target matching, the rotation order, repeat cooldowns and cleanup of unknown quests on
 * join. Before each test a character exists and one tick has run. define() builds quest "test" in
 * the live quests config and reloads it, so a test can shape a quest without files.
 */
package dorvivio.lotn.quests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import dorvivio.lotn.skills.SkillType;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class QuestTest extends ServerTest {
    private QuestManager quests;

    @BeforeEach
    void adventurer() {
        quests = plugin.getQuestManager();
        character("Alice");
        run("tick");
    }

    /** Adds quest "test" to quests.yml from path/value pairs under it and reloads the quests. */
    private void define(Object... pairs) {
        // Keys land under quests.test and earlier keys remain, so repeated calls add objectives to
        // one quest.
        for (int i = 0; i < pairs.length; i += 2) {
            plugin.getLotNConfigManager().quests().set("quests.test." + pairs[i], pairs[i + 1]);
        }
        // The manager reads definitions only on reload, so the set keys take effect only after it.
        quests.reload();
    }

    private int progress(String objective) {
        // Throws if quest "test" is not active, which fails the test.
        return profile().getActiveQuests().get("test").getProgress(objective);
    }

    private int count(Material type) {
        // Adds up stack amounts over every slot, skipping empty ones.
        return Arrays.stream(console.player.getInventory().getContents())
                .filter(item -> item != null && item.getType() == type).mapToInt(ItemStack::getAmount).sum();
    }

    private String bossBar() {
        // Gives the empty string when no boss bar is shown.
        return shown().lines().filter(line -> line.startsWith("boss bar:")).findFirst().orElse("");
    }

    @Test
    void anOrderedQuestAdvancesInTurnCompletesWithRewardsAndHandsOnTheNextQuest() {
        // Slot 13 of the quest menu holds Iron for the Forge.
        run("/quests", "click 13");
        assertTold("Quest accepted - Iron for the Forge.");
        // Smelting before any ore is mined is not counted, because the objectives are done in
        // order.
        run("smelt IRON_INGOT 8");
        for (int x = 0; x < 8; x++) run("block " + x + " 60 5 IRON_ORE", "break " + x + " 60 5");
        QuestProgress forge = profile().getActiveQuests().get("iron_for_the_forge");
        // Mining is complete at 8, while the earlier smelt left smelting at 0.
        assertEquals(List.of(8, 0), List.of(forge.getProgress("mine_iron_ore"), forge.getProgress("smelt_iron_ingots")));

        // Smelting now counts, and these 8 ingots complete the quest.
        run("smelt IRON_INGOT 8");
        assertEquals("Quest Complete / Iron for the Forge", console.player.title);
        assertTrue(profile().getCompletedQuests().contains("iron_for_the_forge"));
        assertTrue(profile().getCodexEntries().contains("quest:iron_for_the_forge"));
        assertEquals(4, count(Material.IRON_INGOT));
        // Completion activates and tracks the next quest.
        assertTold("Next quest active: Frontier Bounty.");
        assertEquals("frontier_bounty", profile().getTrackedQuestId());
        assertTrue(quests.isAvailable(console.player, quests.getDefinition("tools_of_the_trade")), "the chained quest opens");
    }

    @Test
    void theTrackedQuestShowsOnABossBar() {
        assertEquals("", bossBar());
        // Slot 14 holds Timber for the Hall.
        run("/quests", "click 14");
        assertEquals("boss bar: Quest: Timber for the Hall - Chop Logs 0/16 (0%)", bossBar());
        for (int x = 0; x < 4; x++) run("block " + x + " 64 5 OAK_LOG", "break " + x + " 64 5");
        // 4 of 16 logs shows as 25%.
        assertEquals("boss bar: Quest: Timber for the Hall - Chop Logs 4/16 (25%)", bossBar());
        quests.makeInactive(console.player, "timber");
        assertEquals("", bossBar());
    }

    private void kill(String type) {
        run("spawn " + type);
        // reduce keeps the last non-player living entity, taken as the one just spawned.
        LivingEntity mob = console.world.getLivingEntities().stream().filter(e -> !(e instanceof Player)).reduce((a, b) -> b).orElseThrow();
        // At 1 health one landed blow kills.
        mob.setHealth(1);
        // A mob may dodge a blow, so the player strikes until it falls.
        for (int i = 0; i < 20 && !mob.isDead(); i++) run("attack " + mob.getEntityId());
    }

    @Test
    void eachHostActionFeedsItsObjectiveType() {
        // No catch cooldown, a certain catch and no junk or treasure make one fish command land
        // one fish.
        for (String key : List.of("fishing.catch-cooldown-ticks:-1", "fishing.base-catch-chance:1", "fishing.junk-chance:0", "fishing.treasure-chance:0")) {
            plugin.getLotNConfigManager().fishing().set(key.split(":")[0], Integer.parseInt(key.split(":")[1]));
        }
        // Each entry is objective name, type and target; an amount of 99 keeps every objective
        // open.
        for (String o : List.of("kill KILL HOSTILE", "mine MINE STONE|COBBLESTONE", "chop BREAK LOGS", "plant PLANT CROPS",
                "harvest HARVEST FARM_PRODUCE", "craft CRAFT WEAPON", "smelt SMELT GOLD_INGOT", "fish FISH PERCH", "discover DISCOVER biome:desert")) {
            String[] p = o.split(" ");
            define("objectives." + p[0] + ".type", p[1], "objectives." + p[0] + ".target", p[2], "objectives." + p[0] + ".amount", 99);
        }
        assertTrue(quests.select(console.player, "test"));
        kill("ZOMBIE");
        // A cow is not HOSTILE, so the kill count stays at 1.
        kill("COW");
        // Of these actions only STONE, the birch log, carrots on farmland, the ripe wheat, the
        // iron axe, the 3 gold ingots, the catch and the desert visit match their objectives.
        run("block 1 64 1 STONE", "break 1 64 1", "block 2 64 1 BIRCH_LOG", "break 2 64 1", "block 3 63 1 FARMLAND",
                "place CARROTS 3 64 1", "block 3 64 1 WHEAT[age=7]", "break 3 64 1", "craft IRON_AXE", "craft STICK",
                "smelt GOLD_INGOT 3", "smelt IRON_INGOT 5", "fish", "biome DESERT", "tp 40 64 0", "tp 80 64 0");
        Map.of("kill", 1, "mine", 1, "chop", 1, "plant", 1, "craft", 1, "smelt", 3, "fish", 1, "discover", 1)
                .forEach((objective, amount) -> assertEquals(amount, progress(objective), objective));
        // Harvest progress depends on the wheat's drops, so only a lower bound is checked.
        assertTrue(progress("harvest") >= 1, "ripe wheat yields produce");
    }

    @Test
    void completionPaysSkillXpMoneyReputationAndItems() {
        // The unknown skill and item are skipped, and the non-numeric APPLE amount still yields
        // one apple.
        define("objectives.o.type", "CRAFT", "rewards.skill-xp.fishing", 10, "rewards.skill-xp.no_such_skill", 5,
                "rewards.money", 12.5, "rewards.reputation.anglers", 7,
                "rewards.items", List.of("BREAD:100", "NOT_A_THING:2", "APPLE:x"));
        quests.select(console.player, "test");
        // With no amount set, one craft completes the objective and pays the rewards.
        run("craft STICK");
        assertEquals(10.0, profile().getSkillExperience(SkillType.FISHING), 1e-9);
        assertEquals(12.5, plugin.getEconomyService().getBalance(console.player), 1e-9);
        assertEquals(7, profile().getReputation("anglers"));
        // 100 bread ends as 64 in the inventory.
        assertEquals(List.of(64, 1), List.of(count(Material.BREAD), count(Material.APPLE)));
    }

    @Test
    void objectiveTargetsMatchAnyListsCategoriesAndNamedSets() {
        // As tested, targets match regardless of case, and HOSTILE also matches its own name and
        // CAVE_LORD. PREY_MOB:ANY needs a non-empty suffix, and LOGS covers stems, wood and
        // hyphae.
        String[][] cases = {
            // target, matching values, then after "/" values that must not match
            {"ANY", "", "STONE", "/"},
            {"iron_ore|Deepslate_Iron_Ore", "deepslate_iron_ore", "/", "IRON"},
            {"HOSTILE", "ZOMBIE|HOSTILE|CAVE_LORD", "/", "COW"},
            {"PREY_MOB:ANY", "PREY_MOB:COW", "/", "PREY_MOB:", "PREY_MOB"},
            {"LOGS", "OAK_LOG", "CRIMSON_STEM", "BIRCH_WOOD", "WARPED_HYPHAE", "/", "OAK_PLANKS", ""},
            {"WEAPON", "IRON_SWORD", "STONE_AXE", "BOW", "CROSSBOW", "TRIDENT", "MACE", "/", "IRON_PICKAXE"},
            {"CROPS", "WHEAT", "CARROTS", "NETHER_WART", "COCOA", "SWEET_BERRY_BUSH", "/", "CARROT"},
            {"FARM_PRODUCE", "WHEAT", "CARROT", "POTATO", "BEETROOT", "WHEAT_SEEDS", "/", "CARROTS"}};
        for (String[] c : cases) {
            // The objective's type is BREAK, so matches also checks the action type, as the final
            // assertion shows.
            QuestObjective objective = new QuestObjective("o", QuestObjectiveType.BREAK, c[0], 0, "");
            boolean expected = true;
            for (int i = 1; i < c.length; i++) {
                if (c[i].equals("/")) expected = false;
                else assertEquals(expected, objective.matches(QuestObjectiveType.BREAK, c[i]), c[0] + " / " + c[i]);
            }
            assertFalse(objective.matches(QuestObjectiveType.MINE, c[1]), "another type");
        }
    }

    @Test
    void theNextQuestFollowsConfigOrderAfterTheFinishedOne() {
        List<String> order = List.of("a", "b", "c", "d");
        // The second argument lists candidate ids; after c, the next candidate in config order is
        // d.
        assertEquals("d", QuestRotationPolicy.chooseNextId(order, List.of("a", "b", "d"), "c"));
        // After d it wraps to a, skipping the finished c while another candidate exists.
        assertEquals("a", QuestRotationPolicy.chooseNextId(order, List.of("a", "b", "c"), "c"), "wraps round, never the same");
        assertEquals("c", QuestRotationPolicy.chooseNextId(order, List.of("c"), "c"), "the only quest repeats");
        // With no candidates the result is the empty string.
        assertEquals("", QuestRotationPolicy.chooseNextId(order, List.of(), "a"));
    }

    @Test
    void aRepeatableQuestWaitsOutItsCooldownAndAVanishedQuestIsDroppedOnJoin() {
        // Redefines the fish objective as CRAFT, so the crafts below drive and finish it.
        plugin.getLotNConfigManager().quests().set("quests.anglers_order.objectives.catch_fish.type", "CRAFT");
        quests.reload();
        quests.select(console.player, "anglers_order");
        run("craft STICK", "craft STICK", "craft STICK", "craft STICK", "craft STICK");
        // After completion the repeatable quest waits out its cooldown and is kept out of the
        // completed list.
        assertFalse(quests.isAvailable(console.player, quests.getDefinition("anglers_order")), "cooldown");
        assertFalse(profile().getCompletedQuests().contains("anglers_order"), "repeatable");

        quests.makeInactive(console.player, profile().getTrackedQuestId());
        // Plants an active, tracked quest with no definition and saves it, so the rejoin loads it.
        profile().getActiveQuests().put("gone", new QuestProgress("gone"));
        profile().setTrackedQuestId("gone");
        plugin.getProfileManager().save(profile());
        run("quit");
        console.join("Alice", false);
        run("tick");
        // On join and a tick, the unknown quest is removed and tracking is cleared.
        assertEquals(null, profile().getActiveQuests().get("gone"));
        assertEquals("", profile().getTrackedQuestId());
    }
}
