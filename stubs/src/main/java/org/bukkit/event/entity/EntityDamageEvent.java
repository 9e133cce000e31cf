// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event.entity;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

// The damage is split into modifiers: BASE is the raw damage, the others (ARMOR, BLOCKING...)
// are usually negative reductions. The final damage is their sum. Only modifiers given to the
// constructor are applicable.
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final DamageCause cause;
    private final DamageSource damageSource;
    private final Map<DamageModifier, Double> modifiers = new EnumMap<>(DamageModifier.class);
    private final Map<DamageModifier, Double> originals;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        this(damagee, cause, Map.of(DamageModifier.BASE, damage));
    }

    public EntityDamageEvent(Entity damagee, DamageCause cause, Map<DamageModifier, Double> modifiers) {
        this(damagee, cause, null, modifiers);
    }

    // causingEntity is what getDamageSource().getCausingEntity() answers (null for no entity).
    protected EntityDamageEvent(Entity damagee, DamageCause cause, Entity causingEntity, Map<DamageModifier, Double> modifiers) {
        super(damagee);
        this.cause = cause;
        this.damageSource = () -> causingEntity;
        this.modifiers.putAll(modifiers);
        // A missing BASE becomes 0.0 here, while Bukkit's constructor rejects modifiers without
        // BASE.
        this.modifiers.putIfAbsent(DamageModifier.BASE, 0.0);
        this.originals = Map.copyOf(this.modifiers);
    }

    public DamageCause getCause() { return cause; }
    public DamageSource getDamageSource() { return damageSource; }
    public double getDamage() { return getDamage(DamageModifier.BASE); }
    /**
     * Only BASE changes here, while Bukkit's setDamage(double) also rescales the other applicable
     * modifiers to the new base.
     */
    public void setDamage(double damage) { modifiers.put(DamageModifier.BASE, damage); }
    public boolean isApplicable(DamageModifier type) { return modifiers.containsKey(type); }
    public double getDamage(DamageModifier type) { return modifiers.getOrDefault(type, 0.0); }
    public double getOriginalDamage(DamageModifier type) { return originals.getOrDefault(type, 0.0); }
    public double getFinalDamage() { return modifiers.values().stream().mapToDouble(Double::doubleValue).sum(); }

    public void setDamage(DamageModifier type, double damage) {
        if (!isApplicable(type)) throw new UnsupportedOperationException(type + " is not applicable to " + getEntity());
        modifiers.put(type, damage);
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }

    public enum DamageModifier { BASE, HARD_HAT, BLOCKING, ARMOR, RESISTANCE, MAGIC, ABSORPTION }

    public enum DamageCause {
        KILL, WORLD_BORDER, CONTACT, ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, SUFFOCATION, FALL, FIRE,
        FIRE_TICK, MELTING, LAVA, DROWNING, BLOCK_EXPLOSION, ENTITY_EXPLOSION, VOID, LIGHTNING, SUICIDE,
        STARVATION, POISON, MAGIC, WITHER, FALLING_BLOCK, THORNS, DRAGON_BREATH, CUSTOM, FLY_INTO_WALL,
        HOT_FLOOR, CAMPFIRE, CRAMMING, DRYOUT, FREEZE, SONIC_BOOM
    }
}
