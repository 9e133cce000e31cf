// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.RayTraceResult;

public interface LivingEntity extends Entity, Attributable, Damageable, ProjectileSource {
    double getEyeHeight();

    Location getEyeLocation();

    Block getTargetBlockExact(int maxDistance);

    RayTraceResult rayTraceEntities(int maxDistance);

    int getRemainingAir();

    void setRemainingAir(int ticks);

    int getMaximumAir();

    void setMaximumAir(int ticks);

    int getNoDamageTicks();

    void setNoDamageTicks(int ticks);

    Player getKiller();

    org.bukkit.event.entity.EntityDamageEvent getLastDamageCause();

    void setLastDamageCause(org.bukkit.event.entity.EntityDamageEvent event);

    boolean addPotionEffect(PotionEffect effect);

    boolean hasPotionEffect(PotionEffectType type);

    PotionEffect getPotionEffect(PotionEffectType type);

    void removePotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();

    EntityEquipment getEquipment();

    boolean hasLineOfSight(Entity other);

    boolean isCollidable();

    void setCollidable(boolean collidable);

    boolean getRemoveWhenFarAway();

    void setRemoveWhenFarAway(boolean remove);

    boolean isSwimming();

    boolean isGliding();
}
