/*
 * Gives hostile mobs a rolled family, variant, level and rank when they spawn, and keeps that
 * identity in each entity's persistent data container so it can be read back and restored later.
 * On a spawn event the nearest eligible player's level picks a bracket, and the catalog picks a
 * variant for it. The handler then writes every identity key, multiplies attributes, fills armor
 * slots, snapshots the equipment as bytes and sets the display name, in that order.
 * ensureHologramIdentity and inheritMobLevel reuse the stored keys to restore names and equipment,
 * and the getters read them with fixed defaults when keys are absent. The catalog is shared by
 * spawning and restoring and is replaced whenever reload is called.
 */
package dorvivio.lotn.mobs;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.hologram.HologramMobPolicy;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Creature;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * As a Bukkit Listener, onCreatureSpawn only receives events once this instance has been
 * registered with the server's plugin manager.
 */
public final class MobScalingService implements Listener {
    /**
     * Tolerance on squared distances: two players whose squared distances differ by at most this
     * count as tied, and the tie goes to the higher level.
     */
    private static final double DISTANCE_EPSILON = 0.0001D;

    private final LotN plugin;
    private final ProfileManager profiles;
    private final ConfigManager config;

    /**
     * Every key is namespaced to the plugin, and the string is what is stored on the entity.
     * Changing one of these strings means data already written under the old key is no longer
     * read.
     */
    private final NamespacedKey mobLevelKey;
    private final NamespacedKey mobRankKey;
    private final NamespacedKey mobFamilyKey;
    private final NamespacedKey mobVariantKey;
    private final NamespacedKey mobNameKey;
    private final NamespacedKey experienceMultiplierKey;
    private final NamespacedKey scaledKey;
    private final NamespacedKey spawnSourceKey;
    private final NamespacedKey appliedNameKey;
    private final NamespacedKey mobTierKey;
    private final NamespacedKey equipmentProfileKey;
    private final NamespacedKey attributeProfileKey;
    private final NamespacedKey abilitiesKey;
    private final NamespacedKey lootProfileKey;
    /**
     * Marker byte meaning the six slot keys below hold a complete snapshot. restoreEquipment reads
     * the slots only when this marker exists and otherwise builds the snapshot first.
     */
    private final NamespacedKey equipmentPersistedKey;
    private final NamespacedKey helmetKey;
    private final NamespacedKey chestplateKey;
    private final NamespacedKey leggingsKey;
    private final NamespacedKey bootsKey;
    private final NamespacedKey mainHandKey;
    private final NamespacedKey offHandKey;

    /**
     * One generator serves variant selection, level rolls and the random spread of generated
     * vanilla levels.
     */
    private final Random random = new Random();
    /**
     * Not final because reload swaps it. Spawn handling and identity restoration both read
     * whichever catalog was loaded last.
     */
    private EnemyFamilyCatalog catalog;

    public MobScalingService(LotN plugin, ProfileManager profiles, ConfigManager config) {
        this.plugin = plugin;
        this.profiles = profiles;
        this.config = config;
        mobLevelKey = new NamespacedKey(plugin, "mob_level");
        mobRankKey = new NamespacedKey(plugin, "mob_rank");
        mobFamilyKey = new NamespacedKey(plugin, "mob_family");
        mobVariantKey = new NamespacedKey(plugin, "mob_variant");
        mobNameKey = new NamespacedKey(plugin, "mob_name");
        experienceMultiplierKey = new NamespacedKey(plugin, "mob_experience_multiplier");
        scaledKey = new NamespacedKey(plugin, "mob_scaled");
        spawnSourceKey = new NamespacedKey(plugin, "spawn_source");
        appliedNameKey = new NamespacedKey(plugin, "mob_applied_name");
        mobTierKey = new NamespacedKey(plugin, "mob_tier");
        equipmentProfileKey = new NamespacedKey(plugin, "mob_equipment_profile");
        attributeProfileKey = new NamespacedKey(plugin, "mob_attribute_profile");
        abilitiesKey = new NamespacedKey(plugin, "mob_abilities");
        lootProfileKey = new NamespacedKey(plugin, "mob_loot_profile");
        equipmentPersistedKey = new NamespacedKey(plugin, "mob_equipment_persisted");
        helmetKey = new NamespacedKey(plugin, "mob_equipment_helmet");
        chestplateKey = new NamespacedKey(plugin, "mob_equipment_chestplate");
        leggingsKey = new NamespacedKey(plugin, "mob_equipment_leggings");
        bootsKey = new NamespacedKey(plugin, "mob_equipment_boots");
        mainHandKey = new NamespacedKey(plugin, "mob_equipment_main_hand");
        offHandKey = new NamespacedKey(plugin, "mob_equipment_off_hand");
        // Runs after all keys are built, so the catalog is ready before any spawn event can reach
        // this listener.
        reload();
    }

