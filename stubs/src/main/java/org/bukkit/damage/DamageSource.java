// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

public interface DamageSource {
    Entity getCausingEntity();
}
