// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.block;

import java.util.Collection;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.Metadatable;

/**
 * Declares only a few of the methods of Paper's Block.
 */
public interface Block extends Metadatable {
    int getX();

    int getY();

    int getZ();

    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    Biome getBiome();

    Block getRelative(BlockFace face);

    boolean isEmpty();

    boolean isLiquid();

    boolean isPassable();

    Collection<ItemStack> getDrops(ItemStack tool, org.bukkit.entity.Entity entity);
}
