/*
 * Decides which living entities get holograms and sorts each into one of four categories. The two
 * supports overloads check eligibility, one by entity type and one on a live entity; both reject
 * null, players and armor stands.
 */
package dorvivio.lotn.hologram;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;

/** Decides which mobs are eligible for holograms and how they are categorized. */
public final class HologramMobPolicy {
    public enum Category { HOSTILE, PASSIVE, NEUTRAL, BOSS }

    private static final Set<EntityType> BOSSES = EnumSet.of(
            EntityType.ENDER_DRAGON, EntityType.WITHER, EntityType.ELDER_GUARDIAN, EntityType.WARDEN);

    private static final Set<EntityType> NEUTRAL = EnumSet.of(
            EntityType.BEE, EntityType.DOLPHIN, EntityType.ENDERMAN, EntityType.GOAT,
            EntityType.IRON_GOLEM, EntityType.LLAMA, EntityType.PANDA, EntityType.PIGLIN,
            EntityType.POLAR_BEAR, EntityType.SNOW_GOLEM, EntityType.SPIDER, EntityType.TRADER_LLAMA,
            EntityType.WOLF, EntityType.ZOMBIFIED_PIGLIN);

    private HologramMobPolicy() {}

    public static boolean supports(EntityType type) {
        // A null type, or a type whose entity class is null, counts as unsupported.
        Class<?> entityClass = type == null ? null : type.getEntityClass();
        // The type must resolve to a living entity class before the player and armor stand
        // exclusions apply.
        return entityClass != null && LivingEntity.class.isAssignableFrom(entityClass)
                && !Player.class.isAssignableFrom(entityClass)
                && !ArmorStand.class.isAssignableFrom(entityClass);
    }

    public static boolean supports(LivingEntity entity) {
        // No living check is needed here, because the parameter is already a LivingEntity.
        return entity != null && !(entity instanceof Player) && !(entity instanceof ArmorStand);
    }

    public static Category category(LivingEntity entity) {
        // The order matters: boss and neutral set membership are checked before the Monster test,
        // so a listed type that is also a Monster gets its listed category. Anything unmatched
        // falls back to PASSIVE.
        if (BOSSES.contains(entity.getType())) return Category.BOSS;
        if (NEUTRAL.contains(entity.getType())) return Category.NEUTRAL;
        if (entity instanceof Monster) return Category.HOSTILE;
        return Category.PASSIVE;
    }
}
