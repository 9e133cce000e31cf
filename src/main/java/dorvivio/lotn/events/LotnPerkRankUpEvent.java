/*
 * Immutable Bukkit event for a perk rank change, identifying the perk and its skill by string ids
 * and carrying both ranks so listeners can compare them.
 */
package dorvivio.lotn.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player's perk rank changes from an old rank to a new rank.
 */
public final class LotnPerkRankUpEvent extends Event {

    /**
     * Static so the class-level getHandlerList Bukkit calls and the instance getHandlers return
     * the same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final String perkId;
    private final String skillId;
    private final int oldRank;
    private final int newRank;

    /**
     * Neither rank is checked against the other, so newRank may equal or fall below oldRank; a
     * listener computing the step uses newRank - oldRank, e.g. 2 to 3 gives 1.
     */
    public LotnPerkRankUpEvent(Player player, String perkId, String skillId, int oldRank, int newRank) {
        this.player = player;
        this.perkId = perkId;
        this.skillId = skillId;
        this.oldRank = oldRank;
        this.newRank = newRank;
    }

    public Player getPlayer() { return player; }
    public String getPerkId() { return perkId; }
    public String getSkillId() { return skillId; }
    public int getOldRank() { return oldRank; }
    public int getNewRank() { return newRank; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
