// Stand-in for the Bukkit API's gateway: it hands on to the stand-in Server that is running.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
	static Server server;

	public static PluginManager getPluginManager() {
		return server.pluginManager;
	}

	public static BukkitScheduler getScheduler() {
		return server.scheduler;
	}

	public static Collection<Player> getOnlinePlayers() {
		return server.players.values();
	}

	public static Player getPlayer(String name) {
		return server.players.get(name.toLowerCase());
	}

	public static void broadcastMessage(String message) {
		System.out.println(message);
		for(Player player : getOnlinePlayers()) {
			player.sendMessage(message);
		}
	}
}
