// Stand-in for the Paper server's console: boots the stand-in server with one world, loads the
// PlaceholderAPI and Vault stand-ins and LotN from its plugin.yml, then reads verbs line by line
// (see the README). Each verb except "tick" lets one server tick pass after it, as a running
// server would; tests drive the same verbs through exec.
package paperstub;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;

public final class Console {
    public final StubServer server = new StubServer();
    public final StubWorld world = new StubWorld("world", World.Environment.NORMAL);
    public final JavaPlugin lotn;
    public StubPlayer player;

    /** Boots the server with its plug-ins kept in pluginsDir; withStandIns adds PlaceholderAPI and Vault. */
    public Console(File pluginsDir, boolean withStandIns) {
        server.addWorld(world);
        if (withStandIns) {
            PluginLoader.installStandIns(server, pluginsDir);
        }
        lotn = PluginLoader.load(server, pluginsDir);
        server.getPluginManager().enablePlugin(lotn);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        Console console = new Console(new File(args.length > 0 ? args[0] : "run/plugins"), true);
        System.out.println("Console ready. Type a verb (join <name> [op], /<command>, show, stop ...).");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank() && !console.exec(line.trim())) {
                break;
            }
        }
        console.stop();
    }

    public void stop() {
        server.shutdown();
    }

    private <T extends Event> T fire(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private static boolean cancelled(Event event) {
        return event instanceof org.bukkit.event.Cancellable c && c.isCancelled();
    }

    /** Runs one verb; false after "stop". */
    public boolean exec(String line) {
        String[] a = line.split(" ");
        String verb = a[0].toLowerCase(Locale.ROOT);
        try {
            if (verb.startsWith("/")) {
                server.chatCommand(player, line);
            } else {
                switch (verb) {
                    case "join" -> join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
                    case "as" -> player = (StubPlayer) server.getPlayerExact(a[1]);
                    case "quit" -> quit();
                    case "console" -> server.dispatchCommand(server.getConsoleSender(), line.substring(8));
                    case "chat" -> chat(line.substring(5));
                    case "click" -> click(Integer.parseInt(a[1]));
                    case "close" -> player.closeInventory();
                    case "show" -> show();
                    case "give" -> player.getInventory().addItem(new ItemStack(Material.valueOf(a[1].toUpperCase(Locale.ROOT)),
                            a.length > 2 ? Integer.parseInt(a[2]) : 1));
                    case "tp" -> move(new Location(world, d(a[1]), d(a[2]), d(a[3]), player.getLocation().getYaw(), player.getLocation().getPitch()));
                    case "look" -> move(new Location(world, player.getLocation().getX(), player.getLocation().getY(),
                            player.getLocation().getZ(), (float) d(a[1]), (float) d(a[2])));
                    case "block" -> block(a[1], a[2], a[3]).setBlockData(StubBlockData.parse(a[4]));
                    case "break" -> breakBlock(block(a[1], a[2], a[3]));
                    case "place" -> place(StubBlockData.parse(a[1]), block(a[2], a[3], a[4]));
                    case "spawn" -> spawn(EntityType.valueOf(a[1].toUpperCase(Locale.ROOT)));
                    case "attack" -> attack(StubEntity.byId(Integer.parseInt(a[1])));
                    case "hurt" -> hurt(EntityDamageEvent.DamageCause.valueOf(a[1].toUpperCase(Locale.ROOT)), d(a[2]));
                    case "fish" -> fish();
                    case "craft" -> craft(Material.valueOf(a[1].toUpperCase(Locale.ROOT)));
                    // Only fires the event, naming the block at the player's position; unlike a
                    // real furnace extraction, no item or experience reaches the player.
                    case "smelt" -> fire(new FurnaceExtractEvent(player, player.getLocation().getBlock(),
                            Material.valueOf(a[1].toUpperCase(Locale.ROOT)), Integer.parseInt(a[2])));
                    case "drink" -> drink();
                    case "sprint" -> sprint(a[1].equalsIgnoreCase("on"));
                    case "block-shield" -> player.blocking = a[1].equalsIgnoreCase("on");
                    case "time" -> world.setTime(Long.parseLong(a[1]));
                    case "weather" -> {
                        world.setStorm(!a[1].equalsIgnoreCase("clear"));
                        world.setThundering(a[1].equalsIgnoreCase("thunder"));
                    }
                    case "biome" -> world.defaultBiome = Biome.valueOf(a[1].toUpperCase(Locale.ROOT));
                    case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                    case "papi" -> System.out.println(PlaceholderAPI.setPlaceholders(player, line.substring(5)));
                    case "stop" -> {
                        return false;
                    }
                    default -> System.out.println("Unknown verb: " + verb);
                }
            }
            if (!verb.equals("tick")) {
                tick(1);
            }
        } catch (RuntimeException e) {
            System.out.println("error: " + e);
        }
        return true;
    }

    private static double d(String text) {
        return Double.parseDouble(text);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            world.tick();
            server.tick();
        }
    }

    private Block block(String x, String y, String z) {
        return world.getBlockAt(Integer.parseInt(x), Integer.parseInt(y), Integer.parseInt(z));
    }

    /**
     * Joins a player standing at 0.5 64 0.5, or rejoins one (the id follows the name): as the server
     * keeps them with the player's data, a rejoining player keeps its data container, inventory and
     * location.
     */
    public StubPlayer join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StubPlayer before = server.getOfflinePlayer(id) instanceof StubPlayer known ? known : null;
        player = new StubPlayer(name, id, before == null ? new Location(world, 0.5, 64, 0.5) : before.getLocation());
        if (before != null) {
            ((StubDataContainer) player.getPersistentDataContainer()).values.putAll(((StubDataContainer) before.getPersistentDataContainer()).values);
            player.getInventory().setContents(before.getInventory().getContents());
            player.getInventory().setHeldItemSlot(before.getInventory().getHeldItemSlot());
        }
        player.setOp(op);
        server.addPlayer(player);
        fire(new PlayerJoinEvent(player));
        return player;
    }

    /** As on the server, the open window closes (InventoryCloseEvent) before the quit event. */
    private void quit() {
        player.closeInventory();
        fire(new PlayerQuitEvent(player));
        player.online = false;
        server.removePlayer(player);
    }

    private void chat(String text) {
        if (!cancelled(fire(new AsyncChatEvent(player, Component.text(text))))) {
            System.out.println("<" + player.getName() + "> " + text);
        }
    }

    /** A left click on a raw slot of the open window; unless cancelled, cursor and slot swap. */
    private void click(int rawSlot) {
        InventoryView view = player.getOpenInventory();
        ItemStack current = view.getItem(rawSlot);
        boolean hasCursor = !player.getItemOnCursor().isEmpty();
        // Only left clicks are modelled: a cursor holding the same item as the slot is swapped,
        // where the game would stack the two.
        InventoryAction action = current == null ? hasCursor ? InventoryAction.PLACE_ALL : InventoryAction.NOTHING
                : hasCursor ? InventoryAction.SWAP_WITH_CURSOR : InventoryAction.PICKUP_ALL;
        InventoryClickEvent event = fire(new InventoryClickEvent(view, rawSlot, action));
        if (!event.isCancelled() && player.getOpenInventory() == view) {
            ItemStack cursor = player.getItemOnCursor();
            view.setItem(rawSlot, cursor.isEmpty() ? null : cursor);
            player.setItemOnCursor(current);
        }
    }

    private void move(Location to) {
        PlayerMoveEvent event = fire(new PlayerMoveEvent(player, player.getLocation(), to));
        if (!event.isCancelled()) {
            player.teleport(event.getTo());
        }
    }

    private void breakBlock(Block block) {
        if (!cancelled(fire(new BlockBreakEvent(block, player)))) {
            // Unlike the game, breaking drops no items or experience.
            block.setType(Material.AIR);
        }
    }

    private void place(StubBlockData data, Block block) {
        org.bukkit.block.data.BlockData before = block.getBlockData();
        block.setBlockData(data);
        if (cancelled(fire(new BlockPlaceEvent(block, player)))) {
            block.setBlockData(before);
        }
    }

    /** Spawns the mob two blocks in front of the player, as the world would: CreatureSpawnEvent (NATURAL). */
    private void spawn(EntityType type) {
        StubEntity entity = StubMobs.create(type, player.getLocation().add(player.getLocation().getDirection().setY(0).multiply(2)));
        world.add(entity);
        if (entity instanceof LivingEntity living && cancelled(fire(new CreatureSpawnEvent(living, CreatureSpawnEvent.SpawnReason.NATURAL)))) {
            entity.remove();
            System.out.println("spawn cancelled");
            return;
        }
        System.out.println("spawned " + entity.describe());
    }

    /**
     * The player hits the entity with the held item: its attack damage plus the player's own. A kill
     * prints what the death dropped, items and XP.
     */
    private void attack(StubEntity target) {
        ItemStack held = player.getInventory().getItemInMainHand();
        // No critical hit, enchantment bonus or attack-cooldown scaling is applied, as a real hit
        // would have.
        double damage = player.getAttribute(Attribute.ATTACK_DAMAGE).getValue() + held.getType()
                .getDefaultAttributeModifiers(EquipmentSlot.HAND).get(Attribute.ATTACK_DAMAGE).stream()
                .mapToDouble(AttributeModifier::getAmount).sum();
        ((LivingEntity) target).damage(damage, player);
        System.out.println(target.isDead() ? "killed " + target.describe() : "hit " + target.describe());
        if (target.isDead() && target instanceof StubLivingEntity killed) {
            killed.lastDrops.forEach(item -> System.out.println("  drop: " + describe(item)));
            System.out.println("  xp: " + killed.lastDroppedExp);
        }
    }

    private void hurt(EntityDamageEvent.DamageCause cause, double amount) {
        if (cause == EntityDamageEvent.DamageCause.FALL) {
            player.setFallDistance((float) amount + 3);
        }
        player.hurt(new EntityDamageEvent(player, cause, amount));
        player.setFallDistance(0);
        System.out.printf("%s has %.1f health%n", player.getName(), player.getHealth());
    }

    /**
     * Casts (FISHING), then a fish bites and is reeled in (CAUGHT_FISH with a cod). As on the
     * server, a catch a listener removed never reaches the player.
     */
    private void fish() {
        StubMobs.Hook hook = new StubMobs.Hook(player.getLocation().add(0, 0, 3));
        hook.setShooter(player);
        if (cancelled(fire(new PlayerFishEvent(player, null, hook, PlayerFishEvent.State.FISHING)))) {
            System.out.println("cast cancelled");
            return;
        }
        StubMobs.DroppedItem caught = new StubMobs.DroppedItem(hook.getLocation(), new ItemStack(Material.COD));
        if (!cancelled(fire(new PlayerFishEvent(player, caught, hook, PlayerFishEvent.State.CAUGHT_FISH))) && caught.isValid()) {
            // The catch goes straight into the inventory, and no experience is given as the game
            // would.
            player.getInventory().addItem(caught.getItemStack());
        }
    }

    /**
     * Takes the result from the player's own crafting grid, as a craft happens in a crafting view;
     * an open window stays open.
     */
    private void craft(Material result) {
        ItemStack item = new ItemStack(result);
        // No ingredients are taken, and the result goes into the inventory rather than onto the
        // cursor as in the game.
        if (!cancelled(fire(new CraftItemEvent(() -> item, player.craftingView())))) {
            player.getInventory().addItem(item);
        }
    }

    /** Consumes the held item unless cancelled; a potion leaves its bottle. */
    private void drink() {
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held.isEmpty() || cancelled(fire(new PlayerItemConsumeEvent(player, held.clone())))) {
            return;
        }
        held.setAmount(held.getAmount() - 1);
        // Only a potion leaves a container here; in the game a milk bucket also leaves a bucket
        // and stews leave a bowl, and nothing of the item's effect is applied here.
        player.getInventory().setItemInMainHand(held.getAmount() > 0 ? held
                : held.getType() == Material.POTION ? new ItemStack(Material.GLASS_BOTTLE) : null);
    }

    private void sprint(boolean on) {
        if (!cancelled(fire(new PlayerToggleSprintEvent(player, on)))) {
            player.setSprinting(on);
        }
    }

    /** What the player sees: the open window, sidebar, boss bars, action bar, title and held item. */
    public List<String> view() {
        List<String> out = new ArrayList<>();
        InventoryView view = player.getOpenInventory();
        out.add("window: " + org.bukkit.ChatColor.stripColor(view.getTitle()));
        for (int slot = 0; slot < view.getTopInventory().getSize(); slot++) {
            ItemStack item = view.getItem(slot);
            if (item != null && item.getType() != Material.AIR && !filler(item)) {
                out.add("  " + slot + ": " + describe(item));
            }
        }
        Objective sidebar = player.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        if (sidebar instanceof StubScoreboardManager.Obj obj) {
            out.add("sidebar: " + StubPlayer.plain(obj.displayName()));
            obj.scores.values().stream().filter(StubScoreboardManager.Entry::isScoreSet)
                    .sorted((x, y) -> Integer.compare(y.getScore(), x.getScore()))
                    .forEach(e -> out.add("  " + org.bukkit.ChatColor.stripColor(e.getEntry())));
        }
        for (BossBar bar : player.bossBars) {
            out.add(String.format("boss bar: %s (%.0f%%)", StubPlayer.plain(bar.name()), bar.progress() * 100));
        }
        out.add("action bar: " + player.actionBar);
        out.add("title: " + player.title);
        out.add("held: " + describe(player.getInventory().getItemInMainHand()));
        return out;
    }

    /** A border filler: a stained-glass pane whose name is blank once colours are stripped. */
    private static boolean filler(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        return item.getType().name().endsWith("STAINED_GLASS_PANE")
                && (meta == null || !meta.hasDisplayName() || org.bukkit.ChatColor.stripColor(meta.getDisplayName()).isBlank());
    }

    private void show() {
        view().forEach(System.out::println);
    }

    public static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (meta != null && meta.hasDisplayName()) {
            text.append(" \"").append(org.bukkit.ChatColor.stripColor(meta.getDisplayName())).append('"');
        }
        if (meta != null && meta.hasLore()) {
            meta.getLore().forEach(l -> text.append(" | ").append(org.bukkit.ChatColor.stripColor(l)));
        }
        if (meta != null && meta.hasEnchants()) {
            text.append(" ").append(meta.getEnchants());
        }
        return text.toString();
    }
}
