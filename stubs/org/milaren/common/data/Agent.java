/* Plain stand-in for the game engine (a host program not rebuilt here): an agent, known by its number. */
package org.milaren.common.data;

import java.io.Serializable;

public class Agent implements Serializable {
	private static final long serialVersionUID = 1L;
	private final int agentIdx;

	public Agent(int agentIdx) {
		this.agentIdx = agentIdx;
	}

	public int getAgentIdx() {
		return agentIdx;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Agent && ((Agent) o).agentIdx == agentIdx;
	}

	@Override
	public int hashCode() {
		return agentIdx;
	}

	@Override
	public String toString() {
		return String.format("Agent[%02d]", agentIdx);
	}
}