    public void reload() {
        this.catalog = EnemyFamilyCatalog.load(config.mobs());
    }

    /**
     * With ignoreCancelled set, spawns cancelled by an earlier handler never get a spawn source or
     * scaling.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        LivingEntity entity = event.getEntity();
        // The spawn reason is stamped before any filtering, so getSpawnSource returns a real value
        // for animals, bosses and mobs in disabled worlds too.
        entity.getPersistentDataContainer().set(spawnSourceKey, PersistentDataType.STRING, event.getSpawnReason().name());
        if (!(entity instanceof Monster)) return;
        // Entities the boss service recognises are left entirely to it and receive none of the
        // scaling below.
        boolean bossOwned = plugin.getBossNameService() != null && plugin.getBossNameService().isConfiguredBoss(entity);
        if (bossOwned) return;
        // Both the main systems switch and the mobs scaling switch must be on, and each defaults
        // to true when absent.
        if (!config.main().getBoolean("systems.mob-scaling", true) || !config.mobs().getBoolean("scaling.enabled", true)) return;
        if (!config.isWorldEnabled(entity.getWorld())) return;

        PersistentDataContainer data = entity.getPersistentDataContainer();
        // A variant key already present means this entity was scaled before. Rolling again would
        // stack the attribute multipliers a second time, so only its name and equipment are
        // restored.
        if (data.has(mobVariantKey, PersistentDataType.STRING)) {
            restoreIdentity(entity);
            return;
        }

        // Types without a family, and brackets for which the catalog offers no variant, leave the
        // mob vanilla apart from its spawn source.
        EnemyFamilyDefinition family = catalog.familyFor(entity.getType()).orElse(null);
        if (family == null) return;
        int influencingLevel = determineInfluencingPlayerLevel(entity);
        int playerBracket = EnemyFamilyCatalog.bracketForLevel(influencingLevel);
        EnemyVariantDefinition variant = catalog.select(family, playerBracket, random).orElse(null);
        if (variant == null) return;

        // The level comes from the bracket, not directly from the player level; see rollMobLevel
        // for the two modes.
        int level = rollMobLevel(playerBracket, influencingLevel);
        String rank = rankForTier(variant.tier());
        data.set(mobLevelKey, PersistentDataType.INTEGER, level);
        data.set(mobRankKey, PersistentDataType.STRING, rank);
        data.set(mobFamilyKey, PersistentDataType.STRING, family.id());
        data.set(mobVariantKey, PersistentDataType.STRING, variant.id());
        data.set(mobNameKey, PersistentDataType.STRING, variant.displayName());
        data.set(mobTierKey, PersistentDataType.INTEGER, variant.tier());
        data.set(equipmentProfileKey, PersistentDataType.STRING, variant.equipmentProfile());
        data.set(attributeProfileKey, PersistentDataType.STRING, variant.attributeProfile());
        // Abilities are joined with newlines so that getAbilities can split them back with
        // lines(); an ability name containing a newline would come back as two entries.
        data.set(abilitiesKey, PersistentDataType.STRING, String.join("\n", variant.abilities()));
        data.set(lootProfileKey, PersistentDataType.STRING, variant.lootProfile());

        // The three factors multiply, for example family 1.2 × variant 1.5 × tier 1.0 = 1.8. A
        // negative product is stored as 0.
        double experienceMultiplier = family.experienceMultiplier() * variant.experienceMultiplier() * tierValue(variant.tier(), "experience-multiplier", 1.0D);
        data.set(experienceMultiplierKey, PersistentDataType.DOUBLE, Math.max(0.0D, experienceMultiplier));
        // scaleAttributes must run before scaledKey is written, because it returns early when that
        // key exists. The equipment snapshot is taken after the profile is applied so it includes
        // the armor just given.
        scaleAttributes(entity, family, variant, level);
        applyEquipmentProfile(entity, variant.equipmentProfile(), variant.tier());
        persistEquipment(entity);
        data.set(scaledKey, PersistentDataType.BYTE, (byte) 1);
        // The name is applied last, once the name key it compares against has been written.
        applyIdentity(entity, variant.displayName(), level);
    }

    /**
     * Missing data gives level 1, and stored values below 1 are raised to 1.
     */
    public int getMobLevel(LivingEntity entity) {
        Integer value = entity.getPersistentDataContainer().get(mobLevelKey, PersistentDataType.INTEGER);
        return value == null ? 1 : Math.max(1, value);
    }

    public String getMobRank(LivingEntity entity) {
        String value = entity.getPersistentDataContainer().get(mobRankKey, PersistentDataType.STRING);
        return value == null ? "NORMAL" : value;
    }

