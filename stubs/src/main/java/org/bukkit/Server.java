// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Declares only a small part of the methods that Paper's Server interface offers.
 */
public interface Server {
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    Entity getEntity(UUID uuid);
    World getWorld(String name);
    List<World> getWorlds();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    ServicesManager getServicesManager();
    ScoreboardManager getScoreboardManager();
    Inventory createInventory(InventoryHolder owner, int size, String title);
    PluginCommand getPluginCommand(String name);
}
