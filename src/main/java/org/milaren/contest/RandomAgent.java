/*
 * A simple player that ignores its role and, for both votes and attacks, picks uniformly among the
 * living agents other than itself, returning null when none remain.
 */
package org.milaren.contest;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.milaren.common.data.Agent;
import org.milaren.common.data.Player;
import org.milaren.common.data.Role;

/**
 * Votes and attacks a random living agent other than itself.
 */
public class RandomAgent implements Player {

	private Agent me;
	private Random rand = new Random();

	@Override
	public void initialize(Agent me, Role role) {
		this.me = me;
	}

	@Override
	public Agent vote(List<Agent> aliveList) {
		return chooseOther(aliveList);
	}

	@Override
	public Agent attack(List<Agent> aliveList) {
		return chooseOther(aliveList);
	}

	/**
	 * Null when no other agent is alive.
	 */
	private Agent chooseOther(List<Agent> aliveList) {
		// A copy is used so the caller's list is not changed; remove(me) drops only the first
		// match.
		List<Agent> candidates = new ArrayList<>(aliveList);
		candidates.remove(me);
		if (candidates.isEmpty()) {
			return null;
		}
		// For example, with 3 candidates nextInt(3) gives an index from 0 to 2.
		return candidates.get(rand.nextInt(candidates.size()));
	}
}
