/*
 * Defines every perk node of the skill trees as a fixed enum constant carrying its string id,
 * owning skill, prerequisite id, cost, levels granted, icon, display text, slot, maximum rank and
 * availability flag. Nodes link to their parent by id string rather than by reference, and
 * getPrerequisite resolves that link through fromId each time it is called. A static index is
 * built once after the constants exist, grouping nodes per SkillType in declaration order for
 * forSkill. Overloaded constructors fill in a default rank of one and an available flag of true
 * when an entry leaves them out.
 */
package dorvivio.lotn.skills;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;

import org.bukkit.Material;

/**
 * Every skill group below has the same shape: a root with no prerequisite at slot 13, two cost-1
 * children of the root at slots 20 and 24, a cost-2 node under each of those at 29 and 33, and a
 * cost-3 capstone at 40 under the slot-29 node. In every entry levelsGranted equals cost. Ids must
 * stay unique, because fromId returns only the first case-insensitive match.
 */
public enum SkillNodeType {

    // ==========================================
    // One-Handed Weapons
    // ==========================================
    OH_BLADE_TRAINING("oh_blade_training", SkillType.ONE_HANDED, null, 1, 1, Material.IRON_SWORD, "Blade Training", List.of("Master the basics of one-handed combat.", "Gain control over your attacks."), 13),
    /**
     * The trailing false selects the boolean constructor, so this node keeps one rank but
     * isAvailable reports false; the root above uses the nine-argument form and stays available.
     */
    OH_QUICK_REFLEXES("oh_quick_reflexes", SkillType.ONE_HANDED, "oh_blade_training", 1, 1, Material.GOLDEN_SWORD, "Quick Reflexes", List.of("Train your reaction speed.", "Dodge counter-attacks with ease."), 20, false),
    OH_IRON_GRIP("oh_iron_grip", SkillType.ONE_HANDED, "oh_blade_training", 1, 1, Material.IRON_INGOT, "Iron Grip", List.of("Strengthen your grip on the blade.", "Reduce stamina consumption."), 24, false),
    /**
     * Prerequisite ids name another constant's id string, and the compiler does not check them; if
     * one matched no constant, getPrerequisite would return empty while isRoot still reported
     * false.
     */
    OH_FLURRY("oh_flurry", SkillType.ONE_HANDED, "oh_quick_reflexes", 2, 2, Material.BLAZE_ROD, "Flurry", List.of("Unleash a rapid series of blows.", "Overwhelm your enemies with speed."), 29, false),
    OH_BLADESTORM("oh_bladestorm", SkillType.ONE_HANDED, "oh_iron_grip", 2, 2, Material.DIAMOND_SWORD, "Bladestorm", List.of("A spinning blade technique.", "Strike multiple times in one motion."), 33, false),
    /**
     * The capstone hangs only off the flurry branch, so the iron grip branch ends at slot 33.
     */
    OH_MASTER_DUELIST("oh_master_duelist", SkillType.ONE_HANDED, "oh_flurry", 3, 3, Material.NETHERITE_SWORD, "Master Duelist", List.of("Achieve mastery of the blade.", "The pinnacle of one-handed combat."), 40, false),

