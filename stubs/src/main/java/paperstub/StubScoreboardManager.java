// Stand-in for the Paper server: scoreboards with objectives and scores, enough for a sidebar.
package paperstub;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Each board keeps objectives by name in registration order, and an objective makes an entry's
 * score on first lookup; the main board is one shared instance.
 */
public final class StubScoreboardManager implements ScoreboardManager {
    private final Scoreboard main = new Board();

    @Override
    public Scoreboard getMainScoreboard() {
        return main;
    }

    @Override
    public Scoreboard getNewScoreboard() {
        return new Board();
    }

    public static final class Board implements Scoreboard {
        private final Map<String, Obj> objectives = new LinkedHashMap<>();

        @Override
        public Objective getObjective(String name) {
            return objectives.get(name);
        }

        @Override
        public Objective getObjective(DisplaySlot slot) {
            return objectives.values().stream().filter(o -> o.slot == slot).findFirst().orElse(null);
        }

        @Override
        public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
            if (objectives.containsKey(name)) {
                throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
            }
            Obj objective = new Obj(this, name, displayName);
            objectives.put(name, objective);
            return objective;
        }

        @Override
        public void resetScores(String entry) {
            objectives.values().forEach(o -> o.scores.remove(entry));
        }
    }

    public static final class Obj implements Objective {
        private final Board board;
        private final String name;
        private Component displayName;
        DisplaySlot slot;
        /** Each entry's score, set or not. */
        public final Map<String, Entry> scores = new LinkedHashMap<>();

        Obj(Board board, String name, Component displayName) {
            this.board = board;
            this.name = name;
            this.displayName = displayName;
        }

        public Component displayName() {
            return displayName;
        }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            // Other objectives keep this slot too, so getObjective(slot) gives the first
            // registered, unlike Paper, where setting a slot displaces its previous objective.
            this.slot = slot;
        }

        @Override
        public void numberFormat(NumberFormat format) {
            // Numbers are not shown by the stand-in's sidebar.
        }

        @Override
        public Score getScore(String entry) {
            return scores.computeIfAbsent(entry, Entry::new);
        }
    }

    public static final class Entry implements Score {
        private final String entry;
        private Integer score;

        Entry(String entry) {
            this.entry = entry;
        }

        public String getEntry() {
            return entry;
        }

        @Override
        public int getScore() {
            return score == null ? 0 : score;
        }

        @Override
        public void setScore(int score) {
            this.score = score;
        }

        @Override
        public boolean isScoreSet() {
            return score != null;
        }

        @Override
        public void numberFormat(NumberFormat format) {
            // Numbers are not shown by the stand-in's sidebar.
        }
    }
}
