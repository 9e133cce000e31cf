/*
 * Tracks each player's health, stamina and magicka on a repeating main-thread task that runs every
 * 10 ticks, and limits sprinting and weapon attacks by stamina and carried weight. start()
 * schedules tick() for every online player. Each tick recomputes carry weight and capacity, maps
 * profile health onto the vanilla max-health attribute, drains or regenerates stamina, regenerates
 * magicka, sets walk speed, applies weight penalties and perk and enchant effects, then shows an
 * action-bar readout. The attack and sprint handlers share four in-memory per-UUID structures with
 * the tick: the exhausted set, sprint stop times, last attack times and exhausted-attack ready
 * times. stop() and onPlayerQuit() clear these structures; profile values are kept.
 */
package dorvivio.lotn.vitals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import dorvivio.lotn.LotN;
import dorvivio.lotn.attributes.AttributeManager;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.enchants.CustomEnchantService;
import dorvivio.lotn.enchants.CustomEnchantType;
import dorvivio.lotn.items.ItemProgressionService;
import dorvivio.lotn.items.SkillLoreService;
import dorvivio.lotn.skills.SkillNodeType;
import dorvivio.lotn.temperature.TemperatureService;
import dorvivio.lotn.weight.ItemWeightService;

import net.kyori.adventure.text.Component;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Implements Listener so onWeaponAttack and onPlayerSprint can receive Bukkit events, while all
 * periodic work runs from the task that start() schedules.
 */
public final class VitalityService implements Listener {
    /**
     * At 20 ticks per second this is half a second. It is both the delay and the period of the
     * task, and it is the step length for regeneration: 10 / 20 = 0.5 seconds.
     */
    private static final int TASK_INTERVAL_TICKS = 10; // 0.5 seconds
    /**
     * Weight ratios in the band [0.91, 1.01) scale stamina regeneration by
     * weight.heavy-regen-multiplier. Ratios below 0.91 regenerate at the full rate.
     */
    private static final double WEIGHT_SLOW_REGEN_THRESHOLD = 0.91;
    /**
     * From this ratio on, sprinting is refused. The sprint handler cancels only up to the slowness
     * threshold; above it, applyWeightPenalties stops sprinting on the next tick instead.
     */
    private static final double WEIGHT_NO_SPRINT_THRESHOLD = 1.01;
    private static final double WEIGHT_SLOWNESS_THRESHOLD = 1.10;
    /**
     * 70 ticks × 50 ms = 3500 ms, the same span as the literal sprint delays in updateStamina and
     * sendBars.
     */
    private static final long SPRINT_REGEN_DELAY_TICKS = 70L; // 3.5 seconds

    private final LotN plugin;
    private final ProfileManager profiles;
    private final ConfigManager config;
    private final CustomEnchantService customEnchants;
    private final TemperatureService temperature;
    private final AttributeManager attributes;
    /**
     * A UUID is added when stamina reaches zero through an attack or through applyExhaustion. It
     * is removed when regeneration passes the recovery threshold, in creative or flight, on quit,
     * and on stop(). While present, sprint attempts are cancelled.
     */
    private final Set<UUID> exhaustedPlayers = new HashSet<>();
    /**
     * Holds the wall-clock millis when sprinting stopped. The entry is removed while the player
     * sprints or blocks, and while they are in creative or flying.
     */
    private final Map<UUID, Long> sprintStopTime = new HashMap<>(); // tracks when player stopped sprinting
    /**
     * Holds the millis of the last weapon hit that reached the stamina logic, including hits that
     * were cancelled for exhaustion.
     */
    private final Map<UUID, Long> lastAttackTime = new HashMap<>();
    /**
     * While stamina is empty, hits before this millis value are cancelled.
     */
    private final Map<UUID, Long> nextExhaustedAttackTime = new HashMap<>();
    /**
     * The fixed keys let applyPerkAttributes find and replace its own modifier among any others on
     * the attribute.
     */
    private final NamespacedKey unshakenKey;
    private final NamespacedKey quickStrikesKey;
    /**
     * -1 means no task is scheduled, and stop() uses it to skip cancellation.
     */
    private int taskId = -1;

    public VitalityService(LotN plugin, ProfileManager profiles, ConfigManager config, CustomEnchantService customEnchants, TemperatureService temperature, AttributeManager attributes) {
        this.plugin = plugin;
        this.profiles = profiles;
        this.config = config;
        this.customEnchants = customEnchants;
        this.temperature = temperature;
        this.attributes = attributes;
        this.unshakenKey = new NamespacedKey(plugin, "perk_unshaken");
        this.quickStrikesKey = new NamespacedKey(plugin, "perk_quick_strikes");
    }

