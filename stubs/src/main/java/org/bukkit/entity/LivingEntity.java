// Stand-in for Bukkit's LivingEntity: a mob or a player, with its name and the player who killed it.
package org.bukkit.entity;

/**
 * A class here; Bukkit's LivingEntity is an interface.
 */
public class LivingEntity {
	private final String name;
	private Player killer;

	public LivingEntity(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Player getKiller() {
		return killer;
	}

	public void setKiller(Player killer) {
		this.killer = killer;
	}
}
