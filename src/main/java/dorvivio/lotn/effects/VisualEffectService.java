/*
 * Draws particles and plays sounds in response to combat, boss deaths and fishing, and offers
 * short bursts that other systems call for quests, discoveries and alchemy. Effects are gated by a
 * global effects switch together with a per-section switch read through enabled, and particle
 * counts come from config clamped into fixed ranges. A combat hit gets a weapon-style impact only
 * when legacy impacts are turned on, then gets a boss or elite layer. Boss bursts are rate-limited
 * per entity through a timestamp map that is cleared when the boss dies. Delayed effects are
 * scheduled a few ticks ahead and skipped if the world is no longer loaded.
 */
package dorvivio.lotn.effects;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.enchants.CustomEnchantType;
import dorvivio.lotn.events.FishCaughtEvent;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.inventory.ItemStack;

/** Configurable vanilla particle/sound effects for major character systems. */
public final class VisualEffectService implements Listener {
    private final LotN plugin;
    private final ConfigManager config;
    /**
     * Holds the time in ms of the last burst for each boss UUID, read by the bossImpact cooldown
     * and removed by onBossDeath.
     */
    private final Map<UUID, Long> lastBossBurst = new HashMap<>();

    public VisualEffectService(LotN plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
    }

    /**
     * True only when both effects.enabled and the section flag are true or absent; for example,
     * combat reads combat.enabled.
     */
    private boolean enabled(String path) {
        return config.effects().getBoolean("enabled", true) && config.effects().getBoolean(path + ".enabled", true);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCombat(EntityDamageByEntityEvent event) {
        // Skips hits with no final damage or a non-living victim; with MONITOR and
        // ignoreCancelled, only hits that went through show effects.
        if (!enabled("combat") || event.getFinalDamage() <= 0.0 || !(event.getEntity() instanceof LivingEntity target)) {
            return;
        }
        // This is either a player hitting in melee or the player who shot the projectile; anything
        // else, including an arrow shot by a mob, leaves it null.
        Player attacker = event.getDamager() instanceof Player player
                ? player
                : event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter
                ? shooter
                : null;
        // Clamped to 1..20, with a default of 7.
        int count = Math.max(1, Math.min(20, config.effects().getInt("combat.particles-per-hit", 7)));
        // Effects are placed at 55% of the target's height.
        Location point = target.getLocation().add(0, target.getHeight() * 0.55, 0);
        // Weapon and mob impacts stay off unless this flag is set, while the boss and elite layers
        // below play either way.
        if (config.effects().getBoolean("combat.legacy-weapon-impacts-enabled", false)) {
            if (attacker != null) {
                playerWeaponImpact(attacker, target, point, count, event.getDamager() instanceof Projectile);
            } else if (event.getDamager() instanceof LivingEntity) {
                mobImpact(target, point, count);
            }
        }
        // Bosses take precedence, so a boss never also gets the elite layer.
        if (isBoss(target)) {
            bossImpact(target, point, count);
        } else if (plugin.getMobScalingService().isElite(target)) {
            eliteImpact(point, count);
        }
    }

    /**
     * Branch order matters: a projectile hit uses the ranged look whatever is held, then sword,
     * axe, mace and spear-like items are tried in turn. With count 7, a sword gives 3 sweeps and 7
     * indicators, an axe 12 crits and 3 indicators, and a mace 1 explosion and 13 clouds.
     */
    private void playerWeaponImpact(Player attacker, LivingEntity target, Location point, int count, boolean projectile) {
        ItemStack weapon = attackWeapon(attacker, projectile);
        Material type = weapon.getType();
        // The display name with colour codes stripped and lowercased, so a renamed item whose name
        // contains spear gets the spear look; it is empty when there is no custom name.
        String cleanName = weapon.hasItemMeta() && weapon.getItemMeta().hasDisplayName()
                ? ChatColor.stripColor(weapon.getItemMeta().getDisplayName()).toLowerCase(Locale.ROOT)
                : "";
        if (projectile) {
            point.getWorld().spawnParticle(Particle.END_ROD, point, count, 0.22, 0.30, 0.22, 0.03);
            point.getWorld().spawnParticle(Particle.CRIT, point, count, 0.28, 0.30, 0.28, 0.18);
        } else if (type.name().endsWith("_SWORD")) {
            point.getWorld().spawnParticle(Particle.SWEEP_ATTACK, point, Math.max(1, count / 2), 0.30, 0.15, 0.30, 0.0);
            point.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, point, count, 0.24, 0.30, 0.24, 0.12);
        } else if (type.name().endsWith("_AXE")) {
            point.getWorld().spawnParticle(Particle.CRIT, point, count + 5, 0.42, 0.40, 0.42, 0.22);
            point.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, point, Math.max(2, count / 2), 0.30, 0.30, 0.30, 0.08);
        } else if (type == Material.MACE) {
            point.getWorld().spawnParticle(Particle.EXPLOSION, point, Math.max(1, count / 4), 0.35, 0.20, 0.35, 0.0);
            point.getWorld().spawnParticle(Particle.CLOUD, point, count + 6, 0.50, 0.18, 0.50, 0.10);
        } else if (type == Material.TRIDENT || type.name().endsWith("_SPEAR") || cleanName.contains("spear")) {
            point.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, point, count + 4, 0.20, 0.42, 0.20, 0.12);
            point.getWorld().spawnParticle(Particle.SWEEP_ATTACK, point, 1, 0.15, 0.10, 0.15, 0.0);
        } else {
            point.getWorld().spawnParticle(Particle.CRIT, point, count, 0.30, 0.34, 0.30, 0.14);
        }
        // Each applied custom enchant adds its own particle, at least 3 of each; enchants without
        // a mapping use ENCHANT.
        for (CustomEnchantType enchant : plugin.getCustomEnchantService().getAppliedEnchants(weapon)) {
            Particle particle = switch (enchant) {
                case FLAME -> Particle.FLAME;
                case FROSTBITE, FROZEN_EDGE -> Particle.SNOWFLAKE;
                case SHOCKWAVE -> Particle.ELECTRIC_SPARK;
                case POISONED -> Particle.WITCH;
                case LIFESTEAL -> Particle.DAMAGE_INDICATOR;
                default -> Particle.ENCHANT;
            };
            point.getWorld().spawnParticle(particle, point, Math.max(3, count / 2), 0.28, 0.36, 0.28, 0.05);
        }
        // Mace hits play the sound at a lower pitch.
        point.getWorld().playSound(point, Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.55F, type == Material.MACE ? 0.65F : 0.95F);
    }

    /**
     * For projectile hits, a main-hand bow, crossbow or trident wins. Otherwise an off-hand bow or
     * crossbow is used, falling back to the main hand.
     */
    private ItemStack attackWeapon(Player player, boolean projectile) {
        ItemStack main = player.getInventory().getItemInMainHand();
        if (projectile && main.getType() != Material.BOW && main.getType() != Material.CROSSBOW && main.getType() != Material.TRIDENT) {
            ItemStack off = player.getInventory().getItemInOffHand();
            return off.getType() == Material.BOW || off.getType() == Material.CROSSBOW ? off : main;
        }
        return main;
    }

    /**
     * Used when a mob strikes and legacy impacts are on.
     */
    private void mobImpact(LivingEntity target, Location point, int count) {
        point.getWorld().spawnParticle(Particle.SOUL, point, Math.max(2, count / 2), 0.30, 0.40, 0.30, 0.04);
        point.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, point, count, 0.30, 0.35, 0.30, 0.10);
    }

    private void eliteImpact(Location point, int count) {
        point.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, point, Math.max(3, count / 2), 0.35, 0.45, 0.35, 0.04);
    }

    private void bossImpact(LivingEntity boss, Location point, int count) {
        long now = System.currentTimeMillis();
        // The cooldown is at least 100 ms, default 300. A boss with no entry compares against 0,
        // so its first hit always bursts.
        long cooldown = Math.max(100, config.effects().getLong("combat.boss-burst-cooldown-ms", 300));
        if (now - lastBossBurst.getOrDefault(boss.getUniqueId(), 0L) < cooldown) {
            return;
        }
        lastBossBurst.put(boss.getUniqueId(), now);
        // The multiplier is clamped to 1..4, so count 7 with the default 3 gives 21 particles in
        // each wave.
        int multiplier = Math.max(1, Math.min(4, config.effects().getInt("combat.boss-particle-multiplier", 3)));
        point.getWorld().spawnParticle(Particle.DRAGON_BREATH, point, count * multiplier, 0.85, 0.70, 0.85, 0.06);
        point.getWorld().spawnParticle(Particle.FLASH, point, 1, 0, 0, 0, 0);
        point.getWorld().playSound(point, Sound.ENTITY_GENERIC_EXPLODE, 0.80F, 0.70F);
        // The task that fires 2 ticks later captures this copy, and it first checks that the world
        // is still loaded.
        Location delayed = point.clone();
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!delayed.isWorldLoaded()) {
                return;
            }
            delayed.getWorld().spawnParticle(Particle.END_ROD, delayed, count * multiplier, 1.0, 0.80, 1.0, 0.08);
        }, 2L);
    }

    /**
     * Acts only on the four boss types; removing the cooldown entry stops the map from keeping
     * dead bosses.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBossDeath(EntityDeathEvent event) {
        if (!enabled("combat") || !isBoss(event.getEntity())) {
            return;
        }
        lastBossBurst.remove(event.getEntity().getUniqueId());
        Location location = event.getEntity().getLocation().add(0, event.getEntity().getHeight() * 0.55, 0);
        // Clamped to 20..120, default 75, which gives 37 firework particles per wave.
        int count = Math.max(20, Math.min(120, config.effects().getInt("combat.boss-death-particles", 75)));
        // Three waves fire at 0, 4 and 8 ticks, and the pitch rises with the delay: 0.55, 0.75,
        // then 0.95.
        for (int delay : new int[]{0, 4, 8}) {
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!location.isWorldLoaded()) {
                    return;
                }
                location.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, location, count, 1.4, 1.0, 1.4, 0.12);
                location.getWorld().spawnParticle(Particle.FIREWORK, location, count / 2, 1.0, 0.9, 1.0, 0.08);
                location.getWorld().playSound(location, Sound.ENTITY_GENERIC_EXPLODE, 1.0F, 0.55F + delay / 20.0F);
            }, delay);
        }
    }

    /**
     * Only these four vanilla types count as bosses, both for hit bursts and for death effects.
     */
    private boolean isBoss(LivingEntity entity) {
        EntityType type = entity.getType();
        return type == EntityType.ENDER_DRAGON
                || type == EntityType.WITHER
                || type == EntityType.WARDEN
                || type == EntityType.ELDER_GUARDIAN;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFishing(PlayerFishEvent event) {
        // FISHING is the cast state, so the splash marks the thrown hook, not a catch.
        if (!enabled("fishing") || event.getState() != PlayerFishEvent.State.FISHING) {
            return;
        }
        int count = Math.max(1, Math.min(12, config.effects().getInt("fishing.cast-particles", 5)));
        Location hook = event.getHook().getLocation();
        hook.getWorld().spawnParticle(Particle.SPLASH, hook, count, 0.25, 0.05, 0.25, 0.05);
    }

    /**
     * Handles the plugin's own catch event; the count is clamped to 2..30, default 14, and a third
     * of that, 4, is used for enchant particles.
     */
    @EventHandler
    public void onFishCaught(FishCaughtEvent event) {
        if (!enabled("fishing")) {
            return;
        }
        int count = Math.max(2, Math.min(30, config.effects().getInt("fishing.catch-particles", 14)));
        Location location = event.getPlayer().getLocation().add(0, 1.0, 0);
        location.getWorld().spawnParticle(Particle.BUBBLE_POP, location, count, 0.55, 0.45, 0.55, 0.08);
        location.getWorld().spawnParticle(Particle.ENCHANT, location, Math.max(2, count / 3), 0.4, 0.5, 0.4, 0.1);
        location.getWorld().playSound(location, Sound.ENTITY_FISHING_BOBBER_RETRIEVE, 0.7F, 1.25F);
    }

    /**
     * Each public burst checks its own section flag before calling burst.
     */
    public void questAccepted(Player player) {
        if (enabled("quests")) {
            burst(player, Particle.HAPPY_VILLAGER, Sound.ITEM_BOOK_PAGE_TURN, count("quests.accept-particles", 12), 1.2F);
        }
    }

    public void questComplete(Player player) {
        if (enabled("quests")) {
            burst(player, Particle.TOTEM_OF_UNDYING, Sound.UI_TOAST_CHALLENGE_COMPLETE, count("quests.complete-particles", 35), 1.0F);
        }
    }

    public void discovery(Player player) {
        if (enabled("discoveries")) {
            burst(player, Particle.END_ROD, Sound.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, count("discoveries.particles", 14), 1.3F);
        }
    }

    public void alchemyLearned(Player player) {
        if (enabled("alchemy")) {
            burst(player, Particle.ENCHANT, Sound.BLOCK_ENCHANTMENT_TABLE_USE, count("alchemy.learn-particles", 18), 1.4F);
        }
    }

    public void alchemyBrewed(Player player) {
        if (enabled("alchemy")) {
            burst(player, Particle.WITCH, Sound.BLOCK_BREWING_STAND_BREW, count("alchemy.brew-particles", 24), 1.1F);
        }
    }

    public void potionConsumed(Player player, String effect) {
        if (!enabled("alchemy")) {
            return;
        }
        // effect must match these uppercase names exactly; any other value shows WITCH.
        Particle particle = switch (effect) {
            case "HEALTH", "CURE" -> Particle.HEART;
            case "STAMINA", "WEIGHTLESS" -> Particle.HAPPY_VILLAGER;
            case "FISHING" -> Particle.BUBBLE_POP;
            default -> Particle.WITCH;
        };
        burst(player, particle, Sound.ENTITY_GENERIC_DRINK, count("alchemy.potion-particles", 16), 1.15F);
    }

    /**
     * Clamps to 0..80, so a configured 0 turns off the particles while the sound in burst still
     * plays.
     */
    private int count(String path, int fallback) {
        return Math.max(0, Math.min(80, config.effects().getInt(path, fallback)));
    }

    /**
     * Spawns one block above the player's feet, at a fixed volume of 0.7 and the caller's pitch.
     */
    private void burst(Player player, Particle particle, Sound sound, int count, float pitch) {
        if (!config.effects().getBoolean("enabled", true)) {
            return;
        }
        Location location = player.getLocation().add(0, 1, 0);
        location.getWorld().spawnParticle(particle, location, count, 0.45, 0.65, 0.45, 0.08);
        location.getWorld().playSound(location, sound, 0.7F, pitch);
    }
}
