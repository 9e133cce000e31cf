// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.block;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.Metadatable;

public interface Block extends Metadatable {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    Biome getBiome();

    Block getRelative(BlockFace face);

    Block getRelative(int modX, int modY, int modZ);

    boolean isEmpty();

    boolean isLiquid();

    boolean isPassable();

    Collection<ItemStack> getDrops();

    Collection<ItemStack> getDrops(ItemStack tool);

    Collection<ItemStack> getDrops(ItemStack tool, org.bukkit.entity.Entity entity);
}
