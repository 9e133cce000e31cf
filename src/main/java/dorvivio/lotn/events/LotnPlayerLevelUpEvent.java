/*
 * Carries one overall level-up: the player, the old and new level, and the perk points that award
 * granted, all fixed at construction and read through getters. The static HANDLERS list backs both
 * getHandlers and getHandlerList, which Bukkit needs in order to register listeners for this event
 * type.
 */
package dorvivio.lotn.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired right after PlayerLevelUpEvent for the same level-up. It also reports the perk points
 * granted by the award. Not Cancellable.
 */
public final class LotnPlayerLevelUpEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final int oldLevel;
    private final int newLevel;
    private final int perkPointsAwarded;

    /**
     * Values are stored exactly as given; nothing here checks that newLevel is above oldLevel.
     */
    public LotnPlayerLevelUpEvent(Player player, int oldLevel, int newLevel, int perkPointsAwarded) {
        this.player = player;
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
        this.perkPointsAwarded = perkPointsAwarded;
    }

    public Player getPlayer() { return player; }
    public int getOldLevel() { return oldLevel; }
    public int getNewLevel() { return newLevel; }
    public int getPerkPointsAwarded() { return perkPointsAwarded; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
