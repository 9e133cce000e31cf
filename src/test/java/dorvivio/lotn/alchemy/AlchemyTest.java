/*
 * Drives the /alchemy menu by raw slot clicks. Hotbar slots from 54 upward move items into
 * ingredient slots 12 to 14, slot 10 studies the item in slot 12, and slot 16 brews. The tests
 * follow studying, brewing with the ingredients in any order, drinking the result and each
 * refusal, checking the messages, known effects and recipes, alchemy experience and what the menu
 * still holds.
 */
package dorvivio.lotn.alchemy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import dorvivio.lotn.skills.SkillType;
import java.util.Set;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The menu is 27 slots, so raw slots 54-62 are the player's hotbar, where "give" puts items. */
class AlchemyTest extends ServerTest {
    /**
     * Each test needs a created character, because a player without one cannot run commands; the
     * tick then advances the server once.
     */
    private void unlocked() {
        character("Alice", "Aldric", false);
        run("tick");
    }

    private Inventory menu() {
        return console.player.getOpenInventory().getTopInventory();
    }

    /** Gives the three items, opens /alchemy and places them with one click each. */
    private void place(String... materials) {
        for (String material : materials) {
            run("give " + material);
        }
        run("/alchemy");
        // Clicking hotbar slot 54+i moves that item into the next empty ingredient slot, so the
        // materials land in slots 12, 13 and 14 in the order given.
        for (int i = 0; i < materials.length; i++) {
            run("click " + (54 + i));
        }
    }

    @Test
    void studyLearnsTheEffectsOfOneItem() {
        unlocked();
        // Two apples are given, so the check below can show that placing takes only one.
        run("give APPLE 2", "/alchemy", "click 54");
        assertEquals(Material.APPLE, menu().getItem(12).getType());
        assertEquals(1, console.player.getInventory().getItem(0).getAmount());
        // Slot 10 studies the item placed in slot 12.
        run("click 10");
        assertTold("You studied Apple: Restore Health, Restore Stamina.");
        assertTrue(profile().getKnownIngredientEffects().containsAll(Set.of("apple:restore_health", "apple:restore_stamina")));
        // alchemy.yml's study-skill-xp for the one ingredient studied, however many effects it taught.
        assertEquals(5.0, profile().getSkillExperience(SkillType.ALCHEMY), 1e-9);
        // Studying consumes the placed apple.
        assertNull(menu().getItem(12));
        // Known effects teach nothing more, and the item stays in its slot.
        run("click 54", "click 10");
        assertTold("You already know every effect of Apple.");
        assertEquals(Material.APPLE, menu().getItem(12).getType());
    }

    @Test
    void brewMakesThePotionInAnyOrder() {
        unlocked();
        place("APPLE", "RED_MUSHROOM", "GLISTERING_MELON_SLICE");
        run("click 16");
        assertTold("You brewed Potion of Greater Health");
        // The brewed potion ends up in the main hand.
        ItemStack potion = console.player.getInventory().getItemInMainHand();
        assertEquals(Material.POTION, potion.getType());
        assertEquals("Potion of Greater Health", ChatColor.stripColor(potion.getItemMeta().getDisplayName()));
        assertTrue(profile().getKnownRecipes().contains("greater_health"));
        assertEquals(20.0, profile().getSkillExperience(SkillType.ALCHEMY), 1e-9, "the recipe's skill-xp in alchemy.yml");
        // Brewing consumes all the placed ingredients; the first and last slots are checked.
        assertNull(menu().getItem(12));
        assertNull(menu().getItem(14));
    }

    @Test
    void drinkingTheBrewRestoresHealth() {
        unlocked();
        // The same three ingredients as the previous test in reverse order still make the same
        // recipe.
        place("GLISTERING_MELON_SLICE", "RED_MUSHROOM", "APPLE");
        run("click 16", "hurt CONTACT 12");
        // 12 points of contact damage leave 8 health, so the restore can be measured from a known
        // start.
        assertEquals(8.0, console.player.getHealth());
        run("drink");
        assertTold("You drank Potion of Greater Health");
        // alchemy.yml's 50 for the recipe are displayed points, 5 to one point of health: 8 + 10.
        assertEquals(18.0, console.player.getHealth(), 1e-9);
    }

    @Test
    void weightlessPotionRaisesCarryCapacity() {
        unlocked();
        place("FEATHER", "SUGAR", "PHANTOM_MEMBRANE");
        run("click 16", "drink", "tick 20");
        // A 1.5 multiplier gives a maximum carry weight of 300.0, so the base capacity here is
        // 200.
        assertEquals(1.5, plugin.getAlchemyManager().getWeightCapacityMultiplier(console.player));
        assertEquals(300.0, profile().getMaxCarryWeight());
    }

    @Test
    void refusalsKeepTheIngredients() {
        unlocked();
        place("APPLE", "WHEAT", "FEATHER");
        run("click 16");
        assertTold("These three ingredients make no known mixture.");
        // A refused brew leaves the ingredients in place, with WHEAT still in the middle slot.
        assertEquals(Material.WHEAT, menu().getItem(13).getType());
        // With all three ingredient slots taken, a fourth item is refused.
        run("give STICK", "click 54");
        assertTold("The three ingredient slots are full.");
        // Closing the menu gives the placed items back.
        run("close");
        assertTrue(console.player.getInventory().contains(Material.FEATHER));
        // The reopened menu has empty ingredient slots, because closing returned the items.
        run("/alchemy", "click 16");
        assertTold("Brewing needs an ingredient in each of the three slots.");
        run("click 10");
        assertTold("Place ingredients in the empty slots first.");
        // The stick is placed first, and only the study step rejects it.
        run("click 54", "click 10");
        assertTold("Stick is not an alchemy ingredient.");
    }
}
