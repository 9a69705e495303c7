// Stand-in for Bukkit's PermissionAttachmentInfo: one permission that a player has.
package org.bukkit.permissions;

/**
 * No getValue: each permission counts as granted, unlike Bukkit's.
 */
public class PermissionAttachmentInfo {
	private final String permission;

	public PermissionAttachmentInfo(String permission) {
		this.permission = permission;
	}

	public String getPermission() {
		return permission;
	}
}
