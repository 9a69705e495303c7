// Stand-in for Bukkit's Player: an online player with an op flag and granted permissions;
// what it is sent prints as "[name] text".
package org.bukkit.entity;

import java.util.Arrays;
import java.util.List;

import org.bukkit.command.CommandSender;

public class Player extends LivingEntity implements CommandSender {
	private final boolean op;
	private final List<String> permissions;

	public Player(String name, boolean op, String... permissions) {
		super(name);
		this.op = op;
		this.permissions = Arrays.asList(permissions);
	}

	public void sendMessage(String message) {
		System.out.println("[" + getName() + "] " + message);
	}

	public boolean isOp() {
		return op;
	}

	public boolean hasPermission(String name) {
		return op || permissions.contains(name);
	}
}
