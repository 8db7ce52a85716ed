/*
 * Plays a number of games in order among one fixed list of players and collects one GameResult per
 * game. Every game builds fresh players and wraps each one in a GuardPlayer. Each guard runs every
 * initialize, vote and attack call on a daemon thread pool that all games of one invokeTask share,
 * and waits at most timeLimit ms for it. If a player cannot be built, throws, or runs past the
 * limit, the whole task ends with a PlayerException for that player, and an interrupt while
 * waiting becomes a ContestRuntimeException. The pool is shut down and the elapsed time is
 * recorded whether the task succeeds or fails.
 */
package org.milaren.contest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jp.ne.kuramae.torix.util.task.SimpleResult;
import jp.ne.kuramae.torix.util.task.Task;

import org.milaren.common.data.Agent;
import org.milaren.common.data.Player;
import org.milaren.common.data.Role;
import org.milaren.common.net.GameSetting;
import org.milaren.common.util.CalendarTools;
import org.milaren.contest.util.GameResult;
import org.milaren.contest.util.PlayerData;
import org.milaren.server.MilaRenGame;
import org.milaren.server.net.DirectConnectServer;

/**
 * Plays a number of games among the same players, each game with freshly built players. A player
 * that fails to build, throws, or takes longer than the time limit ends the task with a
 * PlayerException.
 */
public class ContestTask implements Task<SimpleResult<List<GameResult>>> {

	private static final long serialVersionUID = 1L;

	/**
	 * The default limit in ms for each guarded player call, used by the four-argument constructor.
	 */
	private static final long DEFAULT_TIME_LIMIT = 1000;

	private long gameSetId;
	private List<PlayerData> playerDataList;
	private File libDir;
	private int games;
	private long timeLimit;
	private boolean isLog = true;
	/**
	 * Set in invokeTask's finally block, so it also holds the elapsed ms when a game failed part
	 * way.
	 */
	private long timeToInvoke;

	public ContestTask(long gameSetId, Collection<PlayerData> players, File libDir, int games) {
		this(gameSetId, players, libDir, games, DEFAULT_TIME_LIMIT);
	}

	/**
	 * @param timeLimit ms allowed for each call into a player
	 */
	public ContestTask(long gameSetId, Collection<PlayerData> players, File libDir, int games, long timeLimit) {
		this.gameSetId = gameSetId;
		// The players are copied into a list, so their order is fixed; every game seats the
		// players in this order.
		this.playerDataList = new ArrayList<>(players);
		this.libDir = libDir;
		this.games = games;
		this.timeLimit = timeLimit;
	}

	@Override
	public SimpleResult<List<GameResult>> invokeTask() {
		long startTime = System.currentTimeMillis();
		// Daemon threads keep the JVM from waiting on a player call that ignores the interrupt
		// sent when a call times out.
		ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r);
				thread.setDaemon(true);
				return thread;
			}
		});
		try {
			List<GameResult> resultList = new ArrayList<>();
			for (int i = 0; i < games; i++) {
				resultList.add(playGame(executor));
			}
			return new SimpleResult<List<GameResult>>(resultList);
		} finally {
			// shutdownNow interrupts any player call still running, on success as well as after a
			// PlayerException.
			executor.shutdownNow();
			timeToInvoke = System.currentTimeMillis() - startTime;
		}
	}

	private GameResult playGame(ExecutorService executor) {
		// The guards are the keys, not the raw players, so every call the server makes goes
		// through the time limit; LinkedHashMap keeps them in player-list order.
		Map<Player, Role> playerMap = new LinkedHashMap<>();
		List<GuardPlayer> guardList = new ArrayList<>();
		for (PlayerData pd : playerDataList) {
			// createPlayer runs on this thread before the guard exists, so building a player is
			// not time-limited.
			GuardPlayer guard = new GuardPlayer(pd, createPlayer(pd), executor);
			guardList.add(guard);
			playerMap.put(guard, null);
		}
		DirectConnectServer server = new DirectConnectServer(playerMap);
		MilaRenGame game = new MilaRenGame(GameSetting.getDefaultGame(playerMap.size()), server);
		if (isLog) {
			// Strips whitespace, dashes, slashes and colons from the date-time text so it fits in
			// a file name. Appending System.nanoTime gives two games started in the same second
			// different names.
			String timeString = CalendarTools.toDateTime(System.currentTimeMillis()).replaceAll("[\\s-/:]", "");
			game.setLogFile(new File(String.format("log/contest%s%d.log", timeString, System.nanoTime())));
		}
		game.setRand(new Random());
		game.setShowConsoleLog(false);
		game.start();

		Map<PlayerData, Role> roleMap = new LinkedHashMap<>();
		for (GuardPlayer guard : guardList) {
			// Each role is looked up through the agent the server gave that guard, and is keyed by
			// PlayerData, so the result does not hold the per-game Player objects.
			roleMap.put(guard.playerData, game.getGameData().getRole(server.getAgent(guard)));
		}
		return new GameResult(roleMap, game.getWinner());
	}

	private Player createPlayer(PlayerData pd) {
		try {
			return new PlayerFactory(libDir).createPlayer(pd);
		} catch (Exception | LinkageError e) {
			throw new PlayerException(pd, String.format("Fail to create player %s", pd), e);
		}
	}

	public void setLog(boolean isLog) {
		this.isLog = isLog;
	}

	public List<PlayerData> getPlayerDataList() {
		return playerDataList;
	}

	/**
	 * @return ms the last invokeTask took
	 */
	public long getTimeToInvoke() {
		return timeToInvoke;
	}

	/**
	 * Runs every call into the player on the executor, within the time limit.
	 */
	private class GuardPlayer implements Player {
		private PlayerData playerData;
		private Player player;
		private ExecutorService executor;

		GuardPlayer(PlayerData playerData, Player player, ExecutorService executor) {
			this.playerData = playerData;
			this.player = player;
			this.executor = executor;
		}

		@Override
		public void initialize(final Agent me, final Role role) {
			call("initialize", new Callable<Void>() {
				@Override
				public Void call() {
					player.initialize(me, role);
					return null;
				}
			});
		}

		@Override
		public Agent vote(final List<Agent> aliveList) {
			return call("vote", new Callable<Agent>() {
				@Override
				public Agent call() {
					return player.vote(aliveList);
				}
			});
		}

		@Override
		public Agent attack(final List<Agent> aliveList) {
			return call("attack", new Callable<Agent>() {
				@Override
				public Agent call() {
					return player.attack(aliveList);
				}
			});
		}

		private <V> V call(String method, Callable<V> callable) {
			// The call runs on the pool while this thread waits at most timeLimit ms for its
			// result.
			Future<V> future = executor.submit(callable);
			try {
				return future.get(timeLimit, TimeUnit.MILLISECONDS);
			} catch (ExecutionException e) {
				throw new PlayerException(playerData, String.format("%s threw in %s", playerData, method), e.getCause());
			} catch (TimeoutException e) {
				// cancel(true) interrupts the player's thread. The new TimeoutException carries
				// the same text as the message.
				future.cancel(true);
				String text = String.format("%s took more than %d ms in %s", playerData, timeLimit, method);
				throw new PlayerException(playerData, text, new TimeoutException(text));
			} catch (InterruptedException e) {
				future.cancel(true);
				// Restores the interrupt flag, which catching InterruptedException cleared, before
				// the interrupt is rethrown as an unchecked exception.
				Thread.currentThread().interrupt();
				throw new ContestRuntimeException(e);
			}
		}
	}
}
