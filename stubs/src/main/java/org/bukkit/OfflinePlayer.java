// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    Player getPlayer();

    boolean isOp();
}
