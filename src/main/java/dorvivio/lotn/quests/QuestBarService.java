/*
 * Shows each player a boss bar for the quest they are tracking. The bar is refreshed on a
 * repeating scheduler task and again one tick after a join, respawn or world change. Each refresh
 * checks the config, the world, the character unlock and the tracked quest; if any check fails it
 * removes the player's bar, otherwise it builds or updates it. One bar per player is kept in a
 * shared map and reused. stop cancels the timer and hides and clears every stored bar.
 */
package dorvivio.lotn.quests;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.scheduler.BukkitRunnable;

public final class QuestBarService implements Listener {
    private final LotN plugin;
    private final ConfigManager config;
    private final QuestManager quests;
    /**
     * Holds one bar per player UUID; the bar is created on the first refresh and then updated in
     * place, so refreshes never stack extra bars.
     */
    private final Map<UUID, BossBar> bars = new HashMap<>();
    /**
     * -1 means no timer is scheduled; stop only cancels when this holds a real task id.
     */
    private int taskId = -1;

    public QuestBarService(LotN plugin, ConfigManager config, QuestManager quests) {
        this.plugin = plugin;
        this.config = config;
        this.quests = quests;
    }

    public void start() {
        // Cancels any earlier timer and hides existing bars first, so repeated start calls leave a
        // single running task.
        stop();
        // Sets a minimum of 5 ticks: a configured 2 becomes 5, and a missing key gives 10.
        long interval = Math.max(5L, config.scoreboard().getLong("quest-bar.update-interval-ticks", 10L));
        taskId = new BukkitRunnable() {
            @Override public void run() { for (Player player : Bukkit.getOnlinePlayers()) refresh(player); }
        }.runTaskTimer(plugin, 1L, interval).getTaskId();
    }

    public void stop() {
        if (taskId != -1) Bukkit.getScheduler().cancelTask(taskId);
        taskId = -1;
        for (var entry : bars.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) player.hideBossBar(entry.getValue());
        }
        bars.clear();
    }

    public void refresh(Player player) {
        if (!shouldDisplay(player)) {
            remove(player);
            return;
        }
        Component title = title(player);
        // Clamps completion to 0..1 for boss bar progress; for example 1.3 becomes 1.0 and -0.2
        // becomes 0.0.
        float progress = (float) Math.max(0.0D, Math.min(1.0D, quests.getTrackedQuestCompletion(player)));
        BossBar bar = bars.get(player.getUniqueId());
        if (bar == null) {
            bar = BossBar.bossBar(title, progress, color(), overlay());
            bars.put(player.getUniqueId(), bar);
        } else {
            bar.name(title);
            bar.progress(progress);
            bar.color(color());
            bar.overlay(overlay());
        }
        player.showBossBar(bar);
    }

    public void remove(Player player) {
        BossBar bar = bars.remove(player.getUniqueId());
        if (bar != null) player.hideBossBar(bar);
    }

    /**
     * Every condition must hold. A null tracked quest means the player is tracking nothing, so no
     * bar is shown.
     */
    private boolean shouldDisplay(Player player) {
        return player.isOnline()
                && config.scoreboard().getBoolean("quest-bar.enabled", true)
                && config.main().getBoolean("systems.quests", true)
                && config.isWorldEnabled(player.getWorld())
                && plugin.getCharacterManager().isUnlocked(player)
                && quests.getTracked(player) != null;
    }

    private Component title(Player player) {
        String format = config.scoreboard().getString("quest-bar.title-format", "&eQuest: &f{quest} &8- &7{objective}");
        String rendered = format
                .replace("{quest}", quests.getTrackedQuestName(player))
                .replace("{objective}", quests.getTrackedQuestProgress(player));
        return LegacyComponentSerializer.legacyAmpersand().deserialize(rendered);
    }

    private BossBar.Color color() {
        try {
            return BossBar.Color.valueOf(config.scoreboard().getString("quest-bar.color", "YELLOW").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return BossBar.Color.YELLOW;
        }
    }

    private BossBar.Overlay overlay() {
        String configured = config.scoreboard().getString("quest-bar.style", "SEGMENTED_10").toUpperCase(Locale.ROOT);
        // Maps SEGMENTED_n names onto the library's NOTCHED_n constants, so "segmented_12" becomes
        // NOTCHED_12; unknown names fall back to NOTCHED_10.
        configured = configured.replace("SEGMENTED_", "NOTCHED_");
        try {
            return BossBar.Overlay.valueOf(configured);
        } catch (IllegalArgumentException ignored) {
            return BossBar.Overlay.NOTCHED_10;
        }
    }

    /**
     * Delays the refresh to the next tick; the online check skips players who left before the task
     * ran.
     */
    private void refreshNextTick(Player player) {
        plugin.getServer().getScheduler().runTask(plugin, () -> { if (player.isOnline()) refresh(player); });
    }

    @EventHandler public void onJoin(PlayerJoinEvent event) { refreshNextTick(event.getPlayer()); }
    @EventHandler public void onRespawn(PlayerRespawnEvent event) { refreshNextTick(event.getPlayer()); }
    @EventHandler public void onWorldChanged(PlayerChangedWorldEvent event) { refreshNextTick(event.getPlayer()); }
    /**
     * Drops the map entry right away on quit, so no bar is kept for an offline player.
     */
    @EventHandler public void onQuit(PlayerQuitEvent event) { remove(event.getPlayer()); }
}