    /**
     * Precedence: boss name, then the stored name of a variant-managed mob, then a custom name
     * this class did not write, then any stored name, then the prettified type name, such as
     * CAVE_SPIDER becoming "Cave Spider".
     */
    public String getMobName(LivingEntity entity) {
        if (plugin.getBossNameService() != null) {
            Optional<String> bossName = plugin.getBossNameService().getDisplayName(entity);
            if (bossName.isPresent()) {
                return bossName.get();
            }
        }
        PersistentDataContainer data = entity.getPersistentDataContainer();
        String configuredName = data.get(mobNameKey, PersistentDataType.STRING);
        if (data.has(mobVariantKey, PersistentDataType.STRING) && configuredName != null && !configuredName.isBlank()) {
            return configuredName;
        }
        String customName = entity.getCustomName();
        String pureName = customName == null ? null : ChatColor.stripColor(customName);
        String appliedName = data.get(appliedNameKey, PersistentDataType.STRING);
        // A colour-stripped custom name counts as set by someone else only when it matches neither
        // the applied nor the stored name, with or without the " Lv. <level>" suffix.
        if (pureName != null && !pureName.isBlank() && !isLotnAppliedName(pureName, appliedName, configuredName, getMobLevel(entity))) {
            return pureName;
        }
        if (configuredName != null && !configuredName.isBlank()) return configuredName;
        return prettify(entity.getType().name());
    }

    /**
     * Called for mobs the hologram policy supports. Bosses take the boss path, variant-managed
     * mobs get their identity and equipment back, and every mob ends up with a stored level.
     */
    public void ensureHologramIdentity(LivingEntity entity) {
        if (!HologramMobPolicy.supports(entity)) return;
        if (plugin.getBossNameService() != null && plugin.getBossNameService().apply(entity)) {
            suppressNativeNameplate(entity);
            return;
        }
        PersistentDataContainer data = entity.getPersistentDataContainer();
        boolean customManaged = data.has(mobVariantKey, PersistentDataType.STRING);
        if (customManaged) {
            restoreIdentity(entity);
            restoreEquipment(entity);
        }

        // The level is generated only once. Later calls reuse the stored value, so the shown level
        // of a vanilla mob stays fixed.
        if (!data.has(mobLevelKey, PersistentDataType.INTEGER)) {
            data.set(mobLevelKey, PersistentDataType.INTEGER, generateVanillaMobLevel(entity));
        }

        // Only mobs with a stored name get a managed identity. The rest just have their vanilla
        // nameplate hidden, subject to configuration.
        String configuredName = data.get(mobNameKey, PersistentDataType.STRING);
        if (configuredName != null && !configuredName.isBlank()) {
            applyIdentity(entity, configuredName, getMobLevel(entity));
        } else {
            suppressNativeNameplate(entity);
        }
    }

    /**
     * Copies each identity and equipment key present on the source onto the transformed entity.
     * Keys absent on the source leave the target's value untouched, because copy never removes
     * anything.
     */
    public void inheritMobLevel(LivingEntity source, LivingEntity transformed) {
        PersistentDataContainer from = source.getPersistentDataContainer();
        PersistentDataContainer to = transformed.getPersistentDataContainer();
        copy(from, to, mobLevelKey, PersistentDataType.INTEGER);
        copy(from, to, mobRankKey, PersistentDataType.STRING);
        copy(from, to, mobFamilyKey, PersistentDataType.STRING);
        copy(from, to, mobVariantKey, PersistentDataType.STRING);
        copy(from, to, mobNameKey, PersistentDataType.STRING);
        copy(from, to, mobTierKey, PersistentDataType.INTEGER);
        copy(from, to, equipmentProfileKey, PersistentDataType.STRING);
        copy(from, to, attributeProfileKey, PersistentDataType.STRING);
        copy(from, to, abilitiesKey, PersistentDataType.STRING);
        copy(from, to, lootProfileKey, PersistentDataType.STRING);
        copy(from, to, experienceMultiplierKey, PersistentDataType.DOUBLE);
        copy(from, to, scaledKey, PersistentDataType.BYTE);
        copy(from, to, equipmentPersistedKey, PersistentDataType.BYTE);
        copy(from, to, helmetKey, PersistentDataType.BYTE_ARRAY);
        copy(from, to, chestplateKey, PersistentDataType.BYTE_ARRAY);
        copy(from, to, leggingsKey, PersistentDataType.BYTE_ARRAY);
        copy(from, to, bootsKey, PersistentDataType.BYTE_ARRAY);
        copy(from, to, mainHandKey, PersistentDataType.BYTE_ARRAY);
        copy(from, to, offHandKey, PersistentDataType.BYTE_ARRAY);
        // Restoring afterwards makes the new entity's name and equipment match the copied data
        // instead of its own defaults.
        restoreIdentity(transformed);
        restoreEquipment(transformed);
    }

