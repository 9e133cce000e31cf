// Stand-in for the Paper server: a player's open window over a top inventory and the player's own.
// Raw slots count the top inventory first, then the player's 36 storage slots (9-35, then hotbar 0-8).
package paperstub;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

public class StubView implements InventoryView {
    private final Inventory top;
    private final HumanEntity player;

    public StubView(Inventory top, HumanEntity player) {
        this.top = top;
        this.player = player;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public String getTitle() {
        return top.getTitle();
    }

    public Inventory getInventory(int rawSlot) {
        return rawSlot < 0 ? null : rawSlot < top.getSize() ? top : getBottomInventory();
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int bottom = rawSlot - top.getSize();
        return bottom < 27 ? bottom + 9 : bottom - 27;
    }

    @Override
    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    @Override
    public void setItem(int rawSlot, ItemStack item) {
        // A negative raw slot gives no inventory here, so the call throws a NullPointerException;
        // Bukkit's view instead drops a non-null item at the player's location when the slot has
        // no inventory.
        getInventory(rawSlot).setItem(convertSlot(rawSlot), item);
    }

    /** The window of an anvil, with its repair cost settings. */
    public static final class Anvil extends StubView implements AnvilView {
        private int repairCost;
        private int maximumRepairCost = 40;
        int repairItemCountCost;

        public Anvil(AnvilInventory top, HumanEntity player) {
            super(top, player);
        }

        @Override
        public AnvilInventory getTopInventory() {
            return (AnvilInventory) super.getTopInventory();
        }

        public int getRepairCost() {
            return repairCost;
        }

        @Override
        public void setRepairCost(int cost) {
            repairCost = cost;
        }

        @Override
        public void setMaximumRepairCost(int cost) {
            maximumRepairCost = cost;
        }

        @Override
        public void setRepairItemCountCost(int amount) {
            repairItemCountCost = amount;
        }
    }
}
