/*
 * Stores progression on each weapon or armor item's persistent data container and derives levels
 * and upgrade ranks from it. Weapon kills and armor damage taken add experience. getItemLevel
 * converts that experience into a level using per-type rates from the skills config. canUpgrade
 * combines that level, the item's stored upgrade rank and the player's temper perk rank through
 * ItemProgressionMath. createUpgrade returns a copy one rank higher, and that rank then scales
 * weapon damage and armor reduction. Config is read on every call, so edited values apply without
 * rebuilding the service.
 */
package dorvivio.lotn.items;

import java.util.List;
import java.util.Locale;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.ProfileManager;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class ItemProgressionService {
    private static final String TEMPER_PERK_ID = "temper";

    private final LotN plugin;
    private final ConfigManager config;
    private final ProfileManager profiles;
    /**
     * These key strings identify data already saved on items; renaming one makes existing items
     * read as fresh.
     */
    private final NamespacedKey experienceKey;
    private final NamespacedKey upgradeRankKey;
    private final NamespacedKey weaponKillsKey;

    public ItemProgressionService(LotN plugin, ConfigManager config, ProfileManager profiles) {
        this.plugin = plugin;
        this.config = config;
        this.profiles = profiles;
        this.experienceKey = new NamespacedKey(plugin, "item_experience");
        this.upgradeRankKey = new NamespacedKey(plugin, "item_upgrade_rank");
        this.weaponKillsKey = new NamespacedKey(plugin, "weapon_kills");
    }

    /**
     * Returns -1 when nothing was recorded, otherwise the item's level after the kill.
     */
    public int recordWeaponKill(ItemStack item) {
        if (!isWeapon(item)) return -1;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return -1;

        PersistentDataContainer data = meta.getPersistentDataContainer();
        int kills = data.getOrDefault(weaponKillsKey, PersistentDataType.INTEGER, 0);
        // Must run before the kill count is incremented, because items with no stored experience
        // derive it from the old count.
        double experience = storedExperience(data, item, kills);
        data.set(weaponKillsKey, PersistentDataType.INTEGER, kills + 1);
        data.set(experienceKey, PersistentDataType.DOUBLE,
                experience + config.skills().getDouble("item-progression.weapon.experience-per-kill", 1D));
        // Meta edits only reach the item once written back here; getItemLevel then reads the
        // updated values.
        item.setItemMeta(meta);
        return getItemLevel(item);
    }

    /**
     * Every armor piece worn gets the full award rather than a share, e.g. 4 damage at rate 1 with
     * four pieces adds 4 to each; returns true if at least one piece changed.
     */
    public boolean recordArmorDamage(Player player, double finalDamage) {
        if (finalDamage <= 0D) return false;
        double awarded = finalDamage * config.skills().getDouble("item-progression.armor.experience-per-damage", 1D);
        // A zero or negative configured rate turns armor progression off.
        if (awarded <= 0D) return false;

        boolean changed = false;
        for (ItemStack item : player.getInventory().getArmorContents()) {
            if (!isArmor(item)) continue;
            ItemMeta meta = item.getItemMeta();
            if (meta == null) continue;

            PersistentDataContainer data = meta.getPersistentDataContainer();
            // Armor has no kill-based fallback, so missing experience counts as 0.
            double experience = storedExperience(data, item, 0);
            data.set(experienceKey, PersistentDataType.DOUBLE, experience + awarded);
            item.setItemMeta(meta);
            changed = true;
        }
        return changed;
    }

    /**
     * Non-equipment is level 0 and equipment without meta is level 1. With defaults, a weapon with
     * 5 experience is 1 + 5/1 = 6, while armor with the same experience is 1 + floor(5/10) = 1.
     */
    public int getItemLevel(ItemStack item) {
        if (!isEquipment(item)) return 0;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return 1;

        PersistentDataContainer data = meta.getPersistentDataContainer();
        int kills = isWeapon(item) ? data.getOrDefault(weaponKillsKey, PersistentDataType.INTEGER, 0) : 0;
        double experience = storedExperience(data, item, kills);
        double perLevel = isWeapon(item)
                ? config.skills().getDouble("item-progression.weapon.experience-per-level", 1D)
                : config.skills().getDouble("item-progression.armor.experience-per-level", 10D);
        return ItemProgressionMath.levelForExperience(
                experience, perLevel, config.skills().getInt("item-progression.max-level", 100));
    }

    public int getMaximumLevel() {
        // Same clamp levelForExperience applies, so this matches the highest level getItemLevel
        // can return.
        return Math.max(1, config.skills().getInt("item-progression.max-level", 100));
    }

    /**
     * The stored rank is clamped to the current threshold count, so shrinking the config caps
     * existing items instead of exceeding the list.
     */
    public int getUpgradeRank(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return 0;
        int maximum = requiredUpgradeLevels().size();
        return Math.max(0, Math.min(maximum, item.getItemMeta().getPersistentDataContainer()
                .getOrDefault(upgradeRankKey, PersistentDataType.INTEGER, 0)));
    }

    /**
     * -1 once the item holds the last configured rank.
     */
    public int getNextRequiredLevel(ItemStack item) {
        return ItemProgressionMath.requiredLevelForUpgrade(getUpgradeRank(item), requiredUpgradeLevels());
    }

    public int getTemperPerkRank(Player player) {
        return plugin.getPerkManager().getIntEffect(
                profiles.get(player), TEMPER_PERK_ID, "maximum-upgrade-rank", 0);
    }

    /**
     * The enabled flag off blocks every upgrade regardless of level or perk.
     */
    public boolean canUpgrade(Player player, ItemStack item) {
        if (!config.skills().getBoolean("item-progression.enabled", true) || !isEquipment(item)) return false;
        return ItemProgressionMath.canUpgrade(
                getItemLevel(item), getUpgradeRank(item), getTemperPerkRank(player), requiredUpgradeLevels());
    }

    /**
     * Returns null when upgrading is not allowed; the passed item is left unchanged and the caller
     * receives the higher-rank copy.
     */
    public ItemStack createUpgrade(Player player, ItemStack item) {
        if (!canUpgrade(player, item)) return null;
        ItemStack result = item.clone();
        ItemMeta meta = result.getItemMeta();
        if (meta == null) return null;
        meta.getPersistentDataContainer().set(
                upgradeRankKey, PersistentDataType.INTEGER, getUpgradeRank(item) + 1);
        result.setItemMeta(meta);
        return result;
    }

    public String getQualityName(ItemStack item) {
        int rank = getUpgradeRank(item);
        if (rank <= 0) return config.skills().getString("item-progression.upgrades.base-quality-name", "Unimproved");
        List<String> names = config.skills().getStringList("item-progression.upgrades.quality-names");
        // Rank 1 uses the first configured name; ranks past the list become "Tempered N".
        return rank <= names.size() ? names.get(rank - 1) : "Tempered " + rank;
    }

    public double getWeaponDamageBonus(ItemStack item) {
        if (!isWeapon(item)) return 0D;
        // Linear per rank, e.g. rank 2 at the default 0.08 gives 0.16; a negative setting is
        // treated as 0.
        return getUpgradeRank(item) * Math.max(0D, config.skills().getDouble(
                "item-progression.upgrades.weapon-damage-percent-per-rank", 0.08D));
    }

    /**
     * Sums the ranks of every worn armor piece, e.g. four pieces at rank 2 with 0.01 per rank
     * gives 0.08; this method applies no cap.
     */
    public double getArmorDamageReduction(Player player) {
        double perRank = Math.max(0D, config.skills().getDouble(
                "item-progression.upgrades.armor-damage-reduction-per-rank", 0.01D));
        int ranks = 0;
        for (ItemStack item : player.getInventory().getArmorContents()) {
            if (isArmor(item)) ranks += getUpgradeRank(item);
        }
        return ranks * perRank;
    }

    /**
     * Prefixes are tested before the specific materials, so chainmail shares iron with iron gear;
     * equipment matching nothing falls back to iron ingots, and non-equipment yields AIR.
     */
    public Material getUpgradeIngredient(ItemStack item) {
        if (!isEquipment(item)) return Material.AIR;
        String name = item.getType().name();
        if (name.startsWith("WOODEN_")) return Material.OAK_PLANKS;
        if (name.startsWith("STONE_")) return Material.COBBLESTONE;
        if (name.startsWith("COPPER_")) return Material.COPPER_INGOT;
        if (name.startsWith("IRON_") || name.startsWith("CHAINMAIL_")) return Material.IRON_INGOT;
        if (name.startsWith("GOLDEN_")) return Material.GOLD_INGOT;
        if (name.startsWith("DIAMOND_")) return Material.DIAMOND;
        if (name.startsWith("NETHERITE_")) return Material.NETHERITE_INGOT;
        if (name.startsWith("LEATHER_")) return Material.LEATHER;
        if (item.getType() == Material.BOW) return Material.STRING;
        if (item.getType() == Material.CROSSBOW) return Material.IRON_INGOT;
        if (item.getType() == Material.TRIDENT) return Material.PRISMARINE_SHARD;
        if (item.getType() == Material.MACE) return Material.BREEZE_ROD;
        if (item.getType() == Material.TURTLE_HELMET) return Material.TURTLE_SCUTE;
        return Material.IRON_INGOT;
    }

    /**
     * Title-cases the enum name, e.g. OAK_PLANKS becomes "Oak Planks"; returns an empty string for
     * non-equipment.
     */
    public String getUpgradeIngredientName(ItemStack item) {
        Material material = getUpgradeIngredient(item);
        if (material.isAir()) return "";
        StringBuilder result = new StringBuilder();
        for (String word : material.name().toLowerCase(Locale.ROOT).split("_")) {
            if (!result.isEmpty()) result.append(' ');
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }

    /**
     * Only the first unmet requirement is reported, in order: maximum rank, item level, then
     * temper perk rank.
     */
    public String getUpgradeStatus(Player player, ItemStack item) {
        int rank = getUpgradeRank(item);
        int requiredLevel = getNextRequiredLevel(item);
        if (requiredLevel < 0) return "Fully tempered";
        int nextRank = rank + 1;
        if (getItemLevel(item) < requiredLevel) return "Requires item level " + requiredLevel;
        if (getTemperPerkRank(player) < nextRank) return "Requires Temper " + toRoman(nextRank);
        return "Ready at anvil with " + getUpgradeIngredientName(item);
    }

    public static boolean isEquipment(ItemStack item) { return isWeapon(item) || isArmor(item); }

    public static boolean isWeapon(ItemStack item) {
        return item != null && !item.getType().isAir() && isWeapon(item.getType());
    }

    /**
     * Matching is by name suffix, so any material ending in these suffixes counts, plus the four
     * listed ranged or special weapons.
     */
    public static boolean isWeapon(Material material) {
        String name = material.name();
        return name.endsWith("_SWORD") || name.endsWith("_AXE") || name.endsWith("_HOE")
                || name.endsWith("_SPEAR")
                || material == Material.TRIDENT || material == Material.MACE
                || material == Material.BOW || material == Material.CROSSBOW;
    }

    public static boolean isSpear(Material material) {
        return material != null && material.name().endsWith("_SPEAR");
    }

    public static boolean isThrownSpear(ItemStack item) {
        return item != null && (item.getType() == Material.TRIDENT || isSpear(item.getType()));
    }

    public static boolean isArmor(ItemStack item) {
        return item != null && !item.getType().isAir() && isArmor(item.getType());
    }

    public static boolean isArmor(Material material) {
        // The isItem check comes first, so only item materials are asked for an equipment slot.
        if (material == null || !material.isItem()) return false;
        EquipmentSlot slot = material.getEquipmentSlot();
        // Needs both an armor slot and a default armor attribute for that slot.
        return slot.isArmor() && material.getDefaultAttributeModifiers(slot).containsKey(Attribute.ARMOR);
    }

    /**
     * A stored value always wins over the kill count; without one, weapons derive experience as
     * kills times the per-kill rate, and other items start at 0.
     */
    private double storedExperience(PersistentDataContainer data, ItemStack item, int kills) {
        Double stored = data.get(experienceKey, PersistentDataType.DOUBLE);
        if (stored != null) return Math.max(0D, stored);
        if (!isWeapon(item)) return 0D;
        return Math.max(0, kills) * Math.max(0D, config.skills().getDouble(
                "item-progression.weapon.experience-per-kill", 1D));
    }

    private List<Integer> requiredUpgradeLevels() {
        List<Integer> configured = config.skills().getIntegerList(
                "item-progression.upgrades.required-item-levels");
        // An empty list falls back to two ranks at levels 20 and 40; configured entries below 1
        // are raised to 1.
        return configured.isEmpty()
                ? List.of(20, 40)
                : configured.stream().map(level -> Math.max(1, level)).toList();
    }

    private String toRoman(int value) {
        return switch (value) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            // Numbers above 3 are shown as plain digits, e.g. 4 becomes "4".
            default -> String.valueOf(value);
        };
    }
}
