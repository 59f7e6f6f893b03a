/*
 * Holds a snapshot of the game state for one move of a match: both teams, the ball, the players,
 * the turn, the remaining moves and, for a touch move, the swipe data. The three setters
 * (setTactical, startMovement, endMovement) each deep-copy the live objects, so later changes to
 * the running game do not alter the snapshot. generatePlayers re-points each copied player at the
 * copied teams. serialize encodes a clone of the object with Java serialization into URL-safe
 * Base64 and stores it in a transient field that is never itself serialized.
 */
package cat.aat.ccs;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class MatchMovement implements Serializable,Cloneable {
    public Coordinate TouchStart;
    public Coordinate TouchEnd;
    public long timeDiff;
    public int playerSelected;
    public boolean finished;
    public int user;
    public int game_mode = 0;
    public int match_id;
    public int match_movement;
    public Team local;
    public Team visitante;
    public Ball ball;
    public int tactical = 0;
    public ArrayList<Player> players = new ArrayList<Player>();
    /**
     * Starts at 3 and is overwritten by each of the three setters with the value passed in.
     */
    public int remaining_moves = 3;
    public int current_turn;
    /**
     * Marked transient, as are downloaded and tacticToSend, so these fields are left out of the
     * bytes that serialize produces and are restored to defaults on deserialization.
     */
    transient public String serialitzation;
    transient public boolean downloaded = false;
    transient public boolean tacticToSend = false;

    public MatchMovement(int u, int m, int mm){
        this.user = u;
        this.match_id = m;
        this.match_movement = mm;
        this.tactical = 0;
    }

    public MatchMovement(int u, int m, int mm, int gm, int t){
        this.user = u;
        this.match_id = m;
        this.match_movement = mm;
        this.tactical = t;
    }

    /**
     * Marks the snapshot as a tactic to send and copies the state. It leaves TouchStart, TouchEnd,
     * timeDiff, playerSelected and finished as they were.
     */
    public void setTactical(Team local, Team visitante, int game_mode, int current_turn, int remaining_moves, Ball ball, ArrayList<Player> players){
        this.tacticToSend = true;
        this.local = local.clone();
        this.visitante = visitante.clone();
        this.game_mode = game_mode;
        this.ball = ball.clone();
        this.players = generatePlayers(players, this.local, this.visitante);
        this.current_turn = current_turn;
        this.remaining_moves = remaining_moves;
    }

    /**
     * Copies the touch coordinates through Coordinate's copy constructor, so the caller may reuse
     * its own objects. finished is not touched here.
     */
    public void startMovement(Team local, Team visitante, int game_mode, Coordinate coord_ini, Coordinate coord_fin, long timeDiff, int playerSelected, int current_turn, int remaining_moves, Ball ball, ArrayList<Player> players){
        this.local = local.clone();
        this.visitante = visitante.clone();
        this.game_mode = game_mode;
        this.TouchStart = new Coordinate(coord_ini);
        this.TouchEnd = new Coordinate(coord_fin);
        this.timeDiff = timeDiff;
        this.playerSelected = playerSelected;
        this.ball = ball.clone();
        this.players = generatePlayers(players, this.local, this.visitante);
        this.current_turn = current_turn;
        this.remaining_moves = remaining_moves;
    }

    /**
     * Clears the swipe data, using null coordinates and -1 for timeDiff and playerSelected, sets
     * finished, and copies the state reached after the move.
     */
    public void endMovement(Team local, Team visitante, int game_mode, int current_turn, int remaining_moves, Ball ball, ArrayList<Player> players){
        this.TouchStart = null;
        this.TouchEnd = null;
        this.timeDiff = -1;
        this.playerSelected = -1;
        this.local = local.clone();
        this.visitante = visitante.clone();
        this.game_mode = game_mode;
        this.finished = true;
        this.ball = ball.clone();
        this.players = generatePlayers(players, this.local, this.visitante);
        this.current_turn = current_turn;
        this.remaining_moves = remaining_moves;
    }

    /**
     * Returns this with serialitzation filled on success, or null if writing throws IOException.
     * Any non-serializable object reachable from the fields makes writeObject throw
     * NotSerializableException, which is an IOException. The object written is a clone, so the
     * encoded graph is the deep copy built by clone.
     */
    public MatchMovement serialize() {
        ObjectOutput out = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(this.clone());
            out.close();
            // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP leaves out line
            // breaks, so the result is one unbroken string.
            serialitzation = Base64.encodeToString(bos.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (IOException e) {
            return null;
        }

        return this;
    }

    /**
     * super.clone copies every field shallowly, and then the teams, the ball and the players are
     * replaced with copies. TouchStart and TouchEnd stay shared with the original.
     */
    @Override
    public MatchMovement clone() {
        MatchMovement clon = null;
        try {
            clon = (MatchMovement) super.clone();
            if(clon.local != null)
                clon.local = clon.local.clone();
            if(clon.visitante != null)
                clon.visitante = clon.visitante.clone();
            if(clon.ball != null)
                clon.ball = clon.ball.clone();
            if(clon.players != null)
                clon.players = generatePlayers(clon.players, clon.local, clon.visitante);
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone does not throw here; if it ever did,
            // the method would return null.
            e.printStackTrace();
            clon = null;
        }
        return clon;
    }

    /**
     * Each player is cloned and its team reference is swapped for the local or visitante argument,
     * chosen by isLocal on the player's old team. An empty list gives an empty list, and a null
     * list throws NullPointerException in the loop.
     */
    public ArrayList<Player> generatePlayers(ArrayList<Player> playersOriginal, Team local, Team visitante){
        ArrayList<Player> playersNew = new ArrayList<Player>();
        for(Player p:playersOriginal){
            Player pl = p.clone();
            if(pl.team.isLocal())
                pl.team = local;
            else
                pl.team = visitante;
            playersNew.add(pl);
        }
        return playersNew;
    }
}
