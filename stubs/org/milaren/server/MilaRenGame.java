/* Plain stand-in for the game engine (a host program not rebuilt here): a small game of votes and attacks. */
package org.milaren.server;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.milaren.common.data.Agent;
import org.milaren.common.data.Role;
import org.milaren.common.data.Team;
import org.milaren.common.net.GameSetting;
import org.milaren.server.net.GameServer;

public class MilaRenGame {
	private static final int MAX_DAY = 100;
	private final GameSetting setting;
	private final GameServer server;
	private File logFile;
	private Random rand = new Random();
	private boolean showConsoleLog;
	private PrintWriter writer;
	private Map<Agent, Role> roleMap;
	private GameData gameData;
	private Team winner;

	public MilaRenGame(GameSetting setting, GameServer server) {
		this.setting = setting;
		this.server = server;
	}

	/** Logs the game to this file (parent folders are made). */
	public void setLogFile(File logFile) {
		this.logFile = logFile;
	}

	public void setRand(Random rand) {
		this.rand = rand;
	}

	public void setShowConsoleLog(boolean showConsoleLog) {
		this.showConsoleLog = showConsoleLog;
	}

	/** Plays the game; anything a player throws propagates unchanged. */
	public void start() {
		try {
			if (logFile != null) {
				File parent = logFile.getAbsoluteFile().getParentFile();
				if (parent != null) {
					parent.mkdirs();
				}
				writer = new PrintWriter(logFile, "UTF-8");
			}
			play();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			if (writer != null) {
				writer.close();
				writer = null;
			}
		}
	}

	private void play() {
		List<Agent> agentList = server.getAgentList();
		assignRoles(agentList);
		for (Agent agent : agentList) {
			server.init(agent, roleMap.get(agent));
		}
		for (Agent agent : agentList) {
			log("0,status," + agent.getAgentIdx() + "," + roleMap.get(agent) + ",ALIVE");
		}
		List<Agent> alive = new ArrayList<>(agentList);
		int day = 0;
		winner = wolves(alive).isEmpty() ? Team.VILLAGER : null;
		while (winner == null && day < MAX_DAY) {
			day++;
			Map<Agent, Integer> votes = new HashMap<>();
			for (Agent voter : alive) {
				Agent target = server.requestVote(voter, alive);
				if (alive.contains(target)) {
					log(day + ",vote," + voter.getAgentIdx() + "," + target.getAgentIdx());
					count(votes, target);
				}
			}
			Agent executed = pick(votes, alive);
			alive.remove(executed);
			log(day + ",execute," + executed.getAgentIdx() + "," + roleMap.get(executed));
			winner = judge(alive);
			if (winner != null) {
				break;
			}
			List<Agent> humans = new ArrayList<>(alive);
			humans.removeAll(wolves(alive));
			Map<Agent, Integer> attacks = new HashMap<>();
			for (Agent wolf : wolves(alive)) {
				Agent target = server.requestAttack(wolf, alive);
				if (humans.contains(target)) {
					count(attacks, target);
				}
			}
			Agent attacked = pick(attacks, humans);
			alive.remove(attacked);
			log(day + ",attack," + attacked.getAgentIdx() + "," + roleMap.get(attacked));
			winner = judge(alive);
		}
		log(day + ",result," + winner);
	}

	private void assignRoles(List<Agent> agentList) {
		roleMap = new LinkedHashMap<>();
		Map<Role, Integer> rest = new HashMap<>();
		for (Role role : Role.values()) {
			rest.put(role, setting.getRoleNum(role));
		}
		for (Agent agent : agentList) {
			Role role = server.getRequestRole(agent);
			if (role != null) {
				roleMap.put(agent, role);
				rest.put(role, rest.get(role) - 1);
			}
		}
		List<Role> pool = new ArrayList<>();
		for (Role role : Role.values()) {
			for (int i = 0; i < rest.get(role); i++) {
				pool.add(role);
			}
		}
		for (Agent agent : agentList) {
			if (!roleMap.containsKey(agent)) {
				roleMap.put(agent, pool.isEmpty() ? Role.VILLAGER : pool.remove(rand.nextInt(pool.size())));
			}
		}
		gameData = new GameData(roleMap);
	}

	private List<Agent> wolves(List<Agent> alive) {
		List<Agent> list = new ArrayList<>();
		for (Agent agent : alive) {
			if (roleMap.get(agent) == Role.WEREWOLF) {
				list.add(agent);
			}
		}
		return list;
	}

	private Team judge(List<Agent> alive) {
		int wolfNum = wolves(alive).size();
		if (wolfNum == 0) {
			return Team.VILLAGER;
		}
		return wolfNum >= alive.size() - wolfNum ? Team.WEREWOLF : null;
	}

	private static void count(Map<Agent, Integer> counts, Agent agent) {
		Integer n = counts.get(agent);
		counts.put(agent, n == null ? 1 : n + 1);
	}

	/** A random one among the most counted, or among the candidates when nothing was counted. */
	private Agent pick(Map<Agent, Integer> counts, List<Agent> candidates) {
		List<Agent> top = new ArrayList<>();
		int max = 0;
		for (Agent agent : candidates) {
			Integer n = counts.get(agent);
			if (n != null && n >= max) {
				if (n > max) {
					top.clear();
					max = n;
				}
				top.add(agent);
			}
		}
		if (top.isEmpty()) {
			top = candidates;
		}
		return top.get(rand.nextInt(top.size()));
	}

	private void log(String line) {
		if (writer != null) {
			writer.println(line);
		}
		if (showConsoleLog) {
			System.out.println(line);
		}
	}

	public Team getWinner() {
		return winner;
	}

	public GameData getGameData() {
		return gameData;
	}
}
