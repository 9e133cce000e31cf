// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// A section kept in memory: its own values in insertion order, nested sections as MemorySections.
// Reads fall back to the root's defaults at the same full path, as Bukkit's do.
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    // Only for roots (MemoryConfiguration and subclasses).
    protected MemorySection() {
        if (!(this instanceof Configuration configuration)) {
            throw new IllegalStateException("A parentless section must be a Configuration");
        }
        root = configuration;
        fullPath = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        root = parent.root;
        fullPath = parent.fullPath.isEmpty() ? name : parent.fullPath + "." + name;
    }

    private boolean copyDefaults() {
        return root.options().copyDefaults();
    }

    // The section at this path in the root's defaults, or null.
    private ConfigurationSection defaultSection() {
        Configuration defaults = root.getDefaults();
        if (defaults == null || fullPath.isEmpty()) {
            return defaults;
        }
        return defaults.getConfigurationSection(fullPath);
    }

    // The value at this path in the root's defaults, or null.
    private Object defaultValue(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        ConfigurationSection defaults = copyDefaults() ? defaultSection() : null;
        if (defaults != null) {
            keys.addAll(defaults.getKeys(deep));
        }
        collect(this, "", deep, keys, null);
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        ConfigurationSection defaults = copyDefaults() ? defaultSection() : null;
        if (defaults != null) {
            values.putAll(defaults.getValues(deep));
        }
        collect(this, "", deep, null, values);
        return values;
    }

    // Own keys (and with deep, the keys of nested sections as dotted paths).
    private static void collect(MemorySection section, String prefix, boolean deep, Set<String> keys, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            String path = prefix + entry.getKey();
            if (keys != null) {
                keys.add(path);
            } else {
                values.put(path, entry.getValue());
            }
            if (deep && entry.getValue() instanceof MemorySection child) {
                collect(child, path + ".", true, keys, values);
            }
        }
    }

    // True when the path holds a value here or in the defaults.
    public boolean contains(String path) {
        return get(path) != null;
    }

    // As in Bukkit: with copyDefaults on, a value only in the defaults also counts as set.
    public boolean isSet(String path) {
        return copyDefaults() ? contains(path) : get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, defaultValue(path));
    }

    // The value at the path, or def when absent (the defaults are not consulted for the leaf).
    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            ConfigurationSection section = getConfigurationSection(path.substring(0, dot));
            return section == null ? def : section.get(path.substring(dot + 1), def);
        }
        Object value = map.get(path);
        return value == null ? def : value;
    }

    // Null removes the key; a Map or a section (copied) becomes a nested section.
    @Override
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection section = getConfigurationSection(head);
            if (section == null) {
                if (value == null) {
                    return;
                }
                section = createSection(head);
            }
            section.set(path.substring(dot + 1), value);
            return;
        }
        if (value instanceof ConfigurationSection section) {
            value = section.getValues(false);
        }
        if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> values) {
            createSection(path, values);
        } else {
            map.put(path, value);
        }
    }

    // Replaces whatever is at the path with a new empty section.
    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection section = getConfigurationSection(head);
            if (section == null) {
                section = createSection(head);
            }
            return section.createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection(this, path);
        map.put(path, section);
        return section;
    }

    // Map keys are taken as their string form, so a YAML key 1 becomes "1".
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        values.forEach((key, value) -> section.set(String.valueOf(key), value));
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = defaultValue(path);
        return getString(path, def == null ? null : def.toString());
    }

    // Numbers and booleans read as their text.
    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, defaultValue(path) instanceof Number number ? number.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, defaultValue(path) instanceof Number number ? number.doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, defaultValue(path) instanceof Number number ? number.longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    // The list here, else the defaults' list, else null.
    private List<?> list(String path) {
        Object def = defaultValue(path);
        Object value = get(path, def);
        return value instanceof List<?> list ? list : def instanceof List<?> list ? list : null;
    }

    // Strings, numbers, booleans and characters as text; other elements are skipped.
    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = list(path);
        if (list != null) {
            for (Object element : list) {
                if (element instanceof String || element instanceof Number || element instanceof Boolean
                        || element instanceof Character) {
                    result.add(String.valueOf(element));
                }
            }
        }
        return result;
    }

    // Numbers, numeric strings and characters as integers; other elements are skipped.
    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        List<?> list = list(path);
        if (list != null) {
            for (Object element : list) {
                if (element instanceof Number number) {
                    result.add(number.intValue());
                } else if (element instanceof Character character) {
                    result.add((int) character);
                } else if (element instanceof String text) {
                    try {
                        result.add(Integer.valueOf(text.trim()));
                    } catch (NumberFormatException ignored) {
                        // Not a number: skipped.
                    }
                }
            }
        }
        return result;
    }

    // The section here; if the path is only a section in the defaults, an empty section is created
    // here (as Bukkit does) whose one-argument reads fall back to the defaults.
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return get(path, defaultValue(path)) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
