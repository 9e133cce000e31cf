/*
 * Adds equipment tempering to the anvil. When the first slot holds equipment and the second holds
 * that item's upgrade ingredient, the anvil offers the next upgrade rank, with skill lore applied,
 * for no level cost and one ingredient. When the result is taken, the handler records the input
 * state and checks one tick later whether the anvil really used up the input. Only then does it
 * grant Smithing experience, resync lore and tell the player.
 */
package dorvivio.lotn.listeners;

import dorvivio.lotn.LotN;
import dorvivio.lotn.items.ItemProgressionService;
import dorvivio.lotn.items.SkillLoreService;
import dorvivio.lotn.skills.SkillType;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;

public final class ItemUpgradeListener implements Listener {
    private final LotN plugin;
    private final ItemProgressionService progression;
    private final SkillLoreService lore;

    public ItemUpgradeListener(LotN plugin, ItemProgressionService progression, SkillLoreService lore) {
        this.plugin = plugin;
        this.progression = progression;
        this.lore = lore;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        // The first viewer is treated as the player doing the upgrade. With no viewer, the vanilla
        // result stays.
        if (event.getInventory().getViewers().isEmpty()
                || !(event.getInventory().getViewers().getFirst() instanceof Player player)) return;
        ItemStack first = event.getInventory().getFirstItem();
        ItemStack second = event.getInventory().getSecondItem();
        // Every condition must hold: the item is equipment, an ingredient is present, it is the
        // ingredient that item needs, and the player is allowed to upgrade it. If any fails,
        // vanilla anvil behaviour is left alone.
        if (!ItemProgressionService.isEquipment(first)
                || second == null
                || second.getType() != progression.getUpgradeIngredient(first)
                || !progression.canUpgrade(player, first)) return;
        ItemStack result = progression.createUpgrade(player, first);
        // A null upgrade, for example when no further rank exists, also leaves the vanilla result
        // in place.
        if (result == null) return;
        lore.apply(player, result);
        // The upgrade costs zero experience levels. The level cap is set to 100 and exactly one
        // ingredient is consumed from the second slot.
        event.getView().setRepairCost(0);
        event.getView().setMaximumRepairCost(100);
        event.getView().setRepairItemCountCost(1);
        event.setResult(result);
    }

    /**
     * MONITOR with ignoreCancelled means this only reacts to result clicks that no other handler
     * cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAnvilResult(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)
                || !(event.getView().getTopInventory() instanceof AnvilInventory anvil)
                || event.getRawSlot() != 2
                || event.getAction() == InventoryAction.NOTHING) return;
        ItemStack first = anvil.getFirstItem();
        ItemStack result = event.getCurrentItem();
        // A result exactly one rank above the input marks a tempering, for example rank 2 in and
        // rank 3 out. This filters out vanilla repairs and combines on the same slot.
        if (!ItemProgressionService.isEquipment(first)
                || !ItemProgressionService.isEquipment(result)
                || progression.getUpgradeRank(result) != progression.getUpgradeRank(first) + 1) return;
        // These values are copied now because the anvil slots will have changed by the time the
        // delayed check runs.
        String quality = progression.getQualityName(result);
        int inputAmount = first.getAmount();
        int inputRank = progression.getUpgradeRank(first);
        Material inputType = first.getType();

        // Checked a tick later so the reward is only given once the anvil has actually used up the input.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            ItemStack remaining = anvil.getFirstItem();
            // The input counts as used up if the slot is empty, holds a different type or rank, or
            // holds fewer items than before. A click that the anvil did not complete leaves the
            // same stack in place, and so gives no reward.
            boolean inputConsumed = remaining == null || remaining.getType().isAir()
                    || remaining.getType() != inputType
                    || progression.getUpgradeRank(remaining) != inputRank
                    || remaining.getAmount() < inputAmount;
            if (!inputConsumed) return;
            // The reward amount comes from the skills config and defaults to 12 Smithing
            // experience.
            plugin.getSkillManager().awardExperience(player, SkillType.SMITHING,
                    plugin.getLotNConfigManager().skills().getDouble("item-progression.upgrades.smithing-xp", 12.0),
                    "equipment tempering");
            lore.syncInventory(player);
            player.sendMessage(ChatColor.GREEN + "LotN: Tempered equipment to " + ChatColor.GOLD + quality + ChatColor.GREEN + ".");
        });
    }
}
