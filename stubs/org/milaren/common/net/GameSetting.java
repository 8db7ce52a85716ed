/* Plain stand-in for the game engine (a host program not rebuilt here): role counts of a game. */
package org.milaren.common.net;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

import org.milaren.common.data.Role;

public class GameSetting implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Map<Role, Integer> roleNumMap = new EnumMap<>(Role.class);

	/** The usual setting for a number of players (at least 5). */
	public static GameSetting getDefaultGame(int playerNum) {
		if (playerNum < 5) {
			throw new IllegalArgumentException("too few players: " + playerNum);
		}
		GameSetting setting = new GameSetting();
		int rest = playerNum;
		rest -= setting.set(Role.WEREWOLF, playerNum / 5);
		rest -= setting.set(Role.SEER, 1);
		rest -= setting.set(Role.POSSESSED, 1);
		if (playerNum >= 8) {
			rest -= setting.set(Role.MEDIUM, 1);
			rest -= setting.set(Role.BODYGUARD, 1);
		}
		setting.set(Role.VILLAGER, rest);
		return setting;
	}

	private int set(Role role, int num) {
		roleNumMap.put(role, num);
		return num;
	}

	public int getRoleNum(Role role) {
		Integer num = roleNumMap.get(role);
		return num == null ? 0 : num;
	}
}
