/* Plain stand-in for the game engine (a host program not rebuilt here): the agents and their roles. */
package org.milaren.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.milaren.common.data.Agent;
import org.milaren.common.data.Role;

public class GameData {
	private final Map<Agent, Role> roleMap;

	GameData(Map<Agent, Role> roleMap) {
		this.roleMap = new LinkedHashMap<>(roleMap);
	}

	public Role getRole(Agent agent) {
		return roleMap.get(agent);
	}

	public List<Agent> getAgentList() {
		return new ArrayList<>(roleMap.keySet());
	}
}
