// Stand-in for the Paper server API: only what LotN calls. The materials are those that LotN's code,
// its bundled YAML and the console name; their properties follow from the name, as in the game.
package org.bukkit;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.Locale;
import java.util.Set;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Material properties here come from name patterns and short fixed lists, not from game data, so
 * they agree with the real enum only where those lists reach. Constants such as DAY, RAIN, KILL or
 * ZOMBIE are no materials in the real enum, yet matchMaterial resolves them here.
 */
public enum Material implements Keyed {
    A, AIR, ANCIENT_DEBRIS, ANVIL, ANY, APPLE,
    AQUA, ARROW, B, BARRIER, BEEF, BEETROOT,
    BEETROOTS, BEETROOT_SEEDS, BIRCH_LOG, BLACK_BED, BLACK_DYE, BLACK_STAINED_GLASS_PANE,
    BLAST_FURNACE, BLAZE_POWDER, BLAZE_ROD, BLUE_BED, BLUE_DYE, BLUE_ICE,
    BOGGED, BONE, BONE_MEAL, BOOK, BOOKSHELF, BOW,
    BREAD, BREAK, BREEZE_ROD, BREWING_STAND, BROWN_BED, BUCKET,
    CACTUS, CAMPFIRE, CARROT, CARROTS, CARVED_PUMPKIN, CATEGORY,
    CAVE_AIR, CAVE_SPIDER, CHAINMAIL_BOOTS, CHAINMAIL_CHESTPLATE, CHAINMAIL_HELMET, CHAINMAIL_LEGGINGS,
    CHEST, CHORUS_FLOWER, CLEAR, COAL, COAL_ORE, COBBLESTONE,
    COBWEB, COD, COLD_OCEAN, COMPASS, COOKED_BEEF, COOKED_COD,
    COOKED_SALMON, COPPER_AXE, COPPER_BOOTS, COPPER_CHESTPLATE, COPPER_HELMET, COPPER_HOE,
    COPPER_INGOT, COPPER_LEGGINGS, COPPER_ORE, COPPER_PICKAXE, COPPER_SHOVEL, COPPER_SPEAR,
    COPPER_SWORD, CRAFT, CRAFTING_TABLE, CREEPER, CROPS, CROSSBOW,
    CYAN_BED, DANDELION, DAY, DEEPSLATE_COAL_ORE, DEEPSLATE_COPPER_ORE, DEEPSLATE_DIAMOND_ORE,
    DEEPSLATE_EMERALD_ORE, DEEPSLATE_GOLD_ORE, DEEPSLATE_IRON_ORE, DEEP_COLD_OCEAN, DEEP_FROZEN_OCEAN, DEEP_LUKEWARM_OCEAN,
    DEEP_OCEAN, DIAMOND, DIAMOND_AXE, DIAMOND_BOOTS, DIAMOND_CHESTPLATE, DIAMOND_HELMET,
    DIAMOND_HOE, DIAMOND_LEGGINGS, DIAMOND_ORE, DIAMOND_PICKAXE, DIAMOND_SHOVEL, DIAMOND_SPEAR,
    DIAMOND_SWORD, DIRT, DISCOVER, DROWNED, EGG, ELYTRA,
    EMERALD, EMERALD_ORE, ENCHANTED_BOOK, ENDERMAN, ENDER_PEARL, END_PORTAL,
    END_STONE, EXPERIENCE_BOTTLE, FARMLAND, FARM_PRODUCE, FEATHER, FIRE,
    FISH, FISHING_ROD, FROZEN_OCEAN, FROZEN_RIVER, FURNACE, GHAST_TEAR,
    GLASS_BOTTLE, GLISTERING_MELON_SLICE, GLOWSTONE, GLOW_BERRIES, GLOW_INK_SAC, GOLD,
    GOLDEN_APPLE, GOLDEN_AXE, GOLDEN_BOOTS, GOLDEN_CHESTPLATE, GOLDEN_HELMET, GOLDEN_HOE,
    GOLDEN_LEGGINGS, GOLDEN_PICKAXE, GOLDEN_SHOVEL, GOLDEN_SPEAR, GOLDEN_SWORD, GOLD_BLOCK,
    GOLD_INGOT, GOLD_NUGGET, GOLD_ORE, GRASS_BLOCK, GRAVEL, GRAY_BED,
    GRAY_DYE, GRAY_STAINED_GLASS_PANE, GREEN, GREEN_BANNER, GREEN_BED, GREEN_DYE,
    GREEN_STAINED_GLASS_PANE, GUNPOWDER, HARVEST, HEART_OF_THE_SEA, HONEY_BOTTLE, HOSTILE,
    HUSK, ICE, IRON_AXE, IRON_BLOCK, IRON_BOOTS, IRON_CHESTPLATE,
    IRON_HELMET, IRON_HOE, IRON_INGOT, IRON_LEGGINGS, IRON_ORE, IRON_PICKAXE,
    IRON_SHOVEL, IRON_SPEAR, IRON_SWORD, KELP, KILL, LANTERN,
    LAPIS_ORE, LAVA, LEATHER, LEATHER_BOOTS, LEATHER_CHESTPLATE, LEATHER_HELMET,
    LEATHER_LEGGINGS, LIGHT_BLUE_BED, LIGHT_BLUE_STAINED_GLASS_PANE, LIGHT_GRAY_BED, LIGHT_GRAY_STAINED_GLASS_PANE, LIGHT_PURPLE,
    LILY_PAD, LIME_BED, LINGERING_POTION, LOGS, LUKEWARM_OCEAN, MACE,
    MAGENTA_BED, MAGMA_BLOCK, MANGROVE_SWAMP, MELON, MELON_SLICE, MINE,
    NAME_TAG, NAUTILUS_SHELL, NETHERITE_AXE, NETHERITE_BOOTS, NETHERITE_CHESTPLATE, NETHERITE_HELMET,
    NETHERITE_HOE, NETHERITE_INGOT, NETHERITE_LEGGINGS, NETHERITE_PICKAXE, NETHERITE_SHOVEL, NETHERITE_SPEAR,
    NETHERITE_SWORD, NETHERRACK, NETHER_PORTAL, NETHER_QUARTZ_ORE, NETHER_STAR, NETHER_WART,
    NIGHT, OAK_LOG, OAK_PLANKS, OAK_SAPLING, OBSIDIAN, OCEAN,
    ORANGE_BED, PACKED_ICE, PAPER, PHANTOM_MEMBRANE, PILLAGER, PINK_BED,
    PLANT, PLAYER_HEAD, POINTED_DRIPSTONE, POPPY, POTATO, POTATOES,
    POTION, POWDER_SNOW, PRISMARINE_CRYSTALS, PRISMARINE_SHARD, PUFFERFISH, PUFFERFISH_BUCKET,
    PUMPKIN, PURPLE_BED, PURPLE_STAINED_GLASS_PANE, RABBIT_FOOT, RAIN, RAW_COPPER,
    RAW_GOLD, RAW_IRON, RED, REDSTONE, REDSTONE_ORE, REDSTONE_TORCH,
    REDSTONE_WALL_TORCH, RED_BANNER, RED_BED, RED_DYE, RED_MUSHROOM, RIVER,
    ROTTEN_FLESH, SALMON, SAND, SEA_LANTERN, SHIELD, SHORT_GRASS,
    SHROOMLIGHT, SKELETON, SLIME_BALL, SMELT, SMOKER, SNOW,
    SNOWBALL, SOUL_CAMPFIRE, SOUL_FIRE, SOUL_LANTERN, SPIDER, SPIDER_EYE,
    SPLASH_POTION, SPRUCE_LOG, SPRUCE_PLANKS, SPYGLASS, STICK, STONE,
    STONE_AXE, STONE_HOE, STONE_PICKAXE, STONE_SHOVEL, STONE_SPEAR, STONE_SWORD,
    STRAY, STRING, SUGAR, SUGAR_CANE, SWAMP, SWEET_BERRIES,
    SWEET_BERRY_BUSH, TALL_GRASS, THUNDER, TIPPED_ARROW, TORCH, TOTEM_OF_UNDYING,
    TRIDENT, TROPICAL_FISH, TURTLE_HELMET, TURTLE_SCUTE, VINDICATOR, VOID_AIR,
    WALL_TORCH, WARM_OCEAN, WATER, WATER_BUCKET, WEAPON, WHEAT,
    WHEAT_SEEDS, WHITE_BANNER, WHITE_BED, WITCH, WITHER_ROSE, WITHER_SKELETON_SKULL,
    WOODEN_AXE, WOODEN_HOE, WOODEN_PICKAXE, WOODEN_SHOVEL, WOODEN_SPEAR, WOODEN_SWORD,
    WRITABLE_BOOK, YELLOW_BED, ZOMBIE, ZOMBIE_VILLAGER;

