/* Plain stand-in for the game engine (a host program not rebuilt here): the two teams. */
package org.milaren.common.data;

public enum Team {
	VILLAGER, WEREWOLF
}
