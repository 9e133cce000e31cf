/*
 * Runs timed burning and freezing effects on living entities and draws combat particles for nearby
 * players. Burning and freezing are kept in two maps keyed by entity UUID, each entry holding a
 * wall-clock expiry. A repeating task started by start() refreshes or ends these states and spawns
 * their particles on their own configured frames. Freezing also writes markers into the mob's
 * persistent data so a freeze the maps no longer hold can be undone when the mob is loaded again.
 * Three damage handlers run in priority order: LOWEST cancels attacks by frozen attackers, LOW
 * rolls a random dodge against player hits, and MONITOR draws hit particles for hits that went
 * through.
 */
package dorvivio.lotn.combat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Renders mob combat particle effects and tracks burning and frozen states.
 */
public final class CombatParticleManager implements Listener {
    /**
     * Shared dust palettes for every spawn call; the float passed to DustOptions is the particle
     * size.
     */
    private static final Particle.DustOptions DODGE_WHITE = new Particle.DustOptions(Color.fromRGB(235, 235, 235), .7f);
    private static final Particle.DustOptions DODGE_GRAY = new Particle.DustOptions(Color.fromRGB(145, 150, 155), .7f);
    private static final Particle.DustOptions HIT_RED = new Particle.DustOptions(Color.fromRGB(195, 35, 35), .75f);
    private static final Particle.DustOptions BURN_ORANGE = new Particle.DustOptions(Color.fromRGB(255, 135, 25), .7f);
    private static final Particle.DustOptions BURN_YELLOW = new Particle.DustOptions(Color.fromRGB(255, 220, 65), .65f);
    private static final Particle.DustOptions FREEZE_BLUE = new Particle.DustOptions(Color.fromRGB(55, 145, 255), .7f);
    private static final Particle.DustOptions FREEZE_CYAN = new Particle.DustOptions(Color.fromRGB(75, 235, 240), .65f);
    private final LotN plugin;
    private final ConfigManager config;
    /**
     * Entries leave this map when tick finds them expired, invalid or no longer on fire, or on
     * death, unload or stop.
     */
    private final Map<UUID, TimedState> burning = new HashMap<>();
    /**
     * Holding a key here is what makes isFrozen true; entries should leave through restoreFrozen
     * so the mob gets its awareness back.
     */
    private final Map<UUID, FrozenState> freezing = new HashMap<>();
    /**
     * The marker and the stored awareness byte let recoverStaleFreeze thaw a marked mob that has
     * no entry in freezing.
     */
    private final NamespacedKey frozenMarkerKey;
    private final NamespacedKey frozenAwareKey;
    /**
     * Null whenever the ticker is not running.
     */
    private BukkitTask task;
    /**
     * Sum of task intervals since start, tested modulo each effect's interval. Example: burning
     * every 6 and freezing every 4 gives a task period of 4, so elapsed runs 4, 8, 12 and burning
     * particles appear only at 12, 24 and so on.
     */
    private long elapsedTicks;
    public CombatParticleManager(LotN plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
        this.frozenMarkerKey = new NamespacedKey(plugin, "combat_frozen");
        this.frozenAwareKey = new NamespacedKey(plugin, "combat_frozen_was_aware");
    }
    /**
     * Starts the periodic visual effect ticker.
     */

