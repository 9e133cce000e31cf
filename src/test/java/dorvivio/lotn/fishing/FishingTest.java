/*
 * Tests FishingService through casts and direct calls: hook timings, catches and their records,
 * escapes, junk, treasure and double catches, which species bite under a given biome, weather and
 * time, and how rarities rank and roll. Every test begins with the angler setup, which tunes the
 * fishing config so each bite lands and gathers FishCaughtEvents into events; single tests then
 * re-tune the config with set().
 */
package dorvivio.lotn.fishing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import dorvivio.lotn.events.FishCaughtEvent;
import dorvivio.lotn.skills.SkillType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import paperstub.StubMobs;

class FishingTest extends ServerTest {
    private FishingService fishing;
    /**
     * Filled by a listener registered fresh for each test.
     */
    private final List<FishCaughtEvent> events = new ArrayList<>();

    @BeforeEach
    void angler() {
        fishing = plugin.getFishingService();
        character("Alice");
        run("tick");
        // No wall-clock cooldown between casts, and every bite is a fish that stays on the hook.
        set("fishing.catch-cooldown-ticks", -1, "fishing.junk-chance", 0, "fishing.treasure-chance", 0, "fishing.base-catch-chance", 1);
        plugin.getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(FishCaughtEvent event) {
                events.add(event);
            }
        }, plugin);
    }

    private void set(Object... pairs) {
        // Pairs are key then value; keys must be Strings, and an odd count throws on the missing
        // value.
        for (int i = 0; i < pairs.length; i += 2) plugin.getLotNConfigManager().fishing().set((String) pairs[i], pairs[i + 1]);
    }

    /**
     * Returns one parsed fish per non-empty inventory stack, so size() counts stacks, not items,
     * and fails if any stack is not a LotN catch.
     */
    private List<CaughtFish> caught() {
        List<ItemStack> items = Arrays.stream(console.player.getInventory().getContents()).filter(i -> i != null && !i.isEmpty()).toList();
        List<CaughtFish> fish = items.stream().map(fishing::parseFishItem).toList();
        assertTrue(fish.stream().allMatch(f -> f != null), "only LotN catches, no vanilla cod: " + items);
        return fish;
    }

    @Test
    void aFastHookCastThenALotnCatchWithRecordsFishdexXpAndEvent() {
        profile().setPerkRank("experienced_angler", 1);
        StubMobs.Hook hook = new StubMobs.Hook(console.player.getLocation());
        plugin.getServer().getPluginManager().callEvent(new PlayerFishEvent(console.player, null, hook, PlayerFishEvent.State.FISHING));
        // Wait and lure times in ticks are set on the hook when the cast starts, with the
        // experienced_angler rank at 1.
        assertEquals(List.of(75, 450, 15, 60), List.of(hook.getMinWaitTime(), hook.getMaxWaitTime(), hook.getMinLureTime(), hook.getMaxLureTime()));

        run("fish");
        assertTold("LotN: Caught a ");
        assertEquals("perch", caught().getFirst().getTypeId());
        assertEquals(List.of(1, 1), List.of(profile().getFishCaught(), profile().getFishCaught("perch")));
        assertEquals("Perch", profile().getBiggestFishWeightName());
        assertTrue(profile().getCodexEntries().contains("fish:perch"));
        assertTrue(profile().getSkillExperience(SkillType.FISHING) > 0);
        assertEquals(1, events.size());

        // An hour's cooldown, so the second cast is too fast however slow the machine.
        set("fishing.catch-cooldown-ticks", 72000);
        run("fish", "fish");
        assertTold("You're reeling too fast");
        assertEquals(2, caught().size());
    }

    @Test
    void escapesJunkTreasureAndDoubleCatches() {
        set("fishing.base-catch-chance", 0);
        run("fish");
        assertTold("The fish got away");
        assertEquals(0, caught().size());
        set("fishing.junk-chance", 1);
        run("fish");
        assertEquals(FishRarity.JUNK, caught().getFirst().getRarity());
        // The treasure chance is capped at 0.15; with no catch chance every other bite escapes.
        set("fishing.junk-chance", 0, "fishing.treasure-chance", 1);
        // Up to 200 casts, stopping once a second stack exists.
        for (int i = 0; i < 200 && caught().size() < 2; i++) run("fish");
        assertEquals(FishRarity.TREASURE, caught().get(1).getRarity());
        // Junk and treasure are neither counted nor announced.
        assertEquals(0, profile().getFishCaught());
        assertTrue(events.isEmpty());

        set("fishing.base-catch-chance", 1, "fishing.treasure-chance", 0, "fishing-skill.double-catch-chance-per-level", 1,
                "fishing-skill.max-double-catch-chance", 1);
        // A chance per level of 1 at level 1 gives 1 × 1 = 1, within the cap of 1, so this cast
        // catches twice.
        profile().setSkillLevel(SkillType.FISHING, 1);
        run("fish");
        assertEquals(2, profile().getFishCaught());
        // Junk and treasure plus the two new fish make four stacks.
        assertEquals(4, caught().size());
    }

    private Set<String> species(String biome, String weather, long time, String rarity) {
        run("biome " + biome, "weather " + weather, "time " + time);
        Set<String> ids = new TreeSet<>();
        // 300 draws of one rarity under the set biome, weather and time; the sorted ids are the
        // species seen, which the assertions treat as the whole pool.
        for (int i = 0; i < 300; i++) ids.add(fishing.generateFish(console.player, fishing.getRarities().get(rarity)).getTypeId());
        return ids;
    }

    @Test
    void fishBiteByBiomeWeatherAndTime() {
        assertEquals(Set.of("perch"), species("PLAINS", "clear", 1000, "common"));
        assertEquals(Set.of("perch", "river_trout", "moonfish", "storm_eel"), species("RIVER", "rain", 13000, "rare"));
        assertEquals(Set.of("perch", "reef_snapper", "storm_eel"), species("WARM_OCEAN", "thunder", 23001, "common"));
        // legendary-only fish come on a legendary roll alone; a mythic roll draws the ordinary pool.
        assertEquals(Set.of("northern_leviathan"), species("PLAINS", "clear", 1000, "legendary"));
        assertEquals(Set.of("perch"), species("PLAINS", "clear", 1000, "mythic"));
    }

    @Test
    void rarityRanksFollowTheConfigAndOnlyMasterAnglersDrawLegendaryOrMythic() {
        List<FishRarity> rarities = List.of(FishRarity.JUNK, fishing.getRarities().get("common"), fishing.getRarities().get("rare"),
                fishing.getRarities().get("mythic"), FishRarity.TREASURE);
        // Junk ranks below every configured rarity and treasure above them all, with common, rare
        // and mythic at 0, 2 and 5.
        assertEquals(List.of(-1, 0, 2, 5, 100), rarities.stream().map(fishing::getRarityRank).toList());
        set("fishing-skill.legendary-fish-chance", 1.0, "fishing-skill.mythic-fish-chance", 1.0);
        Set<String> rolled = new TreeSet<>();
        for (int i = 0; i < 300; i++) rolled.add(fishing.rollRarity(profile()).getId());
        // Without the master angler node, even chances of 1.0 roll only up to epic across 300
        // rolls.
        assertEquals(Set.of("common", "uncommon", "rare", "epic"), rolled);

        profile().getUnlockedNodes().add("fish_master_angler");
        // With the node and both chances at 1, mythic is chosen over legendary; with mythic at 0,
        // legendary comes next.
        assertEquals("mythic", fishing.rollRarity(profile()).getId());
        set("fishing-skill.mythic-fish-chance", 0.0);
        assertEquals("legendary", fishing.rollRarity(profile()).getId());
    }
}
