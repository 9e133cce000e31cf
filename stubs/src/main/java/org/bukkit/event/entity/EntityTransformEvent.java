// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Unlike Bukkit, no transform reason or list of all transformed entities.
 */
public class EntityTransformEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity transformed;
    private boolean cancelled;

    public EntityTransformEvent(Entity original, Entity transformed) {
        super(original);
        this.transformed = transformed;
    }

    public Entity getTransformedEntity() { return transformed; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
