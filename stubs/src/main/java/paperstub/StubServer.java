// Stand-in for the Paper server: the host's part. Worlds, players, plugins, commands and the tick clock.
package paperstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scoreboard.ScoreboardManager;

public final class StubServer implements Server {
    private final Logger logger = Logger.getLogger("Server");
    private final List<World> worlds = new ArrayList<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, OfflinePlayer> offlinePlayers = new LinkedHashMap<>();
    // Command names, aliases and "plugin:name" forms, lower case.
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final StubScheduler scheduler = new StubScheduler();
    private final StubServicesManager servicesManager = new StubServicesManager();
    private final StubPluginManager pluginManager = new StubPluginManager(this);
    private final StubConsoleSender console = new StubConsoleSender();
    private ScoreboardManager scoreboardManager;

    // The new server becomes the one Bukkit's static methods use.
    public StubServer() {
        Bukkit.setServer(this);
    }

    // ---- worlds, players, entities

    public void addWorld(World world) { worlds.add(world); }

    // Only registers the player; join/quit events are the caller's (the console's) to fire.
    public synchronized void addPlayer(Player player) {
        players.put(player.getUniqueId(), player);
        offlinePlayers.remove(player.getUniqueId());
    }

    // The player stays known as an offline player.
    public synchronized void removePlayer(Player player) {
        players.remove(player.getUniqueId());
        offlinePlayers.put(player.getUniqueId(), player);
    }

    @Override public synchronized Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    @Override public synchronized Player getPlayer(UUID id) { return players.get(id); }

    @Override
    public synchronized Player getPlayerExact(String name) {
        for (Player p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = players.get(id);
        return online != null ? online : offlinePlayers.get(id);
    }

    // Online players first, then every world's entities.
    @Override
    public Entity getEntity(UUID uuid) {
        Player player = getPlayer(uuid);
        if (player != null) return player;
        for (World world : worlds) {
            for (Entity entity : world.getEntities()) if (entity.getUniqueId().equals(uuid)) return entity;
        }
        return null;
    }

    @Override
    public World getWorld(String name) {
        for (World world : worlds) if (world.getName().equalsIgnoreCase(name)) return world;
        return null;
    }

    @Override public List<World> getWorlds() { return List.copyOf(worlds); }

    // ---- services

    @Override public StubPluginManager getPluginManager() { return pluginManager; }
    @Override public StubScheduler getScheduler() { return scheduler; }
    @Override public StubServicesManager getServicesManager() { return servicesManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public Logger getLogger() { return logger; }

    @Override
    public synchronized ScoreboardManager getScoreboardManager() {
        if (scoreboardManager == null) scoreboardManager = new StubScoreboardManager();
        return scoreboardManager;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StubInventory(owner, size, title);
    }

    // Explicit grants of a player (node -> true/false) and op status, resolved against plugin.yml permissions.
    public boolean hasPermission(Map<String, Boolean> grants, boolean op, String node) {
        return pluginManager.hasPermission(grants, op, node);
    }

    // ---- ticks

    public void tick() { scheduler.tick(); }

    // Disables every plugin (last loaded first).
    public void shutdown() { pluginManager.disablePlugins(); }

    // ---- commands

    // Registers a plugin command under its name, its aliases and "plugin:name"; names taken stay with the first.
    public synchronized void registerCommand(PluginCommand command) {
        String prefix = command.getPlugin().getName().toLowerCase(Locale.ROOT) + ":";
        List<String> labels = new ArrayList<>();
        labels.add(command.getName());
        labels.addAll(command.getAliases());
        for (String label : labels) {
            String lower = label.toLowerCase(Locale.ROOT);
            commands.putIfAbsent(lower, command);
            commands.putIfAbsent(prefix + lower, command);
        }
    }

    @Override
    public synchronized PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    // Runs "name args..." (a leading slash is allowed): the typed alias, lower case, is the label and the rest
    // split on spaces are the args. False for an unknown command. A failing command is logged and the sender
    // told, as on the real server.
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = getPluginCommand(label);
        if (command == null) return false;
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, "Command exception: /" + line, ex);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    // A player typing "/..." in chat: PlayerCommandPreprocessEvent first; unless cancelled the command runs,
    // and an unknown command gets the server's reply. Returns false when the event was cancelled.
    public boolean chatCommand(Player player, String message) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message.startsWith("/") ? message : "/" + message);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return false;
        if (!dispatchCommand(player, event.getMessage().substring(1))) {
            player.sendMessage("Unknown command. Type \"/help\" for help.");
        }
        return true;
    }

    // Completions for a partly typed line ("lotn gi"). Without arguments yet, the matching command labels;
    // otherwise the command's completer, or online player names when it has none.
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        if (parts.length == 1) {
            synchronized (this) {
                return commands.keySet().stream()
                        .filter(k -> k.startsWith(label) && (label.contains(":") || !k.contains(":"))).sorted().toList();
            }
        }
        PluginCommand command = getPluginCommand(label);
        if (command == null) return List.of();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        List<String> result = command.tabComplete(sender, label, args);
        if (result != null) return result;
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        return getOnlinePlayers().stream().map(Player::getName)
                .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }
}
