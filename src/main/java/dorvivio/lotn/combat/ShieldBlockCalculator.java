package dorvivio.lotn.combat;

/**
 * Pure damage-through formula for shield blocks.
 */
public final class ShieldBlockCalculator {

    private ShieldBlockCalculator() {
    }

    /**
     * Calculates the fraction of a blocked hit that still reaches the player.
     *
     * @param mobLevel mob level; values below 1 count as 1.
     * @param baseDamageThrough damage-through fraction at level 1.
     * @param damageThroughPerLevel additional damage-through for each level above 1.
     * @param minimumDamageThrough lowest allowed damage-through fraction.
     * @param maximumDamageThrough highest allowed damage-through fraction.
     * @param additionalBlockReduction extra block portion subtracted after scaling.
     * @return a clamped damage multiplier in the range [minimum, maximum].
     */
    public static double damageThroughFraction(int mobLevel, double baseDamageThrough, double damageThroughPerLevel,
            double minimumDamageThrough, double maximumDamageThrough, double additionalBlockReduction) {
        // An inverted config cannot invert the range: the maximum is raised to at least the
        // minimum.
        double safeMinimum = clamp(minimumDamageThrough, 0D, 1D);
        double safeMaximum = clamp(maximumDamageThrough, safeMinimum, 1D);
        // Levels of 1 and below add nothing, and a negative per-level value counts as 0. Base 0.2
        // with 0.05 per level at level 5 gives 0.4.
        double scaled = baseDamageThrough + (Math.max(1, mobLevel) - 1)
                * Math.max(0D, damageThroughPerLevel);
        scaled = clamp(scaled, safeMinimum, safeMaximum);
        // Extra reduction is taken after the first clamp, and negative reductions are ignored. For
        // example 0.4 - 0.1 = 0.3, clamped again.
        return clamp(scaled - Math.max(0D, additionalBlockReduction), safeMinimum, safeMaximum);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
