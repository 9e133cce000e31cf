/*
 * Draws a per-player sidebar of configurable text lines and refreshes it from a repeating
 * scheduler task, which also advances each player's temperature before drawing. start schedules
 * the task, setupPlayer and refresh force an immediate update, and removePlayer and stop put
 * players back on the server's main scoreboard and drop the cached state. Each update builds the
 * line list, compares it with the list last shown, and touches the scoreboard only when they
 * differ, reusing one board per player. Lines are scoreboard entries keyed by their text, so their
 * order comes from descending scores and duplicate texts are made distinct with trailing reset
 * codes.
 */
package dorvivio.lotn.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import dorvivio.lotn.LotN;
import dorvivio.lotn.calendar.InGameCalendar;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.temperature.TemperatureService;
import dorvivio.lotn.weight.ItemWeightService;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

public final class ScoreboardService {
    /**
     * Prints at most one decimal and drops a trailing zero, so 12.0 shows as "12" and 12.34 shows
     * as "12.3".
     */
    private static final DecimalFormat WEIGHT_FORMAT   = new DecimalFormat("#.#");
    /**
     * Groups thousands and keeps up to two decimals, so 1234.5 shows as "1,234.5".
     */
    private static final DecimalFormat BALANCE_FORMAT  = new DecimalFormat("#,##0.##");

    // Objective name used on every per-player board.
    private static final String OBJECTIVE_NAME = "lotn_sidebar";

    private final LotN plugin;
    private final ProfileManager profiles;
    private final ConfigManager config;
    private final InGameCalendar calendar;
    private final TemperatureService temperature;
    /**
     * An entry means a custom board was created for the player, so update uses it to decide
     * whether a reset back to the main scoreboard is needed.
     */
    private final Map<UUID, Scoreboard> playerBoards = new HashMap<>();
    // Stores the last displayed lines per player so we only rewrite lines that changed.
    private final Map<UUID, List<String>> previousLines = new HashMap<>();
    /**
     * A value of -1 means no task is scheduled, which stop checks before cancelling.
     */
    private int taskId = -1;
    /**
     * Wall-clock time of the previous tick, used so temperature advances by the real elapsed time
     * even when the server lags behind the configured interval.
     */
    private long lastTickMillis = System.currentTimeMillis();

    public ScoreboardService(LotN plugin, ProfileManager profiles, ConfigManager config,
                             InGameCalendar calendar, TemperatureService temperature) {
        this.plugin = plugin;
        this.profiles = profiles;
        this.config = config;
        this.calendar = calendar;
        this.temperature = temperature;
    }

