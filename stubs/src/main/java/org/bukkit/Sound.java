// Stand-in for the Paper server API: only what LotN calls.
// Each sound carries its key in the game's sound registry, which LevelingService looks sounds up by.
package org.bukkit;

/**
 * Lists only a few of the game's sounds, whereas the real Sound type covers every sound in the
 * game.
 */
public enum Sound implements Keyed {
    BLOCK_BREWING_STAND_BREW("block.brewing_stand.brew"),
    BLOCK_ENCHANTMENT_TABLE_USE("block.enchantment_table.use"),
    BLOCK_GLASS_BREAK("block.glass.break"),
    ENTITY_BLAZE_AMBIENT("entity.blaze.ambient"),
    ENTITY_BREEZE_SHOOT("entity.breeze.shoot"),
    ENTITY_CREEPER_PRIMED("entity.creeper.primed"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_FISHING_BOBBER_RETRIEVE("entity.fishing_bobber.retrieve"),
    ENTITY_GENERIC_DRINK("entity.generic.drink"),
    ENTITY_GENERIC_EXPLODE("entity.generic.explode"),
    ENTITY_LIGHTNING_BOLT_IMPACT("entity.lightning_bolt.impact"),
    ENTITY_PLAYER_ATTACK_CRIT("entity.player.attack.crit"),
    ENTITY_PLAYER_ATTACK_SWEEP("entity.player.attack.sweep"),
    ENTITY_PLAYER_HURT_DROWN("entity.player.hurt_drown"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_SPIDER_AMBIENT("entity.spider.ambient"),
    ITEM_BOOK_PAGE_TURN("item.book.page_turn"),
    UI_CARTOGRAPHY_TABLE_TAKE_RESULT("ui.cartography_table.take_result"),
    UI_TOAST_CHALLENGE_COMPLETE("ui.toast.challenge_complete");

    private final NamespacedKey key;

    Sound(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
