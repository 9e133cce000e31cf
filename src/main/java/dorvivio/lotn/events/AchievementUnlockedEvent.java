/*
 * Immutable Bukkit event that pairs a player with the string id of an unlocked achievement for any
 * registered listeners.
 */
package dorvivio.lotn.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class AchievementUnlockedEvent extends Event {

    /**
     * Shared by all instances; Bukkit registers listeners through the static getHandlerList, so
     * getHandlers must return this same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final String achievementId;

    public AchievementUnlockedEvent(Player player, String achievementId) {
        this.player = player;
        this.achievementId = achievementId;
    }

    public Player getPlayer() {
        return player;
    }

    public String getAchievementId() {
        return achievementId;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
