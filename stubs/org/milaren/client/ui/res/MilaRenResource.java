/* Plain stand-in for the game engine (a host program not rebuilt here): display names. */
package org.milaren.client.ui.res;

import org.milaren.common.data.Agent;
import org.milaren.common.data.Role;
import org.milaren.common.data.Team;

public interface MilaRenResource {
	String getAgentName(Agent agent);

	String getRoleName(Role role);

	String getTeamName(Team team);
}
