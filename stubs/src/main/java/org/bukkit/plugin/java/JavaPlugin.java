// Stand-in for the Paper API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private Logger logger;
    private File configFile;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;

    // Called by the stand-in server once it has made the plug-in from plugin.yml
    public final void init(String name, File dataFolder, Map<String, PluginCommand> commands) {
        this.logger = Logger.getLogger(name);
        this.configFile = new File(dataFolder, "config.yml");
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /**
     * Reads only config.yml in the data folder; Bukkit's getConfig also takes defaults from the
     * config.yml packed in the plug-in jar.
     */
    public FileConfiguration getConfig() {
        if (config == null) {
            config = new FileConfiguration();
            try {
                if (configFile.exists()) {
                    config.load(configFile);
                }
            } catch (IOException exception) {
                logger.log(Level.SEVERE, "Cannot load " + configFile, exception);
            }
        }
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, exception);
        }
    }
}
