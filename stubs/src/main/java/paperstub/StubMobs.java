// Stand-in for the Paper server: the kinds of entity the plug-in meets, and the factory that spawns
// one for an EntityType by the interface the type names.
package paperstub;

import java.util.UUID;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Transformation;

public final class StubMobs {
    private StubMobs() {
    }

    /** A new entity of the type at the location; not yet in any world's list. */
    public static StubEntity create(EntityType type, Location location) {
        // Only exact matches of these interfaces are spawned. getEntityClass gives most types
        // their own interface, such as Zombie for ZOMBIE, so those types reach the exception here,
        // while the server can spawn them.
        Class<?> kind = type.getEntityClass();
        if (kind == Monster.class) return new MonsterMob(type, location);
        if (kind == Tameable.class) return new TameableMob(type, location);
        if (kind == Villager.class) return new VillagerMob(location);
        if (kind == Creature.class) return new CreatureMob(type, location);
        if (kind == org.bukkit.entity.Mob.class) return new Mob(type, location);
        if (kind == ArmorStand.class) return new Stand(location);
        if (kind == TextDisplay.class) return new Text(location);
        if (kind == Item.class) return new DroppedItem(location, new ItemStack(org.bukkit.Material.STONE));
        if (kind == FishHook.class) return new Hook(location);
        if (kind == AbstractArrow.class) return new Arrow(type, location);
        throw new IllegalArgumentException("Cannot spawn " + type);
    }

    public static class Mob extends StubLivingEntity implements org.bukkit.entity.Mob {
        private LivingEntity target;
        private boolean aware = true;

        public Mob(EntityType type, Location location) {
            super(type, location);
        }

        @Override
        public void setTarget(LivingEntity target) {
            this.target = target;
        }

        @Override
        public boolean isAware() {
            return aware;
        }

        @Override
        public void setAware(boolean aware) {
            this.aware = aware;
        }
    }

    public static class CreatureMob extends Mob implements Creature {
        public CreatureMob(EntityType type, Location location) {
            super(type, location);
        }
    }

    public static final class MonsterMob extends CreatureMob implements Monster {
        public MonsterMob(EntityType type, Location location) {
            super(type, location);
        }
    }

    public static final class VillagerMob extends CreatureMob implements Villager {
        public VillagerMob(Location location) {
            super(EntityType.VILLAGER, location);
        }
    }

    public static final class TameableMob extends CreatureMob implements Tameable {
        private boolean tamed;
        private UUID owner;

        public TameableMob(EntityType type, Location location) {
            super(type, location);
        }

        @Override
        public boolean isTamed() {
            return tamed;
        }

        @Override
        public UUID getOwnerUniqueId() {
            return owner;
        }
    }

    public static final class Stand extends StubLivingEntity implements ArmorStand {
        public Stand(Location location) {
            super(EntityType.ARMOR_STAND, location);
        }
    }

    public static final class DroppedItem extends StubEntity implements Item {
        private ItemStack stack;

        public DroppedItem(Location location, ItemStack stack) {
            super(EntityType.ITEM, location);
            this.stack = stack;
        }

        /** The dropped item's own stack, as on the server: changes to it change the drop. */
        @Override
        public ItemStack getItemStack() {
            return stack;
        }

        @Override
        public void setItemStack(ItemStack stack) {
            this.stack = stack.clone();
        }
    }

    /** Something fired by a shooter. */
    public static class Shot extends StubEntity implements org.bukkit.entity.Projectile {
        private ProjectileSource shooter;

        public Shot(EntityType type, Location location) {
            super(type, location);
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }

        public void setShooter(ProjectileSource source) {
            shooter = source;
        }
    }

    public static final class Hook extends Shot implements FishHook {
        private int minWait = 100;
        private int maxWait = 600;
        private int minLure = 20;
        private int maxLure = 80;

        public Hook(Location location) {
            super(EntityType.FISHING_BOBBER, location);
        }

