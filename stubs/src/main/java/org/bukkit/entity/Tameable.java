// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.entity;

import java.util.UUID;

public interface Tameable extends Creature {
    boolean isTamed();

    UUID getOwnerUniqueId();
}
