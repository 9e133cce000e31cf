// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {
}
