package cat.aat.ccs;

import java.io.Serializable;

/**
 * One side of a match: owner, score, turn and counters. It travels inside the serialized
 * MatchMovement, so the environment is static and the shirt (with its bitmaps) is not sent.
 */
public class Team implements Serializable, Cloneable {
	/**
	 * Static, so it is not serialized; after deserialization loadStatics must set it before
	 * isOnline is called.
	 */
	private static Environtment e;

	public int id;
	private boolean local;
	public String name;
	/**
	 * Transient, so a deserialized team has a null shirt.
	 */
	public transient Shirt shirt;
	public boolean isCurrentTurn = false;
	public int goals = 0;
	public int passivity = 0;
	public int remainingChanges = 3;

	/**
	 * @param id user id of the team's owner
	 */
	public Team(Environtment env, int id, boolean isLocal, String name, Shirt shirt) {
		e = env;
		this.id = id;
		this.local = isLocal;
		this.name = name;
		this.shirt = shirt;
	}

	public void loadStatics(Environtment env) {
		e = env;
	}

	public boolean isLocal() {
		return local;
	}

	public boolean isVisitante() {
		return !local;
	}

	/** Played from another device: a server match team not owned by this user. */
	public boolean isOnline() {
		return e.MatchIsOnline() && id != e.user;
	}

	@Override
	public Team clone() {
		try {
			// Shallow copy: the clone shares the same shirt and name objects.
			return (Team) super.clone();
		} catch (CloneNotSupportedException ex) {
			// Unreachable while the class implements Cloneable.
			return null;
		}
	}
}
