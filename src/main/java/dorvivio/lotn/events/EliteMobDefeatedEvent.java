/*
 * Immutable Bukkit event recording that a player defeated an elite mob, with the entity itself
 * plus its rank string and numeric level. Listeners read these fields through getters.
 */
package dorvivio.lotn.events;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class EliteMobDefeatedEvent extends Event {

    /**
     * Static and shared so Bukkit's listener registration and dispatch use one list.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    /**
     * Kept as a live reference, so a listener sees the entity's state at the time it reads it.
     */
    private final LivingEntity entity;
    private final String rank;
    /**
     * Stored exactly as passed, with no range or sign check.
     */
    private final int level;

    public EliteMobDefeatedEvent(Player player, LivingEntity entity, String rank, int level) {
        this.player = player;
        this.entity = entity;
        this.rank = rank;
        this.level = level;
    }

    public Player getPlayer() {
        return player;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public String getRank() {
        return rank;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
