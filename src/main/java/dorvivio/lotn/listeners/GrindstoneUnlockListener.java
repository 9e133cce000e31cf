/*
 * Turns custom enchants on an item into permanent unlocks for a player at a grindstone. While the
 * grindstone is being prepared, an item with custom enchants in either input slot replaces the
 * normal result with a display-only book. Players without the Enchanter skill node or perk get no
 * result at all. Clicking that result is fully cancelled and done by hand: the source item is
 * removed, each enchant on it is unlocked and the profile is saved. Both handlers pick the source
 * through the same slot-order helper, so they agree on which item is consumed.
 */
package dorvivio.lotn.listeners;

import java.util.List;

import dorvivio.lotn.LotN;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.enchants.CustomEnchantService;
import dorvivio.lotn.enchants.CustomEnchantType;
import dorvivio.lotn.skills.SkillNodeType;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareGrindstoneEvent;
import org.bukkit.inventory.GrindstoneInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class GrindstoneUnlockListener implements Listener {
    private final LotN plugin;
    private final ProfileManager profiles;
    private final CustomEnchantService customEnchants;

    public GrindstoneUnlockListener(LotN plugin, ProfileManager profiles, CustomEnchantService customEnchants) {
        this.plugin = plugin;
        this.profiles = profiles;
        this.customEnchants = customEnchants;
    }

    @EventHandler
    public void onPrepareGrindstone(PrepareGrindstoneEvent event) {
        GrindstoneInventory inventory = event.getInventory();
        ItemStack source = customSource(inventory);
        // When neither slot holds a custom enchant, the vanilla grindstone result is left
        // untouched.
        if (source == null) return;
        if (event.getView().getPlayer() instanceof Player player
                && !profiles.get(player).hasStartedNode(SkillNodeType.SM_ENCHANTER)
                && !plugin.getPerkManager().has(profiles.get(player), "enchanter")) {
            event.setResult(null);
            return;
        }
        // The book is only a preview. The click handler cancels the take, so this stack never
        // reaches the player.
        ItemStack result = new ItemStack(Material.ENCHANTED_BOOK);
        ItemMeta meta = result.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.AQUA + "Extract LotN Enchant");
            meta.setLore(List.of(ChatColor.GRAY + "Consumes the item and unlocks its enchant."));
            result.setItemMeta(meta);
        }
        event.setResult(result);
    }

    @EventHandler
    public void onTakeResult(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player) || !(event.getInventory() instanceof GrindstoneInventory inventory)) return;
        // Raw slot 2 is the grindstone's output slot in the top inventory. Empty or air outputs
        // are ignored.
        if (event.getRawSlot() != 2 || event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;
        ItemStack sourceItem = customSource(inventory);
        if (sourceItem == null) return;
        List<CustomEnchantType> enchants = customEnchants.getAppliedEnchants(sourceItem);
        if (enchants.isEmpty()) return;
        if (!profiles.get(player).hasStartedNode(SkillNodeType.SM_ENCHANTER)
                && !plugin.getPerkManager().has(profiles.get(player), "enchanter")) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "LotN: Unlock Smithing - Enchanter before disenchanting items.");
            return;
        }
        // A full cursor is refused so that replacing the cursor below cannot overwrite an item the
        // player is holding.
        if (event.getCursor() != null && event.getCursor().getType() != Material.AIR) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "LotN: Clear your cursor before extracting an enchant.");
            return;
        }
        // Cancelling stops vanilla from handing out the preview book and from doing its own
        // grinding. All inventory changes after this point are made here.
        event.setCancelled(true);
        // This follows customSource's order: slot 0 is checked first, and anything else is taken
        // to be slot 1. When both slots hold custom-enchanted items, only the upper one is
        // consumed.
        int sourceSlot = sourceItem.equals(inventory.getItem(0)) ? 0 : 1;
        inventory.setItem(sourceSlot, null);
        inventory.setItem(2, null);
        player.setItemOnCursor(new ItemStack(Material.AIR));
        for (CustomEnchantType type : enchants) customEnchants.unlock(player, type);
        profiles.save(profiles.get(player));
        // Resyncing on the next tick makes the client drop the book it predicted would land on its
        // cursor, now that the server has cancelled the click.
        plugin.getServer().getScheduler().runTask(plugin, player::updateInventory);
    }

    /**
     * Returns the upper input when it has custom enchants, otherwise the lower one if it does,
     * otherwise null.
     */
    private ItemStack customSource(GrindstoneInventory inventory) {
        ItemStack upper = inventory.getItem(0);
        if (!customEnchants.getAppliedEnchants(upper).isEmpty()) return upper;
        ItemStack lower = inventory.getItem(1);
        if (!customEnchants.getAppliedEnchants(lower).isEmpty()) return lower;
        return null;
    }
}
