/* Plain stand-in for the game engine (a host program not rebuilt here): what a game program implements. */
package org.milaren.common.data;

import java.util.List;

public interface Player {
	void initialize(Agent me, Role role);

	Agent vote(List<Agent> aliveList);

	Agent attack(List<Agent> aliveList);
}
