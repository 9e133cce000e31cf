// Stand-in for the Paper server: a block position in a world; its state lives in the world.
package paperstub;

import java.util.Collection;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

public final class StubBlock implements Block {
    private final StubWorld world;
    private final int x;
    private final int y;
    private final int z;

    StubBlock(StubWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    private long key() {
        return StubWorld.key(x, y, z);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Material getType() {
        return getBlockData().getMaterial();
    }

    @Override
    public void setType(Material type) {
        setBlockData(StubBlockData.of(type));
    }

    @Override
    public BlockData getBlockData() {
        return world.dataAt(x, y, z).clone();
    }

    @Override
    public void setBlockData(BlockData data) {
        world.blocks.put(key(), (StubBlockData) data.clone());
    }

    @Override
    public Biome getBiome() {
        return world.getBiome(x, y, z);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    public Block getRelative(int modX, int modY, int modZ) {
        return new StubBlock(world, x + modX, y + modY, z + modZ);
    }

    @Override
    public boolean isEmpty() {
        return getType().isAir();
    }

    @Override
    public boolean isLiquid() {
        return getType() == Material.WATER || getType() == Material.LAVA;
    }

    @Override
    public boolean isPassable() {
        return !getType().isSolid();
    }

    /** The block itself, or for a ripe crop its produce; air and fluids drop nothing. */
    @Override
    public Collection<ItemStack> getDrops(ItemStack tool, Entity entity) {
        Material type = getType();
        if (type.isAir() || isLiquid()) {
            return List.of();
        }
        if (getBlockData() instanceof Ageable crop) {
            Material produce = switch (type) {
                case CARROTS -> Material.CARROT;
                case POTATOES -> Material.POTATO;
                case BEETROOTS -> Material.BEETROOT;
                default -> type;
            };
            // Drops are fixed here, unlike the real server, which rolls the block's loot table
            // with the tool. Unripe wheat gives one WHEAT instead of seeds, a ripe crop always
            // gives two of its produce, and no extra seeds drop.
            return List.of(new ItemStack(produce, crop.getAge() >= crop.getMaximumAge() ? 2 : 1));
        }
        // Every other block drops itself whatever the tool, so stone gives STONE even when broken
        // by hand, where the real server's loot table gives cobblestone or nothing.
        return List.of(new ItemStack(type.isItem() ? type : Material.STONE));
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        world.blockMetadata.computeIfAbsent(key(), k -> new StubMetadata()).setMetadata(key, value);
    }

    @Override
    public boolean hasMetadata(String key) {
        StubMetadata metadata = world.blockMetadata.get(key());
        return metadata != null && metadata.hasMetadata(key);
    }

    @Override
    public void removeMetadata(String key, Plugin plugin) {
        StubMetadata metadata = world.blockMetadata.get(key());
        if (metadata != null) {
            metadata.removeMetadata(key, plugin);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StubBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(key()) * 31 + world.getName().hashCode();
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + "}";
    }
}
