/*
 * Builds, on each call, a snapshot of which living mobs each online player should see holograms
 * for. A mob becomes a candidate for a player if the combat tracker lists it or the player looked
 * at it within the retention window. calculate ray-traces each player's gaze through findTarget
 * and stamps the hit into lastLook, then drops expired stamps. It filters candidates by validity,
 * the caller's predicate, world, range and the near-view policy. lastLook persists between calls
 * and is trimmed by the clear methods.
 */
package dorvivio.lotn.hologram;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;

final class HologramVisibilityManager {
    /**
     * Retention used when the config key is absent, so a look stays counted for two seconds after
     * the gaze leaves the mob.
     */
    private static final long DEFAULT_LOOK_RETAIN_MS = 2_000L;

    private final LotN plugin;
    private final ConfigManager config;
    private final CombatTracker combatTracker;
    /**
     * Player UUID to (mob UUID to epoch millis of the last look); inner maps are removed once
     * emptied, so a present inner map is never empty after calculate.
     */
    private final Map<UUID, Map<UUID, Long>> lastLook = new HashMap<>();

    HologramVisibilityManager(LotN plugin, ConfigManager config, CombatTracker combatTracker) {
        this.plugin = plugin;
        this.config = config;
        this.combatTracker = combatTracker;
    }

    VisibilitySnapshot calculate(Predicate<LivingEntity> eligible) {
        long now = System.currentTimeMillis();
        // Negative values clamp to 0; with 0 a mob looked at this call still counts, since
        // retained(now, now, 0) holds, but drops on the next call once the clock has moved.
        long lookRetain = Math.max(0L, config.mobs().getLong("hologram.visibility.look-retain-ms", DEFAULT_LOOK_RETAIN_MS));
        // Compared squared below, e.g. the default 32 gives a limit of 1024 on distanceSquared.
        double maxRange = Math.max(1.0D, config.mobs().getDouble("hologram.visibility-range", 32.0D));
        Map<UUID, LivingEntity> mobs = new HashMap<>();
        Map<UUID, Set<UUID>> viewersByMob = new HashMap<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // With no character manager every online player is processed.
            if (plugin.getCharacterManager() != null && !plugin.getCharacterManager().hasCharacter(player)) {
                // Players without a character see no holograms.
                continue;
            }
            UUID playerId = player.getUniqueId();
            LivingEntity lookedAt = findTarget(player, eligible);
            if (lookedAt != null) {
                // The stamp is refreshed on every call the gaze stays on the mob, so retention
                // counts from the last call it was seen.
                lastLook.computeIfAbsent(playerId, ignored -> new HashMap<>()).put(lookedAt.getUniqueId(), now);
            }
            // Copied so adding looked-at mobs never writes into the tracker's own set.
            Set<UUID> candidates = new HashSet<>(combatTracker.getCombatTargets(playerId));
            Map<UUID, Long> looked = lastLook.get(playerId);
            if (looked != null) {
                Iterator<Map.Entry<UUID, Long>> iterator = looked.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<UUID, Long> entry = iterator.next();
                    // Example: retain 2000, stamp 10000, now 12500 gives 2500 > 2000, so the entry
                    // is removed.
                    if (!VisibilityTimeoutPolicy.retained(now, entry.getValue(), lookRetain)) {
                        iterator.remove();
                        continue;
                    }
                    candidates.add(entry.getKey());
                }
                if (looked.isEmpty()) {
                    lastLook.remove(playerId);
                }
            }

            for (UUID mobId : candidates) {
                Entity raw = Bukkit.getEntity(mobId);
                // Candidates are UUIDs and may point at mobs that despawned, died or stopped
                // passing the predicate; these are skipped for this player only.
                if (!(raw instanceof LivingEntity mob) || !mob.isValid() || mob.isDead() || !eligible.test(mob)) {
                    continue;
                }
                if (!player.getWorld().equals(mob.getWorld())
                        || player.getLocation().distanceSquared(mob.getLocation()) > maxRange * maxRange) {
                    continue;
                }
                double minimumDistance = config.mobs().getDouble("hologram.visibility.minimum-view-distance", 0.75D);
                boolean hideInside = config.mobs().getBoolean("hologram.visibility.hide-when-camera-inside", true);
                Location eye = player.getEyeLocation();
                // True when the player's eye point lies inside the mob's bounding box.
                boolean cameraInside = mob.getBoundingBox().contains(eye.getX(), eye.getY(), eye.getZ());
                if (HologramNearViewPolicy.shouldHide(player.getLocation().distanceSquared(mob.getLocation()),
                        minimumDistance, cameraInside, hideInside)) {
                    // Skip mobs that are too close to the viewer or contain the camera.
                    continue;
                }
                mobs.put(mobId, mob);
                // A mob seen by several players appears once in mobs and collects every viewer's
                // UUID here.
                viewersByMob.computeIfAbsent(mobId, ignored -> new HashSet<>()).add(playerId);
            }
        }
        return new VisibilitySnapshot(mobs, viewersByMob);
    }

    /**
     * Returns the first eligible living entity on the view ray, or null when look tracking is
     * disabled, nothing is hit or a block is hit first.
     */
    LivingEntity findTarget(Player player, Predicate<LivingEntity> eligible) {
        if (!config.mobs().getBoolean("hologram.visibility.look-enabled", true)) {
            return null;
        }
        double range = Math.max(1.0D, config.mobs().getDouble("hologram.visibility.look-range", 8.0D));
        double raySize = Math.max(0.0D, config.mobs().getDouble("hologram.visibility.ray-size", 0.15D));
        Location eye = player.getEyeLocation();
        RayTraceResult result = player.getWorld().rayTrace(eye, eye.getDirection(), range,
                FluidCollisionMode.NEVER, true, raySize,
                entity -> entity instanceof LivingEntity living && entity != player && eligible.test(living));
        // A block hit yields a result with no entity, which also maps to null.
        return result == null || !(result.getHitEntity() instanceof LivingEntity living) ? null : living;
    }

    /**
     * Drops a player's look history, e.g. on quit.
     */
    void clearPlayer(UUID playerId) {
        lastLook.remove(playerId);
    }

    /**
     * Removes one mob from every player's history but leaves empty inner maps until the next
     * calculate prunes them.
     */
    void clearMob(UUID mobId) {
        for (Map<UUID, Long> looked : lastLook.values()) {
            looked.remove(mobId);
        }
    }

    void clear() {
        lastLook.clear();
    }

    /**
     * mobs holds each visible mob once; viewersByMob maps the same keys to the players who should
     * see it.
     */
    record VisibilitySnapshot(Map<UUID, LivingEntity> mobs, Map<UUID, Set<UUID>> viewersByMob) {
    }
}
