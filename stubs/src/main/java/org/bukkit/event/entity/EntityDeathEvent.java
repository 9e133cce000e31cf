// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

// The host drops getDrops() and getDroppedExp() after the event, as listeners left them.
public class EntityDeathEvent extends EntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final List<ItemStack> drops;
    private int droppedExp;

    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops, int droppedExp) {
        super(entity);
        this.drops = new ArrayList<>(drops);
        this.droppedExp = droppedExp;
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public List<ItemStack> getDrops() { return drops; }
    public int getDroppedExp() { return droppedExp; }
    public void setDroppedExp(int exp) { droppedExp = exp; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
