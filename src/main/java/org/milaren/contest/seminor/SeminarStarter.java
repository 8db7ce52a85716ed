/*
 * Schedules and runs many seminar games so that every player from the factory takes part equally
 * often. getContestList repeatedly draws groups of playerNum players, favouring those with fewer
 * games so far, and rejects groups whose declared roles fail isEnable. It keeps going until every
 * player has the same count, and that count is at least gameNum. start runs the accepted tasks on
 * one thread per processor, then tallies for each player how often a result paired it with each
 * Role and prints the summed matrix.
 */
package org.milaren.contest.seminor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ne.kuramae.torix.util.Counter;
import jp.ne.kuramae.torix.util.ResultMatrix;
import jp.ne.kuramae.torix.util.task.SimpleResult;
import jp.ne.kuramae.torix.util.task.TaskManager;
import jp.ne.kuramae.torix.util.task.TaskProcessViewer;

import org.milaren.common.data.Role;

public class SeminarStarter {

	private static final String PLAYER_FILE = "04NIIPlayer.dat";

	private static final String LIB_DIR = "./lib/usr/04NII";

	/**
	 * A group is rejected when any counted role is declared by exactly this many players.
	 */
	private static final int MAX_ROLE = 6;

	int playerNum;
	File libDir;
	File playerDataFile;

	private SeminorPlayerFactory playerFactory;
	/**
	 * Parallelism for the TaskManager, taken from the processor count.
	 */
	int cpu;

	public static void main(String[] args) throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		int playerNum = 15;
		SeminarStarter starter = new SeminarStarter(playerNum, LIB_DIR, PLAYER_FILE);
		starter.start(200);
	}

	public SeminarStarter(int playerNum, String libDir, String playerDataFile) throws IOException {
		this(playerNum, new File(libDir), new File(playerDataFile));
	}

	public SeminarStarter(int playerNum, File libDir, File playerDataFile) throws IOException {
		this.playerNum = playerNum;
		this.libDir = libDir;
		this.playerDataFile = playerDataFile;
		playerFactory = new SeminorPlayerFactory(libDir, playerDataFile);
		this.cpu = TaskManager.getProcessorNum();
	}

	public void start(int gameNum) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		List<SeminorTask> contestList = getContestList(gameNum);
		System.out.println(contestList.size());

		TaskManager<SeminorTask, SimpleResult<Map<SeminorPlayerData, Role>>> manager = new TaskManager<>(this.cpu);
		for (SeminorTask task:contestList) {
			manager.addTask(task);
		}

		TaskProcessViewer.addTaskManager(manager);
		manager.start();

		ResultMatrix<SeminorPlayerData, Role> matrix = new ResultMatrix<>();
		for (SimpleResult<Map<SeminorPlayerData, Role>> result : manager.getResultList()) {
			for (SeminorPlayerData playerData : result.getValue().keySet()) {
				// Each result adds 1.0 to the cell for that player and role, so a summed cell
				// counts occurrences.
				matrix.add(playerData, result.getValue().get(playerData), 1.0);
			}
		}
		System.out.println(matrix.toSumMatrix());
	}

	private List<SeminorTask> getContestList(int gameNum) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		List<SeminorTask> contestList = new ArrayList<>();
		//全プレイヤーのリスト
		List<SeminorPlayerData> playerList = playerFactory.getPlayerDataList();
		//ゲームをカウント
		Counter<SeminorPlayerData> gameCounter = new Counter<>();
		for (SeminorPlayerData pd : playerList) {
			gameCounter.put(pd, 0);
		}
		//参加回数の期待値がgameNum回を超えるまで繰り返す
		// 現状の最大プレイヤーを除いたプレイヤーリスト
		while (gameCounter.get(gameCounter.getSmallest()) < gameNum) {
			int failCount = 0;
			do {
				// Example with 20 players and playerNum 15: in the first pass every count is 0, so
				// this list is empty and all 15 come from the shuffled full list. In the next pass
				// the 5 players still at 0 are taken first, and 10 more are filled in at random,
				// with the set ignoring repeats.
				List<SeminorPlayerData> candidatePlayerList = getNonMaxPlayerData(gameCounter);
				Collections.shuffle(candidatePlayerList);
				List<SeminorPlayerData> allPlayerList = new ArrayList<>(playerList);
				Collections.shuffle(allPlayerList);
				Set<SeminorPlayerData> usePlayerSet = new HashSet<>();
				// After 100 rejections within this round, one attempt skips the preference and
				// draws everything at random, and the failure count starts again from 0.
				if (failCount < 100) {
					for (SeminorPlayerData pd : candidatePlayerList) {
						if (usePlayerSet.size() >= this.playerNum) {
							break;
						}
						usePlayerSet.add(pd);
					}
				} else {
					failCount = 0;
				}
				for (SeminorPlayerData pd : allPlayerList) {
					if (usePlayerSet.size() >= this.playerNum) {
						break;
					}
					usePlayerSet.add(pd);
				}

				SeminorTask contest = new SeminorTask(usePlayerSet, playerFactory);

				if (isEnable(contest)) {
					contestList.add(contest);
					for (SeminorPlayerData pd : usePlayerSet) {
						gameCounter.add(pd);
					}
				} else {
					failCount++;
				}
				System.out.println(gameCounter);
			} while (!isSameCount(gameCounter));
		}
		return contestList;
	}

	private boolean isEnable(SeminorTask contest) {
		Counter<Role> roleCounter = new Counter<Role>();
		roleCounter.add(Role.BODYGUARD, 0);
		roleCounter.add(Role.SEER, 0);
		roleCounter.add(Role.MEDIUM, 0);
		roleCounter.add(Role.POSSESSED, 0);

		for (SeminorPlayerData pd:contest.getPlayerList()) {
			roleCounter.add(pd.getRole());
		}

		for (int value:roleCounter.values()) {
			// Seeding the four roles with 0 makes a group that lacks any of them fail here. A role
			// held by exactly six players also fails, while seven passes.
			if (value == 0 || value == MAX_ROLE) {
				return false;
			}
		}
		return true;
	}

	private List<SeminorPlayerData> getNonMaxPlayerData(Counter<SeminorPlayerData> gameCounter) {
		// Players already at the highest count are left out; when all counts are equal, the list
		// is empty.
		int max = gameCounter.get(gameCounter.getLargest());
		List<SeminorPlayerData> nonMaxList = new ArrayList<>();
		for (SeminorPlayerData pd : gameCounter) {
			if (gameCounter.get(pd) < max) {
				nonMaxList.add(pd);
			}
		}
		return nonMaxList;
	}

	private boolean isSameCount(Counter<SeminorPlayerData> gameCounter) {
		// -1 marks that no value has been seen yet, so an empty counter counts as balanced.
		int cnt = -1;
		for (int val : gameCounter.values()) {
			if (cnt == -1) {
				cnt = val;
			} else if (val != cnt) {
				return false;
			}
		}
		return true;
	}

}
