// Stand-in for the Paper server: an entity in a world (position, motion, flags, passengers, data).
package paperstub;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class StubEntity implements Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final UUID uuid;
    private final int id = NEXT_ID.getAndIncrement();
    private final EntityType type;
    protected Location location;
    private Vector velocity = new Vector();
    protected boolean removed;
    private String customName;
    private boolean customNameVisible;
    private boolean glowing;
    private boolean invulnerable;
    private boolean silent;
    private boolean gravity = true;
    private boolean persistent = true;
    private boolean visibleByDefault = true;
    private int fireTicks;
    private float fallDistance;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private final StubDataContainer data = new StubDataContainer();
    private final StubMetadata metadata = new StubMetadata();

    public StubEntity(EntityType type, Location location) {
        this(UUID.randomUUID(), type, location);
    }

    public StubEntity(UUID uuid, EntityType type, Location location) {
        this.uuid = uuid;
        this.type = type;
        this.location = location.clone();
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public int getEntityId() {
        return id;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    /** Moves the entity and its passengers; a passenger cannot teleport on its own. */
    @Override
    public boolean teleport(Location target) {
        // Opposite to the real server, which refuses to teleport an entity carrying passengers and
        // dismounts a riding one first; here a rider is refused and a vehicle takes its passengers
        // along.
        if (vehicle != null || removed) {
            return false;
        }
        if (target.getWorld() != getWorld() && getWorld() instanceof StubWorld from && target.getWorld() instanceof StubWorld to) {
            from.entities.remove(this);
            to.entities.add(this);
        }
        location = target.clone();
        passengers.forEach(p -> ((StubEntity) p).location = target.clone());
        return true;
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    @Override
    public double getHeight() {
        return switch (type) {
            // Heights come from this fixed table, not the real hitboxes: a zombie or villager is
            // 1.95 blocks tall on the real server but 1.8 here.
            case PLAYER, ZOMBIE, SKELETON, HUSK, DROWNED, STRAY, VILLAGER, WITCH, PILLAGER, VINDICATOR, EVOKER -> 1.8;
            case ENDERMAN -> 2.9;
            case SPIDER, CAVE_SPIDER, ITEM, TEXT_DISPLAY, FISHING_BOBBER, ARROW, SPECTRAL_ARROW, TRIDENT -> 0.5;
            default -> 1.4;
        };
    }

    public double getWidth() {
        return type == EntityType.SPIDER ? 1.4 : 0.6;
    }

    @Override
    public BoundingBox getBoundingBox() {
        double half = getWidth() / 2;
        return new BoundingBox(location.getX() - half, location.getY(), location.getZ() - half,
                location.getX() + half, location.getY() + getHeight(), location.getZ() + half);
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z));
        nearby.remove(this);
        return nearby;
    }

    @Override
    public void remove() {
        // Passengers keep this entity as their vehicle here, while the real server dismounts them
        // when their vehicle is removed.
        removed = true;
        if (vehicle != null) {
            vehicle.removePassenger(this);
        }
        if (getWorld() instanceof StubWorld world) {
            world.entities.remove(this);
        }
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public boolean isValid() {
        return !isDead();
    }

    @Override
    public void sendMessage(String message) {
        // Only players read messages.
    }

    @Override
    public boolean hasPermission(String name) {
        // Always false here; the real server answers from permission defaults, so a permission
        // that defaults to true holds for any entity.
        return false;
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomName(String name) {
        customName = name;
    }

    @Override
    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        customNameVisible = flag;
    }

    @Override
    public boolean isGlowing() {
        return glowing;
    }

    @Override
    public void setGlowing(boolean flag) {
        glowing = flag;
    }

    @Override
    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        invulnerable = flag;
    }

    @Override
    public void setSilent(boolean flag) {
        silent = flag;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    public void setFallDistance(float distance) {
        fallDistance = distance;
    }

    @Override
    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    @Override
    public boolean addPassenger(Entity passenger) {
        // The real server behaves differently here: it throws when an entity is added to itself,
        // and it moves a passenger off any vehicle it already rides rather than refusing it.
        if (passenger == this || passengers.contains(passenger) || passenger.isInsideVehicle()) {
            return false;
        }
        passengers.add(passenger);
        ((StubEntity) passenger).vehicle = this;
        ((StubEntity) passenger).location = location.clone();
        return true;
    }

    @Override
    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) {
            return false;
        }
        ((StubEntity) passenger).vehicle = null;
        return true;
    }

    @Override
    public Entity getVehicle() {
        return vehicle;
    }

    @Override
    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    @Override
    public boolean leaveVehicle() {
        return vehicle != null && vehicle.removePassenger(this);
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    @Override
    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    @Override
    public void setVisibleByDefault(boolean visible) {
        visibleByDefault = visible;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        metadata.setMetadata(key, value);
    }

    @Override
    public boolean hasMetadata(String key) {
        return metadata.hasMetadata(key);
    }

    @Override
    public void removeMetadata(String key, Plugin plugin) {
        metadata.removeMetadata(key, plugin);
    }

    /** A short line for the console: id, type, name and health where it has one. */
    public String describe() {
        return id + " " + type + (customName == null ? "" : " \"" + customName + "\"");
    }

    /** The entity with this console id in any world, or null. */
    public static StubEntity byId(int id) {
        return Bukkit.getWorlds().stream().flatMap(w -> w.getEntities().stream())
                .filter(e -> e.getEntityId() == id).map(StubEntity.class::cast).findFirst().orElse(null);
    }
}
