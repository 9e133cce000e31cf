/*
 * Scales combat for players using skill levels, perks, attributes, enchantments and item
 * progression. An entity-on-entity hit runs in a fixed order: resolve the player attacker, roll
 * the defender's dodge, scale the attacker's damage and add its effects, then apply the defender's
 * evasion, armor and shield reduction, mob-level shield damage and block responses. Bow and
 * crossbow shots get an aim and velocity adjustment, and damage with no entity cause gets only the
 * defense reduction. Four per-player cooldown maps hold wall-clock expiry times in milliseconds,
 * converted from ticks at 50 ms each, and are cleared when the player quits.
 */
package dorvivio.lotn.listeners;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import dorvivio.lotn.LotN;
import dorvivio.lotn.attributes.AttributeManager;
import dorvivio.lotn.combat.CombatEffectService;
import dorvivio.lotn.combat.ShieldBlockCalculator;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.enchants.CustomEnchantService;
import dorvivio.lotn.enchants.CustomEnchantType;
import dorvivio.lotn.items.ItemProgressionService;
import dorvivio.lotn.skills.SkillNodeType;
import dorvivio.lotn.skills.SkillType;

import net.kyori.adventure.text.Component;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public final class SkillEffectsListener implements Listener {
    private final LotN plugin;
    private final ProfileManager profiles;
    private final CustomEnchantService customEnchants;
    private final ConfigManager config;
    private final CombatEffectService combatEffects;
    private final AttributeManager attributes;
    /**
     * Each value is an absolute System.currentTimeMillis expiry. A missing entry reads as 0, which
     * is always in the past, so the perk is ready.
     */
    private final Map<UUID, Long> lastBastionCooldowns = new HashMap<>();
    private final Map<UUID, Long> evasionCooldowns = new HashMap<>();
    private final Map<UUID, Long> counterguardCooldowns = new HashMap<>();
    private final Map<UUID, Long> sweepingForceCooldowns = new HashMap<>();

    public SkillEffectsListener(LotN plugin, ProfileManager profiles, CustomEnchantService customEnchants,
                                ConfigManager config, CombatEffectService combatEffects, AttributeManager attributes) {
        this.plugin = plugin;
        this.profiles = profiles;
        this.customEnchants = customEnchants;
        this.config = config;
        this.combatEffects = combatEffects;
        this.attributes = attributes;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onDamageByEntity(EntityDamageByEntityEvent event) {
        // Hits that CombatEffectService is already dealing to this target as bleed ticks or
        // secondary damage pass through unchanged, with no skill scaling and no further round of
        // effects.
        if (combatEffects.isProcessingBleed(event.getEntity().getUniqueId())
                || combatEffects.isProcessingSecondaryDamage(event.getEntity().getUniqueId())) {
            return;
        }

        Player attacker = resolveAttacker(event);
        // A player's dodge is rolled first, so a dodged hit gets none of the attacker's skills or
        // effects.
        boolean dodged = event.getEntity() instanceof Player defender && tryDodge(event, defender);
        if (!dodged && attacker != null && event.getEntity() instanceof LivingEntity target) {
            applyAttackSkills(event, attacker, target);
            applyCombatEffects(event, attacker, target);
        }

        if (event.getEntity() instanceof Player defender) {
            // A dodged hit is already cancelled, so no defense handling runs for it. The
            // short-circuit also means evasion is neither rolled nor put on cooldown when the hit
            // was dodged.
            if (dodged || tryLightArmorEvasion(event, defender)) {
                return;
            }
            LivingEntity mobAttacker = resolveMobAttacker(event);
            boolean successfulShieldBlock = isSuccessfulShieldBlock(event, defender);
            // For a mob hitting a blocking player with mob-shield-damage enabled, the shield's
            // reduction goes into the BLOCKING modifier through applyMobShieldDamage instead of
            // the flat reduction, so it is counted only once. applyDefenseSkills runs first, so
            // the blocking amount is computed from base damage that is already reduced.
            boolean levelScaledShieldHit = successfulShieldBlock && mobAttacker != null
                    && config.combat().getBoolean("mob-shield-damage.enabled", true);
            applyDefenseSkills(event, defender, successfulShieldBlock && !levelScaledShieldHit);
            if (levelScaledShieldHit) {
                applyMobShieldDamage(event, defender, mobAttacker);
            }
            applyBlockResponses(event, defender, successfulShieldBlock);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent event) {
        // Because && binds tighter than ||, the last clause rejects any bow item that is neither a
        // BOW nor a CROSSBOW.
        if (!(event.getEntity() instanceof Player player)
                || !(event.getProjectile() instanceof Projectile projectile)
                || event.getBow() == null
                || event.getBow().getType() != Material.BOW && event.getBow().getType() != Material.CROSSBOW) {
            return;
        }

        PlayerProfile profile = profiles.get(player);
        double accuracy = plugin.getPerkManager().getDoubleEffect(profile, "eagle_eye", "accuracy-percent", 0) / 100.0;
        double velocityBonus = plugin.getPerkManager().getDoubleEffect(profile, "hunters_draw", "projectile-velocity-percent", 0) / 100.0;

        Vector velocity = projectile.getVelocity();
        // A zero velocity cannot be normalized, so such projectiles are left alone.
        double speed = velocity.length() * (1.0 + velocityBonus);
        if (speed <= 0.0D) {
            return;
        }

        // Accuracy blends the flight direction toward the eye direction, then resets the length to
        // the boosted speed. Example: length 3.0 with a 10% bonus gives speed 3.3; accuracy 0.25
        // gives 0.75 of the old vector plus 0.25 of the aimed one, normalized and scaled to 3.3.
        // An accuracy of 1.0 or more aims straight along the view.
        Vector aimed = player.getEyeLocation().getDirection().normalize().multiply(speed);
        projectile.setVelocity(velocity.multiply(1.0 - Math.min(1.0, accuracy))
                .add(aimed.multiply(Math.min(1.0, accuracy)))
                .normalize()
                .multiply(speed));
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onGeneralDamage(EntityDamageEvent event) {
        // Entity-caused hits are skipped here because onDamageByEntity already applies defense
        // skills to them, and applying them twice would double the reduction.
        if (event instanceof EntityDamageByEntityEvent || !(event.getEntity() instanceof Player defender)) {
            return;
        }

        applyDefenseSkills(event, defender, isSuccessfulShieldBlock(event, defender));
    }

    private void applyAttackSkills(EntityDamageByEntityEvent event, Player attacker, LivingEntity target) {
        PlayerProfile profile = profiles.get(attacker);
        ItemStack source = getSourceItem(event, attacker);
        // Every multiplier below stacks multiplicatively on the base damage. Example: base 6,
        // one-handed level 10 gives 1.10 and armsman 5% gives 1.05, so 6 × 1.10 × 1.05 = 6.93
        // before attributes and later bonuses.
        double damage = event.getDamage();

        // Melee weapons use either the two-handed or the one-handed skill and the matching perk,
        // never both, chosen by isTwoHanded.
        if (CustomEnchantType.Target.isMelee(source.getType())) {
            if (isTwoHanded(source)) {
                damage *= 1.0 + profile.getSkillLevel(SkillType.TWO_HANDED) * config.skills().getDouble("two_handed.damage-per-level", 0.015);
                damage *= 1.0 + plugin.getPerkManager().getDoubleEffect(profile, "barbarian", "damage-percent", 0) / 100.0;
            } else {
                damage *= 1.0 + profile.getSkillLevel(SkillType.ONE_HANDED) * config.skills().getDouble("one_handed.damage-per-level", 0.010);
                damage *= 1.0 + plugin.getPerkManager().getDoubleEffect(profile, "armsman", "damage-percent", 0) / 100.0;
            }
            damage *= attributes.getMeleeMultiplier(profile);
        }

        // Archery scales shots only, not a melee hit with a bow in hand.
        if (event.getDamager() instanceof Projectile && CustomEnchantType.Target.isRanged(source.getType())) {
            damage *= 1.0 + profile.getSkillLevel(SkillType.ARCHERY) * config.skills().getDouble("archery.damage-per-level", 0.050);
            damage *= 1.0 + plugin.getPerkManager().getDoubleEffect(profile, "steady_aim", "damage-percent", 0) / 100.0;
        }

        // The attacker bonus needs the started node and all four armor slots filled with heavy
        // pieces.
        if (profile.hasStartedNode(SkillNodeType.HA_ATTACKER) && isFullHeavyArmor(attacker)) {
            damage *= 1.0 + config.skills().getDouble("heavy_armor.attacker-damage-bonus", 0.030);
        }

        damage *= 1.0 + plugin.getItemProgressionService().getWeaponDamageBonus(source);
        // The critical hit comes last, so it receives the fully scaled damage.
        damage = combatEffects.applyCriticalHit(attacker, target, damage);

        event.setDamage(damage);
        // Armor piercing edits the ARMOR modifier after the base is set. The perk effects get the
        // scaled value, which sweeping force uses as its damage basis.
        applyArmorPiercing(event, attacker, source, profile);
        applyPerkAttackEffects(event, attacker, target, source, profile, damage);
    }

    /**
     * The event damage here already includes applyAttackSkills. Frost and shock are each compared
     * against that same starting value, so their extras add without compounding. Example: damage
     * 10, frost 12, shock 13 gives extra 2 + 3 = 5 and final 15.
     */
    private void applyCombatEffects(EntityDamageByEntityEvent event, Player attacker, LivingEntity target) {
        double damage = event.getDamage();
        double extraDamage = 0.0D;
        if (config.combat().getBoolean("ambient-effects.enabled", false)) {
            combatEffects.applyBleed(attacker, target, damage);
            combatEffects.applyPoison(attacker, target);
            double frostResult = combatEffects.applyFrostSlow(attacker, target, damage);
            if (frostResult > damage) {
                extraDamage = Math.max(extraDamage, frostResult - damage);
            }
            double shockResult = combatEffects.applyShockDamage(attacker, target, damage);
            if (shockResult > damage) {
                extraDamage += shockResult - damage;
            }
        }
        double finalDamage = damage + extraDamage;
        // The event is written only when an ambient effect added damage. With the feature
        // disabled, finalDamage equals damage.
        if (finalDamage != damage) {
            event.setDamage(finalDamage);
        }

        // Enchantment effects run even when ambient effects are off, and they receive the damage
        // including any frost or shock extra.
        customEnchants.applyOffensiveEffects(attacker, target, getSourceItem(event, attacker), finalDamage);
    }

    /**
     * Reductions add up as fractions rather than multiplying. The light and heavy checks are
     * independent, so mixed armor earns both. Example: heavy level 20 gives 0.44, hardened adds
     * 0.05 and progression 0.10, making 0.59; shield skill level 30 adds 0.30 to reach 0.89, which
     * is capped at 0.80, so 10 damage becomes 2.
     */
    private void applyDefenseSkills(EntityDamageEvent event, Player defender, boolean includeShieldReduction) {
        PlayerProfile profile = profiles.get(defender);
        double reduction = 0.0;

        if (isWearingArmorType(defender, true)) {
            reduction += profile.getSkillLevel(SkillType.LIGHT_ARMOR) * config.skills().getDouble("light_armor.armor-per-level", 0.013);
            reduction += plugin.getPerkManager().getDoubleEffect(profile, "agile_defense", "armor-percent", 0) / 100.0;
        }
        if (isWearingArmorType(defender, false)) {
            reduction += profile.getSkillLevel(SkillType.HEAVY_ARMOR) * config.skills().getDouble("heavy_armor.armor-per-level", 0.022);
            reduction += plugin.getPerkManager().getDoubleEffect(profile, "iron_skin", "armor-percent", 0) / 100.0;
            if (profile.hasStartedNode(SkillNodeType.HA_HARDENED)) {
                reduction += config.skills().getDouble("heavy_armor.hardened-reduction", 0.050);
            }
            if (isFullHeavyArmor(defender)) {
                reduction += plugin.getPerkManager().getDoubleEffect(profile, "juggernaut", "damage-reduction-percent", 0) / 100.0;
            }
        }
        reduction += plugin.getItemProgressionService().getArmorDamageReduction(defender);
        if (includeShieldReduction) {
            reduction += shieldBlockReduction(defender, profile);
        }
        // Only an upper cap is applied here; the configured default is 80%.
        reduction = Math.min(config.combat().getDouble("max-damage-reduction", 0.80), reduction);
        event.setDamage(event.getDamage() * (1.0 - reduction));
    }

    /**
     * Expresses the shield block as a BLOCKING modifier whose size depends on the mob's level, the
     * config bounds and the player's shield reduction. Without a mob scaling service the level
     * defaults to 1.
     */
    private void applyMobShieldDamage(EntityDamageByEntityEvent event, Player defender, LivingEntity mobAttacker) {
        if (!event.isApplicable(EntityDamageEvent.DamageModifier.BLOCKING)) {
            return;
        }

        PlayerProfile profile = profiles.get(defender);
        int mobLevel = plugin.getMobScalingService() == null ? 1 : plugin.getMobScalingService().getMobLevel(mobAttacker);
        double damageThroughFraction = ShieldBlockCalculator.damageThroughFraction(
                mobLevel,
                config.combat().getDouble("mob-shield-damage.base-damage-through", 0.10),
                config.combat().getDouble("mob-shield-damage.damage-through-per-level", 0.0075),
                config.combat().getDouble("mob-shield-damage.minimum-damage-through", 0.05),
                config.combat().getDouble("mob-shield-damage.maximum-damage-through", 0.75),
                shieldBlockReduction(defender, profile)
        );
        double damageBeforeBlocking = Math.max(0.0D, event.getDamage());
        // The modifier is negative and removes all but the damage-through fraction. Example: base
        // 10 with fraction 0.2 sets BLOCKING to -8. Clamping the base at zero keeps the modifier
        // from turning positive.
        event.setDamage(EntityDamageEvent.DamageModifier.BLOCKING, -damageBeforeBlocking * (1.0D - damageThroughFraction));
    }

    /**
     * Adds the block skill, the shield enchantment, the deflection perk and last bastion, with a
     * floor of zero. Calling this can start the last bastion cooldown, so each hit calls it at
     * most once, through either applyDefenseSkills or applyMobShieldDamage.
     */
    private double shieldBlockReduction(Player defender, PlayerProfile profile) {
        double reduction = profile.getSkillLevel(SkillType.BLOCK)
                * config.skills().getDouble("block.damage-reduction-per-level", 0.010);
        reduction += customEnchants.getShieldBlockReduction(defender);
        reduction += plugin.getPerkManager().getDoubleEffect(profile, "deflection", "additional-block-percent", 0) / 100.0;
        reduction += lastBastionReduction(defender, profile);
        return Math.max(0.0D, reduction);
    }

    private boolean tryDodge(EntityDamageByEntityEvent event, Player defender) {
        // A blocking player never dodges, so shield hits go through the block logic instead.
        if (!defender.hasPermission("lotn.combat.dodge") || defender.isBlocking()) {
            return false;
        }

        double chance = attributes.getDodgeChance(profiles.get(defender));
        // nextDouble lies in [0, 1), so a chance of 0.15 succeeds 15% of the time and a chance of
        // 1 or more always succeeds.
        if (chance <= 0.0D || ThreadLocalRandom.current().nextDouble() >= chance) {
            return false;
        }

        event.setCancelled(true);
        defender.getWorld().playSound(defender.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.4F, 1.8F);
        defender.sendActionBar(Component.text(ChatColor.AQUA + "Dodged"));
        return true;
    }

    /**
     * Requires all four armor slots to hold light pieces. The reduction is clamped to the range 0
     * to 0.90, and the cooldown starts only on a successful roll.
     */
    private boolean tryLightArmorEvasion(EntityDamageByEntityEvent event, Player defender) {
        PlayerProfile profile = profiles.get(defender);
        if (!isFullLightArmor(defender)) {
            return false;
        }

        double chance = plugin.getPerkManager().getDoubleEffect(profile, "evasion", "chance", 0) / 100.0;
        if (chance <= 0.0D) {
            return false;
        }

        long now = System.currentTimeMillis();
        // The cooldown is checked before the roll, so no roll happens while it is active.
        if (evasionCooldowns.getOrDefault(defender.getUniqueId(), 0L) > now
                || ThreadLocalRandom.current().nextDouble() >= chance) {
            return false;
        }

        double reduction = plugin.getPerkManager().getDoubleEffect(profile, "evasion", "damage-reduction-percent", 0) / 100.0;
        event.setDamage(event.getDamage() * (1.0 - Math.max(0.0, Math.min(0.90, reduction))));
        int cooldown = plugin.getPerkManager().getIntEffect(profile, "evasion", "cooldown-ticks", 100);
        // Ticks become milliseconds at 50 each, so the default of 100 ticks is 5 seconds. Math.max
        // keeps the cooldown at least one tick.
        evasionCooldowns.put(defender.getUniqueId(), now + Math.max(1, cooldown) * 50L);
        defender.getWorld().spawnParticle(Particle.CLOUD, defender.getLocation().add(0.0, 1.0, 0.0), 5, 0.25, 0.35, 0.25, 0.01);
        defender.sendActionBar(Component.text(ChatColor.AQUA + "Evasion"));
        // Evasion only reduces the hit, so the remaining defense handling still runs
        return false;
    }

    private void applyBlockResponses(EntityDamageByEntityEvent event, Player defender, boolean successfulShieldBlock) {
        if (!successfulShieldBlock) {
            return;
        }

        PlayerProfile profile = profiles.get(defender);
        // The steadfast percentage is rounded to a whole number before use.
        int shieldReduction = (int) Math.round(plugin.getPerkManager().getDoubleEffect(profile, "steadfast", "shield-disable-reduction-percent", 0));
        if (shieldReduction > 0) {
            // The task runs on a later tick, so it reads the shield cooldown as it stands after
            // this hit is fully processed. Example: 100 remaining ticks with a 25% reduction
            // leaves 75.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                int remaining = defender.getCooldown(Material.SHIELD);
                if (remaining > 0) {
                    defender.setCooldown(Material.SHIELD, Math.max(0, (int) Math.round(remaining * (1.0 - shieldReduction / 100.0))));
                }
            });
        }

        // Unlike resolveAttacker, this accepts any living attacker, mobs included, whether it hit
        // directly or through a projectile's shooter.
        LivingEntity attacker = event.getDamager() instanceof LivingEntity living ? living
                : event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof LivingEntity living ? living
                : null;
        if (attacker == null) {
            return;
        }

        double chance = plugin.getPerkManager().getDoubleEffect(profile, "counterguard", "chance", 0) / 100.0;
        long now = System.currentTimeMillis();
        if (chance <= 0.0D || counterguardCooldowns.getOrDefault(defender.getUniqueId(), 0L) > now
                || ThreadLocalRandom.current().nextDouble() >= chance) {
            return;
        }

        int duration = plugin.getPerkManager().getIntEffect(profile, "counterguard", "duration-ticks", 12);
        // Applies Slowness at amplifier 4 for at least one tick and cuts the attacker's current
        // velocity to 20%.
        attacker.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, Math.max(1, duration), 4, false, true, true));
        attacker.setVelocity(attacker.getVelocity().multiply(0.20));
        int cooldown = plugin.getPerkManager().getIntEffect(profile, "counterguard", "cooldown-ticks", 80);
        counterguardCooldowns.put(defender.getUniqueId(), now + Math.max(1, cooldown) * 50L);
    }

    private void applyArmorPiercing(EntityDamageByEntityEvent event, Player attacker, ItemStack source, PlayerProfile profile) {
        String perkId;
        if (event.getDamager() instanceof Projectile) {
            perkId = "piercing_shot";
        } else if (source.getType().name().endsWith("_AXE")) {
            perkId = "crushing_blows";
        } else {
            return;
        }

        double chance = plugin.getPerkManager().getDoubleEffect(profile, perkId, "chance", 0) / 100.0;
        if (chance <= 0.0D || ThreadLocalRandom.current().nextDouble() >= chance
                || !event.isApplicable(EntityDamageEvent.DamageModifier.ARMOR)) {
            return;
        }

        double ignored = plugin.getPerkManager().getDoubleEffect(profile, perkId, "armor-ignore-percent", 0) / 100.0;
        double modifier = event.getDamage(EntityDamageEvent.DamageModifier.ARMOR);
        // The ARMOR modifier is negative, so scaling it by (1 - ignored) shrinks what armor
        // removes. Example: -5 with 40% ignored becomes -3, letting 2 more damage through. Any
        // ignore value above 100% is treated as 100%.
        event.setDamage(EntityDamageEvent.DamageModifier.ARMOR, modifier * (1.0 - Math.min(1.0, ignored)));
    }

    private void applyPerkAttackEffects(EntityDamageByEntityEvent event, Player attacker, LivingEntity target,
                                        ItemStack source, PlayerProfile profile, double damage) {
        // Bleeding edge applies only to swords, using the perk's duration and per-tick damage.
        if (!isTwoHanded(source) && source.getType().name().endsWith("_SWORD")) {
            double chance = plugin.getPerkManager().getDoubleEffect(profile, "bleeding_edge", "chance", 0) / 100.0;
            if (chance > 0.0D && ThreadLocalRandom.current().nextDouble() < chance) {
                combatEffects.applyBleed(attacker, target,
                        plugin.getPerkManager().getIntEffect(profile, "bleeding_edge", "duration-ticks", 40),
                        20,
                        plugin.getPerkManager().getDoubleEffect(profile, "bleeding_edge", "damage-per-tick", 0.75));
            }
        }

        // getAttackCooldown reports swing charge from 0 to 1, so two-handed perks need a swing
        // charged to at least 90%.
        if (isTwoHanded(source) && attacker.getAttackCooldown() >= 0.90F) {
            double staggerChance = plugin.getPerkManager().getDoubleEffect(profile, "heavy_impact", "chance", 0) / 100.0;
            if (staggerChance > 0.0D && ThreadLocalRandom.current().nextDouble() < staggerChance) {
                int duration = plugin.getPerkManager().getIntEffect(profile, "heavy_impact", "duration-ticks", 10);
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, Math.max(1, duration), 5, false, true, true));
            }
            applySweepingForce(attacker, target, profile, damage);
        }
    }

    /**
     * The cooldown starts before targets are searched, so it is spent even when nothing nearby is
     * hit. Each valid entity in the box around the primary target takes the scaled damage times
     * the perk percentage, and a negative percentage counts as zero.
     */
    private void applySweepingForce(Player attacker, LivingEntity primary, PlayerProfile profile, double damage) {
        double radius = plugin.getPerkManager().getDoubleEffect(profile, "sweeping_force", "radius", 0);
        if (radius <= 0.0D) {
            return;
        }
        long now = System.currentTimeMillis();
        if (sweepingForceCooldowns.getOrDefault(attacker.getUniqueId(), 0L) > now) {
            return;
        }

        double percent = plugin.getPerkManager().getDoubleEffect(profile, "sweeping_force", "damage-percent", 0) / 100.0;
        int cooldown = plugin.getPerkManager().getIntEffect(profile, "sweeping_force", "cooldown-ticks", 100);
        sweepingForceCooldowns.put(attacker.getUniqueId(), now + Math.max(1, cooldown) * 50L);
        for (Entity nearby : primary.getNearbyEntities(radius, radius, radius)) {
            if (!(nearby instanceof LivingEntity living) || living == attacker || living == primary || living instanceof ArmorStand) {
                continue;
            }
            if (combatEffects.isValidSecondaryTarget(attacker, living)) {
                combatEffects.damageSecondary(living, damage * Math.max(0, percent), attacker);
            }
        }
    }

    /**
     * Active only at or below the health threshold. Example: with a 30% threshold and 20 max
     * health, 5 health is 0.25, so it triggers. Dividing by at least 1 avoids a zero max health,
     * and each trigger starts a cooldown that defaults to 200 ticks (10 seconds).
     */
    private double lastBastionReduction(Player defender, PlayerProfile profile) {
        double threshold = plugin.getPerkManager().getDoubleEffect(profile, "last_bastion", "health-threshold-percent", 0) / 100.0;
        AttributeInstance maxHealth = defender.getAttribute(Attribute.MAX_HEALTH);
        if (threshold <= 0.0D || maxHealth == null || defender.getHealth() / Math.max(1.0, maxHealth.getValue()) > threshold) {
            return 0.0D;
        }

        long now = System.currentTimeMillis();
        if (lastBastionCooldowns.getOrDefault(defender.getUniqueId(), 0L) > now) {
            return 0.0D;
        }

        int cooldown = plugin.getPerkManager().getIntEffect(profile, "last_bastion", "cooldown-ticks", 200);
        lastBastionCooldowns.put(defender.getUniqueId(), now + Math.max(1, cooldown) * 50L);
        return plugin.getPerkManager().getDoubleEffect(profile, "last_bastion", "additional-block-percent", 0) / 100.0;
    }

    /**
     * Returns null for non-player damage, and then onDamageByEntity applies no attack skills or
     * effects.
     */
    private Player resolveAttacker(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player player) {
            return player;
        }
        if (event.getDamager() instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof Player player) {
                return player;
            }
        }
        return null;
    }

    /**
     * Checks the damage source's causing entity first, then the direct damager, then a
     * projectile's shooter. Players are excluded, so shield hits from players keep the flat shield
     * reduction.
     */
    private LivingEntity resolveMobAttacker(EntityDamageByEntityEvent event) {
        Entity causingEntity = event.getDamageSource().getCausingEntity();
        if (causingEntity instanceof LivingEntity living && !(living instanceof Player)) {
            return living;
        }
        if (event.getDamager() instanceof LivingEntity living && !(living instanceof Player)) {
            return living;
        }
        if (event.getDamager() instanceof Projectile projectile
                && projectile.getShooter() instanceof LivingEntity living
                && !(living instanceof Player)) {
            return living;
        }
        return null;
    }

    /**
     * The original BLOCKING modifier must be negative, meaning the shield absorbed something; when
     * it absorbed nothing, the modifier is not below zero.
     */
    private boolean isSuccessfulShieldBlock(EntityDamageEvent event, Player defender) {
        return defender.isBlocking()
                && event.isApplicable(EntityDamageEvent.DamageModifier.BLOCKING)
                && event.getOriginalDamage(EntityDamageEvent.DamageModifier.BLOCKING) < 0.0D;
    }

    /**
     * A thrown spear counts as its own item. For other projectiles a ranged item in the main hand
     * wins over one in the off hand, and anything else falls back to the main hand.
     */
    private ItemStack getSourceItem(EntityDamageByEntityEvent event, Player attacker) {
        if (event.getDamager() instanceof AbstractArrow arrow && ItemProgressionService.isThrownSpear(arrow.getItemStack())) {
            return arrow.getItemStack();
        }
        if (event.getDamager() instanceof Projectile) {
            ItemStack mainHand = attacker.getInventory().getItemInMainHand();
            if (CustomEnchantType.Target.isRanged(mainHand.getType())) {
                return mainHand;
            }
            ItemStack offHand = attacker.getInventory().getItemInOffHand();
            if (CustomEnchantType.Target.isRanged(offHand.getType())) {
                return offHand;
            }
        }
        return attacker.getInventory().getItemInMainHand();
    }

    /**
     * Classification goes by material name prefix. Pieces matching neither list, such as an
     * elytra, count toward neither.
     */
    private boolean isLightArmor(Material material) {
        String name = material.name();
        return name.startsWith("LEATHER_") || name.startsWith("CHAINMAIL_");
    }

    private boolean isHeavyArmor(Material material) {
        String name = material.name();
        return name.startsWith("IRON_")
                || name.startsWith("GOLDEN_")
                || name.startsWith("DIAMOND_")
                || name.startsWith("NETHERITE_");
    }

    /**
     * A single matching piece is enough.
     */
    private boolean isWearingArmorType(Player player, boolean lightArmor) {
        for (ItemStack item : player.getInventory().getArmorContents()) {
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            if (lightArmor && isLightArmor(item.getType())) {
                return true;
            }
            if (!lightArmor && isHeavyArmor(item.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every one of the slots must hold a heavy piece, so one empty slot fails the check.
     */
    private boolean isFullHeavyArmor(Player player) {
        ItemStack[] armor = player.getInventory().getArmorContents();
        if (armor.length < 4) {
            return false;
        }
        for (ItemStack item : armor) {
            if (item == null || item.getType() == Material.AIR || !isHeavyArmor(item.getType())) {
                return false;
            }
        }
        return true;
    }

    private boolean isFullLightArmor(Player player) {
        ItemStack[] armor = player.getInventory().getArmorContents();
        if (armor.length < 4) {
            return false;
        }
        for (ItemStack item : armor) {
            if (item == null || item.getType() == Material.AIR || !isLightArmor(item.getType())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Swords and hoes are one-handed; axes, spears, the trident and the mace are two-handed. Any
     * other item, or null, returns false.
     */
    private boolean isTwoHanded(ItemStack item) {
        if (item == null) {
            return false;
        }
        Material type = item.getType();
        String name = type.name();
        if (name.endsWith("_SWORD")) {
            return false;
        }
        if (name.endsWith("_HOE")) {
            return false;
        }
        if (name.endsWith("_AXE")) {
            return true;
        }
        if (name.endsWith("_SPEAR")) {
            return true;
        }
        return type == Material.TRIDENT
                || type == Material.MACE;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        lastBastionCooldowns.remove(id);
        evasionCooldowns.remove(id);
        counterguardCooldowns.remove(id);
        sweepingForceCooldowns.remove(id);
    }
}
