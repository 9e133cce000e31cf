/*
 * Keeps a per-player temperature that moves a little on every `tick` toward a target worked out
 * from the player's surroundings. The target starts from a distance-weighted average of nearby
 * biome temperatures. Outside the Nether and End biomes it then gets a seasonal and time-of-day
 * adjustment and a weather offset, and everywhere it gets an altitude penalty and a bonus from
 * nearby heat blocks. The result is clamped to biome and global limits. Two short-lived caches
 * keyed by coarse world cells hold the biome average and the heat scan. Other code reads the
 * rounded value and maps it to stamina-regen and healing multipliers.
 */
package dorvivio.lotn.temperature;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.type.Campfire;
import org.bukkit.entity.Player;

public final class TemperatureService {
    /**
     * Last simulated temperature per player UUID, written only by `tick` and cleared by `remove`.
     */
    private final Map<UUID, Double> currentTemps = new HashMap<>();
    /**
     * Base temperature per biome, used only inside the spatial average. Biomes with no entry count
     * as `DEFAULT_TEMP`.
     */
    private static final Map<Biome, Double> BIOME_TEMPS = new HashMap<>();
    private static final Map<Biome, Double> BIOME_SEASONALITY = new HashMap<>();
    private static final Map<Biome, Double> BIOME_DIURNALITY = new HashMap<>();
    /**
     * Used in three places: for an unmapped biome in the spatial sample, when no sampled chunk is
     * loaded, and by `getTemperature` for a player that has not been ticked yet.
     */
    private static final double DEFAULT_TEMP = 12.0;
    /**
     * Per-biome clamp limits applied in `tick`. Biomes with no entry fall back to `GLOBAL_FLOOR`
     * and `GLOBAL_CEIL`.
     */
    private static final Map<Biome, Double> BIOME_FLOOR = new HashMap<>();
    private static final Map<Biome, Double> BIOME_CEIL = new HashMap<>();
    private static final double GLOBAL_FLOOR = -40.0;
    private static final double GLOBAL_CEIL = 72.0;
    /**
     * The biome grid spans offsets -48, -32, -16, 0, 16, 32 and 48 on both axes, so it reads 7 × 7
     * = 49 columns.
     */
    private static final int SAMPLE_RADIUS = 48;
    private static final int SAMPLE_STEP = 16;
    /**
     * Drift speed per second is this fraction of the remaining difference, clamped to the min/max
     * below. At a difference of 10 that gives 0.6 per second.
     */
    private static final double DRIFT_BASE_RATE = 0.06;
    private static final double DRIFT_MIN_PER_SECOND = 0.02;
    private static final double DRIFT_MAX_PER_SECOND = 4.0;
    private static final double WEATHER_RAIN = -2.0;
    private static final double WEATHER_THUNDER = -5.0;
    /**
     * Altitude tiers are checked from the highest down in `getAltitudePenalty`, so each height
     * gets only the largest drop it reaches.
     */
    private static final int ALT_TIER_1_Y = 110;
    private static final double ALT_TIER_1_DROP = 6.0;
    private static final int ALT_TIER_2_Y = 160;
    private static final double ALT_TIER_2_DROP = 9.0;
    private static final int ALT_TIER_3_Y = 200;
    private static final double ALT_TIER_3_DROP = 15.0;
    private static final int ALT_TIER_4_Y = 260;
    private static final double ALT_TIER_4_DROP = 21.0;
    private static final int ALT_TIER_5_Y = 300;
    private static final double ALT_TIER_5_DROP = 32.0;
    /**
     * The heat scan looks at blocks inside a sphere of this radius, limited vertically to -3..+4
     * around the player's block.
     */
    private static final int HEAT_SCAN_RADIUS = 6;
    private static final double CAMPFIRE_STRENGTH = 60.0;
    private static final double SOUL_CAMPFIRE_STRENGTH = 28.0;
    private static final double TORCH_STRENGTH = 14.0;
    private static final double LANTERN_STRENGTH = 20.0;
    private static final double LAVA_STRENGTH = 80.0;
    private static final double MAGMA_STRENGTH = 30.0;
    private static final double FURNACE_STRENGTH = 36.0;
    private static final double FIRE_STRENGTH = 50.0;
    private static final double SHROOMLIGHT_STRENGTH = 6.0;
    private static final double GLOWSTONE_STRENGTH = 4.0;
    private static final double SEA_LANTERN_STRENGTH = 3.0;
    /**
     * Caps the heat bonus in `getNearbyHeatBonus`, and caps it again where `tick` adds it.
     */
    private static final double MAX_HEAT_BONUS = 28.0;
    /**
     * Each worn leather piece removes 12% of any cooling difference, so four pieces give 0.48.
     */
    private static final double LEATHER_PIECE_INSULATION = 0.12;

    /**
     * Caches for the biome average (10 s lifetime) and the heat scan (3 s lifetime). They are
     * shared by all players, so players in the same cell reuse one result.
     */
    private final Map<SpatialKey, TimedValue> biomeSamples = new HashMap<>();
    private final Map<SpatialKey, TimedValue> heatSamples = new HashMap<>();

