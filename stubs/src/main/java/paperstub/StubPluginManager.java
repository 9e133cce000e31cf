// Stand-in for the Paper server: the host's part. Plugins, event handlers and permission nodes.
package paperstub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class StubPluginManager implements PluginManager {
    private final StubServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Permission> permissions = new HashMap<>();

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType,
                           EventPriority priority, boolean ignoreCancelled) { }

    public StubPluginManager(StubServer server) {
        this.server = server;
    }

    // Adds a plugin instance by its name (PluginLoader does this for every plugin it loads).
    public synchronized void addPlugin(Plugin plugin) {
        if (plugins.containsKey(plugin.getName().toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("A plugin named " + plugin.getName() + " is already loaded");
        }
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
    }

    // Every public or declared method annotated @EventHandler with one Event parameter becomes a handler.
    @Override
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        List<Method> sorted = new ArrayList<>(methods);
        sorted.sort(Comparator.comparing(Method::getName));
        for (Method method : sorted) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, params[0], annotation.priority(), annotation.ignoreCancelled()));
        }
        handlers.sort(Comparator.comparingInt(h -> h.priority().ordinal()));
    }

    // Calls each handler whose parameter type accepts the event, LOWEST first, MONITOR last.
    // A handler's exception is logged with its plugin's logger and the other handlers still run.
    @Override
    public void callEvent(Event event) {
        List<Handler> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(handlers);
        }
        for (Handler h : snapshot) {
            if (!h.eventType().isInstance(event) || !h.plugin().isEnabled()) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException ex) {
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + h.plugin().getDescription().getFullName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                h.plugin().getLogger().log(Level.SEVERE, "Could not access handler " + h.method(), ex);
            }
        }
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase(Locale.ROOT));
    }

    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    // As Paper does, a plugin whose onEnable throws is logged and then disabled again.
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        server.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), ex);
            disablePlugin(plugin);
        }
    }

    // Calls onDisable, then drops the plugin's tasks, services and event handlers.
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            server.getLogger().info("Disabling " + plugin.getDescription().getFullName());
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (Throwable ex) {
                server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), ex);
            }
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        synchronized (this) {
            handlers.removeIf(h -> h.plugin() == plugin);
        }
    }

    // Disables in reverse load order, so dependencies (loaded first) go last.
    public void disablePlugins() {
        List<Plugin> list = new ArrayList<>(List.of(getPlugins()));
        for (int i = list.size() - 1; i >= 0; i--) disablePlugin(list.get(i));
    }

    public synchronized void addPermission(Permission permission) {
        if (permissions.containsKey(permission.getName())) {
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined!");
        }
        permissions.put(permission.getName(), permission);
    }

    // Bukkit's rule: the declared defaults that apply (by op status) and then the explicit grants are set,
    // each expanding to its declared children (a child mapped to false gets the inverse value). A node
    // still unset falls back to its declared default, or to op-only when no plugin declares it.
    public synchronized boolean hasPermission(Map<String, Boolean> grants, boolean op, String node) {
        Map<String, Boolean> effective = new HashMap<>();
        for (Permission p : permissions.values()) {
            if (p.getDefault().getValue(op)) expand(effective, p.getName(), true, 0);
        }
        if (grants != null) grants.forEach((k, v) -> expand(effective, k.toLowerCase(Locale.ROOT), v, 0));
        String name = node.toLowerCase(Locale.ROOT);
        Boolean value = effective.get(name);
        if (value != null) return value;
        Permission declared = permissions.get(name);
        return (declared != null ? declared.getDefault() : Permission.DEFAULT_PERMISSION).getValue(op);
    }

    private void expand(Map<String, Boolean> effective, String name, boolean value, int depth) {
        effective.put(name, value);
        Permission p = permissions.get(name);
        if (p == null || depth > 32) return;
        p.getChildren().forEach((child, childValue) -> expand(effective, child, childValue == value, depth + 1));
    }
}
