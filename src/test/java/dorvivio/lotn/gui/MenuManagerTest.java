/*
 * Each test makes a character with ready(), runs a menu command and clicks slots, then checks the
 * window text from shown(), the chat replies and the profile; the perk tree test spends a point,
 * the enchant tests walk through refusals in a set order, and the shop test sells fish by slot and
 * by command.
 */
package dorvivio.lotn.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import dorvivio.lotn.enchants.CustomEnchantType;
import dorvivio.lotn.fishing.CaughtFish;
import dorvivio.lotn.fishing.FishingService;
import java.nio.file.Files;
import java.util.Arrays;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The skills, enchants and fish shop menus of MenuManager, opened and clicked as a player does. */
class MenuManagerTest extends ServerTest {
    /** A character whose next menu is not shut by the setup menu's delayed close. */
    private void ready(String name, boolean op) {
        // The surname is the name plus "son", so Alice gives Aliceson; the tick runs the delayed
        // close before any menu is opened.
        character(name, name + "son", op);
        run("tick");
    }

    @Test
    void skillsMenuLeadsFromCategoryToSkillToPerkTreeAndBuysARank() {
        ready("Alice", false);
        run("/skills");
        assertTrue(shown().contains("\"Combat\""), shown());
        run("click 19");
        assertTrue(shown().contains("\"Swords\""), shown());
        run("click 19");
        assertTrue(shown().contains("window: Swords Tree") && shown().contains("\"Armsman\""), shown());

        // With no perk points the first buy is refused; one point from the console buys rank 1 and
        // spends it, and a third click then fails on skill level instead.
        run("click 13");
        assertTold("You do not have enough perk points.");
        run("console lotn givepoints Alice 1", "click 13");
        assertTold("Upgraded Armsman.");
        assertEquals(1, profile().getPerkRank("armsman"));
        assertEquals(0, profile().getAvailablePerkPoints());
        run("click 13");
        assertTold("Your skill level is too low for the next rank.");

        // The reserved skills of Professions show "In progress" and refuse to open.
        run("click 49", "click 49", "click 25");
        assertTrue(shown().contains("27: BARRIER x1 \"In progress\""), shown());
        run("click 27");
        assertTold("This skill is still being worked on.");
        assertTrue(shown().contains("window: Professions Skills"), shown());
    }

    @Test
    void aSkillMovedToAnotherCategoryInSkillsYmlIsListedThere() throws Exception {
        ready("Alice", false);
        // Only farming is overridden; after the console reload, slot 23 of /skills opens Crafting
        // with Farming listed.
        Files.writeString(dir.resolve("plugins/LotN/skills.yml"), "schema-version: 5\nskill-definitions:\n  farming: {category: crafting}\n");
        run("console lotn reload", "/skills", "click 23");
        assertTrue(shown().contains("window: Crafting Skills") && shown().contains("\"Farming\""), shown());
    }

    @Test
    void enchantsMenuAppliesAnUnlockedEnchantToTheHeldItem() {
        ready("Alice", false);
        profile().setPerkRank("enchanter", 1);
        run("console lotn unlockenchant Alice flame", "give IRON_SWORD", "/enchants");
        assertTrue(shown().contains("10: BLAZE_POWDER x1 \"Flame\"") && shown().contains("UNLOCKED")
                && shown().contains("Unlocked: 1/17"), shown());
        run("click 10");
        assertTold("Applied Flame!");
        ItemStack sword = console.player.getInventory().getItemInMainHand();
        assertEquals(java.util.List.of(CustomEnchantType.FLAME), plugin.getCustomEnchantService().getAppliedEnchants(sword));
    }

    @Test
    void enchantsAreRefusedWithoutEnchanterLockedIncompatibleOrAlreadyApplied() {
        ready("Alice", false);
        // Checks run in this order: the enchanter perk first, even with Flame unlocked, then
        // whether the clicked enchant is unlocked, then the held item.
        run("console lotn unlockenchant Alice flame", "/enchants", "click 10");
        assertTold("Unlock Smithing - Enchanter before enchanting items.");

        profile().setPerkRank("enchanter", 1);
        run("click 11");
        assertTold("This enchant is locked.");
        run("click 10");
        assertTold("Hold a compatible item");
        // Boots are held, but Flame does not fit them.
        run("give IRON_BOOTS", "click 10");
        assertTold("is not compatible with that item.");

        console.player.getInventory().setItemInMainHand(new ItemStack(org.bukkit.Material.IRON_SWORD));
        // The first click applies Flame, the second is refused, and the sword keeps one enchant.
        run("click 10", "click 10");
        assertTold("That item already has this enchant.");
        assertEquals(1, plugin.getCustomEnchantService().getAppliedEnchants(console.player.getInventory().getItemInMainHand()).size());
    }

    @Test
    void fishShopShowsTheFishValueAndSellsAllFish() {
        ready("Alice", false);
        FishingService fishing = plugin.getFishingService();
        // The first rarity in the configured order is used as common.
        String common = fishing.getRarityOrder().get(0);
        ItemStack perch = fishing.createFishItem(new CaughtFish("perch", "Perch", fishing.getRarities().get(common), 1.0, 30.0, 2.5, "COD"));
        perch.setAmount(2);
        console.player.getInventory().addItem(perch,
                fishing.createFishItem(new CaughtFish("pike", "Pike", fishing.getRarities().get(common), 3.0, 60.0, 4.0, "SALMON")));
        run("/lotn fish");
        // Two perch at 2.5 and one pike at 4.0: 2 × 2.5 + 4.0 = 9.00.
        assertTrue(shown().contains("Fish in inventory: 3 | Total value: 9.00"), shown());

        run("click 21");
        assertTold("Sold 3 fish for $9.00.");
        assertEquals(9.0, plugin.getEconomyService().getBalance(console.player), 1e-9);
        assertEquals(9.0, profile().getFishSoldValue(), 1e-9);
        assertTrue(shown().contains("Balance: $9.00") && shown().contains("Gold Earned: 9.00"), shown());
        assertFalse(Arrays.stream(console.player.getInventory().getContents()).anyMatch(fishing::isFishItem));

        // The same perch stack of 2, added again, sells for 2 × 2.5 = 5.00, so the sold total
        // becomes 9 + 5 = 14, and sellall then finds no fish.
        console.player.getInventory().addItem(perch);
        run("/lotn sellfish", "/lotn sellall");
        assertTold("Sold 2 fish for $5.00.");
        assertTold("No fish to sell.");
        assertEquals(14.0, profile().getFishSoldValue(), 1e-9);
    }
}
