// Stand-in for Bukkit's JavaPlugin: the plug-in's description, its data folder plugins/<name>/
// and its config.yml there.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
	private PluginDescriptionFile description;
	private File file;
	private File dataFolder;
	private FileConfiguration config;
	private Logger logger;

	// The server's part: what the plug-in was loaded from
	public void init(PluginDescriptionFile description, File file) {
		this.description = description;
		this.file = file;
		this.dataFolder = new File("plugins", description.getName());
	}

	public void onEnable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	protected File getFile() {
		return file;
	}

	// Logs to the console as "[name] message"
	public Logger getLogger() {
		if(logger == null) {
			logger = Logger.getAnonymousLogger();
			logger.setUseParentHandlers(false);
			logger.addHandler(new Handler() {
				public void publish(LogRecord record) {
					System.out.println("[" + description.getName() + "] " + record.getMessage());
				}

				public void flush() {
				}

				public void close() {
				}
			});
		}
		return logger;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public FileConfiguration getConfig() {
		if(config == null) {
			// Only the file in the data folder is read. Bukkit also takes defaults from a
			// config.yml packed in the plug-in jar.
			config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
		}
		return config;
	}

	public void saveConfig() {
		try {
			getConfig().save(new File(dataFolder, "config.yml"));
		}catch(IOException e) {
			e.printStackTrace();
		}
	}
}
