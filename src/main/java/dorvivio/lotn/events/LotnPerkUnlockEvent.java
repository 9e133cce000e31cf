/*
 * Immutable Bukkit event for a perk unlock, naming the perk and its skill by string ids and
 * carrying the rank reached.
 */
package dorvivio.lotn.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player unlocks a perk.
 */
public final class LotnPerkUnlockEvent extends Event {

    /**
     * Shared static list that both handler accessors return, as Bukkit requires for registration.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final String perkId;
    private final String skillId;
    private final int rank;

    /**
     * rank is stored unchecked; unlike LotnPerkRankUpEvent there is no previous rank, so listeners
     * see only the resulting value.
     */
    public LotnPerkUnlockEvent(Player player, String perkId, String skillId, int rank) {
        this.player = player;
        this.perkId = perkId;
        this.skillId = skillId;
        this.rank = rank;
    }

    public Player getPlayer() { return player; }
    public String getPerkId() { return perkId; }
    public String getSkillId() { return skillId; }
    public int getRank() { return rank; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