    public void start() {
        // The first run comes after 10 ticks, and later runs come every 10 ticks. The returned id
        // is kept so stop() can cancel the task.
        taskId = plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                tick(player);
            }
        }, TASK_INTERVAL_TICKS, TASK_INTERVAL_TICKS);
    }

    /**
     * Cancels the task first and then clears all per-player state, so exhaustion and regeneration
     * delays do not carry over into a later start().
     */
    public void stop() {
        if (taskId != -1) {
            plugin.getServer().getScheduler().cancelTask(taskId);
            taskId = -1;
        }
        exhaustedPlayers.clear();
        sprintStopTime.clear();
        lastAttackTime.clear();
        nextExhaustedAttackTime.clear();
    }

    /**
     * Drops only this service's runtime entries, so a returning player starts with no exhaustion
     * or delays. Stored stamina and health stay in the profile.
     */
    public void onPlayerQuit(Player player) {
        exhaustedPlayers.remove(player.getUniqueId());
        sprintStopTime.remove(player.getUniqueId());
        lastAttackTime.remove(player.getUniqueId());
        nextExhaustedAttackTime.remove(player.getUniqueId());
    }

    /**
     * LOWEST priority runs before handlers at higher priorities, so exhausted swings are cancelled
     * early. ignoreCancelled skips hits that were already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onWeaponAttack(EntityDamageByEntityEvent event) {
        // The attacker is either the direct damager or the player who shot the projectile. Any
        // other damager gives null, and the hit is ignored.
        Player player = event.getDamager() instanceof Player direct ? direct : event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter ? shooter : null;
        // Non-living targets and self-hits, such as a player's own projectile, cost no stamina.
        if (player == null || !(event.getEntity() instanceof LivingEntity) || event.getEntity() == player) {
            return;
        }
        if (!plugin.getCharacterManager().isUnlocked(player) || !config.isWorldEnabled(player.getWorld())) {
            return;
        }
        if (player.getGameMode() == GameMode.CREATIVE || player.hasPermission("lotn.bypass.survival")) {
            return;
        }

        // The held item decides whether the hit counts. A hit with a non-weapon neither costs
        // stamina nor restarts the regeneration delay.
        ItemStack weapon = resolveAttackWeapon(player, event.getDamager());
        if (!SkillLoreService.isWeapon(weapon)) {
            return;
        }

        long now = System.currentTimeMillis();
        UUID id = player.getUniqueId();
        // The time is stored before the stamina check, so even a cancelled exhausted swing pushes
        // back regeneration.
        lastAttackTime.put(id, now);

        PlayerProfile profile = profiles.get(player);
        double stamina = profile.getStamina();
        // At empty stamina the hit is not weakened but rate-limited. For example, a cooldown of 24
        // ticks × 50 ms = 1200 ms: a hit at t goes through, and hits until t+1200 are cancelled.
        if (stamina <= 0.0) {
            exhaustedPlayers.add(id);
            long readyAt = nextExhaustedAttackTime.getOrDefault(id, 0L);
            if (now < readyAt) {
                event.setCancelled(true);
                return;
            }
            // Math.max keeps the cooldown at least one tick even when the configured value is zero
            // or negative.
            int cooldown = Math.max(1, config.main().getInt("vitals.attacks.exhausted-cooldown-ticks", 24));
            nextExhaustedAttackTime.put(id, now + cooldown * 50L);
            // The vanilla item cooldown on the weapon's material lets the client show the same
            // wait the server enforces.
            player.setCooldown(weapon.getType(), cooldown);
            player.sendActionBar(Component.text(ChatColor.RED + "Exhausted - attacks are slower"));
            return;
        }

        // Example: a sword costs 2.0 × 0.5 = 1.0. With 0.6 stamina left, the result clamps to 0
        // and the player becomes exhausted.
        double cost = attackCost(weapon);
        profile.setStamina(Math.max(0.0, stamina - cost));
        // The value is re-read after the clamp, so exhaustion starts exactly when stamina lands on
        // zero.
        if (profile.getStamina() <= 0.0) {
            exhaustedPlayers.add(id);
        }
    }

    /**
     * A thrown spear is charged as its own item. For other projectiles, if the main hand holds no
     * ranged weapon, trident or spear, a ranged off-hand item is used. Example: a sword in the
     * main hand and a crossbow in the off hand means an arrow hit is charged as ranged. Melee hits
     * always use the main hand.
     */
    private ItemStack resolveAttackWeapon(Player player, Entity damager) {
        if (damager instanceof AbstractArrow arrow && ItemProgressionService.isThrownSpear(arrow.getItemStack())) {
            return arrow.getItemStack();
        }
        boolean projectile = damager instanceof Projectile;
        ItemStack main = player.getInventory().getItemInMainHand();
        if (projectile && !CustomEnchantType.Target.isRanged(main.getType()) && main.getType() != Material.TRIDENT && !ItemProgressionService.isSpear(main.getType())) {
            ItemStack off = player.getInventory().getItemInOffHand();
            return CustomEnchantType.Target.isRanged(off.getType()) ? off : main;
        }
        return main;
    }

    /**
     * Checks run in a fixed order: mace, then trident, spear or a display name containing "spear",
     * then material names ending in "_AXE", then ranged, and anything else falls back to the sword
     * cost. So an axe renamed to include "spear" pays the spear cost. A pickaxe does not match
     * "_AXE", because its name ends in "KAXE".
     */
    private double attackCost(ItemStack weapon) {
        String name = weapon.getType().name();
        double cost;
        if (weapon.getType() == Material.MACE) {
            cost = config.main().getDouble("vitals.attacks.mace-cost", 5.0);
        } else if (weapon.getType() == Material.TRIDENT || ItemProgressionService.isSpear(weapon.getType()) || cleanName(weapon).contains("spear")) {
            cost = config.main().getDouble("vitals.attacks.spear-cost", 3.0);
        } else if (name.endsWith("_AXE")) {
            cost = config.main().getDouble("vitals.attacks.axe-cost", 3.5);
        } else if (CustomEnchantType.Target.isRanged(weapon.getType())) {
            cost = config.main().getDouble("vitals.attacks.ranged-cost", 2.5);
        } else {
            cost = config.main().getDouble("vitals.attacks.sword-cost", 2.0);
        }
        // The global drain multiplier also scales sprint and shield drain. A negative product is
        // clamped to zero, so an attack never adds stamina.
        return Math.max(0.0, cost * config.main().getDouble("vitals.stamina-drain-multiplier", 0.5));
    }

    /**
     * Lowercases the colour-stripped display name, or returns an empty string when the item has
     * none, so the "spear" check then fails.
     */
    private String cleanName(ItemStack item) {
        return item.hasItemMeta() && item.getItemMeta().hasDisplayName()
                ? ChatColor.stripColor(item.getItemMeta().getDisplayName()).toLowerCase(Locale.ROOT)
                : "";
    }


    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerSprint(PlayerToggleSprintEvent event) {
        Player player = event.getPlayer();

        // Stop times are recorded before the creative, flight and permission checks, so every stop
        // starts the regeneration delay.
        if (!event.isSprinting()) {
            sprintStopTime.put(player.getUniqueId(), System.currentTimeMillis());
            return;
        }

        // Creative, flying and bypass players may always start sprinting.
        if (player.getGameMode() == GameMode.CREATIVE || player.isFlying()) return;
        if (player.hasPermission("lotn.bypass.survival")) return;

        // Broken leg can disable sprinting entirely.
        if (plugin.getBrokenLegService() != null
                && plugin.getBrokenLegService().hasBrokenLeg(player)
                && plugin.getBrokenLegService().isSprintingDisabled()) {
            // Cancelling the event and also calling setSprinting(false) keeps the server-side
            // sprint state off, not just the toggle.
            event.setCancelled(true);
            player.setSprinting(false);
            return;
        }

        // An exhausted player stays blocked until regeneration clears the flag past the recovery
        // threshold, even if some stamina has already returned.
        if (exhaustedPlayers.contains(player.getUniqueId())) {
            event.setCancelled(true);
            player.setSprinting(false);
            player.sendMessage(ChatColor.RED + "LotN: You are exhausted! Wait for stamina to recover.");
            return;
        }

        PlayerProfile profile = profiles.get(player);
        // Covers empty stamina without the exhausted flag, for example drained by blocking with no
        // sprint; no message is sent.
        if (profile.getStamina() <= 0) {
            event.setCancelled(true);
            player.setSprinting(false);
            return;
        }

        // Example with capacity 200: weight 210 gives 1.05 and the sprint is cancelled with a
        // message; weight 230 gives 1.15, the sprint is allowed here, and the tick stops it.
        double weightRatio = getWeightRatio(player, profile);
        if (weightRatio >= WEIGHT_NO_SPRINT_THRESHOLD && weightRatio < WEIGHT_SLOWNESS_THRESHOLD) {
            event.setCancelled(true);
            player.setSprinting(false);
            player.sendMessage(ChatColor.YELLOW + "LotN: Too heavy to sprint!");
        }
    }

    /**
     * Weight and capacity are refreshed first so that stamina regeneration and penalties in this
     * same tick use the current ratio. The bars are sent last, so they show this tick's values.
     */
    public void tick(Player player) {
        PlayerProfile profile = profiles.get(player);

        boolean weightEnabled = config.main().getBoolean("systems.weight", true)
                && config.isWorldEnabled(player.getWorld());

        if (weightEnabled) {
            // Recomputed from the full inventory every tick while the weight system is on in this
            // world.
            double weight = ItemWeightService.calculateInventoryWeight(player.getInventory());
            profile.setCarryWeight(weight);
            syncCarryCapacity(player, profile);
        } else {
            // Weight system disabled — zero out stored weight so it never impacts stamina
            profile.setCarryWeight(0);
        }

        syncHealth(player);
        updateStamina(player, profile);
        updateMagicka(player, profile);
        applyMovementSpeed(player);

        // Bypass players still get carry weight and capacity computed, but no slowness or sprint
        // stop.
        if (weightEnabled && !player.hasPermission("lotn.bypass.survival")) {
            applyWeightPenalties(player, profile);
        }
        // Enchant armor effects are reapplied every tick, independent of weight.
        customEnchants.applyArmorEffects(player);
        applyPerkAttributes(player, profile);
        sendBars(player, profile);
    }

    /**
     * Capacity is base + min(heavyMax, max(rank × per-rank, perk)) + min(lightMax, max(rank ×
     * per-rank, perk)) + attribute bonus, then multiplied by the alchemy factor. Node ranks and
     * perks do not stack; the larger one wins. Example: base 200, iron skin rank 3 gives 30, agile
     * rank 6 gives 36 capped to 30, and the attribute bonus is 0, so capacity is 260; a 1.5
     * alchemy factor makes it 390.
     */
    private void syncCarryCapacity(Player player, PlayerProfile profile) {
        double base = config.main().getDouble("weight.base-capacity", 200.0);
        int ironSkinRank = profile.getNodeRank(SkillNodeType.HA_IRON_SKIN);
        double heavyBonus = Math.max(
                ironSkinRank * config.main().getDouble("weight.heavy-armor-capacity-per-rank", 10.0),
                plugin.getPerkManager().getDoubleEffect(profile, "iron_skin", "carry-capacity", 0.0)
        );
        double heavyMax = config.main().getDouble("weight.heavy-armor-capacity-max", 50.0);
        int agileRank = profile.getNodeRank(SkillNodeType.LA_AGILE_DEFENSE);
        double lightBonus = Math.max(
                agileRank * config.main().getDouble("weight.light-armor-capacity-per-rank", 6.0),
                plugin.getPerkManager().getDoubleEffect(profile, "agile_defense", "carry-capacity", 0.0)
        );
        double lightMax = config.main().getDouble("weight.light-armor-capacity-max", 30.0);
        double max = base + Math.min(heavyMax, heavyBonus) + Math.min(lightMax, lightBonus)
                + attributes.getCarryCapacityBonus(profile);
        // The alchemy manager may be absent, and then no multiplier applies.
        if (plugin.getAlchemyManager() != null) {
            max *= plugin.getAlchemyManager().getWeightCapacityMultiplier(player);
        }
        profile.setMaxCarryWeight(max);
    }

    private double getWeightRatio(Player player, PlayerProfile profile) {
        double max = profile.getMaxCarryWeight();
        // Zero or negative capacity counts as unloaded rather than dividing by it.
        if (max <= 0) return 0.0;
        return profile.getCarryWeight() / max;
    }

    private void applyWeightPenalties(Player player, PlayerProfile profile) {
        if (player.getGameMode() == GameMode.CREATIVE || player.isFlying()) return;

        // Broken leg: no slowness effect, only prevent sprinting if over-encumbered
        if (plugin.getBrokenLegService() != null && plugin.getBrokenLegService().hasBrokenLeg(player)) {
            double ratio = getWeightRatio(player, profile);
            if (ratio >= WEIGHT_NO_SPRINT_THRESHOLD && player.isSprinting()) {
                player.setSprinting(false);
            }
            return;
        }
        double ratio = getWeightRatio(player, profile);
        if (ratio >= WEIGHT_SLOWNESS_THRESHOLD) {
            // Fifteen ticks outlasts the 10-tick interval. Level I is renewed when it would run out
            // before the next check, so it never lapses while the load lasts; a stronger slowness,
            // such as exhaustion, is never replaced by level I.
            PotionEffect slowness = player.getPotionEffect(PotionEffectType.SLOWNESS);
            if (slowness == null || slowness.getAmplifier() == 0 && slowness.getDuration() <= TASK_INTERVAL_TICKS) {
                // The arguments are duration 15 ticks, amplifier 0 (level I), ambient, no
                // particles and no icon, so the effect works without being shown to the player.
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 15, 0, true, false, false));
            }
            if (player.isSprinting()) {
                player.setSprinting(false);
            }
        } else if (ratio >= WEIGHT_NO_SPRINT_THRESHOLD) {
            if (player.isSprinting()) {
                player.setSprinting(false);
            }
        }
    }

    /**
     * Profile health is in display units. Dividing by the configured ratio gives the vanilla base
     * max health. Example: 100 / 5 = 20 HP, with a floor of 1. The client view is then scaled to
     * the configured heart count whatever the real maximum is.
     */
    public void syncHealth(Player player) {
        PlayerProfile profile = profiles.get(player);
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth == null) {
            return;
        }

        double totalMaxHealth = profile.getMaxHealth();
        double minecraftHealth = totalMaxHealth / config.main().getDouble("vitals.health-display-per-minecraft-health", 5.0);
        maxHealth.setBaseValue(Math.max(1.0, minecraftHealth));
        // getValue() includes attribute modifiers, so current health is clamped to the effective
        // maximum rather than the base value.
        if (player.getHealth() > maxHealth.getValue()) {
            player.setHealth(maxHealth.getValue());
        }
        player.setHealthScaled(true);
        player.setHealthScale(config.main().getDouble("vitals.health-scale", 20.0));
    }

    /**
     * Spends one upgrade point, or stops without changes if none is left. Example: an upgrade of
     * 10 display points with a ratio of 5 adds 2 vanilla HP to both the maximum and current
     * health.
     */
    public void chooseHealth(Player player) {
        PlayerProfile profile = profiles.get(player);
        if (!profile.consumeUpgradePoint()) {
            player.sendMessage(ChatColor.RED + "LotN: You do not have any upgrade points.");
            return;
        }
        double increase = config.main().getDouble("vitals.health-upgrade", 10.0);
        double displayRatio = config.main().getDouble("vitals.health-display-per-minecraft-health", 5.0);
        double minecraftIncrease = increase / displayRatio;
        profile.setMaxHealth(profile.getMaxHealth() + increase);
        // The new maximum must be in place before current health is raised; otherwise the min()
        // below would clamp the heal to the old maximum.
        syncHealth(player);
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth != null) {
            double newHealth = Math.min(player.getHealth() + minecraftIncrease, maxHealth.getValue());
            player.setHealth(newHealth);
        }
        profiles.save(profile);
        player.sendMessage(ChatColor.GREEN + "LotN: Max health increased by " + Math.round(increase) + ".");
    }

    /**
     * Raises the stored maximum and current stamina by the same amount. Current stamina is not
     * clamped here; the next tick clamps it to the effective maximum from the attributes.
     */
    public void chooseStamina(Player player) {
        PlayerProfile profile = profiles.get(player);
        if (!profile.consumeUpgradePoint()) {
            player.sendMessage(ChatColor.RED + "LotN: You do not have any upgrade points.");
            return;
        }
        double increase = config.main().getDouble("vitals.stamina-upgrade", 10.0);
        profile.setMaxStamina(profile.getMaxStamina() + increase);
        profile.setStamina(profile.getStamina() + increase);
        profiles.save(profile);
        player.sendMessage(ChatColor.GREEN + "LotN: Max stamina increased by " + Math.round(increase) + ".");
    }

    /**
     * Works the same way as chooseStamina. updateMagicka clamps current magicka to the effective
     * maximum on the next tick.
     */
    public void chooseMagicka(Player player) {
        PlayerProfile profile = profiles.get(player);
        if (!profile.consumeUpgradePoint()) {
            player.sendMessage(ChatColor.RED + "LotN: You do not have any upgrade points.");
            return;
        }
        double increase = config.main().getDouble("vitals.magicka-upgrade", 10.0);
        profile.setMaxMagicka(profile.getMaxMagicka() + increase);
        profile.setMagicka(profile.getMagicka() + increase);
        profiles.save(profile);
        player.sendMessage(ChatColor.BLUE + "LotN: Max magicka increased by " + Math.round(increase) + ".");
    }

    /**
     * Converts the vanilla health fraction back to display units. Example: 15 of 20 HP with a
     * profile maximum of 100 gives 75. A missing or non-positive maximum gives 0.
     */
    public double getDisplayedHealth(Player player) {
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth == null || maxHealth.getValue() <= 0) {
            return 0;
        }
        PlayerProfile profile = profiles.get(player);
        double healthRatio = player.getHealth() / maxHealth.getValue();
        return healthRatio * profile.getMaxHealth();
    }

    public boolean isExhausted(Player player) {
        return exhaustedPlayers.contains(player.getUniqueId());
    }

    /**
     * Each call covers one 0.5-second step. In creative or flight, stamina refills and exhaustion
     * and the sprint delay are cleared, but lastAttackTime is kept.
     */
    private void updateStamina(Player player, PlayerProfile profile) {
        double effectiveMax = getEffectiveMaxStamina(profile);
        if (player.getGameMode() == GameMode.CREATIVE || player.isFlying()) {
            profile.setStamina(effectiveMax);
            exhaustedPlayers.remove(player.getUniqueId());
            sprintStopTime.remove(player.getUniqueId());
            return;
        }

        double seconds = TASK_INTERVAL_TICKS / 20.0;
        // When the player is both sprinting and blocking, the shield drain rate is used.
        boolean usingStamina = player.isSprinting() || player.isBlocking();
        double stamina = profile.getStamina();

        if (usingStamina) {
            sprintStopTime.remove(player.getUniqueId());
            // Example with default config: sprinting drains 12 × 0.5 × 0.5 = 3 per tick, and
            // blocking drains 16 × 0.5 × 0.5 = 4.
            double drain = player.isBlocking() ? config.main().getDouble("vitals.stamina-shield-drain-per-second", 16.0)
                    : config.main().getDouble("vitals.stamina-sprint-drain-per-second", 12.0);
            drain *= config.main().getDouble("vitals.stamina-drain-multiplier", 0.5);
            stamina -= drain * seconds;
        } else {
            // Regeneration waits until 3500 ms after the last sprint stop and until the attack
            // delay after the last counted hit; either one blocks it.
            Long stopTime = sprintStopTime.get(player.getUniqueId());
            long delayMs = 3500L;
            boolean inRegenDelay = stopTime != null && (System.currentTimeMillis() - stopTime) < delayMs;
            Long attackTime = lastAttackTime.get(player.getUniqueId());
            // The default is 80 ticks × 50 = 4000 ms. A negative setting is clamped to zero, which
            // disables the attack delay.
            long attackDelayMs = Math.max(0L, config.main().getLong("vitals.attacks.regeneration-delay-ticks", 80L)) * 50L;
            inRegenDelay = inRegenDelay || (attackTime != null && (System.currentTimeMillis() - attackTime) < attackDelayMs);
            if (!inRegenDelay) {
                double regenRate = config.main().getDouble("vitals.stamina-regen-per-second", 18.0);
                double weightRatio = getWeightRatio(player, profile);
                // Only the [0.91, 1.01) band slows regeneration. Heavier loads regenerate at the
                // full rate but are stopped from sprinting.
                if (weightRatio >= WEIGHT_SLOW_REGEN_THRESHOLD && weightRatio < WEIGHT_NO_SPRINT_THRESHOLD) {
                    regenRate *= config.main().getDouble("weight.heavy-regen-multiplier", 0.5);
                }
                if (config.main().getBoolean("systems.temperature", true)
                        && !player.hasPermission("lotn.bypass.survival")) {
                    // The temperature multiplier passes through the attribute softening before it
                    // is applied.
                    regenRate *= attributes.softenTemperatureMultiplier(profile, temperature.getStaminaRegenMultiplier(player));
                }
                // Example: 18 per second × 0.5 = 9 stamina per tick, before the weight and
                // temperature factors.
                stamina += regenRate * seconds;
                double recoveryThreshold = config.main().getDouble("vitals.exhaustion-recovery-threshold", 0.25);
                // Exhaustion clears only above the threshold fraction, for example more than 25 of
                // 100. remove() returns true only if the player was in the set, so the message
                // appears once.
                if (stamina > effectiveMax * recoveryThreshold && exhaustedPlayers.remove(player.getUniqueId())) {
                    player.sendMessage(ChatColor.GREEN + "LotN: Stamina recovered!");
                }
            }
        }

        // Capped at the effective maximum, so a lowered attribute maximum also trims stored
        // stamina.
        profile.setStamina(Math.min(effectiveMax, stamina));
        if (profile.getStamina() <= 0) {
            // Only sprinting at empty stamina triggers the exhaustion slowness. Blocking at empty
            // stamina lowers the shield and puts shields on a cooldown.
            if (player.isSprinting()) {
                player.setSprinting(false);
                applyExhaustion(player);
            }
            if (player.isBlocking()) {
                player.clearActiveItem();
                player.setCooldown(Material.SHIELD, config.main().getInt("vitals.empty-stamina-shield-cooldown-ticks", 25));
            }
        }
    }

    /**
     * Membership in the exhausted set makes this run once per exhaustion. An attack that emptied
     * stamina has already added the player, so sprinting to empty afterwards brings no slowness.
     * Example: level 5 becomes amplifier 4, and 40 ticks shows as 40 / 20 = 2 seconds; integer
     * division would show 50 ticks as 2 as well.
     */
    private void applyExhaustion(Player player) {
        if (exhaustedPlayers.contains(player.getUniqueId())) {
            return;
        }
        exhaustedPlayers.add(player.getUniqueId());

        int durationTicks = config.main().getInt("vitals.exhaustion-duration-ticks", 40);
        int slownessLevel = config.main().getInt("vitals.exhaustion-slowness-level", 5);

        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, durationTicks, slownessLevel - 1, false, true, true));
        player.sendMessage(ChatColor.RED + "LotN: Exhausted! Slowness " + slownessLevel + " for " + (durationTicks / 20) + " seconds.");
    }

    /**
     * Magicka regenerates even in creative, by default at 20 × 0.5 = 10 per tick, scaled by the
     * softened temperature healing multiplier. This method also runs the rebreathing and revealing
     * enchant effects each tick.
     */
    private void updateMagicka(Player player, PlayerProfile profile) {
        double seconds = TASK_INTERVAL_TICKS / 20.0;
        double magicka = profile.getMagicka();
        double regenRate = config.main().getDouble("vitals.magicka-regen-per-second", 20.0);
        if (config.main().getBoolean("systems.temperature", true)
                && !player.hasPermission("lotn.bypass.survival")) {
            regenRate *= attributes.softenTemperatureMultiplier(profile, temperature.getHealingMultiplier(player));
        }
        magicka += regenRate * seconds;
        profile.setMagicka(Math.min(getEffectiveMaxMagicka(profile), magicka));

        // Adds the configured number of air ticks every half second while air is below the
        // maximum, capped at the maximum.
        if (customEnchants.hasRebreathing(player) && player.getRemainingAir() < player.getMaximumAir()) {
            int replenish = config.customEnchants().getInt("effects.rebreathing.air-replenish-ticks", 300);
            player.setRemainingAir(Math.min(player.getMaximumAir(), player.getRemainingAir() + replenish));
        }

        // Invisible living entities within a 16-block box start glowing and are reset after 40
        // ticks. Skipping entities that already glow avoids queuing a new reset on every tick.
        if (customEnchants.hasRevealing(player)) {
            for (Entity e : player.getWorld().getNearbyEntities(
                    player.getLocation(), 16, 16, 16)) {
                if (e instanceof LivingEntity le && le != player && !le.isGlowing()
                        && le.hasPotionEffect(PotionEffectType.INVISIBILITY)) {
                    le.setGlowing(true);
                    plugin.getServer().getScheduler().runTaskLater(plugin, () -> le.setGlowing(false), 40L);
                }
            }
        }
    }

    /**
     * Bonuses add together and scale the vanilla default walk speed of 0.2, clamped to [0, 1].
     * Example: windwalker 0.05, swift movement 0.03 and windstep 5% (0.05) with an attribute
     * multiplier of 1.0 give 0.2 × 1.13 = 0.226; a broken-leg factor of 0.5 halves that to 0.113.
     * The walk speed is overwritten every tick.
     */
    private void applyMovementSpeed(Player player) {
        PlayerProfile profile = profiles.get(player);
        double bonus = customEnchants.getWindwalkerBonus(player);
        if (profile.hasStartedNode(SkillNodeType.LA_SWIFT_MOVEMENT) && isFullLightArmor(player)) {
            bonus += config.skills().getDouble("light_armor.swift-movement-speed", 0.03);
        }
        if (isFullLightArmor(player)) {
            bonus += plugin.getPerkManager().getDoubleEffect(profile, "windstep", "movement-speed-percent", 0.0) / 100.0;
        }
        bonus += attributes.getMovementMultiplier(profile) - 1.0;

        double multiplier = 1.0 + bonus;

        // Broken leg movement penalty
        if (plugin.getBrokenLegService() != null
                && plugin.getBrokenLegService().hasBrokenLeg(player)
                && !player.hasPermission("lotn.bypass.survival")) {
            multiplier *= plugin.getBrokenLegService().getMovementSpeedMultiplier();
        }

        float speed = (float) Math.max(0.0, Math.min(1.0, 0.2 * multiplier));
        player.setWalkSpeed(speed);
    }

    /**
     * Each tick removes the first modifier with the perk key and then re-adds it if the perk still
     * applies. Unshaken counts heavy armor pieces, 4 by default. Quick strikes uses
     * MULTIPLY_SCALAR_1, so 10% becomes 0.1 and multiplies attack speed by 1.1.
     */
    private void applyPerkAttributes(Player player, PlayerProfile profile) {
        AttributeInstance knockback = player.getAttribute(Attribute.KNOCKBACK_RESISTANCE);
        if (knockback != null) {
            knockback.getModifiers().stream()
                    .filter(modifier -> modifier.getKey().equals(unshakenKey))
                    .findFirst()
                    .ifPresent(knockback::removeModifier);
            int requiredPieces = plugin.getPerkManager().getIntEffect(profile, "unshaken", "required-pieces", 4);
            double value = plugin.getPerkManager().getDoubleEffect(profile, "unshaken", "knockback-resistance", 0.0);
            if (value > 0.0 && countArmorPieces(player, false) >= requiredPieces) {
                knockback.addModifier(new AttributeModifier(unshakenKey, value, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.ANY));
            }
        }

        AttributeInstance attackSpeed = player.getAttribute(Attribute.ATTACK_SPEED);
        if (attackSpeed != null) {
            attackSpeed.getModifiers().stream()
                    .filter(modifier -> modifier.getKey().equals(quickStrikesKey))
                    .findFirst()
                    .ifPresent(attackSpeed::removeModifier);
            double percent = plugin.getPerkManager().getDoubleEffect(profile, "quick_strikes", "attack-speed-percent", 0.0) / 100.0;
            if (percent > 0.0) {
                attackSpeed.addModifier(new AttributeModifier(quickStrikesKey, percent, AttributeModifier.Operation.MULTIPLY_SCALAR_1, EquipmentSlotGroup.ANY));
            }
        }
    }

    /**
     * Each resource gets ten segments from its rounded fraction. Example: stamina 37 of 100 gives
     * 3.7, which rounds to 4 filled bars. Numbers are shown as rounded current / maximum.
     */
    private void sendBars(Player player, PlayerProfile profile) {
        double health = getDisplayedHealth(player);
        double maxHealth = profile.getMaxHealth();
        double stamina = profile.getStamina();
        double maxStamina = getEffectiveMaxStamina(profile);
        double magicka = profile.getMagicka();
        double maxMagicka = getEffectiveMaxMagicka(profile);

        int healthBars = (int) Math.round((health / maxHealth) * 10);
        int staminaBars = (int) Math.round((stamina / maxStamina) * 10);
        int magickaBars = (int) Math.round((magicka / maxMagicka) * 10);

        String healthBar = buildBar(healthBars, ChatColor.RED, ChatColor.DARK_RED);
        String staminaBar = buildBar(staminaBars, ChatColor.GREEN, ChatColor.DARK_GREEN);
        String magickaBar = buildBar(magickaBars, ChatColor.BLUE, ChatColor.DARK_BLUE);

        Long stopTime = sprintStopTime.get(player.getUniqueId());
        boolean inDelay = stopTime != null && (System.currentTimeMillis() - stopTime) < 3500L;

        String text = healthBar + ChatColor.WHITE + " " + Math.round(health) + ChatColor.DARK_GRAY + "/" + ChatColor.WHITE + Math.round(maxHealth) + ChatColor.DARK_GRAY + " | "
                + staminaBar + ChatColor.WHITE + " " + Math.round(stamina) + ChatColor.DARK_GRAY + "/" + ChatColor.WHITE + Math.round(maxStamina) + ChatColor.DARK_GRAY + " | "
                + magickaBar + ChatColor.WHITE + " " + Math.round(magicka) + ChatColor.DARK_GRAY + "/" + ChatColor.WHITE + Math.round(maxMagicka);
        player.sendActionBar(Component.text(text));
    }

    /**
     * Segments below the filled count use the fill colour and the rest use the empty colour. A
     * count above 10 fills every segment, and a negative count fills none.
     */
    private String buildBar(int filled, ChatColor fillColor, ChatColor emptyColor) {
        StringBuilder bar = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            if (i < filled) {
                bar.append(fillColor).append("|");
            } else {
                bar.append(emptyColor).append("|");
            }
        }
        return bar.toString();
    }

    /**
     * Armor contents cover the four armor slots. Any empty slot or piece that is not light armor
     * fails the check.
     */
    private boolean isFullLightArmor(Player player) {
        ItemStack[] armor = player.getInventory().getArmorContents();
        if (armor.length < 4) {
            return false;
        }
        for (ItemStack item : armor) {
            if (item == null || item.getType() == Material.AIR || !SkillLoreService.isLightArmor(item.getType())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The flag selects light or heavy armor classification. Empty slots are never counted.
     */
    private int countArmorPieces(Player player, boolean light) {
        int count = 0;
        for (ItemStack item : player.getInventory().getArmorContents()) {
            if (item != null && !item.getType().isAir()
                    && (light ? SkillLoreService.isLightArmor(item.getType()) : SkillLoreService.isHeavyArmor(item.getType()))) {
                count++;
            }
        }
        return count;
    }

    /**
     * The effective maximum comes from the attribute manager, not straight from the stored profile
     * maximum.
     */
    public double getEffectiveMaxStamina(PlayerProfile profile) {
        return attributes.getMaxStamina(profile);
    }

    public double getEffectiveMaxMagicka(PlayerProfile profile) {
        return attributes.getMaxMagicka(profile);
    }

    /**
     * Converts display points to vanilla HP, with the ratio floored at 0.1. Example: 25 / 5 = 5
     * HP, capped at the current maximum. Non-positive amounts do nothing.
     */
    public void restoreHealth(Player player, double displayedPoints) {
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth == null || displayedPoints <= 0.0) {
            return;
        }
        double ratio = config.main().getDouble("vitals.health-display-per-minecraft-health", 5.0);
        player.setHealth(Math.min(maxHealth.getValue(), player.getHealth() + (displayedPoints / Math.max(0.1, ratio))));
    }

    /**
     * Caps at the effective maximum and saves the profile at once, unlike the tick, which only
     * changes it in memory.
     */
    public void restoreStamina(Player player, double points) {
        if (points <= 0.0) {
            return;
        }
        PlayerProfile profile = profiles.get(player);
        profile.setStamina(Math.min(getEffectiveMaxStamina(profile), profile.getStamina() + points));
        profiles.save(profile);
    }
}
