package dorvivio.lotn.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired for every skill that levels up, config-only skills included, so the skill is given by its
 * id. Not Cancellable.
 */
public final class LotnSkillLevelUpEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final String skillId;
    private final int oldLevel;
    private final int newLevel;

    public LotnSkillLevelUpEvent(Player player, String skillId, int oldLevel, int newLevel) {
        this.player = player;
        this.skillId = skillId;
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
    }

    public Player getPlayer() { return player; }
    public String getSkillId() { return skillId; }
    public int getOldLevel() { return oldLevel; }
    public int getNewLevel() { return newLevel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    /**
     * This must return the same static list as getHandlers for listener registration to work.
     */
    public static HandlerList getHandlerList() { return HANDLERS; }
}