    public String getMobFamily(LivingEntity entity) {
        String value = entity.getPersistentDataContainer().get(mobFamilyKey, PersistentDataType.STRING);
        return value == null ? "" : value;
    }

    public String getMobVariant(LivingEntity entity) {
        String value = entity.getPersistentDataContainer().get(mobVariantKey, PersistentDataType.STRING);
        return value == null ? "" : value;
    }

    /**
     * A stored tier is clamped to 1–6. Without one, the tier is inferred from the rank: "ELITE"
     * gives 4, and the "NORMAL" default gives 1.
     */
    public int getMobTier(LivingEntity entity) {
        Integer value = entity.getPersistentDataContainer().get(mobTierKey, PersistentDataType.INTEGER);
        return value == null ? tierForRank(getMobRank(entity)) : Math.max(1, Math.min(6, value));
    }

    public String getEquipmentProfile(LivingEntity entity) {
        return string(entity, equipmentProfileKey);
    }

    public String getAttributeProfile(LivingEntity entity) {
        return string(entity, attributeProfileKey);
    }

    public String getLootProfile(LivingEntity entity) {
        return string(entity, lootProfileKey);
    }

    /**
     * Splits the stored text by line and drops blank lines, so "leap\n\nburn" gives [leap, burn],
     * and missing data gives an empty list.
     */
    public List<String> getAbilities(LivingEntity entity) {
        String raw = string(entity, abilitiesKey);
        return raw.isBlank() ? List.of() : raw.lines().filter(value -> !value.isBlank()).toList();
    }

    public double getExperienceMultiplier(LivingEntity entity) {
        Double multiplier = entity.getPersistentDataContainer().get(experienceMultiplierKey, PersistentDataType.DOUBLE);
        return multiplier == null ? 1.0D : Math.max(0.0D, multiplier);
    }

    /**
     * Custom status depends on the stored name key, not on the variant key.
     */
    public boolean isCustomEnemy(LivingEntity entity) {
        return entity.getPersistentDataContainer().has(mobNameKey, PersistentDataType.STRING);
    }

    /**
     * Only these four ranks count. COMMON, UNCOMMON, STRONG and the "NORMAL" default all return
     * false.
     */
    public boolean isElite(LivingEntity entity) {
        return switch (getMobRank(entity)) {
            case "ELITE", "CHAMPION", "LEGENDARY", "BOSS" -> true;
            default -> false;
        };
    }

    public String getSpawnSource(LivingEntity entity) {
        String value = entity.getPersistentDataContainer().get(spawnSourceKey, PersistentDataType.STRING);
        return value == null ? "UNKNOWN" : value;
    }

    public EnemyFamilyCatalog getCatalog() {
        return catalog;
    }

    /**
     * Returns the level of the nearest eligible player in the same world within the configured
     * radius, preferring the higher level on near ties. When no player qualifies, it returns the
     * configured default, raised to at least 1. A negative radius is treated as 0.
     */
    private int determineInfluencingPlayerLevel(LivingEntity entity) {
        double radius = Math.max(0.0D, config.mobs().getDouble("player-selection.detection-radius", 48.0D));
        double radiusSquared = radius * radius;
        boolean ignoreCreative = config.mobs().getBoolean("player-selection.ignore-creative", true);
        boolean ignoreSpectator = config.mobs().getBoolean("player-selection.ignore-spectator", true);
        Player closest = null;
        double closestDistanceSquared = Double.MAX_VALUE;
        int closestLevel = 0;

        for (Player player : entity.getWorld().getPlayers()) {
            if (!player.isValid() || player.isDead()) continue;
            // When a character manager exists, players who have not unlocked a character are
            // ignored.
            if (plugin.getCharacterManager() != null && !plugin.getCharacterManager().isUnlocked(player)) continue;
            if (ignoreCreative && player.getGameMode() == GameMode.CREATIVE) continue;
            if (ignoreSpectator && player.getGameMode() == GameMode.SPECTATOR) continue;
            double distanceSquared = player.getLocation().distanceSquared(entity.getLocation());
            if (distanceSquared > radiusSquared) continue;

            int level = Math.max(1, profiles.get(player).getLevel());
            // A player replaces the current pick when closer by more than the epsilon, or within
            // it and higher in level. For example, A at 100.00005 with level 10 and then B at
            // 100.0 with level 20 differ by 0.00005, so B wins on level.
            if (closest == null || distanceSquared + DISTANCE_EPSILON < closestDistanceSquared
                    || (Math.abs(distanceSquared - closestDistanceSquared) <= DISTANCE_EPSILON && level > closestLevel)) {
                closest = player;
                closestDistanceSquared = distanceSquared;
                closestLevel = level;
            }
        }

        if (closest == null) {
            return Math.max(1, config.mobs().getInt("player-selection.default-level", 1));
        }
        return closestLevel;
    }