    private static final Set<String> NOT_ITEMS = Set.of("WATER", "LAVA", "FIRE", "SOUL_FIRE", "WALL_TORCH",
            "REDSTONE_WALL_TORCH", "SOUL_WALL_TORCH", "CARROTS", "POTATOES", "BEETROOTS", "COCOA", "CAVE_AIR", "VOID_AIR",
            "MELON_STEM", "PUMPKIN_STEM", "SWEET_BERRY_BUSH", "CAVE_VINES", "BUBBLE_COLUMN");
    private static final Set<String> NOT_SOLID = Set.of("AIR", "CAVE_AIR", "VOID_AIR", "WATER", "LAVA", "FIRE", "SOUL_FIRE",
            "TORCH", "WALL_TORCH", "REDSTONE_TORCH", "REDSTONE_WALL_TORCH", "SOUL_TORCH", "SOUL_WALL_TORCH", "WHEAT",
            "CARROTS", "POTATOES", "BEETROOTS", "NETHER_WART", "SHORT_GRASS", "TALL_GRASS", "DANDELION", "POPPY",
            "SUGAR_CANE", "OAK_SAPLING", "SNOW", "SWEET_BERRY_BUSH", "COCOA", "MELON_STEM", "PUMPKIN_STEM", "FERN", "VINE");
    private static final Set<String> FOOD = Set.of("APPLE", "BREAD", "BEEF", "COOKED_BEEF", "COD", "SALMON", "COOKED_COD",
            "COOKED_SALMON", "TROPICAL_FISH", "PUFFERFISH", "CARROT", "POTATO", "BAKED_POTATO", "GOLDEN_APPLE", "MELON_SLICE",
            "SWEET_BERRIES", "GLOW_BERRIES", "ROTTEN_FLESH", "SPIDER_EYE", "PORKCHOP", "COOKED_PORKCHOP", "CHICKEN",
            "COOKED_CHICKEN", "MUTTON", "COOKED_MUTTON", "BEETROOT", "COOKIE", "PUMPKIN_PIE", "MUSHROOM_STEW", "DRIED_KELP");

    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public boolean isAir() {
        return this == AIR || name().endsWith("_AIR");
    }

