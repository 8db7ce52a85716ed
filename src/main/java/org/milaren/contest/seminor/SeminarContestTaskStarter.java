/*
 * Plays the roster in SeminarContestStarter.players 1000 times, four games at a time. It then
 * prints, for each player name, how many of those games it won, together with its requested role.
 */
package org.milaren.contest.seminor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ne.kuramae.torix.util.Counter;
import jp.ne.kuramae.torix.util.task.SimpleResult;
import jp.ne.kuramae.torix.util.task.TaskManager;
import jp.ne.kuramae.torix.util.task.TaskProcessViewer;

public class SeminarContestTaskStarter {
	
	public static void main(String[] args) throws InstantiationException, IllegalAccessException, ClassNotFoundException{
		
		String[][] players = SeminarContestStarter.players;
		
		Map<String, String> roleMap = new HashMap<>();
		
		// Only rows that have a role are recorded, keyed by name, so that the role column below
		// can be filled.
		for (String[] player:players) {
			if (player[1] != null)
			roleMap.put(player[2],player[1]);
		}
		
		//同時並列数4のマネージャを用意し
		TaskManager<SeminarContestTask, SimpleResult<Set<Integer>>> manager = new TaskManager<>(4);

		for (int i = 0; i < 1000; i++) {
			SeminarContest contest = new SeminarContest(players);
			SeminarContestTask task = new SeminarContestTask(contest);
			manager.addTask(task);
		}

		//マネージャをビューアーに追加すると
		TaskProcessViewer.addTaskManager(manager);
		//開始
		manager.start();

		Counter<String> winnerCounter = new Counter<>();

		List<SimpleResult<Set<Integer>>> resultList = manager.getResultList();
		for (SimpleResult<Set<Integer>> winnerSet : resultList) {
			for (int id: winnerSet.getValue()) {
				// Each winner index is a row position in players, because SeminarContest keeps the
				// rows in order and the task numbers players the same way.
				winnerCounter.add(players[id][2]);
			}
		}

		for (String name:winnerCounter) {

			String role = "";
			// A row whose role is the text "null" also prints an empty role column.
			if (roleMap.containsKey(name) && !roleMap.get(name).equals("null")) {
				role = roleMap.get(name);
				if (role == null){
					role = "";
				}
			}
			System.out.printf("%s\t%s\t%d\n",name, role, winnerCounter.get(name));
			
		}
	}
}