    /**
     * The base starts at the default, is replaced by environment and then world overrides, gets
     * biome and mob-type bonuses added, is blended toward the player level, shifted by random
     * spread and finally clamped. For example, base 10, player 30 and influence 0.35 give 10×0.65
     * + 30×0.35 = 17, and a spread of 2 then yields 15–19.
     */
    private int generateVanillaMobLevel(LivingEntity entity) {
        int minimum = Math.max(1, config.mobs().getInt("hologram.level-generation.minimum", 1));
        // A maximum configured below the minimum is raised to the minimum, so the final clamp
        // stays well formed.
        int maximum = Math.max(minimum, config.mobs().getInt("hologram.level-generation.maximum", 80));
        int base = config.mobs().getInt("hologram.level-generation.default-level", 1);

        String environment = entity.getWorld().getEnvironment().name().toLowerCase(Locale.ROOT);
        // The environment name is lowercased, for example NETHER becomes "nether", and a value
        // found there replaces the base rather than adding to it.
        base = config.mobs().getInt("hologram.level-generation.world-environment-base." + environment, base);

        String worldPath = "hologram.level-generation.worlds." + entity.getWorld().getName() + ".base-level";
        base = config.mobs().getInt(worldPath, base);

        // Uses only the key part of the biome's namespaced key, such as "plains", in the config
        // path.
        String biome = entity.getLocation().getBlock().getBiome().getKey().getKey();
        base += config.mobs().getInt("hologram.level-generation.biome-bonus." + biome, 0);

        String type = entity.getType().name().toLowerCase(Locale.ROOT);
        base += config.mobs().getInt("hologram.level-generation.mob-type-bonus." + type, 0);

        if (config.mobs().getBoolean("hologram.level-generation.nearest-player-enabled", true)) {
            int playerLevel = determineInfluencingPlayerLevel(entity);
            double influence = Math.max(0.0D, Math.min(1.0D, config.mobs().getDouble("hologram.level-generation.player-level-influence", 0.35D)));
            base = (int) Math.round(base * (1.0D - influence) + playerLevel * influence);
        }

        int spread = Math.max(0, config.mobs().getInt("hologram.level-generation.random-spread", 2));
        // nextInt(2×spread+1) − spread gives a uniform offset from −spread to +spread; a spread of
        // 0 skips randomness entirely.
        if (spread > 0) base += random.nextInt(spread * 2 + 1) - spread;
        return Math.max(minimum, Math.min(maximum, base));
    }

    /**
     * When rolling within the bracket, a bracket spanning 10–19 would give nextInt(10) + 10, so
     * 10–19. Otherwise the player's level is clamped into the bracket. Either way the result is
     * then clamped to levels.minimum and levels.maximum. The bracket maximum must not be below its
     * minimum, or nextInt throws IllegalArgumentException.
     */
    private int rollMobLevel(int playerBracket, int influencingLevel) {
        int min = EnemyFamilyCatalog.minimumLevel(playerBracket);
        int max = EnemyFamilyCatalog.maximumLevel(playerBracket);
        int level = config.mobs().getBoolean("levels.roll-within-player-bracket", true)
                ? min + random.nextInt(max - min + 1)
                : Math.max(min, Math.min(max, influencingLevel));
        return Math.max(config.mobs().getInt("levels.minimum", 1), Math.min(config.mobs().getInt("levels.maximum", 80), level));
    }

