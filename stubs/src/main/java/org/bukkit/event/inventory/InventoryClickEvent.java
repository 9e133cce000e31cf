// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

// Raw slots run over the top inventory first (0..top size-1), then the bottom one; -999 is a
// click outside the window. The cursor is the clicking player's item on cursor.
public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final int rawSlot;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, int rawSlot, InventoryAction action) {
        super(view);
        this.rawSlot = rawSlot;
        this.action = action;
    }

    public int getRawSlot() { return rawSlot; }
    public InventoryAction getAction() { return action; }
    public ItemStack getCursor() { return getWhoClicked().getItemOnCursor(); }
    public void setCursor(ItemStack stack) { getWhoClicked().setItemOnCursor(stack); }

    public Inventory getClickedInventory() {
        if (rawSlot < 0) return null;
        int top = getView().getTopInventory().getSize();
        return rawSlot < top ? getView().getTopInventory() : getView().getBottomInventory();
    }

    // The slot index inside the clicked inventory, as the view converts it.
    public int getSlot() {
        return getView().convertSlot(rawSlot);
    }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(getSlot());
    }

    public void setCurrentItem(ItemStack stack) {
        Inventory clicked = getClickedInventory();
        if (clicked != null) clicked.setItem(getSlot(), stack);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}
