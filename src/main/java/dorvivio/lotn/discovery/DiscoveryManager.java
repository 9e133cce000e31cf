/*
 * Records first-time discoveries of biomes, dimensions, height milestones, storms and villages as
 * players move, and rewards each discovery once. Joins, world changes and moves to a new block all
 * lead to inspect. inspect checks character unlock, config switches, permission and world, then
 * turns the position into a coarse cell key and skips work while that key is unchanged. For each
 * candidate that applies, inspect calls discover, whose set insertion decides whether the id is
 * new. Only a new id is saved to the profile, rewarded with experience, counted toward quests,
 * fired as an event and announced. The per-player last-cell map is the shared state, and it is
 * cleared on quit.
 */
package dorvivio.lotn.discovery;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.DiscoveryRecord;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.events.DiscoveryEvent;
import dorvivio.lotn.leveling.LevelingService;
import dorvivio.lotn.quests.QuestManager;
import dorvivio.lotn.quests.QuestObjectiveType;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class DiscoveryManager implements Listener {
    private final LotN plugin;
    private final ConfigManager config;
    private final ProfileManager profiles;
    private final LevelingService leveling;
    private final QuestManager quests;
    /**
     * The last cell key inspected for each player UUID, which lets non-forced inspections skip
     * positions already handled.
     */
    private final Map<UUID, String> lastCheckedCell = new HashMap<>();


    public DiscoveryManager(LotN plugin, ConfigManager config, ProfileManager profiles, LevelingService leveling, QuestManager quests) {
        this.plugin = plugin;
        this.config = config;
        this.profiles = profiles;
        this.leveling = leveling;
        this.quests = quests;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Runs on the next server tick instead of inside the join event, and is forced, so a join
        // always evaluates discoveries even if the stored cell matches.
        plugin.getServer().getScheduler().runTask(plugin, () -> inspect(event.getPlayer(), true));
    }


    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location to = event.getTo();
        // Moves that stay inside the same block, such as turning the head, are ignored. Only block
        // changes can reach inspect, which runs on the next tick: during the event the player
        // still stands at the old location, and inspect reads the player's location. A player who
        // quit meanwhile is skipped: inspect would load the profile back and leave a cell entry.
        if (to == null || event.getFrom().getBlockX() == to.getBlockX() && event.getFrom().getBlockY() == to.getBlockY() && event.getFrom().getBlockZ() == to.getBlockZ()) {
            return;
        }
        plugin.getServer().getScheduler().runTask(plugin, () -> { if (event.getPlayer().isOnline()) inspect(event.getPlayer(), false); });
    }


    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // Runs at once and is forced, so arriving in a new world always evaluates discoveries
        // whatever cell is stored.
        inspect(event.getPlayer(), true);
    }


    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        lastCheckedCell.remove(event.getPlayer().getUniqueId());
    }


    /**
     * force skips the unchanged-cell shortcut. A cell is a horizontal square of cellSize blocks
     * plus a 16-block vertical band, keyed together with the world UID.
     */
    public void inspect(Player player, boolean force) {
        if (!plugin.getCharacterManager().isUnlocked(player)) {
            return;
        }
        // All four gates must pass: both config switches default to on, and the player also needs
        // the permission and an enabled world.
        if (!config.discoveries().getBoolean("enabled", true) || !config.main().getBoolean("systems.discovery", true) || !player.hasPermission("lotn.progress.discovery") || !config.isWorldEnabled(player.getWorld())) {
            return;
        }
        Location location = player.getLocation();
        // A configured size below 16 is raised to 16; the default is 32.
        int cellSize = Math.max(16, config.discoveries().getInt("check-cell-size", 32));
        // With size 32, block X -1 gives column -1 and X 31 gives column 0 through floorDiv. Y
        // uses plain division, so Y 40 is band 2, and Y -5 falls in band 0 together with Y 5.
        String cell = player.getWorld().getUID() + ":" + Math.floorDiv(location.getBlockX(), cellSize) + ":" + Math.floorDiv(location.getBlockZ(), cellSize) + ":" + (location.getBlockY() / 16);
        // put returns the previous key, so this one call both stores the new cell and detects a
        // repeat; a forced call skips the put entirely, which is why the next line stores the cell
        // again.
        if (!force && cell.equals(lastCheckedCell.put(player.getUniqueId(), cell))) {
            return;
        }
        lastCheckedCell.put(player.getUniqueId(), cell);
        Biome biome = location.getBlock().getBiome();
        NamespacedKey biomeKey = biome.getKey();
        // Only the path part of the namespaced key is used, so deep_dark becomes id
        // biome:deep_dark with the name Deep Dark.
        String biomeId = biomeKey.getKey().toLowerCase(Locale.ROOT);
        discover(player, "biome:" + biomeId, prettify(biomeId), "biome");
        String dimension = player.getWorld().getEnvironment().name().toLowerCase(Locale.ROOT);
        // The environment enum name, for example NETHER, becomes dimension:nether and Nether
        // Frontier.
        discover(player, "dimension:" + dimension, prettify(dimension) + " Frontier", "dimension");
        int highY = config.discoveries().getInt("milestones.high-mountain-y", 180);
        int deepY = config.discoveries().getInt("milestones.deep-underground-y", -20);
        // Both thresholds are inclusive, with defaults of 180 and -20.
        if (location.getBlockY() >= highY) {
            discover(player, "milestone:high_mountain", "High Mountain", "milestone");
        }
        if (location.getBlockY() <= deepY) {
            discover(player, "milestone:deep_underground", "The Deep Roads", "milestone");
        }
        if (player.getWorld().isThundering()) {
            discover(player, "milestone:storm_walker", "Eye of the Storm", "milestone");
        }
        // Searches a box reaching 48 blocks horizontally and 24 vertically each way from the
        // player for any villager.
        boolean nearVillage = !player.getWorld().getNearbyEntities(location, 48, 24, 48, entity -> entity instanceof Villager).isEmpty();
        if (nearVillage) {
            discover(player, "settlement:village", "Village Settlement", "milestone");
        }
    }


    /**
     * Returns true only when the id is new. The id is lowercased before every use, so ids that
     * differ only in case count as the same discovery.
     */
    public boolean discover(Player player, String id, String displayName, String rewardType) {
        PlayerProfile profile = profiles.get(player);
        String normalized = id.toLowerCase(Locale.ROOT);
        // A false add means the id is already recorded, and the method stops here with no save,
        // reward or message.
        if (!profile.getDiscoveries().add(normalized)) {
            return false;
        }
        profile.getCodexEntries().add("discovery:" + normalized);
        Location foundAt = player.getLocation();
        profile.getDiscoveryRecords().put(normalized, new DiscoveryRecord(normalized, displayName, player.getWorld().getName(), foundAt.getBlockX(), foundAt.getBlockY(), foundAt.getBlockZ(), System.currentTimeMillis()));
        // rewardType picks the config section: for example, biome reads rewards.biome.experience,
        // defaulting to 12.
        double generalXp = config.discoveries().getDouble("rewards." + rewardType + ".experience", 12.0);
        // The profile is saved before experience, quest progress and event listeners run.
        profiles.save(profile);
        leveling.awardExperience(player, generalXp, "discovery");
        quests.record(player, QuestObjectiveType.DISCOVER, normalized, 1);
        plugin.getServer().getPluginManager().callEvent(new DiscoveryEvent(player, normalized, displayName));
        player.sendMessage(ChatColor.GOLD + "Discovered: " + ChatColor.YELLOW + displayName + ChatColor.GRAY + " at " + foundAt.getBlockX() + ", " + foundAt.getBlockY() + ", " + foundAt.getBlockZ() + ". Added to your Codex.");
        // The effects service may be absent, so the burst is only played when it exists.
        if (plugin.getVisualEffects() != null) {
            plugin.getVisualEffects().discovery(player);
        }
        return true;
    }


    /**
     * Turns an underscore id into title-case words, such as snowy_plains into Snowy Plains; only
     * the first letter of each word changes.
     */
    private String prettify(String id) {
        StringBuilder result = new StringBuilder();
        for (String word : id.replace('_', ' ').split(" ")) {
            if (!result.isEmpty()) {
                result.append(' ');
            }
            if (word.isEmpty()) {
                continue;
            }
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }
}
