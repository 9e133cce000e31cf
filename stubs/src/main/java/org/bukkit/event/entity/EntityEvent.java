// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public abstract class EntityEvent extends Event {
    protected Entity entity;

    public EntityEvent(Entity what) { this.entity = what; }

    public Entity getEntity() { return entity; }
}
