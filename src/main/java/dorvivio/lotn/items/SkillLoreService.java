/*
 * Rebuilds the tooltip lines that the plugin appends to the end of item lore. Weapons get a stats
 * block with progression, weight, custom effects and kill count. Armor gets progression lines, and
 * other non-weapons get a weight line plus skill bonus lines drawn from the holder's profile. An
 * integer in the item's persistent data records how many lines were appended, so strip can cut
 * exactly those before apply rebuilds them. A text-pattern scan also removes lines that carry no
 * such count, so calling apply again on the same item replaces its block instead of stacking a
 * second one.
 */
package dorvivio.lotn.items;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.enchants.CustomEnchantType;
import dorvivio.lotn.skills.SkillNodeType;
import dorvivio.lotn.skills.SkillType;
import dorvivio.lotn.weight.ItemWeightService;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class SkillLoreService {
    /**
     * Added only when at least one line ends with the skill marker; exact matches also count as
     * generated lines during the legacy scan.
     */
    private static final String HEADER = ChatColor.DARK_GREEN + "LotN Skill Bonuses";
    /**
     * The skill marker is a suffix: apply uses it to decide whether to prepend the header, and the
     * legacy scan drops any lore line ending with it.
     */
    private static final String MARKER = "(Skill)";
    private static final String WEIGHT_MARKER = "(Weight)";
    private final LotN plugin;
    private final ProfileManager profiles;
    private final ConfigManager config;
    private final ItemProgressionService itemProgression;
    /**
     * Only read here, through getWeaponKills, which falls back to 0 when the key is absent.
     */
    private final NamespacedKey weaponKillsKey;
    /**
     * Holds how many lines apply appended at the tail of the lore, header included.
     */
    private final NamespacedKey generatedLoreCountKey;

    public SkillLoreService(LotN plugin, ProfileManager profiles, ConfigManager config, ItemProgressionService itemProgression) {
        this.plugin = plugin;
        this.profiles = profiles;
        this.config = config;
        this.itemProgression = itemProgression;
        this.weaponKillsKey = new NamespacedKey(plugin, "weapon_kills");
        this.generatedLoreCountKey = new NamespacedKey(plugin, "generated_lore_count");
    }

    /**
     * Empty slots are skipped by apply's null and air check. An item reached more than once ends
     * with the same lore, because every apply strips before it rebuilds.
     */
    public void syncInventory(Player player) {
        PlayerInventory inventory = player.getInventory();
        for (ItemStack item : inventory.getContents()) apply(player, item);
        for (ItemStack item : inventory.getArmorContents()) apply(player, item);
        apply(player, inventory.getItemInOffHand());
    }

    /**
     * Example: with 5 lore lines and a stored count of 3, indexes 2 to 4 are cut and the first two
     * lines are kept. If the player's lore is now shorter than the count, the count is ignored and
     * only the pattern scan runs.
     */
    public void strip(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return;
        ItemMeta meta = item.getItemMeta();
        List<String> existing = meta.getLore();
        List<String> lore = existing == null ? new ArrayList<>() : new ArrayList<>(existing);
        int generatedCount = meta.getPersistentDataContainer().getOrDefault(generatedLoreCountKey, PersistentDataType.INTEGER, 0);
        if (generatedCount > 0 && generatedCount <= lore.size()) {
            lore.subList(lore.size() - generatedCount, lore.size()).clear();
        }
        // Runs even after the count-based cut, so items lacking the key still lose their matching
        // lines.
        removeLegacyGeneratedLines(lore);
        meta.getPersistentDataContainer().remove(generatedLoreCountKey);
        // Setting null instead of an empty list leaves an item with no lore at all.
        meta.setLore(lore.isEmpty() ? null : lore);
        item.setItemMeta(meta);
    }

    public void apply(Player player, ItemStack item) {
        if (item == null || item.getType().isAir()) return;
        strip(item);
        
        // Non-weapons start with an empty list; weapons get their weight inside the stats block
        // instead.
        List<String> lines = isWeapon(item) ? buildWeaponStats(player, item) : new ArrayList<>();

        // Add weight tooltip for non-weapon items
        double weight = ItemWeightService.getSingleWeight(item);
        // Items weighing 0 get no weight line.
        if (weight > 0 && !isWeapon(item)) {
            lines.add(ChatColor.DARK_AQUA + "Weight: " + ChatColor.WHITE + formatWeight(weight) + " " + WEIGHT_MARKER);
        }

        if (ItemProgressionService.isArmor(item)) {
            lines.addAll(buildItemProgression(player, item));
        }
        if (!isWeapon(item)) {
            lines.addAll(buildSkillLines(profiles.get(player), item.getType()));
        }
        // The item stays stripped and keeps no count key, so the next strip has only the pattern
        // scan to do.
        if (lines.isEmpty()) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        List<String> lore = meta.getLore() == null ? new ArrayList<>() : new ArrayList<>(meta.getLore());
        List<String> generated = new ArrayList<>();
        // Example: two skill lines plus a weight line give a header and three lines, so 4 is
        // stored as the count.
        boolean hasSkillLines = lines.stream().anyMatch(line -> line.endsWith(MARKER));
        if (hasSkillLines) generated.add(HEADER);
        generated.addAll(lines);
        lore.addAll(generated);
        meta.setLore(lore);
        meta.getPersistentDataContainer().set(generatedLoreCountKey, PersistentDataType.INTEGER, generated.size());
        item.setItemMeta(meta);
    }

    /**
     * The kill is recorded through item progression first, so the rebuilt lore shows the new kill
     * total.
     */
    public void recordKill(Player player, ItemStack item) {
        if (!isWeapon(item)) return;
        itemProgression.recordWeaponKill(item);
        apply(player, item);
    }

    public int getWeaponKills(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return 0;
        return item.getItemMeta().getPersistentDataContainer().getOrDefault(weaponKillsKey, PersistentDataType.INTEGER, 0);
    }

    /**
     * Blank lines separate the sections. Every effect is shown at level I, whatever level the
     * enchant service holds.
     */
    private List<String> buildWeaponStats(Player player, ItemStack item) {
        List<String> lines = new ArrayList<>();
        lines.addAll(buildItemProgression(player, item));
        lines.add(ChatColor.GRAY + "➤ Weight: " + ChatColor.WHITE + formatWeight(ItemWeightService.getSingleWeight(item)));
        List<CustomEnchantType> effects = plugin.getCustomEnchantService().getAppliedEnchants(item);
        if (!effects.isEmpty()) {
            lines.add("");
            lines.add(ChatColor.GRAY + "➤ Effects:");
            for (CustomEnchantType effect : effects) {
                lines.add(ChatColor.DARK_GRAY + " • " + effectColor(effect) + effect.getDisplayName() + " I");
            }
        }
        lines.add("");
        lines.add(ChatColor.GRAY + "➤ Kills: " + ChatColor.RED + getWeaponKills(item));
        return lines;
    }

    private List<String> buildItemProgression(Player player, ItemStack item) {
        List<String> lines = new ArrayList<>();
        // Level and quality always appear, whether or not the item has been tempered.
        lines.add(ChatColor.GRAY + "Level: " + ChatColor.AQUA + itemProgression.getItemLevel(item) + ChatColor.DARK_GRAY + "/" + ChatColor.AQUA + itemProgression.getMaximumLevel());
        lines.add(ChatColor.GRAY + "Quality: " + ChatColor.GOLD + itemProgression.getQualityName(item));
        int rank = itemProgression.getUpgradeRank(item);
        // The weapon bonus is a fraction from progression, so 0.12 shows as +12%. The armor bonus
        // is rank times the configured per-rank rate, so rank 3 with the default 0.01 shows +3%.
        if (rank > 0 && isWeapon(item)) lines.add(ChatColor.GRAY + "Tempered Damage: " + ChatColor.GREEN + "+" + Math.round(itemProgression.getWeaponDamageBonus(item) * 100) + "%");
        else if (rank > 0 && ItemProgressionService.isArmor(item)) lines.add(ChatColor.GRAY + "Tempered Protection: " + ChatColor.GREEN + "+" + Math.round(rank * config.skills().getDouble("item-progression.upgrades.armor-damage-reduction-per-rank", 0.01) * 100) + "%");
        lines.add(ChatColor.GRAY + "Upgrade: " + ChatColor.YELLOW + itemProgression.getUpgradeStatus(player, item));
        return lines;
    }

    /**
     * The loop walks backwards so removals do not shift the positions still to be checked. When a
     * line matches, the blank line that slid into its slot and a blank line just before it are
     * also dropped. Example: ["A", "", "➤ Kills: 5"] becomes ["A"].
     */
    private void removeLegacyGeneratedLines(List<String> lore) {
        for (int index = lore.size() - 1; index >= 0; index--) {
            // earlier removals may have shortened the list past the current index
            if (index < lore.size() && isLegacyGeneratedLine(lore.get(index))) {
                lore.remove(index);
                if (index < lore.size() && ChatColor.stripColor(lore.get(index)).isBlank()) {
                    lore.remove(index);
                }
                if (index > 0 && ChatColor.stripColor(lore.get(index - 1)).isBlank()) {
                    lore.remove(index - 1);
                }
            }
        }
        // Trailing blank lines are trimmed even when no generated line was found, which also
        // removes the player's own trailing blanks.
        while (!lore.isEmpty() && ChatColor.stripColor(lore.get(lore.size() - 1)).isBlank()) {
            lore.remove(lore.size() - 1);
        }
    }

    /**
     * Level, Quality, Upgrade and Tempered lines match none of these tests, so only the stored
     * count removes them.
     */
    private boolean isLegacyGeneratedLine(String line) {
        if (line.endsWith(ChatColor.BLACK.toString() + ChatColor.BLACK + ChatColor.RESET)) return true;
        if (line.equals(HEADER) || line.endsWith(MARKER) || line.endsWith(WEIGHT_MARKER) || line.equals(ChatColor.DARK_AQUA + "LotN Enchants") || isLegacyEnchantLine(line)) return true;
        String plain = ChatColor.stripColor(line).trim();
        // Catches divider lines made only of box-drawing dashes.
        if (!plain.isEmpty() && plain.chars().allMatch(character -> character == '─')) return true;
        if (plain.startsWith("➤ Weight:") || plain.startsWith("➤ Effects:") || plain.startsWith("➤ Kills:")) return true;
        if (!plain.startsWith("• ")) return false;
        String effectLine = plain.substring(2).trim();
        for (CustomEnchantType type : CustomEnchantType.values()) {
            // Pattern.quote keeps display names literal inside the regex. A name matches alone or
            // followed by a Roman numeral, for example "Frostbite IV".
            if (effectLine.equalsIgnoreCase(type.getDisplayName()) || effectLine.matches("(?i)" + Pattern.quote(type.getDisplayName()) + "\\s+[IVXLCDM]+")) return true;
        }
        return false;
    }

    private ChatColor effectColor(CustomEnchantType effect) {
        // Enchant types not listed fall back to light purple.
        return switch (effect) {
            case FROSTBITE, FROZEN_EDGE -> ChatColor.AQUA;
            case LIFESTEAL, FLAME -> ChatColor.GOLD;
            case POISONED -> ChatColor.GREEN;
            case SHOCKWAVE -> ChatColor.YELLOW;
            case CRITICAL_STRIKE -> ChatColor.RED;
            default -> ChatColor.LIGHT_PURPLE;
        };
    }

    /**
     * Matches "- Name" lines whose name equals a display name, ignoring case, with no numeral
     * allowed.
     */
    private boolean isLegacyEnchantLine(String line) {
        String stripped = ChatColor.stripColor(line).trim();
        if (!stripped.startsWith("- ")) return false;
        String name = stripped.substring(2);
        for (CustomEnchantType type : CustomEnchantType.values()) {
            if (type.getDisplayName().equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    public static boolean isWeapon(ItemStack item) {
        return ItemProgressionService.isWeapon(item);
    }

    /**
     * Each bonus line needs a skill level above 0 and a matching material. Its value is the level
     * times a configured rate, with the default used when the key is missing. Example: archery 4
     * at the default 0.05 gives 0.2, shown as +20%.
     */
    private List<String> buildSkillLines(PlayerProfile profile, Material material) {
        List<String> lines = new ArrayList<>();
        int archery = profile.getSkillLevel(SkillType.ARCHERY);
        if (archery > 0 && CustomEnchantType.Target.isRanged(material)) lines.add(ChatColor.GRAY + "+" + percent(archery * config.skills().getDouble("archery.damage-per-level", 0.05)) + " damage bonus " + MARKER);
        int oneHanded = profile.getSkillLevel(SkillType.ONE_HANDED);
        if (oneHanded > 0 && material.name().endsWith("_SWORD")) lines.add(ChatColor.GRAY + "+" + percent(oneHanded * config.skills().getDouble("one_handed.damage-per-level", 0.01)) + " sword damage bonus " + MARKER);
        int heavyWeapons = profile.getSkillLevel(SkillType.TWO_HANDED);
        // Pickaxes do not match the "_AXE" suffix, because the character before AXE in their names
        // is not an underscore.
        if (heavyWeapons > 0 && (material.name().endsWith("_AXE") || material.name().endsWith("_SPEAR") || material == Material.MACE || material == Material.TRIDENT)) lines.add(ChatColor.GRAY + "+" + percent(heavyWeapons * config.skills().getDouble("two_handed.damage-per-level", 0.015)) + " heavy-weapon damage bonus " + MARKER);
        int block = profile.getSkillLevel(SkillType.BLOCK);
        if (block > 0 && material == Material.SHIELD) lines.add(ChatColor.GRAY + "+" + percent(block * config.skills().getDouble("block.damage-reduction-per-level", 0.01)) + " block reduction " + MARKER);
        int lightArmor = profile.getSkillLevel(SkillType.LIGHT_ARMOR);
        if (lightArmor > 0 && isLightArmor(material)) lines.add(ChatColor.GRAY + "+" + percent(lightArmor * config.skills().getDouble("light_armor.armor-per-level", 0.013)) + " light armor bonus " + MARKER);
        int heavyArmor = profile.getSkillLevel(SkillType.HEAVY_ARMOR);
        if (heavyArmor > 0 && isHeavyArmor(material)) {
            lines.add(ChatColor.GRAY + "+" + percent(heavyArmor * config.skills().getDouble("heavy_armor.armor-per-level", 0.022)) + " heavy armor bonus " + MARKER);
            // The hardened bonus is a flat configured amount and does not grow with the skill
            // level.
            if (profile.hasStartedNode(SkillNodeType.HA_HARDENED)) lines.add(ChatColor.GRAY + "+" + percent(config.skills().getDouble("heavy_armor.hardened-reduction", 0.05)) + " hardened bonus " + MARKER);
        }
        int fishingLevel = profile.getSkillLevel(SkillType.FISHING);
        if (fishingLevel > 0 && material == Material.FISHING_ROD) {
            // The rate comes from the fishing config rather than the skills config.
            lines.add(ChatColor.GRAY + "+" + percent(fishingLevel * config.fishing().getDouble("fishing-skill.sell-price-per-level", 0.01)) + " fish sell bonus " + MARKER);
        }
        return lines;
    }

    private String formatWeight(double weight) {
        // Whole numbers drop the decimals, so 3.0 becomes "3 kg". Other values keep one decimal,
        // so 2.5 becomes "2.5 kg", with the default locale's decimal sign.
        if (weight == Math.floor(weight)) return ((int) weight) + " kg";
        return String.format("%.1f", weight) + " kg";
    }

    public static boolean isLightArmor(Material material) {
        String name = material.name();
        // Classification is by enum name prefix, on armor pieces only, so ingots, tools and food
        // never count.
        return ItemProgressionService.isArmor(material) && (name.startsWith("LEATHER_") || name.startsWith("CHAINMAIL_"));
    }

    public static boolean isHeavyArmor(Material material) {
        String name = material.name();
        // Golden pieces count as heavy. The armor check keeps items such as iron ingots out.
        return ItemProgressionService.isArmor(material) && (name.startsWith("IRON_") || name.startsWith("GOLDEN_") || name.startsWith("DIAMOND_") || name.startsWith("NETHERITE_"));
    }

    private String percent(double value) {
        // Rounds to a whole percent, so 3 levels at 0.013 give 0.039, shown as 4%.
        return Math.round(value * 100.0) + "%";
    }
}
