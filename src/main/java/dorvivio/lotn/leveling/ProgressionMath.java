/*
 * Pure formulas for the level curve and skill contributions. Negative inputs are clamped to 0 and
 * levels below 1 are treated as 1.
 */
package dorvivio.lotn.leveling;

public final class ProgressionMath {
    private ProgressionMath() {
    }

    public static double requiredExperience(double baseXp, double exponent, int level) {
        double safeBase = Math.max(0.0, baseXp);
        double safeExponent = Math.max(0.0, exponent);
        double result = safeBase * Math.pow(Math.max(1, level), safeExponent);
        // The 1.0 floor keeps callers from dividing by zero or levelling for free. Overflow
        // becomes MAX_VALUE/4, so adding to it stays finite.
        return Double.isFinite(result) ? Math.max(1.0, result) : Double.MAX_VALUE / 4.0;
    }

    public static double skillLevelContribution(double baseXp, double weight, int skillLevel, double exponent, double diversityMultiplier) {
        double result = Math.max(0.0, baseXp)
                * Math.max(0.0, weight)
                * Math.pow(Math.max(1, skillLevel), Math.max(0.0, exponent))
                * Math.max(0.0, diversityMultiplier);
        return Double.isFinite(result) ? result : Double.MAX_VALUE / 4.0;
    }
}
