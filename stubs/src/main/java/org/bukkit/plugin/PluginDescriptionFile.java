// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

// The contents of plugin.yml.
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final String description;
    private final List<String> authors = new ArrayList<>();
    private final List<String> softDepend = new ArrayList<>();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
        this.description = null;
    }

    // Reads plugin.yml; IllegalArgumentException when name or main is missing (the real server refuses the plugin).
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml().load(stream);
        if (!(loaded instanceof Map<?, ?> map)) throw new IllegalArgumentException("plugin.yml is not a map");
        // The name is kept as written, while the real file refuses names with characters other
        // than letters, digits, spaces, underscores, dots and dashes, and turns spaces into
        // underscores.
        this.name = require(map, "name");
        // The main class is not checked, while the real file refuses one inside the org.bukkit
        // package.
        this.main = require(map, "main");
        // A missing version becomes an empty string, so getFullName gives "Name v"; the real file
        // refuses the plugin.
        this.version = String.valueOf(map.containsKey("version") ? map.get("version") : "");
        this.description = map.get("description") == null ? null : map.get("description").toString();
        if (map.get("author") != null) authors.add(map.get("author").toString());
        authors.addAll(strings(map.get("authors")));
        softDepend.addAll(strings(map.get("softdepend")));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((k, v) -> commands.put(k.toString(),
                    v instanceof Map<?, ?> m ? new LinkedHashMap<>((Map<String, Object>) m) : new LinkedHashMap<>()));
        }
        PermissionDefault fallback = map.get("default-permission") == null ? Permission.DEFAULT_PERMISSION
                : PermissionDefault.getByName(map.get("default-permission").toString());
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((k, v) -> permissions.add(permission(k.toString(), v, fallback)));
        }
    }

    private static Permission permission(String node, Object value, PermissionDefault fallback) {
        Map<?, ?> props = value instanceof Map<?, ?> m ? m : Map.of();
        PermissionDefault def = props.get("default") == null ? fallback : PermissionDefault.getByName(props.get("default").toString());
        if (def == null) throw new IllegalArgumentException("'default' of permission " + node + " is not valid: " + props.get("default"));
        Map<String, Boolean> children = new LinkedHashMap<>();
        if (props.get("children") instanceof Map<?, ?> c) {
            c.forEach((k, v) -> children.put(k.toString(), !(v instanceof Boolean b) || b));
        } else {
            strings(props.get("children")).forEach(child -> children.put(child, true));
        }
        Object text = props.get("description");
        return new Permission(node, text == null ? null : text.toString(), def, children);
    }

    private static String require(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null) throw new IllegalArgumentException(key + " is not defined in plugin.yml");
        return value.toString();
    }

    // A YAML value that may be a single string or a list of strings.
    public static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) list.forEach(v -> out.add(String.valueOf(v)));
        else if (value != null) out.add(value.toString());
        return out;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public List<String> getAuthors() { return authors; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public List<Permission> getPermissions() { return permissions; }
    public String getFullName() { return name + " v" + version; }
}
