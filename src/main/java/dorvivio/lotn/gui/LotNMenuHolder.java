package dorvivio.lotn.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks an inventory as a LotN menu and carries its type, so the click handler knows which menu
 * it is. getInventory returns null until setInventory is called.
 */
public final class LotNMenuHolder implements InventoryHolder {
    private final MenuType type;
    private Inventory inventory;

    public LotNMenuHolder(MenuType type) {
        this.type = type;
    }

    public MenuType getType() {
        return type;
    }

    void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
