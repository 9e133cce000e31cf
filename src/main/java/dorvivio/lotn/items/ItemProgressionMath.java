/*
 * Pure arithmetic behind item levels and upgrade gating, clamping bad inputs so callers can pass
 * raw config and stored values.
 */
package dorvivio.lotn.items;

import java.util.List;

public final class ItemProgressionMath {
    private ItemProgressionMath() {}

    public static int levelForExperience(double experience, double experiencePerLevel, int maximumLevel) {
        double safePerLevel = Math.max(0.000001D, experiencePerLevel);
        // One level per full step above level 1, e.g. 25 experience at 10 per level gives 1 +
        // floor(2.5) = 3; a zero or negative per-level value is lifted to a tiny positive one to
        // avoid dividing by zero.
        int level = 1 + (int) Math.floor(Math.max(0D, experience) / safePerLevel);
        return Math.max(1, Math.min(Math.max(1, maximumLevel), level));
    }

    public static int requiredLevelForUpgrade(int currentUpgradeRank, List<Integer> requiredLevels) {
        // -1 means no further upgrade exists, e.g. with thresholds [20, 40] a rank of 2 is past
        // the end.
        if (requiredLevels == null || currentUpgradeRank < 0 || currentUpgradeRank >= requiredLevels.size()) return -1;
        return Math.max(1, requiredLevels.get(currentUpgradeRank));
    }

    public static boolean canUpgrade(int itemLevel, int currentUpgradeRank, int perkRank, List<Integer> requiredLevels) {
        int requiredLevel = requiredLevelForUpgrade(currentUpgradeRank, requiredLevels);
        int nextRank = currentUpgradeRank + 1;
        // The perk must reach the rank being bought, so rank 0 needs perk rank 1.
        return requiredLevel > 0 && itemLevel >= requiredLevel && perkRank >= nextRank;
    }
}
