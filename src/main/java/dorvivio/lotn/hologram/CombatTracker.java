package dorvivio.lotn.hologram;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Combat tracker: records when a player deals damage to an entity or takes damage from it.
 */
public final class CombatTracker implements Listener {

    private static final long DEFAULT_COMBAT_DURATION_MS = 8000L;

    private final LotN plugin;
    private final ConfigManager config;

    /** UUID of player -> map of entity UUIDs they have been in combat with to the last combat timestamp */
    private final Map<UUID, Map<UUID, Long>> playerCombat = new HashMap<>();

    public CombatTracker(LotN plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
    }

    /**
     * Prune expired combat timestamps. Affected players are removed entirely when no active
     * combat timestamps remain, so empty map entries do not accumulate.
     */
    public void tick() {
        long now = System.currentTimeMillis();
        long duration = duration();
        Iterator<Map.Entry<UUID, Map<UUID, Long>>> playerIterator = playerCombat.entrySet().iterator();
        while (playerIterator.hasNext()) {
            Map.Entry<UUID, Map<UUID, Long>> playerEntry = playerIterator.next();
            Map<UUID, Long> targets = playerEntry.getValue();
            // Every entry in one pass is judged against the same now and duration, so a sweep
            // cannot split on a clock tick.
            targets.entrySet().removeIf(entry -> !VisibilityTimeoutPolicy.retained(
                    now, entry.getValue(), duration));
            if (targets.isEmpty()) {
                // Removing through the iterator avoids a ConcurrentModificationException and drops
                // players left with no targets.
                playerIterator.remove();
            }
        }
    }

    /** Check if a player is currently in combat with an entity. */
    public boolean isInCombat(UUID playerUuid, UUID entityUuid) {
        Map<UUID, Long> targets = playerCombat.get(playerUuid);
        if (targets == null) return false;
        Long lastCombat = targets.get(entityUuid);
        if (lastCombat == null) return false;
        long duration = duration();
        return VisibilityTimeoutPolicy.retained(System.currentTimeMillis(), lastCombat, duration);
    }

    /** Return all entity UUIDs the given player is currently in combat with. */
    public Set<UUID> getCombatTargets(UUID playerUuid) {
        Map<UUID, Long> targets = playerCombat.get(playerUuid);
        if (targets == null) return Set.of();
        // Expired entries are only filtered out here. Removing them is left to tick(), and callers
        // get a fresh mutable set.
        Set<UUID> active = new HashSet<>();
        long now = System.currentTimeMillis();
        long duration = duration();
        for (var e : targets.entrySet()) {
            if (VisibilityTimeoutPolicy.retained(now, e.getValue(), duration)) active.add(e.getKey());
        }
        return active;
    }

    /** Mark that a player is in combat with an entity. */
    public void recordCombat(Player player, LivingEntity target) {
        // The flag is read on every hit, so a config reload applies at once. Turning it off stops
        // new records, but existing ones still age out.
        if (!config.mobs().getBoolean("hologram.visibility.combat-enabled", true)) return;
        playerCombat.computeIfAbsent(player.getUniqueId(), k -> new HashMap<>())
                .put(target.getUniqueId(), System.currentTimeMillis());
    }

    /** Clear combat between a player and a specific entity. */
    public void clearCombat(UUID playerUuid, UUID entityUuid) {
        Map<UUID, Long> targets = playerCombat.get(playerUuid);
        if (targets != null) targets.remove(entityUuid);
    }

    /** Clear all combat state involving a specific entity (e.g. after it dies). */
    public void clearAllCombat(UUID entityUuid) {
        for (Map<UUID, Long> targets : playerCombat.values()) {
            targets.remove(entityUuid);
        }
    }

    /**
     * MONITOR with ignoreCancelled means only damage that survived every other handler is
     * recorded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        LivingEntity attacker = resolveLivingDamager(event);

        // Player -> Mob: record player's combat with the target
        if (attacker instanceof Player player) {
            // Excludes self-damage, such as a player hit by their own arrow.
            if (event.getEntity() instanceof LivingEntity target && target != player) {
                recordCombat(player, target);
            }
        }

        // Mob -> Player: record player as taking damage from the mob
        if (event.getEntity() instanceof Player player) {
            if (attacker != null && attacker != player) {
                recordCombat(player, attacker);
            }
        }
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        // Only the dead entity's entries go; a player map left empty here stays until the next
        // tick.
        clearAllCombat(event.getEntity().getUniqueId());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        playerCombat.remove(event.getPlayer().getUniqueId());
    }

    private LivingEntity resolveLivingDamager(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof LivingEntity living) return living;
        if (event.getDamager() instanceof Projectile projectile) {
            // Shooters that are not living, such as block sources, yield null and record nothing.
            ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof LivingEntity living) return living;
        }
        return null;
    }

    private long duration() {
        // The newer key wins; if it is absent, the older key is used, then 8000 ms. Negative
        // values clamp to 0, so -500 becomes 0.
        return Math.max(0L, config.mobs().getLong(
                "hologram.visibility.combat-retain-ms",
                config.mobs().getLong("hologram.combat-duration-ms", DEFAULT_COMBAT_DURATION_MS)));
    }
}
