/*
 * Filters player events and forwards them to BrokenLegService. Fall damage is checked only when
 * injuries are enabled in config, the world is enabled, the player has no bypass permission and
 * the player is in neither creative nor spectator mode. Sprint starts are cancelled while the
 * player has a broken leg and the service disables sprinting. Join, quit and death pass straight
 * through, and respawn is forwarded one tick later.
 */
package dorvivio.lotn.listeners;

import dorvivio.lotn.LotN;
import dorvivio.lotn.survival.BrokenLegService;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;

/** Forwards fall damage, sprinting, join, quit, death, and respawn events to the broken leg service. */
public final class SurvivalListener implements Listener {
    private final LotN plugin;
    private final BrokenLegService brokenLeg;

    public SurvivalListener(LotN plugin, BrokenLegService brokenLeg) {
        this.plugin = plugin;
        this.brokenLeg = brokenLeg;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFallDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player) || event.getCause() != EntityDamageEvent.DamageCause.FALL) {
            return;
        }
        if (!plugin.getLotNConfigManager().main().getBoolean("systems.injuries", true)
                || !plugin.getLotNConfigManager().isWorldEnabled(player.getWorld())
                || player.hasPermission("lotn.bypass.survival")
                || player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }
        // The handler passes event.getDamage(), the damage before modifiers, not the final damage.
        brokenLeg.checkFallDamage(player, event.getDamage());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        brokenLeg.onJoin(event.getPlayer());
    }

    /**
     * LOW runs this before PlayerProgressListener unloads the profile at NORMAL, so the leg state
     * is saved with the loaded profile instead of a copy re-read from disk.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onQuit(PlayerQuitEvent event) {
        brokenLeg.onQuit(event.getPlayer());
    }

    /**
     * HIGHEST with ignoreCancelled lets this handler act last among the blocking priorities, and
     * it skips sprint attempts that are already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSprint(PlayerToggleSprintEvent event) {
        if (!event.isSprinting() || !brokenLeg.hasBrokenLeg(event.getPlayer())
                || !brokenLeg.isSprintingDisabled()
                || event.getPlayer().hasPermission("lotn.bypass.survival")) {
            return;
        }
        // Sprinting is also switched off directly, besides cancelling the toggle, so the player
        // actually stops.
        event.setCancelled(true);
        event.getPlayer().setSprinting(false);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        brokenLeg.onDeath(event.getPlayer());
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // The call is put off with runTask so that the service runs after the respawn event has
        // finished.
        plugin.getServer().getScheduler().runTask(plugin, () -> brokenLeg.onRespawn(event.getPlayer()));
    }
}