    // ==========================================
    // Two-Handed Weapons
    // ==========================================
    TH_POWER_STRIKE("th_power_strike", SkillType.TWO_HANDED, null, 1, 1, Material.IRON_AXE, "Power Strike", List.of("Channel your strength into each swing.", "Raw power behind every blow."), 13, false),
    /**
     * Unlike the one-handed group, the two-handed root itself passes false, so every node in this
     * group is unavailable.
     */
    TH_CRUSHING_BLOW("th_crushing_blow", SkillType.TWO_HANDED, "th_power_strike", 1, 1, Material.STONE_AXE, "Crushing Blow", List.of("Deliver devastating downward strikes.", "Stagger your opponent."), 20, false),
    TH_SWEEP_ATTACK("th_sweep_attack", SkillType.TWO_HANDED, "th_power_strike", 1, 1, Material.WOODEN_AXE, "Sweep Attack", List.of("Swing in a wide arc.", "Hit multiple enemies at once."), 24, false),
    TH_SKULL_CRUSHER("th_skull_crusher", SkillType.TWO_HANDED, "th_crushing_blow", 2, 2, Material.DIAMOND_AXE, "Skull Crusher", List.of("A brutal overhead smash.", "Ignores part of the enemy's armor."), 29, false),
    TH_WAR_CRY("th_war_cry", SkillType.TWO_HANDED, "th_sweep_attack", 2, 2, Material.TOTEM_OF_UNDYING, "War Cry", List.of("Let out a fearsome war cry.", "Temporarily boost your damage."), 33, false),
    TH_BERSERKER("th_berserker", SkillType.TWO_HANDED, "th_skull_crusher", 3, 3, Material.NETHERITE_AXE, "Berserker", List.of("Enter a berserker rage.", "Become an unstoppable force of destruction."), 40, false),

    // ==========================================
    // Archery
    // ==========================================
    ARCH_STEADY_AIM("arch_steady_aim", SkillType.ARCHERY, null, 1, 1, Material.BOW, "Bow Damage", List.of("Increase bow damage.", "Each rank adds another damage perk."), 13, 5),
    /**
     * The root above ends with 5, which selects the int constructor: it becomes a ranked node with
     * maxRank 5 and stays available, while its children here are marked unavailable.
     */
    ARCH_EAGLE_EYE("arch_eagle_eye", SkillType.ARCHERY, "arch_steady_aim", 1, 1, Material.SPYGLASS, "Eagle Eye", List.of("See your target with perfect clarity.", "Spot weaknesses from afar."), 20, false),
    ARCH_QUICK_NOCK("arch_quick_nock", SkillType.ARCHERY, "arch_steady_aim", 1, 1, Material.ARROW, "Quick Nock", List.of("Nock arrows faster than the eye can see.", "Reduce your draw time."), 24, false),
    ARCH_PIERCING_SHOT("arch_piercing_shot", SkillType.ARCHERY, "arch_eagle_eye", 2, 2, Material.POINTED_DRIPSTONE, "Piercing Shot", List.of("Fire arrows that pierce through armor.", "No armor can stop this shot."), 29, false),
    ARCH_TRICK_SHOT("arch_trick_shot", SkillType.ARCHERY, "arch_quick_nock", 2, 2, Material.CROSSBOW, "Trick Shot", List.of("Fire in ways no one expects.", "Ricochet shots off surfaces."), 33, false),
    ARCH_DEADEYE("arch_deadeye", SkillType.ARCHERY, "arch_piercing_shot", 3, 3, Material.NETHERITE_HELMET, "Deadeye", List.of("Never miss your mark.", "Master of the bow and arrow."), 40, false),

    // ==========================================
    // Blocking
    // ==========================================
    BLK_SHIELD_WALL("blk_shield_wall", SkillType.BLOCK, null, 1, 1, Material.SHIELD, "Damage Blocking", List.of("Raise your shield and hold your ground.", "Block more damage effectively."), 13, 5),
    /**
     * Same pattern as archery: an available root with five ranks, and every node beneath it is
     * unavailable.
     */
    BLK_DEFLECTION("blk_deflection", SkillType.BLOCK, "blk_shield_wall", 1, 1, Material.IRON_CHESTPLATE, "Deflection", List.of("Angle your shield to deflect blows.", "Turn enemy attacks aside."), 20, false),
    BLK_COUNTER_STRIKE("blk_counter_strike", SkillType.BLOCK, "blk_shield_wall", 1, 1, Material.IRON_SWORD, "Counter Strike", List.of("Strike back immediately after blocking.", "Turn defense into offense."), 24, false),
    BLK_FORTRESS("blk_fortress", SkillType.BLOCK, "blk_deflection", 2, 2, Material.OBSIDIAN, "Fortress", List.of("Become an immovable defensive wall.", "Drastically reduce incoming damage."), 29, false),
    BLK_SHIELD_BASH("blk_shield_bash", SkillType.BLOCK, "blk_counter_strike", 2, 2, Material.DIAMOND_CHESTPLATE, "Shield Bash", List.of("Slam your shield into your attacker.", "Stagger and disorient enemies."), 33, false),
    BLK_UNBREAKABLE("blk_unbreakable", SkillType.BLOCK, "blk_fortress", 3, 3, Material.NETHERITE_CHESTPLATE, "Unbreakable", List.of("Your defense is absolute.", "Nothing can penetrate this guard."), 40, false),

