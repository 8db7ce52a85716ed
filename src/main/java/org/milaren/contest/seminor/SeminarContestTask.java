/*
 * Runs one complete game for a SeminarContest and reports which players were on the winning team.
 * Each call numbers the contest's players in playerMap order. It then plays a MilaRenGame over a
 * DirectConnectServer with the default setting for that player count and compares each player's
 * in-game role team with the game's winner. The result is the set of winning indices, which match
 * the row positions of the roster the contest was built from. Any failure is rethrown wrapped in a
 * RuntimeException.
 */
package org.milaren.contest.seminor;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import jp.ne.kuramae.torix.util.task.SimpleResult;
import jp.ne.kuramae.torix.util.task.Task;

import org.milaren.common.data.Agent;
import org.milaren.common.data.Player;
import org.milaren.common.data.Role;
import org.milaren.common.data.Team;
import org.milaren.common.net.GameSetting;
import org.milaren.common.util.CalendarTools;
import org.milaren.server.MilaRenGame;
import org.milaren.server.net.DirectConnectServer;

public class SeminarContestTask implements Task<SimpleResult<Set<Integer>>> {

	private static final long serialVersionUID = 1L;
	SeminarContest contest;

	public SeminarContestTask(SeminarContest contest) {
		this.contest = contest;
	}

	/**
	 * Player-to-position lookup, filled at the start of invokeTask.
	 */
	Map<Player, Integer> playerIdxMap = new HashMap<>();

	@Override
	public SimpleResult<Set<Integer>> invokeTask() {

		Set<Integer> winnerSet = new HashSet<>();

		try {

			Map<Player, Role> playerMap = contest.getPlayerMap();
			int idx = 0;
			for (Player player : playerMap.keySet()) {
				playerIdxMap.put(player, idx++);

			}


			// The current date-time with its separator characters stripped, used in the log file
			// name.
			String timeString = CalendarTools.toDateTime(System.currentTimeMillis()).replaceAll("[\\s-/:]", "");
			DirectConnectServer gameServer = new DirectConnectServer(playerMap);
			GameSetting gameSetting = GameSetting.getDefaultGame(playerMap.size());
			MilaRenGame game = new MilaRenGame(gameSetting, gameServer);
			// nanoTime is appended so that tasks starting within the same second, as when several
			// run in parallel, still write to distinct files.
			final File logFile = new File(String.format("log/milarenGame%s%d.log", timeString, System.nanoTime()));
			game.setLogFile(logFile);
			game.setRand(new Random());
			game.setShowConsoleLog(false);
			game.start();

			Team winner = game.getWinner();

			for (Player player : playerMap.keySet()) {
				Agent agent = gameServer.getAgent(player);
				// The role is looked up in the finished game's data, through the agent the server
				// assigned to this player.
				Role role = game.getGameData().getRole(agent);
				if (role.getTeam() == winner) {
					winnerSet.add(playerIdxMap.get(player));
				}
			}

			return new SimpleResult<Set<Integer>>(winnerSet);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
