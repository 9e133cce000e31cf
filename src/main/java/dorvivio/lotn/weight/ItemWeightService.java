/*
 * Assigns weights to item stacks and sums them over a player's inventory. A stack's weight is
 * found by trying, in order, a name-based weight for display names containing "spear" or "copper",
 * then the static material table, then fixed per-unit weights for potions and edible items, and
 * otherwise 0. getWeight multiplies that per-unit result by the stack amount, while
 * getSingleWeight returns it per unit. calculateInventoryWeight sums getWeight over the storage,
 * armor and offhand slots. The only state is the material table, which the static initializer
 * fills once and the methods then only read.
 */
package dorvivio.lotn.weight;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Provides weight values for different item types and sums the total inventory weight.
 */
public final class ItemWeightService {
    /**
     * Per-unit weights keyed by material; a material with no entry gets null here and falls
     * through to the potion, edible and name checks.
     */
    private static final Map<Material, Double> WEIGHTS = new EnumMap<>(Material.class);

    static {
        // --- Armor ---
        // Leather (~40% of iron)
        WEIGHTS.put(Material.LEATHER_HELMET, 3.0);
        WEIGHTS.put(Material.LEATHER_CHESTPLATE, 8.0);
        WEIGHTS.put(Material.LEATHER_LEGGINGS, 6.0);
        WEIGHTS.put(Material.LEATHER_BOOTS, 2.0);

        // Chainmail (~70% of iron)
        WEIGHTS.put(Material.CHAINMAIL_HELMET, 5.0);
        WEIGHTS.put(Material.CHAINMAIL_CHESTPLATE, 13.0);
        WEIGHTS.put(Material.CHAINMAIL_LEGGINGS, 10.0);
        WEIGHTS.put(Material.CHAINMAIL_BOOTS, 4.0);

        // Iron
        WEIGHTS.put(Material.IRON_HELMET, 7.0);
        WEIGHTS.put(Material.IRON_CHESTPLATE, 18.0);
        WEIGHTS.put(Material.IRON_LEGGINGS, 14.0);
        WEIGHTS.put(Material.IRON_BOOTS, 6.0);

        // Copper (~80% of iron)
        WEIGHTS.put(Material.COPPER_HELMET, 6.0);
        WEIGHTS.put(Material.COPPER_CHESTPLATE, 15.0);
        WEIGHTS.put(Material.COPPER_LEGGINGS, 12.0);
        WEIGHTS.put(Material.COPPER_BOOTS, 5.0);

        // Gold (~80% of iron)
        WEIGHTS.put(Material.GOLDEN_HELMET, 6.0);
        WEIGHTS.put(Material.GOLDEN_CHESTPLATE, 15.0);
        WEIGHTS.put(Material.GOLDEN_LEGGINGS, 12.0);
        WEIGHTS.put(Material.GOLDEN_BOOTS, 5.0);

        // Diamond (~90% of iron)
        WEIGHTS.put(Material.DIAMOND_HELMET, 6.0);
        WEIGHTS.put(Material.DIAMOND_CHESTPLATE, 16.0);
        WEIGHTS.put(Material.DIAMOND_LEGGINGS, 13.0);
        WEIGHTS.put(Material.DIAMOND_BOOTS, 5.0);

        // Netherite (~130% of iron)
        WEIGHTS.put(Material.NETHERITE_HELMET, 9.0);
        WEIGHTS.put(Material.NETHERITE_CHESTPLATE, 24.0);
        WEIGHTS.put(Material.NETHERITE_LEGGINGS, 20.0);
        WEIGHTS.put(Material.NETHERITE_BOOTS, 8.0);

        // --- Weapons ---
        WEIGHTS.put(Material.WOODEN_SWORD, 2.0);
        WEIGHTS.put(Material.STONE_SWORD, 3.0);
        WEIGHTS.put(Material.IRON_SWORD, 5.0);
        WEIGHTS.put(Material.GOLDEN_SWORD, 4.0);
        WEIGHTS.put(Material.DIAMOND_SWORD, 4.0);
        WEIGHTS.put(Material.NETHERITE_SWORD, 7.0);

        // Spears (somewhat heavier than swords)
        WEIGHTS.put(Material.WOODEN_SPEAR, 2.5);
        WEIGHTS.put(Material.STONE_SPEAR, 4.0);
        WEIGHTS.put(Material.COPPER_SPEAR, 5.0);
        WEIGHTS.put(Material.IRON_SPEAR, 6.0);
        WEIGHTS.put(Material.GOLDEN_SPEAR, 4.5);
        WEIGHTS.put(Material.DIAMOND_SPEAR, 6.5);
        WEIGHTS.put(Material.NETHERITE_SPEAR, 9.0);

        // Axes
        WEIGHTS.put(Material.WOODEN_AXE, 3.0);
        WEIGHTS.put(Material.STONE_AXE, 5.0);
        WEIGHTS.put(Material.IRON_AXE, 7.0);
        WEIGHTS.put(Material.GOLDEN_AXE, 6.0);
        WEIGHTS.put(Material.DIAMOND_AXE, 6.0);
        WEIGHTS.put(Material.NETHERITE_AXE, 9.0);

        // Pickaxes
        WEIGHTS.put(Material.WOODEN_PICKAXE, 3.0);
        WEIGHTS.put(Material.STONE_PICKAXE, 5.0);
        WEIGHTS.put(Material.IRON_PICKAXE, 7.0);
        WEIGHTS.put(Material.GOLDEN_PICKAXE, 6.0);
        WEIGHTS.put(Material.DIAMOND_PICKAXE, 6.0);
        WEIGHTS.put(Material.NETHERITE_PICKAXE, 9.0);

        // Shovels
        WEIGHTS.put(Material.WOODEN_SHOVEL, 2.0);
        WEIGHTS.put(Material.STONE_SHOVEL, 3.0);
        WEIGHTS.put(Material.IRON_SHOVEL, 5.0);
        WEIGHTS.put(Material.GOLDEN_SHOVEL, 4.0);
        WEIGHTS.put(Material.DIAMOND_SHOVEL, 4.0);
        WEIGHTS.put(Material.NETHERITE_SHOVEL, 6.0);

        // Hoes
        WEIGHTS.put(Material.WOODEN_HOE, 2.0);
        WEIGHTS.put(Material.STONE_HOE, 3.0);
        WEIGHTS.put(Material.IRON_HOE, 4.0);
        WEIGHTS.put(Material.GOLDEN_HOE, 4.0);
        WEIGHTS.put(Material.DIAMOND_HOE, 4.0);
        WEIGHTS.put(Material.NETHERITE_HOE, 6.0);

        // Copper tools (~80% of iron equivalents)
        WEIGHTS.put(Material.COPPER_SWORD, 4.0);
        WEIGHTS.put(Material.COPPER_AXE, 6.0);
        WEIGHTS.put(Material.COPPER_PICKAXE, 6.0);
        WEIGHTS.put(Material.COPPER_SHOVEL, 4.0);
        WEIGHTS.put(Material.COPPER_HOE, 3.0);

        // Ranged & special
        WEIGHTS.put(Material.BOW, 3.0);
        WEIGHTS.put(Material.CROSSBOW, 8.0);
        WEIGHTS.put(Material.SHIELD, 10.0);
        WEIGHTS.put(Material.TRIDENT, 8.0);
        WEIGHTS.put(Material.MACE, 16.0);
    }

