// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.MemoryConfiguration;

// A configuration that can be written to a file.
public abstract class FileConfiguration extends MemoryConfiguration {
    public FileConfiguration() {
    }

    // Writes saveToString() as UTF-8, creating missing parent directories.
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();

    @Override
    public FileConfigurationOptions options() {
        if (options == null) {
            options = new FileConfigurationOptions();
        }
        return (FileConfigurationOptions) options;
    }
}
