/*
 * Holds one player's persistent game state under a UUID. It covers level and progress, point
 * pools, resource maxima and current values, carry weight, bounty and fishing statistics, built-in
 * and custom skills, attributes, skill-tree nodes, perks, enchant unlocks, quests, reputation,
 * discoveries and collection sets. Most setters clamp incoming values (to non-negative, to at
 * least one, to finite, or to a fallback), so loaded or computed numbers do not leave those fields
 * negative or non-finite. Spending methods check a point pool and a cap before changing anything,
 * and return false with no side effect when they refuse. Collection getters return the live maps
 * and sets, so callers change profile state through them directly.
 */
package dorvivio.lotn.data;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import dorvivio.lotn.attributes.AttributeType;
import dorvivio.lotn.enchants.CustomEnchantType;
import dorvivio.lotn.quests.QuestProgress;
import dorvivio.lotn.skills.SkillNodeType;
import dorvivio.lotn.skills.SkillType;

public final class PlayerProfile {
    /**
     * New profiles start at this version. setDataVersion accepts any other value floored at 1, so
     * a loaded profile can carry an older number.
     */
    public static final int CURRENT_DATA_VERSION = 7;

    private final UUID uuid;
    private int dataVersion = CURRENT_DATA_VERSION;
    private int level;
    private double progress;
    private int skillPoints;
    private int upgradePoints;
    private double maxHealth;
    private double maxStamina;
    private double maxMagicka;
    private double stamina;
    private double magicka;
    private double carryWeight;
    private double maxCarryWeight;
    private int bountyKills;
    private int bountyLevel;
    private int fishCaught;
    private double fishSoldValue;
    /**
     * The four record names stay null until recordFishCatch beats the initial zero threshold.
     * Until then their getters report "None".
     */
    private double biggestFishWeight;
    private String biggestFishWeightName;
    private double biggestFishLength;
    private String biggestFishLengthName;
    private double mostExpensiveFish;
    private String mostExpensiveFishName;
    private String rarestFishName;
    private int rarestFishRank;
    private int attributePoints;
    /**
     * Default origin. setOrigin falls back to it for a null or blank input.
     */
    private String origin = "wanderer";
    /**
     * An empty string means no quest is tracked. finishQuest resets it to empty when the tracked
     * quest ends.
     */
    private String trackedQuestId = "";
    private String minecraftUsername = "";
    private String characterName = "";
    /**
     * The flag alone is not enough: isCharacterCreated also requires a non-blank characterName.
     */
    private boolean characterCreated;
    private boolean brokenLeg;
    private final Map<String, String> injuryMetadata = new HashMap<>();
    /**
     * Built-in skill levels keyed by enum. Ids that SkillType.fromId does not resolve go into
     * customSkillLevels under their normalized id.
     */
    private final EnumMap<SkillType, Integer> skills = new EnumMap<>(SkillType.class);
    private final EnumMap<SkillType, Double> skillExperience = new EnumMap<>(SkillType.class);
    private final Map<String, Integer> customSkillLevels = new HashMap<>();
    private final Map<String, Double> customSkillExperience = new HashMap<>();
    private final EnumMap<AttributeType, Integer> attributes = new EnumMap<>(AttributeType.class);
    /**
     * Unranked nodes are stored as their plain id. Ranked nodes get one "id:rank" entry per rank
     * bought, and a bare id on a ranked node counts as max rank in getNodeRank.
     */
    private final Set<String> unlockedNodes = new HashSet<>();
    /**
     * Only positive ranks are kept. setPerkRank removes the entry when the rank is zero or below.
     */
    private final Map<String, Integer> perkRanks = new HashMap<>();
    private final Set<CustomEnchantType> unlockedEnchants = new HashSet<>();
    private final Set<String> knownRecipes = new HashSet<>();
    /**
     * Insertion-ordered. trackQuest and finishQuest look up lower-cased ids, so entries must be
     * stored under lower-case keys to be found.
     */
    private final Map<String, QuestProgress> activeQuests = new LinkedHashMap<>();
    private final Set<String> completedQuests = new HashSet<>();
    private final Map<String, Long> questCooldowns = new HashMap<>();
    private final Map<String, Integer> reputation = new HashMap<>();
    private final Set<String> discoveries = new HashSet<>();
    /**
     * LinkedHashMap keeps discoveries in the order they were added.
     */
    private final Map<String, DiscoveryRecord> discoveryRecords = new LinkedHashMap<>();
    private final Set<String> codexEntries = new HashSet<>();
    private final Set<String> achievements = new HashSet<>();
    /**
     * The three per-type fish maps are keyed by the lower-cased type id and are filled by
     * recordFishType.
     */
    private final Map<String, Integer> fishCaughtByType = new HashMap<>();
    private final Map<String, Double> fishBestWeightByType = new HashMap<>();
    private final Map<String, Double> fishBestLengthByType = new HashMap<>();
    private final Set<String> knownIngredientEffects = new HashSet<>();

