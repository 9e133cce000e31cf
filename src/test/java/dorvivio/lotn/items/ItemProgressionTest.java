/*
 * Checks weapon and armor item levels, the lore that shows them, and tempering at an anvil. Kills
 * and armor damage raise an item's level, which is kept with the ItemStack and read back through
 * the service or Console.describe. At levels 20 and 40 an item can be tempered, if the player's
 * temper perk rank is high enough and the matching ingot is supplied. prepare() fires
 * PrepareAnvilEvent to obtain the plugin's result. The click test then takes that result and
 * empties the inputs as the host would, then runs a tick so the plugin awards smithing XP and
 * messages the player.
 */
package dorvivio.lotn.items;

import static dorvivio.lotn.combat.Fights.calm;
import static dorvivio.lotn.combat.Fights.mob;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import dorvivio.lotn.skills.SkillType;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import paperstub.Console;
import paperstub.StubInventory;
import paperstub.StubLivingEntity;
import paperstub.StubPlayer;
import paperstub.StubView;

class ItemProgressionTest extends ServerTest {
    private void assertLore(ItemStack item, String... lines) {
        // Console.describe renders the whole item, lore included, as one string, and each expected
        // line only has to appear somewhere in it.
        String shown = Console.describe(item);
        for (String line : lines) {
            assertTrue(shown.contains(line), () -> "expected \"" + line + "\" in " + shown);
        }
    }

    private ItemStack prepare(StubView.Anvil view) {
        // The plugin sets the result on the event, so the returned value is its offer, null when
        // it refuses.
        PrepareAnvilEvent event = new PrepareAnvilEvent(view, null);
        plugin.getServer().getPluginManager().callEvent(event);
        return event.getResult();
    }

    @Test
    void killsLevelAWeaponShownInItsLoreAndAnAnvilTempersIt() {
        StubPlayer alice = character("Alice");
        calm(plugin);
        StubLivingEntity zombie = mob(console, EntityType.ZOMBIE);
        run("give IRON_SWORD");
        // Four hits kill the calm zombie, giving the sword 1 kill and item level 2.
        for (int hit = 0; hit < 4; hit++) {
            run("attack " + zombie.getEntityId());
        }
        ItemStack sword = alice.getInventory().getItemInMainHand();
        assertLore(sword, "Level: 2/100", "Quality: Unimproved", "Upgrade: Requires item level 20", "Weight: 5 kg", "Kills: 1");

        // 18 more recorded kills bring the count to 19 and the level to 20, the first tempering
        // threshold.
        for (int kill = 2; kill <= 19; kill++) {
            plugin.getItemProgressionService().recordWeaponKill(sword);
        }
        profile().setPerkRank("temper", 1);
        StubInventory.Anvil anvil = new StubInventory.Anvil(null);
        StubView.Anvil view = new StubView.Anvil(anvil, alice);
        alice.open(view);
        run("tick");
        assertLore(sword, "Level: 20/100", "Upgrade: Ready at anvil with Iron Ingot", "Kills: 19");

        anvil.setItem(0, sword.clone());
        anvil.setItem(1, new ItemStack(Material.GOLD_INGOT));
        // Gold is not the matching ingot for an iron sword, so no result is offered.
        assertNull(prepare(view));
        // Two iron ingots give a result with a repair cost of 0.
        anvil.setItem(1, new ItemStack(Material.IRON_INGOT, 2));
        ItemStack tempered = prepare(view);
        assertEquals(0, view.getRepairCost());
        anvil.setResult(tempered);
        // Alice takes the result; the host then uses up the sword and one ingot.
        plugin.getServer().getPluginManager().callEvent(new InventoryClickEvent(view, 2, InventoryAction.PICKUP_ALL));
        // Emptying the sword slot, leaving one of the two ingots and clearing the result is what
        // the host does after the pickup; the tick then lets the plugin react.
        anvil.setItem(0, null);
        anvil.getItem(1).setAmount(1);
        anvil.setResult(null);
        run("tick");
        assertTold("LotN: Tempered equipment to Tempered.");
        // One temper gives 12 smithing XP.
        assertEquals(12, profile().getSkillExperience(SkillType.SMITHING), 1e-9);
        // The Tempered quality adds 8% damage and moves the next requirement to item level 40.
        assertLore(tempered, "Quality: Tempered", "Tempered Damage: +8%", "Upgrade: Requires item level 40");
    }

    @Test
    void armorSkillLinesGoOnArmorPiecesAlone() {
        StubPlayer alice = character("Alice");
        // With heavy armor at 10, the chestplate in slot 1 shows a +22% bonus line, while the iron
        // ingot in slot 0 gets no armor line.
        profile().setSkillLevel(SkillType.HEAVY_ARMOR, 10);
        run("give IRON_INGOT", "give IRON_CHESTPLATE", "/lotn", "close", "tick");
        assertLore(alice.getInventory().getItem(1), "+22% heavy armor bonus");
        assertFalse(Console.describe(alice.getInventory().getItem(0)).contains("armor bonus"), Console.describe(alice.getInventory().getItem(0)));
    }

    @Test
    void itemLevelsAndTemperingRequirements() {
        StubPlayer alice = character("Alice");
        ItemProgressionService items = plugin.getItemProgressionService();
        alice.getInventory().setChestplate(new ItemStack(Material.IRON_CHESTPLATE));
        // 25 points of armor damage bring the chestplate to level 3.
        items.recordArmorDamage(alice, 25);
        assertEquals(3, items.getItemLevel(alice.getInventory().getChestplate()));

        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        // Weapon level is kills plus one here: 19 kills give level 20, and 39 give level 40.
        for (int kill = 1; kill <= 19; kill++) {
            items.recordWeaponKill(sword);
        }
        assertEquals(20, items.getItemLevel(sword));
        assertEquals("Requires Temper I", items.getUpgradeStatus(alice, sword));
        profile().setPerkRank("temper", 1);
        assertEquals("Ready at anvil with Diamond", items.getUpgradeStatus(alice, sword));
        sword = items.createUpgrade(alice, sword);
        assertEquals("Requires item level 40", items.getUpgradeStatus(alice, sword));
        for (int kill = 20; kill <= 39; kill++) {
            items.recordWeaponKill(sword);
        }
        assertEquals("Requires Temper II", items.getUpgradeStatus(alice, sword));
        assertNull(items.createUpgrade(alice, sword));
        profile().setPerkRank("temper", 2);
        sword = items.createUpgrade(alice, sword);
        assertEquals("Fully tempered", items.getUpgradeStatus(alice, sword));
        // Two tempers of 8% each give a 0.16 damage bonus, and a fully tempered sword takes no
        // further upgrade.
        assertNull(items.createUpgrade(alice, sword));
        assertEquals(0.16, items.getWeaponDamageBonus(sword), 1e-9);
        // Kills up to 200 would pass level 100, but the level stops at the maximum of 100.
        for (int kill = 40; kill <= 200; kill++) {
            items.recordWeaponKill(sword);
        }
        assertEquals(100, items.getItemLevel(sword));
    }
}
