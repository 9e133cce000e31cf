// Stand-in for the Paper server: an item's meta (name, lore, enchantments, flags, persistent data).
package paperstub;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class StubItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private StubDataContainer data = new StubDataContainer();

    public static StubItemMeta forType(Material type) {
        return type == Material.ENCHANTED_BOOK ? new Book() : new StubItemMeta();
    }

    public boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty() && flags.isEmpty() && !unbreakable && data.isEmpty();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        // Map.copyOf leaves the iteration order unspecified, so callers may see the enchantments
        // in another order than they were added, while the server's meta keeps insertion order.
        return Map.copyOf(enchants);
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // Only the maximum level is checked here, so a level below the enchantment's start level
        // is accepted, which the server refuses. A null enchantment is not checked first either:
        // it fails on getMaxLevel, or it is stored when the restriction is ignored.
        if (!ignoreLevelRestriction && level > enchantment.getMaxLevel()) {
            return false;
        }
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override
    public boolean removeEnchant(Enchantment enchantment) {
        return enchants.remove(enchantment) != null;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public StubItemMeta clone() {
        try {
            StubItemMeta copy = (StubItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Plain serializable values for ItemStack.serializeAsBytes. */
    public Map<String, Object> toData() {
        Map<String, Object> out = new HashMap<>();
        out.put("name", displayName);
        out.put("lore", lore == null ? null : new ArrayList<>(lore));
        Map<String, Integer> enchantKeys = new HashMap<>();
        enchants.forEach((e, level) -> enchantKeys.put(e.getKey().toString(), level));
        out.put("enchants", enchantKeys);
        out.put("flags", new ArrayList<>(flags.stream().map(Enum::name).toList()));
        Map<String, Object> values = new HashMap<>();
        data.values.forEach((key, value) -> values.put(key.toString(), value));
        out.put("data", values);
        return out;
    }

    @SuppressWarnings("unchecked")
    public static StubItemMeta fromData(Material type, Map<?, ?> in) {
        StubItemMeta meta = forType(type);
        meta.displayName = (String) in.get("name");
        meta.lore = (List<String>) in.get("lore");
        ((Map<String, Integer>) in.get("enchants")).forEach((key, level) -> {
            for (java.lang.reflect.Field field : Enchantment.class.getFields()) {
                try {
                    if (field.get(null) instanceof Enchantment e && e.getKey().toString().equals(key)) {
                        meta.enchants.put(e, level);
                    }
                } catch (IllegalAccessException ignored) {
                    // Public constants are always readable.
                }
            }
        });
        ((List<String>) in.get("flags")).forEach(flag -> meta.flags.add(ItemFlag.valueOf(flag)));
        ((Map<String, Object>) in.get("data")).forEach((key, value) -> meta.data.values.put(NamespacedKey.fromString(key), value));
        return meta;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StubItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.enchants.equals(enchants) && m.flags.equals(flags)
                && m.unbreakable == unbreakable && m.data.equals(data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, flags);
    }

    @Override
    public String toString() {
        return "meta{name=" + displayName + ", lore=" + lore + ", enchants=" + enchants + "}";
    }

    /** An enchanted book's meta: it stores enchantments besides carrying them. */
    public static final class Book extends StubItemMeta implements EnchantmentStorageMeta {
        private Map<Enchantment, Integer> stored = new LinkedHashMap<>();

        @Override
        public Book clone() {
            Book copy = (Book) super.clone();
            copy.stored = new LinkedHashMap<>(stored);
            return copy;
        }
    }
}
