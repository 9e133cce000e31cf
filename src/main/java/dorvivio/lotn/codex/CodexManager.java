/*
 * Records a player's codex discoveries as lowercase "category:id" strings in the profile's entry
 * set and reads them back by category. discover saves the profile only when the set actually
 * gained an entry. entries and categoryCounts split the stored strings at the colon.
 */
package dorvivio.lotn.codex;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;

import org.bukkit.entity.Player;

public final class CodexManager {
    private final ProfileManager profiles;

    public CodexManager(ProfileManager profiles) {
        this.profiles = profiles;
    }

    public boolean discover(Player player, String category, String id) {
        PlayerProfile profile = profiles.get(player);
        if (category == null || category.isBlank() || id == null || id.isBlank()) {
            return false;
        }
        // Lowercasing makes "Mobs"/"Zombie" and "mobs"/"zombie" the same entry, and add returns
        // false for a duplicate, so nothing is saved in that case.
        boolean added = profile.getCodexEntries().add(category.toLowerCase(Locale.ROOT) + ":"
                + id.toLowerCase(Locale.ROOT));
        if (added) {
            profiles.save(profile);
        }
        return added;
    }

    public Set<String> entries(PlayerProfile profile, String category) {
        if (category == null) {
            return Set.of();
        }
        // The colon in the prefix keeps "mob" from matching entries stored under "mobs".
        String prefix = category.toLowerCase(Locale.ROOT) + ":";
        return profile.getCodexEntries().stream()
                .filter(entry -> entry.startsWith(prefix))
                .map(entry -> entry.substring(prefix.length()))
                .collect(Collectors.toUnmodifiableSet());
    }

    public Map<String, Long> categoryCounts(PlayerProfile profile) {
        return profile.getCodexEntries().stream()
                .collect(Collectors.groupingBy(entry -> {
                    // The entry is split at its first colon, so "mobs:zombie" counts under "mobs".
                    // An entry with no colon is counted under "other".
                    int separator = entry.indexOf(':');
                    return separator < 0 ? "other" : entry.substring(0, separator);
                }, Collectors.counting()));
    }
}
