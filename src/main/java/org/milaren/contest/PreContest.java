/*
 * Runs a qualifying round. It builds contest tasks, runs them in parallel through a TaskManager,
 * drops players whose code threw, and totals each player's wins per role. Settings are read once
 * from a properties file in the constructor. getTestTaskList seats each player alone among random
 * agents for testing, while getTaskList builds tables balanced so that players end with equal
 * table counts; start runs them. The player list is shared state that is shuffled and shrunk as
 * players fail, and results, exceptions and timeout counts accumulate over calls.
 */
package org.milaren.contest;

import inaba.player.InabaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import jp.ne.kuramae.torix.util.Counter;
import jp.ne.kuramae.torix.util.Sorter;
import jp.ne.kuramae.torix.util.task.ProcessTimeupException;
import jp.ne.kuramae.torix.util.task.SimpleResult;
import jp.ne.kuramae.torix.util.task.TaskManager;
import jp.ne.kuramae.torix.util.task.TaskProcessViewer;

import org.milaren.contest.util.GameResult;
import org.milaren.contest.util.PlayerData;
import org.milaren.contest.util.PlayerResult;

public class PreContest {
	/**
	 * Used both as the class of filler seats and to keep fillers out of the per-player game
	 * counts.
	 */
	private static final String SAMPLE_PLAYER_NAME = InabaPlayer.class.getName();

	/**
	 * Shuffled in place by getTaskList and shrunk when a player throws, so any holder of this list
	 * sees those changes.
	 */
	List<PlayerData> playerDataList;
	int gameSets;
	int games;
	int players;

	int cpu;
	long timeLimit;
	File libDir;

	/**
	 * Accumulated across start calls: per-player tallies, the exceptions that caused removal, and
	 * how often a player sat at a timed-out table.
	 */
	Map<PlayerData, PlayerResult> playerResultMap;
	Map<PlayerData, List<Throwable>> playerExceptionMap;
	Counter<PlayerData> timeoutCandidate;

	public PreContest(File propertyFile, List<PlayerData> playerDataList,
			File libDir) throws IOException {
		this.libDir = libDir;
		this.playerDataList = playerDataList;
		init(propertyFile);
	}

	protected void init(File propertyFile) throws IOException,
			FileNotFoundException {
		Properties prop = new Properties();

		try (FileInputStream in = new FileInputStream(propertyFile)) {
			prop.load(in);
		}
		// Absent keys take these defaults; the time limit key is the lowercase timelimit, and cpu
		// defaults to the available processor count. A non-numeric value throws
		// NumberFormatException.
		gameSets = Integer.parseInt(prop.getProperty("gameSets", "1"));
		games = Integer.parseInt(prop.getProperty("games", "1"));
		players = Integer.parseInt(prop.getProperty("players", "15"));

		cpu = Integer.parseInt(prop.getProperty("cpu", Runtime.getRuntime()
				.availableProcessors() + ""));
		timeLimit = Long.parseLong(prop.getProperty("timelimit", "1000"));
		playerResultMap = new HashMap<>();
		playerExceptionMap = new HashMap<>();
		timeoutCandidate = new Counter<>();
	}

	public void test(List<ContestTask> taskList) {
		Sorter<PlayerData, Long> sorter = new Sorter<>();
		TaskManager<ContestTask, SimpleResult<List<GameResult>>> manager = new TaskManager<>(
				cpu);
		manager.setShowException(false);
		manager.setShowOutput(false);
		// The limit scales with the game count: with games = 3 each task gets 60000.
		manager.setProcessTimeLimit(20000 * games);
		manager.setRetryNum(0);

		for (ContestTask task : taskList) {
			manager.addTask(task);
		}
		TaskProcessViewer.addTaskManager(manager);
		manager.start();
		Map<ContestTask, Throwable> failMap = manager.getFailTaskMap();
		for (ContestTask task : failMap.keySet()) {
			PlayerData playerData = null;
			// A test task holds one listed player among random agents, so this finds the player
			// under test; if several listed players are present the last one wins, and tasks with
			// none are skipped.
			for (PlayerData pd : task.getPlayerDataList()) {
				if (playerDataList.contains(pd)) {
					playerData = pd;
				}
			}
			if (playerData == null) {
				continue;
			}
			sorter.put(playerData, task.getTimeToInvoke());
			Throwable e = failMap.get(task);
			if (e instanceof PlayerException) {
				PlayerException pe = (PlayerException) e;
				pe.getException().printStackTrace();
				System.err.print("Remove " + pe.getPlayerData());
				PlayerData pd = pe.getPlayerData();
				if (playerDataList.contains(pd)) {
					playerDataList.remove(pd);

					if (!playerExceptionMap.containsKey(pd)) {
						playerExceptionMap.put(pd, new ArrayList<Throwable>());
					}
					playerExceptionMap.get(pd).add(pe.getException());
				}
			}
		}
		for (PlayerData pd : sorter.keySet()) {
			// Prints the invoke time divided by 1000, so 2500 prints as 2.500.
			System.out.printf("%s\t%.3f\n", pd, sorter.get(pd) / 1000.0);
		}

	}

