// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Unlike the real event, which is a ChunkEvent, this holds no chunk.
 */
public class EntitiesLoadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final List<Entity> entities;

    public EntitiesLoadEvent(List<Entity> entities) { this.entities = List.copyOf(entities); }

    public List<Entity> getEntities() { return entities; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
