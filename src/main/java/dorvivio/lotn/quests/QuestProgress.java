/*
 * Holds one player's progress in one quest: a start time, a non-negative stage, a counter per
 * objective id and a free-form string state, with both maps kept in insertion order.
 */
package dorvivio.lotn.quests;

import java.util.LinkedHashMap;
import java.util.Map;

public final class QuestProgress {
    private final String questId;
    private final long startedAt;
    private final Map<String, Integer> objectives = new LinkedHashMap<>();
    private final Map<String, String> state = new LinkedHashMap<>();
    private int stage;

    public QuestProgress(String questId) {
        this(questId, System.currentTimeMillis());
    }

    public QuestProgress(String questId, long startedAt) {
        this.questId = questId;
        this.startedAt = startedAt;
    }

    public String getQuestId() { return questId; }
    public long getStartedAt() { return startedAt; }
    /**
     * Returns the live map, so edits by the caller change this progress directly.
     */
    public Map<String, Integer> getObjectives() { return objectives; }
    public Map<String, String> getState() { return state; }
    public int getStage() { return stage; }
    public void setStage(int stage) { this.stage = Math.max(0, stage); }
    public String getState(String key) { return state.getOrDefault(key, ""); }
    public void setState(String key, String value) {
        // Null or blank keys are ignored, and a null value deletes the key, so getState(key) then
        // returns the empty string.
        if (key == null || key.isBlank()) return;
        if (value == null) state.remove(key);
        else state.put(key, value);
    }
    public int getProgress(String objectiveId) { return objectives.getOrDefault(objectiveId, 0); }
    public int addProgress(String objectiveId, int amount, int required) {
        // The sum is taken as a long so it cannot overflow before clamping. For example, current 7
        // plus 5 with required 10 stores 10, and current 7 minus 20 stores 0.
        long wide = getProgress(objectiveId) + (long) amount;
        int capped = (int) Math.max(0, Math.min(Math.max(0, required), wide));
        objectives.put(objectiveId, capped);
        return capped;
    }
}
