/*
 * Checks the /lotna stripenchants admin command on Alice's held sword, which carries the FLAME
 * enchant from the helper. An admin's call removes the enchants and the "Effects" lore and answers
 * usage and unknown-player errors. A call from a player without the permission leaves the enchant
 * in place.
 */
package dorvivio.lotn.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import dorvivio.lotn.enchants.CustomEnchantService;
import dorvivio.lotn.enchants.CustomEnchantType;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import paperstub.StubPlayer;

class AdminCommandTest extends ServerTest {
    /** Alice holds a sword with the flame enchant. */
    private StubPlayer holdingEnchantedSword() {
        StubPlayer alice = character("Alice");
        ItemStack sword = new ItemStack(Material.IRON_SWORD);
        // addEnchant must report success, so later checks start from a sword known to carry FLAME.
        assertTrue(enchants().addEnchant(sword, CustomEnchantType.FLAME));
        alice.getInventory().setItemInMainHand(sword);
        return alice;
    }

    private CustomEnchantService enchants() {
        return plugin.getCustomEnchantService();
    }

    @Test
    void stripenchantsClearsTheHeldItem() {
        StubPlayer alice = holdingEnchantedSword();
        // Syncing writes the skill lore onto the item, giving the later "Effects" check a line
        // that stripping has to remove.
        plugin.getSkillLoreService().syncInventory(alice);
        // Admin joins with the flag set to true and becomes the sender of the following commands.
        console.join("Admin", true);
        run("/lotna stripenchants Alice");
        assertTold("LotN: Stripped the enchantments from Alice's held item.");
        assertEquals(List.of(), enchants().getAppliedEnchants(alice.getInventory().getItemInMainHand()));
        assertFalse(alice.getInventory().getItemInMainHand().getItemMeta().getLore().toString().contains("Effects"));
        // Neither command acts: one lacks its player argument, and the other names a player who is
        // not online.
        run("/lotna stripenchants", "/lotna cleartravel Nobody");
        assertTold("Usage: /lotna stripenchants <player>");
        assertTold("Player not found.");
    }

    @Test
    void refusedWithoutLotnAdmin() {
        StubPlayer alice = holdingEnchantedSword();
        // Alice, still the current sender, has no admin permission.
        run("/lotna stripenchants Alice");
        assertTold("You do not have permission.");
        assertEquals(List.of(CustomEnchantType.FLAME), enchants().getAppliedEnchants(alice.getInventory().getItemInMainHand()));
    }
}
