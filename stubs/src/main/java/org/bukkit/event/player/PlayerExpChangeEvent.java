// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerExpChangeEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private int amount;

    // The host gives the player getAmount() after the event, as listeners left it.
    public PlayerExpChangeEvent(Player player, int amount) {
        super(player);
        this.amount = amount;
    }

    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
