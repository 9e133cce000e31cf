/*
 * Keeps one value per owner UUID in insertion order.
 */
package dorvivio.lotn.hologram;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Registry that keeps at most one hologram per owner entity. */
public final class HologramRegistry<T> {
    private final Map<UUID, T> entries = new LinkedHashMap<>();

    /**
     * Runs the supplier only when no entry exists. A null result is returned but not stored, so a
     * later call tries creation again.
     */
    public T getOrCreate(UUID owner, Supplier<T> creator) {
        T existing = entries.get(owner);
        if (existing != null) return existing;

        T created = creator.get();
        if (created != null) entries.put(owner, created);
        return created;
    }

    public T get(UUID owner) {
        return entries.get(owner);
    }

    /**
     * Applies the updater only to an existing entry and returns whether one was found.
     */
    public boolean update(UUID owner, Consumer<T> updater) {
        T value = entries.get(owner);
        if (value == null) return false;
        updater.accept(value);
        return true;
    }

    public T remove(UUID owner) {
        return entries.remove(owner);
    }

    public boolean contains(UUID owner) {
        return entries.containsKey(owner);
    }

    public int size() {
        return entries.size();
    }

    /**
     * Returns an immutable copy that does not keep insertion order. Later registry changes do not
     * affect it.
     */
    public Map<UUID, T> snapshot() {
        return Map.copyOf(entries);
    }

    public void clear() {
        entries.clear();
    }
}