    public boolean isItem() {
        return !NOT_ITEMS.contains(name());
    }

    /**
     * Any item that none of these tests catches counts as solid, so COMPASS or SPYGLASS gives true
     * here, while the real method gives false for every item that is not a block.
     */
    public boolean isSolid() {
        return !NOT_SOLID.contains(name()) && !isTool() && getEquipmentSlot() == EquipmentSlot.HAND && !isEdible()
                && !name().endsWith("_INGOT") && !name().endsWith("_SEEDS") && !name().startsWith("RAW_")
                && !Set.of("STICK", "STRING", "FEATHER", "LEATHER", "BONE", "COAL", "DIAMOND", "EMERALD", "GUNPOWDER", "ARROW",
                "POTION", "BOOK", "ENCHANTED_BOOK", "GLASS_BOTTLE", "BUCKET", "WATER_BUCKET", "EXPERIENCE_BOTTLE", "ENDER_PEARL",
                "SNOWBALL", "EGG", "PAPER", "BLAZE_ROD", "BLAZE_POWDER", "BREEZE_ROD", "NAME_TAG").contains(name())
                && !name().endsWith("_DYE") && !name().endsWith("_PANE");
    }

    public boolean isEdible() {
        return FOOD.contains(name());
    }

    private boolean isTool() {
        String n = name();
        return n.endsWith("_SWORD") || n.endsWith("_AXE") || n.endsWith("_PICKAXE") || n.endsWith("_SHOVEL")
                || n.endsWith("_HOE") || Set.of("BOW", "CROSSBOW", "TRIDENT", "SHIELD", "FISHING_ROD", "MACE", "SHEARS").contains(n);
    }

