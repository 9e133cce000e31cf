package dorvivio.lotn.quests;

import java.util.Arrays;
import java.util.Optional;

/**
 * The objective types progress is recorded for. DELIVERY is retired (the quests.yml migration
 * deletes it), so it is deliberately not a constant and no longer parses.
 */
public enum QuestObjectiveType {
    KILL,
    DISCOVER,
    HARVEST,
    MINE,
    BREAK,
    PLANT,
    CRAFT,
    SMELT,
    FISH;

    /**
     * Matching ignores case and surrounding blanks. Null, blank and unknown input give an empty
     * Optional; the caller logs and drops such objectives.
     */
    public static Optional<QuestObjectiveType> fromString(String raw) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        String name = raw.trim();
        return Arrays.stream(values()).filter(type -> type.name().equalsIgnoreCase(name)).findFirst();
    }
}
