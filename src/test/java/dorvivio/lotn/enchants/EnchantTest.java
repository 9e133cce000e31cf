/*
 * Checks custom enchants in play and at the workstations: enchanted() builds items through the
 * enchant service, one test aims a hit, a fall, a walk onto water and a shield block at an armed
 * player, and the others check that Unbreaking is kept, that a grindstone teaches an enchant only
 * with the enchanter perk, and that the enchanting table and enchanted anvil inputs are refused.
 */
package dorvivio.lotn.enchants;

import static dorvivio.lotn.combat.Fights.calm;
import static dorvivio.lotn.combat.Fights.hit;
import static dorvivio.lotn.combat.Fights.mob;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import java.util.List;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareGrindstoneEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import paperstub.StubInventory;
import paperstub.StubLivingEntity;
import paperstub.StubPlayer;
import paperstub.StubView;

class EnchantTest extends ServerTest {
    private ItemStack enchanted(Material material, CustomEnchantType... types) {
        ItemStack item = new ItemStack(material);
        for (CustomEnchantType type : types) {
            // Each type is asserted to apply, with its name as the failure message, so an enchant
            // the material refuses stops the test here.
            assertTrue(plugin.getCustomEnchantService().addEnchant(item, type), type.name());
        }
        return item;
    }

    @Test
    void enchantsActOnHitsWornArmorFallsWaterAndShieldBlocks() {
        StubPlayer alice = character("Alice");
        calm(plugin);
        alice.getInventory().setItemInMainHand(enchanted(Material.IRON_SWORD, CustomEnchantType.FLAME,
                CustomEnchantType.FROSTBITE, CustomEnchantType.POISONED, CustomEnchantType.LIFESTEAL));
        alice.getInventory().setChestplate(enchanted(Material.IRON_CHESTPLATE, CustomEnchantType.BEAR));
        alice.getInventory().setBoots(enchanted(Material.IRON_BOOTS, CustomEnchantType.FEATHER_FALL, CustomEnchantType.FROSTWALK));
        alice.getInventory().setItemInOffHand(enchanted(Material.SHIELD, CustomEnchantType.BLOCK));
        alice.setHealth(10);
        StubLivingEntity zombie = mob(console, EntityType.ZOMBIE);
        run("attack " + zombie.getEntityId());
        // The one attack carries all four sword enchants: fire, slowness and poison on the zombie,
        // and the heal checked below.
        assertEquals(80, zombie.getFireTicks());
        assertTrue(zombie.hasPotionEffect(PotionEffectType.SLOWNESS) && zombie.hasPotionEffect(PotionEffectType.POISON));
        // Lifesteal heals 10% of the 5 damage.
        assertEquals(10.5, alice.getHealth(), 1e-9);

        // After ten ticks the worn armor is counted: max health reads 24 with Bear on the
        // chestplate.
        run("tick 10");
        assertEquals(24, alice.getAttribute(Attribute.MAX_HEALTH).getValue(), 1e-9);
        run("hurt FALL 8");
        // An 8-point fall costs only 4 health, half, with Feather Fall on the boots.
        assertEquals(10.5 - 4, alice.getHealth(), 1e-9);
        run("block 3 63 0 WATER", "tp 3 64 0");
        // Frostwalk turns the water block under the player's feet, y 63 below y 64, to ice.
        assertEquals(Material.ICE, console.world.getBlockAt(3, 63, 0).getType());
        // Block lowers a level 1 mob's 10% through a raised shield to the 5% floor.
        run("block-shield on");
        assertEquals(0.5, hit(mob(console, EntityType.ZOMBIE), alice, 10, -10).getFinalDamage(), 1e-9);
    }

    @Test
    void anEnchantKeepsAHigherUnbreakingAlreadyOnTheItem() {
        ItemStack sword = new ItemStack(Material.IRON_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.addEnchant(Enchantment.UNBREAKING, 3, true);
        sword.setItemMeta(meta);
        assertTrue(plugin.getCustomEnchantService().addEnchant(sword, CustomEnchantType.FLAME));
        assertEquals(3, sword.getItemMeta().getEnchants().get(Enchantment.UNBREAKING));
    }

    private ItemStack prepare(StubView view) {
        // The event starts with a plain iron sword as result; listeners may replace or clear it,
        // and null back means the grindstone was refused.
        PrepareGrindstoneEvent event = new PrepareGrindstoneEvent(view, new ItemStack(Material.IRON_SWORD));
        plugin.getServer().getPluginManager().callEvent(event);
        return event.getResult();
    }

    @Test
    void aGrindstoneTeachesAnItemsEnchantOnlyToAnEnchanter() {
        StubPlayer alice = character("Alice");
        StubInventory.Grindstone grindstone = new StubInventory.Grindstone(null);
        StubView view = new StubView(grindstone, alice);
        alice.open(view);
        grindstone.setItem(0, enchanted(Material.IRON_SWORD, CustomEnchantType.LIFESTEAL));
        // Without the enchanter perk the grindstone gives no result.
        assertNull(prepare(view));

        profile().setPerkRank("enchanter", 1);
        // The result is put in output slot 2 so the click below takes it.
        grindstone.setItem(2, prepare(view));
        run("click 2");
        assertTold("LotN: Unlocked enchant Lifesteal.");
        assertEquals(Set.of(CustomEnchantType.LIFESTEAL), profile().getUnlockedEnchants());
        // Taking the result empties the input and leaves nothing on the cursor: the enchant is
        // learned and the sword is not handed back.
        assertNull(grindstone.getItem(0));
        assertTrue(alice.getItemOnCursor().isEmpty());
    }

    @Test
    void theEnchantingTableAndEnchantedBooksOrItemsOnAnAnvilAreRefused() {
        StubPlayer alice = character("Alice");
        EnchantItemEvent table = new EnchantItemEvent(alice, alice.getOpenInventory());
        plugin.getServer().getPluginManager().callEvent(table);
        assertTrue(table.isCancelled());
        assertTold("LotN: Vanilla enchanting is disabled.");

        StubInventory.Anvil anvil = new StubInventory.Anvil(null);
        StubView.Anvil view = new StubView.Anvil(anvil, alice);
        alice.open(view);
        anvil.setItem(0, enchanted(Material.IRON_SWORD, CustomEnchantType.FLAME));
        // Both an enchanted book and a second enchanted sword in slot 1 must leave no anvil
        // result, each with its own message.
        for (ItemStack second : List.of(new ItemStack(Material.ENCHANTED_BOOK), enchanted(Material.IRON_SWORD, CustomEnchantType.FROSTBITE))) {
            anvil.setItem(1, second);
            PrepareAnvilEvent event = new PrepareAnvilEvent(view, new ItemStack(Material.IRON_SWORD));
            plugin.getServer().getPluginManager().callEvent(event);
            assertNull(event.getResult());
        }
        assertTold("LotN: Applying enchanted books is disabled.");
        assertTold("LotN: Combining enchanted items is disabled.");
    }
}