    public void start() {
        // The interval is in server ticks and serves as both the first delay and the period.
        int interval = config.scoreboard().getInt("update-interval-ticks", 10);
        taskId = new BukkitRunnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // With the default 10 ticks on a server running at full speed, delta is about 0.5
                // seconds, and a lagging server yields a larger value.
                double delta = (now - lastTickMillis) / 1000.0;
                lastTickMillis = now;
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // Players without a character are still passed to update, which clears their
                    // board, but their temperature is not advanced.
                    if (plugin.getCharacterManager() != null && !plugin.getCharacterManager().hasCharacter(player)) {
                        update(player);
                        continue;
                    }
                    // Temperature is ticked before update so the sidebar shows the freshly
                    // computed value.
                    if (config.main().getBoolean("systems.temperature", true) && config.isWorldEnabled(player.getWorld())) {
                        temperature.tick(player, delta);
                    }
                    update(player);
                }
            }
        }.runTaskTimer(plugin, interval, interval).getTaskId();
    }

    public void stop() {
        if (taskId != -1) {
            plugin.getServer().getScheduler().cancelTask(taskId);
            taskId = -1;
        }
        // Every online player is returned to the main scoreboard before the caches are cleared.
        // Otherwise they would keep a board this service no longer tracks.
        for (Player player : Bukkit.getOnlinePlayers()) {
            resetBoard(player);
        }
        playerBoards.clear();
        previousLines.clear();
    }

    public void setupPlayer(Player player) { update(player); }

    public void refresh(Player player) { update(player); }

    /**
     * Besides resetting the board and clearing both caches, this also drops the player's
     * temperature state.
     */
    public void removePlayer(Player player) {
        resetBoard(player);
        playerBoards.remove(player.getUniqueId());
        previousLines.remove(player.getUniqueId());
        temperature.remove(player);
    }

    private void resetBoard(Player player) {
        player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
    }

    private void update(Player player) {
        // When the sidebar is disabled or the player has no character, the player is reset only if
        // a board had been created. The cached lines are dropped, so the next enabled update
        // builds a new board and assigns it again.
        if (!config.scoreboard().getBoolean("enabled", true)
                || plugin.getCharacterManager() != null && !plugin.getCharacterManager().hasCharacter(player)) {
            UUID id = player.getUniqueId();
            if (playerBoards.remove(id) != null) resetBoard(player);
            previousLines.remove(id);
            return;
        }

        UUID id = player.getUniqueId();
        PlayerProfile profile = profiles.get(player);

        // Weight counts as zero when the weight system or the world is disabled. It is written to
        // the profile on every update, so this method also keeps the profile's carry weight
        // current.
        double carryWeight = config.main().getBoolean("systems.weight", true)
                && config.isWorldEnabled(player.getWorld())
                ? ItemWeightService.calculateInventoryWeight(player.getInventory()) : 0.0;
        profile.setCarryWeight(carryWeight);
        double maxCarryWeight = profile.getMaxCarryWeight();

        List<String> newLines = buildLines(player, profile, carryWeight, maxCarryWeight);
        // prev is null on the first update and after any reset, and it never equals a built list,
        // so those passes always create and show the board.
        List<String> prev = previousLines.get(id);

        // If nothing changed, skip the expensive scoreboard API calls entirely.
        if (newLines.equals(prev)) return;

        // Reuse existing per-player board or create once.
        Scoreboard board = playerBoards.computeIfAbsent(id,
                k -> Bukkit.getScoreboardManager().getNewScoreboard());

        // The objective is registered once per board, with its title parsed from & colour codes.
        // Later title changes in config do not reach a board that already exists.
        Objective objective = board.getObjective(OBJECTIVE_NAME);
        if (objective == null) {
            String rawTitle = config.scoreboard().getString("title", "&m         &l&cLOTN&r&m         ");
            objective = board.registerNewObjective(OBJECTIVE_NAME, Criteria.DUMMY,
                    LegacyComponentSerializer.legacyAmpersand().deserialize(rawTitle));
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
            objective.numberFormat(NumberFormat.blank());
        }

        // Copying into sets makes the stale-line check a lookup rather than a list scan.
        // Duplicates are already distinct because buildLines suffixes them.
        Set<String> prevSet = (prev != null) ? new LinkedHashSet<>(prev) : Collections.emptySet();
        Set<String> newSet  = new LinkedHashSet<>(newLines);

        // Remove entries that were in the previous list but are no longer present.
        for (String stale : prevSet) {
            if (!newSet.contains(stale)) {
                // resetScores clears this text from every objective on the board, which removes
                // the line from the sidebar.
                board.resetScores(stale);
            }
        }

        // Update or add entries — only calls setScore when the score value actually changes.
        int score = newLines.size();
        // Scores count down from the line count so the first template line sits at the top. For
        // example, three lines get 3, 2 and 1.
        for (String line : newLines) {
            Score scoreEntry = objective.getScore(line);
            int newScore = score--;
            // A line is rewritten only if it is new or its position moved. The blank number format
            // is reapplied with the score so no numbers show beside the text.
            if (scoreEntry.getScore() != newScore || !scoreEntry.isScoreSet()) {
                scoreEntry.setScore(newScore);
                scoreEntry.numberFormat(NumberFormat.blank());
            }
        }

        // Only switch the live scoreboard on the very first pass; afterwards the scoreboard
        // object is already set and its contents were updated in place above.
        if (prev == null) {
            // The board is assigned to the player only when there was no previous list, because
            // later passes edit the same board in place.
            player.setScoreboard(board);
        }

        // A copy is cached so the next update compares against exactly what was drawn.
        previousLines.put(id, new ArrayList<>(newLines));
    }

    private List<String> buildLines(Player player, PlayerProfile profile, double carryWeight, double maxCarryWeight) {
        // A missing or empty "lines" list falls back to the built-in template.
        List<String> template = config.scoreboard().getStringList("lines");
        if (template.isEmpty()) {
            template = defaultTemplate();
        }

        String weightStr      = WEIGHT_FORMAT.format(carryWeight) + "/" + WEIGHT_FORMAT.format(maxCarryWeight) + " kg";
        String carryStr       = WEIGHT_FORMAT.format(carryWeight) + " kg";
        String maxWStr        = WEIGHT_FORMAT.format(maxCarryWeight) + " kg";
        String month          = calendar.getMonthName(player.getWorld());
        String day            = String.valueOf(calendar.getDay(player.getWorld()));
        String time           = calendar.getTimeString(player.getWorld());
        String year           = String.valueOf(calendar.getYear(player.getWorld()));
        String date           = calendar.getDateString(player.getWorld());
        String level          = String.valueOf(profile.getLevel());
        String levelProgress  = plugin.getLevelingService().getProgressText(profile);
        String health         = String.valueOf(Math.round(plugin.getVitalityService().getDisplayedHealth(player)));
        String maxHealth      = String.valueOf(Math.round(profile.getMaxHealth()));
        String stamina        = String.valueOf(Math.round(profile.getStamina()));
        String maxStamina     = String.valueOf(Math.round(plugin.getVitalityService().getEffectiveMaxStamina(profile)));
        String magicka        = String.valueOf(Math.round(profile.getMagicka()));
        String maxMagicka     = String.valueOf(Math.round(plugin.getVitalityService().getEffectiveMaxMagicka(profile)));
        String location       = player.getLocation().getBlockX() + "," + player.getLocation().getBlockY() + "," + player.getLocation().getBlockZ();
        // The biome's key path is prettified, so "dark_forest" becomes "Dark Forest".
        String biome          = prettify(player.getLocation().getBlock().getBiome().getKey().getKey());
        // A blank character name falls back to the player's account name.
        String characterName  = profile.getCharacterName().isBlank() ? player.getName() : profile.getCharacterName();
        String balance        = BALANCE_FORMAT.format(plugin.getEconomyService().getBalance(player));
        int tempC             = temperature.getTemperature(player);
        // Rounds the Fahrenheit conversion, so 20°C gives 68°F and -5°C gives 23°F.
        int tempF             = (int) Math.round((tempC * 9.0 / 5.0) + 32.0);
        String tempCStr       = tempC + "°C";
        String tempFStr       = tempF + "°F";

        List<String> result = new ArrayList<>();
        Map<String, Integer> seen = new HashMap<>();

        for (String line : template) {
            // Colour codes are translated before placeholders are filled, so an ampersand inside a
            // value such as a character name stays literal. {temperature} and {temp_c} produce the
            // same text.
            String processed = ChatColor.translateAlternateColorCodes('&', line)
                    .replace("{weight}",         weightStr)
                    .replace("{carry_weight}",    carryStr)
                    .replace("{max_weight}",      maxWStr)
                    .replace("{month}",           month)
                    .replace("{day}",             day)
                    .replace("{time}",            time)
                    .replace("{year}",            year)
                    .replace("{date}",            date)
                    .replace("{temperature}",     tempCStr)
                    .replace("{temp_c}",          tempCStr)
                    .replace("{temp_f}",          tempFStr);
            processed = processed
                    .replace("{level}",           level)
                    .replace("{level_progress}",  levelProgress)
                    .replace("{health}",          health)
                    .replace("{max_health}",      maxHealth)
                    .replace("{stamina}",         stamina)
                    .replace("{max_stamina}",     maxStamina)
                    .replace("{magicka}",         magicka)
                    .replace("{max_magicka}",     maxMagicka)
                    .replace("{location}",        location)
                    .replace("{biome}",           biome);
            processed = processed
                    .replace("{character_name}",  characterName)
                    .replace("{balance}",         balance);

            // Scoreboard entries are keyed by text, so each repeat gets one RESET code appended
            // per earlier occurrence. For example, the third identical blank line becomes two
            // RESET codes.
            int count = seen.getOrDefault(processed, 0);
            seen.put(processed, count + 1);
            if (count > 0) {
                StringBuilder sb = new StringBuilder(processed);
                for (int i = 0; i < count; i++) sb.append(ChatColor.RESET);
                processed = sb.toString();
            }

            // Each line is capped at 64 characters. A repeat's RESET suffix is kept and its text
            // cut instead, so long identical lines stay distinct.
            int suffix = count * ChatColor.RESET.toString().length();
            // RESET renders as two characters, so a line seen once before has a 2-character
            // suffix. For a 72-character result, this keeps the first 62 characters plus that
            // suffix, 64 in total.
            if (processed.length() > 64) processed = processed.substring(0, 64 - suffix) + processed.substring(processed.length() - suffix);
            result.add(processed);
        }

        return result;
    }

    private String prettify(String value) {
        StringBuilder result = new StringBuilder();
        // Hyphens and underscores split words. For example, "dark_forest" becomes "Dark Forest".
        for (String word : value.replace('-', ' ').replace('_', ' ').split(" ")) {
            if (!result.isEmpty()) result.append(' ');
            if (!word.isEmpty()) result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }

    private List<String> defaultTemplate() {
        // The two empty separator lines rely on the duplicate suffix in buildLines to appear as
        // separate sidebar entries.
        return List.of(
                ChatColor.GRAY + "" + ChatColor.BOLD + "[ Character ]",
                ChatColor.WHITE + "{character_name}",
                ChatColor.DARK_GRAY + "Lv. " + ChatColor.GOLD + "{level}",
                "",
                ChatColor.GRAY + "" + ChatColor.BOLD + "[ World ]",
                ChatColor.AQUA + "{month} {day}",
                ChatColor.GREEN + "{temperature}",
                "",
                ChatColor.GRAY + "" + ChatColor.BOLD + "[ Inventory ]",
                ChatColor.YELLOW + "{balance} Gold",
                ChatColor.WHITE + "{weight}",
                ChatColor.STRIKETHROUGH + "                        "
        );
    }
}
