// Stand-in for Bukkit's Player: an online player with an op flag and granted permissions;
// what it is sent prints as "[name] text".
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class Player extends LivingEntity implements CommandSender {
	private final boolean op;
	private final List<String> permissions;

	public Player(String name, boolean op, String... permissions) {
		super(name);
		this.op = op;
		this.permissions = Arrays.asList(permissions);
	}

	// The UUID that an offline-mode server gives the name
	public UUID getUniqueId() {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + getName()).getBytes(StandardCharsets.UTF_8));
	}

	public Set<PermissionAttachmentInfo> getEffectivePermissions() {
		Set<PermissionAttachmentInfo> granted = new LinkedHashSet<>();
		for(String permission : permissions) {
			granted.add(new PermissionAttachmentInfo(permission));
		}
		return granted;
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