    /**
     * Stack sizes come from a few rules, so HONEY_BOTTLE and TOTEM_OF_UNDYING give 64 here, where
     * the game gives 16 and 1.
     */
    public int getMaxStackSize() {
        String n = name();
        if (isTool() || getEquipmentSlot() != EquipmentSlot.HAND || n.equals("POTION") || n.equals("ENCHANTED_BOOK")
                || n.endsWith("_BUCKET") || n.equals("ELYTRA") || n.endsWith("_BED")) {
            return 1;
        }
        return Set.of("ENDER_PEARL", "SNOWBALL", "EGG", "BUCKET").contains(n) ? 16 : 64;
    }

    public EquipmentSlot getEquipmentSlot() {
        String n = name();
        if (n.endsWith("_HELMET") || n.endsWith("_HEAD") || n.endsWith("_SKULL") || n.equals("CARVED_PUMPKIN")) {
            return EquipmentSlot.HEAD;
        }
        if (n.endsWith("_CHESTPLATE") || n.equals("ELYTRA")) {
            return EquipmentSlot.CHEST;
        }
        if (n.endsWith("_LEGGINGS")) {
            return EquipmentSlot.LEGS;
        }
        if (n.endsWith("_BOOTS")) {
            return EquipmentSlot.FEET;
        }
        return n.equals("SHIELD") ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND;
    }

    /** Armour pieces carry an armour modifier in their own slot; weapons an attack damage one in the hand. */
    public Multimap<Attribute, AttributeModifier> getDefaultAttributeModifiers(EquipmentSlot slot) {
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        if (slot != getEquipmentSlot() || name().equals("ELYTRA")) {
            return builder.build();
        }
        if (slot.isArmor() && !name().endsWith("_HEAD") && !name().endsWith("_SKULL") && !name().equals("CARVED_PUMPKIN")) {
            // Every armour piece gets a flat 2.0 armour, so a diamond chestplate carries 2.0 here,
            // against 8 in the game.
            builder.put(Attribute.ARMOR, new AttributeModifier(NamespacedKey.minecraft("armor." + slot.name().toLowerCase(Locale.ROOT)),
                    2.0, AttributeModifier.Operation.ADD_NUMBER, slot.getGroup()));
        } else if (slot == EquipmentSlot.HAND && isTool() && !name().equals("SHIELD") && !name().equals("FISHING_ROD")) {
            // Every tool gets a flat 4.0 attack damage, including BOW and CROSSBOW, which carry no
            // attack modifier in the game.
            builder.put(Attribute.ATTACK_DAMAGE, new AttributeModifier(NamespacedKey.minecraft("base_attack_damage"),
                    4.0, AttributeModifier.Operation.ADD_NUMBER, slot.getGroup()));
        }
        return builder.build();
    }
}
