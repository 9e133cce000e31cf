package dorvivio.lotn.gui;

import java.util.List;

import dorvivio.lotn.skills.SkillType;

import org.bukkit.Material;

/**
 * The groups of the skills menu, in SkillRegistry's default-category order. MenuManager maps
 * clicks back by index, so reordering constants or skills changes which slot opens what. The
 * reserved skills are listed too: the menu shows them as "In progress".
 */
public enum SkillCategory {
    COMBAT("Combat", Material.IRON_SWORD, "Weapons, archery and shields.",
        List.of(SkillType.ONE_HANDED, SkillType.TWO_HANDED, SkillType.ARCHERY, SkillType.BLOCK)),
    PROTECTION("Protection", Material.IRON_CHESTPLATE, "Armor and stealth.",
        List.of(SkillType.HEAVY_ARMOR, SkillType.LIGHT_ARMOR, SkillType.SNEAK)),
    CRAFTING("Crafting", Material.ANVIL, "Smithing, enchanting and alchemy.",
        List.of(SkillType.SMITHING, SkillType.ENCHANTING, SkillType.ALCHEMY)),
    PROFESSIONS("Professions", Material.IRON_PICKAXE, "Gathering and trades of the wilds.",
        List.of(SkillType.MINING, SkillType.WOODCUTTING, SkillType.FISHING, SkillType.FARMING,
            SkillType.SURVIVAL, SkillType.RESTORATION, SkillType.DESTRUCTION, SkillType.TRADING));

    private final String displayName;
    private final Material icon;
    private final String description;
    private final List<SkillType> skills;

    SkillCategory(String displayName, Material icon, String description, List<SkillType> skills) {
        this.displayName = displayName;
        this.icon = icon;
        this.description = description;
        this.skills = skills;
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

    public List<SkillType> getSkills() {
        return skills;
    }
}