    // ==========================================
    // Light Armor (Evasion & Speed)
    // ==========================================
    LA_AGILE_DEFENSE("la_agile_defense", SkillType.LIGHT_ARMOR, null, 1, 1, Material.LEATHER_CHESTPLATE, "Agile Defense", List.of("Light armor blocks 1.3% more damage per rank.", "Maximum bonus: 6.5%.", "+6 kg carry capacity per rank (max +30 kg)."), 13, 5),
    /**
     * This node uses the nine-argument constructor, so unlike its siblings it is available, with
     * one rank. The root's text promises 1.3% per rank up to 6.5% and 6 kg per rank up to 30 kg,
     * which is each per-rank figure times the root's maxRank of 5. The text is static, so it has
     * to be kept in step with maxRank by hand.
     */
    LA_SWIFT_MOVEMENT("la_swift_movement", SkillType.LIGHT_ARMOR, "la_agile_defense", 1, 1, Material.LEATHER_BOOTS, "Swift Movement", List.of("Glide across the battlefield.", "Increase your movement speed."), 20),
    LA_PADDED_ROLL("la_padded_roll", SkillType.LIGHT_ARMOR, "la_agile_defense", 1, 1, Material.LEATHER_LEGGINGS, "Padded Roll", List.of("Roll to absorb impact.", "Reduce fall and impact damage."), 24, false),
    LA_EVASION("la_evasion", SkillType.LIGHT_ARMOR, "la_swift_movement", 2, 2, Material.PHANTOM_MEMBRANE, "Evasion", List.of("Dodge incoming attacks.", "Your speed is your armor."), 29, false),
    LA_SILENT_RUNNER("la_silent_runner", SkillType.LIGHT_ARMOR, "la_padded_roll", 2, 2, Material.FEATHER, "Silent Runner", List.of("Move without making a sound.", "Combined stealth and speed."), 33, false),
    LA_WIND_DANCER("la_wind_dancer", SkillType.LIGHT_ARMOR, "la_evasion", 3, 3, Material.CHORUS_FLOWER, "Wind Dancer", List.of("Become one with the wind.", "Master of light armor and agility."), 40, false),

    // ==========================================
    // Heavy Armor (Defense & Power)
    // ==========================================
    HA_IRON_SKIN("ha_iron_skin", SkillType.HEAVY_ARMOR, null, 1, 1, Material.IRON_CHESTPLATE, "Iron Skin", List.of("Heavy armor blocks 2.2% more damage per rank.", "Maximum bonus: 11%.", "+10 kg carry capacity per rank (max +50 kg)."), 13, 5),
    /**
     * The heavy armor root text works the same way: 2.2% times 5 ranks gives the stated 11%, and
     * 10 kg times 5 gives 50 kg. Attacker and Hardened use the nine-argument form and are
     * available; the tier-2 and tier-3 heavy armor nodes are not.
     */
    HA_ATTACKER("ha_attacker", SkillType.HEAVY_ARMOR, "ha_iron_skin", 1, 1, Material.IRON_SWORD, "Attacker", List.of("Full heavy armor increases your weapon damage.", "Adds +3% attack damage."), 20),
    HA_HARDENED("ha_hardened", SkillType.HEAVY_ARMOR, "ha_iron_skin", 1, 1, Material.IRON_INGOT, "Hardened", List.of("Temper yourself against all attacks.", "Adds +5% blocked damage."), 24),
    HA_JUGGERNAUT("ha_juggernaut", SkillType.HEAVY_ARMOR, "ha_attacker", 2, 2, Material.DIAMOND_CHESTPLATE, "Juggernaut", List.of("Become an unstoppable juggernaut.", "Power through any resistance."), 29, false),
    HA_IMMOVABLE("ha_immovable", SkillType.HEAVY_ARMOR, "ha_hardened", 2, 2, Material.NETHERITE_INGOT, "Immovable", List.of("Stand your ground no matter what.", "Resist knockback completely."), 33, false),
    HA_COLOSSUS("ha_colossus", SkillType.HEAVY_ARMOR, "ha_juggernaut", 3, 3, Material.NETHERITE_CHESTPLATE, "Colossus", List.of("Become an armored colossus.", "Master of heavy armor and defense."), 40, false),