    private ItemWeightService() {
    }

    /**
     * Returns the total weight for an item stack.
     */
    public static double getWeight(ItemStack item) {
        // Null and air return 0, which lets inventory sums pass empty slots straight in.
        if (item == null || item.getType().isAir())
            return 0;

        Material type = item.getType();
        int amount = item.getAmount();
        // The name check runs before the table, so a display name wins over the material: an iron
        // sword renamed "§bCopper Sword" strips to "copper sword" and weighs 4.0 per unit instead
        // of 5.0, so a stack of 2 weighs 8.0.
        Double namedWeight = getNamedWeight(item);
        if (namedWeight != null)
            return namedWeight * amount;

        Double weight = WEIGHTS.get(type);
        if (weight != null)
            return weight * amount;

        // Potions and tipped arrows weigh 0.2 each and are tested before edibility; e.g. 16 tipped
        // arrows give 3.2.
        if (isPotion(type))
            return 0.2 * amount;
        // Any other edible material not in the table weighs 0.3 per unit, so 64 bread weigh 19.2.
        if (type.isEdible())
            return 0.3 * amount;
        if (item.hasItemMeta()) {
            String displayName = item.getItemMeta().getDisplayName();
            if (displayName == null || displayName.isBlank())
                return 0;
            String stripped = ChatColor.stripColor(displayName)
                .trim()
                .toLowerCase(Locale.ROOT);
            Double customWeight = getCustomItemWeight(stripped);
            if (customWeight != null)
                return customWeight;
        }

        return 0;

    }

    /**
     * Returns the weight for a single item of the given material (no amount multiplier).
     */
    public static double getSingleWeight(Material type) {
        // Same order as getWeight minus the name step, because a bare material has no display
        // name; the result is the weight of one unit.
        Double weight = WEIGHTS.get(type);
        if (weight != null)
            return weight;

        if (isPotion(type))
            return 0.2;
        if (type.isEdible())
            return 0.3;

        return 0;
    }

    /**
     * Returns the weight for a single item from an ItemStack (no amount multiplier).
     * Supports custom named items (e.g. spears) via item meta.
     */
    public static double getSingleWeight(ItemStack item) {
        // Mirrors getWeight without the amount multiplier, so a stack of 10 bread returns 0.3, not
        // 3.0.
        if (item == null || item.getType().isAir())
            return 0;

        Double namedWeight = getNamedWeight(item);
        if (namedWeight != null)
            return namedWeight;

        Material type = item.getType();
        // Only a positive base short-circuits; every table entry and category weight is above
        // zero, so any match here returns.
        double base = getSingleWeight(type);
        if (base > 0)
            return base;

        if (item.hasItemMeta()) {
            String displayName = item.getItemMeta().getDisplayName();
            if (displayName == null || displayName.isBlank())
                return 0;
            String stripped = ChatColor.stripColor(displayName)
                .trim()
                .toLowerCase(Locale.ROOT);
            Double customWeight = getCustomItemWeight(stripped);
            if (customWeight != null)
                return customWeight;
        }

        return 0;
    }

