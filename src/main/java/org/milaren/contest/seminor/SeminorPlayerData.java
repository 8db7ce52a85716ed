package org.milaren.contest.seminor;

import org.milaren.common.data.Role;
import org.milaren.contest.util.PlayerData;

/**
 * A seminar player: its class path, requested role and name (the name is also its id).
 */
public class SeminorPlayerData extends PlayerData {

	private static final long serialVersionUID = 1L;

	private Role role;

	/**
	 * @param role a Role name; null, empty or "null" requests no role
	 */
	public SeminorPlayerData(String classPath, String role, String name) {
		// The name is passed as both name and id, so two lines with the same class path and name
		// are equal players.
		super(classPath, name, name);
		if (role != null && !role.isEmpty() && !role.equals("null")) {
			// Role.valueOf throws IllegalArgumentException for any other text that is not a Role
			// name.
			this.role = Role.valueOf(role);
		}
	}

	public String getClassPath() {
		return getClsPath();
	}

	/**
	 * @return the requested role, or null for none
	 */
	public Role getRole() {
		return role;
	}

	@Override
	public String toString() {
		return getName();
	}
}
