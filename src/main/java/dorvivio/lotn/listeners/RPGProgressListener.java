/*
 * Turns vanilla Bukkit events into skill experience through SkillManager and quest progress
 * through QuestManager. Every handler runs at MONITOR except the fish and quit handlers. Bow and
 * crossbow shots are kept in the shots map, keyed by projectile UUID, from the moment they are
 * fired. A later hit can then be credited to Archery and given a bonus for distance from the
 * launch point. An entry leaves the map on a damaging hit, one tick after any hit by that
 * projectile, or when its shooter quits. Ore and log blocks placed by players are tagged with
 * block metadata, so breaking them again earns no XP and records no quests.
 */
package dorvivio.lotn.listeners;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.events.FishCaughtEvent;
import dorvivio.lotn.items.ItemProgressionService;
import dorvivio.lotn.quests.QuestManager;
import dorvivio.lotn.quests.QuestObjectiveType;
import dorvivio.lotn.skills.SkillManager;
import dorvivio.lotn.skills.SkillType;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;

/** Converts vanilla player actions into the RPG skill, quest, and item progression systems. */
public final class RPGProgressListener implements Listener {
    private final LotN plugin;
    private final ConfigManager config;
    private final SkillManager skills;
    private final QuestManager quests;
    /**
     * Each entry holds the shooter's UUID, a copy of the launch location and the weapon type. It
     * is read and changed only inside event handlers and runTask callbacks, which Bukkit runs on
     * the main server thread.
     */
    private final Map<UUID, ShotRecord> shots = new HashMap<>();

