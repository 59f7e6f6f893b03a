package cat.aat.ccs;

import java.util.ArrayList;

/**
 * A user as shown in the ranking and on a profile: position, points (rank_value / 100), shirt,
 * won (pg), lost (pp) and played (pj) matches, goals for (gf) and against (gc), and squad.
 */
public class User {
	int id;
	String username;
	int ranking;
	/**
	 * A ranking_old of 0 means no earlier position, and the adapter then shows no arrow.
	 */
	int ranking_old;
	int rank_value;
	Shirt shirt;
	int pg, pp, pj, gf, gc;
	ArrayList<MyTeamPlayer> players = new ArrayList<MyTeamPlayer>();

	public User() {
	}
}
