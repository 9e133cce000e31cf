/*
 * Applies chance-based combat effects to living entities: critical hits, bleeding over time,
 * poison, burning, frost, shock with chain damage, and random damage variation, all tuned from the
 * combat config. Methods that return a double give the adjusted damage for the caller to use,
 * while the others act on the target directly. Bleeds are tracked per entity in activeEffects with
 * a wall-clock expiry, so a target carries only one bleed at a time, and a repeating scheduler
 * task deals the bleed damage. While the bleed task or damageSecondary calls damage(), the
 * target's UUID is held in processingBleed or processingSecondaryDamage, so other code can tell
 * through the isProcessing methods where that damage came from.
 */
package dorvivio.lotn.combat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.ProfileManager;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public final class CombatEffectService {
    private enum EffectType {
        BLEED, POISON, BURN, FROST, SHOCK
    }

    private final LotN plugin;
    private final ProfileManager profiles;
    private final ConfigManager config;
    /**
     * Maps an entity UUID to each effect's expiry time in epoch milliseconds. Only BLEED is
     * written here. The maps and sets are not synchronized; the scheduler task started by
     * runTaskTimer runs on the server thread.
     */
    private final Map<UUID, Map<EffectType, Long>> activeEffects = new HashMap<>();
    /**
     * Holds a UUID only while a bleed tick's damage() call for that entity is in progress.
     */
    private final Set<UUID> processingBleed = new HashSet<>();
    private final Set<UUID> processingSecondaryDamage = new HashSet<>();
    private final Random random = new Random();
    
    public boolean isProcessingBleed(UUID entityId) {
        return processingBleed.contains(entityId);
    }

    public boolean isProcessingSecondaryDamage(UUID entityId) {
        return processingSecondaryDamage.contains(entityId);
    }

    public void damageSecondary(LivingEntity target, double damage, Player attacker) {
        // Zero or negative damage, and invalid or dead targets, are skipped without setting the
        // flag.
        if (damage <= 0 || !target.isValid() || target.isDead()) return;
        
        // The try/finally clears the flag even if damage() throws, so the UUID is never left
        // marked.
        processingSecondaryDamage.add(target.getUniqueId());
        try {
            target.damage(damage, attacker);
        } finally {
            processingSecondaryDamage.remove(target.getUniqueId());
        }
    }
    
    /**
     * Decides whether a bystander may take chain or splash damage: never the attacker, armor
     * stands, invulnerable, invalid or dead entities. Players qualify only with PvP allowed in the
     * config and enabled in both worlds. Mobs qualify if they are Monsters or if friendly mobs are
     * allowed.
     */
    public boolean isValidSecondaryTarget(Player attacker, LivingEntity target) {
        if (target == attacker || target instanceof org.bukkit.entity.ArmorStand) return false;
        if (target.isInvulnerable() || !target.isValid() || target.isDead()) return false;
        
        // Player-vs-Player checks
        if (target instanceof Player targetPlayer) {
            boolean allowPvp = config.combat().getBoolean("combat-effects.secondary-damage.allow-pvp", false);
            if (!allowPvp) return false;
            
            // Check if both players are in worlds with PvP enabled
            return attacker.getWorld().getPVP() && targetPlayer.getWorld().getPVP();
        }
        
        // Never hit the attacker's own pets
        if (target instanceof org.bukkit.entity.Tameable tameable) {
            // Only the attacker's own tamed pets are excluded. Untamed animals and other players'
            // pets fall through to the same Monster/friendly-mob rule as any other mob.
            if (tameable.isTamed() && tameable.getOwnerUniqueId() != null) {
                if (tameable.getOwnerUniqueId().equals(attacker.getUniqueId())) {
                    return false; // Own pets
                }
            }
            return target instanceof org.bukkit.entity.Monster || config.combat().getBoolean("combat-effects.secondary-damage.allow-friendly-mobs", false);
        }
        
        // By default, only allow non-friendly mobs (Monsters)
        return target instanceof org.bukkit.entity.Monster || config.combat().getBoolean("combat-effects.secondary-damage.allow-friendly-mobs", false);
    }

    public CombatEffectService(LotN plugin, ProfileManager profiles, ConfigManager config) {
        this.plugin = plugin;
        this.profiles = profiles;
        this.config = config;
    }

    public double applyCriticalHit(Player attacker, LivingEntity target, double baseDamage) {
        profiles.get(attacker);
        // Example: a 0.05 base chance plus four heavy pieces at -0.02 gives -0.03. nextDouble() is
        // never below that, so a fully heavy-armored attacker cannot crit with the defaults.
        double critChance = config.combat().getDouble("critical.base-chance", 0.05);
        double critMultiplier = config.combat().getDouble("critical.base-multiplier", 1.5);
        
        // Add armor modifiers
        critChance += armorCriticalChance(attacker);
        
        // Cap crit chance
        double maxChance = config.combat().getDouble("critical.max-chance", 0.75);
        // Only an upper cap is applied; a chance at or below zero simply never succeeds.
        critChance = Math.min(maxChance, critChance);
        
        if (random.nextDouble() < critChance) {
            // Example: 10 base damage × 1.5 returns 15.0, and the attacker sees "15.0 damage".
            double critDamage = baseDamage * critMultiplier;
            
            // Attack sound
            attacker.getWorld().playSound(target.getLocation(), 
                random.nextBoolean() ? Sound.ENTITY_PLAYER_ATTACK_CRIT : Sound.ENTITY_PLAYER_ATTACK_SWEEP,
                1.0F, 1.2F);
            
            // Critical hit particles
            target.getWorld().spawnParticle(Particle.CRIT, 
                target.getLocation().add(0, 1, 0), 
                30, 0.5, 0.5, 0.5, 0.3);
            
            // Notify target if player
            if (target instanceof Player targetPlayer) {
                targetPlayer.sendMessage(ChatColor.RED + "CRITICAL HIT!");
            }
            
            // Notify attacker
            attacker.sendMessage(ChatColor.GOLD + "Critical Hit! " + ChatColor.YELLOW + 
                String.format("%.1f", critDamage) + " damage");
            
            return critDamage;
        }
        
        return baseDamage;
    }

    /**
     * Adds the configured penalty once for each occupied armor slot holding heavy armor, so four
     * heavy pieces at the default give -0.08.
     */
    private double armorCriticalChance(Player attacker) {
        double chance = 0.0;
        PlayerInventory inv = attacker.getInventory();
        
        // Check armor for crit penalties (heavy armor = lower crit)
        if (inv.getHelmet() != null && isHeavyArmor(inv.getHelmet().getType()))
            chance += config.combat().getDouble("critical.heavy-armor-penalty", -0.02);
        if (inv.getChestplate() != null && isHeavyArmor(inv.getChestplate().getType()))
            chance += config.combat().getDouble("critical.heavy-armor-penalty", -0.02);
        if (inv.getLeggings() != null && isHeavyArmor(inv.getLeggings().getType()))
            chance += config.combat().getDouble("critical.heavy-armor-penalty", -0.02);
        if (inv.getBoots() != null && isHeavyArmor(inv.getBoots().getType()))
            chance += config.combat().getDouble("critical.heavy-armor-penalty", -0.02);
        
        return chance;
    }

    /**
     * The existing-bleed check comes before the roll, so a target already bleeding costs no random
     * draw. A roll exactly equal to the chance still applies the bleed. The damage argument is not
     * used by this overload.
     */
    public void applyBleed(Player attacker, LivingEntity target, double damage) {
        if (hasEffect(target.getUniqueId(), EffectType.BLEED)) return;
        
        double bleedChance = config.combat().getDouble("bleed.base-chance", 0.08);
        int bleedInterval = Math.max(1, config.combat().getInt("bleed.interval-ticks", 20));
        int bleedDuration = Math.max(bleedInterval, config.combat().getInt("bleed.duration-ticks", 60));
        double bleedDamage = Math.max(0.0, config.combat().getDouble("bleed.damage-per-tick", 1.0));

        if (random.nextDouble() > bleedChance) {
            return;
        }
        applyBleed(attacker, target, bleedDuration, bleedInterval, bleedDamage);
    }

    /**
     * The direct entry point skips targets already bleeding and zero damage, and clamps its
     * arguments the same way the config path does, so callers may pass raw values.
     */
    public void applyBleed(Player attacker, LivingEntity target, int bleedDuration, int bleedInterval, double bleedDamage) {
        if (hasEffect(target.getUniqueId(), EffectType.BLEED) || bleedDamage <= 0.0D) {
            return;
        }
        bleedInterval = Math.max(1, bleedInterval);
        bleedDuration = Math.max(bleedInterval, bleedDuration);
        
        // Visual effects
        target.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, 
            target.getLocation().add(0, 1, 0), 
            8, 0.3, 0.5, 0.3, 0.0);
        
        // Sound
        target.getWorld().playSound(target.getLocation(), 
            Sound.ENTITY_PLAYER_HURT_DROWN, 0.7F, 1.0F);
        
        final LivingEntity finalTarget = target;
        UUID targetId = target.getUniqueId();
        
        Map<EffectType, Long> targetEffects = activeEffects.computeIfAbsent(targetId, id -> new HashMap<>());
        // The expiry assumes 50 ms per tick, so 60 ticks gives 3000 ms. The task also clears this
        // entry when it ends, unless a newer bleed has replaced it.
        final long expiresAt = System.currentTimeMillis() + (bleedDuration * 50L);
        // Writing the marker before the task starts makes any further call see this bleed through
        // hasEffect and return early.
        targetEffects.put(EffectType.BLEED, expiresAt);
        
        final int finalBleedDuration = bleedDuration;
        final int finalBleedInterval = bleedInterval;
        
        // The first run comes one interval after scheduling and then repeats every interval. With
        // a duration of 60 and an interval of 20, the runs at 20, 40 and 60 ticks each deal damage
        // (counter 0, 20, 40) and the fourth run cancels, giving ceil(duration/interval) = 3 hits.
        new BukkitRunnable() {
            int ticks = 0;
            
            @Override
            public void run() {
                // Clearing the marker when the bleed ends or the target is gone lets a new bleed
                // apply. A marker that a later bleed put in place after this one expired is its
                // own and stays.
                if (ticks >= finalBleedDuration || !finalTarget.isValid() || finalTarget.isDead()) {
                    cancel();
                    // Long.valueOf(...).equals tolerates a missing entry (null) and compares by
                    // value rather than by boxed identity.
                    if (Long.valueOf(expiresAt).equals(activeEffects.getOrDefault(targetId, Map.of()).get(EffectType.BLEED))) {
                        removeEffect(targetId, EffectType.BLEED);
                    }
                    return;
                }

                // The flag is set only around the damage() call and cleared in finally, as in
                // damageSecondary.
                processingBleed.add(finalTarget.getUniqueId());
                try {
                    finalTarget.damage(bleedDamage, attacker);
                } finally {
                    processingBleed.remove(finalTarget.getUniqueId());
                }
                
                // Blood particles
                finalTarget.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, 
                    finalTarget.getLocation().add(0, 1, 0), 
                    3, 0.2, 0.2, 0.2, 0.0);
                
                // Advances by the interval rather than by 1 because the task runs only once per
                // interval.
                ticks += finalBleedInterval;
            }
        }.runTaskTimer(plugin, finalBleedInterval, finalBleedInterval);
    }

    public void applyPoison(Player attacker, LivingEntity target) {
        double poisonChance = config.combat().getDouble("poison.base-chance", 0.05);
        int poisonDuration = config.combat().getInt("poison.duration-ticks", 100);
        int poisonLevel = config.combat().getInt("poison.level", 1);
        
        if (random.nextDouble() > poisonChance) return;
        
        // The configured level is passed as the amplifier, which Bukkit counts from zero, so the
        // default 1 shows as Poison II. Unlike bleed, there is no active-effect check; a new
        // poison replaces or refreshes the existing one.
        target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, poisonDuration, poisonLevel, false, true));
        
        target.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, 
            target.getLocation().add(0, 1, 0), 
            20, 0.3, 0.5, 0.3, 0.05);
        
        target.getWorld().playSound(target.getLocation(), 
            Sound.ENTITY_SPIDER_AMBIENT, 0.7F, 1.2F);
    }

    public void applyBurnDamage(Player attacker, LivingEntity target, double damage) {
        // Computed before the roll. Taking the maximum keeps a longer existing burn from being
        // shortened: a target at 100 fire ticks stays at 100 when the config gives 40.
        int fireTicks = Math.max(target.getFireTicks(), config.combat().getInt("burn.ticks", 40));
        double burnChance = config.combat().getDouble("burn.chance", 0.1);
        
        if (random.nextDouble() > burnChance) return;
        
        target.setFireTicks(fireTicks);
        
        // Burning visuals via the particle manager
        if (plugin.getCombatParticleManager() != null) {
            plugin.getCombatParticleManager().applyBurning(target, fireTicks);
        }
        
        target.getWorld().playSound(target.getLocation(), 
            Sound.ENTITY_BLAZE_AMBIENT, 0.7F, 1.0F);
    }

    public double applyFrostSlow(Player attacker, LivingEntity target, double damage) {
        double frostChance = config.combat().getDouble("frost.chance", 0.1);
        int slowDuration = config.combat().getInt("frost.duration-ticks", 60);
        int slowLevel = config.combat().getInt("frost.level", 2);
        
        // A failed roll returns the damage unchanged and applies no slowness.
        if (random.nextDouble() > frostChance) return damage;
        
        // Apply slowness
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, slowDuration, slowLevel, false, true));
        
        // Apply weakness
        target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, slowDuration, 0, false, true));
        
        // Freeze effect for mobs
        if (config.combat().getBoolean("frost.freeze-mobs", true)) {
            if (plugin.getCombatParticleManager() != null) {
                plugin.getCombatParticleManager().applyFreezing(target, slowDuration);
            }
        }
        
        target.getWorld().playSound(target.getLocation(), 
            Sound.ENTITY_BREEZE_SHOOT, 0.7F, 1.2F);
        
        // The default multiplier of 1.0 leaves the damage as it was. A config value above 1 makes
        // frost hits stronger.
        return damage * config.combat().getDouble("frost.damage-multiplier", 1.0);
    }

    public double applyShockDamage(Player attacker, LivingEntity target, double damage) {
        double shockChance = config.combat().getDouble("shock.chance", 0.08);
        int shockDuration = config.combat().getInt("shock.duration-ticks", 40);
        int shockLevel = config.combat().getInt("shock.level", 1);
        
        if (random.nextDouble() > shockChance) return damage;
        
        // Apply nausea (disorientation)
        target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, shockDuration, 0, false, true));
        
        // Apply slowness
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, shockDuration, shockLevel, false, true));
        
        target.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, 
            target.getLocation().add(0, 1, 0), 
            25, 0.3, 0.5, 0.3, 0.1);
        
        target.getWorld().playSound(target.getLocation(), 
            Sound.ENTITY_CREEPER_PRIMED, 0.7F, 1.0F);
        
        // Example: 10 incoming damage × 1.15 returns 11.5 for the primary target.
        double shockDamage = damage * config.combat().getDouble("shock.damage-multiplier", 1.15);
        
        // Chain shock to nearby valid targets
        double chainChance = config.combat().getDouble("shock.chain-chance", 0.25);
        double chainRadius = config.combat().getDouble("shock.chain-radius", 3.0);
        
        // The chain roll is separate from the shock roll and happens only after a shock has
        // landed, so with the defaults a chain follows 0.08 × 0.25 = 2% of hits.
        if (random.nextDouble() < chainChance) {
            for (org.bukkit.entity.Entity nearby : target.getNearbyEntities(chainRadius, chainRadius, chainRadius)) {
                if (nearby instanceof LivingEntity chainTarget && nearby != target) {
                    if (isValidSecondaryTarget(attacker, chainTarget)) {
                        // Chain damage is 30% of the damage before the shock multiplier, so 10
                        // incoming damage gives each bystander 3.0. It goes through
                        // damageSecondary so that hit is flagged.
                        damageSecondary(chainTarget, damage * 0.3, attacker);
                        
                        chainTarget.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, 
                            chainTarget.getLocation().add(0, 1, 0), 
                            10, 0.2, 0.3, 0.2, 0.05);
                    }
                }
            }
        }
        
        return shockDamage;
    }

    public double calculateDamageVariation(double baseDamage) {
        double variation = config.combat().getDouble("damage-variation", 0.10);
        // The factor is uniform in [1 - v, 1 + v). With v = 0.10 and a roll of 0.75, the factor is
        // 1 + 0.5 × 0.1 = 1.05, so 10 damage becomes 10.5.
        double factor = 1.0 + ((random.nextDouble() * 2 - 1) * variation);
        return baseDamage * factor;
    }

    /**
     * Drops the entity's outer entry once it has no effects left, so activeEffects does not keep
     * UUIDs of entities with nothing active.
     */
    private void removeEffect(UUID entityId, EffectType type) {
        Map<EffectType, Long> effects = activeEffects.get(entityId);
        if (effects != null) {
            effects.remove(type);
            if (effects.isEmpty()) {
                activeEffects.remove(entityId);
            }
        }
    }

    /**
     * Expiry is checked lazily: an expired marker is removed when it is looked up. getOrDefault
     * avoids creating an entry for entities never tracked.
     */
    private boolean hasEffect(UUID entityId, EffectType type) {
        Map<EffectType, Long> effects = activeEffects.getOrDefault(entityId, Map.of());
        Long expires = effects.get(type);
        if (expires == null) {
            return false;
        }
        if (expires > System.currentTimeMillis()) {
            return true;
        }
        removeEffect(entityId, type);
        return false;
    }

    /**
     * Heavy armor is decided by material name prefix only, so leather, chainmail and turtle
     * helmets never count.
     */
    private boolean isHeavyArmor(Material material) {
        String name = material.name();
        return name.startsWith("IRON_")
                || name.startsWith("GOLDEN_")
                || name.startsWith("DIAMOND_")
                || name.startsWith("NETHERITE_");
    }
}
