package org.milaren.contest.util;

import java.util.ArrayList;
import java.util.List;

import jp.ne.kuramae.torix.util.Counter;

import org.milaren.common.data.Role;

/**
 * Wins and games of one player per role, and the exceptions it threw.
 */
public class PlayerResult {

	private PlayerData playerData;
	private Counter<Role> winCounter = new Counter<>();
	private Counter<Role> gameCounter = new Counter<>();
	private List<Throwable> exceptionList = new ArrayList<>();

	public PlayerResult(PlayerData playerData) {
		this.playerData = playerData;
	}

	public void addResult(Role role, boolean won) {
		// One game, counted as one win or none.
		addResult(role, won ? 1 : 0, 1);
	}

	/**
	 * Bulk form for totals, e.g. 200 wins out of 400 games in one call.
	 */
	public void addResult(Role role, int wins, int games) {
		winCounter.add(role, wins);
		gameCounter.add(role, games);
	}

	public void addException(Throwable e) {
		exceptionList.add(e);
	}

	public int getWinCount(Role role) {
		return winCounter.get(role);
	}

	public int getGameCount(Role role) {
		return gameCounter.get(role);
	}

	public int getGameCount() {
		// Total games over all roles.
		return sum(gameCounter);
	}

	/**
	 * Wins / games in that role; 0 when it has no games.
	 */
	public double getWinRate(Role role) {
		return rate(getWinCount(role), getGameCount(role));
	}

	/**
	 * Wins / games over all roles; 0 when there are no games.
	 */
	public double getWinRate() {
		return rate(sum(winCounter), getGameCount());
	}

	public PlayerData getPlayerData() {
		return playerData;
	}

	private static int sum(Counter<Role> counter) {
		int total = 0;
		for (int value : counter.values()) {
			total += value;
		}
		return total;
	}

	private static double rate(int wins, int games) {
		// The cast comes before the division, or 1/3 would be 0; e.g. 200 wins of 400 games gives
		// 0.5.
		return games == 0 ? 0 : (double) wins / games;
	}
}
