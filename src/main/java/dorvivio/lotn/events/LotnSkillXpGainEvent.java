package dorvivio.lotn.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before skill experience is added. Listeners may cancel the gain or change the amount;
 * SkillManager then drops a zero, negative or non-finite amount and caps it again.
 */
public final class LotnSkillXpGainEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final String skillId;
    private final String source;
    private double amount;
    private boolean cancelled;

    public LotnSkillXpGainEvent(Player player, String skillId, double amount, String source) {
        this.player = player;
        this.skillId = skillId;
        this.amount = amount;
        this.source = source;
    }

    public Player getPlayer() { return player; }
    public String getSkillId() { return skillId; }
    public String getSource() { return source; }
    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    /**
     * This must return the same static list as getHandlers for listener registration to work.
     */
    public static HandlerList getHandlerList() { return HANDLERS; }
}
