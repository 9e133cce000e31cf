// Stand-in for the Paper server: the host's part. Loads plugins as the real server does from plugin.yml.
package paperstub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginLoader {
    private PluginLoader() {
    }

    // Reads plugin.yml from the class path, creates the main class and installs it with the data folder
    // pluginsDir/<name>. The plugin is loaded (onLoad called), not yet enabled.
    public static JavaPlugin load(StubServer server, File pluginsDir) {
        PluginDescriptionFile description;
        try (InputStream in = PluginLoader.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml on the class path");
            description = new PluginDescriptionFile(in);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read plugin.yml", ex);
        }
        JavaPlugin plugin;
        try {
            plugin = Class.forName(description.getMain()).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException ex) {
            throw new IllegalStateException("Cannot create main class " + description.getMain(), ex);
        }
        return install(server, plugin, description, pluginsDir);
    }

    // Gives the plugin its description, data folder, server and logger, registers its plugin.yml commands
    // and permissions, adds it to the plugin manager and calls onLoad.
    public static JavaPlugin install(StubServer server, JavaPlugin plugin, PluginDescriptionFile description, File pluginsDir) {
        plugin.init(server, description, new File(pluginsDir, description.getName()));
        server.getPluginManager().addPlugin(plugin);
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            Map<String, Object> props = entry.getValue();
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            command.setAliases(PluginDescriptionFile.strings(props.get("aliases")));
            if (props.get("description") != null) command.setDescription(props.get("description").toString());
            if (props.get("usage") != null) command.setUsage(props.get("usage").toString());
            if (props.get("permission") != null) command.setPermission(props.get("permission").toString());
            if (props.get("permission-message") != null) command.setPermissionMessage(props.get("permission-message").toString());
            server.registerCommand(command);
        }
        for (Permission permission : description.getPermissions()) {
            try {
                server.getPluginManager().addPermission(permission);
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Plugin " + description.getFullName() + " tried to register permission '"
                        + permission.getName() + "' but it's already registered");
            }
        }
        try {
            plugin.onLoad();
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while loading " + description.getFullName(), ex);
        }
        return plugin;
    }

    // Installs and enables the PlaceholderAPI and Vault stand-ins (before LotN, which soft-depends on both).
    public static void installStandIns(StubServer server, File pluginsDir) {
        JavaPlugin papi = install(server, new PlaceholderApiPlugin(),
                new PluginDescriptionFile("PlaceholderAPI", "1.0", PlaceholderApiPlugin.class.getName()), pluginsDir);
        JavaPlugin vault = install(server, new VaultPlugin(),
                new PluginDescriptionFile("Vault", "1.0", VaultPlugin.class.getName()), pluginsDir);
        server.getPluginManager().enablePlugin(papi);
        server.getPluginManager().enablePlugin(vault);
    }
}
