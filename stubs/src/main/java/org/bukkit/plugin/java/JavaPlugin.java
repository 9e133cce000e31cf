// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    protected JavaPlugin() {
    }

    // Called once by the server core (paperstub.PluginLoader) before onLoad; the real loader does this
    // from its own package.
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        if (this.server != null) throw new IllegalStateException("Plugin already initialized");
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        // This is a plain named java.util.logging logger, while the real plugin gets a
        // PluginLogger that puts the plugin name in front of each message.
        this.logger = Logger.getLogger(description.getName());
    }

    // Enabling calls onEnable, disabling calls onDisable, only on a change (as Bukkit's setEnabled).
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }
    public final Server getServer() { return server; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    public final File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public final String getName() { return description.getName(); }

    public void onLoad() { }
    @Override public void onEnable() { }
    @Override public void onDisable() { }

    // A resource bundled with the plug-in (its class path), or null when absent.
    public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        try {
            URL url = getClass().getClassLoader().getResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    // Copies a bundled resource into the data folder; throws IllegalArgumentException when it is not bundled.
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        File outFile = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + getName());
            }
            outFile.getParentFile().mkdirs();
            if (!outFile.exists() || replace) {
                Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because "
                        + outFile.getName() + " already exists.");
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    // Null for a command plugin.yml does not declare (or that another plugin owns).
    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(Locale.ROOT);
        PluginCommand command = server.getPluginCommand(alias);
        if (command == null || command.getPlugin() != this) {
            command = server.getPluginCommand(getName().toLowerCase(Locale.ROOT) + ":" + alias);
        }
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public String toString() { return description == null ? getClass().getName() : description.getFullName(); }
}
