/* Plain stand-in for the game engine (a host program not rebuilt here): the roles. */
package org.milaren.common.data;

public enum Role {
	VILLAGER, SEER, MEDIUM, BODYGUARD, FREEMASON, POSSESSED, WEREWOLF;

	/** The team this role plays for. */
	public Team getTeam() {
		return this == POSSESSED || this == WEREWOLF ? Team.WEREWOLF : Team.VILLAGER;
	}
}