    // ==========================================
    // Smithing & Enchanting (Crafting)
    // ==========================================
    SM_EYE_GLASS("sm_eye_glass", SkillType.SMITHING, null, 1, 1, Material.SPYGLASS, "Eye Glass", List.of("Allows mobs to drop enchanted LotN gear.", "Without this perk, enchant drops will not happen."), 13),
    /**
     * Eye Glass above and Enchanter here are available single-rank nodes; Armorsmith and every
     * smithing node past tier 1 are not.
     */
    SM_ENCHANTER("sm_enchanter", SkillType.SMITHING, "sm_eye_glass", 1, 1, Material.ENCHANTED_BOOK, "Enchanter", List.of("Allows you to enchant and disenchant items.", "Use discovered LotN enchants on gear."), 20),
    SM_ARMORSMITH("sm_armorsmith", SkillType.SMITHING, "sm_eye_glass", 1, 1, Material.IRON_CHESTPLATE, "Armorsmith", List.of("Specialize in crafting armor.", "Forge armor with unrivaled protection."), 24, false),
    SM_MASTER_CRAFTSMAN("sm_master_craftsman", SkillType.SMITHING, "sm_enchanter", 2, 2, Material.DIAMOND_PICKAXE, "Master Craftsman", List.of("Achieve mastery over all materials.", "Create equipment of exceptional quality."), 29, false),
    SM_TEMPER("sm_temper", SkillType.SMITHING, "sm_armorsmith", 2, 2, Material.ANVIL, "Temper", List.of("Temper metal to its perfect state.", "Unlock the true potential of your gear."), 33, false),
    SM_LEGENDARY_SMITH("sm_legendary_smith", SkillType.SMITHING, "sm_master_craftsman", 3, 3, Material.NETHERITE_PICKAXE, "Legendary Smith", List.of("Your work becomes legend.", "Forge items of mythical quality."), 40, false),

    // ==========================================
    // Sneak (Stealth)
    // ==========================================
    SN_LIGHT_STEP("sn_light_step", SkillType.SNEAK, null, 1, 1, Material.LEATHER_BOOTS, "Light Step", List.of("Move without disturbing the earth.", "Your footsteps leave no trace."), 13, false),
    /**
     * The sneak root passes false, so the whole sneak group is unavailable.
     */
    SN_SHADOW_WALK("sn_shadow_walk", SkillType.SNEAK, "sn_light_step", 1, 1, Material.BLACK_DYE, "Shadow Walk", List.of("Melt into the shadows around you.", "Become nearly invisible in darkness."), 20, false),
    SN_ASSASSIN("sn_assassin", SkillType.SNEAK, "sn_light_step", 1, 1, Material.IRON_SWORD, "Assassin", List.of("Strike from the shadows for bonus damage.", "Your backstabs are lethal."), 24, false),
    SN_VANISHING_ACT("sn_vanishing_act", SkillType.SNEAK, "sn_shadow_walk", 2, 2, Material.ENDER_PEARL, "Vanishing Act", List.of("Disappear in the blink of an eye.", "Break line of sight and vanish."), 29, false),
    SN_MARKED_FOR_DEATH("sn_marked_for_death", SkillType.SNEAK, "sn_assassin", 2, 2, Material.WITHER_SKELETON_SKULL, "Marked for Death", List.of("Mark your target for destruction.", "Increase all damage dealt to that enemy."), 33, false),
    SN_SHADOW_STRIKE("sn_shadow_strike", SkillType.SNEAK, "sn_vanishing_act", 3, 3, Material.NETHERITE_SWORD, "Shadow Strike", List.of("Strike from pure darkness.", "The ultimate shadow assassin technique."), 40, false),

