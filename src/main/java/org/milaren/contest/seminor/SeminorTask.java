/*
 * Plays one game among a set of seminar players and returns a map from each player's data to the
 * role it was given. SeminarContest builds the players and pairs each one with its data. The game
 * runs through a DirectConnectServer on the default setting for that player count. Each role is
 * then read back through the agent the server assigned.
 */
package org.milaren.contest.seminor;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jp.ne.kuramae.torix.util.task.SimpleResult;
import jp.ne.kuramae.torix.util.task.Task;

import org.milaren.common.data.Player;
import org.milaren.common.data.Role;
import org.milaren.common.net.GameSetting;
import org.milaren.server.MilaRenGame;
import org.milaren.server.net.DirectConnectServer;

/**
 * Plays one game of a SeminarContest of the players and reports the role each one had.
 */
public class SeminorTask implements Task<SimpleResult<Map<SeminorPlayerData, Role>>> {

	private static final long serialVersionUID = 1L;

	private Set<SeminorPlayerData> players;
	private SeminorPlayerFactory factory;

	public SeminorTask(Set<SeminorPlayerData> players, SeminorPlayerFactory factory) {
		this.players = players;
		this.factory = factory;
	}

	public Set<SeminorPlayerData> getPlayerList() {
		return players;
	}

	@Override
	public SimpleResult<Map<SeminorPlayerData, Role>> invokeTask() {
		try {
			SeminarContest contest = new SeminarContest(players, factory);
			Map<Player, Role> playerMap = contest.getPlayerMap();
			DirectConnectServer server = new DirectConnectServer(playerMap);
			MilaRenGame game = new MilaRenGame(GameSetting.getDefaultGame(playerMap.size()), server);
			game.start();

			// LinkedHashMap keeps the iteration order of the contest's player map.
			Map<SeminorPlayerData, Role> roleMap = new LinkedHashMap<>();
			for (Player player : playerMap.keySet()) {
				roleMap.put(contest.getPlayerData(player), game.getGameData().getRole(server.getAgent(player)));
			}
			return new SimpleResult<Map<SeminorPlayerData, Role>>(roleMap);
		} catch (ReflectiveOperationException | IOException e) {
			throw new RuntimeException(e);
		}
	}
}
