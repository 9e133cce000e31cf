// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event.enchantment;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryEvent;
import org.bukkit.inventory.InventoryView;

/**
 * Unlike Bukkit, the stub carries no item, enchantments, level cost or table block.
 */
public class EnchantItemEvent extends InventoryEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player enchanter;
    private boolean cancelled;

    public EnchantItemEvent(Player enchanter, InventoryView view) {
        super(view);
        this.enchanter = enchanter;
    }

    public Player getEnchanter() { return enchanter; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
