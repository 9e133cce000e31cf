// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity extends Metadatable, CommandSender, PersistentDataHolder {
    UUID getUniqueId();

    int getEntityId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    Vector getVelocity();

    void setVelocity(Vector velocity);

    BoundingBox getBoundingBox();

    double getHeight();

    List<Entity> getNearbyEntities(double x, double y, double z);

    void remove();

    boolean isDead();

    boolean isValid();

    String getCustomName();

    void setCustomName(String name);

    boolean isCustomNameVisible();

    void setCustomNameVisible(boolean flag);

    boolean isGlowing();

    void setGlowing(boolean flag);

    boolean isInvulnerable();

    void setInvulnerable(boolean flag);

    void setSilent(boolean flag);

    void setGravity(boolean gravity);

    void setPersistent(boolean persistent);

    int getFireTicks();

    void setFireTicks(int ticks);

    List<Entity> getPassengers();

    boolean addPassenger(Entity passenger);

    boolean removePassenger(Entity passenger);

    Entity getVehicle();

    boolean isInsideVehicle();

    boolean leaveVehicle();

    void setRotation(float yaw, float pitch);

    boolean isVisibleByDefault();

    void setVisibleByDefault(boolean visible);
}
