// Stand-in for the Paper server: a flat world (stone below y 60, dirt, grass at y 63, air above),
// with set blocks, column biomes, time, weather and the entities in it.
package paperstub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class StubWorld implements World {
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Environment environment;
    final Map<Long, StubBlockData> blocks = new HashMap<>();
    final Map<Long, StubMetadata> blockMetadata = new HashMap<>();
    private final Map<Long, Biome> biomes = new HashMap<>();
    public Biome defaultBiome = Biome.PLAINS;
    final List<Entity> entities = new ArrayList<>();
    private long fullTime = 1000;
    private boolean storm;
    private boolean thundering;
    private final WorldBorder border = new Border();

    public StubWorld(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (long) y & 0xFFF;
    }

    StubBlockData dataAt(int x, int y, int z) {
        StubBlockData data = blocks.get(key(x, y, z));
        if (data != null) {
            return data;
        }
        return StubBlockData.of(y < 60 ? Material.STONE : y < 63 ? Material.DIRT : y == 63 ? Material.GRASS_BLOCK : Material.AIR);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StubBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public Biome getBiome(int x, int y, int z) {
        // The y argument is ignored because biomes are kept per column, unlike the game, where a
        // column's biome can change with height.
        return biomes.getOrDefault(key(x, 0, z), defaultBiome);
    }

    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        // Every chunk counts as loaded whatever the coordinates, since the flat world has no chunk
        // storage.
        return true;
    }

    @Override
    public long getTime() {
        return fullTime % 24000;
    }

    public void setTime(long time) {
        // Keeps the day count and swaps the time of day, so the clock can go backwards; the server
        // instead moves forward to the next matching time of day.
        fullTime = fullTime - getTime() + time;
    }

    @Override
    public long getFullTime() {
        return fullTime;
    }

    public void setFullTime(long time) {
        fullTime = time;
    }

    /** Called by the console each server tick: the clock moves and potion effects count down. */
    public void tick() {
        fullTime++;
        getLivingEntities().forEach(living -> ((StubLivingEntity) living).tickEffects());
    }

    @Override
    public boolean hasStorm() {
        return storm;
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    @Override
    public boolean isThundering() {
        return thundering;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    @Override
    public boolean isClearWeather() {
        return !storm && !thundering;
    }

    @Override
    public boolean getPVP() {
        // Fixed at true; the server returns the world's own PvP setting.
        return true;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return border;
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(entities);
        Bukkit.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).forEach(all::add);
        return all;
    }

    @Override
    public List<LivingEntity> getLivingEntities() {
        return getEntities().stream().filter(LivingEntity.class::isInstance).map(LivingEntity.class::cast).toList();
    }

    @Override
    public List<Player> getPlayers() {
        return getEntities().stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        return getNearbyEntities(location, x, y, z, e -> true);
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<? super Entity> filter) {
        return getNearbyEntities(new BoundingBox(location.getX() - x, location.getY() - y, location.getZ() - z,
                location.getX() + x, location.getY() + y, location.getZ() + z)).stream().filter(filter).toList();
    }

    @Override
    public Collection<Entity> getNearbyEntities(BoundingBox box) {
        return getEntities().stream().filter(e -> e.getBoundingBox().overlaps(box)).toList();
    }

    /** Adds an entity built elsewhere (the console's spawn) to this world. */
    public void add(Entity entity) {
        if (!(entity instanceof Player)) {
            entities.add(entity);
        }
    }

    /** Spawns as the host does for a plug-in: a living one fires CreatureSpawnEvent (CUSTOM) first. */
    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        StubEntity entity = StubMobs.create(type, location);
        entities.add(entity);
        if (entity instanceof LivingEntity living) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(living, CreatureSpawnEvent.SpawnReason.CUSTOM);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                entity.remove();
            }
        }
        return entity;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item is placed exactly at location, while the server's natural drop adds a small
        // random offset.
        StubMobs.DroppedItem dropped = new StubMobs.DroppedItem(location, item);
        entities.add(dropped);
        return dropped;
    }

    /** The nearest entity the ray passes within raySize of; blocks do not stop it here. */
    @Override
    public RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode,
            boolean ignorePassableBlocks, double raySize, Predicate<? super Entity> filter) {
        Vector from = start.toVector();
        Vector dir = direction.clone().normalize();
        return getEntities().stream().filter(filter).map(e -> {
            RayTraceResult hit = e.getBoundingBox().expand(raySize).rayTrace(from, dir, maxDistance);
            return hit == null ? null : new RayTraceResult(hit.getHitPosition(), e);
        }).filter(java.util.Objects::nonNull).min(Comparator.comparingDouble(r -> r.getHitPosition().distance(from))).orElse(null);
    }

    /** A particle burst (sound null) or a sound (particle null, count 0) as it was asked for. */
    public record Effect(Particle particle, Sound sound, int count, Location location) { }

    /** The stand-in's record of what was played and spawned here, in order, for tests; nothing is drawn. */
    public final List<Effect> effects = new ArrayList<>();

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        effects.add(new Effect(null, sound, 0, location.clone()));
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double x, double y, double z, double extra) {
        effects.add(new Effect(particle, null, count, location.clone()));
    }

    /** A square border around 0,0 with the game's default size. */
    private final class Border implements WorldBorder {
        private double size = 59_999_968;

        @Override
        public boolean isInside(Location location) {
            return location.getWorld() == StubWorld.this && Math.abs(location.getX()) <= size / 2 && Math.abs(location.getZ()) <= size / 2;
        }
    }
}