    /**
     * Takes the elapsed time in seconds so that drift per call scales with how often it is called.
     * Steps: build the target, clamp it, then move the stored value toward it by at most `rate *
     * deltaSeconds`.
     */
    public void tick(Player player, double deltaSeconds) {
        UUID id = player.getUniqueId();
        Location loc = player.getLocation();
        // The biome at the player's own block picks the Nether/End path, the clamp limits and the
        // climate factors. The 49-point average only supplies the base value.
        Biome primaryBiome = loc.getWorld().getBiome(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        // Chosen by biome, not by world type, so a Nether biome anywhere skips season and weather
        // while still taking the altitude penalty.
        boolean isNetherOrEnd = isSpecialDimension(primaryBiome);
        double biomeBase = sampleSpatialTemperature(loc);
        double target;
        if (isNetherOrEnd) {
            target = biomeBase + getAltitudePenalty(loc.getY());
        } else {
            target = biomeBase + getMonthlyClimateAdjustment(loc.getWorld(), primaryBiome) + getWeatherOffset(loc.getWorld()) + getAltitudePenalty(loc.getY());
        }
        double heatBonus = getNearbyHeatBonus(loc);
        // Adds the heat bonus but never more than `MAX_HEAT_BONUS` (28) above the unheated target.
        target = Math.min(target + heatBonus, target + MAX_HEAT_BONUS);
        // Example: a desert target of 60 with no heat is clamped to its ceiling of 55, and a
        // target of 0 is raised to its floor of 5.
        double floor = BIOME_FLOOR.getOrDefault(primaryBiome, GLOBAL_FLOOR);
        double ceil = BIOME_CEIL.getOrDefault(primaryBiome, GLOBAL_CEIL);
        // Nearby heat sources may push the temperature above the biome ceiling
        if (heatBonus <= 0.0) {
            target = Math.max(floor, Math.min(ceil, target));
        } else {
            // Example: plains has a ceiling of 40, so with a heat bonus of 10 the limit becomes
            // 50. The global clamp below still holds everything inside -40..72.
            target = Math.max(floor, Math.min(ceil + heatBonus, target));
        }
        // The global limits -40..72 are applied last, so they bound every result whatever the
        // biome limits and heat bonus allow.
        target = Math.max(GLOBAL_FLOOR, Math.min(GLOBAL_CEIL, target));
        // A player with no stored value starts exactly at the target, so the first tick after
        // joining or `remove` makes no visible drift.
        double current = currentTemps.getOrDefault(id, target);
        double diff = target - current;
        // Example: two leather pieces give 0.24. A cooling difference of -10 becomes -7.6, giving
        // a rate of 0.456 per second instead of 0.6.
        double insulation = getLeatherInsulation(player);
        double effectiveDiff = diff;
        // Leather armor only slows cooling
        if (diff < 0 && insulation > 0) {
            effectiveDiff = diff * (1.0 - insulation);
        }
        // The rate comes from the insulated difference. The step direction also comes from
        // `effectiveDiff`, which has the same sign as `diff`.
        double rate = Math.abs(effectiveDiff) * DRIFT_BASE_RATE;
        rate = Math.max(DRIFT_MIN_PER_SECOND, Math.min(DRIFT_MAX_PER_SECOND, rate));
        // Warming near heat speeds up with the bonus. Example: bonus 5 turns a rate of 0.6 into
        // 0.6 × 1.5 = 0.9, still capped at 4.0 per second.
        if (heatBonus > 0 && diff > 0) {
            rate = Math.min(DRIFT_MAX_PER_SECOND, rate * (1.0 + heatBonus / 10.0));
        }
        double change = rate * deltaSeconds;
        // Snaps to the target when the remaining difference fits within one step, so the value
        // lands on the target instead of overshooting. Because the minimum rate is 0.02 per
        // second, small gaps still close.
        if (Math.abs(effectiveDiff) <= change) {
            current = target;
        } else {
            current += Math.signum(effectiveDiff) * change;
        }
        currentTemps.put(id, current);
    }

    /**
     * Rounds half up. For example, 7.5 becomes 8, which falls into the 8..11 band of the
     * multiplier tables.
     */
    public int getTemperature(Player player) {
        return (int) Math.round(currentTemps.getOrDefault(player.getUniqueId(), DEFAULT_TEMP));
    }

    /**
     * Bands are inclusive upper bounds checked from the coldest up. For example, -8 gives 0.5, 0
     * gives 0.6, 23 gives 1.05, and anything above 29 gives 1.1.
     */
    public double getStaminaRegenMultiplier(Player player) {
        int temp = getTemperature(player);
        if (temp <= -8) return 0.5;
        if (temp <= 0) return 0.6;
        if (temp <= 7) return 0.8;
        if (temp <= 11) return 0.95;
        if (temp <= 22) return 1.0;
        if (temp <= 29) return 1.05;
        return 1.1;
    }

    /**
     * Uses the same temperature bands as stamina regen, with a wider spread from 0.4 when cold to
     * 1.15 when hot.
     */
    public double getHealingMultiplier(Player player) {
        int temp = getTemperature(player);
        if (temp <= -8) return 0.4;
        if (temp <= 0) return 0.55;
        if (temp <= 7) return 0.75;
        if (temp <= 11) return 0.9;
        if (temp <= 22) return 1.0;
        if (temp <= 29) return 1.08;
        return 1.15;
    }

    /**
     * Clears only the stored temperature. The shared spatial caches are not per-player, so they
     * are left to expire.
     */
    public void remove(Player player) {
        currentTemps.remove(player.getUniqueId());
    }

    /**
     * Blends the biome temperatures of the 49 grid columns at the player's Y level, with weight
     * 1/(distance+1)². The centre column gets weight 1, and a neighbour 16 blocks away gets 1/289.
     * The player's own biome therefore dominates, and distant biomes shift the value only
     * gradually.
     */
    private double sampleSpatialTemperature(Location center) {
        long now = System.currentTimeMillis();
        // Cells are 32 blocks in each direction, so every position in the same 32×32×32 cell gets
        // the same cached average for 10 seconds.
        SpatialKey key = SpatialKey.of(center, SAMPLE_STEP * 2, SAMPLE_STEP * 2);
        TimedValue cached = biomeSamples.get(key);
        // An entry counts as expired once `expiresAt` is no longer after now. Stale entries stay
        // in the map until `putCached` sweeps them.
        if (cached != null && cached.expiresAt > now) {
            return cached.value;
        }
        World world = center.getWorld();
        final int cx = center.getBlockX();
        final int cy = center.getBlockY();
        final int cz = center.getBlockZ();
        double weightedSum = 0.0;
        double totalWeight = 0.0;
        // Inverse-square weighted average of biome temperatures on a grid around the player
        for (int dx = -SAMPLE_RADIUS; dx <= SAMPLE_RADIUS; dx += SAMPLE_STEP) {
            for (int dz = -SAMPLE_RADIUS; dz <= SAMPLE_RADIUS; dz += SAMPLE_STEP) {
                int blockX = cx + dx;
                int blockZ = cz + dz;
                // Columns in unloaded chunks are skipped rather than read, so near the edge of
                // loaded terrain the average uses fewer points.
                if (!world.isChunkLoaded(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16))) continue;
                Biome biome = world.getBiome(blockX, cy, blockZ);
                double temp = BIOME_TEMPS.getOrDefault(biome, DEFAULT_TEMP);
                // The +1 keeps the centre sample at distance 1 instead of 0, which avoids dividing
                // by zero.
                double dist = Math.sqrt((double) dx * dx + (double) dz * dz) + 1.0;
                double w = 1.0 / (dist * dist);
                weightedSum += temp * w;
                totalWeight += w;
            }
        }
        // When every sampled chunk is unloaded, no weight accumulates and the default 12 is used.
        double result = (totalWeight > 0.0) ? weightedSum / totalWeight : DEFAULT_TEMP;
        putCached(biomeSamples, key, result, now + 10_000L);
        return result;
    }