    /**
     * Level factors grow linearly from 1 at level 1. For example, level 11 with 0.028 per level
     * gives 1 + 10×0.028 = 1.28 health. Movement speed has no level term, and armor and knockback
     * are added rather than multiplied.
     */
    private void scaleAttributes(LivingEntity entity, EnemyFamilyDefinition family, EnemyVariantDefinition variant, int level) {
        if (entity.getPersistentDataContainer().has(scaledKey, PersistentDataType.BYTE)) return;
        int tier = variant.tier();
        double levelHealth = 1.0D + (level - 1) * config.mobs().getDouble("scaling.health-per-level", 0.028D);
        double levelDamage = 1.0D + (level - 1) * config.mobs().getDouble("scaling.damage-per-level", 0.018D);
        // Only max health passes heal = true, so the mob starts at full scaled health instead of
        // keeping its old current health.
        multiply(entity, Attribute.MAX_HEALTH, levelHealth * family.healthMultiplier() * variant.healthMultiplier() * tierValue(tier, "health-multiplier", 1.0D), true);
        multiply(entity, Attribute.ATTACK_DAMAGE, levelDamage * family.damageMultiplier() * variant.damageMultiplier() * tierValue(tier, "damage-multiplier", 1.0D), false);
        multiply(entity, Attribute.MOVEMENT_SPEED, family.speedMultiplier() * variant.speedMultiplier() * tierValue(tier, "speed-multiplier", 1.0D), false);
        AttributeInstance armor = entity.getAttribute(Attribute.ARMOR);
        // Armor gains family, variant, tier and per-level bonuses and is kept within 0–30.
        if (armor != null) armor.setBaseValue(clamp(armor.getBaseValue() + family.armorBonus() + variant.armorBonus() + tierValue(tier, "armor-bonus", 0.0D) + (level - 1) * config.mobs().getDouble("scaling.armor-per-level", 0.025D), 0.0D, 30.0D));
        AttributeInstance knockback = entity.getAttribute(Attribute.KNOCKBACK_RESISTANCE);
        // Knockback resistance only gains a tier bonus and is kept within 0–1.
        if (knockback != null) knockback.setBaseValue(clamp(knockback.getBaseValue() + tierValue(tier, "knockback-resistance", 0.0D), 0.0D, 1.0D));
    }

