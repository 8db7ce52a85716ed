/* Plain stand-in for the game engine (a host program not rebuilt here): Japanese display names. */
package org.milaren.client.ui.res;

import org.milaren.common.data.Agent;
import org.milaren.common.data.Role;
import org.milaren.common.data.Team;

public class JapaneseResource implements MilaRenResource {
	private static final String[] ROLE_NAMES = {"村人", "占い師", "霊能者", "狩人", "共有者", "狂人", "人狼"};

	@Override
	public String getAgentName(Agent agent) {
		return String.format("エージェント[%02d]", agent.getAgentIdx());
	}

	@Override
	public String getRoleName(Role role) {
		return ROLE_NAMES[role.ordinal()];
	}

	@Override
	public String getTeamName(Team team) {
		return team == Team.WEREWOLF ? "人狼" : "村人";
	}
}
