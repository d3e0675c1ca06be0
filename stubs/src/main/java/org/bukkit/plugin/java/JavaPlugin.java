// Stand-in for Bukkit's JavaPlugin and its loader.
package org.bukkit.plugin.java;

import java.io.*;
import java.net.*;
import java.util.List;
import java.util.logging.Logger;

import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.config.*;
import org.yaml.snakeyaml.Yaml;

public class JavaPlugin {
    private static final ConfigurationProvider yaml = ConfigurationProvider.getProvider(YamlConfiguration.class);
    private PluginDescription description;
    private FileConfiguration config;

    /** Enables the main class of the jar's plugin.yml. */
    public static JavaPlugin load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, JavaPlugin.class.getClassLoader());
        PluginDescription description = new Yaml().loadAs(loader.getResourceAsStream("plugin.yml"), PluginDescription.class);
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).newInstance();
        plugin.description = description;
        plugin.config = new FileConfiguration(new File(jar.getParentFile(), description.getName() + "/config.yml"),
                yaml.load(loader.getResourceAsStream("config.yml")));
        // Loading and enabling happen in one call with no onLoad step, unlike Bukkit, which calls
        // onLoad before onEnable.
        plugin.onEnable();
        return plugin;
    }

    public void onEnable() {
    }

    /**
     * Returns BungeeCord's PluginDescription read from plugin.yml, where Bukkit gives a
     * PluginDescriptionFile.
     */
    public PluginDescription getDescription() { return description; }
    /**
     * A plain logger named after the plugin, without the name prefix that Bukkit's plugin logger
     * adds.
     */
    public Logger getLogger() { return Logger.getLogger(description.getName()); }
    public FileConfiguration getConfig() { return config; }
    public void saveConfig() { config.save(); }

    /** Stand-in for Bukkit's FileConfiguration. */
    public static class FileConfiguration {
        private final File file;
        private final Configuration defaults;
        private final Configuration config;
        private boolean copyDefaults;

        FileConfiguration(File file, Configuration defaults) throws IOException {
            this.file = file;
            this.defaults = defaults;
            this.config = file.exists() ? yaml.load(file, defaults) : new Configuration(defaults);
        }

        public boolean getBoolean(String path) { return config.getBoolean(path); }
        public String getString(String path) { return config.getString(path); }
        public List<String> getStringList(String path) { return config.getStringList(path); }
        public FileConfiguration options() { return this; }
        public void copyDefaults(boolean copyDefaults) { this.copyDefaults = copyDefaults; }

        void save() {
            if (copyDefaults) copy(defaults, config);
            file.getParentFile().mkdirs();
            try {
                yaml.save(config, file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private static void copy(Configuration from, Configuration to) {
            for (String key : from.getKeys()) {
                Object value = from.get(key);
                if (value instanceof Configuration) copy((Configuration) value, to.getSection(key));
                else if (!to.contains(key)) to.set(key, value);
            }
        }
    }
}
