package org.milaren.contest.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.milaren.common.data.Role;
import org.milaren.common.data.Team;

/**
 * One game: the role each player had and the winning team.
 */
public class GameResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<PlayerData, Role> roleMap;
	private Team winner;

	public GameResult(Map<PlayerData, Role> roleMap, Team winner) {
		// Copied, so later changes to the caller's map leave this result unchanged; insertion
		// order is kept.
		this.roleMap = new LinkedHashMap<>(roleMap);
		this.winner = winner;
	}

	public List<PlayerData> getPlayerDataList() {
		return new ArrayList<>(roleMap.keySet());
	}

	public Role getRole(PlayerData playerData) {
		return roleMap.get(playerData);
	}

	/**
	 * True when the player's role belongs to the winning team.
	 */
	public boolean isWinner(PlayerData playerData) {
		Role role = roleMap.get(playerData);
		// A player absent from this game is never a winner.
		return role != null && role.getTeam() == winner;
	}
}
