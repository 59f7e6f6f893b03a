/*
 * A plain offer record: player and user ids, the username, an offered value and a shirt.
 */
package cat.aat.ccs;

public class MyTeamPlayerOffer {
    public int player;
    public int user;
    public String username;
    public int value;
    public Shirt shirt;
}