    // ==========================================
    // Fishing
    // ==========================================
    FISH_PATIENT_FISHER("fish_patient_fisher", SkillType.FISHING, null, 1, 1, Material.FISHING_ROD, "Fast Hook", List.of("Fish bite sooner after casting.", "Spend less time waiting for a catch."), 13),
    FISH_KEEN_EYE("fish_keen_eye", SkillType.FISHING, "fish_patient_fisher", 1, 1, Material.ENCHANTED_BOOK, "Stealing Enchants", List.of("Allows fishing to pull enchant knowledge.", "Chance is extremely small."), 20),
    FISH_LUCKY_LINE("fish_lucky_line", SkillType.FISHING, "fish_patient_fisher", 1, 1, Material.EMERALD, "Fishmonger", List.of("Fish sell for 5% more.", "A better deal for every catch."), 24),
    /**
     * Master Fisher is the only tier-2 node in any group that is available; the fishing root and
     * all three of its first nodes are available too, while Treasure Hunter and Legendary Fisher
     * are not.
     */
    FISH_MASTER_ANGLER("fish_master_angler", SkillType.FISHING, "fish_keen_eye", 2, 2, Material.HEART_OF_THE_SEA, "Master Fisher", List.of("Allows LEGENDARY fish to appear.", "They are insanely rare and very expensive."), 29),
    FISH_TREASURE_HUNTER("fish_treasure_hunter", SkillType.FISHING, "fish_lucky_line", 2, 2, Material.NAUTILUS_SHELL, "Treasure Hunter", List.of("Find treasures beneath the waves.", "Greatly increase treasure catch rate."), 33, false),
    /**
     * Legendary Fisher shares its icon with Master Fisher; icons do not need to be unique.
     */
    FISH_LEGENDARY_FISHER("fish_legendary_fisher", SkillType.FISHING, "fish_master_angler", 3, 3, Material.HEART_OF_THE_SEA, "Legendary Fisher", List.of("Your name is known across every sea.", "Master of all fishing arts."), 40, false);

    /**
     * Maps each SkillType to its nodes. It is filled by the static block below, which runs after
     * all constants have been constructed, so values() is complete by then.
     */
    private static final EnumMap<SkillType, List<SkillNodeType>> BY_SKILL = new EnumMap<>(SkillType.class);
    static {
        // Every SkillType gets an entry, and a type with no nodes maps to an empty list. List
        // order follows declaration order, so for each group above the root comes first.
        for (SkillType skill : SkillType.values()) {
            // Wrapped as unmodifiable so that callers of forSkill cannot change the shared index.
            BY_SKILL.put(skill, Collections.unmodifiableList(
                    Arrays.stream(SkillNodeType.values())
                            .filter(node -> node.skill == skill)
                            .toList()));
        }
    }

    private final String id;
    private final SkillType skill;
    /**
     * Null marks a root; any other value is the id of another constant, resolved through fromId.
     */
    private final String prerequisiteId;
    private final int cost;
    private final int levelsGranted;
    private final Material icon;
    private final String displayName;
    private final List<String> descriptionLines;
    private final int guiSlot;
    /**
     * At least 1 after the constructor clamps it; a value above 1 makes isRanked true.
     */
    private final int maxRank;
    /**
     * Node-level flag only; isAvailable also consults the owning skill.
     */
    private final boolean available;

