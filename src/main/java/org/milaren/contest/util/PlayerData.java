/*
 * A value object for one contest player, holding its class path, name and id. Equality and the
 * hash code use all three fields, so instances can serve as keys of role and result maps.
 */
package org.milaren.contest.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * A contest player: its class path, display name and id.
 */
public class PlayerData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String clsPath;
	private String name;
	private String id;

	public PlayerData(String clsPath, String name, String id) {
		this.clsPath = clsPath;
		this.name = name;
		this.id = id;
	}

	public String getClsPath() {
		return clsPath;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	@Override
	public int hashCode() {
		return Objects.hash(clsPath, name, id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Comparing getClass means a subclass instance, such as a SeminorPlayerData, never equals
		// a plain PlayerData with the same fields.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		PlayerData other = (PlayerData) obj;
		return Objects.equals(clsPath, other.clsPath) && Objects.equals(name, other.name)
				&& Objects.equals(id, other.id);
	}

	@Override
	public String toString() {
		// For example, name "name p1", id "p1" and class path "x.Y" give "name p1(p1)@x.Y".
		return String.format("%s(%s)@%s", name, id, clsPath);
	}
}
