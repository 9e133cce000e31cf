/*
 * Changes a player's per-faction reputation within configured bounds and stores it on the player's
 * profile. It also derives faction display names, rank titles and a sell-price multiplier from
 * that value. Settings are read from the factions configuration on each call instead of being
 * cached here. A change that moves the value saves the profile, records a faction codex entry,
 * fires a ReputationChangeEvent and may message the player.
 */
package dorvivio.lotn.reputation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.events.ReputationChangeEvent;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class ReputationManager {
    private final LotN plugin;
    private final ProfileManager profiles;
    private final ConfigManager config;

    public ReputationManager(LotN plugin, ProfileManager profiles, ConfigManager config) {
        this.plugin = plugin; this.profiles = profiles; this.config = config;
    }

    public int change(Player player, String factionId, int amount, String reason) {
        // If the reputation system, the faction settings or the player's world is disabled,
        // nothing is changed and the current value is returned, looked up with the id as given.
        if (!config.main().getBoolean("systems.reputation", true)
                || !config.factions().getBoolean("settings.enabled", true)
                || !config.isWorldEnabled(player.getWorld())) {
            return profiles.get(player).getReputation(factionId);
        }
        PlayerProfile profile = profiles.get(player);
        String id = factionId.toLowerCase(Locale.ROOT);
        int oldValue = profile.getReputation(id);
        int minimum = config.factions().getInt("settings.minimum", -1000);
        int maximum = config.factions().getInt("settings.maximum", 1000);
        // Adding in long avoids int overflow before clamping. For example, old 950 plus 100 with
        // the default maximum of 1000 gives 1000. A clamp that leaves the value unchanged returns
        // early with no save, event or message.
        int next = (int) Math.max(minimum, Math.min(maximum, (long) oldValue + amount));
        if (next == oldValue) return next;

        profile.setReputation(id, next);
        profile.getCodexEntries().add("faction:" + id);
        profiles.save(profile);
        plugin.getServer().getPluginManager().callEvent(
                new ReputationChangeEvent(player, id, oldValue, next));

        if (config.factions().getBoolean("settings.show-change-messages", true)) {
            // The message shows the requested amount, not the applied difference. For example, at
            // 980 a change of +50 reports "+50" even though the value only rose by 20.
            ChatColor color = amount >= 0 ? ChatColor.GREEN : ChatColor.RED;
            player.sendMessage(color + "LotN: " + getFactionName(id)
                    + " reputation " + (amount >= 0 ? "+" : "") + amount
                    + ChatColor.GRAY + " (" + reason + ").");
        }
        return next;
    }

    public String getFactionName(String id) {
        // Without a configured display name, the id is prettified, so "river_guild" becomes "River
        // Guild".
        return config.factions().getString("factions." + id + ".display-name", prettify(id));
    }

    public List<String> getFactionIds() {
        ConfigurationSection section = config.factions().getConfigurationSection("factions");
        return section == null ? List.of() : new ArrayList<>(section.getKeys(false));
    }

    public String getRank(int reputation) {
        ConfigurationSection section = config.factions().getConfigurationSection("ranks");
        if (section == null) return "Neutral";
        // Chooses the rank with the highest minimum that the reputation reaches, and a missing
        // minimum counts as 0. For example, minimums -500, 0 and 500 with reputation 250 pick the
        // 0 rank. A value below every minimum gives "Hated", and a missing ranks section gives
        // "Neutral".
        return section.getKeys(false).stream()
                .map(id -> new Rank(id, section.getInt(id + ".minimum", 0),
                        section.getString(id + ".display-name", prettify(id))))
                .filter(rank -> reputation >= rank.minimum())
                .max(Comparator.comparingInt(Rank::minimum))
                .map(Rank::displayName).orElse("Hated");
    }

    public double getSellPriceMultiplier(PlayerProfile profile, String factionId) {
        // Negative reputation counts as zero, so the multiplier is never below 1.0 while the
        // settings are non-negative. For example, 500 points at the default 0.0002 per point gives
        // 0.1, which is under the 0.15 cap, so the result is 1.1.
        int reputation = Math.max(0, profile.getReputation(factionId));
        double perPoint = config.factions().getDouble("factions." + factionId + ".sell-bonus-per-point", 0.0002);
        double maximum = config.factions().getDouble("factions." + factionId + ".maximum-sell-bonus", 0.15);
        return 1.0 + Math.min(maximum, reputation * perPoint);
    }

    private String prettify(String id) {
        // Consecutive underscores produce empty words, which are skipped but still add a space, so
        // "a__b" becomes "A  B".
        String[] words = id.replace('_', ' ').split(" ");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (!result.isEmpty()) result.append(' ');
            if (!word.isEmpty()) result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }

    private record Rank(String id, int minimum, String displayName) {}
}
