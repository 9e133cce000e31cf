package dorvivio.lotn.events;

import dorvivio.lotn.quests.QuestDefinition;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after the completion is saved and the rewards are paid. Not Cancellable, since there is
 * nothing left to veto.
 */
public final class QuestCompleteEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final QuestDefinition quest;

    public QuestCompleteEvent(Player player, QuestDefinition quest) {
        this.player = player;
        this.quest = quest;
    }

    public Player getPlayer() {
        return player;
    }

    public QuestDefinition getQuest() {
        return quest;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
