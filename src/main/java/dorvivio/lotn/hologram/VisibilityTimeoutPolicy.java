package dorvivio.lotn.hologram;

/** Decides whether a timestamped interaction is still within its retention window. */
final class VisibilityTimeoutPolicy {
    private VisibilityTimeoutPolicy() {
    }

    /**
     * Inclusive and never retained for negative durations or future timestamps. For example, now
     * 5000, last 3000, duration 2000 is retained.
     */
    static boolean retained(long now, long lastInteraction, long durationMs) {
        return durationMs >= 0L && now >= lastInteraction && now - lastInteraction <= durationMs;
    }
}
