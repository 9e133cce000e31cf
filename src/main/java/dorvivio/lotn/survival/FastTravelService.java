/*
 * Stores up to three fast-travel spawnpoints per player in the player's persistent data container
 * and teleports players to them. Each slot index has its own string key holding a
 * semicolon-separated SpawnPoint record. A separate integer key mirrors how many slots are filled
 * and is recomputed after every save or delete. Registering and teleporting both run the same
 * safety check on the ground, feet and head blocks, and teleporting also requires the player to
 * have no combat targets in CombatTracker. The item builders turn a stored point or an empty slot
 * into menu icons.
 */
package dorvivio.lotn.survival;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import dorvivio.lotn.LotN;
import dorvivio.lotn.hologram.CombatTracker;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class FastTravelService {

    /**
     * Slot indices run from 0 to MAX_SPAWNPOINTS - 1. The constructor creates one key per index,
     * and loadPoint returns null for any index without a key.
     */
    public static final int MAX_SPAWNPOINTS = 3;

    private static final String KEY_COUNT = "ft_count";
    private static final String KEY_POINT = "ft_";
    /**
     * A new point gets a random entry from these sixteen beds. A stored record without an icon
     * field falls back to the entry at its slot index modulo 16.
     */
    private static final Material[] BED_COLORS = {
        Material.WHITE_BED, Material.ORANGE_BED, Material.MAGENTA_BED, Material.LIGHT_BLUE_BED,
        Material.YELLOW_BED, Material.LIME_BED, Material.PINK_BED, Material.GRAY_BED,
        Material.LIGHT_GRAY_BED, Material.CYAN_BED, Material.PURPLE_BED, Material.BLUE_BED,
        Material.BROWN_BED, Material.GREEN_BED, Material.RED_BED, Material.BLACK_BED
    };
    /**
     * Picked by slot index modulo the array length, so slots 0, 1 and 2 show white, gold and light
     * purple names.
     */
    private static final ChatColor[] NAME_COLORS = {
        ChatColor.WHITE, ChatColor.GOLD, ChatColor.LIGHT_PURPLE, ChatColor.AQUA,
        ChatColor.YELLOW, ChatColor.GREEN, ChatColor.LIGHT_PURPLE, ChatColor.GRAY,
        ChatColor.DARK_AQUA, ChatColor.DARK_PURPLE, ChatColor.BLUE, ChatColor.DARK_GREEN,
        ChatColor.RED
    };

    /**
     * Checked against the ground block and both body blocks, on top of the solidity and
     * passability tests.
     */
    private static final Set<Material> UNSAFE_BLOCKS = Set.of(
        Material.LAVA, Material.WATER, Material.FIRE, Material.SOUL_FIRE,
        Material.CAMPFIRE, Material.SOUL_CAMPFIRE, Material.MAGMA_BLOCK,
        Material.CACTUS, Material.POWDER_SNOW, Material.SWEET_BERRY_BUSH,
        Material.WITHER_ROSE, Material.POINTED_DRIPSTONE, Material.COBWEB,
        Material.END_PORTAL, Material.NETHER_PORTAL
    );

    private final LotN plugin;
    private final CombatTracker combatTracker;
    private final NamespacedKey keyCount;
    /**
     * Filled once in the constructor with keys ft_0 to ft_2, so lookups never build new keys.
     */
    private final Map<Integer, NamespacedKey> pointKeys = new HashMap<>();

    public FastTravelService(LotN plugin, CombatTracker combatTracker) {
        this.plugin = plugin;
        this.combatTracker = combatTracker;
        this.keyCount = new NamespacedKey(plugin, KEY_COUNT);
        for (int index = 0; index < MAX_SPAWNPOINTS; index++) {
            pointKeys.put(index, new NamespacedKey(plugin, KEY_POINT + index));
        }
    }

    /**
     * Counts slots by fully deserialising each one, so a record that fails to parse counts as
     * empty. It then writes the result to the count key before returning it.
     */
    public int getCount(Player player) {
        int count = 0;
        for (int index = 0; index < MAX_SPAWNPOINTS; index++) {
            if (loadPoint(player, index) != null) {
                count++;
            }
        }
        player.getPersistentDataContainer().set(keyCount, PersistentDataType.INTEGER, count);
        return count;
    }

    /**
     * Removes keys ft_0 through ft_9, a wider range than MAX_SPAWNPOINTS, plus the count key. It
     * builds each key directly instead of reading pointKeys.
     */
    public void clearAll(Player player) {
        for (int index = 0; index < 10; index++) {
            player.getPersistentDataContainer().remove(new NamespacedKey(plugin, KEY_POINT + index));
        }
        player.getPersistentDataContainer().remove(keyCount);
    }

    /**
     * The returned list skips empty slots, so list positions need not match slot indices; use
     * SpawnPoint.index to get the slot.
     */
    public List<SpawnPoint> getSpawnPoints(Player player) {
        List<SpawnPoint> points = new ArrayList<>();
        for (int index = 0; index < MAX_SPAWNPOINTS; index++) {
            SpawnPoint point = loadPoint(player, index);
            if (point != null) {
                points.add(point);
            }
        }
        return points;
    }

    public SpawnPoint getSpawnPoint(Player player, int index) {
        if (index < 0 || index >= MAX_SPAWNPOINTS) {
            return null;
        }
        return loadPoint(player, index);
    }

    /**
     * Checks run in order: fast travel enabled, player's world enabled, index in range and slot
     * empty, a safe standing spot, then no other slot on the same block. Only the index and
     * empty-slot case fails without sending a message.
     */
    public boolean registerCurrentBlock(Player player, int index) {
        if (!plugin.getLotNConfigManager().main().getBoolean("systems.fast-travel", true)) {
            player.sendMessage(ChatColor.RED + "LotN: Fast travel is disabled on this server.");
            return false;
        }
        if (!plugin.getLotNConfigManager().isWorldEnabled(player.getWorld())) {
            player.sendMessage(ChatColor.RED + "LotN: Fast travel is disabled in this world.");
            return false;
        }
        // An occupied slot must be deleted first, because registering never overwrites a slot.
        if (index < 0 || index >= MAX_SPAWNPOINTS || loadPoint(player, index) != null) {
            return false;
        }

        Location destination = standingBlockDestination(player);
        if (destination == null) {
            player.sendMessage(ChatColor.RED + "LotN: Stand on a safe solid block with two clear blocks above it.");
            return false;
        }
        // Points are compared by world and block coordinates, so a second point on the same block
        // is rejected even if its yaw differs.
        for (SpawnPoint existing : getSpawnPoints(player)) {
            if (sameBlock(existing.location, destination)) {
                player.sendMessage(ChatColor.YELLOW + "LotN: This block is already a saved spawnpoint.");
                return false;
            }
        }

        Material icon = BED_COLORS[ThreadLocalRandom.current().nextInt(BED_COLORS.length)];
        // The name is the world name plus block X and Z, for example "world 10,-6"; Y is left out.
        String generatedName = destination.getWorld().getName()
            + " " + destination.getBlockX() + "," + destination.getBlockZ();
        SpawnPoint point = new SpawnPoint(index, generatedName, destination, icon);
        savePoint(player, index, point);
        syncCount(player);
        player.sendMessage(ChatColor.GREEN + "LotN: Saved spawnpoint " + (index + 1) + " on this block.");
        return true;
    }

    /**
     * Fails for an out-of-range or already empty slot. On success it removes only that slot's key,
     * so the other points keep their indices.
     */
    public boolean deleteSpawnPoint(Player player, int index) {
        if (index < 0 || index >= MAX_SPAWNPOINTS || loadPoint(player, index) == null) {
            return false;
        }
        player.getPersistentDataContainer().remove(pointKeys.get(index));
        syncCount(player);
        return true;
    }

    /**
     * The global switch is checked here, but the player's current world is not; the destination
     * world is checked instead, after the combat check.
     */
    public boolean teleport(Player player, int index) {
        if (!plugin.getLotNConfigManager().main().getBoolean("systems.fast-travel", true)) {
            player.sendMessage(ChatColor.RED + "LotN: Fast travel is disabled on this server.");
            return false;
        }
        SpawnPoint point = getSpawnPoint(player, index);
        if (point == null) {
            player.sendMessage(ChatColor.RED + "LotN: Invalid spawnpoint.");
            return false;
        }
        // Any tracked combat target blocks travel.
        if (!combatTracker.getCombatTargets(player.getUniqueId()).isEmpty()) {
            player.sendMessage(ChatColor.RED + "LotN: You cannot fast travel while in combat!");
            return false;
        }
        Location destination = point.location;
        // This happens when the stored world name did not resolve to a world in deserialize.
        if (destination.getWorld() == null) {
            player.sendMessage(ChatColor.RED + "LotN: That world no longer exists.");
            return false;
        }
        if (!plugin.getLotNConfigManager().isWorldEnabled(destination.getWorld())) {
            player.sendMessage(ChatColor.RED + "LotN: Fast travel is disabled in that world.");
            return false;
        }
        // The spot is checked again at travel time because the blocks there may have changed since
        // registration.
        if (!isSafeDestination(destination)) {
            player.sendMessage(ChatColor.RED + "LotN: That spawnpoint is no longer safe. Clear it or delete it first.");
            return false;
        }
        player.teleport(destination);
        ChatColor color = NAME_COLORS[Math.floorMod(point.index, NAME_COLORS.length)];
        player.sendMessage(ChatColor.GREEN + "LotN: Fast traveled to " + color + point.name + ChatColor.GREEN + ".");
        return true;
    }

    /**
     * Builds the point from the block below the player's feet block. It centres on that block one
     * block above its base, keeps the yaw and sets pitch to 0. Example: standing at (10.3, 64.0,
     * -5.7) gives ground block (10, 63, -6) and destination (10.5, 64.0, -5.5).
     */
    private Location standingBlockDestination(Player player) {
        Location current = player.getLocation();
        Block feet = current.getBlock();
        Block ground = feet.getRelative(BlockFace.DOWN);
        Location destination = new Location(current.getWorld(), ground.getX() + 0.5,
            ground.getY() + 1.0, ground.getZ() + 0.5, current.getYaw(), 0.0f);
        return isSafeDestination(destination) ? destination : null;
    }

    /**
     * A destination is safe only when it lies inside the world border and the block below is
     * solid, non-liquid ground. The feet and head blocks must be passable, not liquid and not
     * climbable, and none of the three blocks may be in UNSAFE_BLOCKS.
     */
    public boolean isSafeDestination(Location destination) {
        World world = destination.getWorld();
        if (world == null || !world.getWorldBorder().isInside(destination)) {
            return false;
        }
        Block feet = destination.getBlock();
        Block head = feet.getRelative(BlockFace.UP);
        Block ground = feet.getRelative(BlockFace.DOWN);
        return isSafeGround(ground) && isSafeBodySpace(feet) && isSafeBodySpace(head);
    }

    private boolean isSafeGround(Block block) {
        Material type = block.getType();
        return !type.isAir()
            && type.isSolid()
            && !block.isLiquid()
            && !UNSAFE_BLOCKS.contains(type);
    }

    private boolean isSafeBodySpace(Block block) {
        Material type = block.getType();
        String name = type.name();
        // Climbable blocks are matched by Material name. Any type whose name ends in "VINE" or
        // "VINES" (the tips of twisting, weeping and cave vines) also counts.
        boolean climbable = name.equals("LADDER")
            || name.equals("SCAFFOLDING")
            || name.endsWith("VINE")
            || name.endsWith("VINES")
            || name.equals("CAVE_VINES_PLANT")
            || name.equals("TWISTING_VINES_PLANT")
            || name.equals("WEEPING_VINES_PLANT");
        return block.isPassable() && !block.isLiquid() && !climbable && !UNSAFE_BLOCKS.contains(type);
    }

    /**
     * A first location with a null world never matches.
     */
    private boolean sameBlock(Location first, Location second) {
        return first.getWorld() != null
            && first.getWorld().equals(second.getWorld())
            && first.getBlockX() == second.getBlockX()
            && first.getBlockY() == second.getBlockY()
            && first.getBlockZ() == second.getBlockZ();
    }

    /**
     * Returns null for an index without a key, a missing or blank value, or a record that
     * deserialize rejects.
     */
    private SpawnPoint loadPoint(Player player, int index) {
        NamespacedKey key = pointKeys.get(index);
        if (key == null) {
            return null;
        }
        String raw = player.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        if (raw == null || raw.isBlank()) {
            return null;
        }
        return SpawnPoint.deserialize(index, raw);
    }

    private void savePoint(Player player, int index, SpawnPoint point) {
        NamespacedKey key = pointKeys.get(index);
        if (key != null) {
            player.getPersistentDataContainer().set(key, PersistentDataType.STRING, point.serialize());
        }
    }

    /**
     * Counts the same way as getCount but returns nothing. Called after each save and delete so
     * the count key stays in step with the slots.
     */
    private void syncCount(Player player) {
        int count = 0;
        for (int index = 0; index < MAX_SPAWNPOINTS; index++) {
            if (loadPoint(player, index) != null) {
                count++;
            }
        }
        player.getPersistentDataContainer().set(keyCount, PersistentDataType.INTEGER, count);
    }

    /**
     * The display name uses slot number index + 1. The lore shows the ground block, so its Y is
     * one less than the stored destination Y (a stored 64.0 shows 63).
     */
    public ItemStack buildSpawnPointItem(SpawnPoint sp) {
        ChatColor color = NAME_COLORS[Math.floorMod(sp.index, NAME_COLORS.length)];
        ItemStack item = new ItemStack(sp.icon);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(color + "" + ChatColor.BOLD + "Spawnpoint " + (sp.index + 1));
        Location location = sp.location;
        meta.setLore(List.of(
            ChatColor.DARK_GRAY + "-------------------",
            ChatColor.GRAY + "World: " + ChatColor.WHITE
                + (location.getWorld() != null ? location.getWorld().getName() : "unknown"),
            ChatColor.GRAY + "Block: " + ChatColor.WHITE
                + String.format("%d, %d, %d", location.getBlockX(), location.getBlockY() - 1, location.getBlockZ()),
            "",
            ChatColor.YELLOW + "Click to manage"
        ));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Placeholder for an unused slot, numbered slotIndex + 1 like filled slots.
     */
    public ItemStack buildEmptySlotItem(int slotIndex) {
        ItemStack item = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GRAY + "" + ChatColor.BOLD
            + "Empty Spawnpoint " + (slotIndex + 1));
        meta.setLore(List.of(
            ChatColor.GRAY + "Click to save the solid block",
            ChatColor.GRAY + "you are currently standing on.",
            "",
            ChatColor.YELLOW + "Click to select"
        ));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Immutable snapshot of one slot. The constructor clones the location, so later changes to the
     * caller's Location do not reach the point.
     */
    public static final class SpawnPoint {

        public final int index;
        public final String name;
        public final Location location;
        public final Material icon;

        public SpawnPoint(int index, String name, Location location, Material icon) {
            this.index = index;
            this.name = name;
            this.location = location.clone();
            // A null or non-bed icon, including an unmatched material name from deserialize,
            // becomes WHITE_BED.
            this.icon = icon != null && icon.name().endsWith("_BED") ? icon : BED_COLORS[0];
        }

        /**
         * Format is world;x;y;z;yaw;pitch;name;icon with full double and float values. A point
         * whose world is null is written with the world name "world".
         */
        public String serialize() {
            Location location = this.location;
            String worldName = location.getWorld() != null
                ? location.getWorld().getName()
                : "world";
            return worldName + ";" + location.getX() + ";" + location.getY()
                + ";" + location.getZ() + ";" + location.getYaw()
                + ";" + location.getPitch() + ";" + name + ";" + icon.name();
        }

        public static SpawnPoint deserialize(int index, String raw) {
            // The limit of 8 keeps any further semicolons inside the last field instead of
            // producing more parts. Seven fields are the minimum accepted; an eighth carries the
            // icon.
            String[] parts = raw.split(";", 8);
            if (parts.length < 7) {
                return null;
            }
            try {
                // Can be null if no world by that name is loaded. The point still loads, and
                // teleport then reports the world as missing.
                World world = Bukkit.getWorld(parts[0]);
                double x = Double.parseDouble(parts[1]);
                double y = Double.parseDouble(parts[2]);
                double z = Double.parseDouble(parts[3]);
                float yaw = Float.parseFloat(parts[4]);
                float pitch = Float.parseFloat(parts[5]);
                // Rejects NaN and infinity, which parse without throwing.
                if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || !Float.isFinite(yaw) || !Float.isFinite(pitch)) {
                    return null;
                }
                String name = parts[6];
                // A record with only seven fields gets a bed chosen by its slot index, so slot 1
                // gets ORANGE_BED.
                Material icon = parts.length == 8 ? Material.matchMaterial(parts[7]) : BED_COLORS[Math.floorMod(index, BED_COLORS.length)];
                return new SpawnPoint(index, name, new Location(world, x, y, z, yaw, pitch), icon);
            } catch (NumberFormatException exception) {
                return null;
            }
        }
    }
}
