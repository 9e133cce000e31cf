/*
 * Defines every custom enchantment with its stored id, display name, icon, description and the
 * kind of item it fits, and sorts materials into those kinds by exact match or name suffix. The
 * service stores the id strings on items and resolves them back through fromId, and compatibility
 * decides which items may carry which enchantment. Descriptions are fixed text and do not read any
 * configured values.
 */
package dorvivio.lotn.enchants;

import java.util.Arrays;
import java.util.Optional;

import org.bukkit.Material;

/**
 * Ids are what gets stored on items, so changing one stops existing items from matching that type.
 */
public enum CustomEnchantType {
    // === WEAPON ENCHANTS (apply to all weapons) ===
    FLAME("flame", "Flame", Material.BLAZE_POWDER, "Sets enemies on fire.", Target.WEAPON),
    FROSTBITE("frostbite", "Frostbite", Material.BLUE_ICE, "Slows enemies you hit.", Target.WEAPON),
    SHOCKWAVE("shockwave", "Shockwave", Material.COPPER_INGOT, "Chain lightning to nearby enemies.", Target.WEAPON),
    POISONED("poisoned", "Poisoned", Material.SPIDER_EYE, "Poison enemies on hit.", Target.WEAPON),

    // === MELEE ONLY ===
    CRITICAL_STRIKE("critical_strike", "Critical Strike", Material.GOLDEN_SWORD, "+10% crit chance on hit.", Target.MELEE),
    LIFESTEAL("lifesteal", "Lifesteal", Material.REDSTONE, "Heal 10% of damage dealt on hit.", Target.MELEE),
    FROZEN_EDGE("frozen_edge", "Frozen Edge", Material.PACKED_ICE, "Freeze enemies solid.", Target.MELEE),

    // === SHIELD ===
    BLOCK("block", "Block", Material.SHIELD, "Blocks more damage with shields.", Target.SHIELD),

    // === BOOTS ===
    WINDWALKER("windwalker", "Windwalker", Material.FEATHER, "Adds 5% movement speed.", Target.BOOTS),
    SPRINGHEELED("springheeled", "Springheeled", Material.SLIME_BALL, "Jump height boost.", Target.BOOTS),
    /**
     * The id and display name differ here: storage uses "frostwalk", while lore matching uses
     * "Frostwalker".
     */
    FROSTWALK("frostwalk", "Frostwalker", Material.PACKED_ICE, "Freeze water beneath feet.", Target.BOOTS),
    FEATHER_FALL("feather_fall", "Feather Fall", Material.PHANTOM_MEMBRANE, "50% reduced fall damage.", Target.BOOTS),

    // === CHESTPLATE ===
    BEAR("bear", "Bear", Material.HONEY_BOTTLE, "+20% max health.", Target.CHESTPLATE),
    VITALITY("vitality", "Vitality", Material.GOLDEN_APPLE, "Passively regenerates health.", Target.CHESTPLATE),

    // === HELMET ===
    REVEALING("revealing", "Revealing", Material.GLOW_INK_SAC, "Glows nearby invisible entities.", Target.HELMET),
    REBREATHING("rebreathing", "Rebreathing", Material.PUFFERFISH_BUCKET, "Replenishes air underwater.", Target.HELMET),

    // === LEGGINGS ===
    FORTITUDE("fortitude", "Fortitude", Material.IRON_BLOCK, "+25% knockback resistance.", Target.LEGGINGS);

    /**
     * Persisted in item data and compared case-insensitively by fromId.
     */
    private final String id;
    private final String displayName;
    private final Material icon;
    private final String description;
    private final Target target;

    CustomEnchantType(String id, String displayName, Material icon, String description, Target target) {
        this.id = id;
        this.displayName = displayName;
        this.icon = icon;
        this.description = description;
        this.target = target;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Material getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }

    public Target getTarget() {
        return target;
    }

    /**
     * Delegates to the target kind, so two types with the same target always accept the same
     * materials.
     */
    public boolean isCompatible(Material material) {
        return target.isCompatible(material);
    }

    /**
     * Lookup ignores case, e.g. "FLAME" finds FLAME; unknown ids and null give an empty result,
     * since equalsIgnoreCase(null) is false.
     */
    public static Optional<CustomEnchantType> fromId(String id) {
        return Arrays.stream(values())
            .filter(type -> type.id.equalsIgnoreCase(id))
            .findFirst();
    }

    public enum Target {
        // Weapons (sword, axes, bow, trident, etc.)
        WEAPON,
        MELEE,
        RANGED,
        // Shield and armor slots
        SHIELD,
        BOOTS,
        CHESTPLATE,
        HELMET,
        LEGGINGS;

        public boolean isCompatible(Material material) {
            String name = material.name();
            // The switch covers every constant without a default, so adding a target kind requires
            // adding a case here.
            return switch (this) {
                case WEAPON -> isMelee(material) || isRanged(material);
                case MELEE -> isMelee(material);
                case RANGED -> isRanged(material);
                case SHIELD -> material == Material.SHIELD;
                // Suffix matching covers every armor material, e.g. LEATHER_BOOTS and
                // NETHERITE_BOOTS.
                case BOOTS -> name.endsWith("_BOOTS");
                case CHESTPLATE -> name.endsWith("_CHESTPLATE");
                // Helmets also include names ending in _CAP and the carved pumpkin.
                case HELMET -> name.endsWith("_HELMET") || name.endsWith("_CAP") || material == Material.CARVED_PUMPKIN;
                case LEGGINGS -> name.endsWith("_LEGGINGS");
            };
        }

        /**
         * DIAMOND_SWORD, GOLDEN_AXE and STONE_HOE match by suffix; IRON_PICKAXE does not, because
         * the character before "AXE" is K, not an underscore.
         */
        public static boolean isMelee(Material material) {
            String name = material.name();
            return name.endsWith("_SWORD")
                || name.endsWith("_AXE")
                || name.endsWith("_HOE")
                || name.endsWith("_SPEAR")
                || material == Material.TRIDENT
                || material == Material.MACE;
        }

        /**
         * Only bows and crossbows count as ranged; tridents are treated as melee above.
         */
        public static boolean isRanged(Material material) {
            return material == Material.BOW || material == Material.CROSSBOW;
        }
    }
}
