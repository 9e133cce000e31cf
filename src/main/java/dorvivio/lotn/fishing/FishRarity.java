/*
 * Immutable description of a fish rarity tier: a string id, a weight, a chat color and multipliers
 * for price, experience, fish weight and fish length. getDisplayName turns the id into title-cased
 * words for showing to players.
 */
package dorvivio.lotn.fishing;

import org.bukkit.ChatColor;

public final class FishRarity {

    /**
     * JUNK and TREASURE both have weight 0.0 and all multipliers 1.0 except experience, which is
     * 0.5 for JUNK and 5.0 for TREASURE; they also differ in color.
     */
    public static final FishRarity JUNK = new FishRarity("junk", 0.0, ChatColor.DARK_GRAY, 1.0, 0.5, 1.0, 1.0);
    public static final FishRarity TREASURE = new FishRarity("treasure", 0.0, ChatColor.GOLD, 1.0, 5.0, 1.0, 1.0);

    private final String id;
    /**
     * Separate from weightMultiplier; this value belongs to the tier itself, while
     * weightMultiplier scales a fish's weight.
     */
    private final double weight;
    private final ChatColor color;
    private final double priceMultiplier;
    private final double experienceMultiplier;
    private final double weightMultiplier;
    private final double lengthMultiplier;

    public FishRarity(String id,
                      double weight,
                      ChatColor color,
                      double priceMultiplier,
                      double experienceMultiplier,
                      double weightMultiplier,
                      double lengthMultiplier) {
        this.id = id;
        this.weight = weight;
        this.color = color;
        this.priceMultiplier = priceMultiplier;
        this.experienceMultiplier = experienceMultiplier;
        this.weightMultiplier = weightMultiplier;
        this.lengthMultiplier = lengthMultiplier;
    }

    public String getId() {
        return id;
    }

    public double getWeight() {
        return weight;
    }

    public ChatColor getColor() {
        return color;
    }

    public double getPriceMultiplier() {
        return priceMultiplier;
    }

    public double getExperienceMultiplier() {
        return experienceMultiplier;
    }

    public double getWeightMultiplier() {
        return weightMultiplier;
    }

    public double getLengthMultiplier() {
        return lengthMultiplier;
    }

    public String getDisplayName() {
        // Underscores become spaces and the id is split on single spaces, so "deep_sea" gives the
        // parts "deep" and "sea".
        String[] parts = id.replace("_", " ").split(" ");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            // Consecutive or leading separators yield empty parts, e.g. "a__b" splits into "a", ""
            // and "b"; skipping them avoids charAt(0) failing on an empty string.
            if (part.isEmpty()) {
                continue;
            }
            // Only the first character is upper-cased and the rest is kept as is, so "mYTHIC"
            // becomes "MYTHIC".
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1)).append(" ");
        }
        // trim drops the space appended after the last word, giving "Deep Sea"; an id of ""
        // produces "".
        return builder.toString().trim();
    }
}
