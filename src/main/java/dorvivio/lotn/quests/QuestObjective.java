package dorvivio.lotn.quests;

import java.util.Locale;

public record QuestObjective(String id, QuestObjectiveType type, String target, int required, String description) {
    public QuestObjective {
        // A null target becomes "ANY", and every target is stored upper-case so that it compares
        // case-insensitively with the upper-cased actual value.
        target = target == null ? "ANY" : target.toUpperCase(Locale.ROOT);
        // The required count is always at least 1, so an objective can never count as complete
        // with zero progress.
        required = Math.max(1, required);
    }

    /**
     * Checks whether an actual event value satisfies this objective's target.
     * Generic targets:
     *   ANY                  – always matches
     *   CATEGORY:ANY         e.g. "PREY_MOB:ANY" matches any PREY_MOB target (not the combined "PREY_MOB" key)
     *   PIPE_SEPARATED       e.g. "IRON_INGOT|IRON_NUGGET" matches either
     *   Named categories: WEAPON, LOGS, CROPS, FARM_PRODUCE
     */
    public boolean matches(QuestObjectiveType actualType, String actualTarget) {
        if (type != actualType) return false;
        // A null actual value becomes "", which matches an "ANY" target but none of the named
        // categories.
        String actual = actualTarget == null ? "" : actualTarget.toUpperCase(Locale.ROOT);

        // A pipe-separated actual value matches if any of its parts matches on its own.
        if (actual.contains("|")) {
            // Each split part contains no '|', so the recursive call goes only one level deep.
            for (String concreteTarget : actual.split("\\|")) {
                if (matches(actualType, concreteTarget)) return true;
            }
            return false;
        }

        if (target.equals("ANY") || target.equals(actual)) return true;

        // CATEGORY:ANY — e.g. "PREY_MOB:ANY" matches only specifics (COW, SHEEP, …).
        // The category key itself (e.g. just "PREY_MOB") does NOT match.
        if (target.endsWith(":ANY")) {
            // For "PREY_MOB:ANY" this gives "PREY_MOB:". "PREY_MOB:COW" matches, but "PREY_MOB:"
            // and plain "PREY_MOB" do not.
            String cat = target.substring(0, target.length() - 3); // keeps the trailing ':'
            return actual.startsWith(cat) && actual.length() > cat.length();
        }

        // Pipe-separated generic list: "IRON_INGOT|IRON_NUGGET"
        if (target.contains("|")) {
            for (String option : target.split("\\|")) {
                if (option.equals(actual)) return true;
            }
        }

        // Named categories
        return switch (target) {
            case "LOGS" -> actual.endsWith("_LOG") || actual.endsWith("_STEM")
                    || actual.endsWith("_WOOD") || actual.endsWith("_HYPHAE");
            case "WEAPON" -> actual.endsWith("_SWORD") || actual.endsWith("_AXE")
                    || actual.endsWith("_SPEAR") || actual.equals("BOW")
                    || actual.equals("CROSSBOW") || actual.equals("TRIDENT") || actual.equals("MACE");
            case "CROPS" -> actual.equals("WHEAT") || actual.equals("CARROTS")
                    || actual.equals("POTATOES") || actual.equals("BEETROOTS")
                    || actual.equals("NETHER_WART") || actual.equals("COCOA")
                    || actual.equals("SWEET_BERRY_BUSH");
            case "FARM_PRODUCE" -> actual.equals("WHEAT") || actual.equals("CARROT")
                    || actual.equals("POTATO") || actual.equals("BEETROOT")
                    || actual.equals("BEETROOT_SEEDS") || actual.equals("WHEAT_SEEDS");
            default -> false;
        };
    }
}
