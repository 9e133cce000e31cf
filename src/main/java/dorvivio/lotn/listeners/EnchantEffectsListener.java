/*
 * Applies effects for three custom enchants that CustomEnchantService reports on a player. Feather
 * fall scales fall damage down. Frostwalk turns water under the player into ice on every move.
 * Springheeled gives a brief jump boost when the player leaves the ground. sprungPlayers records
 * who was just boosted, so each jump gets one boost.
 */
package dorvivio.lotn.listeners;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.enchants.CustomEnchantService;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class EnchantEffectsListener implements Listener {
    private final LotN plugin;
    private final CustomEnchantService customEnchants;
    private final ConfigManager config;
    /**
     * An entry is removed on landing or 20 ticks after its boost, whichever comes first.
     */
    private final Set<UUID> sprungPlayers = new HashSet<>();

    public EnchantEffectsListener(LotN plugin, CustomEnchantService customEnchants, ConfigManager config) {
        this.plugin = plugin;
        this.customEnchants = customEnchants;
        this.config = config;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onFallDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;

        if (customEnchants.hasFeatherFall(player)) {
            double reduction = config.customEnchants().getDouble("effects.feather_fall.damage-reduction", 0.5);
            // A reduction of 0.5 halves the damage, so 10 becomes 5. A value of 1 removes fall
            // damage.
            event.setDamage(event.getDamage() * (1.0 - reduction));
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;

        if (customEnchants.hasFrostwalk(player)) {
            // Freeze water under the player
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Checks the 3×3 blocks one level below the destination.
                    Location check = to.clone().add(dx, -1, dz);
                    if (check.getBlock().getType() == Material.WATER) {
                        check.getBlock().setType(Material.ICE);
                    }
                }
            }
        }

        if (customEnchants.hasSpringheeled(player)) {
            // On the ground means the feet block is empty but the block 0.1 below is not. In the
            // air means both are empty.
            boolean wasOnGround = from.getBlock().isEmpty() && !from.clone().subtract(0, 0.1, 0).getBlock().isEmpty();
            boolean nowInAir = to.getBlock().isEmpty() && to.clone().subtract(0, 0.1, 0).getBlock().isEmpty();

            UUID id = player.getUniqueId();
            // Boost once while airborne; standing on ground clears the flag
            if (!wasOnGround && nowInAir && !sprungPlayers.contains(id)) {
                sprungPlayers.add(id);
                int level = config.customEnchants().getInt("effects.springheeled.jump-boost-level", 1);
                // Lasts 12 ticks with amplifier level-1, so a config level of 1 gives Jump Boost
                // I. It shows no particles or icon.
                player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 12, level - 1, false, false, false));
                // The flag clears after one second even while still airborne, which allows another
                // boost later in a long fall.
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> sprungPlayers.remove(id), 20L);
            } else if (wasOnGround) {
                sprungPlayers.remove(id);
            }
        }
    }
}
