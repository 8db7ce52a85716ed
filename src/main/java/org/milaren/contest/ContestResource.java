package org.milaren.contest;

import java.util.HashMap;
import java.util.Map;

import org.milaren.client.ui.res.JapaneseResource;
import org.milaren.common.data.Agent;

/**
 * Japanese resource that shows the players' own names for their agents.
 */
public class ContestResource extends JapaneseResource {

	private Map<Agent, String> nameMap = new HashMap<>();

	/**
	 * Names the agent of the i-th player (i from 0, agent number i + 1).
	 */
	public void setName(int i, String name) {
		// Agent numbers start at 1, so player 0 is stored under Agent(1).
		nameMap.put(new Agent(i + 1), name);
	}

	@Override
	public String getAgentName(Agent agent) {
		// An agent with no set name falls back to the Japanese default name.
		if (nameMap.containsKey(agent)) {
			return nameMap.get(agent);
		}
		return super.getAgentName(agent);
	}
}