        @Override
        public int getMinWaitTime() {
            return minWait;
        }

        @Override
        public int getMaxWaitTime() {
            return maxWait;
        }

        @Override
        public void setWaitTime(int min, int max) {
            // Only the order of the bounds is checked, so negative wait times are accepted here,
            // while the server also rejects them.
            if (min > max) {
                throw new IllegalArgumentException("The minimum wait time must not exceed the maximum");
            }
            minWait = min;
            maxWait = max;
        }

        @Override
        public int getMinLureTime() {
            return minLure;
        }

        @Override
        public int getMaxLureTime() {
            return maxLure;
        }

        @Override
        public void setLureTime(int min, int max) {
            // As with the wait time, negative lure times pass here but are rejected on the server.
            if (min > max) {
                throw new IllegalArgumentException("The minimum lure time must not exceed the maximum");
            }
            minLure = min;
            maxLure = max;
        }
    }

    public static final class Arrow extends Shot implements AbstractArrow {
        private ItemStack stack;

        public Arrow(EntityType type, Location location) {
            super(type, location);
            stack = new ItemStack(type == EntityType.TRIDENT ? org.bukkit.Material.TRIDENT : org.bukkit.Material.ARROW);
        }

        @Override
        public ItemStack getItemStack() {
            return stack.clone();
        }

        @Override
        public void setItemStack(ItemStack stack) {
            this.stack = stack.clone();
        }
    }

    /** A floating text, the hologram health bars' carrier. */
    public static final class Text extends StubEntity implements TextDisplay {
        private String text = "";
        private Transformation transformation;
        private int interpolationDuration;
        private int interpolationDelay;
        private int teleportDuration;
        private float viewRange = 1;
        private float shadowRadius;
        private float shadowStrength = 1;
        private float width;
        private float height;
        private Display.Billboard billboard = Display.Billboard.FIXED;
        private int lineWidth = 200;
        private Color background;
        private boolean shadowed;
        private boolean seeThrough;
        private boolean defaultBackground;
        private TextAlignment alignment = TextAlignment.CENTER;

        public Text(Location location) {
            super(EntityType.TEXT_DISPLAY, location);
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public void setText(String text) {
            this.text = text;
        }

        @Override
        public void setTransformation(Transformation transformation) {
            this.transformation = transformation;
        }

        @Override
        public void setInterpolationDuration(int duration) {
            interpolationDuration = duration;
        }

        @Override
        public void setInterpolationDelay(int ticks) {
            interpolationDelay = ticks;
        }

        @Override
        public void setTeleportDuration(int duration) {
            // Any value is stored, while the server rejects a teleport duration outside 0 to 59.
            teleportDuration = duration;
        }

        @Override
        public void setViewRange(float range) {
            viewRange = range;
        }

        @Override
        public void setShadowRadius(float radius) {
            shadowRadius = radius;
        }

        @Override
        public void setShadowStrength(float strength) {
            shadowStrength = strength;
        }

        @Override
        public void setDisplayWidth(float width) {
            this.width = width;
        }

        @Override
        public void setDisplayHeight(float height) {
            this.height = height;
        }

        @Override
        public void setBillboard(Display.Billboard billboard) {
            this.billboard = billboard;
        }

        @Override
        public void setLineWidth(int width) {
            lineWidth = width;
        }

        @Override
        public void setBackgroundColor(Color color) {
            background = color;
        }

        @Override
        public void setShadowed(boolean shadow) {
            shadowed = shadow;
        }

        @Override
        public void setSeeThrough(boolean seeThrough) {
            this.seeThrough = seeThrough;
        }

        @Override
        public void setDefaultBackground(boolean defaultBackground) {
            this.defaultBackground = defaultBackground;
        }

        @Override
        public void setAlignment(TextAlignment alignment) {
            this.alignment = alignment;
        }
    }
}
