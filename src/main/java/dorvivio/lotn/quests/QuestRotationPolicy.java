/*
 * Picks the next quest id by walking the configured order cyclically from just after the completed
 * quest. It skips ids that are not eligible and the completed id itself, and falls back to the
 * first eligible id.
 */
package dorvivio.lotn.quests;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class QuestRotationPolicy {
    private QuestRotationPolicy() {
    }

    public static String chooseNextId(List<String> configuredOrder, List<String> eligibleIds,
                                      String justCompletedId) {
        if (eligibleIds == null || eligibleIds.isEmpty()) return "";
        Set<String> eligible = new HashSet<>(eligibleIds);
        if (configuredOrder == null || configuredOrder.isEmpty()) return eligibleIds.getFirst();

        int completedIndex = configuredOrder.indexOf(justCompletedId);
        // An unknown completed id starts the walk at index 0. For example, order [a, b, c] with b
        // completed and eligible {a, b} starts at c, skips it, and returns a.
        int start = completedIndex < 0 ? 0 : completedIndex + 1;
        for (int offset = 0; offset < configuredOrder.size(); offset++) {
            String candidate = configuredOrder.get((start + offset) % configuredOrder.size());
            if (eligible.contains(candidate) && !candidate.equals(justCompletedId)) return candidate;
        }
        // Defensive for unknown eligible IDs or a list containing only the finished quest.
        return eligibleIds.getFirst();
    }
}
