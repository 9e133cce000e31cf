/*
 * Holds one perk's configuration as an immutable record whose ranks are stored in order, so rank n
 * sits at list index n - 1 and the list size is the maximum rank; the nested Rank exposes its
 * effect map through typed getters that return the caller's fallback when a key is absent or holds
 * the wrong type.
 */
package dorvivio.lotn.perks;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/** A configured perk tree node. Rank numbers are one-based and contiguous. */
public record PerkDefinition(
        String id,
        String skillId,
        String displayName,
        Material icon,
        int guiSlot,
        String prerequisiteId,
        int prerequisiteRank,
        List<String> description,
        List<String> legacyIds,
        List<Rank> ranks) {

    public int maxRank() {
        return ranks.size();
    }

    public Rank rank(int oneBasedRank) {
        // Out-of-range input yields null instead of throwing, so rank 0 (perk not owned) or rank 3
        // on a two-rank perk both give null.
        return oneBasedRank >= 1 && oneBasedRank <= ranks.size() ? ranks.get(oneBasedRank - 1) : null;
    }

    public record Rank(int rank, int requiredSkillLevel, int cost, Map<String, Object> effects) {
        public double doubleEffect(String key, double fallback) {
            Object value = effects.get(key);
            // Any Number is accepted, so an integer config value 5 reads as 5.0, while the string
            // "5" yields the fallback.
            return value instanceof Number number ? number.doubleValue() : fallback;
        }

        public int intEffect(String key, int fallback) {
            Object value = effects.get(key);
            return value instanceof Number number ? number.intValue() : fallback;
        }

        public boolean booleanEffect(String key, boolean fallback) {
            Object value = effects.get(key);
            return value instanceof Boolean bool ? bool : fallback;
        }

        public String stringEffect(String key, String fallback) {
            Object value = effects.get(key);
            // Any non-null value is converted with String.valueOf, so a numeric 2 reads back as
            // "2".
            return value == null ? fallback : String.valueOf(value);
        }
    }
}
