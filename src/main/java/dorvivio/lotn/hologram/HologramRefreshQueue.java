package dorvivio.lotn.hologram;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/** De-duplicates pending hologram refreshes by owner. */
public final class HologramRefreshQueue {
    private final Set<UUID> pending = new LinkedHashSet<>();

    public boolean offer(UUID owner) {
        // Returns false when the owner is already pending; the set keeps first-offer order.
        return pending.add(owner);
    }

    public Set<UUID> drain() {
        // Copying before clearing hands back an unmodifiable snapshot in first-offer order. Offers
        // made after this go to the next drain.
        Set<UUID> result = Collections.unmodifiableSet(new LinkedHashSet<>(pending));
        pending.clear();
        return result;
    }

    public void remove(UUID owner) {
        pending.remove(owner);
    }

    public void clear() {
        pending.clear();
    }

    public int size() {
        return pending.size();
    }
}