	/**
	 * Returns false after tallying completed games if any player threw, or at once, before
	 * tallying, on any other failure.
	 */
	public boolean start(List<ContestTask> taskList) {

		TaskManager<ContestTask, SimpleResult<List<GameResult>>> manager = new TaskManager<>(
				cpu);
		manager.setShowException(false);
		manager.setShowOutput(false);
		manager.setProcessTimeLimit(30000 * games);
		manager.setRetryNum(0);
		boolean hasPlayerException = false;
		for (ContestTask task : taskList) {
			manager.addTask(task);
		}
		new ContestListener(manager);
		manager.start();
		Map<ContestTask, Throwable> failMap = manager.getFailTaskMap();
		for (ContestTask task : failMap.keySet()) {

			Throwable e = failMap.get(task);
			if (e instanceof PlayerException) {
				hasPlayerException = true;
				PlayerException pe = (PlayerException) e;
				pe.getException().printStackTrace();
				System.err.println("===========================");
				System.err.println("Remove " + pe.getPlayerData());
				System.err.println("===========================");
				PlayerData pd = pe.getPlayerData();
				if (playerDataList.contains(pd)) {
					playerDataList.remove(pd);

					if (!playerExceptionMap.containsKey(pd)) {
						playerExceptionMap.put(pd, new ArrayList<Throwable>());
					}
					playerExceptionMap.get(pd).add(pe.getException());
					if (!playerResultMap.containsKey(pd)) {
						playerResultMap.put(pd, new PlayerResult(pd));
					}
					playerResultMap.get(pd).addException(pe.getException());

				}
			} else if (e instanceof ProcessTimeupException) {
				// A timeout is charged to every player in that task's list, and nobody is removed.
				for (PlayerData pd : task.getPlayerDataList()) {
					timeoutCandidate.add(pd);
				}
			} else {
				e.printStackTrace();
				return false;
			}

		}

		List<SimpleResult<List<GameResult>>> resultList = manager
				.getResultList();
		for (SimpleResult<List<GameResult>> list : resultList) {
			for (GameResult result : list.getValue()) {
				// Each player in each game adds one entry with its role and whether it won; the
				// player's result is created on first sight.
				for (PlayerData pd : result.getPlayerDataList()) {
					if (!playerResultMap.containsKey(pd)) {
						playerResultMap.put(pd, new PlayerResult(pd));
					}
					playerResultMap.get(pd).addResult(result.getRole(pd),
							result.isWinner(pd));

				}
			}
		}
		if (hasPlayerException) {
			return false;
		}
		return true;
	}

	public List<ContestTask> getTestTaskList() {
		long gameSetId = 0;
		List<ContestTask> taskList = new ArrayList<>();
		for (PlayerData pd : playerDataList) {

			int randomNum = 0;
			Set<PlayerData> usePlayerSet = new HashSet<>();
			usePlayerSet.add(pd);

			// Pads to 15 seats with rand00, rand01 and so on, giving the target player plus 14
			// agents when all entries are distinct.
			while (usePlayerSet.size() < 15) {
				String clsName = RandomAgent.class.getName();
				String name = String.format("rand%02d", randomNum);
				String id = String.format("rand%02d", randomNum);
				PlayerData playerData = new PlayerData(clsName, name, id);
				usePlayerSet.add(playerData);
				randomNum++;
			}
			ContestTask contest = new ContestTask(gameSetId, usePlayerSet,
					libDir, games, timeLimit);
			contest.setLog(false);
			taskList.add(contest);

		}
		return taskList;
	}

