/*
 * Runs a single ContestTask in the calling thread over ten entries that all use InabaPlayer, named
 * and identified player0 through player9, with ./workspace as its directory.
 */
package org.milaren.contest.bin;

import inaba.player.InabaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.milaren.contest.ContestTask;
import org.milaren.contest.util.PlayerData;

public class SingleContestTest {

	public static void main(String[] args) {
		List<PlayerData> list = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			list.add(new PlayerData(InabaPlayer.class.getName(), "player" + i, "player" + i));
		}

		ContestTask task = new ContestTask(0L,list,new File("./workspace"),100);
		
		task.invokeTask();
	}

}
