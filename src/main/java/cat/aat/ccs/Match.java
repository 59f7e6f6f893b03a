/*
 * Serializable record of one match between a local and a visiting side: ids, goals, status, turns,
 * names, coins and ball and field setup.
 */
package cat.aat.ccs;

import java.io.Serializable;

public class Match implements Serializable{
	
	public int id, id_local, id_visitante, local_goals, visitante_goals, status, type, pending_movements, current_movement, current_turn;
	public String opponents_rank, local_team_name, visitante_team_name, username_local, username_visitante;
	
	public int goal_limit = 3;
	public int coins = 0;
	public boolean lineup_local_pending = false, lineup_visitante_pending = false;

	public BallConfig ball;
	public FieldConfig field;
	MyTeam local, visitante;
	
	
	//This only returns the oponent.
	public String getOponentUsername(int user_id){
		// Any id other than id_local, even one in neither side, gets the local username.
		if (user_id == this.id_local) return username_visitante;
		else return username_local;
	}
}