	/**
	 * The parameters shadow the fields of the same name. The outer loop adds rounds until the
	 * least-played player has gameSets tables; the inner loop keeps adding tables until all counts
	 * match again.
	 */
	public List<ContestTask> getTaskList(int gameSets, int games) {
		Counter<PlayerData> gameCounter = new Counter<>();
		for (PlayerData pd : playerDataList) {
			gameCounter.put(pd, 0);
		}
		Collections.shuffle(playerDataList);

		int gameSetId = 0;
		List<ContestTask> taskList = new ArrayList<>();
		while (gameCounter.get(gameCounter.getSmallest()) < gameSets) {
			int failCount = 0;
			do {
				List<PlayerData> candidatePlayerList = getNonMaxPlayerData(gameCounter);
				Collections.shuffle(candidatePlayerList);
				List<PlayerData> allPlayerList = new ArrayList<>(playerDataList);
				Collections.shuffle(allPlayerList);

				Set<PlayerData> usePlayerSet = new HashSet<>();
				// Players behind the current maximum are seated first so they catch up. With 20
				// players and players = 15, the first table takes 15 and leaves 5 at 0; the next
				// table seats those 5 first, then 10 others.
				if (failCount < 100) {
					for (PlayerData pd : candidatePlayerList) {
						if (usePlayerSet.size() >= players) {
							break;
						}
						usePlayerSet.add(pd);

					}
				} else {
					failCount = 0;
				}

				// The set ignores players already seated, so this only tops the table up to
				// players seats.
				for (PlayerData pd : allPlayerList) {
					if (usePlayerSet.size() >= players) {
						break;
					}
					usePlayerSet.add(pd);

				}

				// Fill the remaining seats with sample players
				int kaji = 0;
				// When players is below 15, kaji00 onward fill the gap; at 15 or more this adds
				// none.
				while (usePlayerSet.size() < 15) {
					String clsName = SAMPLE_PLAYER_NAME;
					String name = String.format("kaji%02d", kaji);
					String id = String.format("kaji%02d", kaji);
					PlayerData playerData = new PlayerData(clsName, name, id);
					usePlayerSet.add(playerData);
					kaji++;
				}

				ContestTask contest = new ContestTask(gameSetId, usePlayerSet,
						libDir, games, timeLimit);
				contest.setLog(false);
				taskList.add(contest);

				gameSetId++;
				for (PlayerData pd : usePlayerSet) {
					if (!pd.getClsPath().equals(SAMPLE_PLAYER_NAME)) {
						gameCounter.add(pd);
					}
				}
			} while (isSameCount(gameCounter) == false);
		}
		return taskList;
	}

	/**
	 * Returns players with strictly fewer tables than the largest count; it is empty when all
	 * counts are equal, as at the start when all are 0.
	 */
	protected List<PlayerData> getNonMaxPlayerData(
			Counter<PlayerData> gameCounter) {
		int max = gameCounter.get(gameCounter.getLargest());
		List<PlayerData> nonMaxList = new ArrayList<>();
		for (PlayerData pd : gameCounter) {
			if (gameCounter.get(pd) < max) {
				nonMaxList.add(pd);
			}
		}

		return nonMaxList;
	}

	/**
	 * True when every count equals the first one seen; -1 marks that none has been seen yet, which
	 * cannot clash with counts that start at 0. An empty counter gives true.
	 */
	protected boolean isSameCount(Counter<PlayerData> gameCounter) {
		int cnt = -1;
		for (int val : gameCounter.values()) {
			if (cnt == -1) {
				cnt = val;
				continue;
			}
			if (val != cnt) {
				return false;
			}

		}

		return true;
	}

	public List<PlayerData> getPlayerDataList() {
		return playerDataList;
	}

	public int getGameSets() {
		return gameSets;
	}

	public int getGames() {
		return games;
	}

	public int getPlayers() {
		return players;
	}

	public File getLibDir() {
		return libDir;
	}

	public Map<PlayerData, PlayerResult> getPlayerResultMap() {
		return playerResultMap;
	}

	public Map<PlayerData, List<Throwable>> getPlayerExceptionMap() {
		return playerExceptionMap;
	}

	public Counter<PlayerData> getTimeoutCandidate() {
		return timeoutCandidate;
	}
}
