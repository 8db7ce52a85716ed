/* Plain stand-in for the game engine (a host program not rebuilt here): calls the players directly. */
package org.milaren.server.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.milaren.common.data.Agent;
import org.milaren.common.data.Player;
import org.milaren.common.data.Role;

public class DirectConnectServer implements GameServer {
	private final List<Agent> agentList = new ArrayList<>();
	private final Map<Agent, Player> playerMap = new HashMap<>();
	private final Map<Player, Agent> agentMap = new HashMap<>();
	private final Map<Agent, Role> requestMap = new HashMap<>();

	/** Numbers the players 1..n in the map's order; a null role means any. */
	public DirectConnectServer(Map<Player, Role> playerRoleMap) {
		for (Map.Entry<Player, Role> e : playerRoleMap.entrySet()) {
			Agent agent = new Agent(agentList.size() + 1);
			agentList.add(agent);
			playerMap.put(agent, e.getKey());
			agentMap.put(e.getKey(), agent);
			requestMap.put(agent, e.getValue());
		}
	}

	public Agent getAgent(Player player) {
		return agentMap.get(player);
	}

	@Override
	public List<Agent> getAgentList() {
		return new ArrayList<>(agentList);
	}

	@Override
	public Role getRequestRole(Agent agent) {
		return requestMap.get(agent);
	}

	@Override
	public void init(Agent agent, Role role) {
		playerMap.get(agent).initialize(agent, role);
	}

	@Override
	public Agent requestVote(Agent agent, List<Agent> aliveList) {
		return playerMap.get(agent).vote(new ArrayList<>(aliveList));
	}

	@Override
	public Agent requestAttack(Agent agent, List<Agent> aliveList) {
		return playerMap.get(agent).attack(new ArrayList<>(aliveList));
	}
}
