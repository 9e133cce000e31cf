// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.inventory.meta;

import java.util.Map;
import org.bukkit.enchantments.Enchantment;

public interface EnchantmentStorageMeta extends ItemMeta {
    boolean hasStoredEnchants();

    Map<Enchantment, Integer> getStoredEnchants();

    boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
}
