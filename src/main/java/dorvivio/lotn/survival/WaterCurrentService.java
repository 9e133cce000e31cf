/*
 * Pushes players standing in flowing water along the direction of the current, using a repeating
 * scheduler task. Every four ticks it checks each online player and skips disabled worlds, the
 * bypass permission, flying, riding a vehicle, and creative or spectator mode. For the rest it
 * adds a small velocity toward where the water flows and caps the horizontal speed. start must be
 * called to begin, and it stops any earlier task first so only one timer runs.
 */
package dorvivio.lotn.survival;

import dorvivio.lotn.LotN;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public final class WaterCurrentService implements Listener {

    /**
     * Added on each run along the unit flow direction, so the push is 0.04 of velocity every 4
     * ticks.
     */
    private static final double PLAYER_PUSH = 0.04;
    /**
     * Caps X and Z separately; Y velocity is never changed.
     */
    private static final double PLAYER_MAX_SPEED = 0.4;
    private static final BlockFace[] HORIZONTAL = {
        BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST
    };

    private final LotN plugin;
    /**
     * -1 means no task is scheduled.
     */
    private int taskId = -1;

    public WaterCurrentService(LotN plugin) {
        this.plugin = plugin;
    }

    public void start() {
        stop();
        // The first run comes after 4 ticks, then the task repeats every 4 ticks.
        taskId = new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    if (!plugin.getLotNConfigManager().isWorldEnabled(player.getWorld())
                        || player.hasPermission("lotn.bypass.survival")
                        || player.isFlying()
                        || player.isInsideVehicle()
                        || player.getGameMode() == GameMode.CREATIVE
                        || player.getGameMode() == GameMode.SPECTATOR) {
                        continue;
                    }
                    Block feet = player.getLocation().getBlock();
                    // Only the feet block counts, so a player whose feet are in source water
                    // (level 0) is not pushed.
                    if (!isFlowingWater(feet)) {
                        continue;
                    }
                    Vector flow = getFlowDirection(feet);
                    // The direction is zero when no neighbour has a higher level, for example at
                    // the far end of a flow.
                    if (flow.lengthSquared() == 0) {
                        continue;
                    }
                    Vector vel = player.getVelocity();
                    vel.add(flow.multiply(PLAYER_PUSH));
                    // Example: an X velocity of 0.38 plus 0.04 × 0.894 gives about 0.416, which is
                    // clamped to 0.4.
                    vel.setX(clamp(vel.getX(), PLAYER_MAX_SPEED));
                    vel.setZ(clamp(vel.getZ(), PLAYER_MAX_SPEED));
                    player.setVelocity(vel);
                }
            }
        }.runTaskTimer(plugin, 4L, 4L).getTaskId();
    }

    public void stop() {
        if (taskId != -1) {
            plugin.getServer().getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }

    /**
     * Source blocks have level 0, so only levels above 0 count as flowing.
     */
    private boolean isFlowingWater(Block block) {
        if (block.getType() != Material.WATER) return false;
        if (block.getBlockData() instanceof Levelled levelled) {
            return levelled.getLevel() > 0;
        }
        return false;
    }

    /**
     * Sums a pull toward each horizontal water neighbour whose level value is higher, weighted by
     * the difference: levels rise away from the source (0), so these are the blocks the water flows
     * into. Non-water neighbours return -1 and are skipped. Example: level 1 with east at 3 and
     * north at 2 gives (2,0,0) + (0,0,-1), which normalises to about (0.894, 0, -0.447).
     */
    private Vector getFlowDirection(Block block) {
        int currentLevel = getWaterLevel(block);
        Vector dir = new Vector(0, 0, 0);
        for (BlockFace face : HORIZONTAL) {
            Block neighbour = block.getRelative(face);
            int neighbourLevel = getWaterLevel(neighbour);
            if (neighbourLevel > currentLevel) {
                int diff = neighbourLevel - currentLevel;
                dir.add(new Vector(face.getModX(), 0, face.getModZ()).multiply(diff));
            }
        }
        if (dir.lengthSquared() > 0) dir.normalize();
        return dir;
    }

    /**
     * -1 is below every real level, so non-water neighbours never add a pull.
     */
    private int getWaterLevel(Block block) {
        if (block.getType() != Material.WATER) return -1;
        if (block.getBlockData() instanceof Levelled levelled) {
            return levelled.getLevel();
        }
        return -1;
    }

    private double clamp(double val, double absLimit) {
        return Math.max(-absLimit, Math.min(absLimit, val));
    }
}
