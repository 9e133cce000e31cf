/*
 * Immutable Bukkit event announcing that a player learned a custom enchantment, passing the
 * plugin's CustomEnchantType value to listeners.
 */
package dorvivio.lotn.events;

import dorvivio.lotn.enchants.CustomEnchantType;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class EnchantmentLearnedEvent extends Event {

    /**
     * The static getHandlerList exposes this same list, which Bukkit needs in order to register
     * listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    /**
     * Stored as given; the constructor does not reject null.
     */
    private final CustomEnchantType enchantment;

    public EnchantmentLearnedEvent(Player player, CustomEnchantType enchantment) {
        this.player = player;
        this.enchantment = enchantment;
    }

    public Player getPlayer() {
        return player;
    }

    public CustomEnchantType getEnchantment() {
        return enchantment;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
