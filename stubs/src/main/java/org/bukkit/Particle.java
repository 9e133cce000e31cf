// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit;

public enum Particle {
    ASH, BLOCK, BUBBLE, BUBBLE_POP, CLOUD, CRIT, DAMAGE_INDICATOR, DRAGON_BREATH, DRIPPING_WATER, DUST, EFFECT, ELECTRIC_SPARK, ENCHANT, ENCHANTED_HIT, END_ROD, EXPLOSION, FIREWORK, FISHING, FLAME, FLASH, HAPPY_VILLAGER, HEART, INSTANT_EFFECT, ITEM, LARGE_SMOKE, NOTE, PORTAL, SMALL_FLAME, SMOKE, SNOWFLAKE, SOUL, SOUL_FIRE_FLAME, SPLASH, SWEEP_ATTACK, TOTEM_OF_UNDYING, WITCH;

    /** The colour and size of a DUST particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }
}
