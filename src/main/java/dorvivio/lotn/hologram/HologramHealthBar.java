package dorvivio.lotn.hologram;

/**
 * Renders proportional health-bar hologram text without allowing malformed
 * configuration or an above-maximum health value to escape the visual range.
 */
public final class HologramHealthBar {
    private HologramHealthBar() {}

    /** Returns a finite 0.0-1.0 health fill ratio. */
    public static double ratio(double health, double maximumHealth) {
        // NaN, infinities or a non-positive maximum give an empty bar instead of dividing by zero.
        if (!Double.isFinite(health) || !Double.isFinite(maximumHealth) || maximumHealth <= 0.0) return 0.0;
        // Overheal is capped, so 30 of 20 gives 1.0.
        return Math.max(0.0, Math.min(1.0, health / maximumHealth));
    }

    /** Renders a fixed-width health bar between two caps. Null strings are treated as empty. */
    public static String render(
            double health,
            double maximumHealth,
            int segments,
            String left,
            String filled,
            String missing,
            String right
    ) {
        // Clamping to 1..80 keeps both repeat counts non-negative and bounds the text length.
        int safeSegments = Math.max(1, Math.min(80, segments));
        // Rounds to nearest: 7 of 20 over 10 segments is 3.5, giving 4 filled and 6 missing.
        int filledSegments = (int) Math.round(ratio(health, maximumHealth) * safeSegments);
        return safe(left)
                + safe(filled).repeat(filledSegments)
                + safe(missing).repeat(safeSegments - filledSegments)
                + safe(right);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
