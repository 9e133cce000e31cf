package dorvivio.lotn.gui;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import dorvivio.lotn.skills.SkillRegistry;
import dorvivio.lotn.skills.SkillType;

import org.bukkit.Material;

/**
 * The groups of the skills menu, in SkillRegistry's default-category order. MenuManager maps
 * clicks back by index, so reordering constants or skills changes which slot opens what. The
 * reserved skills are listed too: the menu shows them as "In progress".
 */
public enum SkillCategory {
    COMBAT("Combat", Material.IRON_SWORD, "Weapons, archery and shields."),
    PROTECTION("Protection", Material.IRON_CHESTPLATE, "Armor and stealth."),
    CRAFTING("Crafting", Material.ANVIL, "Smithing, enchanting and alchemy."),
    PROFESSIONS("Professions", Material.IRON_PICKAXE, "Gathering and trades of the wilds.");

    private final String displayName;
    private final Material icon;
    private final String description;

    SkillCategory(String displayName, Material icon, String description) {
        this.displayName = displayName;
        this.icon = icon;
        this.description = description;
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

    /**
     * The skills whose registry category (skill-definitions.<id>.category in skills.yml) is this
     * constant's name in lower case, in SkillType order.
     */
    public List<SkillType> getSkills(SkillRegistry registry) {
        return Arrays.stream(SkillType.values())
            .filter(skill -> registry.require(skill.getId()).category().equals(name().toLowerCase(Locale.ROOT)))
            .toList();
    }
}