    public void start() {
        // Calling stop first keeps a reload from leaving two timers running, and it restores any
        // mob that is frozen.
        stop();
        // The timer period is the smaller of the two effect intervals, floored at 1. It is read
        // only here, so a changed interval changes the period only after start runs again.
        int interval = Math.max(1, Math.min(this.config.combat().getInt("combat-effects.particles.burning.interval-ticks", 8), this.config.combat().getInt("combat-effects.particles.freezing.interval-ticks", 8)));
        // The first run comes one interval after scheduling, and the period is fixed in the
        // lambda.
        this.task = Bukkit.getScheduler().runTaskTimer(this.plugin, () -> this.tick(interval), interval, interval);
        // Thaws mobs that still carry a freeze marker but have no entry in freezing.
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                this.recoverStaleFreeze(entity);
            }
        }
    }
    /**
     * Stops the particle task and cleans up any active particle effects.
     */

    public void stop() {
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }
        // Iterates over a copy because restoreFrozen removes keys from freezing, which would break
        // iteration over the live key set.
        for (UUID uuid : List.copyOf(this.freezing.keySet())) {
            this.restoreFrozen(uuid);
        }
        // A frozen mob that Bukkit.getEntity cannot find keeps its markers and is thawed later by
        // recoverStaleFreeze.
        this.burning.clear();
        this.freezing.clear();
        this.elapsedTicks = 0L;
    }
    /**
     * Reloads the effect loop with the latest configured values.
     */

    public void reload() {
        // Restarting ends every active effect, because stop drops burning state and thaws frozen
        // mobs.
        this.start();
    }
    /**
     * Ignites a living entity and schedules particles.
     *
     * @param entity entity to apply the effect to.
     * @param durationTicks burn duration in ticks.
     */

    public void applyBurning(LivingEntity entity, int durationTicks) {
        // Skips invalid or dead entities, armor stands, and durations of zero or less.
        if (!this.validStateTarget(entity) || durationTicks <= 0) {
            return;
        }
        // Ticks become milliseconds at 50 ms each, so 40 ticks expire 2000 ms from now; the expiry
        // is wall-clock time, not a tick count.
        long expiresAt = System.currentTimeMillis() + durationTicks * 50L;
        // Reapplying only pushes the expiry later and never shortens a running burn.
        this.burning.compute(entity.getUniqueId(), (uuid, state) -> state == null ? new TimedState(expiresAt) : state.extend(expiresAt));
        // Fire ticks are raised and never lowered.
        entity.setFireTicks(Math.max(entity.getFireTicks(), durationTicks));
    }
    /**
     * Freezes a mob in place and prevents it from attacking.
     *
     * @param entity mob to freeze.
     * @param durationTicks freeze duration in ticks.
     */

    public void applyFreezing(LivingEntity entity, int durationTicks) {
        // Only mobs that are not players can be frozen.
        if (!(entity instanceof Mob mob) || durationTicks <= 0 || entity instanceof Player) {
            return;
        }
        long expiresAt = System.currentTimeMillis() + durationTicks * 50L;
        this.freezing.compute(entity.getUniqueId(), (uuid, state) -> {
            if (state == null) {
                // The first freeze records the mob's awareness and a cloned position, so tick can
                // pin the mob there and later give its awareness back.
                FrozenState created = new FrozenState(expiresAt, mob.isAware(), mob.getLocation().clone());
                // The persistent flags mirror the in-memory state so the freeze can still be
                // undone when the mob is loaded again without a map entry.
                mob.getPersistentDataContainer().set(this.frozenMarkerKey, PersistentDataType.BYTE, (byte) 1);
                mob.getPersistentDataContainer().set(this.frozenAwareKey, PersistentDataType.BYTE, (byte) (created.wasAware ? 1 : 0));
                mob.setAware(false);
                mob.setTarget(null);
                mob.setVelocity(new Vector());
                return created;
            }
            // A repeat freeze only extends the expiry and keeps the first awareness and anchor, so
            // the forced unaware state is never saved as the original.
            state.expiresAt = Math.max(state.expiresAt, expiresAt);
            return state;
        });
    }
    /**
     * Checks if a mob is currently frozen.
     *
     * @param entity mob to check.
     * @return true if frozen.
     */

    public boolean isFrozen(Entity entity) {
        // Returns false for null; a mob stays frozen until tick sees its expiry and removes the
        // entry.
        return entity != null && this.freezing.containsKey(entity.getUniqueId());
    }
    /**
     * Runs after onFrozenAttack, and ignoreCancelled means a hit already cancelled there never
     * rolls a dodge.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onMobDodge(EntityDamageByEntityEvent event) {
        Player player;
        // Dodges need particles enabled, a mob target other than an armor stand that is not
        // frozen, a player attacker (directly or through a projectile), and an enabled world.
        if (!this.particlesEnabled() || !(event.getEntity() instanceof Mob mob) || mob instanceof ArmorStand || this.isFrozen(mob) || (player = this.resolvePlayerAttacker(event.getDamager())) == null || player == mob || !this.config.isWorldEnabled(mob.getWorld())) {
            return;
        }
        if (!this.config.combat().getBoolean("combat-effects.mob-dodge.enabled", true)) {
            return;
        }
        // Chance is base plus (tier - 1) times the per-tier value, and tiers below 2 add nothing.
        // Example: tier 5 gives 0.02 + 4 × 0.008 = 0.052.
        double chance = this.config.combat().getDouble("combat-effects.mob-dodge.base-chance", 0.02);
        if (this.plugin.getMobScalingService() != null) {
            chance += Math.max(0, this.plugin.getMobScalingService().getMobTier(mob) - 1) * this.config.combat().getDouble("combat-effects.mob-dodge.chance-per-tier", 0.008);
        }
        // The chance is floored at 0 and capped at the maximum. nextDouble is in [0, 1), so a roll
        // of 0.04 dodges at 0.052 and a chance of 0 never dodges.
        if (ThreadLocalRandom.current().nextDouble() >= Math.min(this.config.combat().getDouble("combat-effects.mob-dodge.maximum-chance", 0.12), Math.max(0.0, chance))) {
            return;
        }
        // The whole hit is cancelled, so MONITOR handlers with ignoreCancelled draw no hit effect.
        event.setCancelled(true);
        this.spawnDodge(mob);
    }
    /**
     * LOWEST runs first, so frozen attackers are stopped before the dodge roll and other handlers.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onFrozenAttack(EntityDamageByEntityEvent event) {
        if (this.isFrozen(event.getDamager())) {
            event.setCancelled(true);
        }
        // A projectile whose shooter is frozen is cancelled as well; this check is independent of
        // the melee check.
        if (event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter && this.isFrozen(shooter)) {
            event.setCancelled(true);
        }
    }
    /**
     * Plays a short impact effect after combat damage is finalized.
     *
     * @param event Bukkit entity-damage event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSuccessfulHit(EntityDamageByEntityEvent event) {
        // Only hits that deal positive final damage to a mob that is not an armor stand get
        // particles.
        if (!this.particlesEnabled() || event.getFinalDamage() <= 0.0 || !(event.getEntity() instanceof Mob mob) || mob instanceof ArmorStand) {
            return;
        }
        int amount = this.amount("combat-effects.particles.hit.amount", 4);
        Location point = this.body(mob);
        this.spawnNearby(point, Particle.DUST, amount, .22, .32, .22, 0.0, HIT_RED);
        // Damage indicators are limited to between 0 and 2.
        int indicators = Math.min(2, Math.max(0, this.config.combat().getInt("combat-effects.particles.hit.damage-indicator-amount", 1)));
        if (indicators > 0) {
            this.spawnNearby(point, Particle.DAMAGE_INDICATOR, indicators, .16, .20, .16, .02, null);
        }
    }
    @EventHandler
    public void onDeath(EntityDeathEvent event) {
        // Drops burning state and thaws the entity through remove.
        this.remove(event.getEntity().getUniqueId());
    }
    @EventHandler
    public void onUnload(EntitiesUnloadEvent event) {
        // restoreFrozen clears markers only when Bukkit.getEntity still finds the mob; otherwise
        // the markers stay and onLoad handles them.
        for (Entity entity : event.getEntities()) {
            this.remove(entity.getUniqueId());
        }
    }
    @EventHandler
    public void onLoad(EntitiesLoadEvent event) {
        // Loaded mobs with a freeze marker but no map entry get their awareness back.
        for (Entity entity : event.getEntities()) {
            this.recoverStaleFreeze(entity);
        }
    }
    private void tick(int taskInterval) {
        this.elapsedTicks += taskInterval;
        // One timestamp per run, so every entry is judged against the same moment.
        long now = System.currentTimeMillis();
        // An explicit iterator allows removing entries during the loop.
        Iterator<Map.Entry<UUID, TimedState>> iterator = this.burning.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, TimedState> entry = iterator.next();
            Entity raw = Bukkit.getEntity(entry.getKey());
            // The entry is dropped when the entity is gone or not living, dead, invalid or an
            // armor stand, past its expiry, or no longer on fire.
            if (!(raw instanceof LivingEntity living) || !this.validStateTarget(living) || entry.getValue().expiresAt <= now || living.getFireTicks() <= 0) {
                iterator.remove();
                continue;
            }
            // Keeps fire going past the next run. With an interval of 4 the entity always has at
            // least 6 fire ticks.
            living.setFireTicks(Math.max(living.getFireTicks(), taskInterval + 2));
            int interval = Math.max(1, this.config.combat().getInt("combat-effects.particles.burning.interval-ticks", 8));
            if (this.elapsedTicks % interval != 0L) continue;
            this.spawnBurning(living);
        }
        Iterator<Map.Entry<UUID, FrozenState>> frozenIterator = this.freezing.entrySet().iterator();
        while (frozenIterator.hasNext()) {
            Map.Entry<UUID, FrozenState> entry = frozenIterator.next();
            Entity raw = Bukkit.getEntity(entry.getKey());
            // The entry ends when the mob is missing, invalid or dead, or past its expiry.
            if (!(raw instanceof Mob mob) || !this.validStateTarget(mob) || entry.getValue().expiresAt <= now) {
                // Awareness and markers are restored only when a Mob is still found; an
                // unreachable mob keeps its markers for recoverStaleFreeze.
                if (raw instanceof Mob expired) {
                    this.restoreFrozen(expired, entry.getValue());
                }
                frozenIterator.remove();
                continue;
            }
            // Reapplied on every run so the mob stays inert even if its AI, target or motion
            // changed in between.
            mob.setAware(false);
            mob.setTarget(null);
            mob.setVelocity(new Vector());
            // Teleports back when the mob is more than 0.05 blocks from its anchor (0.05² =
            // 0.0025). The world check comes first because Location.distanceSquared throws for
            // different worlds.
            if (entry.getValue().anchor.getWorld() == mob.getWorld() && entry.getValue().anchor.distanceSquared(mob.getLocation()) > 0.0025) {
                mob.teleport(entry.getValue().anchor);
            }
            int interval = Math.max(1, this.config.combat().getInt("combat-effects.particles.freezing.interval-ticks", 8));
            if (this.elapsedTicks % interval != 0L) {
                continue;
            }
            this.spawnFreezing(mob);
        }
    }
    /**
     * Splits the amount among three particle types. With 5 there are 2 clouds, 1 ash and 3 dust;
     * with 0 each type still spawns 1.
     */
    private void spawnDodge(LivingEntity entity) {
        int amount = this.amount("combat-effects.particles.dodge.amount", 5);
        Location location = this.body(entity);
        int cloud = Math.max(1, amount / 2);
        this.spawnNearby(location, Particle.CLOUD, cloud, .28, .36, .28, .015, null);
        this.spawnNearby(location, Particle.ASH, Math.max(1, amount / 3), .25, .34, .25, .005, null);
        // One colour is picked at random for the whole dodge.
        this.spawnNearby(location, Particle.DUST, Math.max(1, amount - cloud), .25, .35, .25, 0.0, ThreadLocalRandom.current().nextBoolean() ? DODGE_WHITE : DODGE_GRAY);
    }
    private void spawnBurning(LivingEntity entity) {
        // The flag is checked here because tick keeps updating burning state while particles are
        // off.
        if (!this.particlesEnabled()) {
            return;
        }
        int amount = this.amount("combat-effects.particles.burning.amount", 3);
        Location point = this.body(entity);
        // Each colour gets amount / 2 with a floor of 1, so 3 gives one of each and 0 still gives
        // one of each.
        this.spawnNearby(point, Particle.DUST, Math.max(1, amount / 2), .22, .38, .22, 0.0, BURN_ORANGE);
        this.spawnNearby(point, Particle.DUST, Math.max(1, amount / 2), .22, .38, .22, 0.0, BURN_YELLOW);
        if (ThreadLocalRandom.current().nextDouble() < this.config.combat().getDouble("combat-effects.particles.burning.small-flame-chance", 0.35)) {
            this.spawnNearby(point, Particle.SMALL_FLAME, 1, .18, .32, .18, .005, null);
        }
    }
    private void spawnFreezing(LivingEntity entity) {
        if (!this.particlesEnabled()) {
            return;
        }
        int amount = this.amount("combat-effects.particles.freezing.amount", 3);
        Location point = this.body(entity);
        this.spawnNearby(point, Particle.DUST, Math.max(1, amount / 2), .22, .38, .22, 0.0, FREEZE_BLUE);
        this.spawnNearby(point, Particle.DUST, Math.max(1, amount / 2), .22, .38, .22, 0.0, FREEZE_CYAN);
        if (ThreadLocalRandom.current().nextDouble() < this.config.combat().getDouble("combat-effects.particles.freezing.snowflake-chance", 0.45)) {
            this.spawnNearby(point, Particle.SNOWFLAKE, 1, .20, .35, .20, .01, null);
        }
    }
    /**
     * Particles are sent to each player in range instead of the whole world, so distant players
     * receive nothing.
     */
    private <T> void spawnNearby(Location location, Particle particle, int amount, double x, double y, double z, double extra, T data) {
        if (amount <= 0 || location.getWorld() == null) {
            return;
        }
        // Distance is at least 1 block and compared squared, so the default of 32 becomes 1024.
        double distance = Math.max(1.0, this.config.combat().getDouble("combat-effects.particles.viewing-distance", 32.0));
        double distanceSquared = distance * distance;
        for (Player player : location.getWorld().getPlayers()) {
            if (player.getLocation().distanceSquared(location) > distanceSquared) continue;
            // Particles such as CLOUD take no data, so null selects the spawnParticle overload
            // without data.
            if (data == null) {
                player.spawnParticle(particle, location, amount, x, y, z, extra);
                continue;
            }
            player.spawnParticle(particle, location, amount, x, y, z, extra, data);
        }
    }
    private void remove(UUID uuid) {
        this.burning.remove(uuid);
        this.restoreFrozen(uuid);
    }
    private void restoreFrozen(UUID uuid) {
        // The map entry is removed first; awareness is restored only when there was state and the
        // mob can still be found.
        FrozenState state = this.freezing.remove(uuid);
        Entity raw = Bukkit.getEntity(uuid);
        if (state != null && raw instanceof Mob mob) {
            this.restoreFrozen(mob, state);
        }
    }
    private void restoreFrozen(Mob mob, FrozenState state) {
        // Awareness is set only on a live mob, but the markers are removed in every case.
        if (mob.isValid() && !mob.isDead()) {
            mob.setAware(state.wasAware);
        }
        mob.getPersistentDataContainer().remove(this.frozenMarkerKey);
        mob.getPersistentDataContainer().remove(this.frozenAwareKey);
    }
    private void recoverStaleFreeze(Entity entity) {
        // Marked mobs that are still tracked are skipped because their freeze is still running.
        if (!(entity instanceof Mob mob) || !mob.getPersistentDataContainer().has(this.frozenMarkerKey, PersistentDataType.BYTE) || this.freezing.containsKey(entity.getUniqueId())) {
            return;
        }
        Byte aware = mob.getPersistentDataContainer().get(this.frozenAwareKey, PersistentDataType.BYTE);
        // Awareness becomes true unless the stored byte is exactly 0, so a missing byte counts as
        // aware.
        mob.setAware(!(aware != null && aware == 0));
        mob.getPersistentDataContainer().remove(this.frozenMarkerKey);
        mob.getPersistentDataContainer().remove(this.frozenAwareKey);
    }
    /**
     * Returns the player who hit directly or fired the projectile; other shooters such as mobs or
     * dispensers give null.
     */
    private Player resolvePlayerAttacker(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        if (damager instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof Player player) {
                return player;
            }
        }
        return null;
    }
    private boolean particlesEnabled() {
        return this.config.combat().getBoolean("combat-effects.particles.enabled", true);
    }
    /**
     * Defines which entities may hold burning or freezing state.
     */
    private boolean validStateTarget(LivingEntity entity) {
        return entity.isValid() && !entity.isDead() && !(entity instanceof ArmorStand);
    }
    /**
     * Limits particle counts to 0–16, so a configured 40 becomes 16.
     */
    private int amount(String key, int fallback) {
        return Math.max(0, Math.min(16, this.config.combat().getInt(key, fallback)));
    }
    /**
     * Aims at 55% of the entity's height, but at least 0.35 above its feet: height 2.0 gives 1.1
     * and height 0.5 gives 0.35.
     */
    private Location body(LivingEntity entity) {
        return entity.getLocation().add(0.0, Math.max(0.35, entity.getHeight() * 0.55), 0.0);
    }
    /**
     * Holds a wall-clock expiry in milliseconds; extend keeps whichever expiry is later and
     * returns the same object.
     */
    private static class TimedState {
        protected long expiresAt;
        private TimedState(long expiresAt) {
            this.expiresAt = expiresAt;
        }
        private TimedState extend(long requested) {
            this.expiresAt = Math.max(this.expiresAt, requested);
            return this;
        }
    }
    /**
     * Adds the awareness recorded before freezing and the location the mob is pinned to.
     */
    private static final class FrozenState extends TimedState {
        private final boolean wasAware;
        private final Location anchor;
        private FrozenState(long expiresAt, boolean wasAware, Location anchor) {
            super(expiresAt);
            this.wasAware = wasAware;
            this.anchor = anchor;
        }
    }
}
