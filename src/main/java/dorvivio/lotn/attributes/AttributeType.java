/*
 * Defines the fixed set of player attributes, each with a lowercase id, a display name, a menu
 * icon material and a description. fromId matches ids without regard to letter case and returns an
 * empty Optional for an unknown id.
 */
package dorvivio.lotn.attributes;

import java.util.Arrays;
import java.util.Optional;

import org.bukkit.Material;

public enum AttributeType {
    STRENGTH("strength","Strength",Material.IRON_SWORD,"Melee power and carrying capacity."),
    AGILITY("agility","Agility",Material.FEATHER,"Movement, evasion, archery, and stealth."),
    ENDURANCE("endurance","Endurance",Material.SHIELD,"Stamina, injury resistance, and cold tolerance."),
    INTELLIGENCE("intelligence","Intelligence",Material.ENCHANTED_BOOK,"Magicka, enchanting, and alchemy."),
    WISDOM("wisdom","Wisdom",Material.COMPASS,"Reserved for future survival and support bonuses."),
    LUCK("luck","Luck",Material.RABBIT_FOOT,"Rare catches, loot quality, and unusual finds.");
    private final String id, displayName, description; private final Material icon;
    AttributeType(String id,String displayName,Material icon,String description){this.id=id;this.displayName=displayName;this.icon=icon;this.description=description;}
    public String getId(){return id;} public String getDisplayName(){return displayName;} public Material getIcon(){return icon;} public String getDescription(){return description;}
    /**
     * Linear scan over all constants; equalsIgnoreCase is called on the constant's own id, so a
     * null argument simply matches nothing.
     */
    public static Optional<AttributeType> fromId(String id){return Arrays.stream(values()).filter(t->t.id.equalsIgnoreCase(id)).findFirst();}
}
