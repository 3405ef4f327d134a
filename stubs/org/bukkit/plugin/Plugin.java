// Stand-in for the Paper API (org.bukkit.plugin.Plugin).
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {

    String getName();

    Logger getLogger();

    Server getServer();

    File getDataFolder();

    FileConfiguration getConfig();

    PluginDescriptionFile getDescription();

    boolean isEnabled();
}
