// Stand-in for the Bukkit API: the base class of a plugin's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private boolean enabled;

    // Called by the server once it has created the plugin: what plugin.yml declares, and plugins/<name>/
    public final void init(PluginDescriptionFile description, File dataFolder) {
        this.description = description;
        this.dataFolder = dataFolder;
        // A plain logger named after the plugin, so its lines lack the [name] prefix that Bukkit's
        // plugin logger adds.
        this.logger = Logger.getLogger(description.getName());
        description.getCommands().forEach((name, settings) -> commands.put(name,
                new PluginCommand(name, String.valueOf(settings.getOrDefault("usage", "/" + name)))));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /**
     * Public here so a caller can drive it, whereas Bukkit keeps setEnabled protected.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
