// Stand-in for Bukkit's ChatColor: the colours that the plug-in uses, each "§" and its code.
package org.bukkit;

public enum ChatColor {
	/**
	 * Only four colours, unlike Bukkit's ChatColor, which has every colour.
	 */
	DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	public String toString() {
		return "§" + code;
	}
}