    private double getMonthlyClimateAdjustment(World world, Biome biome) {
        // Counts whole days of 24,000 ticks from the world's full time. Each 360-day year is split
        // into twelve 30-day months. For example, day 395 gives 395 mod 360 = 35, and 35 / 30 =
        // month 1.
        long totalDays = world.getFullTime() / 24_000L;
        int monthIndex = (int) Math.floorMod(totalDays, 360L) / 30;
        return getMonthlyClimateAdjustment(biome, monthIndex, world.getTime());
    }

    /**
     * Package-visible and static, so it can be called with a chosen month and time of day without
     * a world. Biomes not given factors in the static block use 1.0 for both, and the combination
     * itself is done by `ClimateProfile.adjustment`.
     */
    static double getMonthlyClimateAdjustment(Biome biome, int monthIndex, long timeTicks) {
        double seasonality = BIOME_SEASONALITY.getOrDefault(biome, 1.0);
        double diurnality = BIOME_DIURNALITY.getOrDefault(biome, 1.0);
        return ClimateProfile.adjustment(monthIndex, timeTicks, seasonality, diurnality);
    }

    /**
     * Thunder is checked only when the weather is not clear, and it gives -5 instead of the -2
     * used for rain.
     */
    private double getWeatherOffset(World world) {
        if (!world.isClearWeather()) {
            return world.isThundering() ? WEATHER_THUNDER : WEATHER_RAIN;
        }
        return 0.0;
    }

    /**
     * The penalty comes from the first tier reached, checked from the highest. For example, y =
     * 170 gives -9 and y = 300 or above gives -32. Heights from 30 up to 109 add nothing.
     */
    private double getAltitudePenalty(double y) {
        if (y >= ALT_TIER_5_Y) return -ALT_TIER_5_DROP;
        if (y >= ALT_TIER_4_Y) return -ALT_TIER_4_DROP;
        if (y >= ALT_TIER_3_Y) return -ALT_TIER_3_DROP;
        if (y >= ALT_TIER_2_Y) return -ALT_TIER_2_DROP;
        if (y >= ALT_TIER_1_Y) return -ALT_TIER_1_DROP;
        // Below y = 30 there is a small warming of +2 instead of a drop.
        if (y < 30) return 2.0;
        return 0.0;
    }

