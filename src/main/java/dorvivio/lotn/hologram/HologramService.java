/*
 * Keeps one floating text display per eligible mob, showing its name, level and health bar, and
 * shows it only to the players a visibility calculation picks. A repeating tick started by start()
 * drives the main path: it asks the visibility manager for mobs and their viewers, gets or builds
 * each hologram, attaches it as a passenger, updates placement and text, syncs per-player show and
 * hide, and removes holograms whose mob has no viewer entry. Event handlers batch health changes
 * to the next tick and tear holograms down on death, transform, split, unload and teleport.
 * Displays carry a marker and owner tag in persistent data, and the mob remembers its display id,
 * so leftovers can be recovered or deleted.
 */
package dorvivio.lotn.hologram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.SlimeSplitEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class HologramService implements Listener {
    private final LotN plugin;
    private final ConfigManager config;
    private final CombatTracker combatTracker;
    private final HologramVisibilityManager visibility;
    private final HologramRegistry<ManagedHologram> holograms = new HologramRegistry<>();
    /**
     * Maps each owner mob's UUID to the players currently shown its display; updateViewers keeps
     * it in step, and removePhysical drops an owner's entry.
     */
    private final Map<UUID, Set<UUID>> visibleTo = new HashMap<>();
    /**
     * Mob ids whose text must be rebuilt in the next health flush; queueHealthRefresh only adds
     * mobs that already have a registered hologram.
     */
    private final HologramRefreshQueue pendingHealthRefresh = new HologramRefreshQueue();

    /**
     * markerKey flags an entity as one of these displays, ownerKey stores the owner mob's UUID as
     * a string on the display, and displayIdKey stores the display's UUID on the mob.
     */
    private final NamespacedKey markerKey;
    private final NamespacedKey ownerKey;
    private final NamespacedKey displayIdKey;

    /**
     * Gates the tick, most event handlers and eligible(); while it is false, no mob counts as
     * eligible.
     */
    private boolean running;
    /**
     * True while a flush task is queued, so a burst of health events schedules at most one flush
     * at a time.
     */
    private boolean healthFlushScheduled;
    private BukkitTask visibilityTask;
    /** Visibility polls run so far; a teleport rebuild checks that none ran before it. */
    private long visibilityPolls;

    /**
     * The visibility manager is built here and shares this service's config and combat tracker;
     * all three keys are namespaced by the plugin.
     */
    public HologramService(LotN plugin, ConfigManager config, CombatTracker combatTracker) {
        this.plugin = plugin;
        this.config = config;
        this.combatTracker = combatTracker;
        this.visibility = new HologramVisibilityManager(plugin, config, combatTracker);
        this.markerKey = new NamespacedKey(plugin, "lotn_hologram");
        this.ownerKey = new NamespacedKey(plugin, "hologram_owner");
        this.displayIdKey = new NamespacedKey(plugin, "hologram_display_id");
    }

    /**
     * Leftover marked displays are swept before the enabled check, so a disabled feature still
     * leaves none behind. The poll interval is floored at one tick, so a configured 0 or -5
     * becomes 1, and the first poll runs one tick after start.
     */
    public void start() {
        if (running) return;
        removeAllMarkerDisplays();
        if (!config.mobs().getBoolean("hologram.enabled", true)) return;
        running = true;
        long interval = Math.max(1L, config.mobs().getLong("hologram.visibility.poll-interval-ticks", 1L));
        visibilityTask = Bukkit.getScheduler().runTaskTimer(plugin, this::visibilityTick, 1L, interval);
    }

    /**
     * stop() clears everything before start() rereads the config, so style and enabled changes
     * take effect on rebuilt displays.
     */
    public void reload() {
        stop();
        start();
    }

    public void stop() {
        // Setting this first makes eligible() return false, so a teleport rebuild already queued
        // on the scheduler returns without recreating anything.
        running = false;
        if (visibilityTask != null) {
            visibilityTask.cancel();
            visibilityTask = null;
        }
        for (ManagedHologram hologram : holograms.snapshot().values()) {
            hologram.remove();
        }
        holograms.clear();
        visibleTo.clear();
        visibility.clear();
        pendingHealthRefresh.clear();
        healthFlushScheduled = false;
        // A final world sweep catches marked displays that were never in the registry.
        removeAllMarkerDisplays();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        // Only spawns that went through are seen here; the hologram itself is built later by the
        // visibility tick, once a viewer needs it.
        if (!running || !eligible(event.getEntity())) return;
        plugin.getMobScalingService().ensureHologramIdentity(event.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityTeleport(EntityTeleportEvent event) {
        if (!running || !(event.getEntity() instanceof LivingEntity living)) return;
        ManagedHologram hologram = holograms.get(living.getUniqueId());
        if (hologram == null) return;
        UUID owner = living.getUniqueId();
        // Copied before removePhysical, which drops the owner's entry from visibleTo.
        Set<UUID> viewers = new HashSet<>(visibleTo.getOrDefault(owner, Set.of()));
        // Passing false keeps the visibility manager's per-mob state, so only the physical display
        // and the viewer set are thrown away.
        removePhysical(owner, false);
        long pollsBefore = visibilityPolls;
        // Rebuild the hologram on the next tick for the players who could see it before.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // If nobody saw it before the teleport, nothing is rebuilt here and the visibility
            // tick recreates it when it is next needed. A poll that ran first has already decided
            // the current viewers, so the old set is not applied over it.
            if (!living.isValid() || living.isDead() || !eligible(living) || viewers.isEmpty() || visibilityPolls != pollsBefore) return;
            // May be null when the new display cannot be attached, in which case nothing is shown.
            ManagedHologram restored = getOrCreateHologram(living);
            if (restored == null) return;
            restored.refreshPlacement(living, true);
            updateText(restored, living, true);
            // visibleTo has no entry for this owner after the removal, so every remembered viewer
            // is treated as new and gets show().
            updateViewers(owner, restored, viewers);
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Only the queue step checks whether a hologram exists; the health read happens on the
        // next tick, after the damage has been applied.
        if (event.getEntity() instanceof LivingEntity living && HologramMobPolicy.supports(living)) {
            queueHealthRefresh(living.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHeal(EntityRegainHealthEvent event) {
        if (event.getEntity() instanceof LivingEntity living && HologramMobPolicy.supports(living)) {
            queueHealthRefresh(living.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(EntityDeathEvent event) {
        // Runs for any entity; removing an id with no hologram only clears the remembered id and
        // the per-mob maps.
        remove(event.getEntity().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTransform(EntityTransformEvent event) {
        if (!(event.getEntity() instanceof LivingEntity original) || !(event.getTransformedEntity() instanceof LivingEntity transformed)) {
            return;
        }
        // The level is copied before the original's hologram is removed.
        plugin.getMobScalingService().inheritMobLevel(original, transformed);
        remove(original.getUniqueId());
        // Identity for the new entity is set one tick later, and only if it is still alive and
        // valid.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (transformed.isValid() && !transformed.isDead()) {
                plugin.getMobScalingService().ensureHologramIdentity(transformed);
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSlimeSplit(SlimeSplitEvent event) {
        // The splitting slime loses its hologram; the visibility tick rebuilds one if it is still
        // eligible and watched.
        remove(event.getEntity().getUniqueId());
    }

    @EventHandler
    public void onEntitiesUnload(EntitiesUnloadEvent event) {
        // A set, so a mob and its own display unloading in the same batch cause one removal.
        Set<UUID> owners = new HashSet<>();
        for (Entity entity : event.getEntities()) {
            if (isOurDisplay(entity)) {
                // Displays with a missing or malformed owner tag give null here and are skipped.
                UUID owner = readOwner(entity);
                if (owner != null) owners.add(owner);
                continue;
            }
            if (entity instanceof LivingEntity) {
                owners.add(entity.getUniqueId());
            }
        }
        for (UUID owner : owners) {
            remove(owner);
        }
    }

    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            // Leftover displays are discarded; live ones are recreated by the visibility tick.
            if (isOurDisplay(entity)) {
                entity.remove();
                continue;
            }
            if (entity instanceof LivingEntity living && eligible(living)) {
                // A remembered display id from before the unload is dropped, so recovery searches
                // afresh instead of trusting it.
                living.getPersistentDataContainer().remove(displayIdKey);
                plugin.getMobScalingService().ensureHologramIdentity(living);
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        // No hide packets are sent; the player is only dropped from the manager's state and from
        // every viewer set.
        visibility.clearPlayer(playerId);
        for (Set<UUID> viewers : visibleTo.values()) {
            viewers.remove(playerId);
        }
    }

    public void onEntityDeath(LivingEntity entity) {
        remove(entity.getUniqueId());
    }

    public boolean hasHologram(UUID entityId) {
        return holograms.contains(entityId);
    }

    public int registeredHologramCount() {
        return holograms.size();
    }

    public int centralizedTaskCount() {
        // Reports 1 while the single repeating task is live and 0 otherwise.
        return visibilityTask != null && !visibilityTask.isCancelled() ? 1 : 0;
    }

    private void visibilityTick() {
        if (!running) return;
        // Counted first, so a teleport rebuild queued earlier sees that a poll ran and leaves the
        // viewers this poll picks in place.
        visibilityPolls++;
        // The combat tracker advances before calculate(), so the visibility decision uses this
        // tick's combat state.
        combatTracker.tick();
        HologramVisibilityManager.VisibilitySnapshot snapshot = visibility.calculate(this::eligible);
        for (Map.Entry<UUID, LivingEntity> entry : snapshot.mobs().entrySet()) {
            LivingEntity mob = entry.getValue();
            plugin.getMobScalingService().ensureHologramIdentity(mob);
            // Custom enemies always lose the native nameplate; other mobs lose it unless
            // hologram.suppress-native-nameplate is set to false.
            if (plugin.getMobScalingService().isCustomEnemy(mob) || config.mobs().getBoolean("hologram.suppress-native-nameplate", true)) {
                mob.setCustomNameVisible(false);
            }

            ManagedHologram hologram = getOrCreateHologram(mob);
            if (hologram == null) continue;

            // Reattached every poll, so a display that was dismounted rides its mob again.
            hologram.attach(mob);
            hologram.refreshPlacement(mob, false);
            updateText(hologram, mob, false);
            // A mob with no viewer entry gets an empty set, which hides its display from everyone.
            updateViewers(entry.getKey(), hologram, snapshot.viewersByMob().getOrDefault(entry.getKey(), Set.of()));
        }

        // Iterates a copy, because remove() changes the registry while the loop runs.
        for (UUID owner : new HashSet<>(holograms.snapshot().keySet())) {
            if (snapshot.viewersByMob().containsKey(owner)) continue;
            ManagedHologram hologram = holograms.get(owner);
            // Viewers get explicit hides before the display is despawned.
            if (hologram != null) updateViewers(owner, hologram, Set.of());
            remove(owner);
        }
    }

    private boolean eligible(LivingEntity entity) {
        // Checks run in order: running, feature enabled, supported mob type and enabled world,
        // then the per-category flag, which defaults to true for all four categories.
        if (!running || !config.mobs().getBoolean("hologram.enabled", true) || !HologramMobPolicy.supports(entity)) return false;
        if (!config.isWorldEnabled(entity.getWorld())) return false;
        return switch (HologramMobPolicy.category(entity)) {
            case HOSTILE -> config.mobs().getBoolean("hologram.show-on-hostile-mobs", true);
            case PASSIVE -> config.mobs().getBoolean("hologram.show-on-passive-mobs", true);
            case NEUTRAL -> config.mobs().getBoolean("hologram.show-on-neutral-mobs", true);
            case BOSS -> config.mobs().getBoolean("hologram.show-on-bosses", true);
        };
    }

    private ManagedHologram getOrCreateHologram(LivingEntity mob) {
        ManagedHologram existing = holograms.get(mob.getUniqueId());
        // A hologram whose display entity is no longer valid is removed first, so getOrCreate
        // builds a fresh one.
        if (existing != null && !existing.valid()) {
            remove(mob.getUniqueId());
        }
        return holograms.getOrCreate(mob.getUniqueId(), () -> {
            TextDisplay display = recoverExistingDisplay(mob);
            // Recovered displays are reused before a new one is spawned; either path can yield
            // null when attaching fails.
            return display == null ? createHologram(mob) : prepareRecovered(mob, display);
        });
    }

    /**
     * Gathers candidates from three places in order: the mob's passengers, the display id
     * remembered on the mob, and entities within 4 blocks of its bounding box. Candidates from the
     * last two are checked by UUID so none is added twice. Entities that carry this mob's owner
     * tag but are not text displays are deleted along the way.
     */
    private TextDisplay recoverExistingDisplay(LivingEntity mob) {
        List<TextDisplay> candidates = new ArrayList<>();
        for (Entity passenger : mob.getPassengers()) {
            if (passenger instanceof TextDisplay text && isOwnedBy(text, mob.getUniqueId())) {
                candidates.add(text);
            } else if (isOwnedBy(passenger, mob.getUniqueId())) {
                passenger.remove();
            }
        }

        String remembered = mob.getPersistentDataContainer().get(displayIdKey, PersistentDataType.STRING);
        if (remembered != null) {
            try {
                Entity entity = Bukkit.getEntity(UUID.fromString(remembered));
                if (entity instanceof TextDisplay text && isOwnedBy(text, mob.getUniqueId())
                        && candidates.stream().noneMatch(found -> found.getUniqueId().equals(text.getUniqueId()))) {
                    candidates.add(text);
                }
            } catch (IllegalArgumentException ignored) {
                // A remembered id that is not a valid UUID is cleared so it is not parsed again.
                mob.getPersistentDataContainer().remove(displayIdKey);
            }
        }

        for (Entity nearby : mob.getWorld().getNearbyEntities(mob.getBoundingBox().expand(4.0))) {
            if (nearby instanceof TextDisplay text && isOwnedBy(text, mob.getUniqueId())
                    && candidates.stream().noneMatch(found -> found.getUniqueId().equals(text.getUniqueId()))) {
                candidates.add(text);
            } else if (isOwnedBy(nearby, mob.getUniqueId())) {
                nearby.remove();
            }
        }

        // Keep the first match and remove any duplicates.
        TextDisplay kept = candidates.isEmpty() ? null : candidates.get(0);
        // Passengers are collected first, so a display already riding the mob wins over one found
        // only nearby.
        for (int index = 1; index < candidates.size(); index++) {
            candidates.get(index).remove();
        }
        return kept;
    }

    private ManagedHologram prepareRecovered(LivingEntity mob, TextDisplay display) {
        // The recovered display is restyled with the current config; it already carries its owner
        // tag, so it is not marked again.
        configureDisplay(display);
        rememberDisplay(mob, display);
        ManagedHologram hologram = new ManagedHologram(display);
        if (!hologram.attach(mob)) {
            display.remove();
            return null;
        }
        hologram.refreshPlacement(mob, true);
        updateText(hologram, mob, true);
        return hologram;
    }

    private ManagedHologram createHologram(LivingEntity mob) {
        // Spawned at the mob's location, then tagged and remembered before attaching.
        TextDisplay display = (TextDisplay) mob.getWorld().spawnEntity(mob.getLocation(), EntityType.TEXT_DISPLAY);
        configureDisplay(display);
        mark(display, mob.getUniqueId());
        rememberDisplay(mob, display);

        ManagedHologram hologram = new ManagedHologram(display);
        // If attaching fails, both the display and the remembered id are undone, leaving no trace.
        if (!hologram.attach(mob)) {
            display.remove();
            mob.getPersistentDataContainer().remove(displayIdKey);
            return null;
        }
        hologram.refreshPlacement(mob, true);
        updateText(hologram, mob, true);
        return hologram;
    }

    private void configureDisplay(TextDisplay display) {
        // Not persistent, so the display is not saved with the chunk; hidden by default, so only
        // players given showEntity see it.
        display.setPersistent(false);
        display.setVisibleByDefault(false);
        display.setBillboard(configuredBillboard());
        display.setRotation(0.0f, 0.0f);
        display.setGravity(false);
        display.setInvulnerable(true);
        display.setSilent(true);
        display.setSeeThrough(config.mobs().getBoolean("hologram.style.see-through", false));
        display.setShadowed(config.mobs().getBoolean("hologram.style.shadowed", true));
        display.setDefaultBackground(false);
        // Each channel is clamped to 0..255, so a configured alpha of 300 becomes 255; with the
        // defaults the alpha is 0.
        display.setBackgroundColor(Color.fromARGB(
                clamp(config.mobs().getInt("hologram.style.background.alpha", 0), 0, 255),
                clamp(config.mobs().getInt("hologram.style.background.red", 15), 0, 255),
                clamp(config.mobs().getInt("hologram.style.background.green", 15), 0, 255),
                clamp(config.mobs().getInt("hologram.style.background.blue", 18), 0, 255)));
        display.setAlignment(TextDisplay.TextAlignment.CENTER);
        // Clamped to 40..320, so a configured 10 becomes 40.
        display.setLineWidth(clamp(config.mobs().getInt("hologram.style.line-width", 160), 40, 320));
        display.setDisplayWidth((float) clamp(config.mobs().getDouble("hologram.style.display-width", 2.5d), 0.25d, 8.0d));
        display.setDisplayHeight((float) clamp(config.mobs().getDouble("hologram.style.display-height", 1.0d), 0.25d, 4.0d));
        display.setViewRange((float) clamp(config.mobs().getDouble("hologram.style.view-range", 1.0d), 0.1d, 4.0d));
        display.setShadowRadius((float) clamp(config.mobs().getDouble("hologram.style.shadow-radius", 0.0d), 0.0d, 4.0d));
        display.setShadowStrength((float) clamp(config.mobs().getDouble("hologram.style.shadow-strength", 0.0d), 0.0d, 1.0d));
        // Zero interpolation and teleport durations make every change jump instead of animating.
        display.setInterpolationDelay(0);
        display.setInterpolationDuration(0);
        display.setTeleportDuration(0);
    }

    private void queueHealthRefresh(UUID entityId) {
        // Mobs without a hologram are not queued, so health changes on unwatched mobs cost
        // nothing.
        if (!holograms.contains(entityId)) return;
        pendingHealthRefresh.offer(entityId);
        if (healthFlushScheduled) return;
        healthFlushScheduled = true;
        // Batch all health changes of this tick into a single flush on the next tick.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Reset before draining, so a change queued after this point schedules a new flush.
            healthFlushScheduled = false;
            for (UUID pending : pendingHealthRefresh.drain()) {
                Entity raw = Bukkit.getEntity(pending);
                ManagedHologram hologram = holograms.get(pending);
                // A mob that is gone, dead or unloaded, or whose hologram was removed meanwhile,
                // has its state cleared instead of being redrawn.
                if (!(raw instanceof LivingEntity living) || !living.isValid() || living.isDead() || hologram == null) {
                    remove(pending);
                    continue;
                }
                // Forced, so the new health text is written even if the cache looks equal.
                updateText(hologram, living, true);
            }
        });
    }

    private void updateText(ManagedHologram hologram, LivingEntity mob, boolean force) {
        // Health is floored at 0; the maximum falls back to 20 when the mob has no max-health
        // attribute and is kept at 0.01 or above.
        double health = Math.max(0.0d, mob.getHealth());
        AttributeInstance maximumAttribute = mob.getAttribute(Attribute.MAX_HEALTH);
        double maximum = maximumAttribute == null ? 20.0d : Math.max(0.01d, maximumAttribute.getValue());
        String name = plugin.getMobScalingService().getMobName(mob);
        int level = plugin.getMobScalingService().getMobLevel(mob);
        String nameLine = config.mobs().getString("hologram.format.name-line", "&c{name} &8• &7Lv. &f{level}")
                .replace("{name}", name)
                .replace("{mob_name}", name)
                .replace("{level}", String.valueOf(level));
        // Custom enemies always show the level; other mobs switch to the name-only format when
        // hologram.show-level is false.
        if (!plugin.getMobScalingService().isCustomEnemy(mob) && !config.mobs().getBoolean("hologram.show-level", true)) {
            nameLine = config.mobs().getString("hologram.format.name-only-line", "&c{name}")
                    .replace("{name}", name)
                    .replace("{mob_name}", name);
        }
        String healthLine = "";
        if (config.mobs().getBoolean("hologram.show-health", true)) {
            int segments = config.mobs().getInt("hologram.health-bar.segments", 10);
            healthLine = HologramHealthBar.render(
                    health,
                    maximum,
                    segments,
                    config.mobs().getString("hologram.health-bar.left", ""),
                    config.mobs().getString("hologram.health-bar.filled", "&a&m "),
                    config.mobs().getString("hologram.health-bar.missing", "&c&m "),
                    config.mobs().getString("hologram.health-bar.right", ""));
        }
        // With the default format, a level 5 mob named Zombie gets a first line built from
        // "&cZombie &8• &7Lv. &f5" with its codes turned into colors; a blank health line leaves
        // the text a single line.
        String next = color(nameLine) + (healthLine.isBlank() ? "" : "\n" + color(healthLine));
        // Unforced calls skip setText when the text is unchanged, so a steady mob sends no updates
        // each poll.
        if (!force && next.equals(hologram.cachedText)) return;
        hologram.cachedText = next;
        hologram.display.setText(next);
    }

    /**
     * Applies only the difference between the current viewer set and the desired one: players
     * dropped from the set get hide(), and players added get show() exactly once. Players who are
     * offline are moved in or out of the set without any packet.
     */
    private void updateViewers(UUID owner, ManagedHologram hologram, Set<UUID> desired) {
        Set<UUID> current = visibleTo.computeIfAbsent(owner, ignored -> new HashSet<>());
        for (UUID playerId : new HashSet<>(current)) {
            if (desired.contains(playerId)) continue;
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                hologram.hide(player);
            }
            current.remove(playerId);
        }
        for (UUID playerId : desired) {
            if (!current.add(playerId)) continue;
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                hologram.show(player);
            }
        }
    }

    private void remove(UUID owner) {
        removePhysical(owner, true);
    }

    /**
     * Drops the registry entry, despawns the display, clears the remembered id on the owner if it
     * is loaded, and drops the owner's viewer set and pending refresh. Pass false to keep the
     * visibility manager's per-mob state, as a teleport rebuild does.
     */
    private void removePhysical(UUID owner, boolean clearVisibilityState) {
        ManagedHologram hologram = holograms.remove(owner);
        if (hologram != null) hologram.remove();
        Entity rawOwner = Bukkit.getEntity(owner);
        if (rawOwner instanceof LivingEntity living) {
            living.getPersistentDataContainer().remove(displayIdKey);
        }
        visibleTo.remove(owner);
        if (clearVisibilityState) visibility.clearMob(owner);
        pendingHealthRefresh.remove(owner);
    }

    private void mark(Entity display, UUID owner) {
        // The byte value does not matter; isOurDisplay only checks that the key is present.
        display.getPersistentDataContainer().set(markerKey, PersistentDataType.BYTE, (byte) 1);
        display.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING, owner.toString());
    }

    private void rememberDisplay(LivingEntity mob, Entity display) {
        mob.getPersistentDataContainer().set(displayIdKey, PersistentDataType.STRING, display.getUniqueId().toString());
    }

    private boolean isOurDisplay(Entity entity) {
        return entity.getPersistentDataContainer().has(markerKey, PersistentDataType.BYTE);
    }

    private boolean isOwnedBy(Entity entity, UUID owner) {
        // An entity counts only when it has the marker and its owner tag equals this owner.
        return isOurDisplay(entity) && owner.equals(readOwner(entity));
    }

    private UUID readOwner(Entity entity) {
        // Returns null for a missing or malformed owner string instead of throwing.
        String raw = entity.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        try {
            return raw == null ? null : UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Covers the entities of every loaded world; living entities also lose any remembered display
     * id, so no stale id outlives the sweep.
     */
    private void removeAllMarkerDisplays() {
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (isOurDisplay(entity)) {
                    entity.remove();
                } else if (entity instanceof LivingEntity living) {
                    living.getPersistentDataContainer().remove(displayIdKey);
                }
            }
        }
    }

    private String color(String input) {
        // Turns & codes into section-sign color codes; null becomes an empty string.
        return ChatColor.translateAlternateColorCodes('&', input == null ? "" : input);
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private Display.Billboard configuredBillboard() {
        String configured = config.mobs().getString("hologram.style.billboard", "VERTICAL");
        try {
            // The value is trimmed and upper-cased, so " center " becomes CENTER; an unknown name
            // falls back to VERTICAL.
            return Display.Billboard.valueOf(configured == null ? "VERTICAL" : configured.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return Display.Billboard.VERTICAL;
        }
    }

    /**
     * Wraps one display with cached text and geometry so unchanged values are not sent again. The
     * caches start at -1 and NaN, and NaN never compares as close, so the first unforced
     * refreshPlacement always applies.
     */
    private final class ManagedHologram {
        private final TextDisplay display;
        private String cachedText = "";
        private double cachedWidth = -1.0d;
        private double cachedHeight = -1.0d;
        private double cachedDepth = -1.0d;
        private double cachedTranslationY = Double.NaN;

        private ManagedHologram(TextDisplay display) {
            this.display = display;
        }

        boolean valid() {
            return display.isValid();
        }

        boolean attach(LivingEntity mob) {
            // Other displays owned by this mob that ride it are removed first, so at most one of
            // its holograms rides it.
            for (Entity passenger : new ArrayList<>(mob.getPassengers())) {
                if (passenger.getUniqueId().equals(display.getUniqueId())) continue;
                if (isOwnedBy(passenger, mob.getUniqueId())) passenger.remove();
            }
            if (display.getVehicle() == mob) return true;
            if (display.isInsideVehicle()) display.leaveVehicle();
            // Fails if the display is dead, in another world, or the mob refuses the passenger;
            // callers then delete the display.
            return display.isValid() && display.getWorld().equals(mob.getWorld()) && mob.addPassenger(display);
        }

        /**
         * Places the text above the top of the mob's bounding box plus the vertical offset, as a
         * translation from where the riding display sits. For example, with maxY 65.95, an offset
         * of 0.35 and the display at y 64.0, targetY is 66.3 and the translation is 2.3. Unforced
         * calls skip the update when size and translation each moved less than 0.001.
         */
        void refreshPlacement(LivingEntity mob, boolean force) {
            BoundingBox box = mob.getBoundingBox();
            double width = box.getWidthX();
            double height = box.getHeight();
            double depth = box.getWidthZ();
            double offset = config.mobs().getDouble("hologram.style.vertical-offset", 0.35d);
            double targetY = box.getMaxY() + offset;
            // The display rides the mob, so the height is applied as a translation relative to it.
            double translationY = targetY - display.getLocation().getY();
            if (!force
                    && Math.abs(width - cachedWidth) < 0.001d
                    && Math.abs(height - cachedHeight) < 0.001d
                    && Math.abs(depth - cachedDepth) < 0.001d
                    && Math.abs(translationY - cachedTranslationY) < 0.001d) {
                return;
            }

            cachedWidth = width;
            cachedHeight = height;
            cachedDepth = depth;
            cachedTranslationY = translationY;
            // Scale is clamped to 0.2..3.0, so a configured 5 becomes 3.
            float scale = (float) Math.max(0.20d, Math.min(3.0d, config.mobs().getDouble("hologram.style.scale", 0.8d)));
            display.setTransformation(new Transformation(
                    new Vector3f(0.0f, (float) translationY, 0.0f),
                    new Quaternionf(),
                    new Vector3f(scale, scale, scale),
                    new Quaternionf()));
        }

        void show(Player player) {
            // Visibility is tied to this plugin, which fits the display being hidden by default.
            player.showEntity(plugin, display);
        }

        void hide(Player player) {
            player.hideEntity(plugin, display);
        }

        void remove() {
            // The display is dismounted before it is removed.
            if (display.isInsideVehicle()) display.leaveVehicle();
            display.remove();
        }
    }
}
