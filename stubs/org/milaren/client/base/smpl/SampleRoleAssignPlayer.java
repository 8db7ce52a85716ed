/* Plain stand-in for the game engine (a host program not rebuilt here): a sample player choosing the first other agent. */
package org.milaren.client.base.smpl;

import java.util.List;

import org.milaren.common.data.Agent;
import org.milaren.common.data.Player;
import org.milaren.common.data.Role;

public class SampleRoleAssignPlayer implements Player {
	private Agent me;

	@Override
	public void initialize(Agent me, Role role) {
		this.me = me;
	}

	@Override
	public Agent vote(List<Agent> aliveList) {
		return firstOther(aliveList);
	}

	@Override
	public Agent attack(List<Agent> aliveList) {
		return firstOther(aliveList);
	}

	private Agent firstOther(List<Agent> aliveList) {
		for (Agent agent : aliveList) {
			if (!agent.equals(me)) {
				return agent;
			}
		}
		return null;
	}
}