    /**
     * A fresh profile starts at level 1 and bounty level 1, with 100 max health, 100 max and
     * current stamina and magicka, and 300 max carry weight. Point pools and counters start at
     * zero.
     */
    public PlayerProfile(UUID uuid) {
        this.uuid = uuid;
        this.level = 1;
        this.progress = 0.0D;
        this.maxHealth = 100.0D;
        this.maxStamina = 100.0D;
        this.maxMagicka = 100.0D;
        this.stamina = 100.0D;
        this.magicka = 100.0D;
        this.maxCarryWeight = 300.0D;
        this.carryWeight = 0.0D;
        this.bountyLevel = 1;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public void setDataVersion(int dataVersion) {
        // Floors at 1, so 0 or -3 is stored as 1.
        this.dataVersion = Math.max(1, dataVersion);
    }

    public String getMinecraftUsername() {
        return minecraftUsername;
    }

    public void setMinecraftUsername(String minecraftUsername) {
        this.minecraftUsername = minecraftUsername == null ? "" : minecraftUsername;
    }

    public String getCharacterName() {
        return characterName;
    }

    public void setCharacterName(String characterName) {
        // Trims the name, and null becomes empty, which makes isCharacterCreated report false.
        this.characterName = characterName == null ? "" : characterName.trim();
    }

    public boolean isCharacterCreated() {
        // Setting the flag before a name is given still reports false, because both the flag and a
        // non-blank name are needed.
        return characterCreated && !characterName.isBlank();
    }

    public void setCharacterCreated(boolean characterCreated) {
        this.characterCreated = characterCreated;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = Math.max(1, level);
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = finiteNonNegative(progress);
    }

    public int getSkillPoints() {
        return skillPoints;
    }

    public void setSkillPoints(int skillPoints) {
        this.skillPoints = Math.max(0, skillPoints);
    }

    public void addSkillPoints(int amount) {
        // Goes through safeAddNonNegative, so Integer.MAX_VALUE plus 5 stays at Integer.MAX_VALUE
        // and 3 plus -10 becomes 0.
        this.skillPoints = safeAddNonNegative(this.skillPoints, amount);
    }

    /**
     * Perk points and skill points are the same pool. The three perk-point methods delegate to the
     * skill-point ones.
     */
    public int getAvailablePerkPoints() {
        return getSkillPoints();
    }

    public void setAvailablePerkPoints(int points) {
        setSkillPoints(Math.max(0, points));
    }

    public void addAvailablePerkPoints(int amount) {
        addSkillPoints(amount);
    }

    /**
     * Rejects zero or negative amounts, so this method cannot add points. With 5 points, spending
     * 6 returns false and the pool stays at 5.
     */
    public boolean spendPerkPoints(int amount) {
        if (amount <= 0) {
            return false;
        }
        if (this.skillPoints < amount) {
            return false;
        }
        this.skillPoints -= amount;
        return true;
    }

    public int getUpgradePoints() {
        return upgradePoints;
    }

    public void setUpgradePoints(int upgradePoints) {
        this.upgradePoints = Math.max(0, upgradePoints);
    }

    public void addUpgradePoints(int amount) {
        this.upgradePoints = safeAddNonNegative(this.upgradePoints, amount);
    }

    public int getAttributePoints() {
        return attributePoints;
    }

    public void setAttributePoints(int attributePoints) {
        this.attributePoints = Math.max(0, attributePoints);
    }

    public void addAttributePoints(int amount) {
        // Floors the sum at zero, so 2 plus -5 gives 0.
        this.attributePoints = Math.max(0, this.attributePoints + amount);
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        // Non-blank values are lower-cased but not trimmed.
        this.origin = origin == null || origin.isBlank() ? "wanderer" : origin.toLowerCase(Locale.ROOT);
    }

    public int getAttribute(AttributeType type) {
        return attributes.getOrDefault(type, 0);
    }

    public void setAttribute(AttributeType type, int value) {
        attributes.put(type, Math.max(0, value));
    }

    public Map<AttributeType, Integer> getAttributes() {
        // Writes through this live map bypass the zero floor that setAttribute applies.
        return attributes;
    }

    /**
     * Raises the attribute by one only when a point is left and the value is below maxValue. With
     * value 9, maxValue 10 and 2 points, it rises to 10 and leaves 1 point; a second call then
     * fails.
     */
    public boolean spendAttributePoint(AttributeType type, int maxValue) {
        if (attributePoints <= 0 || getAttribute(type) >= maxValue) {
            return false;
        }
        attributes.put(type, getAttribute(type) + 1);
        attributePoints--;
        return true;
    }

    public boolean consumeUpgradePoint() {
        if (upgradePoints <= 0) {
            return false;
        }
        upgradePoints--;
        return true;
    }

    public double getMaxHealth() {
        return maxHealth;
    }

    public void setMaxHealth(double maxHealth) {
        // Zero, negative, NaN or infinite values fall back to 100. The same rule applies to max
        // stamina and max magicka.
        this.maxHealth = finitePositive(maxHealth, 100.0D);
    }

    public double getMaxStamina() {
        return maxStamina;
    }

    public void setMaxStamina(double maxStamina) {
        this.maxStamina = finitePositive(maxStamina, 100.0D);
    }

    public double getMaxMagicka() {
        return maxMagicka;
    }

    public void setMaxMagicka(double maxMagicka) {
        this.maxMagicka = finitePositive(maxMagicka, 100.0D);
    }

    public double getStamina() {
        return stamina;
    }

    public void setStamina(double stamina) {
        // Clamps the value to the range 0 to 100000 and turns non-finite input into 0. It is not
        // bounded by maxStamina here, and setMagicka works the same way.
        this.stamina = Math.min(100000.0D, finiteNonNegative(stamina));
    }

    public double getMagicka() {
        return magicka;
    }

    public void setMagicka(double magicka) {
        this.magicka = Math.min(100000.0D, finiteNonNegative(magicka));
    }

    public int getTotalSkillLevel() {
        // Counts only built-in skills whose type reports isAvailable, but adds every custom skill.
        // For example, available levels 3 and 4 plus custom level 2 give 9.
        int builtIn = skills.entrySet().stream().filter(entry -> entry.getKey().isAvailable()).mapToInt(Map.Entry::getValue).sum();
        return builtIn + customSkillLevels.values().stream().mapToInt(Integer::intValue).sum();
    }

    public double getCarryWeight() {
        return carryWeight;
    }

    public void setCarryWeight(double carryWeight) {
        this.carryWeight = finiteNonNegative(carryWeight);
    }

    public double getMaxCarryWeight() {
        return maxCarryWeight;
    }

    public void setMaxCarryWeight(double maxCarryWeight) {
        this.maxCarryWeight = finiteNonNegative(maxCarryWeight);
    }

    public boolean isOverEncumbered() {
        // Uses a strict comparison, so a load exactly equal to the maximum is not over-encumbered.
        return carryWeight > getMaxCarryWeight();
    }

    public int getBountyKills() {
        return bountyKills;
    }

    public void setBountyKills(int bountyKills) {
        this.bountyKills = Math.max(0, bountyKills);
    }

    public int getBountyLevel() {
        return bountyLevel;
    }

    public void setBountyLevel(int bountyLevel) {
        this.bountyLevel = Math.max(1, bountyLevel);
    }

    public int getFishCaught() {
        return fishCaught;
    }

    public void setFishCaught(int fishCaught) {
        this.fishCaught = Math.max(0, fishCaught);
    }

    public void incrementFishCaught() {
        // The guard stops the counter wrapping to a negative number at Integer.MAX_VALUE.
        if (fishCaught < Integer.MAX_VALUE) {
            fishCaught++;
        }
    }

    public double getFishSoldValue() {
        return fishSoldValue;
    }

    public void setFishSoldValue(double fishSoldValue) {
        this.fishSoldValue = finiteNonNegative(fishSoldValue);
    }

    public void addFishSoldValue(double amount) {
        // Ignores non-finite, zero and negative amounts. A sum that overflows to infinity
        // saturates at Double.MAX_VALUE.
        if (!Double.isFinite(amount) || amount <= 0.0D) return;
        double result = this.fishSoldValue + amount;
        this.fishSoldValue = Double.isFinite(result) ? result : Double.MAX_VALUE;
    }

    public double getBiggestFishWeight() { return biggestFishWeight; }
    public String getBiggestFishWeightName() { return biggestFishWeightName != null ? biggestFishWeightName : "None"; }
    public double getBiggestFishLength() { return biggestFishLength; }
    public String getBiggestFishLengthName() { return biggestFishLengthName != null ? biggestFishLengthName : "None"; }
    public double getMostExpensiveFish() { return mostExpensiveFish; }
    public String getMostExpensiveFishName() { return mostExpensiveFishName != null ? mostExpensiveFishName : "None"; }
    public String getRarestFishName() { return rarestFishName != null ? rarestFishName : "None"; }
    public int getRarestFishRank() { return rarestFishRank; }

    /**
     * Each of the four records updates on its own with a strict greater-than test. A catch can set
     * the heaviest record without the longest one, and a tie keeps the earlier name. Inputs are
     * not clamped here, unlike recordFishType.
     */
    public void recordFishCatch(String displayName, double weight, double length, double sellPrice, int rarityRank) {
        if (weight > biggestFishWeight) {
            biggestFishWeight = weight;
            biggestFishWeightName = displayName;
        }
        if (length > biggestFishLength) {
            biggestFishLength = length;
            biggestFishLengthName = displayName;
        }
        if (sellPrice > mostExpensiveFish) {
            mostExpensiveFish = sellPrice;
            mostExpensiveFishName = displayName;
        }
        if (rarityRank > rarestFishRank) {
            rarestFishRank = rarityRank;
            rarestFishName = displayName;
        }
    }

    public int getSkillLevel(SkillType type) {
        // Returns the same value as getBaseSkillLevel; this class applies no modifiers.
        return getBaseSkillLevel(type);
    }

    public int getBaseSkillLevel(SkillType type) {
        return skills.getOrDefault(type, 0);
    }

    public void setSkillLevel(SkillType type, int level) {
        skills.put(type, Math.max(0, level));
    }

    public double getSkillExperience(SkillType type) {
        return skillExperience.getOrDefault(type, 0.0D);
    }

    public void setSkillExperience(SkillType type, double experience) {
        skillExperience.put(type, finiteNonNegative(experience));
    }

    public Map<SkillType, Double> getSkillExperience() {
        return skillExperience;
    }

    /**
     * Built-in skills are resolved by SkillType.fromId first. Only ids it does not match fall
     * through to the custom map under the normalized id, and unknown ids give 0.
     */
    public int getSkillLevel(String skillId) {
        if (skillId == null) return 0;
        return SkillType.fromId(skillId)
                .map(this::getBaseSkillLevel)
                .orElseGet(() -> customSkillLevels.getOrDefault(normalize(skillId), 0));
    }

    /**
     * Blank ids are ignored. Built-in ids delegate to the enum setter, so the same zero floor
     * applies on both paths.
     */
    public void setSkillLevel(String skillId, int level) {
        if (skillId == null || skillId.isBlank()) return;
        SkillType.fromId(skillId).ifPresentOrElse(
                type -> setSkillLevel(type, level),
                () -> customSkillLevels.put(normalize(skillId), Math.max(0, level)));
    }

    public double getSkillExperience(String skillId) {
        if (skillId == null) return 0.0D;
        return SkillType.fromId(skillId)
                .map(this::getSkillExperience)
                .orElseGet(() -> customSkillExperience.getOrDefault(normalize(skillId), 0.0D));
    }

    /**
     * Mirrors setSkillLevel(String, int): built-in ids route to the enum map, and others are
     * stored normalized with the finite, non-negative clamp.
     */
    public void setSkillExperience(String skillId, double experience) {
        if (skillId == null || skillId.isBlank()) return;
        SkillType.fromId(skillId).ifPresentOrElse(
                type -> setSkillExperience(type, experience),
                () -> customSkillExperience.put(normalize(skillId), finiteNonNegative(experience)));
    }

    public Map<String, Integer> getSkillLevelsById() {
        // Builds a new merged map from the custom levels first. Built-in entries keyed by getId
        // then overwrite any custom key with the same id. Changing the result does not touch the
        // profile.
        Map<String, Integer> result = new HashMap<>(customSkillLevels);
        for (Map.Entry<SkillType, Integer> entry : skills.entrySet()) {
            result.put(entry.getKey().getId(), entry.getValue());
        }
        return result;
    }

    public Map<String, Double> getSkillExperienceById() {
        Map<String, Double> result = new HashMap<>(customSkillExperience);
        for (Map.Entry<SkillType, Double> entry : skillExperience.entrySet()) {
            result.put(entry.getKey().getId(), entry.getValue());
        }
        return result;
    }

    /**
     * Each level costs exactly one skill point. Level 4 with cap 5 and 1 point becomes level 5
     * with 0 points, and the next call returns false.
     */
    public boolean upgradeSkill(SkillType type, int maxLevel) {
        int current = getBaseSkillLevel(type);
        if (skillPoints <= 0 || current >= maxLevel) {
            return false;
        }
        skills.put(type, current + 1);
        skillPoints--;
        return true;
    }

    public Set<String> getUnlockedNodes() {
        return unlockedNodes;
    }

    public Map<String, Integer> getPerkRanks() {
        return perkRanks;
    }

    public int getPerkRank(String perkId) {
        // Normalizes the id, so " Fire-Ball" and "fire_ball" read the same entry.
        return perkId == null ? 0 : Math.max(0, perkRanks.getOrDefault(normalize(perkId), 0));
    }

    public void setPerkRank(String perkId, int rank) {
        if (perkId == null || perkId.isBlank()) return;
        String normalized = normalize(perkId);
        if (rank <= 0) perkRanks.remove(normalized); else perkRanks.put(normalized, rank);
    }

    public boolean hasPerk(String perkId) {
        return getPerkRank(perkId) > 0;
    }

    /**
     * A ranked node counts only at full rank. For an unknown id or an unranked node, the raw id is
     * looked up in the set directly, with no normalization.
     */
    public boolean hasUnlockedNode(String nodeId) {
        SkillNodeType node = SkillNodeType.fromId(nodeId).orElse(null);
        if (node != null && node.isRanked()) {
            return getNodeRank(node) >= node.getMaxRank();
        }
        return unlockedNodes.contains(nodeId);
    }

    public boolean hasStartedNode(SkillNodeType node) {
        return getNodeRank(node) > 0;
    }

    /**
     * Counts the "id:1" to "id:max" entries that are present rather than taking the highest one,
     * so entries for ranks 1 and 3 give rank 2. A bare id short-circuits to the max rank.
     */
    public int getNodeRank(SkillNodeType node) {
        if (!node.isRanked()) {
            return unlockedNodes.contains(node.getId()) ? 1 : 0;
        }
        if (unlockedNodes.contains(node.getId())) {
            return node.getMaxRank();
        }
        int rank = 0;
        for (int i = 1; i <= node.getMaxRank(); i++) {
            if (unlockedNodes.contains(node.getId() + ":" + i)) {
                rank++;
            }
        }
        return rank;
    }

    /**
     * Checks run in order: availability and the rank cap, then cost, then the prerequisite. The
     * prerequisite only needs to be started (rank above 0), not finished. The full cost is charged
     * again for each rank.
     */
    public boolean unlockNode(SkillNodeType node) {
        int rank = getNodeRank(node);
        if (!node.isAvailable() || rank >= node.getMaxRank()) {
            return false;
        }
        if (skillPoints < node.getCost()) {
            return false;
        }
        if (node.getPrerequisite().isPresent() && !hasStartedNode(node.getPrerequisite().get())) {
            return false;
        }
        // Ranked nodes store one "id:rank" entry per rank
        unlockedNodes.add(node.isRanked() ? node.getId() + ":" + (rank + 1) : node.getId());
        skillPoints -= node.getCost();
        return true;
    }

    public boolean hasBrokenLeg() {
        return brokenLeg;
    }

    public void setBrokenLeg(boolean brokenLeg) {
        this.brokenLeg = brokenLeg;
    }

    public Map<String, String> getInjuryMetadata() {
        return injuryMetadata;
    }

    public Set<CustomEnchantType> getUnlockedEnchants() {
        return unlockedEnchants;
    }

    public boolean hasUnlocked(CustomEnchantType type) {
        return unlockedEnchants.contains(type);
    }

    public boolean unlock(CustomEnchantType type) {
        return unlockedEnchants.add(type);
    }

    public Set<String> getKnownRecipes() {
        return knownRecipes;
    }

    public Map<String, QuestProgress> getActiveQuests() {
        return activeQuests;
    }

    public String getTrackedQuestId() {
        return trackedQuestId;
    }

    public void setTrackedQuestId(String trackedQuestId) {
        // Lower-cases the id without checking activeQuests, unlike trackQuest, so it can point at
        // a quest that is not active.
        this.trackedQuestId = trackedQuestId == null ? "" : trackedQuestId.toLowerCase(Locale.ROOT);
    }

    /**
     * Tracks only quests present in activeQuests under the lower-cased id. Otherwise it returns
     * false and keeps the current tracking.
     */
    public boolean trackQuest(String questId) {
        String normalized = questId == null ? "" : questId.toLowerCase(Locale.ROOT);
        if (!activeQuests.containsKey(normalized)) {
            return false;
        }
        trackedQuestId = normalized;
        return true;
    }

    /**
     * Returns null, with no other effect, when the id is not active. A non-repeatable quest is
     * added to completedQuests; a repeatable one leaves no completed mark. Tracking is cleared
     * only when it pointed at this quest.
     */
    public QuestProgress finishQuest(String questId, boolean repeatable) {
        String normalized = questId == null ? "" : questId.toLowerCase(Locale.ROOT);
        QuestProgress removed = activeQuests.remove(normalized);
        if (removed == null) {
            return null;
        }
        if (trackedQuestId.equals(normalized)) {
            trackedQuestId = "";
        }
        if (!repeatable) {
            completedQuests.add(normalized);
        }
        return removed;
    }

    public Set<String> getCompletedQuests() {
        return completedQuests;
    }

    public Map<String, Long> getQuestCooldowns() {
        return questCooldowns;
    }

    public Map<String, Integer> getReputation() {
        return reputation;
    }

    public int getReputation(String factionId) {
        // Faction ids are lower-cased but not trimmed or hyphen-normalized, unlike skill and perk
        // ids. Unknown factions read as 0.
        return factionId == null ? 0 : reputation.getOrDefault(factionId.toLowerCase(Locale.ROOT), 0);
    }

    public void setReputation(String factionId, int value) {
        if (factionId == null || factionId.isBlank()) return;
        // Stores any int, including negatives. Only null or blank ids are ignored.
        reputation.put(factionId.toLowerCase(Locale.ROOT), value);
    }

    public Set<String> getDiscoveries() {
        return discoveries;
    }

    public Map<String, DiscoveryRecord> getDiscoveryRecords() { return discoveryRecords; }

    public Set<String> getCodexEntries() { return codexEntries; }
    public Set<String> getAchievements() { return achievements; }
    public Map<String, Integer> getFishCaughtByType() { return fishCaughtByType; }
    public Map<String, Double> getFishBestWeightByType() { return fishBestWeightByType; }
    public Map<String, Double> getFishBestLengthByType() { return fishBestLengthByType; }
    public Set<String> getKnownIngredientEffects() { return knownIngredientEffects; }

    public int getFishCaught(String typeId) {
        return typeId == null ? 0 : fishCaughtByType.getOrDefault(typeId.toLowerCase(Locale.ROOT), 0);
    }

    public double getBestFishWeight(String typeId) {
        return typeId == null ? 0.0D : fishBestWeightByType.getOrDefault(typeId.toLowerCase(Locale.ROOT), 0.0D);
    }

    public double getBestFishLength(String typeId) {
        return typeId == null ? 0.0D : fishBestLengthByType.getOrDefault(typeId.toLowerCase(Locale.ROOT), 0.0D);
    }

    public void recordFishType(String typeId, double weight, double length) {
        if (typeId == null || typeId.isBlank()) return;
        String id = typeId.toLowerCase(Locale.ROOT);
        // Increments the per-type count and saturates at Integer.MAX_VALUE instead of wrapping.
        fishCaughtByType.compute(id, (ignored, current) ->
                current == null ? 1 : current == Integer.MAX_VALUE ? Integer.MAX_VALUE : current + 1);
        // Merging with Math::max keeps the best value seen. Non-finite or negative measurements
        // are stored as 0, so they never replace a positive best.
        fishBestWeightByType.merge(id, finiteNonNegative(weight), Math::max);
        fishBestLengthByType.merge(id, finiteNonNegative(length), Math::max);
        // Adds a "fish:<id>" codex entry. The set ignores duplicates, so repeated catches add
        // nothing more.
        codexEntries.add("fish:" + id);
    }

    /**
     * Resets level, progress, the three point pools, health, stamina and magicka, and all skill,
     * attribute, node, perk and enchant state. Carry weight, bounty, fishing, quests, reputation,
     * discoveries, codex, achievements, recipes, injuries, origin and character data are left as
     * they are.
     */
    public void resetProgressionForTesting() {
        this.level = 1;
        this.progress = 0.0D;
        this.skillPoints = 0;
        this.upgradePoints = 0;
        this.attributePoints = 0;
        this.maxHealth = 100.0D;
        this.maxStamina = 100.0D;
        this.maxMagicka = 100.0D;
        this.stamina = 100.0D;
        this.magicka = 100.0D;
        this.skills.clear();
        this.skillExperience.clear();
        this.customSkillLevels.clear();
        this.customSkillExperience.clear();
        this.attributes.clear();
        this.unlockedNodes.clear();
        this.perkRanks.clear();
        this.unlockedEnchants.clear();
    }

    private String normalize(String id) {
        // The caller must pass a non-null id. For example, "  Heavy-Armor " becomes "heavy_armor".
        return id.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    private double finiteNonNegative(double value) {
        // NaN and infinities become 0, and negatives are raised to 0.
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    private double finitePositive(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0D ? value : fallback;
    }

    private int safeAddNonNegative(int current, int amount) {
        // The sum is widened to long so it cannot overflow before being clamped to the range 0 to
        // Integer.MAX_VALUE.
        long result = (long) current + amount;
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, result));
    }
}
