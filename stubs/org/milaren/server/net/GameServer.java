/* Plain stand-in for the game engine (a host program not rebuilt here): what the game talks to. */
package org.milaren.server.net;

import java.util.List;

import org.milaren.common.data.Agent;
import org.milaren.common.data.Role;

public interface GameServer {
	List<Agent> getAgentList();

	Role getRequestRole(Agent agent);

	void init(Agent agent, Role role);

	Agent requestVote(Agent agent, List<Agent> aliveList);

	Agent requestAttack(Agent agent, List<Agent> aliveList);
}
