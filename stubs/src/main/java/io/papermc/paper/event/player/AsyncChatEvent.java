// Stand-in for the Paper server API: only what LotN calls.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

// Fired off the server thread, as Paper does for chat.
public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Component message;
    private boolean cancelled;

    public AsyncChatEvent(Player player, Component message) {
        super(player, true);
        this.message = message;
    }

    public Component message() { return message; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
