// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

// A configuration read from and written as YAML (block style, 2-space indent) with SnakeYAML.
public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOGGER = Logger.getLogger("Minecraft");

    public YamlConfiguration() {
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) {
            options = new YamlConfigurationOptions();
        }
        return (YamlConfigurationOptions) options;
    }

    @Override
    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setIndent(2);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String dump = new Yaml(dumper).dump(plain(this));
        return dump.equals("{}\n") ? "" : dump;
    }

    // Sections become plain maps so SnakeYAML writes them as mappings.
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> result = new LinkedHashMap<>();
            section.getValues(false).forEach((key, child) -> result.put(key, plain(child)));
            return result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>(list.size());
            list.forEach(element -> result.add(plain(element)));
            return result;
        }
        return value;
    }

    // Replaces the contents with the parsed text; a top level that is not a mapping is an error.
    private void loadFromText(String text) {
        LoaderOptions loader = new LoaderOptions();
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        Object data = new Yaml(new SafeConstructor(loader)).load(text);
        map.clear();
        if (data instanceof Map<?, ?> values) {
            values.forEach((key, value) -> set(String.valueOf(key), value));
        } else if (data != null) {
            throw new IllegalArgumentException("Top level is not a map");
        }
    }

    // Never throws: a missing file gives an empty configuration; unreadable or bad YAML is logged.
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromText(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (NoSuchFileException ignored) {
            // Absent: stays empty.
        } catch (IOException | RuntimeException exception) {
            LOGGER.log(Level.SEVERE, "Cannot load " + file, exception);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringWriter text = new StringWriter();
            reader.transferTo(text);
            config.loadFromText(text.toString());
        } catch (IOException | RuntimeException exception) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from stream", exception);
        }
        return config;
    }
}
