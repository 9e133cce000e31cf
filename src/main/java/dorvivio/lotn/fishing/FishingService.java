/*
 * Runs the fishing loop: it rolls a rarity, builds a fish, junk or treasure catch from the fishing
 * configuration, prices it, and turns it into a tagged item that can later be read back and sold.
 * The rarity table is filled by reload(), and rollRarity, parseFishItem and getRarityRank all read
 * that shared table and its order, so reload() must run before catches are rolled or items are
 * parsed. A catch flows from rollRarity into generateFish, then through handleCatch, which awards
 * experience and places the item. Selling parses the item's stored data and pays out through the
 * economy service. Per-player catch cooldowns are kept in memory as expiry timestamps.
 */
package dorvivio.lotn.fishing;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import dorvivio.lotn.LotN;
import dorvivio.lotn.attributes.AttributeManager;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.economy.EconomyService;
import dorvivio.lotn.enchants.CustomEnchantType;
import dorvivio.lotn.events.FishCaughtEvent;
import dorvivio.lotn.leveling.LevelingService;
import dorvivio.lotn.reputation.ReputationManager;
import dorvivio.lotn.skills.SkillManager;
import dorvivio.lotn.skills.SkillNodeType;
import dorvivio.lotn.skills.SkillType;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class FishingService {
    /**
     * Weight is shown with at most two decimals and length with one, in both item lore and catch
     * messages, so 2.5 is shown as 2.5 and not 2.50.
     */
    private static final DecimalFormat WEIGHT_FORMAT = new DecimalFormat("#.##");
    private static final DecimalFormat LENGTH_FORMAT = new DecimalFormat("#.#");
    private static final DecimalFormat PRICE_FORMAT = new DecimalFormat("#.##");

    private final LotN plugin;
    private final ConfigManager config;
    private final ProfileManager profiles;
    private final LevelingService leveling;
    private final EconomyService economy;
    private final SkillManager skills;
    private final AttributeManager attributes;
    private final ReputationManager reputation;
    /**
     * Key under which createFishItem writes the serialized catch and which parseFishItem and
     * isFishItem look up, so all three must use this same key.
     */
    private final NamespacedKey fishKey;
    private final Random random = ThreadLocalRandom.current();

    /**
     * Rarities by configured id, rebuilt on each reload; parseFishItem resolves stored rarity ids
     * through this map.
     */
    private final Map<String, FishRarity> rarities = new HashMap<>();
    /**
     * Configured order of rarity ids; a rarity's position here scales its luck bonus in rollRarity
     * and is its rank in getRarityRank, so reordering the configuration changes both.
     */
    private final List<String> rarityOrder = new ArrayList<>();

    /**
     * Maps a player id to the wall-clock millisecond at which their catch cooldown ends.
     */
    private final Map<UUID, Long> catchCooldowns = new HashMap<>();

    public FishingService(LotN plugin,
                          ConfigManager config,
                          ProfileManager profiles,
                          LevelingService leveling,
                          EconomyService economy,
                          SkillManager skills,
                          AttributeManager attributes,
                          ReputationManager reputation) {
        this.plugin = plugin;
        this.config = config;
        this.profiles = profiles;
        this.leveling = leveling;
        this.economy = economy;
        this.skills = skills;
        this.attributes = attributes;
        this.reputation = reputation;
        this.fishKey = new NamespacedKey(plugin, "caught_fish");
    }

    /**
     * Clears and refills the rarity table from the "rarities" section, keeping the configured key
     * order. Weights and multipliers that are NaN or infinite fall back to 1.0, and negative ones
     * become 0. If nothing valid is found, a single "common" rarity is added, so the order list is
     * never empty after this runs.
     */
    public void reload() {
        rarities.clear();
        rarityOrder.clear();
        ConfigurationSection raritySection = config.fishing().getConfigurationSection("rarities");
        if (raritySection != null) {
            for (String id : raritySection.getKeys(false)) {
                ConfigurationSection rs = raritySection.getConfigurationSection(id);
                // Keys whose value is not a section are skipped and do not enter the order list.
                if (rs == null) continue;
                double weight = finiteNonNegative(rs.getDouble("weight", 1.0), 1.0);
                ChatColor color = parseColor(rs.getString("color", "GRAY"), ChatColor.GRAY);
                double priceMult = finiteNonNegative(rs.getDouble("price-multiplier", 1.0), 1.0);
                double expMult = finiteNonNegative(rs.getDouble("experience-multiplier", 1.0), 1.0);
                double weightMult = finiteNonNegative(rs.getDouble("weight-multiplier", 1.0), 1.0);
                double lengthMult = finiteNonNegative(rs.getDouble("length-multiplier", 1.0), 1.0);
                rarities.put(id, new FishRarity(id, weight, color, priceMult, expMult, weightMult, lengthMult));
                rarityOrder.add(id);
            }
        }
        // The fallback keeps rollRarity and getFirst() calls from running on an empty list.
        if (rarityOrder.isEmpty()) {
            plugin.getLogger().warning("No valid fishing rarities were configured; using a safe common fallback.");
            rarities.put("common", new FishRarity("common", 1.0, ChatColor.GRAY, 1.0, 1.0, 1.0, 1.0));
            rarityOrder.add("common");
        }
    }

    /**
     * Fishing is on only when both the main switch and the fishing file's own switch are true;
     * each defaults to true if missing.
     */
    public boolean isEnabled() {
        return config.main().getBoolean("systems.fishing", true)
                && config.fishing().getBoolean("fishing.enabled", true);
    }

    public boolean isEnabled(Player player) {
        return isEnabled() && config.isWorldEnabled(player.getWorld());
    }

    /**
     * Expired entries are removed lazily here rather than on a timer, so the map only shrinks when
     * a player is checked again.
     */
    public boolean isOnCooldown(UUID playerId) {
        Long expiry = catchCooldowns.get(playerId);
        if (expiry == null) return false;
        if (System.currentTimeMillis() > expiry) {
            catchCooldowns.remove(playerId);
            return false;
        }
        return true;
    }

    /**
     * Ticks are turned into milliseconds at 50 ms each; the default of 20 ticks gives an expiry
     * one second from now.
     */
    public void setCooldown(UUID playerId) {
        long ticks = config.fishing().getLong("fishing.catch-cooldown-ticks", 20L);
        catchCooldowns.put(playerId, System.currentTimeMillis() + (ticks * 50L));
    }

    /**
     * Picks a rarity in two stages. Master fishers first get separate fixed-chance rolls for
     * mythic, then legendary. If neither hits, a weighted draw is made over the other rarities,
     * with weights raised by skill level and luck.
     */
    public FishRarity rollRarity(PlayerProfile profile) {
        // Because && binds tighter than ||, this is true when the master-angler node is started,
        // or when fishing level is at least 100 and the perk is also held.
        boolean masterFisher = profile.hasStartedNode(SkillNodeType.FISH_MASTER_ANGLER)
                || profile.getSkillLevel(SkillType.FISHING) >= 100
                && plugin.getPerkManager().has(profile, "northern_fisherman");
        // A perk value of 50 percent gives a multiplier of 1.5, applied to both the mythic and the
        // legendary chance.
        double legendaryPerkMultiplier = 1.0 + (plugin.getPerkManager()
                .getDoubleEffect(profile, "northern_fisherman", "legendary-chance-percent", 0.0) / 100.0);
        double mythicChance = config.fishing().getDouble("fishing-skill.mythic-fish-chance", 0.0002);
        // Mythic is tried first, so legendary is only rolled when the mythic roll misses; either
        // roll needs the rarity to exist in the table.
        if (masterFisher && rarities.containsKey("mythic") && random.nextDouble() < mythicChance * legendaryPerkMultiplier) {
            return rarities.get("mythic");
        }
        double legendaryChance = config.fishing().getDouble("fishing-skill.legendary-fish-chance", 0.002);
        if (masterFisher && rarities.containsKey("legendary") && random.nextDouble() < legendaryChance * legendaryPerkMultiplier) {
            return rarities.get("legendary");
        }
        int fishingLevel = profile.getSkillLevel(SkillType.FISHING);
        // With the default 0.003 per level, level 10 gives 0.03 before luck is added.
        double rarityBonus = fishingLevel * config.fishing().getDouble("fishing-skill.rarity-bonus-per-level", 0.003);
        rarityBonus += attributes.getLuckBonus(profile);
        double totalWeight = 0;
        Map<String, Double> adjustedWeights = new HashMap<>();
        for (String id : rarityOrder) {
            // Rarities named legendary or mythic (any case) never enter the weighted draw; they
            // can only come from the fixed rolls above.
            if (isLegendaryRarity(id)) continue;
            FishRarity rarity = rarities.get(id);
            double w = rarity.getWeight();
            // The index is the position in the full order, legendary entries included. With a
            // bonus of 0.03, the entry at index 2 with weight 10 becomes 10 * 1.06 = 10.6, while
            // index 0 keeps its base weight.
            int index = rarityOrder.indexOf(id);
            double bonus = rarityBonus * index;
            // A negative bonus could push a weight below zero; it is clamped to 0 here, and a
            // non-finite result becomes 0.
            double adjusted = finiteNonNegative(w * (1 + bonus), 0);
            adjustedWeights.put(id, adjusted);
            totalWeight += adjusted;
        }

        List<String> ordinaryRarities = rarityOrder.stream().filter(id -> !isLegendaryRarity(id)).toList();
        // When every configured rarity is legendary or mythic, the first configured one is
        // returned even though it was not rolled.
        if (ordinaryRarities.isEmpty()) return rarities.get(rarityOrder.getFirst());
        // A zero or broken total would make the draw meaningless, so the first ordinary rarity is
        // used instead.
        if (!Double.isFinite(totalWeight) || totalWeight <= 0) {
            return rarities.get(ordinaryRarities.getFirst());
        }
        // The roll falls in [0, totalWeight), and walking the same order while summing weights
        // returns the first rarity whose running total exceeds it. With weights 10.0 and 10.6 and
        // a roll of 12, the second is chosen.
        double roll = random.nextDouble() * totalWeight;
        double cumulative = 0;
        for (String id : rarityOrder) {
            if (isLegendaryRarity(id)) continue;
            cumulative += adjustedWeights.getOrDefault(id, 0.0);
            if (roll < cumulative) {
                return rarities.get(id);
            }
        }
        // Reached only if rounding leaves the roll at or above the final running total.
        return rarities.get(ordinaryRarities.getFirst());
    }

    /**
     * Returns null when no fish section exists or no entry fits this rarity and the player's
     * current biome, weather and time. Callers must handle that null.
     */
    public CaughtFish generateFish(Player player, FishRarity rarity) {
        ConfigurationSection fishSection = config.fishing().getConfigurationSection("fish");
        if (fishSection == null) return null;

        // Only an id equal to "legendary" selects legendary-only fish; every other rarity, mythic
        // included, draws from entries without that flag.
        boolean legendaryRoll = rarity.getId().equalsIgnoreCase("legendary");
        List<String> fishIds = new ArrayList<>(fishSection.getKeys(false).stream()
                .filter(id -> {
                    ConfigurationSection fs = fishSection.getConfigurationSection(id);
                    if (fs == null) return false;
                    boolean legendaryOnly = fs.getBoolean("legendary-only", false);
                    return (legendaryRoll ? legendaryOnly : !legendaryOnly) && matchesContext(player, fs);
                })
                .toList());
        if (fishIds.isEmpty()) return null;

        // Each matching entry is equally likely; rarity affects size and price, not which species
        // is picked.
        String fishId = fishIds.get(random.nextInt(fishIds.size()));
        ConfigurationSection fs = fishSection.getConfigurationSection(fishId);
        if (fs == null) return null;

        String displayName = fs.getString("display-name", fishId);
        double baseCost = fs.getDouble("base-cost", 1.0);
        double baseWeight = fs.getDouble("base-weight", 1.0);
        double baseLength = fs.getDouble("base-length", 10.0);
        String iconName = fs.getString("icon", "COD");

        // Each variance lies in [0.8, 1.2), so a fish with base weight 2.0 and a weight multiplier
        // of 1 weighs between 1.6 and 2.4 before the size perk.
        double weightVariance = 0.8 + random.nextDouble() * 0.4;
        double lengthVariance = 0.8 + random.nextDouble() * 0.4;
        PlayerProfile profile = profiles.get(player);
        // A strong_line size-percent of 10 scales both weight and length by 1.1.
        double sizeMultiplier = 1.0 + (plugin.getPerkManager().getDoubleEffect(profile, "strong_line", "size-percent", 0.0) / 100.0);
        double actualWeight = baseWeight * rarity.getWeightMultiplier() * weightVariance * sizeMultiplier;
        double actualLength = baseLength * rarity.getLengthMultiplier() * lengthVariance * sizeMultiplier;

        double sellPrice = calculateSellPrice(baseCost, rarity, actualWeight, baseWeight, actualLength, baseLength, player);

        return new CaughtFish(fishId, displayName, rarity, actualWeight, actualLength, sellPrice, iconName);
    }

    /**
     * Picks any junk entry with equal chance and gives it a random weight in [0.1, 0.6) and length
     * in [5, 15). The configured base cost is used as the price with no scaling. Returns null when
     * the section is missing or empty.
     */
    public CaughtFish generateJunk() {
        ConfigurationSection junkSection = config.fishing().getConfigurationSection("junk");
        if (junkSection == null) return null;

        List<String> junkIds = new ArrayList<>(junkSection.getKeys(false));
        if (junkIds.isEmpty()) return null;

        String junkId = junkIds.get(random.nextInt(junkIds.size()));
        ConfigurationSection js = junkSection.getConfigurationSection(junkId);
        if (js == null) return null;

        String displayName = js.getString("display-name", junkId);
        double baseCost = js.getDouble("base-cost", 0.5);
        String iconName = js.getString("icon", "STICK");

        double weight = 0.1 + random.nextDouble() * 0.5;
        double length = 5 + random.nextDouble() * 10;

        return new CaughtFish(junkId, displayName, FishRarity.JUNK, weight, length, baseCost, iconName);
    }

    /**
     * Picks any treasure entry with equal chance. Treasure has zero weight and length, and its
     * configured base cost is its price unchanged.
     */
    public CaughtFish generateTreasure() {
        ConfigurationSection treasureSection = config.fishing().getConfigurationSection("treasures");
        if (treasureSection == null) return null;

        List<String> treasureIds = new ArrayList<>(treasureSection.getKeys(false));
        if (treasureIds.isEmpty()) return null;

        String treasureId = treasureIds.get(random.nextInt(treasureIds.size()));
        ConfigurationSection ts = treasureSection.getConfigurationSection(treasureId);
        if (ts == null) return null;

        String displayName = ts.getString("display-name", treasureId);
        double baseCost = ts.getDouble("base-cost", 50.0);
        String iconName = ts.getString("icon", "NAME_TAG");

        return new CaughtFish(treasureId, displayName, FishRarity.TREASURE, 0, 0, baseCost, iconName);
    }

    /**
     * Builds the price by multiplying factors in turn: rarity multiplier, weight and length ratios
     * raised to configured exponents, capped skill bonus, an optional node bonus, a global
     * multiplier and anglers reputation. It then floors the result at the minimum price and rounds
     * it. For example, base 10, rarity 2, weight ratio 1.1 with exponent 1.15 (about 1.116),
     * length ratio 1, and level 50 (multiplier 1.5) give about 33.47.
     */
    private double calculateSellPrice(double baseCost, FishRarity rarity, double actualWeight, double baseWeight,
                                       double actualLength, double baseLength, Player player) {
        double price = baseCost * rarity.getPriceMultiplier();

        if (config.fishing().getBoolean("sell.weight-factor-enabled", true)) {
            double exponent = config.fishing().getDouble("sell.weight-factor-exponent", 1.15);
            // The divisor is held at 0.01 or more so a zero base weight cannot divide by zero.
            double weightRatio = actualWeight / Math.max(0.01, baseWeight);
            price *= Math.pow(weightRatio, exponent);
        }

        if (config.fishing().getBoolean("sell.length-factor-enabled", true)) {
            double exponent = config.fishing().getDouble("sell.length-factor-exponent", 1.10);
            double lengthRatio = actualLength / Math.max(0.01, baseLength);
            price *= Math.pow(lengthRatio, exponent);
        }

        PlayerProfile profile = profiles.get(player);
        int fishingLevel = profile.getSkillLevel(SkillType.FISHING);
        double skillMult = 1 + fishingLevel * config.fishing().getDouble("fishing-skill.sell-price-per-level", 0.01);
        double maxMult = config.fishing().getDouble("fishing-skill.max-sell-multiplier", 2.0);
        // With 0.01 per level, level 150 would give 2.5, which the default cap cuts to 2.0.
        skillMult = Math.min(skillMult, maxMult);
        price *= skillMult;
        if (profile.hasStartedNode(SkillNodeType.FISH_LUCKY_LINE)) {
            price *= 1.0 + config.fishing().getDouble("fishing-skill.fishmonger-price-bonus", 0.05);
        }

        price *= config.fishing().getDouble("sell.global-multiplier", 1.0);
        price *= reputation.getSellPriceMultiplier(profile, "anglers");

        // The floor is applied before rounding, so with 0 decimals a floor of 0.01 rounds to 0.
        double minPrice = config.fishing().getDouble("sell.min-price", 0.01);
        price = Math.max(minPrice, price);

        int roundDecimals = config.fishing().getInt("sell.round-decimals", 2);
        // Two decimals give a factor of 100, so 33.4712 becomes round(3347.12) / 100 = 33.47.
        double factor = Math.pow(10, roundDecimals);
        price = Math.round(price * factor) / factor;

        return price;
    }

    /**
     * Builds the item for a catch. The icon falls back to cod when it names no material. The
     * display name is rarity color, bold, rarity name and fish name. Lore comes from the
     * configured template with placeholders filled in. The catch data is written under fishKey so
     * the item can be priced later without rerolling.
     */
    public ItemStack createFishItem(CaughtFish fish) {
        Material material = parseMaterial(fish.getMaterialName(), Material.COD);
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        ChatColor color = fish.getRarity().getColor();
        String rarityName = fish.getRarity().getDisplayName();

        meta.setDisplayName(color + "" + ChatColor.BOLD + rarityName + " " + fish.getDisplayName());

        // Each template line has color tokens and catch values substituted; tokens not listed here
        // are left as written.
        List<String> loreTemplate = config.fishing().getStringList("display.lore");
        List<String> lore = new ArrayList<>();
        for (String line : loreTemplate) {
            lore.add(line
                    .replace("{dark_gray}", ChatColor.DARK_GRAY.toString())
                    .replace("{gray}", ChatColor.GRAY.toString())
                    .replace("{white}", ChatColor.WHITE.toString())
                    .replace("{gold}", ChatColor.GOLD.toString())
                    .replace("{yellow}", ChatColor.YELLOW.toString())
                    .replace("{bold}", ChatColor.BOLD.toString())
                    .replace("{color}", color.toString())
                    .replace("{name}", fish.getDisplayName())
                    .replace("{weight}", WEIGHT_FORMAT.format(fish.getWeight()))
                    .replace("{length}", LENGTH_FORMAT.format(fish.getLength()))
                    .replace("{rarity}", rarityName)
                    .replace("{price}", PRICE_FORMAT.format(fish.getSellPrice())));
        }
        meta.setLore(lore);

        // Five fields joined by semicolons; parseFishItem splits on the same separator and reads
        // them by position, so the order here must match there.
        String fishData = fish.getTypeId() + ";" + fish.getRarity().getId()
                + ";" + fish.getWeight() + ";" + fish.getLength()
                + ";" + fish.getSellPrice();
        meta.getPersistentDataContainer().set(fishKey, PersistentDataType.STRING, fishData);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Rebuilds a catch from an item's stored data. It returns null for empty or untagged items,
     * fewer than five fields, or a rarity id no longer in the table. Weight, length and price that
     * do not parse become 0, and the stored price is used as written rather than recalculated.
     */
    public CaughtFish parseFishItem(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        String raw = meta.getPersistentDataContainer().get(fishKey, PersistentDataType.STRING);
        if (raw == null || raw.isBlank()) return null;

        String[] parts = raw.split(";");
        if (parts.length < 5) return null;

        String typeId = parts[0];
        String rarityId = parts[1];
        double weight = parseDouble(parts[2], 0);
        double length = parseDouble(parts[3], 0);
        double sellPrice = parseDouble(parts[4], 0);

        FishRarity rarity;
        // Junk and treasure are fixed rarities outside the configured table, so they are matched
        // by id before the table lookup.
        if (rarityId.equalsIgnoreCase("junk")) {
            rarity = FishRarity.JUNK;
        } else if (rarityId.equalsIgnoreCase("treasure")) {
            rarity = FishRarity.TREASURE;
        } else {
            rarity = rarities.get(rarityId);
            if (rarity == null) return null;
        }

        // The type id is looked up in the fish, then junk, then treasures sections; if none has
        // it, the raw id is used as the name and cod as the icon.
        ConfigurationSection fs = config.fishing().getConfigurationSection("fish." + typeId);
        if (fs == null) fs = config.fishing().getConfigurationSection("junk." + typeId);
        if (fs == null) fs = config.fishing().getConfigurationSection("treasures." + typeId);
        String displayName = fs != null ? fs.getString("display-name", typeId) : typeId;
        String iconName = fs != null ? fs.getString("icon", "COD") : "COD";

        return new CaughtFish(typeId, displayName, rarity, weight, length, sellPrice, iconName);
    }

    public boolean isFishItem(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(fishKey, PersistentDataType.STRING);
    }

    /**
     * Sells one stack at its stored price times stack size. It returns the amount paid, or -1 when
     * the item is not a fish, no economy is available, or the deposit fails. The stack is only
     * emptied after the deposit succeeds.
     */
    public double sellFish(Player player, ItemStack item) {
        CaughtFish fish = parseFishItem(item);
        if (fish == null) return -1;

        if (!economy.isEnabled()) {
            player.sendMessage(ChatColor.RED + "LotN: No economy plugin found (Vault required).");
            return -1;
        }

        double price = fish.getSellPrice();
        int amount = item.getAmount();
        double total = price * amount;

        if (economy.deposit(player, total)) {
            item.setAmount(0);
            player.sendMessage(ChatColor.GREEN + "LotN: Sold " + amount + "x "
                    + fish.getRarity().getColor() + fish.getDisplayName()
                    + ChatColor.GREEN + " for " + ChatColor.GOLD
                    + economy.format(total) + ChatColor.GREEN + ".");
            return total;
        } else {
            player.sendMessage(ChatColor.RED + "LotN: Economy transaction failed.");
            return -1;
        }
    }

    /**
     * Sums every parsable fish stack in the inventory and pays it in one deposit. It returns 0
     * with a notice when there is none and -1 on economy failure. Stacks are emptied only after
     * the deposit succeeds.
     */
    public double sellAllFish(Player player) {
        if (!economy.isEnabled()) {
            player.sendMessage(ChatColor.RED + "LotN: No economy plugin found (Vault required).");
            return -1;
        }

        List<ItemStack> toSell = new ArrayList<>();
        double total = 0;
        int count = 0;

        for (ItemStack item : player.getInventory().getContents()) {
            // isFishItem also guards against empty slots, so no separate null check is needed
            // before parsing.
            if (isFishItem(item)) {
                CaughtFish fish = parseFishItem(item);
                if (fish != null) {
                    total += fish.getSellPrice() * item.getAmount();
                    count += item.getAmount();
                    toSell.add(item);
                }
            }
        }

        if (count == 0) {
            player.sendMessage(ChatColor.YELLOW + "LotN: No fish to sell.");
            return 0;
        }

        if (economy.deposit(player, total)) {
            for (ItemStack item : toSell) item.setAmount(0);
            player.sendMessage(ChatColor.GREEN + "LotN: Sold " + count + " fish for "
                    + ChatColor.GOLD + economy.format(total) + ChatColor.GREEN + ".");
            return total;
        } else {
            player.sendMessage(ChatColor.RED + "LotN: Economy transaction failed.");
            return -1;
        }
    }

    /**
     * Records the catch and awards both general and fishing-skill experience. Experience is (6 +
     * level * 0.15) times the rarity's experience multiplier, so level 20 with a multiplier of 2
     * gives 18. Skill experience is 0.75 of that, here 13.5, never below 1, then raised by the
     * perk. Junk and treasure still earn experience but are not counted as catches and fire no
     * catch event.
     */
    public void awardCatchExperience(Player player, CaughtFish fish) {
        if (!plugin.getCharacterManager().isUnlocked(player)) return;
        PlayerProfile profile = profiles.get(player);
        boolean actualFish = fish.getRarity() != FishRarity.JUNK && fish.getRarity() != FishRarity.TREASURE;
        if (actualFish) {
            profile.incrementFishCaught();
            int rarityRank = getRarityRank(fish.getRarity());
            profile.recordFishCatch(fish.getDisplayName(), fish.getWeight(), fish.getLength(),
                    fish.getSellPrice(), rarityRank);
            profile.recordFishType(fish.getTypeId(), fish.getWeight(), fish.getLength());
        }
        // The profile is saved before experience is awarded, whether or not the catch was a real
        // fish.
        profiles.save(profile);
        double baseExp = config.fishing().getDouble("fishing.base-catch-experience", 6.0);
        double expBonus = profile.getSkillLevel(SkillType.FISHING)
                * config.fishing().getDouble("fishing.experience-per-fishing-level", 0.15);
        double exp = (baseExp + expBonus) * fish.getRarity().getExperienceMultiplier();
        leveling.awardExperience(player, exp, "fishing");
        double skillXp = Math.max(1, exp * config.fishing().getDouble("fishing.skill-xp-multiplier", 0.75));
        skillXp *= 1.0 + (plugin.getPerkManager().getDoubleEffect(profile, "experienced_angler", "skill-xp-percent", 0.0) / 100.0);
        skills.awardExperience(player, SkillType.FISHING, skillXp, "catch");
        if (actualFish) {
            plugin.getServer().getPluginManager().callEvent(new FishCaughtEvent(player, fish));
        }
        player.sendMessage(fish.getRarity().getColor() + "LotN: Caught a "
                + fish.getRarity().getDisplayName() + " " + fish.getDisplayName()
                + ChatColor.GRAY + " (" + WEIGHT_FORMAT.format(fish.getWeight()) + "kg, "
                + LENGTH_FORMAT.format(fish.getLength()) + "cm)"
                + ChatColor.GOLD + " worth " + economy.format(fish.getSellPrice()) + "!");
        // The enchant roll happens on every catch, junk and treasure included, after the message
        // is sent.
        tryStealEnchant(player, profile);
    }

    /**
     * Players whose character is not unlocked get nothing. Any part of the item that does not fit
     * in the inventory is dropped at the player's feet.
     */
    public void handleCatch(Player player, CaughtFish fish) {
        if (!plugin.getCharacterManager().isUnlocked(player)) return;
        awardCatchExperience(player, fish);
        ItemStack fishItem = createFishItem(fish);
        player.getInventory().addItem(fishItem)
                .forEach((i, leftover) -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
    }

    /**
     * Level 50 at the defaults gives 0.85 + 0.1 = 0.95, and the result never exceeds 1.0.
     */
    public double getCatchChance(PlayerProfile profile) {
        double base = config.fishing().getDouble("fishing.base-catch-chance", 0.85);
        double perLevel = config.fishing().getDouble("fishing-skill.catch-chance-per-level", 0.002);
        return Math.min(1.0, base + profile.getSkillLevel(SkillType.FISHING) * perLevel);
    }

    /**
     * At level 100 the default 0.10 chance drops to 0.0; higher levels stay at 0 instead of going
     * negative.
     */
    public double getJunkChance(PlayerProfile profile) {
        double base = config.fishing().getDouble("fishing.junk-chance", 0.10);
        double reduction = profile.getSkillLevel(SkillType.FISHING)
                * config.fishing().getDouble("fishing-skill.junk-reduction-per-level", 0.001);
        return Math.max(0.0, base - reduction);
    }

    /**
     * The level bonus is fixed at 0.0002 per level. Level 50 gives 0.04, a 50 percent perk makes
     * it 0.06, and the result is capped at 0.15.
     */
    public double getTreasureChance(PlayerProfile profile) {
        double base = config.fishing().getDouble("fishing.treasure-chance", 0.03);
        double bonus = profile.getSkillLevel(SkillType.FISHING) * 0.0002;
        double perkMultiplier = 1.0 + (plugin.getPerkManager()
                .getDoubleEffect(profile, "treasure_hunter", "treasure-chance-percent", 0.0) / 100.0);
        return Math.min(0.15, (base + bonus) * perkMultiplier);
    }

    /**
     * Level 100 at 0.001 per level gives 0.1; the default cap is 0.25, reached at level 250.
     */
    public double getDoubleCatchChance(PlayerProfile profile) {
        double perLevel = config.fishing().getDouble("fishing-skill.double-catch-chance-per-level", 0.001);
        double max = config.fishing().getDouble("fishing-skill.max-double-catch-chance", 0.25);
        return Math.min(max, profile.getSkillLevel(SkillType.FISHING) * perLevel);
    }

    /**
     * Shortens a hook's wait and lure windows for players with the patient-fisher node or the
     * experienced_angler perk. The perk's multiplier is used if set, otherwise the configured
     * default.
     */
    public void applyFastHook(Player player, FishHook hook) {
        PlayerProfile profile = profiles.get(player);
        if (!profile.hasStartedNode(SkillNodeType.FISH_PATIENT_FISHER)
                && !plugin.getPerkManager().has(profile, "experienced_angler")) {
            return;
        }
        double multiplier = plugin.getPerkManager()
                .getDoubleEffect(profile, "experienced_angler", "hook-wait-multiplier",
                        config.fishing().getDouble("fishing-skill.fast-hook-wait-multiplier", 0.75));
        // Scaled times are kept at or above 20 and 40 ticks for wait and 10 and 20 for lure. With
        // a 0.75 multiplier, a minimum wait of 100 ticks becomes 75.
        hook.setWaitTime(Math.max(20, (int) Math.round(hook.getMinWaitTime() * multiplier)),
                Math.max(40, (int) Math.round(hook.getMaxWaitTime() * multiplier)));
        hook.setLureTime(Math.max(10, (int) Math.round(hook.getMinLureTime() * multiplier)),
                Math.max(20, (int) Math.round(hook.getMaxLureTime() * multiplier)));
    }

    /**
     * With the keen-eye node started, a roll at or under the chance unlocks one random custom
     * enchant the profile does not yet have. Nothing happens when all are unlocked.
     */
    private void tryStealEnchant(Player player, PlayerProfile profile) {
        if (!profile.hasStartedNode(SkillNodeType.FISH_KEEN_EYE)) return;
        double chance = config.fishing().getDouble("fishing-skill.enchant-steal-chance", 0.0002);
        if (random.nextDouble() > chance) return;
        List<CustomEnchantType> locked = Arrays.stream(CustomEnchantType.values())
                .filter(type -> !profile.hasUnlocked(type)).toList();
        if (locked.isEmpty()) return;
        CustomEnchantType type = locked.get(random.nextInt(locked.size()));
        plugin.getCustomEnchantService().unlock(player, type);
        player.sendMessage(ChatColor.LIGHT_PURPLE + "LotN: You stole enchant knowledge from the water.");
    }

    private boolean isLegendaryRarity(String id) {
        return id.equalsIgnoreCase("legendary") || id.equalsIgnoreCase("mythic");
    }

    /**
     * Each filter applies only when its list is non-empty, and all three must pass.
     */
    private boolean matchesContext(Player player, ConfigurationSection fish) {
        List<String> biomes = fish.getStringList("biomes");
        // Only the path of the biome key is compared, uppercased, so configured entries are
        // matched without the namespace and case does not matter.
        String biome = player.getLocation().getBlock().getBiome().getKey().getKey().toUpperCase(Locale.ROOT);
        if (!biomes.isEmpty() && biomes.stream().noneMatch(value -> value.equalsIgnoreCase(biome))) return false;
        List<String> weather = fish.getStringList("weather");
        // Thunder is checked before storm, so a thundering world counts as THUNDER and not RAIN.
        String currentWeather = player.getWorld().isThundering() ? "THUNDER"
                : player.getWorld().hasStorm() ? "RAIN" : "CLEAR";
        if (!weather.isEmpty() && weather.stream().noneMatch(value -> value.equalsIgnoreCase(currentWeather))) return false;
        List<String> times = fish.getStringList("time");
        long ticks = player.getWorld().getTime();
        // World time from 13000 to 23000 ticks inclusive counts as NIGHT; every other time is DAY.
        String currentTime = ticks >= 13000 && ticks <= 23000 ? "NIGHT" : "DAY";
        return times.isEmpty() || times.stream().anyMatch(value -> value.equalsIgnoreCase(currentTime));
    }

    /**
     * Returns the live map, which reload() clears and refills.
     */
    public Map<String, FishRarity> getRarities() {
        return rarities;
    }

    public List<String> getRarityOrder() {
        return rarityOrder;
    }

    /**
     * Junk ranks -1 and treasure 100; a configured rarity ranks by its position in the order, and
     * one not found ranks 0.
     */
    public int getRarityRank(FishRarity rarity) {
        if (rarity == FishRarity.JUNK) return -1;
        if (rarity == FishRarity.TREASURE) return 100;
        int rank = rarityOrder.indexOf(rarity.getId());
        return rank >= 0 ? rank : 0;
    }

    public EconomyService getEconomy() {
        return economy;
    }

    public ProfileManager getProfiles() {
        return profiles;
    }

    public Random getRandom() {
        return random;
    }

    public LotN getPlugin() {
        return plugin;
    }

    private ChatColor parseColor(String name, ChatColor fallback) {
        try {
            return ChatColor.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * matchMaterial resolves names such as "COD" or "cod"; unknown names get the fallback.
     */
    private Material parseMaterial(String name, Material fallback) {
        Material mat = Material.matchMaterial(name);
        return mat != null ? mat : fallback;
    }

    /**
     * Infinite and NaN values are treated like unparsable text and return the fallback.
     */
    private double parseDouble(String raw, double fallback) {
        try {
            double value = Double.parseDouble(raw);
            return Double.isFinite(value) ? value : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Negative values become 0, and NaN or infinite values take the fallback, so 1.0 is used for
     * config multipliers and 0 for rolled weights.
     */
    private double finiteNonNegative(double value, double fallback) {
        return Double.isFinite(value) ? Math.max(0, value) : fallback;
    }
}
