// Stand-in for the Paper API (org.bukkit.configuration.file.YamlConfiguration), on snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration cfg = new YamlConfiguration();
        if (file.isFile()) {
            try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                Object data = new Yaml().load(r);
                if (data instanceof Map<?, ?> m) cfg.map = new LinkedHashMap<>((Map<String, Object>) m);
            } catch (IOException ex) {
                // Paper logs a read failure and returns an empty configuration; this stub throws
                // instead.
                throw new IllegalStateException("Cannot load " + file, ex);
            }
        }
        return cfg;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions opts = new DumperOptions();
        opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(opts).dump(map, w);
        }
    }
}
