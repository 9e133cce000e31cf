/*
 * Gives the four vanilla boss types (ender dragon, wither, elder guardian, warden) a configured
 * name and level, and tags them with persistent-data keys for name, level, rank, family and
 * variant. Spawn events, chunk-load events and an explicit refresh over all loaded worlds each
 * pass entities to apply. apply reads the bosses config section and writes the custom name unless
 * an outside name should be kept. It then records the boss id, name, level, rank, family and
 * variant on the entity. The stored applied name is the shared state that lets apply and
 * getDisplayName tell a name this service set from one set elsewhere.
 */
package dorvivio.lotn.mobs;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class BossNameService implements Listener {
    /**
     * Only these four entity types count as bosses. The id is the config key under names.<id> and
     * is also stored as the mob variant.
     */
    private static final Map<EntityType, String> BOSS_IDS = Map.of(
            EntityType.ENDER_DRAGON, "ender-dragon",
            EntityType.WITHER, "wither",
            EntityType.ELDER_GUARDIAN, "elder-guardian",
            EntityType.WARDEN, "warden"
    );

    /**
     * Names used when the config has no display-name for a boss.
     */
    private static final Map<EntityType, String> DEFAULT_NAMES = Map.of(
            EntityType.ENDER_DRAGON, "Enderodian",
            EntityType.WITHER, "Wither",
            EntityType.ELDER_GUARDIAN, "Leviathan",
            EntityType.WARDEN, "Ehrnal"
    );

    private final LotN plugin;
    private final ConfigManager config;
    private final NamespacedKey bossIdKey;
    /**
     * Holds the uncoloured name this service last wrote, so a later pass can tell its own name
     * apart from one set by something else.
     */
    private final NamespacedKey appliedNameKey;
    /**
     * The mob_* keys receive the boss's effective name, its level, a fixed BOSS rank, the boss
     * family and its boss id as variant.
     */
    private final NamespacedKey mobNameKey;
    private final NamespacedKey mobLevelKey;
    private final NamespacedKey mobRankKey;
    private final NamespacedKey mobFamilyKey;
    private final NamespacedKey mobVariantKey;

    public BossNameService(LotN plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;

        this.bossIdKey = new NamespacedKey(plugin, "boss_id");
        this.appliedNameKey = new NamespacedKey(plugin, "boss_applied_name");
        this.mobNameKey = new NamespacedKey(plugin, "mob_name");
        this.mobLevelKey = new NamespacedKey(plugin, "mob_level");
        this.mobRankKey = new NamespacedKey(plugin, "mob_rank");
        this.mobFamilyKey = new NamespacedKey(plugin, "mob_family");
        this.mobVariantKey = new NamespacedKey(plugin, "mob_variant");
    }

    /**
     * LOWEST priority runs before other handlers of this event, so later listeners already see the
     * boss name. Cancelled spawns are skipped.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        apply(event.getEntity());
    }

    /**
     * Entities loaded with a chunk are re-applied, so bosses saved earlier pick up the current
     * name and level. Non-living entities are skipped.
     */
    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            if (entity instanceof LivingEntity livingEntity) {
                apply(livingEntity);
            }
        }
    }

    /**
     * Runs apply over every living entity in every loaded world. Non-boss types return false at
     * once.
     */
    public void refreshLoadedBosses() {
        for (World world : Bukkit.getWorlds()) {
            for (LivingEntity entity : world.getLivingEntities()) {
                apply(entity);
            }
        }
    }

    /**
     * Returns false for non-boss types or when bosses.enabled is false, leaving the entity
     * untouched. Otherwise it returns true after tagging.
     */
    public boolean apply(LivingEntity entity) {
        String bossId = bossId(entity).orElse(null);
        if (bossId == null || !config.bosses().getBoolean("enabled", true)) {
            return false;
        }

        // The display-name falls back to the built-in default name, then to the prettified id.
        String configuredName = config.bosses().getString(
                "names." + bossId + ".display-name",
                defaultName(entity.getType()).orElse(prettify(bossId))
        );
        // A missing level gives 80, and anything below 1 becomes 1, so level 0 stores 1.
        int bossLevel = Math.max(1, config.bosses().getInt("names." + bossId + ".level", 80));

        PersistentDataContainer data = entity.getPersistentDataContainer();
        String previousAppliedName = data.get(appliedNameKey, PersistentDataType.STRING);
        String currentName = plain(entity.getCustomName());

        // The current name counts as external when it is non-blank and either nothing was applied
        // before or it differs, after colour stripping, from the stored applied name. Example:
        // applied "Wither", then renamed "Bob", so "Bob" is external.
        boolean hasExternalCustomName = currentName != null
                && !currentName.isBlank()
                && (previousAppliedName == null || !currentName.equals(previousAppliedName));

        boolean respectExisting = config.bosses().getBoolean("respect-existing-custom-name", true);
        // With respect-existing-custom-name false, the configured name overwrites even an external
        // one.
        boolean preserveExisting = respectExisting && hasExternalCustomName;

        String effectiveDisplayName = preserveExisting ? currentName : configuredName;

        // The applied-name key is updated only when this service writes its own name. A preserved
        // external name leaves the key as it was, so that name stays external on later passes.
        if (!preserveExisting) {
            entity.setCustomName(color(config.bosses().getString("format.name-color", "&5")) + configuredName);
            entity.setCustomNameVisible(config.bosses().getBoolean("format.custom-name-visible", false));
            data.set(appliedNameKey, PersistentDataType.STRING, configuredName);
        }

        data.set(bossIdKey, PersistentDataType.STRING, bossId);
        // mob_name gets the name actually shown, which is the external one when preserved.
        data.set(mobNameKey, PersistentDataType.STRING, effectiveDisplayName);
        data.set(mobLevelKey, PersistentDataType.INTEGER, bossLevel);
        data.set(mobRankKey, PersistentDataType.STRING, "BOSS");
        data.set(mobFamilyKey, PersistentDataType.STRING, "boss");
        data.set(mobVariantKey, PersistentDataType.STRING, bossId);

        return true;
    }

    /**
     * True for the four boss types regardless of the enabled flag.
     */
    public boolean isConfiguredBoss(LivingEntity entity) {
        return bossId(entity).isPresent();
    }

    public Optional<String> getDisplayName(LivingEntity entity) {
        if (!isConfiguredBoss(entity)) {
            return Optional.empty();
        }

        String currentName = plain(entity.getCustomName());
        String previousAppliedName = entity.getPersistentDataContainer().get(appliedNameKey, PersistentDataType.STRING);

        // A custom name that differs from the one this service applied was set elsewhere and wins.
        if (currentName != null && !currentName.isBlank()) {
            if (previousAppliedName == null || !currentName.equals(previousAppliedName)) {
                return Optional.of(currentName);
            }
        }

        // The name stored by apply comes next, then the configured or default name, so a boss that
        // was never tagged still gets a name.
        String stored = entity.getPersistentDataContainer().get(mobNameKey, PersistentDataType.STRING);
        if (stored != null && !stored.isBlank()) {
            return Optional.of(stored);
        }

        // bossId is non-null here because isConfiguredBoss passed.
        String bossId = BOSS_IDS.get(entity.getType());
        return Optional.of(config.bosses().getString(
                "names." + bossId + ".display-name",
                defaultName(entity.getType()).orElse(prettify(bossId))
        ));
    }

    public static Optional<String> defaultName(EntityType type) {
        return Optional.ofNullable(DEFAULT_NAMES.get(type));
    }

    /**
     * Maps an entity type name such as "wither" or "WITHER" to that boss's configured name. Null,
     * text containing "|", unknown type names and non-boss types give empty.
     */
    public Optional<String> configuredNameForTarget(String target) {
        if (target == null || target.contains("|")) {
            return Optional.empty();
        }

        try {
            EntityType type = EntityType.valueOf(target.toUpperCase(Locale.ROOT));
            String bossId = BOSS_IDS.get(type);
            if (bossId == null) {
                return Optional.empty();
            }
            return Optional.of(config.bosses().getString(
                    "names." + bossId + ".display-name",
                    defaultName(type).orElse(prettify(bossId))
            ));
        } catch (IllegalArgumentException ignored) {
            // EntityType.valueOf throws this for names that match no constant.
            return Optional.empty();
        }
    }

    private Optional<String> bossId(LivingEntity entity) {
        return Optional.ofNullable(BOSS_IDS.get(entity.getType()));
    }

    /**
     * Turns &-codes into colour codes; null becomes an empty string, which leaves the name
     * uncoloured.
     */
    private String color(String raw) {
        return ChatColor.translateAlternateColorCodes('&', raw == null ? "" : raw);
    }

    /**
     * Colour codes are stripped so names compare as plain text.
     */
    private String plain(String name) {
        return name == null ? null : ChatColor.stripColor(name);
    }

    /**
     * Lowercases, turns hyphens and underscores into spaces and capitalises each word, so
     * "ender-dragon" gives "Ender Dragon".
     */
    private static String prettify(String raw) {
        StringBuilder result = new StringBuilder();
        for (String word : raw.toLowerCase(Locale.ROOT).replace('-', ' ').replace('_', ' ').split(" ")) {
            if (!result.isEmpty()) {
                result.append(' ');
            }
            if (!word.isEmpty()) {
                result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return result.toString();
    }
}
