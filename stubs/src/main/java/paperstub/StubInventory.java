// Stand-in for the Paper server: an inventory of a fixed size with a holder and a title.
package paperstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StubInventory implements Inventory {
    protected final ItemStack[] slots;
    private final InventoryHolder holder;
    private final String title;
    final List<HumanEntity> viewers = new ArrayList<>();

    public StubInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return live()[index];
    }

    /** The slots, a stack whose amount was set to 0 in place being gone, as on the real server. */
    protected ItemStack[] live() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].getAmount() <= 0) {
                slots[i] = null;
            }
        }
        return slots;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        // The stack itself is stored, so later changes to the caller's stack show in the slot; the
        // real server stores a copy.
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    /** The slots addItem may fill, in order. */
    protected int storageSize() {
        return slots.length;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        live();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i].clone();
            int left = item.getAmount();
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                ItemStack present = slots[slot];
                if (present != null && present.isSimilar(item) && present.getAmount() < present.getMaxStackSize()) {
                    int moved = Math.min(left, present.getMaxStackSize() - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    left -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                if (slots[slot] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(left, item.getMaxStackSize()));
                    slots[slot] = placed;
                    left -= placed.getAmount();
                }
            }
            if (left > 0) {
                item.setAmount(left);
                leftover.put(i, item);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        return live().clone();
    }

    @Override
    public void setContents(ItemStack[] items) {
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(live(), storageSize());
    }

    @Override
    public boolean contains(Material material) {
        // This reads the slots without calling live(), so a stack emptied in place still counts
        // here even though getItem gives null for it.
        return Arrays.stream(slots).anyMatch(item -> item != null && item.getType() == material);
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public List<HumanEntity> getViewers() {
        return List.copyOf(viewers);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Iterator<ItemStack> iterator() {
        // The iterator also skips live(), so a stack emptied in place still appears here, while
        // the real server shows that slot as empty.
        return Arrays.asList(slots.clone()).iterator();
    }

    /** An anvil: two inputs and a result slot. */
    public static final class Anvil extends StubInventory implements org.bukkit.inventory.AnvilInventory {
        public Anvil(InventoryHolder holder) {
            super(holder, 3, "Repair & Name");
        }

        @Override
        public ItemStack getFirstItem() {
            return getItem(0);
        }

        @Override
        public ItemStack getSecondItem() {
            return getItem(1);
        }

        public void setResult(ItemStack result) {
            setItem(2, result);
        }
    }

    /** A grindstone: two inputs and a result slot. */
    public static final class Grindstone extends StubInventory implements org.bukkit.inventory.GrindstoneInventory {
        public Grindstone(InventoryHolder holder) {
            super(holder, 3, "Repair & Disenchant");
        }
    }
}
