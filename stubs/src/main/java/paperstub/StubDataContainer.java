// Stand-in for the Paper server: a persistent data container kept in memory.
package paperstub;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class StubDataContainer implements PersistentDataContainer {
    /** Values in their primitive form, as the real container stores them. */
    final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The custom type's toPrimitive is given a null adapter context here, and fromPrimitive in
        // get is too; the real server passes a context, so a type that builds nested containers
        // through it fails with this stub.
        values.put(key, type.toPrimitive(value, null));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The value at " + key + " is not of type " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(value), null);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = has(key, type) ? get(key, type) : null;
        return value == null ? defaultValue : value;
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    StubDataContainer copy() {
        StubDataContainer copy = new StubDataContainer();
        values.forEach((key, value) -> copy.values.put(key, value instanceof byte[] bytes ? bytes.clone() : value));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StubDataContainer other && other.values.keySet().equals(values.keySet())
                && values.entrySet().stream().allMatch(e -> java.util.Objects.deepEquals(e.getValue(), other.values.get(e.getKey())));
    }

    @Override
    public int hashCode() {
        return values.keySet().hashCode();
    }
}
