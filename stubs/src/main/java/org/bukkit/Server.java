// Stand-in for a Bukkit server and its console: it loads one plug-in jar, keeps the online players
// and plays the server's part for each line typed at it, until "stop" or the end of input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
	final Map<String, Player> players = new LinkedHashMap<>();
	final PluginManager pluginManager = new PluginManager();
	final BukkitScheduler scheduler = new BukkitScheduler();
	private final CommandSender console = new CommandSender() {
		public void sendMessage(String message) {
			System.out.println(message);
		}

		public boolean isOp() {
			return true;
		}

		public boolean hasPermission(String name) {
			return true;
		}
	};
	private JavaPlugin plugin;

	public Server() {
		Bukkit.server = this;
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		server.load(new File(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
			server.run(line);
		}
		server.stop();
	}

	// Reads plugin.yml from the jar (or classes folder), loads its main class and enables it
	public JavaPlugin load(File file) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
		PluginDescriptionFile description;
		try(InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new PluginDescriptionFile(in);
		}
		plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(description, file);
		plugin.onEnable();
		return plugin;
	}

	public void run(String line) {
		String[] words = line.trim().split(" +");
		try {
			if(words[0].equals("join")) {
				boolean op = words.length > 2 && words[2].equals("op");
				Player player = new Player(words[1], op, Arrays.copyOfRange(words, op ? 3 : 2, words.length));
				pluginManager.callEvent(new PlayerLoginEvent(player));
				players.put(words[1].toLowerCase(), player);
			}else if(words[0].equals("as")) {
				Player player = Bukkit.getPlayer(words[1]);
				if(player == null) {
					System.out.println(words[1] + " is not online");
				}else {
					dispatch(player, Arrays.copyOfRange(words, 2, words.length));
				}
			}else if(words[0].equals("kill")) {
				Player victim = Bukkit.getPlayer(words[2]);
				int xp = Integer.parseInt(words[3]);
				EntityDeathEvent event = victim != null ? new PlayerDeathEvent(victim, xp) : new EntityDeathEvent(new LivingEntity(words[2]), xp);
				event.getEntity().setKiller(Bukkit.getPlayer(words[1]));
				pluginManager.callEvent(event);
				System.out.println(words[2] + " dropped " + event.getDroppedExp() + " XP");
			}else if(!line.isBlank()) {
				dispatch(console, words);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void dispatch(CommandSender sender, String[] words) {
		if(plugin.getDescription().getCommands().containsKey(words[0].toLowerCase())) {
			// The Command passed here is always blank, and the result of onCommand is dropped. In
			// Bukkit, a false result makes the server send the command's usage text from
			// plugin.yml.
			plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
		}else {
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
		}
	}

	public void stop() {
		// Only the tasks are cancelled here. A Bukkit server also disables each plug-in on
		// shutdown.
		scheduler.cancelAllTasks();
	}
}