    /**
     * Defaults to a single rank and an available node.
     */
    SkillNodeType(String id, SkillType skill, String prerequisiteId, int cost, int levelsGranted, Material icon, String displayName, List<String> descriptionLines, int guiSlot) {
        this(id, skill, prerequisiteId, cost, levelsGranted, icon, displayName, descriptionLines, guiSlot, 1, true);
    }

    /**
     * Ranked form: the node is available, with the given rank count.
     */
    SkillNodeType(String id, SkillType skill, String prerequisiteId, int cost, int levelsGranted, Material icon, String displayName, List<String> descriptionLines, int guiSlot, int maxRank) {
        this(id, skill, prerequisiteId, cost, levelsGranted, icon, displayName, descriptionLines, guiSlot, maxRank, true);
    }

    /**
     * Single rank with explicit availability; every entry above that ends in false comes through
     * here.
     */
    SkillNodeType(String id, SkillType skill, String prerequisiteId, int cost, int levelsGranted, Material icon, String displayName, List<String> descriptionLines, int guiSlot, boolean available) {
        this(id, skill, prerequisiteId, cost, levelsGranted, icon, displayName, descriptionLines, guiSlot, 1, available);
    }

    /**
     * Canonical constructor that every overload delegates to. A maxRank below 1, such as 0 or -3,
     * is raised to 1. descriptionLines is stored as given, and the List.of lists above are
     * immutable.
     */
    SkillNodeType(String id, SkillType skill, String prerequisiteId, int cost, int levelsGranted, Material icon, String displayName, List<String> descriptionLines, int guiSlot, int maxRank, boolean available) {
        this.id = id;
        this.skill = skill;
        this.prerequisiteId = prerequisiteId;
        this.cost = cost;
        this.levelsGranted = levelsGranted;
        this.icon = icon;
        this.displayName = displayName;
        this.descriptionLines = descriptionLines;
        this.guiSlot = guiSlot;
        this.maxRank = Math.max(1, maxRank);
        this.available = available;
    }

    public String getId() {
        return id;
    }

    public SkillType getSkill() {
        return skill;
    }

    public String getPrerequisiteId() {
        return prerequisiteId;
    }

    public int getCost() {
        return cost;
    }

    public int getLevelsGranted() {
        return levelsGranted;
    }

    public Material getIcon() {
        return icon;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<String> getDescriptionLines() {
        // Returns the stored list itself; for the entries above it comes from List.of and so
        // cannot be modified, and a caller that needs to edit it must copy it first.
        return descriptionLines;
    }

    public int getGuiSlot() {
        return guiSlot;
    }

    public int getMaxRank() {
        return maxRank;
    }

    /**
     * True only for the four roots declared with 5 ranks: Bow Damage, Damage Blocking, Agile
     * Defense and Iron Skin.
     */
    public boolean isRanked() {
        return maxRank > 1;
    }

    /**
     * Both flags must hold, so a node declared available, such as Blade Training, still reports
     * false when its SkillType is unavailable.
     */
    public boolean isAvailable() {
        return available && skill.isAvailable();
    }

    /**
     * Only checks for null; it does not verify that a non-null id resolves to a constant.
     */
    public boolean isRoot() {
        return prerequisiteId == null;
    }

    /**
     * Resolves the id again on each call by scanning all constants.
     */
    public Optional<SkillNodeType> getPrerequisite() {
        if (prerequisiteId == null) return Optional.empty();
        return fromId(prerequisiteId);
    }

    /**
     * Case-insensitive linear scan in declaration order, first match wins; for example "OH_Flurry"
     * returns OH_FLURRY. A null id matches nothing, because equalsIgnoreCase(null) is false, so
     * the result is empty.
     */
    public static Optional<SkillNodeType> fromId(String id) {
        return Arrays.stream(values()).filter(n -> n.id.equalsIgnoreCase(id)).findFirst();
    }

    /**
     * Every SkillType is present in the index, so the empty-list fallback is reached only for a
     * null skill, which an EnumMap never contains.
     */
    public static List<SkillNodeType> forSkill(SkillType skill) {
        return BY_SKILL.getOrDefault(skill, Collections.emptyList());
    }
}
