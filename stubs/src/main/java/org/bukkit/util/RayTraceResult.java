// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class RayTraceResult {
    private final Vector hitPosition;
    private final Entity hitEntity;
    private final Block hitBlock;

    public RayTraceResult(Vector hitPosition) {
        this(hitPosition, null, null);
    }

    public RayTraceResult(Vector hitPosition, Entity hitEntity) {
        this(hitPosition, hitEntity, null);
    }

    public RayTraceResult(Vector hitPosition, Entity hitEntity, Block hitBlock) {
        this.hitPosition = hitPosition;
        this.hitEntity = hitEntity;
        this.hitBlock = hitBlock;
    }

    public Vector getHitPosition() {
        // Returns the stored vector itself, where Bukkit returns a copy.
        return hitPosition;
    }

    public Entity getHitEntity() {
        return hitEntity;
    }
}
