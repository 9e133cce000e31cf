// Stand-in for the Paper server: an online player. What the player is shown (messages, action bar,
// titles, boss bars) is kept for the console's "show" and for tests, and messages are printed with
// the player's name.
package paperstub;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public final class StubPlayer extends StubLivingEntity implements Player {
    private final String name;
    private boolean op;
    /** Permissions set on this player; others come from plugin.yml defaults. */
    public final Map<String, Boolean> permissions = new HashMap<>();
    private final StubPlayerInventory inventory;
    private InventoryView view;
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private final Map<Material, Integer> cooldowns = new EnumMap<>(Material.class);
    private float exp;
    private int level;
    private int totalExperience;
    private float walkSpeed = 0.2F;
    private boolean sneaking;
    private boolean sprinting;
    private boolean flying;
    /** Whether the player holds a raised shield; the console sets it. */
    public boolean blocking;
    private boolean healthScaled;
    private double healthScale = 20;
    private Scoreboard scoreboard;
    private final Set<UUID> hidden = new HashSet<>();
    /** What the player was shown, as plain text. */
    public final List<String> messages = new ArrayList<>();
    public String actionBar = "";
    public String title = "";
    public final Set<BossBar> bossBars = new LinkedHashSet<>();
    public boolean online = true;

    public StubPlayer(String name, UUID uuid, Location location) {
        super(uuid, EntityType.PLAYER, location, null);
        this.name = name;
        this.inventory = new StubPlayerInventory(this);
        this.view = craftingView();
        getAttribute(Attribute.ATTACK_DAMAGE).setBaseValue(1);
        getAttribute(Attribute.MOVEMENT_SPEED).setBaseValue(0.1);
    }

    /** The player's own inventory with its 2x2 crafting grid, the view when no window is open. */
    InventoryView craftingView() {
        return new StubView(new StubInventory(this, 5, "Crafting"), this);
    }

    public static String plain(Component component) {
        return ChatColor.stripColor(PlainTextComponentSerializer.plainText().serialize(component));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        String text = ChatColor.stripColor(message);
        messages.add(text);
        System.out.println("[" + name + "] " + text);
    }

    @Override
    public void sendActionBar(Component message) {
        actionBar = plain(message);
    }

    @Override
    public void sendTitle(String main, String subtitle, int fadeIn, int stay, int fadeOut) {
        title = ChatColor.stripColor(main) + " / " + ChatColor.stripColor(subtitle);
        System.out.println("[" + name + "] title: " + title);
    }

    @Override
    public void showBossBar(BossBar bar) {
        bossBars.add(bar);
    }

    @Override
    public void hideBossBar(BossBar bar) {
        bossBars.remove(bar);
    }

    @Override
    public boolean hasPermission(String node) {
        return ((StubServer) Bukkit.getServer()).hasPermission(permissions, op, node);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean isValid() {
        return online && !isDead();
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public org.bukkit.inventory.EntityEquipment getEquipment() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    /** Closes the current window, then opens this one unless a listener cancels the open event. */
    @Override
    public InventoryView openInventory(Inventory top) {
        InventoryView next = top instanceof org.bukkit.inventory.AnvilInventory anvil ? new StubView.Anvil(anvil, this) : new StubView(top, this);
        return open(next);
    }

    public InventoryView open(InventoryView next) {
        closeInventory();
        InventoryOpenEvent event = new InventoryOpenEvent(next);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        view = next;
        if (next.getTopInventory() instanceof StubInventory stub) {
            stub.viewers.add(this);
        }
        return view;
    }

    @Override
    public void closeInventory() {
        if (view.getTopInventory().getHolder() == this) {
            return;
        }
        InventoryView closing = view;
        view = craftingView();
        if (closing.getTopInventory() instanceof StubInventory stub) {
            stub.viewers.remove(this);
        }
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing));
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor == null ? ItemStack.empty() : cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        // The caller's stack is kept as it is, so later changes to it also change the cursor,
        // while the server stores a copy.
        cursor = item == null || item.isEmpty() ? null : item;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public boolean isBlocking() {
        return blocking;
    }

    @Override
    public int getCooldown(Material material) {
        return cooldowns.getOrDefault(material, 0);
    }

    @Override
    public void setCooldown(Material material, int ticks) {
        cooldowns.put(material, ticks);
    }

    @Override
    public float getAttackCooldown() {
        // The attack is always fully charged here, while the server reports the charge built up
        // since the player's last swing.
        return 1F;
    }

    @Override
    public ItemStack getActiveItem() {
        // Only a raised shield counts, and it is always read from the off hand. The server reports
        // whatever item is in use, such as a drawn bow or food being eaten.
        return blocking ? inventory.getItemInOffHand() : ItemStack.empty();
    }

    @Override
    public boolean hasActiveItem() {
        return blocking;
    }

    @Override
    public void clearActiveItem() {
        blocking = false;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneak) {
        sneaking = sneak;
    }

    @Override
    public boolean isSprinting() {
        return sprinting;
    }

    @Override
    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    public float getWalkSpeed() {
        return walkSpeed;
    }

    @Override
    public void setWalkSpeed(float value) {
        if (value < -1 || value > 1) {
            throw new IllegalArgumentException(value + " is not between -1 and 1");
        }
        walkSpeed = value;
    }

    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        this.exp = exp;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    @Override
    public void setTotalExperience(int exp) {
        totalExperience = exp;
    }

    public boolean isHealthScaled() {
        return healthScaled;
    }

    @Override
    public void setHealthScaled(boolean scale) {
        healthScaled = scale;
    }

    public double getHealthScale() {
        return healthScale;
    }

    @Override
    public void setHealthScale(double scale) {
        // Any value is stored, while the server rejects a scale that is not above 0.
        healthScale = scale;
    }

    public Scoreboard getScoreboard() {
        return scoreboard == null ? Bukkit.getScoreboardManager().getMainScoreboard() : scoreboard;
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Sounds are not played by the stand-in.
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double x, double y, double z, double extra) {
        // Particles are not drawn by the stand-in.
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double x, double y, double z, double extra, T data) {
        // Particles are not drawn by the stand-in.
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        hidden.remove(entity.getUniqueId());
        shownEntities.add(entity.getUniqueId());
    }

    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        hidden.add(entity.getUniqueId());
        shownEntities.remove(entity.getUniqueId());
    }

    /** An entity shows when it is visible by default and not hidden, or when shown to this player. */
    public boolean canSee(Entity entity) {
        return entity.isVisibleByDefault() ? !hidden.contains(entity.getUniqueId()) : shown(entity);
    }

    private boolean shown(Entity entity) {
        return !hidden.contains(entity.getUniqueId()) && shownEntities.contains(entity.getUniqueId());
    }

    private final Set<UUID> shownEntities = new HashSet<>();

    @Override
    public void updateInventory() {
        // The stand-in's client is always up to date.
    }

    /** A player who dies drops nothing here, then respawns at once with full health. */
    @Override
    protected void die() {
        PlayerDeathEvent event = new PlayerDeathEvent(this, new ArrayList<>(), 0);
        Bukkit.getPluginManager().callEvent(event);
        health = getMaxHealth();
        Bukkit.getPluginManager().callEvent(new PlayerRespawnEvent(this));
    }

    @Override
    public boolean isDead() {
        // A player counts as dead only while offline, while on the server a player is dead from
        // death until respawn.
        return !online;
    }
}
