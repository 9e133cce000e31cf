/*
 * Checks carry weight: the per-item weights from ItemWeightService, the total and capacity on the
 * sidebar, and the penalties as the load passes the capacity. named() builds a stack with a
 * display name, because names are looked up before the material.
 */
package dorvivio.lotn.weight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import paperstub.StubPlayer;

class CarryWeightTest extends ServerTest {
    private static ItemStack named(Material type, int amount, String name) {
        ItemStack item = new ItemStack(type, amount);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    @Test
    void carriedItemsWeighAgainstTheCapacityOnTheSidebar() {
        character("Alice");
        run("give IRON_CHESTPLATE", "give BREAD 10", "tick 10");
        // Bread weighs 0.3 each (0.9 for 3 below), so the 21 kg are 3 kg of bread and 18 kg of
        // chestplate.
        assertTrue(shown().contains("  21/200 kg"), shown());
        assertEquals(21, profile().getCarryWeight(), 1e-9);
        // Armor perks raise the capacity: iron skin rank 3 by 30, agile defense rank 3 by 18.
        profile().setPerkRank("iron_skin", 3);
        profile().setPerkRank("agile_defense", 3);
        run("tick 10");
        // The capacity is 200 + 30 + 18 = 248 kg.
        assertTrue(shown().contains("  21/248 kg"), shown());
    }

    @Test
    void itemWeightsComeFromNamesThenMaterialsThenPotionsAndFood() {
        // Two named spears at 6 each give 12, even with the §f color code in front of the name.
        assertEquals(12.0, ItemWeightService.getWeight(named(Material.STICK, 2, "§fIron Spear")), 1e-9);
        assertEquals(5.5, ItemWeightService.getWeight(named(Material.STICK, 1, "Hunting Spear")), 1e-9);
        assertEquals(5.0, ItemWeightService.getWeight(named(Material.IRON_SWORD, 1, "Copper Ingot")), 1e-9,
                "a copper name without a pattern keeps the material weight");
        assertEquals(0.4, ItemWeightService.getWeight(new ItemStack(Material.POTION, 2)), 1e-9);
        assertEquals(0.9, ItemWeightService.getWeight(new ItemStack(Material.BREAD, 3)), 1e-9);
        assertEquals(0, ItemWeightService.getWeight(new ItemStack(Material.DIRT, 64)));
        assertEquals(0, ItemWeightService.getWeight(null));
    }

    @Test
    void heavyLoadsSlowRegenThenRefuseSprintThenAddSlowness() {
        StubPlayer player = character("Alice");
        // Twelve maces weigh 192 kg, 16 each.
        run("give MACE 12", "tick 10");
        // 192 of 200 (0.96): regen 18/s is halved, and x 0.8 at 1 degree, for half a second.
        profile().setStamina(50);
        run("tick 10");
        // 18 x 0.5 x 0.8 = 7.2 a second, which is 3.6 for half a second, so 50 + 3.6 = 53.6.
        assertEquals(53.6, profile().getStamina(), 1e-9);
        // The 18 kg chestplate brings the load to 210, over the capacity. Sprint is refused, but
        // no slowness is given yet.
        run("give IRON_CHESTPLATE", "tick 10", "sprint on");
        assertTold("LotN: Too heavy to sprint!");
        assertFalse(player.isSprinting(), "210 of 200");
        assertNull(player.getPotionEffect(PotionEffectType.SLOWNESS));
        // The 10-tick check stops the sprint; its 15-tick slowness, added one check before, still lasts.
        run("give MACE", "tick 10", "sprint on", "tick 2");
        assertEquals(0, player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier(), "226 of 200: Slowness I");
        assertFalse(player.isSprinting());
    }
}
