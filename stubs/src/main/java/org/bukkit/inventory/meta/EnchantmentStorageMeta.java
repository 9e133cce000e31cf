// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.inventory.meta;

public interface EnchantmentStorageMeta extends ItemMeta {
}