    /**
     * Returns a weight only for display names that contain "spear" or "copper" and also match a
     * pattern in getCustomItemWeight; null in every other case tells the caller to fall back to
     * the material lookup.
     */
    private static Double getNamedWeight(ItemStack item) {
        if (!item.hasItemMeta()) {
            return null;
        }
        String displayName = item.getItemMeta().getDisplayName();
        if (displayName == null || displayName.isBlank()) {
            return null;
        }

        // Color codes are removed and the name is trimmed and lowercased with Locale.ROOT, so "
        // §6Iron SPEAR " becomes "iron spear" regardless of the server's locale.
        String stripped = ChatColor.stripColor(displayName)
            .trim()
            .toLowerCase(Locale.ROOT);
        // Names with neither word cannot match any pattern below, because every pattern contains
        // one of them.
        if (!stripped.contains("spear") && !stripped.contains("copper")) {
            return null;
        }
        // Patterns are checked top to bottom and the first substring match wins, so "copper spear"
        // hits the copper block at 5.0 before the spear checks, and a name like "copper ingot"
        // matches nothing and returns null.
        return getCustomItemWeight(stripped);
    }

    // Classify custom items by name
    private static Double getCustomItemWeight(String lowerName) {
        // Copper
        if (lowerName.contains("copper helmet")) {
            return 6.0;
        }
        if (lowerName.contains("copper chestplate")) {
            return 15.0;
        }
        if (lowerName.contains("copper leggings")) {
            return 12.0;
        }
        if (lowerName.contains("copper boots")) {
            return 5.0;
        }
        if (lowerName.contains("copper sword")) {
            return 4.0;
        }
        if (lowerName.contains("copper spear")) {
            return 5.0;
        }
        if (lowerName.contains("copper axe")) {
            return 6.0;
        }
        if (lowerName.contains("copper pickaxe")) {
            return 6.0;
        }
        if (lowerName.contains("copper shovel")) {
            return 4.0;
        }
        if (lowerName.contains("copper hoe")) {
            return 3.0;
        }
        if (lowerName.contains("copper dagger")) {
            return 2.0;
        }
        if (lowerName.contains("copper knife")) {
            return 2.0;
        }
        if (lowerName.contains("copper mace")) {
            return 7.0;
        }
        if (lowerName.contains("copper hammer")) {
            return 8.0;
        }
        if (lowerName.contains("copper bow")) {
            return 3.0;
        }
        if (lowerName.contains("copper crossbow")) {
            return 7.0;
        }
        if (lowerName.contains("copper shield")) {
            return 9.0;
        }
        if (lowerName.contains("copper trident")) {
            return 7.0;
        }

        // Spears
        if (lowerName.contains("wooden spear") || lowerName.contains("wood spear")) {
            return 2.5;
        }
        if (lowerName.contains("stone spear")) {
            return 4.0;
        }
        if (lowerName.contains("golden spear") || lowerName.contains("gold spear")) {
            return 4.5;
        }
        if (lowerName.contains("iron spear")) {
            return 6.0;
        }
        if (lowerName.contains("diamond spear")) {
            return 6.5;
        }
        if (lowerName.contains("netherite spear")) {
            return 9.0;
        }
        // Catch-all for any other spear name, e.g. "flaming spear" gives 5.5; it must stay after
        // the specific spear checks or it would shadow them.
        if (lowerName.contains("spear")) {
            return 5.5;
        } // generic fallback

        // Null rather than 0, so callers can tell "no match" apart from a weight.
        return null;
    }

    private static boolean isPotion(Material material) {
        // Tipped arrows count as potions here, so they get the 0.2 potion weight rather than 0.
        return material == Material.POTION ||
            material == Material.SPLASH_POTION ||
            material == Material.LINGERING_POTION ||
            material == Material.TIPPED_ARROW;
    }

    /**
     * Calculates the total weight of all items in a player's inventory.
     */
    public static double calculateInventoryWeight(PlayerInventory inventory) {
        // Sums per-stack weights; storage contents exclude the armor and offhand slots, which are
        // added separately so that no slot is counted twice.
        double total = 0;

        // Main inventory + hotbar
        for (ItemStack item : inventory.getStorageContents()) {
            // Empty slots come back as null in the array and add 0 through getWeight's null check.
            total += getWeight(item);
        }

        // Armor
        for (ItemStack item : inventory.getArmorContents()) {
            // Empty armor slots add 0 the same way.
            total += getWeight(item);
        }

        // Offhand
        total += getWeight(inventory.getItemInOffHand());

        return total;
    }
}
