/*
 * Tests PreContest using a temporary property file. It checks that a throwing player is dropped
 * with its exception recorded, that the task list seats every player equally often, and that a
 * timed-out task counts its player.
 */
package org.milaren.contest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import jp.ne.kuramae.torix.util.Counter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.milaren.contest.util.PlayerData;

public class PreContestTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	PreContest contest(int games, long timeLimit, PlayerData... players) throws Exception {
		File prop = tmp.newFile();
		Fixture.property(prop, games, timeLimit);
		// The players are passed as a modifiable ArrayList, and the temporary root serves as the
		// folder argument.
		return new PreContest(prop, new ArrayList<>(Arrays.asList(players)), tmp.getRoot());
	}

	static PlayerData pd(Class<?> cls, String id) {
		// The id is used as both the name and the id.
		return new PlayerData(cls.getName(), id, id);
	}

	@Test
	public void playerTestRemovesThrowingPlayer() throws Exception {
		PlayerData good = pd(RandomAgent.class, "good"), bad = pd(Fixture.Thrower.class, "bad");
		PreContest pc = contest(1, 1000, good, bad);
		pc.test(pc.getTestTaskList());
		assertEquals(Arrays.asList(good), pc.getPlayerDataList());
		assertEquals(Collections.singleton(bad), pc.getPlayerExceptionMap().keySet());
		// The first recorded exception must be the Thrower's own IllegalStateException, the cause
		// that ContestTask passes on, not the PlayerException wrapper.
		assertTrue(pc.getPlayerExceptionMap().get(bad).get(0) instanceof IllegalStateException);
	}

	@Test
	public void taskListGivesEveryPlayerTheSameGames() throws Exception {
		PlayerData[] players = new PlayerData[20];
		for (int i = 0; i < players.length; i++) {
			players[i] = pd(RandomAgent.class, "q" + i);
		}
		Counter<PlayerData> seats = new Counter<>();
		for (ContestTask task : contest(1, 1000, players).getTaskList(2, 1)) {
			for (PlayerData pd : task.getPlayerDataList()) {
				seats.add(pd);
			}
		}
		// All 20 players must sit in the same number of tasks, at least 2 for the arguments (2,
		// 1).
		int n = seats.get(players[0]);
		assertTrue(n >= 2);
		for (PlayerData pd : players) {
			assertEquals(n, (int) seats.get(pd));
		}
	}

	@Test(timeout = 120000)
	public void startMarksPlayersOfTimedOutTask() throws Exception {
		PlayerData sleeper = pd(Fixture.Sleeper.class, "sleeper");
		// The Sleeper's 40 s initialize stays under this 60000 ms call limit, so the timeout
		// counted below comes from start itself and not from the guarded call.
		PreContest pc = contest(1, 60000, sleeper);
		assertTrue(pc.start(pc.getTaskList(1, 1)));
		assertEquals(1, (int) pc.getTimeoutCandidate().get(sleeper));
	}
}
