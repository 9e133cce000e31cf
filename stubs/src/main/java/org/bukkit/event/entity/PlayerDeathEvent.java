// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Bukkit, no death message, keep-inventory or keep-level settings.
 */
public class PlayerDeathEvent extends EntityDeathEvent {
    private boolean shouldDropExperience = true;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp) {
        super(player, drops, droppedExp);
    }

    @Override public Player getEntity() { return (Player) entity; }
    public Player getPlayer() { return getEntity(); }
    public void setShouldDropExperience(boolean doExpDrop) { shouldDropExperience = doExpDrop; }
}
