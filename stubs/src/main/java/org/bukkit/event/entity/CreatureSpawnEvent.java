// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Unlike Bukkit, it has no spawn location and fewer spawn reasons.
 */
public class CreatureSpawnEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final SpawnReason spawnReason;
    private boolean cancelled;

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) {
        super(spawnee);
        this.spawnReason = spawnReason;
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public SpawnReason getSpawnReason() { return spawnReason; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }

    public enum SpawnReason {
        NATURAL, JOCKEY, CHUNK_GEN, SPAWNER, TRIAL_SPAWNER, EGG, SPAWNER_EGG, LIGHTNING, BUILD_IRONGOLEM,
        VILLAGE_DEFENSE, VILLAGE_INVASION, BREEDING, SLIME_SPLIT, REINFORCEMENTS, NETHER_PORTAL, INFECTION,
        CURED, RAID, PATROL, COMMAND, CUSTOM, DEFAULT
    }
}
