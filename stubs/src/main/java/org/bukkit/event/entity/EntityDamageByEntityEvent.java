// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event.entity;

import java.util.Map;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;

// Shares EntityDamageEvent's handler list, as in Bukkit: listeners of EntityDamageEvent see it too.
// The damage source's causing entity is the projectile's shooter when it is an entity, else the damager.
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        this(damager, damagee, cause, Map.of(DamageModifier.BASE, damage));
    }

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, Map<DamageModifier, Double> modifiers) {
        super(damagee, cause, damager instanceof Projectile p && p.getShooter() instanceof Entity shooter ? shooter : damager, modifiers);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