    /**
     * The multiplier is floored at 0.05, so a stat never falls below 5% of its base. The result is
     * kept between 0.01 and 2048, except movement speed, which is capped at 0.70: 0.23 × 4 = 0.92
     * becomes 0.70.
     */
    private void multiply(LivingEntity entity, Attribute attribute, double multiplier, boolean heal) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;
        double maximum = attribute == Attribute.MOVEMENT_SPEED ? 0.70D : 2048.0D;
        instance.setBaseValue(clamp(instance.getBaseValue() * Math.max(0.05D, multiplier), 0.01D, maximum));
        // getValue includes active modifiers, so health is set to the effective maximum.
        if (heal) entity.setHealth(instance.getValue());
    }

    /**
     * Reads a per-tier stat such as tiers.4.stats.health-multiplier, falling back when it is
     * unset.
     */
    private double tierValue(int tier, String key, double fallback) {
        return config.mobs().getDouble("tiers." + tier + ".stats." + key, fallback);
    }

    /**
     * Only creatures at or above the minimum tier (default 4) are equipped. Each armor piece comes
     * from the profile, else from armor.default, else chainmail, and unparseable names also fall
     * back to chainmail. Occupied slots are never replaced.
     */
    private void applyEquipmentProfile(LivingEntity entity, String profileId, int tier) {
        if (!config.mobs().getBoolean("armor.enabled", true) || !(entity instanceof Creature)) return;
        if (tier < config.mobs().getInt("armor.minimum-tier", 4)) return;
        EntityEquipment equipment = entity.getEquipment();
        if (equipment == null) return;

        String path = "equipment-profiles." + profileId + ".";
        String fallback = "armor.default.";
        Material helmet = material(config.mobs().getString(path + "helmet", config.mobs().getString(fallback + "helmet", "CHAINMAIL_HELMET")), Material.CHAINMAIL_HELMET);
        Material chestplate = material(config.mobs().getString(path + "chestplate", config.mobs().getString(fallback + "chestplate", "CHAINMAIL_CHESTPLATE")), Material.CHAINMAIL_CHESTPLATE);
        Material leggings = material(config.mobs().getString(path + "leggings", config.mobs().getString(fallback + "leggings", "CHAINMAIL_LEGGINGS")), Material.CHAINMAIL_LEGGINGS);
        Material boots = material(config.mobs().getString(path + "boots", config.mobs().getString(fallback + "boots", "CHAINMAIL_BOOTS")), Material.CHAINMAIL_BOOTS);

        if (empty(equipment.getHelmet())) equipment.setHelmet(new ItemStack(helmet));
        if (empty(equipment.getChestplate())) equipment.setChestplate(new ItemStack(chestplate));
        if (empty(equipment.getLeggings())) equipment.setLeggings(new ItemStack(leggings));
        if (empty(equipment.getBoots())) equipment.setBoots(new ItemStack(boots));

        // Hands default to AIR, so a profile without hand entries leaves the hands alone.
        Material mainHand = material(config.mobs().getString(path + "main-hand", "AIR"), Material.AIR);
        Material offHand = material(config.mobs().getString(path + "off-hand", "AIR"), Material.AIR);
        if (empty(equipment.getItemInMainHand()) && !mainHand.isAir()) equipment.setItemInMainHand(new ItemStack(mainHand));
        if (empty(equipment.getItemInOffHand()) && !offHand.isAir()) equipment.setItemInOffHand(new ItemStack(offHand));

        // Only armor drop chances are zeroed; items placed in the hands keep their drop chances.
        equipment.setHelmetDropChance(0.0F);
        equipment.setChestplateDropChance(0.0F);
        equipment.setLeggingsDropChance(0.0F);
        equipment.setBootsDropChance(0.0F);
    }

    /**
     * Looks the stored variant up case-insensitively in the family for the entity's current type.
     * A match refills missing keys and replaces a blank or type-derived stored name with the
     * variant's display name. The name is applied whether or not a variant matched.
     */
    private void restoreIdentity(LivingEntity entity) {
        PersistentDataContainer data = entity.getPersistentDataContainer();
        String variantId = data.get(mobVariantKey, PersistentDataType.STRING);
        String storedName = data.get(mobNameKey, PersistentDataType.STRING);

        EnemyFamilyDefinition family = catalog.familyFor(entity.getType()).orElse(null);
        EnemyVariantDefinition variant = family == null || variantId == null ? null : family.variants().stream()
                .filter(candidate -> candidate.id().equalsIgnoreCase(variantId))
                .findFirst()
                .orElse(null);

        if (variant != null) {
            if (storedName == null || storedName.isBlank() || storedName.equalsIgnoreCase(prettify(entity.getType().name()))) {
                storedName = variant.displayName();
                data.set(mobNameKey, PersistentDataType.STRING, storedName);
            }
            // The family id is always overwritten to match the current type, while the other keys
            // only fill gaps.
            data.set(mobFamilyKey, PersistentDataType.STRING, family.id());
            putIfMissing(data, mobTierKey, PersistentDataType.INTEGER, variant.tier());
            putIfMissing(data, equipmentProfileKey, PersistentDataType.STRING, variant.equipmentProfile());
            putIfMissing(data, attributeProfileKey, PersistentDataType.STRING, variant.attributeProfile());
            putIfMissing(data, abilitiesKey, PersistentDataType.STRING, String.join("\n", variant.abilities()));
            putIfMissing(data, lootProfileKey, PersistentDataType.STRING, variant.lootProfile());
        }

        // Falls back to the prettified type name when no name is stored.
        applyIdentity(entity, storedName == null || storedName.isBlank() ? prettify(entity.getType().name()) : storedName, getMobLevel(entity));
        restoreEquipment(entity);
    }

    /**
     * Serialises each slot. Empty slots remove their key, so a later restore clears that slot. The
     * marker is written last, after all six slots.
     */
    private void persistEquipment(LivingEntity entity) {
        EntityEquipment equipment = entity.getEquipment();
        if (equipment == null) return;
        PersistentDataContainer data = entity.getPersistentDataContainer();
        persistItem(data, helmetKey, equipment.getHelmet());
        persistItem(data, chestplateKey, equipment.getChestplate());
        persistItem(data, leggingsKey, equipment.getLeggings());
        persistItem(data, bootsKey, equipment.getBoots());
        persistItem(data, mainHandKey, equipment.getItemInMainHand());
        persistItem(data, offHandKey, equipment.getItemInOffHand());
        data.set(equipmentPersistedKey, PersistentDataType.BYTE, (byte) 1);
    }

    /**
     * Without the marker, the first call applies the stored profile and takes a snapshot, so every
     * later call takes the snapshot branch. With the marker, every slot is overwritten from the
     * snapshot, and missing keys become empty slots.
     */
    private void restoreEquipment(LivingEntity entity) {
        PersistentDataContainer data = entity.getPersistentDataContainer();
        if (!data.has(equipmentPersistedKey, PersistentDataType.BYTE)) {
            String profile = data.get(equipmentProfileKey, PersistentDataType.STRING);
            if (profile != null) applyEquipmentProfile(entity, profile, getMobTier(entity));
            persistEquipment(entity);
            return;
        }
        EntityEquipment equipment = entity.getEquipment();
        if (equipment == null) return;
        equipment.setHelmet(readItem(data, helmetKey));
        equipment.setChestplate(readItem(data, chestplateKey));
        equipment.setLeggings(readItem(data, leggingsKey));
        equipment.setBoots(readItem(data, bootsKey));
        equipment.setItemInMainHand(readItem(data, mainHandKey));
        equipment.setItemInOffHand(readItem(data, offHandKey));
    }

    private void persistItem(PersistentDataContainer data, NamespacedKey key, ItemStack item) {
        if (empty(item)) data.remove(key);
        else data.set(key, PersistentDataType.BYTE_ARRAY, item.serializeAsBytes());
    }

    /**
     * A missing or zero-length value gives null. Bytes that cannot be decoded are logged and
     * treated as an empty slot instead of failing the restore.
     */
    private ItemStack readItem(PersistentDataContainer data, NamespacedKey key) {
        byte[] encoded = data.get(key, PersistentDataType.BYTE_ARRAY);
        if (encoded == null || encoded.length == 0) return null;
        try {
            return ItemStack.deserializeBytes(encoded);
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Ignored invalid persisted mob equipment for key " + key.getKey());
            return null;
        }
    }

    /**
     * Only non-null values are written, and nothing on the target is removed.
     */
    private <P, C> void copy(PersistentDataContainer from, PersistentDataContainer to, NamespacedKey key, PersistentDataType<P, C> type) {
        C value = from.get(key, type);
        if (value != null) to.set(key, type, value);
    }

    /**
     * Existing values win, so restored mobs keep data that was written earlier.
     */
    private <P, C> void putIfMissing(PersistentDataContainer data, NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (!data.has(key, type)) data.set(key, type, value);
    }

    private String string(LivingEntity entity, NamespacedKey key) {
        String value = entity.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        return value == null ? "" : value;
    }

    /**
     * Reverse of rankForTier, with "BOSS" also mapped to 6. Unknown ranks, including "COMMON" and
     * "NORMAL", give 1.
     */
    private int tierForRank(String rank) {
        return switch (rank) {
            case "UNCOMMON" -> 2;
            case "STRONG" -> 3;
            case "ELITE" -> 4;
            case "CHAMPION" -> 5;
            case "LEGENDARY", "BOSS" -> 6;
            default -> 1;
        };
    }

    /**
     * A visible custom name that this class did not write is kept as is and not recorded.
     * Otherwise the name is recorded as applied and shown either by the hologram or as a dark red
     * vanilla name. The level is only used to match the " Lv. " suffix.
     */
    private void applyIdentity(LivingEntity entity, String name, int level) {
        String current = entity.getCustomName() == null ? null : ChatColor.stripColor(entity.getCustomName());
        String applied = entity.getPersistentDataContainer().get(appliedNameKey, PersistentDataType.STRING);
        String stored = entity.getPersistentDataContainer().get(mobNameKey, PersistentDataType.STRING);
        boolean external = current != null && !current.isBlank() && !isLotnAppliedName(current, applied, stored, level);
        if (!external) {
            entity.getPersistentDataContainer().set(appliedNameKey, PersistentDataType.STRING, name);
            if (config.mobs().getBoolean("hologram.enabled", true)) {
                // The hologram shows the name, so the vanilla custom name stays empty.
                entity.setCustomName(null);
            } else {
                // Holograms disabled: show the name through the vanilla custom name.
                entity.setCustomName(ChatColor.DARK_RED + name);
            }
        }
        // Runs in both branches, so an externally named mob still has its nameplate hidden when
        // configured.
        suppressNativeNameplate(entity);
    }

    /**
     * Only ever hides the nameplate, and only when holograms are enabled and the mob is custom or
     * suppression is configured on.
     */
    private void suppressNativeNameplate(LivingEntity entity) {
        if (config.mobs().getBoolean("hologram.enabled", true)
                && (isCustomEnemy(entity) || config.mobs().getBoolean("hologram.suppress-native-nameplate", true))) {
            entity.setCustomNameVisible(false);
        }
    }

    /**
     * Exact comparison. With applied "Ashen Brute" and level 12, it matches "Ashen Brute" and
     * "Ashen Brute Lv. 12" but not "Ashen Brute Lv. 11", which is then treated as a name from
     * elsewhere.
     */
    private boolean isLotnAppliedName(String current, String applied, String stored, int level) {
        if (applied != null && (current.equals(applied) || current.equals(applied + " Lv. " + level))) {
            return true;
        }
        return stored != null && (current.equals(stored) || current.equals(stored + " Lv. " + level));
    }

    /**
     * Tier 1 and any value outside 2–6 map to COMMON.
     */
    private String rankForTier(int tier) {
        return switch (tier) {
            case 2 -> "UNCOMMON";
            case 3 -> "STRONG";
            case 4 -> "ELITE";
            case 5 -> "CHAMPION";
            case 6 -> "LEGENDARY";
            default -> "COMMON";
        };
    }

    /**
     * A null or unrecognised material name yields the fallback instead of failing.
     */
    private Material material(String raw, Material fallback) {
        Material parsed = Material.matchMaterial(raw == null ? "" : raw);
        return parsed == null ? fallback : parsed;
    }

    /**
     * Null and any air type both count as an empty slot.
     */
    private boolean empty(ItemStack item) {
        return item == null || item.getType().isAir();
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Lowercases, turns underscores into spaces and capitalises each word, so WITHER_SKELETON
     * becomes "Wither Skeleton".
     */
    private String prettify(String raw) {
        StringBuilder result = new StringBuilder();
        for (String word : raw.toLowerCase(Locale.ROOT).replace('_', ' ').split(" ")) {
            if (!result.isEmpty()) result.append(' ');
            if (!word.isEmpty()) result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }
}
