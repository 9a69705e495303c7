// Stand-in for Bukkit's EntityDeathEvent: a living entity died and drops some XP.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

/**
 * Holds only XP; Bukkit's event also carries the dropped items.
 */
public class EntityDeathEvent {
	private final LivingEntity entity;
	private int droppedExp;

	public EntityDeathEvent(LivingEntity entity, int droppedExp) {
		this.entity = entity;
		this.droppedExp = droppedExp;
	}

	public LivingEntity getEntity() {
		return entity;
	}

	public int getDroppedExp() {
		return droppedExp;
	}

	public void setDroppedExp(int exp) {
		droppedExp = exp;
	}
}
