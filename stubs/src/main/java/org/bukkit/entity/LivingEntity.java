// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, Attributable, Damageable, ProjectileSource {
    Location getEyeLocation();

    int getRemainingAir();

    void setRemainingAir(int ticks);

    int getMaximumAir();

    Player getKiller();

    org.bukkit.event.entity.EntityDamageEvent getLastDamageCause();

    boolean addPotionEffect(PotionEffect effect);

    boolean hasPotionEffect(PotionEffectType type);

    PotionEffect getPotionEffect(PotionEffectType type);

    EntityEquipment getEquipment();
}