    public RPGProgressListener(LotN plugin, ConfigManager config, SkillManager skills, QuestManager quests) {
        this.plugin = plugin;
        this.config = config;
        this.skills = skills;
        this.quests = quests;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent event) {
        // The handler stops when the shooter is not a player, when the launched entity is not a
        // Projectile, or when the event carries no bow item.
        if (!(event.getEntity() instanceof Player player) || !(event.getProjectile() instanceof Projectile projectile) || event.getBow() == null) {
            return;
        }
        Material weapon = event.getBow().getType();
        if (weapon != Material.BOW && weapon != Material.CROSSBOW) {
            return;
        }
        // The clone keeps the recorded origin fixed even if the returned Location object is
        // changed later.
        shots.put(projectile.getUniqueId(), new ShotRecord(player.getUniqueId(), projectile.getLocation().clone(), weapon));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCombat(EntityDamageByEntityEvent event) {
        Player attacker = resolveAttacker(event);
        // No combat XP is given while the combat effect service reports that it is dealing bleed
        // or secondary damage to this target. The hit must also have a player attacker, a valid
        // living target and positive final damage.
        if (attacker != null
                && !plugin.getCombatEffectService().isProcessingBleed(event.getEntity().getUniqueId())
                && !plugin.getCombatEffectService().isProcessingSecondaryDamage(event.getEntity().getUniqueId())
                && event.getEntity() instanceof LivingEntity target
                && isValidCombatTarget(attacker, target, event)
                && event.getFinalDamage() > 0) {
            SkillType skill = combatSkill(event, attacker);
            if (skill != null) {
                double raw = calculateCombatXp(attacker, target, event, skill);
                // The raw amount is already capped per hit by calculateCombatXp. The skill manager
                // then applies its diminishing step for this attacker and target pair.
                double awarded = skills.applyCombatDiminishing(attacker, target, raw);
                if (awarded > 0) {
                    skills.awardExperience(attacker, skill, awarded, "combat");
                }
                // Sneak XP is a fraction of the combat XP actually awarded. For example, 10
                // awarded times 0.35 gives 3.5 Sneak XP, throttled by the 400 cooldown under the
                // key "concealed-strike".
                if (attacker.isSneaking()) {
                    skills.awardWithCooldown(attacker, SkillType.SNEAK,
                            awarded * config.skills().getDouble("xp-sources.combat.sneak-multiplier", 0.35),
                            "concealed-strike", 400L);
                }
            }
        }
        // The defender branch is independent of the attacker branch, so one player-versus-player
        // hit can feed both players.
        if (event.getEntity() instanceof Player defender && isValidIncomingCombatDamage(defender, event)) {
            double blocked = blockedDamage(event);
            if (blocked > 0) {
                // For example, 5 damage blocked times 0.90 gives 4.5 Block XP. A block of 20 gives
                // 18, which is capped to 12.
                double xp = Math.min(config.skills().getDouble("xp-sources.block.max-per-hit", 12.0),
                        blocked * config.skills().getDouble("xp-sources.block.per-damage-prevented", 0.90));
                skills.awardWithCooldown(defender, SkillType.BLOCK, xp, "shield-block", 100L);
            }
            if (event.getFinalDamage() > 0) {
                awardArmorExperience(defender, event.getFinalDamage(), "combat-armor");
                if (plugin.getItemProgressionService().recordArmorDamage(defender, event.getFinalDamage())) {
                    // The inventory lore sync is put off with runTask so that it runs after this
                    // damage event has finished.
                    plugin.getServer().getScheduler().runTask(plugin, () -> plugin.getSkillLoreService().syncInventory(defender));
                }
            }
        }
        // This removal runs only after combatSkill and calculateCombatXp have read the shot
        // record. Removing it earlier would lose the Archery credit and the distance bonus.
        if (event.getDamager() instanceof Projectile projectile) {
            shots.remove(projectile.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEnvironmentalDamage(EntityDamageEvent event) {
        // Bukkit also delivers EntityDamageByEntityEvent to EntityDamageEvent listeners, because
        // it is a subclass. Those hits are skipped here so that onCombat alone handles them.
        if (event instanceof EntityDamageByEntityEvent || !(event.getEntity() instanceof Player player) || event.getFinalDamage() <= 0) {
            return;
        }
        if (config.skills().getBoolean("anti-exploit.allow-environmental-armor-xp", false)) {
            awardArmorExperience(player, event.getFinalDamage(), "environmental-armor");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onProjectileHit(ProjectileHitEvent event) {
        UUID id = event.getEntity().getUniqueId();
        if (!shots.containsKey(id)) {
            return;
        }
        // Removal waits one tick so that a damage event raised for the same impact still finds the
        // record. Shots that miss are cleaned up here, because no damage event ever removes them.
        plugin.getServer().getScheduler().runTask(plugin, () -> shots.remove(id));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Material type = event.getBlock().getType();
        Player player = event.getPlayer();
        // A tagged block loses its tag and then earns neither skill XP nor MINE or BREAK quest
        // progress. The metadata lives only in memory.
        if (event.getBlock().hasMetadata("lotn_player_placed")) {
            event.getBlock().removeMetadata("lotn_player_placed", plugin);
            return;
        }
        if (isOre(type)) {
            // Each ore has its own key built from its material name, such as
            // "xp-sources.mining.ores.DIAMOND_ORE". An ore with no key falls back to default-ore,
            // which is 5.0.
            double xp = config.skills().getDouble("xp-sources.mining.ores." + type.name(),
                    config.skills().getDouble("xp-sources.mining.default-ore", 5.0));
            skills.awardExperience(player, SkillType.MINING, xp, type.name().toLowerCase(Locale.ROOT));
        } else if (Tag.LOGS.isTagged(type)) {
            skills.awardExperience(player, SkillType.WOODCUTTING, config.skills().getDouble("xp-sources.woodcutting.log", 1.0), "log");
        } else if (isMatureCrop(event.getBlock().getBlockData(), type)) {
            skills.awardExperience(player, SkillType.FARMING, config.skills().getDouble("xp-sources.farming.crop", 1.0), "harvest");
            // The handler counts the produce items the block would drop with the tool in the main
            // hand. Math.max(1, count) still records 1 for crops whose drops are not on the
            // produce list, such as nether wart or cocoa.
            int count = event.getBlock().getDrops(player.getInventory().getItemInMainHand(), player).stream()
                    .filter(drop -> isFarmProduce(drop.getType()))
                    .mapToInt(ItemStack::getAmount)
                    .sum();
            quests.record(player, QuestObjectiveType.HARVEST, "FARM_PRODUCE", Math.max(1, count));
        }
        // MINE and BREAK are recorded for every untagged block, whatever its type, including logs
        // and crops.
        quests.record(player, QuestObjectiveType.MINE, type.name(), 1);
        quests.record(player, QuestObjectiveType.BREAK, type.name(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Material type = event.getBlockPlaced().getType();
        // Only ores and logs are tagged. Replanted crops therefore still give Farming XP once they
        // are mature.
        if (isOre(type) || Tag.LOGS.isTagged(type)) {
            event.getBlockPlaced().setMetadata("lotn_player_placed",
                    new FixedMetadataValue(plugin, true));
        }
        // The block material is recorded, such as CARROTS or WHEAT, not the item that was planted.
        if (isCrop(type)) {
            quests.record(event.getPlayer(), QuestObjectiveType.PLANT, type.name(), 1);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // XP is awarded once per event, based on the recipe result type. The amount of the result
        // does not change it.
        Material result = event.getRecipe().getResult().getType();
        double xp = isEquipment(result)
                ? config.skills().getDouble("xp-sources.smithing.equipment-craft", 4.0)
                : config.skills().getDouble("xp-sources.smithing.general-craft", 0.5);
        if (xp > 0) {
            skills.awardExperience(player, SkillType.SMITHING, xp, "craft");
        }
        quests.record(player, QuestObjectiveType.CRAFT, result.name(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSmeltExtract(FurnaceExtractEvent event) {
        Player player = event.getPlayer();
        // For example, taking 8 smelted items gives 8 times 0.60, or 4.8 Smithing XP, and records
        // SMELT progress of 8.
        int amount = Math.max(1, event.getItemAmount());
        quests.record(player, QuestObjectiveType.SMELT, event.getItemType().name(), amount);
        skills.awardExperience(player, SkillType.SMITHING,
                amount * config.skills().getDouble("xp-sources.smithing.smelted-item", 0.60), "smelting");
    }

    @EventHandler
    public void onFishCaught(FishCaughtEvent event) {
        quests.record(event.getPlayer(), QuestObjectiveType.FISH, event.getFish().getTypeId(), 1);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        // Pending shots fired by the leaving player are dropped, because they can no longer be
        // credited.
        shots.entrySet().removeIf(entry -> entry.getValue().shooterId().equals(playerId));
        skills.remove(event.getPlayer());
    }

    /**
     * The result is null for damagers that are neither a player nor a projectile shot by a player,
     * such as mobs.
     */
    private Player resolveAttacker(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        if (damager instanceof Player player) {
            return player;
        }
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player player) {
            return player;
        }
        return null;
    }

    private SkillType combatSkill(EntityDamageByEntityEvent event, Player attacker) {
        Entity damager = event.getDamager();
        // An arrow counts as Archery only when its record exists and belongs to this attacker.
        // Otherwise a thrown spear counts as Two-Handed, and any other arrow gives no skill.
        if (damager instanceof AbstractArrow arrow) {
            ShotRecord shot = shots.get(arrow.getUniqueId());
            if (shot != null && shot.shooterId().equals(attacker.getUniqueId())
                    && (shot.weapon() == Material.BOW || shot.weapon() == Material.CROSSBOW)) {
                return SkillType.ARCHERY;
            }
            if (ItemProgressionService.isThrownSpear(arrow.getItemStack())) {
                return SkillType.TWO_HANDED;
            }
            return null;
        }
        ItemStack weapon = attacker.getInventory().getItemInMainHand();
        Material type = weapon.getType();
        // The suffix check does not match pickaxes, because "DIAMOND_PICKAXE" ends in "KAXE", not
        // "_AXE".
        if (type.name().endsWith("_AXE") || type.name().endsWith("_SPEAR")
                || type == Material.MACE || type == Material.TRIDENT) {
            return SkillType.TWO_HANDED;
        }
        if (type.name().endsWith("_SWORD")) {
            return SkillType.ONE_HANDED;
        }
        return null;
    }

    /**
     * For example, 8 damage times 0.70 gives 5.6. An archery hit 30 blocks from its origin adds a
     * 0.30 bonus, giving 7.28. A tier 3 mob multiplies by 1.16, giving about 8.44, which is below
     * the cap of 12.
     */
    private double calculateCombatXp(Player attacker, LivingEntity target, EntityDamageByEntityEvent event, SkillType skill) {
        double damage = Math.max(0, event.getFinalDamage());
        double baseRate = config.skills().getDouble("xp-sources.combat.per-damage", 0.70);
        double value = damage * baseRate;
        if (skill == SkillType.ARCHERY && event.getDamager() instanceof Projectile projectile) {
            ShotRecord shot = shots.get(projectile.getUniqueId());
            // Comparing worlds avoids Location.distanceSquared, which throws when the two
            // locations are in different worlds.
            if (shot != null && shot.origin().getWorld() == target.getWorld()) {
                double distance = Math.sqrt(shot.origin().distanceSquared(target.getLocation()));
                double maximumBonus = config.skills().getDouble("xp-sources.archery.maximum-distance-bonus", 1.0);
                double bonus = Math.min(maximumBonus,
                        distance * config.skills().getDouble("xp-sources.archery.distance-bonus-per-block", 0.01));
                value *= 1.0 + bonus;
            }
        }
        if (!(target instanceof Player) && plugin.getMobScalingService() != null) {
            int tier = plugin.getMobScalingService().getMobTier(target);
            // Tier 1 or lower adds no bonus, because tier minus 1 is floored at 0.
            value *= 1.0 + Math.max(0, tier - 1) * config.skills().getDouble("xp-sources.combat.mob-tier-bonus", 0.08);
        }
        return Math.min(config.skills().getDouble("xp-sources.combat.max-per-hit", 12.0), Math.max(0.0, value));
    }

    /**
     * The target is checked against these rules in turn: not the attacker, not an armor stand, not
     * invulnerable, then player, pet, hostility and spawn-source rules.
     */
    private boolean isValidCombatTarget(Player attacker, LivingEntity target, EntityDamageByEntityEvent event) {
        if (target == attacker || target instanceof ArmorStand || target.isInvulnerable() || event.getFinalDamage() <= 0) {
            return false;
        }
        if (target instanceof Player targetPlayer) {
            // A player target gives XP only when allow-pvp-xp is on and PvP is enabled in both
            // players' worlds.
            return config.skills().getBoolean("anti-exploit.allow-pvp-xp", false)
                    && attacker.getWorld().getPVP() && targetPlayer.getWorld().getPVP();
        }
        // Hitting your own tamed animal never gives XP.
        if (target instanceof Tameable tameable && tameable.isTamed()
                && tameable.getOwnerUniqueId() != null && tameable.getOwnerUniqueId().equals(attacker.getUniqueId())) {
            return false;
        }
        boolean hostile = target instanceof Monster;
        // Non-Monster targets, such as animals or villagers, need allow-friendly-targets.
        if (!hostile && !config.skills().getBoolean("anti-exploit.allow-friendly-targets", false)) {
            return false;
        }
        if (!config.skills().getBoolean("anti-exploit.allow-plugin-spawned-targets", false) && plugin.getMobScalingService() != null) {
            String source = plugin.getMobScalingService().getSpawnSource(target);
            // Mobs that the scaling service reports as spawned by command, custom code or a spawn
            // egg are rejected unless allow-plugin-spawned-targets is on.
            if (source.equals("COMMAND") || source.equals("CUSTOM") || source.equals("SPAWNER_EGG")) {
                return false;
            }
        }
        return !(event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter && shooter == target);
    }

    private boolean isValidIncomingCombatDamage(Player defender, EntityDamageByEntityEvent event) {
        if (event.isCancelled()) {
            return false;
        }
        Player attacker = resolveAttacker(event);
        if (attacker == defender) {
            return false;
        }
        EntityDamageEvent.DamageCause cause = event.getCause();
        // Only melee, sweep, projectile and entity-explosion causes train Block and armor skills.
        return cause == EntityDamageEvent.DamageCause.ENTITY_ATTACK
                || cause == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK
                || cause == EntityDamageEvent.DamageCause.PROJECTILE
                || cause == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION;
    }

    private double blockedDamage(EntityDamageByEntityEvent event) {
        if (!event.isApplicable(EntityDamageEvent.DamageModifier.BLOCKING)) {
            return 0.0;
        }
        // The BLOCKING modifier is negative when a shield absorbs damage. Negating it gives the
        // amount prevented, so a modifier of -6 becomes 6.
        return Math.max(0.0, -event.getDamage(EntityDamageEvent.DamageModifier.BLOCKING));
    }

    private double armorXp(double damage, int pieces, String path) {
        double rate = config.skills().getDouble("xp-sources." + path + ".per-damage", 0.45);
        // Coverage is the share of the four armor slots filled by that weight class. For example,
        // 10 damage times 0.45 times 2/4 gives 2.25 XP, capped at 8.
        double coverage = Math.max(0.0, Math.min(1.0, pieces / 4.0));
        return Math.min(config.skills().getDouble("xp-sources." + path + ".max-per-hit", 8.0),
                Math.max(0.0, damage * rate * coverage));
    }

    private void awardArmorExperience(Player player, double damage, String source) {
        int light = 0;
        int heavy = 0;
        // Pieces are sorted by material prefix, with golden counted as heavy. A mixed set feeds
        // both skills, each scaled by its own piece count. Items with neither prefix count toward
        // neither class.
        for (ItemStack item : player.getInventory().getArmorContents()) {
            if (item == null) {
                continue;
            }
            String name = item.getType().name();
            if (name.startsWith("LEATHER_") || name.startsWith("CHAINMAIL_")) {
                light++;
            }
            if (name.startsWith("IRON_") || name.startsWith("GOLDEN_")
                    || name.startsWith("DIAMOND_") || name.startsWith("NETHERITE_")) {
                heavy++;
            }
        }
        if (light > 0) {
            // The cooldown key is the source string, so "combat-armor" and "environmental-armor"
            // are throttled separately.
            skills.awardWithCooldown(player, SkillType.LIGHT_ARMOR, armorXp(damage, light, "light-armor"), source, 150L);
        }
        if (heavy > 0) {
            skills.awardWithCooldown(player, SkillType.HEAVY_ARMOR, armorXp(damage, heavy, "heavy-armor"), source, 150L);
        }
    }

    private boolean isOre(Material material) {
        String name = material.name();
        // The _ORE suffix also matches deepslate and nether ore variants.
        return name.endsWith("_ORE") || name.equals("ANCIENT_DEBRIS");
    }

    private boolean isCrop(Material material) {
        String name = material.name();
        return name.equals("WHEAT") || name.equals("CARROTS") || name.equals("POTATOES")
                || name.equals("BEETROOTS") || name.endsWith("_CROP")
                || name.equals("NETHER_WART") || name.equals("COCOA") || name.equals("SWEET_BERRY_BUSH");
    }

    private boolean isMatureCrop(BlockData data, Material material) {
        if (!isCrop(material)) {
            return false;
        }
        // A crop block without age data counts as mature at once. An Ageable crop must be at its
        // maximum age.
        return !(data instanceof Ageable ageable) || ageable.getAge() >= ageable.getMaximumAge();
    }

    private boolean isFarmProduce(Material material) {
        // These are item materials, such as CARROT, while isCrop tests block materials, such as
        // CARROTS.
        return material == Material.WHEAT || material == Material.CARROT || material == Material.POTATO
                || material == Material.BEETROOT || material == Material.WHEAT_SEEDS
                || material == Material.BEETROOT_SEEDS;
    }

    private boolean isEquipment(Material material) {
        String name = material.name();
        return name.endsWith("_SWORD") || name.endsWith("_AXE") || name.endsWith("_PICKAXE")
                || name.endsWith("_SHOVEL") || name.endsWith("_HOE") || name.endsWith("_HELMET")
                || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS")
                || material == Material.SHIELD || material == Material.BOW || material == Material.CROSSBOW;
    }

    /**
     * The origin is the cloned launch location, and the weapon is always BOW or CROSSBOW, as
     * onShoot enforces.
     */
    private record ShotRecord(UUID shooterId, Location origin, Material weapon) { }
}
