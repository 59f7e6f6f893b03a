/*
 * Serializable record of a match request between a local and a visitante user, with goal limit,
 * coins, lineup flag and the opponent's rank.
 */
package cat.aat.ccs;

import java.io.Serializable;

public class MatchRequest implements Serializable {
    public int id;
    public int id_local;
    public String username_local;
    public int id_visitante;
    public String username_visitante;
    public int goal_limit;
    public int coins;
    public boolean lineup;
    public String opponents_rank;

    /**
     * Returns the other side's username. Any id other than id_local, including one that matches
     * neither side, yields username_local.
     */
    public String getOponentUsername(int loggedInUser) {
        if(loggedInUser == this.id_local)
            return this.username_visitante;
        else
            return this.username_local;
    }
}
