/*
 * A serializable player record. The adapter shows a weight, strength or posesion of 0 as "-", and
 * a player with enabled false is not clickable and gets a disabled overlay.
 */
package cat.aat.ccs;

import java.io.Serializable;
import java.util.ArrayList;

public class MyTeamPlayer implements Serializable  {
    public int id;
    public String name = "C.PLAYER";
    public String country = "";
    public String type;
    public int number = 8;
    public int size = 30;
    public int weight = 3;
    public int strength = 3;
    public int posesion = 3;
    public int offert;
    public int offert_count;
    public int PJ;
    public int PR;
    public int GF;
    public String username = "";
    /**
     * The adapter maps values 1 to 4 to status icons. At 0 no icon is shown.
     */
    public int status = 0;
    public int value = 0;
    public boolean enabled = true;
    public boolean retired = false;
    public int lineups;

    public ArrayList<MyTeamPlayerOffer> offerts;

    public Shirt shirt;
}
