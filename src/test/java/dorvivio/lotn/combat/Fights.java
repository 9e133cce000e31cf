package dorvivio.lotn.combat;

import dorvivio.lotn.LotN;
import java.util.EnumMap;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDamageEvent.DamageModifier;
import org.bukkit.persistence.PersistentDataType;
import paperstub.Console;
import paperstub.StubLivingEntity;
import paperstub.StubMobs;

/** Fight helpers for tests: unscaled mobs, and hits fired as the host fires them. */
public final class Fights {
    /** Turns off critical hits, ambient effects and mob dodges, so hit damage is predictable. */
    public static void calm(LotN plugin) {
        FileConfiguration combat = plugin.getLotNConfigManager().combat();
        combat.set("critical.base-chance", 0.0);
        combat.set("ambient-effects.enabled", false);
        combat.set("combat-effects.mob-dodge.enabled", false);
    }

    /** A level 1 mob two blocks beside the current player, put in the world without a spawn event (tier 1). */
    public static StubLivingEntity mob(Console console, EntityType type) {
        StubLivingEntity mob = (StubLivingEntity) StubMobs.create(type, console.player.getLocation().add(2, 0, 0));
        mob.getPersistentDataContainer().set(new NamespacedKey(console.lotn, "mob_level"), PersistentDataType.INTEGER, 1);
        console.world.add(mob);
        return mob;
    }

    /** The damager hurts the target for the base damage; a negative blocking amount is a raised shield's share. */
    public static EntityDamageByEntityEvent hit(Entity damager, StubLivingEntity target, double base, double blocking) {
        Map<DamageModifier, Double> modifiers = new EnumMap<>(DamageModifier.class);
        modifiers.put(DamageModifier.BASE, base);
        if (blocking != 0) {
            modifiers.put(DamageModifier.BLOCKING, blocking);
        }
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, target,
                damager instanceof Projectile ? DamageCause.PROJECTILE : DamageCause.ENTITY_ATTACK, modifiers);
        target.hurt(event);
        return event;
    }
}
