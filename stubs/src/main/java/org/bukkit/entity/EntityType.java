// Stand-in for the Paper server API: only what LotN calls.
// Each type names the entity interface its instances implement; the stand-in world spawns by it.
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    /**
     * Coarse classes: zombies give Monster, wolves Tameable, where Bukkit gives each type its own
     * interface, such as Zombie.
     */
    ZOMBIE(Monster.class),
    HUSK(Monster.class),
    DROWNED(Monster.class),
    ZOMBIE_VILLAGER(Monster.class),
    SKELETON(Monster.class),
    STRAY(Monster.class),
    BOGGED(Monster.class),
    SPIDER(Monster.class),
    CAVE_SPIDER(Monster.class),
    CREEPER(Monster.class),
    ENDERMAN(Monster.class),
    PILLAGER(Monster.class),
    VINDICATOR(Monster.class),
    EVOKER(Monster.class),
    WITCH(Monster.class),
    BLAZE(Monster.class),
    WITHER_SKELETON(Monster.class),
    WITHER(Monster.class),
    WARDEN(Monster.class),
    ELDER_GUARDIAN(Monster.class),
    GUARDIAN(Monster.class),
    PIGLIN(Monster.class),
    PIGLIN_BRUTE(Monster.class),
    ZOMBIFIED_PIGLIN(Monster.class),
    SILVERFISH(Monster.class),
    BREEZE(Monster.class),
    RAVAGER(Monster.class),
    ENDERMITE(Monster.class),
    SLIME(Mob.class),
    MAGMA_CUBE(Mob.class),
    PHANTOM(Mob.class),
    GHAST(Mob.class),
    ENDER_DRAGON(Mob.class),
    COW(Creature.class),
    PIG(Creature.class),
    SHEEP(Creature.class),
    CHICKEN(Creature.class),
    BEE(Creature.class),
    DOLPHIN(Creature.class),
    GOAT(Creature.class),
    LLAMA(Creature.class),
    TRADER_LLAMA(Creature.class),
    PANDA(Creature.class),
    POLAR_BEAR(Creature.class),
    IRON_GOLEM(Creature.class),
    SNOW_GOLEM(Creature.class),
    HORSE(Creature.class),
    RABBIT(Creature.class),
    FOX(Creature.class),
    WOLF(Tameable.class),
    CAT(Tameable.class),
    PARROT(Tameable.class),
    VILLAGER(Villager.class),
    PLAYER(Player.class),
    ARMOR_STAND(ArmorStand.class),
    TEXT_DISPLAY(TextDisplay.class),
    ITEM(Item.class),
    FISHING_BOBBER(FishHook.class),
    ARROW(AbstractArrow.class),
    SPECTRAL_ARROW(AbstractArrow.class),
    TRIDENT(AbstractArrow.class),
    UNKNOWN(null);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