    /**
     * Sums the strength of each heat block within the sphere, divided by (distance + 1.5)². For
     * example, a lit campfire 2 blocks away adds 60 / 12.25 ≈ 4.9, lava 1 block away adds 12.8,
     * and a torch in the player's own block adds 14 / 2.25 ≈ 6.2.
     */
    private double getNearbyHeatBonus(Location loc) {
        long now = System.currentTimeMillis();
        // Cells are 4 blocks wide and 8 tall, so moving a few blocks reuses the result for up to 3
        // seconds. This avoids rescanning about 1,350 block positions on every tick.
        SpatialKey key = SpatialKey.of(loc, 4, 8);
        TimedValue cached = heatSamples.get(key);
        if (cached != null && cached.expiresAt > now) {
            return cached.value;
        }
        double total = 0.0;
        int cx = loc.getBlockX(), cy = loc.getBlockY(), cz = loc.getBlockZ();
        World world = loc.getWorld();
        for (int dx = -HEAT_SCAN_RADIUS; dx <= HEAT_SCAN_RADIUS; dx++) {
            // Vertical range is asymmetric, reaching four blocks above and three below the
            // player's block.
            for (int dy = -3; dy <= 4; dy++) {
                for (int dz = -HEAT_SCAN_RADIUS; dz <= HEAT_SCAN_RADIUS; dz++) {
                    double distSq = (double) dx * dx + (double) dy * dy + (double) dz * dz;
                    // Skips corners of the box so that only positions within 6 blocks in
                    // straight-line distance count.
                    if (distSq > HEAT_SCAN_RADIUS * HEAT_SCAN_RADIUS) continue;
                    int blockX = cx + dx;
                    int blockZ = cz + dz;
                    // Positions in unloaded chunks are skipped rather than read.
                    if (!world.isChunkLoaded(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16))) continue;
                    Block block = world.getBlockAt(blockX, cy + dy, blockZ);
                    double strength = getHeatSourceStrength(block);
                    if (strength <= 0.0) continue;
                    double dist = Math.sqrt(distSq);
                    // The +1.5 keeps a source in the player's own block finite and limits how
                    // strongly very close sources dominate.
                    total += strength / ((dist + 1.5) * (dist + 1.5));
                }
            }
        }
        // The sum is capped at 28 before caching, so many sources together cannot exceed the heat
        // limit.
        double result = Math.min(MAX_HEAT_BONUS, total);
        putCached(heatSamples, key, result, now + 3_000L);
        return result;
    }

    /**
     * Campfires and furnace-type blocks count only while their block data reports them lit.
     * Torches, lanterns, lava, magma, fire and the light blocks always count. Any other material
     * gives 0.
     */
    private double getHeatSourceStrength(Block block) {
        Material mat = block.getType();
        return switch (mat) {
            // The cast to `Campfire` is needed to read the lit state. Only campfire types reach
            // this case.
            case CAMPFIRE -> { Campfire cf = (Campfire) block.getBlockData(); yield cf.isLit() ? CAMPFIRE_STRENGTH : 0.0; }
            case SOUL_CAMPFIRE -> { Campfire cf = (Campfire) block.getBlockData(); yield cf.isLit() ? SOUL_CAMPFIRE_STRENGTH : 0.0; }
            case FURNACE, BLAST_FURNACE, SMOKER -> { Lightable lightable = (Lightable) block.getBlockData(); yield lightable.isLit() ? FURNACE_STRENGTH : 0.0; }
            case TORCH, WALL_TORCH, REDSTONE_TORCH, REDSTONE_WALL_TORCH -> TORCH_STRENGTH;
            case LANTERN, SOUL_LANTERN -> LANTERN_STRENGTH;
            case LAVA -> LAVA_STRENGTH;
            case MAGMA_BLOCK -> MAGMA_STRENGTH;
            case FIRE -> FIRE_STRENGTH;
            case SHROOMLIGHT -> SHROOMLIGHT_STRENGTH;
            case GLOWSTONE -> GLOWSTONE_STRENGTH;
            case SEA_LANTERN -> SEA_LANTERN_STRENGTH;
            default -> 0.0;
        };
    }

    /**
     * Counts leather pieces in the armor slots, from 0 to 4, and scales that to insulation from 0
     * to 0.48.
     */
    private double getLeatherInsulation(Player player) {
        var armor = player.getInventory().getArmorContents();
        int pieces = 0;
        for (var item : armor) {
            // Armor slots can be null or hold air when empty, so both are skipped before the
            // material check.
            if (item == null || item.getType().isAir()) continue;
            if (isLeatherArmor(item.getType())) pieces++;
        }
        return pieces * LEATHER_PIECE_INSULATION;
    }

    private boolean isLeatherArmor(Material mat) {
        return mat == Material.LEATHER_HELMET
                || mat == Material.LEATHER_CHESTPLATE
                || mat == Material.LEATHER_LEGGINGS
                || mat == Material.LEATHER_BOOTS;
    }

    /**
     * Lists the five Nether and five End biomes. Their targets in `tick` skip the monthly and
     * weather terms.
     */
    private boolean isSpecialDimension(Biome biome) {
        return biome == Biome.NETHER_WASTES
                || biome == Biome.SOUL_SAND_VALLEY
                || biome == Biome.CRIMSON_FOREST
                || biome == Biome.WARPED_FOREST
                || biome == Biome.BASALT_DELTAS
                || biome == Biome.THE_END
                || biome == Biome.END_HIGHLANDS
                || biome == Biome.END_MIDLANDS
                || biome == Biome.END_BARRENS
                || biome == Biome.SMALL_END_ISLANDS;
    }

    /**
     * Gives each listed biome the same pair of factors. Calling it again for a biome overwrites
     * the earlier values.
     */
    private static void setClimateFactors(double seasonality, double diurnality, Biome... biomes) {
        for (Biome biome : biomes) {
            BIOME_SEASONALITY.put(biome, seasonality);
            BIOME_DIURNALITY.put(biome, diurnality);
        }
    }

    /**
     * The size check runs only when inserting. Above 4096 entries, expired ones are removed first.
     * If the map is still too large, it is emptied completely and then the new value is added.
     */
    private void putCached(Map<SpatialKey, TimedValue> cache, SpatialKey key, double value, long expiresAt) {
        // Evict expired entries once the cache grows too large; drop everything if still too large
        if (cache.size() > 4096) {
            long now = System.currentTimeMillis();
            cache.entrySet().removeIf(entry -> entry.getValue().expiresAt <= now);
            if (cache.size() > 4096) cache.clear();
        }
        cache.put(key, new TimedValue(value, expiresAt));
    }

    /**
     * A cached sample with its absolute expiry time in epoch milliseconds.
     */
    private record TimedValue(double value, long expiresAt) {}

    /**
     * Identifies a coarse world cell: world UID plus block coordinates divided by the cell size.
     * Including the UID stops equal coordinates in different worlds from sharing a cache entry.
     */
    private record SpatialKey(UUID world, int x, int y, int z) {
        /**
         * `floorDiv` rounds toward negative infinity. For example, x = -1 with size 32 falls in
         * cell -1, not cell 0, so cells next to the origin stay the same size.
         */
        static SpatialKey of(Location location, int horizontalSize, int verticalSize) {
            return new SpatialKey(
                    location.getWorld().getUID(),
                    Math.floorDiv(location.getBlockX(), horizontalSize),
                    Math.floorDiv(location.getBlockY(), verticalSize),
                    Math.floorDiv(location.getBlockZ(), horizontalSize)
            );
        }
    }

    static {
        // Runs once when the class is initialised, after the static map fields above, so all the
        // maps exist before they are filled.
        BIOME_TEMPS.put(Biome.FROZEN_OCEAN, -4.0);
        BIOME_TEMPS.put(Biome.FROZEN_RIVER, -5.0);
        BIOME_TEMPS.put(Biome.FROZEN_PEAKS, -10.0);
        BIOME_TEMPS.put(Biome.ICE_SPIKES, -12.0);
        BIOME_TEMPS.put(Biome.SNOWY_PLAINS, -2.0);
        BIOME_TEMPS.put(Biome.SNOWY_SLOPES, -7.0);
        BIOME_TEMPS.put(Biome.SNOWY_BEACH, -1.0);
        BIOME_TEMPS.put(Biome.SNOWY_TAIGA, -1.0);
        BIOME_TEMPS.put(Biome.GROVE, 0.0);
        BIOME_TEMPS.put(Biome.JAGGED_PEAKS, -8.0);
        BIOME_TEMPS.put(Biome.STONY_PEAKS, 5.0);
        BIOME_TEMPS.put(Biome.DEEP_FROZEN_OCEAN, -3.0);
        BIOME_TEMPS.put(Biome.TAIGA, 5.0);
        BIOME_TEMPS.put(Biome.OLD_GROWTH_PINE_TAIGA, 4.0);
        BIOME_TEMPS.put(Biome.OLD_GROWTH_SPRUCE_TAIGA, 4.0);
        BIOME_TEMPS.put(Biome.WINDSWEPT_HILLS, 7.0);
        BIOME_TEMPS.put(Biome.WINDSWEPT_GRAVELLY_HILLS, 6.0);
        BIOME_TEMPS.put(Biome.WINDSWEPT_FOREST, 7.0);
        BIOME_TEMPS.put(Biome.STONY_SHORE, 9.0);
        BIOME_TEMPS.put(Biome.DEEP_COLD_OCEAN, 7.0);
        BIOME_TEMPS.put(Biome.COLD_OCEAN, 8.0);
        BIOME_TEMPS.put(Biome.PLAINS, 12.0);
        BIOME_TEMPS.put(Biome.SUNFLOWER_PLAINS, 13.0);
        BIOME_TEMPS.put(Biome.FOREST, 11.0);
        BIOME_TEMPS.put(Biome.FLOWER_FOREST, 12.0);
        BIOME_TEMPS.put(Biome.BIRCH_FOREST, 11.0);
        BIOME_TEMPS.put(Biome.OLD_GROWTH_BIRCH_FOREST, 10.0);
        BIOME_TEMPS.put(Biome.DARK_FOREST, 9.0);
        BIOME_TEMPS.put(Biome.SWAMP, 15.0);
        BIOME_TEMPS.put(Biome.MANGROVE_SWAMP, 25.0);
        BIOME_TEMPS.put(Biome.RIVER, 11.0);
        BIOME_TEMPS.put(Biome.BEACH, 13.0);
        BIOME_TEMPS.put(Biome.OCEAN, 13.0);
        BIOME_TEMPS.put(Biome.DEEP_OCEAN, 12.0);
        BIOME_TEMPS.put(Biome.LUKEWARM_OCEAN, 20.0);
        BIOME_TEMPS.put(Biome.DEEP_LUKEWARM_OCEAN, 18.0);
        BIOME_TEMPS.put(Biome.MEADOW, 8.0);
        BIOME_TEMPS.put(Biome.CHERRY_GROVE, 11.0);
        BIOME_TEMPS.put(Biome.JUNGLE, 26.0);
        BIOME_TEMPS.put(Biome.SPARSE_JUNGLE, 25.0);
        BIOME_TEMPS.put(Biome.BAMBOO_JUNGLE, 26.0);
        BIOME_TEMPS.put(Biome.WARM_OCEAN, 27.0);
        BIOME_TEMPS.put(Biome.SAVANNA, 25.0);
        BIOME_TEMPS.put(Biome.SAVANNA_PLATEAU, 23.0);
        BIOME_TEMPS.put(Biome.WINDSWEPT_SAVANNA, 22.0);
        BIOME_TEMPS.put(Biome.MUSHROOM_FIELDS, 14.0);
        BIOME_TEMPS.put(Biome.DESERT, 25.0);
        BIOME_TEMPS.put(Biome.BADLANDS, 22.0);
        BIOME_TEMPS.put(Biome.WOODED_BADLANDS, 20.0);
        BIOME_TEMPS.put(Biome.ERODED_BADLANDS, 22.0);
        BIOME_TEMPS.put(Biome.NETHER_WASTES, 55.0);
        BIOME_TEMPS.put(Biome.SOUL_SAND_VALLEY, 50.0);
        BIOME_TEMPS.put(Biome.CRIMSON_FOREST, 60.0);
        BIOME_TEMPS.put(Biome.WARPED_FOREST, 52.0);
        BIOME_TEMPS.put(Biome.BASALT_DELTAS, 57.0);
        BIOME_TEMPS.put(Biome.THE_END, -3.0);
        BIOME_TEMPS.put(Biome.END_HIGHLANDS, -1.0);
        BIOME_TEMPS.put(Biome.END_MIDLANDS, -2.0);
        BIOME_TEMPS.put(Biome.END_BARRENS, -4.0);
        BIOME_TEMPS.put(Biome.SMALL_END_ISLANDS, -5.0);
        BIOME_TEMPS.put(Biome.LUSH_CAVES, 10.0);
        BIOME_TEMPS.put(Biome.DRIPSTONE_CAVES, 8.0);
        BIOME_TEMPS.put(Biome.DEEP_DARK, 5.0);
        // Only jungle, savanna, desert/badlands, ocean and cave biomes get custom climate factors
        // here. The rest use the 1.0 defaults.
        setClimateFactors(0.10, 0.75, Biome.JUNGLE, Biome.SPARSE_JUNGLE, Biome.BAMBOO_JUNGLE, Biome.MANGROVE_SWAMP);
        setClimateFactors(0.20, 0.80, Biome.SAVANNA, Biome.SAVANNA_PLATEAU, Biome.WINDSWEPT_SAVANNA);
        setClimateFactors(0.35, 1.15, Biome.DESERT, Biome.BADLANDS, Biome.WOODED_BADLANDS, Biome.ERODED_BADLANDS);
        setClimateFactors(0.35, 0.35, Biome.OCEAN, Biome.DEEP_OCEAN, Biome.COLD_OCEAN, Biome.DEEP_COLD_OCEAN,
                Biome.FROZEN_OCEAN, Biome.DEEP_FROZEN_OCEAN, Biome.WARM_OCEAN, Biome.LUKEWARM_OCEAN,
                Biome.DEEP_LUKEWARM_OCEAN);
        setClimateFactors(0.15, 0.10, Biome.LUSH_CAVES, Biome.DRIPSTONE_CAVES, Biome.DEEP_DARK);

        // Floors and ceilings are grouped by climate band. Each listed biome's floor lies below
        // its ceiling, so the biome clamp in `tick` always has a valid range for them.
        BIOME_FLOOR.put(Biome.PLAINS, -8.0);
        BIOME_FLOOR.put(Biome.SUNFLOWER_PLAINS, -8.0);
        BIOME_FLOOR.put(Biome.FOREST, -8.0);
        BIOME_FLOOR.put(Biome.FLOWER_FOREST, -8.0);
        BIOME_FLOOR.put(Biome.BIRCH_FOREST, -8.0);
        BIOME_FLOOR.put(Biome.OLD_GROWTH_BIRCH_FOREST, -8.0);
        BIOME_FLOOR.put(Biome.DARK_FOREST, -8.0);
        BIOME_FLOOR.put(Biome.MEADOW, -8.0);
        BIOME_FLOOR.put(Biome.CHERRY_GROVE, -8.0);
        BIOME_FLOOR.put(Biome.RIVER, -8.0);
        BIOME_FLOOR.put(Biome.BEACH, -8.0);
        BIOME_FLOOR.put(Biome.OCEAN, -8.0);
        BIOME_FLOOR.put(Biome.DEEP_OCEAN, -8.0);
        BIOME_FLOOR.put(Biome.LUKEWARM_OCEAN, -8.0);
        BIOME_FLOOR.put(Biome.DEEP_LUKEWARM_OCEAN, -8.0);
        BIOME_FLOOR.put(Biome.SWAMP, -8.0);
        BIOME_FLOOR.put(Biome.MANGROVE_SWAMP, -8.0);

        BIOME_FLOOR.put(Biome.TAIGA, -14.0);
        BIOME_FLOOR.put(Biome.OLD_GROWTH_PINE_TAIGA, -14.0);
        BIOME_FLOOR.put(Biome.OLD_GROWTH_SPRUCE_TAIGA, -14.0);
        BIOME_FLOOR.put(Biome.WINDSWEPT_HILLS, -14.0);
        BIOME_FLOOR.put(Biome.WINDSWEPT_GRAVELLY_HILLS, -14.0);
        BIOME_FLOOR.put(Biome.WINDSWEPT_FOREST, -14.0);
        BIOME_FLOOR.put(Biome.STONY_SHORE, -14.0);
        BIOME_FLOOR.put(Biome.COLD_OCEAN, -14.0);
        BIOME_FLOOR.put(Biome.DEEP_COLD_OCEAN, -14.0);

        BIOME_FLOOR.put(Biome.FROZEN_OCEAN, -20.0);
        BIOME_FLOOR.put(Biome.DEEP_FROZEN_OCEAN, -20.0);
        BIOME_FLOOR.put(Biome.FROZEN_RIVER, -20.0);
        BIOME_FLOOR.put(Biome.SNOWY_BEACH, -20.0);
        BIOME_FLOOR.put(Biome.SNOWY_PLAINS, -20.0);
        BIOME_FLOOR.put(Biome.SNOWY_TAIGA, -20.0);
        BIOME_FLOOR.put(Biome.GROVE, -20.0);

        BIOME_FLOOR.put(Biome.FROZEN_PEAKS, -28.0);
        BIOME_FLOOR.put(Biome.JAGGED_PEAKS, -28.0);
        BIOME_FLOOR.put(Biome.SNOWY_SLOPES, -28.0);

        BIOME_FLOOR.put(Biome.ICE_SPIKES, -30.0);
        BIOME_FLOOR.put(Biome.STONY_PEAKS, -6.0);

        BIOME_FLOOR.put(Biome.JUNGLE, 14.0);
        BIOME_FLOOR.put(Biome.SPARSE_JUNGLE, 14.0);
        BIOME_FLOOR.put(Biome.BAMBOO_JUNGLE, 14.0);
        BIOME_FLOOR.put(Biome.SAVANNA, 14.0);
        BIOME_FLOOR.put(Biome.SAVANNA_PLATEAU, 14.0);
        BIOME_FLOOR.put(Biome.WINDSWEPT_SAVANNA, 14.0);
        BIOME_FLOOR.put(Biome.WARM_OCEAN, 14.0);
        BIOME_FLOOR.put(Biome.MUSHROOM_FIELDS, 14.0);

        BIOME_FLOOR.put(Biome.DESERT, 5.0);
        BIOME_FLOOR.put(Biome.BADLANDS, 5.0);
        BIOME_FLOOR.put(Biome.WOODED_BADLANDS, 5.0);
        BIOME_FLOOR.put(Biome.ERODED_BADLANDS, 5.0);

        BIOME_FLOOR.put(Biome.NETHER_WASTES, 45.0);
        BIOME_FLOOR.put(Biome.SOUL_SAND_VALLEY, 45.0);
        BIOME_FLOOR.put(Biome.CRIMSON_FOREST, 45.0);
        BIOME_FLOOR.put(Biome.WARPED_FOREST, 45.0);
        BIOME_FLOOR.put(Biome.BASALT_DELTAS, 45.0);

        BIOME_FLOOR.put(Biome.THE_END, -10.0);
        BIOME_FLOOR.put(Biome.END_HIGHLANDS, -10.0);
        BIOME_FLOOR.put(Biome.END_MIDLANDS, -10.0);
        BIOME_FLOOR.put(Biome.END_BARRENS, -10.0);
        BIOME_FLOOR.put(Biome.SMALL_END_ISLANDS, -10.0);

        BIOME_FLOOR.put(Biome.LUSH_CAVES, 3.0);
        BIOME_FLOOR.put(Biome.DRIPSTONE_CAVES, 3.0);
        BIOME_FLOOR.put(Biome.DEEP_DARK, 3.0);

        // Nether ceilings equal the global ceiling of 72. In the Nether, heat sources can raise
        // the biome limit in `tick`, but the global clamp still stops the value at 72.
        BIOME_CEIL.put(Biome.PLAINS, 40.0);
        BIOME_CEIL.put(Biome.SUNFLOWER_PLAINS, 40.0);
        BIOME_CEIL.put(Biome.FOREST, 40.0);
        BIOME_CEIL.put(Biome.FLOWER_FOREST, 40.0);
        BIOME_CEIL.put(Biome.BIRCH_FOREST, 40.0);
        BIOME_CEIL.put(Biome.OLD_GROWTH_BIRCH_FOREST, 40.0);
        BIOME_CEIL.put(Biome.DARK_FOREST, 40.0);
        BIOME_CEIL.put(Biome.MEADOW, 40.0);
        BIOME_CEIL.put(Biome.CHERRY_GROVE, 40.0);
        BIOME_CEIL.put(Biome.RIVER, 40.0);
        BIOME_CEIL.put(Biome.BEACH, 40.0);
        BIOME_CEIL.put(Biome.OCEAN, 40.0);
        BIOME_CEIL.put(Biome.DEEP_OCEAN, 40.0);
        BIOME_CEIL.put(Biome.LUKEWARM_OCEAN, 40.0);
        BIOME_CEIL.put(Biome.DEEP_LUKEWARM_OCEAN, 40.0);
        BIOME_CEIL.put(Biome.SWAMP, 40.0);
        BIOME_CEIL.put(Biome.MANGROVE_SWAMP, 40.0);

        BIOME_CEIL.put(Biome.TAIGA, 26.0);
        BIOME_CEIL.put(Biome.OLD_GROWTH_PINE_TAIGA, 26.0);
        BIOME_CEIL.put(Biome.OLD_GROWTH_SPRUCE_TAIGA, 26.0);
        BIOME_CEIL.put(Biome.WINDSWEPT_HILLS, 26.0);
        BIOME_CEIL.put(Biome.WINDSWEPT_GRAVELLY_HILLS, 26.0);
        BIOME_CEIL.put(Biome.WINDSWEPT_FOREST, 26.0);
        BIOME_CEIL.put(Biome.STONY_SHORE, 26.0);
        BIOME_CEIL.put(Biome.COLD_OCEAN, 26.0);
        BIOME_CEIL.put(Biome.DEEP_COLD_OCEAN, 26.0);

        BIOME_CEIL.put(Biome.FROZEN_OCEAN, 14.0);
        BIOME_CEIL.put(Biome.DEEP_FROZEN_OCEAN, 14.0);
        BIOME_CEIL.put(Biome.FROZEN_RIVER, 14.0);
        BIOME_CEIL.put(Biome.SNOWY_BEACH, 14.0);
        BIOME_CEIL.put(Biome.SNOWY_PLAINS, 14.0);
        BIOME_CEIL.put(Biome.SNOWY_TAIGA, 14.0);
        BIOME_CEIL.put(Biome.GROVE, 14.0);

        BIOME_CEIL.put(Biome.FROZEN_PEAKS, 5.0);
        BIOME_CEIL.put(Biome.JAGGED_PEAKS, 5.0);
        BIOME_CEIL.put(Biome.SNOWY_SLOPES, 5.0);

        BIOME_CEIL.put(Biome.ICE_SPIKES, 2.0);
        BIOME_CEIL.put(Biome.STONY_PEAKS, 30.0);

        BIOME_CEIL.put(Biome.JUNGLE, 48.0);
        BIOME_CEIL.put(Biome.SPARSE_JUNGLE, 48.0);
        BIOME_CEIL.put(Biome.BAMBOO_JUNGLE, 48.0);
        BIOME_CEIL.put(Biome.SAVANNA, 48.0);
        BIOME_CEIL.put(Biome.SAVANNA_PLATEAU, 48.0);
        BIOME_CEIL.put(Biome.WINDSWEPT_SAVANNA, 48.0);
        BIOME_CEIL.put(Biome.WARM_OCEAN, 48.0);
        BIOME_CEIL.put(Biome.MUSHROOM_FIELDS, 48.0);

        BIOME_CEIL.put(Biome.DESERT, 55.0);
        BIOME_CEIL.put(Biome.BADLANDS, 55.0);
        BIOME_CEIL.put(Biome.WOODED_BADLANDS, 55.0);
        BIOME_CEIL.put(Biome.ERODED_BADLANDS, 55.0);

        BIOME_CEIL.put(Biome.NETHER_WASTES, 72.0);
        BIOME_CEIL.put(Biome.SOUL_SAND_VALLEY, 72.0);
        BIOME_CEIL.put(Biome.CRIMSON_FOREST, 72.0);
        BIOME_CEIL.put(Biome.WARPED_FOREST, 72.0);
        BIOME_CEIL.put(Biome.BASALT_DELTAS, 72.0);

        BIOME_CEIL.put(Biome.THE_END, 5.0);
        BIOME_CEIL.put(Biome.END_HIGHLANDS, 5.0);
        BIOME_CEIL.put(Biome.END_MIDLANDS, 5.0);
        BIOME_CEIL.put(Biome.END_BARRENS, 5.0);
        BIOME_CEIL.put(Biome.SMALL_END_ISLANDS, 5.0);

        BIOME_CEIL.put(Biome.LUSH_CAVES, 14.0);
        BIOME_CEIL.put(Biome.DRIPSTONE_CAVES, 14.0);
        BIOME_CEIL.put(Biome.DEEP_DARK, 14.0);
    }
}
