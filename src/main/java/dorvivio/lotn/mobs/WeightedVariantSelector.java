/*
 * Picks one variant at random, in proportion to each variant's weight for a bracket. The random
 * overload draws a roll below the total weight and defers to the roll overload, which walks the
 * cumulative weights.
 */
package dorvivio.lotn.mobs;

import java.util.List;
import java.util.Optional;
import java.util.random.RandomGenerator;

public final class WeightedVariantSelector {
    /**
     * No instances are made; all methods are static.
     */
    private WeightedVariantSelector() {
    }

    public static Optional<EnemyVariantDefinition> select(List<EnemyVariantDefinition> variants,
                                                          int bracket,
                                                          RandomGenerator random) {
        // No variant can be chosen when all weights are zero, so empty is returned.
        long total = totalWeight(variants, bracket);
        if (total <= 0L) {
            return Optional.empty();
        }
        return select(variants, bracket, random.nextLong(total));
    }

    public static Optional<EnemyVariantDefinition> select(List<EnemyVariantDefinition> variants,
                                                          int bracket,
                                                          long roll) {
        long total = totalWeight(variants, bracket);
        if (total <= 0L) {
            return Optional.empty();
        }
        // floorMod wraps any roll into 0..total-1, so negative rolls work too. With weights 3, 0,
        // 2, a roll of -1 becomes 4, passes cumulative 3 twice and stops at 5 on the third
        // variant. Zero-weight variants are never picked.
        long cursor = Math.floorMod(roll, total);
        long cumulative = 0L;
        for (EnemyVariantDefinition variant : variants) {
            cumulative += variant.weightAt(bracket);
            if (cursor < cumulative) {
                return Optional.of(variant);
            }
        }
        return Optional.empty();
    }

    /**
     * Weights are summed as a long, so many large int weights do not overflow.
     */
    public static long totalWeight(List<EnemyVariantDefinition> variants, int bracket) {
        long total = 0L;
        for (EnemyVariantDefinition variant : variants) {
            total += variant.weightAt(bracket);
        }
        return total;
    }
}
