// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import paperstub.StubItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private StubItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public static ItemStack empty() {
        return new ItemStack(Material.AIR, 0);
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A copy of the meta, as on the real server: changes count only after setItemMeta. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta != null ? meta.clone() : StubItemMeta.forType(type);
    }

    /**
     * This always returns true and never checks that the meta fits the type, while the real method
     * returns false for meta it cannot apply; a meta that is not a StubItemMeta fails the cast
     * instead.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : (StubItemMeta) itemMeta.clone();
        return true;
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(hasItemMeta() ? meta : null, other.hasItemMeta() ? other.meta : null);
    }

    /**
     * Writes the type name, amount and meta data with Java object serialization. These bytes are
     * not Paper's NBT form, so only deserializeBytes here can read them.
     */
    public byte[] serializeAsBytes() {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeObject(meta == null ? null : meta.toData());
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ItemStack deserializeBytes(byte[] data) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            Object metaData = in.readObject();
            if (metaData != null) {
                item.meta = StubItemMeta.fromData(item.type, (Map<?, ?>) metaData);
            }
            return item;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Not a serialized item", e);
        }
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && other.amount == amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, hasItemMeta() ? meta : null);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
