// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Declares only a small part of the methods of Paper's World interface.
 */
public interface World {
    enum Environment {
        NORMAL, NETHER, THE_END, CUSTOM
    }

    String getName();

    UUID getUID();

    Environment getEnvironment();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    Biome getBiome(int x, int y, int z);

    boolean isChunkLoaded(int chunkX, int chunkZ);

    long getTime();

    long getFullTime();

    boolean hasStorm();

    boolean isThundering();

    boolean isClearWeather();

    boolean getPVP();

    WorldBorder getWorldBorder();

    List<Entity> getEntities();

    List<LivingEntity> getLivingEntities();

    List<Player> getPlayers();

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<? super Entity> filter);

    Collection<Entity> getNearbyEntities(org.bukkit.util.BoundingBox box);

    Entity spawnEntity(Location location, EntityType type);

    Item dropItemNaturally(Location location, ItemStack item);

    RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode,
            boolean ignorePassableBlocks, double raySize, Predicate<? super Entity> filter);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
}
