/*
 * Defines the fixed set of skills a player can level. Each skill carries a lowercase string id, a
 * display name, a Bukkit material used as its icon, a short description and an availability flag.
 * Entries built with the four-argument constructor are available, and the reserved ones pass false
 * explicitly. Callers can group skills with the combat and armor checks and turn a stored id back
 * into a constant with the case-insensitive lookup.
 */
package dorvivio.lotn.skills;

import java.util.Arrays;
import java.util.Optional;

import org.bukkit.Material;

public enum SkillType {
    ONE_HANDED("one_handed", "Swords", Material.IRON_SWORD, "Deal damage with Minecraft swords."),
    TWO_HANDED("two_handed", "Heavy Weapons", Material.IRON_AXE, "Fight with axes, maces, and tridents."),
    ARCHERY("archery", "Ranged Combat", Material.BOW, "Deal damage with bows and crossbows."),
    BLOCK("block", "Shielding", Material.SHIELD, "Block real incoming attacks with a shield."),
    HEAVY_ARMOR("heavy_armor", "Heavy Armor", Material.IRON_CHESTPLATE, "Protection and poise in heavy equipment."),
    LIGHT_ARMOR("light_armor", "Light Armor", Material.LEATHER_CHESTPLATE, "Mobility and defense in light equipment."),
    SNEAK("sneak", "Sneaking", Material.LEATHER_BOOTS, "Land attacks while using Minecraft sneak."),
    MINING("mining", "Mining", Material.IRON_PICKAXE, "Ore extraction and deep-earth discoveries."),
    WOODCUTTING("woodcutting", "Woodcutting", Material.IRON_AXE, "Efficient gathering in forests and wildlands."),
    FISHING("fishing", "Fishing", Material.FISHING_ROD, "Regional catches, records, and aquatic treasure."),
    ALCHEMY("alchemy", "Alchemy", Material.BREWING_STAND, "Study ingredients and brew LOTN mixtures."),
    ENCHANTING("enchanting", "Enchanting", Material.ENCHANTED_BOOK, "Learn and apply LOTN enchantments."),
    SMITHING("smithing", "Smithing", Material.ANVIL, "Craft equipment and extract smelted metals."),

    // Reserved legacy skills, kept but marked unavailable.
    SURVIVAL("survival", "Survival", Material.CAMPFIRE, "Reserved legacy skill.", false),
    RESTORATION("restoration", "Restoration", Material.GHAST_TEAR, "Reserved legacy skill.", false),
    DESTRUCTION("destruction", "Destruction", Material.BLAZE_POWDER, "Reserved legacy skill.", false),

    FARMING("farming", "Farming", Material.WHEAT, "Harvest crops and cultivate useful supplies."),

    // Reserved legacy skill, kept but marked unavailable.
    TRADING("trading", "Trading", Material.EMERALD, "Reserved legacy skill.", false);

    /**
     * Key used by the id lookup; every constant's id is its constant name in lower case.
     */
    private final String id;
    private final String displayName;
    private final Material icon;
    private final String description;
    private final boolean available;

    /**
     * Constructor for skills in active use; it delegates with available set to true.
     */
    SkillType(String id, String displayName, Material icon, String description) {
        this(id, displayName, icon, description, true);
    }

    SkillType(String id, String displayName, Material icon, String description, boolean available) {
        this.id = id;
        this.displayName = displayName;
        this.icon = icon;
        this.description = description;
        this.available = available;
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

    public boolean isAvailable() {
        return available;
    }

    /**
     * Only the four weapon and shield skills count as combat, so SNEAK is excluded even though its
     * description mentions attacks.
     */
    public boolean isCombat() {
        return this == ONE_HANDED || this == TWO_HANDED || this == ARCHERY || this == BLOCK;
    }

    public boolean isArmor() {
        return this == LIGHT_ARMOR || this == HEAVY_ARMOR;
    }

    /**
     * Scans the constants in declaration order and compares ids ignoring case, so "Mining" and
     * "MINING" both give MINING. An unknown id gives an empty Optional, and so does null, because
     * equalsIgnoreCase returns false for null.
     */
    public static Optional<SkillType> fromId(String id) {
        return Arrays.stream(values()).filter(type -> type.id.equalsIgnoreCase(id)).findFirst();
    }
}
