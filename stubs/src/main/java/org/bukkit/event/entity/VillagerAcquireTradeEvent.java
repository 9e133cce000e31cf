// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Villager;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.MerchantRecipe;

// The host gives the villager getRecipe() after the event, as listeners left it.
public class VillagerAcquireTradeEvent extends EntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private MerchantRecipe recipe;

    public VillagerAcquireTradeEvent(Villager villager, MerchantRecipe recipe) {
        super(villager);
        this.recipe = recipe;
    }

    public MerchantRecipe getRecipe() { return recipe; }
    public void setRecipe(MerchantRecipe recipe) { this.recipe = recipe; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
