// Stand-in for the Paper server: a living entity with health, attributes, effects and equipment.
// Damage from another entity fires the host's damage event, and a death fires the death event.
package paperstub;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class StubLivingEntity extends StubEntity implements LivingEntity {
    private final Map<Attribute, StubAttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final EntityEquipment equipment;
    protected double health;
    private boolean dead;
    private Player killer;
    private EntityDamageEvent lastDamageCause;
    private int remainingAir = 300;
    private int maximumAir = 300;

    public StubLivingEntity(EntityType type, Location location) {
        this(java.util.UUID.randomUUID(), type, location, null);
    }

    protected StubLivingEntity(java.util.UUID uuid, EntityType type, Location location, EntityEquipment equipment) {
        super(uuid, type, location);
        for (Attribute attribute : Attribute.values()) {
            attributes.put(attribute, new StubAttributeInstance(attribute, attribute.getDefaultValue()));
        }
        this.equipment = equipment == null ? new StubEquipment() : equipment;
        this.health = getAttribute(Attribute.MAX_HEALTH).getValue();
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double getMaxHealth() {
        return getAttribute(Attribute.MAX_HEALTH).getValue();
    }

    @Override
    public double getHealth() {
        return Math.min(health, getMaxHealth());
    }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + "(" + health + ")");
        }
        this.health = health;
        if (health <= 0) {
            die();
        }
    }

    @Override
    public void damage(double amount) {
        damage(amount, null);
    }

    /**
     * Hurts the entity as the host does: an entity source fires EntityDamageByEntityEvent, then the
     * final damage is taken unless a listener cancelled it; at 0 health the entity dies.
     */
    @Override
    public void damage(double amount, Entity source) {
        EntityDamageEvent event = source == null
                ? new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(source, this, source instanceof Projectile
                        ? EntityDamageEvent.DamageCause.PROJECTILE : EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        hurt(event);
    }

    /** Fires a prepared damage event and applies it. */
    public void hurt(EntityDamageEvent event) {
        if (isDead()) {
            return;
        }
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        lastDamageCause = event;
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            Entity damager = byEntity.getDamager();
            if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
                damager = shooter;
            }
            if (damager instanceof Player player) {
                killer = player;
            }
        }
        health = Math.max(0, getHealth() - event.getFinalDamage());
        if (health <= 0) {
            die();
        }
    }

    /** Fires the death event with the drops, then removes a mob from its world. */
    protected void die() {
        if (dead) {
            return;
        }
        dead = true;
        // Every death offers one bone and 5 experience whatever the entity's type, where the
        // server builds drops and experience from the entity's own loot rules.
        EntityDeathEvent event = new EntityDeathEvent(this, new ArrayList<>(List.of(new ItemStack(org.bukkit.Material.BONE))), 5);
        Bukkit.getPluginManager().callEvent(event);
        lastDrops = event.getDrops();
        lastDroppedExp = event.getDroppedExp();
        remove();
    }

    /** What the last death dropped, for the console to show. */
    public List<ItemStack> lastDrops = List.of();
    /** The experience the last death dropped as orbs. */
    public int lastDroppedExp;

    @Override
    public boolean isDead() {
        return dead || super.isDead();
    }

    public double getEyeHeight() {
        // Every type's eye sits at 0.85 of its height here, while on the server some types,
        // players among them, have their own eye height.
        return getHeight() * 0.85;
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, getEyeHeight(), 0);
    }

    @Override
    public int getRemainingAir() {
        return remainingAir;
    }

    @Override
    public void setRemainingAir(int ticks) {
        remainingAir = ticks;
    }

    @Override
    public int getMaximumAir() {
        return maximumAir;
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        // The new effect replaces any effect of its type outright, and true is always returned.
        // The server instead merges it with an existing effect and can refuse it.
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    /** One server tick: each effect's duration counts down, and the effect ends at 0. */
    void tickEffects() {
        effects.replaceAll((type, effect) -> new PotionEffect(type, effect.getDuration() - 1, effect.getAmplifier(),
                effect.isAmbient(), effect.hasParticles(), effect.hasIcon()));
        // An infinite effect, with duration -1, counts down to -2 and is removed on the first
        // tick, while on the server it never runs out.
        effects.values().removeIf(effect -> effect.getDuration() <= 0);
    }

    @Override
    public EntityEquipment getEquipment() {
        return equipment;
    }

    @Override
    public String describe() {
        return super.describe() + String.format(" %.1f/%.1f hp", getHealth(), getMaxHealth());
    }
}
