/*
 * Marks an inventory as an alchemy menu; the inventory is attached after creation through
 * setInventory and returned by getInventory.
 */
package dorvivio.lotn.alchemy;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

final class AlchemyMenuHolder implements InventoryHolder {
    private Inventory inventory;

    void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
