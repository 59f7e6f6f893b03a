/*
 * A serializable lineup with an id, a name, a training value and its players.
 */
package cat.aat.ccs;

import java.io.Serializable;
import java.util.ArrayList;

public class MyTeamLineup implements Serializable  {
    int id;
    String name;
    int training;
    ArrayList<MyTeamPlayer> players = new ArrayList<MyTeamPlayer>();
}
