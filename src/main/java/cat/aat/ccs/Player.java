/*
 * Models one player piece on an Android canvas field: its stats, position, turn-based motion,
 * collisions with walls, ball and other players, and its drawing. A static Environtment shared by
 * all players supplies field size, game mode, physics helpers and fault reporting, so loadStatics
 * must run on some instance before sizes, moves or drawing are used. During placement
 * setTacticalPosition checks a requested coordinate against the rules of the current mode and
 * nudges it off other players. During play move starts a shot, updatePosition advances it each
 * tick and resolves hits, and endMove tells the environment once every piece has stopped. onDraw
 * and drawPosesion render the piece, its selection cues and its stats each frame.
 */
package cat.aat.ccs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.TypedValue;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable state covers identity, stats, positions, fault and card counts and the team link.
 * Transient fields hold per-movement physics and animation state. After deserialization they hold
 * Java defaults (zero, false, null) and ignore their initialisers.
 */
public class Player implements Serializable, Cloneable {

    public String Name = "C.PLAYER";
    public String Type;
    public String Country = "ES";
    public int Number = 8;

    public int statSize = 30; // Divided by 10 for do true size
    public int statWeight = 3; // Between 1-5
    public int statStrength = 3; // Between 1-5
    public int statPosesion = 3; // Between 1-5

    /**
     * Position is the live coordinate that physics and placement change. StartPosition keeps the
     * starting spot that setToStartPosition restores, for example after a second card.
     */
    public Coordinate Position = new Coordinate(0,0);
    public Coordinate StartPosition = new Coordinate(0,0);

    /**
     * hasPosesion gates the possession rings in drawPosesion and removes the pulsing halo in
     * onDraw. ballTouchedInThisMovement is set by a ball hit, and it spares both players in a
     * contact from a foul charge.
     */
    public transient boolean hasPosesion = false;
    public transient boolean ballTouchedInThisMovement = false;
    /**
     * Two ring animation counters kept 100 apart so drawPosesion's rings alternate; after
     * deserialization both read 0 and drawPosesion restores the 0/100 pair.
     */
    private transient int currentTurnTime1 = 0;
    private transient int currentTurnTime2 = 100;
    /**
     * faults counts fouls since the last automatic card. card counts cards shown. Two or more
     * cards make isAvailable false, which drops the player from collisions and drawing.
     */
    public int faults = 0;
    public int card = 0;

    public int Id;
    public int playerId;
    public Team team;

    /**
     * angle (radians) and speed describe the current shot, and aceleration is the extra per-tick
     * slowdown from move. movement is true while the piece travels. movementFromWall marks a wall
     * bounce, so getSpeedForColision then reports a fixed 5.
     */
    public transient double angle = 0;
    public transient double speed;
    public transient double aceleration;
    public transient boolean movement;
    public transient boolean movementSelected;
    public transient boolean tacticalSelected;
    public transient boolean movementFromWall = false;

    /**
     * currentTurnTime pulses the selectable halo in onDraw; mask caches the scaled bitmap built by
     * getMask.
     */
    private transient int currentTurnTime = 0;
    private transient boolean currentTurnTimeDirection = true;
    private transient Bitmap mask;
    private transient Bitmap ball_posesion;

    /**
     * Icons and the environment are static, so every Player shares them, and loadStatics on any
     * one instance sets them for all.
     */
    private static Bitmap mt_icon_weight;
    private static Bitmap mt_icon_strength;
    private static Bitmap mt_icon_posesion;
    private static Environtment e;


    /**
     * Stats are stored unchecked: the 1-5 ranges noted on the fields are not enforced, and values
     * outside them fall to the default branches of getPower and getDecodedStatPosesion.
     */
    public Player(Team t, int id, int pId, String name, String type, String country, int number, int size, int weight, int strength, int posesion, Coordinate position) {
        this.team = t;
        this.Id = id;
        this.playerId = pId;
        this.Name = name;
        this.Type = type;
        this.Country = country;
        this.Number = number;
        this.statSize = size;
        this.statWeight = weight;
        this.statStrength = strength;
        this.statPosesion = posesion;
        this.StartPosition.set(position);
        this.Position.set(position);
    }

    /**
     * Must run before any method that reads e or the icons. It decodes each icon resource and
     * scales it to px(20) square, replacing the shared bitmaps for all players.
     */
    public void loadStatics(Environtment environment) {
        this.e = environment;
        this.mt_icon_weight = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(e.activity.getResources(), R.drawable.player_weight_icon), e.px(20.0), e.px(20.0), true);
        this.mt_icon_strength = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(e.activity.getResources(), R.drawable.player_strength_icon), e.px(20.0), e.px(20.0), true);
        this.mt_icon_posesion = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(e.activity.getResources(), R.drawable.player_posesion_icon), e.px(20.0), e.px(20.0), true);
    }

    /**
     * Changing the type forces getMask to rebuild, so the cached bitmap switches from the
     * field-player mask to the goalkeeper one.
     */
    public void toGk() {
        Type = "GK";
        getMask(true);
    }

    public void setPosition(Coordinate c) {
        Position.set(c);
    }

    public void setToStartPosition() {
        Position.set(StartPosition);
    }

    /**
     * Shows the stored size in tenths, so statSize 30 gives "3.0" and 25 gives "2.5".
     */
    public String getSizeString() {
        return Double.toString((double)statSize/10);
    }

    public String getWeightString() {
        return Integer.toString(statWeight);
    }

    public String getStrengthString() {
        return Integer.toString(statStrength);
    }

    public String getPosesionString() {
        return Integer.toString(statPosesion);
    }

    /**
     * Scales the stat with field width. At width 600 the factor is 2, so statSize 30 gives 60
     * field units. getRadius truncates this to an int.
     */
    public double getSize() {
        return statSize*(e.getFieldWidth()/300);
    }

    /**
     * Mass used in collision exchanges: weight 3 and strength 3 give 90, weight 5 and strength 5
     * give 250.
     */
    public int getWeight() {
        return statWeight*statStrength*10;
    }

    /**
     * Maps weight 1-4 to a multiplier from 0.80 to 0.95 in steps of 0.05; weight 5 or any other
     * value keeps 1.0. It scales the impulse this player gives in a hit and sets the card
     * thresholds in DetectCollision.
     */
    public double getPower() {
        double power = 1;
        switch (statWeight) {
            case 1: power = 0.80; break;
            case 2: power = 0.85; break;
            case 3: power = 0.90; break;
            case 4: power = 0.95; break;
            default: break;
        }
        return power;
    }

    /**
     * Both divisions are integer divisions, so strength 3 and weight 3 give 1 + 0 = 1.0, and
     * weight adds 1 only at 5. updatePosition multiplies this by the field friction on every tick.
     */
    public double getFriction() {
        return statStrength / 2 + statWeight / 5;
    }

    /**
     * After a wall bounce the collision speed is fixed at 5, which is above the foul threshold of
     * 4 in DetectCollision.
     */
    public double getSpeedForColision () {
        return (movementFromWall) ? 5 : speed;
    }

    public boolean isAvailable() {
        return (card < 2) ? true : false;
    }

    public int getRadius() {
        return (int) getSize();       
    }

    /**
     * Draws the piece 20% larger while it is selected in tactical mode; physics keep using
     * getRadius.
     */
    public int getDrawRadius() {
        return (e.inTacticalMode() && tacticalSelected) ? (int)(getRadius()*1.2) : getRadius();
    }

    /**
     * Gives 27 to 75 in steps of 12 for possession 1 to 5, and 49 for any other value.
     * getPosesionRadius adds it to the radius, so radius 60 with possession 3 gives 111.
     */
    public int getDecodedStatPosesion() {
        int finalPosesion;
        switch (statPosesion) {
            case 1: finalPosesion = 27; break;
            case 2: finalPosesion = 39; break;
            case 3: finalPosesion = 51; break;
            case 4: finalPosesion = 63; break;
            case 5: finalPosesion = 75; break;
            default: finalPosesion = 49; break;
        }
        return finalPosesion;
    }

    public int getPosesionRadius() {
        return getRadius() + getDecodedStatPosesion();
    }

    /**
     * Checks a requested placement c and commits it only if every rule passes. Each pass re-checks
     * field bounds, small-area rules, the TACTICAL, FAULT and PENALTY rules, overlaps and ball
     * clearance. An overlap moves c to touch the other player and the pass repeats, up to 100
     * passes. c itself is changed through set, including the penalty goalkeeper snap, even when
     * the placement is finally rejected.
     */
    public void setTacticalPosition(Field f, Coordinate c, ArrayList<Player> players, Ball ball) {
        boolean playerPositionChanged;
        boolean areaPositionOk;
        int loops = 0;
        // areaPositionOk starts again from true on each pass, so only the rule results of the
        // final pass decide.
        do {
            loops++;
            playerPositionChanged = false;
            areaPositionOk = true;
            // The whole circle, radius included, must fit inside the full field.
            if (f.fullField.inAreaInclude(c,getRadius()))
                areaPositionOk &= true;
            else
                areaPositionOk &= false;

            // In tactical placement a field player may not overlap its own small area in these
            // cases: the mode is TACTICAL; its team has the turn and the ball lies beyond its
            // big-area edge; or the other team has the turn and the ball is farther from its goal
            // centre than the big-area depth plus a ball diameter plus half a goal width.
            // Goalkeepers are exempt.
            if (e.inTacticalMode()) { // inTacticalMode
                if (team.isLocal()) {

                    // Los jugadores de campo no pueden entrar en el area pequeña segun el modo y la posicion del balon
                    if (((e.getGameMode().equals("TACTICAL")) || 
                        (team.isCurrentTurn && (ball.Position.getY() + ball.getRadius() > f.localBigArea.end.getY())) ||
                        (!team.isCurrentTurn && (e.distance(ball.Position, new Coordinate(e.getFieldWidth()/2,0)) > (f.localBigArea.end.getY() - f.localBigArea.start.getY()) + ball.getRadius()*2 + e.getFieldGoalSize()/2))) &&
                        f.localSmallArea.inAreaExclude(c,getRadius()) && !Type.equals("GK")) areaPositionOk &= false;
                } else {

                    // Los jugadores de campo no pueden entrar en el area pequeña segun el modo y la posicion del balon
                    if (((e.getGameMode().equals("TACTICAL")) || 
                        (team.isCurrentTurn && (ball.Position.getY() - ball.getRadius() < f.visitanteBigArea.start.getY())) ||
                        (!team.isCurrentTurn && (e.distance(ball.Position, new Coordinate(e.getFieldWidth()/2,e.getFieldHeight())) > (f.visitanteBigArea.end.getY() - f.visitanteBigArea.start.getY()) + ball.getRadius()*2 + e.getFieldGoalSize()/2))) &&
                        f.visitanteSmallArea.inAreaExclude(c,getRadius()) && !Type.equals("GK")) areaPositionOk &= false;
                }
            }

            // TACTICAL mode also confines each team to its own half (localField or
            // visitanteField). It keeps the team without the turn out of a circle around the field
            // centre, with radius half a goal width plus the player's radius.
            if (e.getGameMode().equals("TACTICAL")) {

                if (team.isLocal()) {
                    // Comprueba si la coordenada esta dentro del area de campo de local
                    if (f.localField.inAreaInclude(c,getRadius())) areaPositionOk &= true;
                    else areaPositionOk &= false;
                } else {
                    // Comprueba si la coordenada esta dentro del area de campo de visitante
                    if (f.visitanteField.inAreaInclude(c,getRadius())) areaPositionOk &= true;
                    else areaPositionOk &= false;
                }

                // El equipo que no tiene el turno no puede colocarse dentro del circulo central
                if ((!team.isCurrentTurn && e.distance(c, new Coordinate(e.getFieldWidth()/2,e.getFieldHeight()/2)) <= getRadius()+e.getFieldGoalSize()/2)) areaPositionOk &= false;
            }

            // For the team without the turn, standing in its own small area is allowed when the
            // foul is near its goal: the ball is inside the big area, or within the big-area depth
            // plus a ball diameter plus half a goal width of the goal centre. Otherwise the player
            // must stay half a goal width plus both radii from the ball.
            if (e.getGameMode().equals("FAULT")) { // inFaultMode

                // Modo falta en el que no es el turno del jugador
                if (!team.isCurrentTurn) {

                    // Puede colocarse en su area pequeña si la falta esta cerca de ella; si no, debe quedar lejos del balon
                    if ((team.isLocal() && ((ball.Position.getY() + ball.getRadius() < f.localBigArea.end.getY()) || 
                        (e.distance(ball.Position, new Coordinate(e.getFieldWidth()/2,0)) < (f.localBigArea.end.getY() - f.localBigArea.start.getY()) + ball.getRadius()*2 + e.getFieldGoalSize()/2))) && f.localSmallArea.inArea(c))
                        areaPositionOk &= true;
                    else if ((team.isVisitante() && ((ball.Position.getY() - ball.getRadius() > f.visitanteBigArea.start.getY()) || 
                        (e.distance(ball.Position, new Coordinate(e.getFieldWidth()/2,e.getFieldHeight())) < (f.visitanteBigArea.end.getY() - f.visitanteBigArea.start.getY()) + ball.getRadius()*2 + e.getFieldGoalSize()/2))) && f.visitanteSmallArea.inArea(c))
                        areaPositionOk &= true;
                    else if (e.distance(c, ball.Position) < (e.getFieldGoalSize()/2) + ball.getRadius() + getRadius()) {
                        areaPositionOk &= false;
                    }

                // Modo falta en el que es el turno del jugador
                } else { 

                    // En las faltas de ataque no se puede colocar a ningun jugador por delante de la pelota en campo rival
                    if (team.isLocal() && team.isCurrentTurn && c.getY() > e.getFieldHeight()/2 && c.getY()-getRadius()-ball.getRadius() > ball.Position.getY()) {
                        // For the side taking the foul, a spot in the opponent half that lies past
                        // the ball by more than both radii is rejected. For local that means
                        // larger Y; for the visitor, smaller Y.
                        areaPositionOk &= false;
                    }

                    if (team.isVisitante() && team.isCurrentTurn && c.getY() < e.getFieldHeight()/2 && c.getY()+getRadius()+ball.getRadius() < ball.Position.getY()) {
                        areaPositionOk &= false;
                    }
                }
            }

            // PENALTY mode. With the turn, players are held back from the rival goal: first a
            // fifth of the field height from the goal line, then, once a teammate stands in the
            // shooter zone, the quarter line plus a quarter goal width and both radii. Without the
            // turn, the goalkeeper is snapped to its goal line. Field players must stay behind the
            // rival penalty line and at least half a goal width from the ball.
            if (e.getGameMode().equals("PENALTY")) { // inPenaltyMode

                // Modo penalti en el que el tirador deve tener una postura predeterminada (Lejos del portero)
                if (team.isCurrentTurn) {

                    // Comprobamos si ya ha sido colocado el jugador que sacará el penalti, para poder cambiar la posición que puede adoptar si el jugador que tira es nuestro
                    boolean shooterSelected = false;
                    // Any other teammate already past the quarter line plus a quarter goal width
                    // and its own radius counts as the placed shooter.
                    for (Player p : players) {
                        if (p.team.isCurrentTurn && (p.Id != Id)) {
                            if (p.team.isLocal() && (p.Position.getY() > e.getFieldHeight() - e.getFieldHeight()/4 - e.getFieldGoalSize()/4 - p.getRadius())) {
                                shooterSelected = true;
                            } else if (p.team.isVisitante() && (p.Position.getY() < e.getFieldHeight()/4 + e.getFieldGoalSize()/4 + p.getRadius())) {
                                shooterSelected = true;
                            }
                        }
                    }

                    // Example for local with height 1000, goal width 200, radius 30 and ball
                    // radius 10. With no shooter yet, any c.y above 1000 - 200 - 30 = 770 is
                    // rejected. Once a shooter is placed, the limit drops to 1000 - 250 - 50 - 10
                    // - 30 = 660.
                    if ((team.isLocal() &&  ((!shooterSelected && (c.getY() > e.getFieldHeight() - e.getFieldHeight()/5 - getRadius())) ||
                                (shooterSelected && (c.getY() > e.getFieldHeight() - e.getFieldHeight()/4 - e.getFieldGoalSize()/4 - ball.getRadius() - getRadius()))))) {

                        areaPositionOk &= false;
                    } else if (team.isVisitante() && ((!shooterSelected && (c.getY() < e.getFieldHeight()/5 + getRadius())) ||
                                (shooterSelected && (c.getY() < e.getFieldHeight()/4 + e.getFieldGoalSize()/4 + ball.getRadius() + getRadius())))) {

                        areaPositionOk &= false;
                    }
                } else { // isn't current turn

                    // En un modo penalti en el que no eres el jugador que tira, el portero se coloca siempre sobre la linea de porteria
                    if (Type.equals("GK")) {
                        // The defending goalkeeper's Y is forced one radius in from its goal line:
                        // y = radius for local, field height minus radius for the visitor. X stays
                        // as requested.
                        if (team.isLocal()) {
                            c.set(c.getX(), getRadius());
                        } else if (team.isVisitante()) {
                            c.set(c.getX(), e.getFieldHeight() - getRadius());
                        }
                    } else { // no es un portero

                        // No podran estar delante de la linea del area de penal que le corresponde al rival
                        if ((team.isLocal() && ((c.getY() < e.getFieldHeight()/4 + e.getFieldGoalSize()/4 + ball.getRadius() + getRadius()) || (e.distance(ball.Position, c) < (e.getFieldGoalSize()/2)))))
                            areaPositionOk &= false;
                        else if ((team.isVisitante() && ((c.getY() >  e.getFieldHeight() - e.getFieldHeight()/4 - e.getFieldGoalSize()/4 - ball.getRadius() - getRadius()) || (e.distance(ball.Position, c) < (e.getFieldGoalSize()/2)))))
                            areaPositionOk &= false;
                    }
                }
            }

            // Comprobamos que entre el jugador seleccionado y los otros jugadores hay espacio suficiente; si no, se desplaza junto al otro jugador y se vuelve a comprobar
            for (Player p: players) {
                // Only the first overlapping available player is handled per pass. c is placed
                // exactly touching it along the line from its centre, and the loop runs again to
                // re-check every rule. The 2px tolerance lets touching pieces pass; carded-off
                // players are ignored.
                if (Id != p.Id && p.isAvailable()) {
                    if (e.distance(c, p.Position) < getRadius()+p.getRadius()-e.px(2.0)) {
                        c.set(p.Position.getX() + Math.cos(e.calculateAngle(p.Position, c)) * (getRadius() + p.getRadius()), p.Position.getY() + Math.sin(e.calculateAngle(p.Position, c)) * (getRadius() + p.getRadius()));
                        playerPositionChanged = true;
                        break;
                    }
                }
            }

            // Comprueba que esta colocado fuera del area de la pelota
            if ((e.distance(c, ball.Position) > getRadius() + ball.getRadius()))
                areaPositionOk &= true;
            else
                areaPositionOk &= false;
        } while (playerPositionChanged && loops < 100);

        // Nothing is committed once the loop reached 100 passes, whether or not the last pass
        // moved c; Position then keeps its old value.
        if (areaPositionOk && loops < 100) {
            setPosition(c);
        }
    }

    /**
     * Starts a shot and tells the environment that something moves. Speed is cut to float and
     * capped at 30. The slowdown works out to about 0.98 × friction per tick at any speed: speed
     * 20 and friction 1 give 400/9.8 ≈ 40.8, a time of ≈2.04 and aceleration ≈0.98. Zero speed
     * gives 0/0 = NaN, which fails the > 0 test and falls back to 0.5; negative speed also gives
     * 0.5.
     */
    public void move(double angle, double speed, double friction) {
        movement = true;
        movementFromWall = false;
        movementSelected = false;
        e.somethingInMovement = true;
        this.angle = angle;
        this.speed = (float) speed;
        if (this.speed > 30) {
            this.speed = 30;
        }
        float frics = (float) (this.speed*this.speed/(9.8*friction));
        double acelerationTime = frics/this.speed;
        if (acelerationTime > 0)
            this.aceleration = this.speed/(10*acelerationTime);
        else
            this.aceleration = 0.5;
    }

    /**
     * One physics tick, run only while movement is set. Speed drops by aceleration plus field
     * friction times getFriction, so it can go below zero. X and Y walls are tested separately, so
     * a corner hit reflects both in the same tick.
     */
    public void updatePosition(ArrayList<Player> players, Ball ball) {
        if (movement) {
            Position.move(angle, speed);
            speed = speed - aceleration - (e.getFieldFriction() * getFriction());
            if (Position.getX() + getRadius() > e.getFieldWidth()) {
                // The wall acts as a mass of 100000 in getSpeedCollition, and the result is
                // halved. An X wall reflects the angle as π - angle and puts the centre back one
                // radius inside.
                speed = e.getSpeedCollition(1, this.getPower(), this.getSpeedForColision(), 100000, 1, (2*Math.PI) - this.angle) / 2;
                angle = Math.PI - angle;
                Position.set(e.getFieldWidth() - getRadius(), Position.getY());
                movementFromWall = true;
                e.vibrate(statWeight * speed);
            } else if (Position.getX() - getRadius() < 0) {
                speed = e.getSpeedCollition(1, this.getPower(), this.getSpeedForColision(), 100000, 1, Math.PI - this.angle) / 2;
                angle = Math.PI - angle;
                Position.set(getRadius(), Position.getY());
                movementFromWall = true;
                e.vibrate(statWeight * speed);
            }
            // Top and bottom walls reflect the heading as -angle.
            if (Position.getY() + getRadius() > e.getFieldHeight()) {
                speed = e.getSpeedCollition(1, this.getPower(), this.getSpeedForColision(), 100000, 1, ((3*Math.PI)/2) - this.angle) / 2;
                angle = -angle;
                Position.set(Position.getX(), e.getFieldHeight() - getRadius());
                movementFromWall = true;
                e.vibrate(statWeight * speed);
            } else if (Position.getY() - getRadius() < 0) {
                speed = e.getSpeedCollition(1, this.getPower(), this.getSpeedForColision(), 100000, 1, (Math.PI/2) - this.angle) / 2;
                angle = -angle;
                Position.set(Position.getX(), getRadius());
                movementFromWall = true;
                e.vibrate(statWeight * speed);
            }
            // The ball is checked before players. The loop then tries every player, and
            // DetectCollision skips this player itself by Id.
            DetectCollision(ball);
            for (Player player: players) {
                if(isAvailable() && player.isAvailable())
                    DetectCollision(player, ball);
            }
            // <= 0 also catches speeds pushed below zero by the subtraction above.
            if (speed <=0)
                endMove(players, ball);
        }
    }

    /**
     * The last piece to stop triggers e.finishingMovement; while any player or the ball still
     * moves, nothing is reported. The scan includes this player, which was cleared just above.
     */
    public void endMove(ArrayList<Player> players, Ball ball) {
        speed = 0;
        movement = false;
        boolean somethingInMovement = false;
        for (Player player: players) {
            if (!somethingInMovement && player.movement) {
                somethingInMovement = true;
            }
        }
        if (!somethingInMovement && ball.movement) {
            somethingInMovement = true;
        }
        if (!somethingInMovement) {
            e.finishingMovement();
        }
    }

    /**
     * Handles contact between this player and another. A foul is charged to this player only if it
     * is this team's turn, the teams differ, neither player touched the ball this movement and
     * collision speed exceeds 4. Every fifth foul gives a card and resets the count, and a hard
     * hit gives one directly. Foul or not, the other player is pushed to touching distance and
     * both get new speeds when e.checkIterations() allows. Returns true on contact.
     */
    public boolean DetectCollision(Player player, Ball ball){
        if (Id != player.Id && !e.faultDetected && isAvailable() && player.isAvailable() && (e.distance(this.Position,player.Position)) < (this.getRadius()+player.getRadius())) {
            boolean showCard = false; 
            if (!this.ballTouchedInThisMovement && !player.ballTouchedInThisMovement && this.team.isCurrentTurn && this.team != player.team && getSpeedForColision() > 4) {
                this.faults++;
                if (this.faults > 4) {
                    this.faults = 0;
                    showCard = true;
                }
                // Hard-hit card thresholds depend on where this player is: speed × power above 8
                // in the low-Y half for local, above 12 on the other side. Example: speed 10 with
                // weight 3 (power 0.9) gives 9, a card only in the first case.
                if (((this.team.isLocal() && this.Position.getY() < e.getFieldHeight()/2) || 
                    (this.team.isVisitante() && this.Position.getY() > e.getFieldHeight()/2)) && 
                    (getSpeedForColision()*this.getPower()>8)) showCard = true;
                if (((this.team.isLocal() && this.Position.getY() >= e.getFieldHeight()/2) || 
                    (this.team.isVisitante() && this.Position.getY() <= e.getFieldHeight()/2)) &&
                    (getSpeedForColision()*this.getPower()>12)) showCard = true;
                if (showCard) this.card++;
                // A second card stops this player and sets faultCard 2; a first card sets
                // faultCard 1.
                if (card >= 2) {
                    speed = 0;
                    movement = false;
                    e.faultCard = 2;
                } else if (showCard) {
                    e.faultCard = 1;
                }
                // Fault kind 3 is reported when the fouled player is more than a quarter field
                // height from the ball and the ball lies in the low-Y half for local or the high-Y
                // half for the visitor; otherwise kind 0. A clone of the fouled player's position
                // is passed as the foul spot.
                if (e.distance(player.Position, ball.Position) > e.getFieldHeight()/4 && ((this.team.isLocal() && ball.Position.getY() < e.getFieldHeight()/2) ||  (this.team.isVisitante() && ball.Position.getY() > e.getFieldHeight()/2)))
                    e.fault(3, player.Position.clone());
                else
                    e.fault(0, player.Position.clone());
            }
            
            // The hit is resolved along the line from this player's centre to the other's. The
            // other is placed exactly touching and launched along that line with the mode-1
            // result. This player, if still available, keeps its heading with the mode-2 result.
            double angle = Math.atan2(player.Position.getY() - this.Position.getY(), player.Position.getX() - this.Position.getX());
            double x = Math.cos(angle) * (player.getRadius()+ this.getRadius());
            double y = Math.sin(angle) * (player.getRadius()+ this.getRadius());
            if (e.checkIterations()) {
                player.Position.set(Position.getX() + x, Position.getY() + y);
                // The angle-difference argument is the hit line minus this player's heading; the
                // ball version below passes them in the reverse order.
                player.move(angle, e.getSpeedCollition(1, this.getWeight(), this.getSpeedForColision(), player.getWeight(), this.getPower(), angle - this.angle), e.getFieldFriction());
                if (isAvailable()) this.move(this.angle, e.getSpeedCollition(2, this.getWeight(), this.getSpeedForColision(), player.getWeight(), this.getPower(), angle - this.angle), e.getFieldFriction());
            }
            // A player sent off by this hit goes back to its start spot.
            if (showCard && card >= 2) this.setToStartPosition();
            // Vibration strength is weight times the speed left after the exchange; the sound
            // plays on every contact.
            e.vibrate(statWeight * speed);
            e.activity.playSound(1);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ball contact. The previous position is rebuilt by stepping one tick back along angle, and
     * the hit direction runs from there to the ball, so it follows the approach path rather than
     * the final overlap. The ball is set one unit beyond touching distance and launched with the
     * mode-1 result. This player's speed takes the mode-2 result; its angle stays the same.
     */
    public boolean DetectCollision(Ball ball){
        if ((e.distance(this.Position, ball.Position)) <= (this.getRadius()+ball.getRadius()) && !e.faultDetected) {
            double oldx = Position.getX() - Math.cos(angle) * speed;
            double oldy = Position.getY() - Math.sin(angle) * speed;
            double angle = Math.atan2(ball.Position.getY() - oldy, ball.Position.getX() - oldx);
            double x = Math.cos(angle) * (ball.getRadius() + this.getRadius()+1);
            double y = Math.sin(angle) * (ball.getRadius() + this.getRadius()+1);
            ball.Position.set(Position.getX() + x, Position.getY() + y);
            ball.move(angle, e.getSpeedCollition(1, this.getWeight(), this.getSpeedForColision(), ball.getWeight(), this.getPower(), this.angle - angle), e.getFieldFriction());
            speed = e.getSpeedCollition(2, this.getWeight(), this.getSpeedForColision(), ball.getWeight(), this.getPower(), this.angle - angle);
            e.vibrate(statWeight * speed);
            e.activity.playSound(1);
            this.ballTouchedInThisMovement = true;
            // Touch tracking after tactical placement. The first toucher's Id is recorded. A
            // different player's touch sets it to -1, and later touches by any player whose Id is
            // not -1 leave it there. A second touch by the recorded player while it is still the
            // only toucher calls e.fault(1, ...).
            if (!ball.touchedAfterTactical) {
                ball.touchedAfterTacticalPlayerId = Id; 
                ball.touchedAfterTactical = true;
            } else {
                if (ball.touchedAfterTacticalPlayerId != Id) {
                    ball.touchedAfterTacticalPlayerId = -1;
                } else {
                    e.fault(1, ball.Position);
                }
            }
            return true;
        }
        return false;
    }

    // Devuelve true solo si la posicion no ha necesitado correccion
    public boolean checkPosition(ArrayList<Player> players, Ball ball) {
        // Only one wall is corrected per call, tested in the order max X, min X, max Y, min Y.
        // Each correction returns false, so a piece stuck in a corner needs two calls.
        if (Position.getX() + getRadius() > e.getFieldWidth()) {
            Position.set(e.getFieldWidth() - getRadius(), Position.getY());
        } else if (Position.getX() - getRadius() < 0) {
            Position.set(getRadius(), Position.getY());
        } else if (Position.getY() + getRadius() > e.getFieldHeight()) {
            Position.set(Position.getX(), e.getFieldHeight() - getRadius());
        } else if (Position.getY() - getRadius() < 0) {
            Position.set(Position.getX(),getRadius());
        } else {
            // An overlap pushes this player back by the overlap depth, but the result is kept only
            // if it lies inside the field. A ball too close is then pushed away by half a goal
            // width plus both radii.
            if (e.checkIterations()) {
                // Only the first overlapping available player is handled before false is returned.
                // When e.checkIterations() is false the overlap check is skipped and true is
                // returned even if players overlap.
                for (Player player: players) {
                    if (Id != player.Id && isAvailable() && player.isAvailable()) {
                        if (e.distance(this.Position,player.Position) < (this.getRadius()+player.getRadius())) {
                            Coordinate newPosition = new Coordinate(0,0);
                            newPosition.set(Position.clone());
                            newPosition.move(e.calculateAngle(this.Position,player.Position)+Math.PI,(this.getRadius()+player.getRadius())-e.distance(this.Position,player.Position));
                            if (newPosition.getX() + getRadius() <= e.getFieldWidth() && newPosition.getX() - getRadius() >= 0 && newPosition.getY() + getRadius() <= e.getFieldHeight() && newPosition.getY() - getRadius() >= 0) {
                                this.Position.set(newPosition);
                            }
                            // The ball clearance distance is half a goal width plus the ball
                            // radius plus the other player's radius. This move away from the ball
                            // is applied directly, without the bounds test used for the overlap
                            // push.
                            if (e.distance(ball.Position,this.Position) < (e.getFieldGoalSize()/2) + ball.getRadius() + player.getRadius())
                                Position.move(e.calculateAngle(ball.Position,this.Position),(e.getFieldGoalSize()/2) + ball.getRadius() + player.getRadius());
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Draws the possession zone for the holder while its team has the turn: a faint fixed ring at
     * twice getPosesionRadius, plus two filled white circles that grow from the centre and fade.
     * Each frame a counter t advances by round(t/100) + 3 using integer t/100, so by 3 below 100
     * and by 4 from 100 to 199; past 200 it restarts at 0. Alpha falls from 100 at t = 0 to 50 at
     * t = 200, and the radius is px(possession radius) × t/200.
     */
    public void drawPosesion(Canvas canvas) {
        if (isAvailable() &&  (!movementSelected) &&  hasPosesion && team.isCurrentTurn) {


            Paint paintTransp = new Paint();
            paintTransp.setColor(Color.parseColor("#40FFFFFF"));
            paintTransp.setStyle(Paint.Style.STROKE);
            paintTransp.setStrokeWidth(4);
            canvas.drawCircle(e.gX(this.Position.getX()), e.gY(this.Position.getY()), getPosesionRadius() * 2, paintTransp);

            Paint paintTransp1 = new Paint();
            paintTransp1.setColor(Color.parseColor("#FFFFFF"));
            paintTransp1.setStyle(Paint.Style.FILL_AND_STROKE);
            paintTransp1.setStrokeWidth(4);
            // Equal counters would draw one ring. Resetting to 0 and 100 restores the offset,
            // which also covers both being 0 after deserialization.
            if (currentTurnTime1 == currentTurnTime2) {
                currentTurnTime1 = 0;
                currentTurnTime2 = 100;
            }
            if (currentTurnTime1 > 200) currentTurnTime1 = 0;
            currentTurnTime1=currentTurnTime1+(Math.round(currentTurnTime1/100)+3);
            paintTransp1.setAlpha(100-50*currentTurnTime1/200);
            canvas.drawCircle(e.gX(this.Position.getX()), e.gY(this.Position.getY()), (float)(e.px(getPosesionRadius())*((double)currentTurnTime1/200)), paintTransp1);

            if (currentTurnTime2 > 200) currentTurnTime2 = 0;
            currentTurnTime2=currentTurnTime2+(Math.round(currentTurnTime2/100)+3);
            paintTransp1 = new Paint();
            paintTransp1.setColor(Color.parseColor("#FFFFFF"));
            paintTransp1.setStyle(Paint.Style.FILL_AND_STROKE);
            paintTransp1.setStrokeWidth(4);
            paintTransp1.setAlpha(100-50*currentTurnTime2/200);
            canvas.drawCircle(e.gX(this.Position.getX()), e.gY(this.Position.getY()), (float)(e.px(getPosesionRadius())*((double)currentTurnTime2/200)), paintTransp1);
        }
    }

    /**
     * Draws in this order: tactical direction arrows, then either the name and stat labels or the
     * penalty goalkeeper placeholder, then a selection or shadow halo, the shirt, the mask bitmap
     * and a card marker. Unavailable players are not drawn, so the card marker only ever shows for
     * card 1.
     */
    public void onDraw(Canvas canvas) {
        if (isAvailable()) {
            Paint paint = new Paint();

            if (e.inTacticalMode() && !e.onlyViewMode && isSelectable()) {

                ArrayList<Paint.Style> style = new ArrayList<Paint.Style>();
                style.add(Paint.Style.FILL);
                style.add(Paint.Style.STROKE);

                int paintType = 0;

                // Two passes draw the same four triangles, first filled, then stroked. The stroke
                // pass switches to color2 only when the shirt style is not -1 and color2 is
                // non-empty; otherwise both passes use color1. Alpha 153 is 60% of 255.
                for (Paint.Style s : style) {
                    paint = new Paint();
                    paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,  e.activity.getResources().getDisplayMetrics()));
                    if (paintType == 1) {
                        paint.setColor(Color.parseColor(team.shirt.color2));
                    } else {
                        paint.setColor(Color.parseColor(team.shirt.color1));
                    }
                    if (!(team.shirt.style == -1 || team.shirt.color2 == null || team.shirt.color2.isEmpty()))
                        paintType++;

                    paint.setAlpha(153);
                    paint.setAntiAlias(true);
                    paint.setStyle(s);

                    Path path = new Path();
                    // Right-pointing triangle: its base stands at x + 1.25r spanning y ± r/2, with
                    // the tip at x + 1.75r. path2 mirrors it to the left, and path3 and path4
                    // point along -Y and +Y.
                    path.moveTo(e.gX(Position.getX()+getRadius()+(getRadius()/4)), e.gY(Position.getY()-getRadius()/2));
                    path.lineTo(e.gX(Position.getX()+1.5*getRadius()+(getRadius()/4)), e.gY(Position.getY()));
                    path.lineTo(e.gX(Position.getX()+getRadius()+(getRadius()/4)), e.gY(Position.getY()+getRadius()/2));
                    path.lineTo(e.gX(Position.getX()+getRadius()+(getRadius()/4)), e.gY(Position.getY()-getRadius()/2));
                    path.close();
                    canvas.drawPath(path, paint);

                    Path path2 = new Path();
                    path2.moveTo(e.gX(Position.getX()-getRadius()-(getRadius()/4)), e.gY(Position.getY()-getRadius()/2));
                    path2.lineTo(e.gX(Position.getX()-1.5*getRadius()-(getRadius()/4)), e.gY(Position.getY()));
                    path2.lineTo(e.gX(Position.getX()-getRadius()-(getRadius()/4)), e.gY(Position.getY()+getRadius()/2));
                    path2.lineTo(e.gX(Position.getX()-getRadius()-(getRadius()/4)), e.gY(Position.getY()-getRadius()/2));
                    path2.close();
                    canvas.drawPath(path2, paint);


                    Path path3 = new Path();
                    path3.moveTo(e.gX(Position.getX()-getRadius()/2), e.gY(Position.getY()-getRadius()-(getRadius()/4)));
                    path3.lineTo(e.gX(Position.getX()), e.gY(Position.getY()-1.5*getRadius()-(getRadius()/4)));
                    path3.lineTo(e.gX(Position.getX()+getRadius()/2), e.gY(Position.getY()-getRadius()-(getRadius()/4)));
                    path3.lineTo(e.gX(Position.getX()-getRadius()/2), e.gY(Position.getY()-getRadius()-(getRadius()/4)));
                    path3.close();
                    canvas.drawPath(path3, paint);

                    Path path4 = new Path();
                    path4.moveTo(e.gX(Position.getX()-getRadius()/2), e.gY(Position.getY()+getRadius()+(getRadius()/4)));
                    path4.lineTo(e.gX(Position.getX()), e.gY(Position.getY()+1.5*getRadius()+(getRadius()/4)));
                    path4.lineTo(e.gX(Position.getX()+getRadius()/2), e.gY(Position.getY()+getRadius()+(getRadius()/4)));
                    path4.lineTo(e.gX(Position.getX()-getRadius()/2), e.gY(Position.getY()+getRadius()+(getRadius()/4)));
                    path4.close();
                    canvas.drawPath(path4, paint);
                }
                paint = new Paint();
            }

            // When not selectable during penalty placement, the defending goalkeeper is drawn as
            // the interrogant image in place of shirt and labels. The image sits at the field's
            // horizontal centre and the keeper's own Y, and it is decoded and scaled on every
            // frame.
            if (e.inTacticalMode() && e.getGameMode().equals("PENALTY") && Type.equals("GK") && !team.isCurrentTurn && !isSelectable()) {
                Rect mask = new Rect(e.gX((e.getFieldWidth()/2)-getDrawRadius()), e.gY(Position.getY()-getDrawRadius()), e.gX((e.getFieldWidth()/2)+getDrawRadius()), e.gY(Position.getY()+getDrawRadius()));
                canvas.drawBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(e.activity.getResources(), R.drawable.interrogant), e.px(getRadius()*2), e.px(getRadius()*2), true), null, mask, null);
            } else {
                // In tactical mode the name sits above the piece. The three stat icons and values
                // go to its right when the right edge plus icon width plus px(5) stays below
                // getFieldWidth. Otherwise they go to the left, shifted by the width of the digit
                // "5" to leave room for the value.
                if (e.inTacticalMode()) {
                    paint.setColor(Color.parseColor("#CCFFFFFF"));
                    paint.setTextSize(e.px(14.0));
                    canvas.drawText(Name, e.gX(Position.getX()) - paint.measureText(Name)/2, e.gY(Position.getY() - getRadius() - 2) - (paint.getFontMetrics().descent-paint.getFontMetrics().ascent)/2, paint);

                    if ((e.gX(Position.getX()+getRadius()) + mt_icon_weight.getWidth() + e.px(5.0)) < e.getFieldWidth()) {
                        canvas.drawBitmap(mt_icon_weight,e.gX(Position.getX()+getRadius()+2),e.gY(Position.getY()-5) - mt_icon_weight.getHeight() - mt_icon_strength.getHeight()/2, paint);
                        canvas.drawText(Integer.toString(statWeight),e.gX(Position.getX()+getRadius()+7)+mt_icon_weight.getWidth(),e.gY(Position.getY()-5) - mt_icon_weight.getHeight()/2 + (paint.getFontMetrics().descent-paint.getFontMetrics().ascent)/4 - mt_icon_strength.getHeight()/2, paint);
                        canvas.drawBitmap(mt_icon_strength,e.gX(Position.getX()+getRadius()+2),e.gY(Position.getY()) - mt_icon_strength.getHeight()/2,paint);
                        canvas.drawText(Integer.toString(statStrength),e.gX(Position.getX()+getRadius()+7)+mt_icon_strength.getWidth(),e.gY(Position.getY()) + (paint.getFontMetrics().descent-paint.getFontMetrics().ascent)/4, paint);
                        canvas.drawBitmap(mt_icon_posesion,e.gX(Position.getX()+getRadius()+2),e.gY(Position.getY()+5) + mt_icon_strength.getHeight()/2 ,paint);
                        canvas.drawText(Integer.toString(statPosesion),e.gX(Position.getX()+getRadius()+7)+mt_icon_posesion.getWidth(),e.gY(Position.getY()+5) + mt_icon_strength.getHeight()/2 + mt_icon_posesion.getHeight()/2 + (paint.getFontMetrics().descent-paint.getFontMetrics().ascent)/4, paint);
                    } else {
                        canvas.drawBitmap(mt_icon_weight,e.gX(Position.getX()-getRadius()-7)-mt_icon_weight.getWidth()-paint.measureText(Integer.toString(5)),e.gY(Position.getY()-5) - mt_icon_weight.getHeight() - mt_icon_strength.getHeight()/2, paint);
                        canvas.drawText(Integer.toString(statWeight),e.gX(Position.getX()-getRadius()-2)-paint.measureText(Integer.toString(5)),e.gY(Position.getY()-5) - mt_icon_weight.getHeight()/2 + (paint.getFontMetrics().descent-paint.getFontMetrics().ascent)/4 - mt_icon_strength.getHeight()/2, paint);
                        canvas.drawBitmap(mt_icon_strength,e.gX(Position.getX()-getRadius()-7)-mt_icon_strength.getWidth()-paint.measureText(Integer.toString(5)),e.gY(Position.getY()) - mt_icon_strength.getHeight()/2,paint);
                        canvas.drawText(Integer.toString(statStrength),e.gX(Position.getX()-getRadius()-2)-paint.measureText(Integer.toString(5)),e.gY(Position.getY()) + (paint.getFontMetrics().descent-paint.getFontMetrics().ascent)/4, paint);
                        canvas.drawBitmap(mt_icon_posesion,e.gX(Position.getX()-getRadius()-7)-mt_icon_posesion.getWidth()-paint.measureText(Integer.toString(5)),e.gY(Position.getY()+5) + mt_icon_strength.getHeight()/2 ,paint);
                        canvas.drawText(Integer.toString(statPosesion),e.gX(Position.getX()-getRadius()-2)-paint.measureText(Integer.toString(5)),e.gY(Position.getY()+5) + mt_icon_strength.getHeight()/2 + mt_icon_posesion.getHeight()/2 + (paint.getFontMetrics().descent-paint.getFontMetrics().ascent)/4, paint);
                    }



                } else if (e.settings_stats && !e.screenTouched && !e.onlyViewMode) {
                    // Outside tactical mode the compact weight-strength-possession text, such as
                    // "3-4-2", shows when the stats setting is on and the screen is not touched.
                    // It is placed on the side toward the centre line: above players in the high-Y
                    // half, below the others.
                    paint.setColor(Color.parseColor("#CCFFFFFF"));
                    paint.setTextSize(e.px(14.0));
                    if (Position.getY() > e.getFieldHeight()/2)
                        canvas.drawText(statWeight+"-"+statStrength+"-"+statPosesion, e.gX(Position.getX()) - paint.measureText(statWeight+"-"+statStrength+"-"+statPosesion)/2, e.gY(Position.getY() - getRadius() - 2) - (paint.getFontMetrics().descent-paint.getFontMetrics().ascent)/2, paint);
                    else 
                        canvas.drawText(statWeight+"-"+statStrength+"-"+statPosesion, e.gX(Position.getX()) - paint.measureText(statWeight+"-"+statStrength+"-"+statPosesion)/2, e.gY(Position.getY() + getRadius() + 2) + (paint.getFontMetrics().descent-paint.getFontMetrics().ascent), paint);
                }

                // Selectable pieces while nothing moves: a selected piece gets a dark halo 10
                // units beyond its radius. Otherwise, unless it holds possession, it gets a white
                // halo whose extra radius pulses with currentTurnTime. The possession holder gets
                // no halo here.
                if (e.inPlayMode() && !e.somethingInMovement && isSelectable()) {
                    if (movementSelected) {
                        paint.setShader(new RadialGradient(e.gX(this.Position.getX()), e.gY(this.Position.getY()), e.px(getRadius()) + e.px(10.0), Color.parseColor("#FF000000"), 0x00000000, Shader.TileMode.CLAMP));
                        RectF ovals = new RectF();
                        ovals.set(e.gX(Position.getX() - getRadius() - 10), e.gY(Position.getY() - getRadius() - 10), e.gX(Position.getX() + getRadius() + 10), e.gY(Position.getY() + getRadius() + 10));
                        canvas.drawOval(ovals,paint);
                        paint.setShader(null);
                    } else if (!hasPosesion) {

                        // currentTurnTime moves by 2 per frame and reverses after passing 30 or
                        // dropping below 0, so it runs 0, 2, … 32, 30, … -2, 0. The halo adds half
                        // of it by integer division, up to px(16).
                        if (currentTurnTimeDirection)
                            currentTurnTime = currentTurnTime+2;
                        else
                            currentTurnTime = currentTurnTime-2;

                        if (currentTurnTime > 30) currentTurnTimeDirection = !currentTurnTimeDirection;
                        if (currentTurnTime < 0) currentTurnTimeDirection = !currentTurnTimeDirection;
                        Paint paintTransp = new Paint();
                        paintTransp.setShader(new RadialGradient(e.gX(this.Position.getX()), e.gY(this.Position.getY()), e.px(getRadius()) + e.px(currentTurnTime/2), Color.parseColor("#FFFFFFFF"), Color.parseColor("#10FFFFFF"), Shader.TileMode.CLAMP));
                        canvas.drawCircle(e.gX(this.Position.getX()), e.gY(this.Position.getY()), e.px(getRadius()) + e.px(currentTurnTime/2), paintTransp);
                    }
                } else {
                    // Every other case, including moving pieces and the team without the turn,
                    // gets a soft dark shadow out to 1.3 radii.
                    paint.setShader(new RadialGradient(e.gX(this.Position.getX()), e.gY(this.Position.getY()), e.px(1.3 * getRadius()), Color.parseColor("#FF000000"), 0x00000000, Shader.TileMode.CLAMP));
                    RectF ovals = new RectF();
                    ovals.set(e.gX(Position.getX() - 1.3 * getRadius()), e.gY(Position.getY() - 1.3 * getRadius()), e.gX(Position.getX() + 1.3 * getRadius()), e.gY(Position.getY() + 1.3 * getRadius()));
                    canvas.drawOval(ovals,paint);
                    paint.setShader(null);
                }

                // The shirt is drawn at getDrawRadius, then the mask bitmap is stretched over the
                // same square on top of it.
                team.shirt.renderInMatch(e, canvas, paint, Position, getDrawRadius(), Number);

                Rect mask = new Rect(e.gX(Position.getX()-getDrawRadius()), e.gY(Position.getY()-getDrawRadius()), e.gX(Position.getX()+getDrawRadius()), e.gY(Position.getY()+getDrawRadius()));
                canvas.drawBitmap(getMask(), null, mask, null);

                // A first card shows as a small oval in the card colour at the upper-left rim,
                // with a radial shade drawn over it.
                if (card > 0) {
                    RectF cardEllipse = new RectF();
                    cardEllipse.set(e.gX(Position.getX()-getRadius()-10),e.gY(Position.getY()-getRadius()-10),e.gX(Position.getX()-getRadius()+10),e.gY(Position.getY()-getRadius()+10));
                    if (card == 1)
                        paint.setColor(Color.parseColor("#BBFFF700"));
                    canvas.drawOval(cardEllipse,paint);

                    RectF cardEllipseShadow = new RectF();
                    cardEllipseShadow.set(e.gX(Position.getX()-getRadius()-10),e.gY(Position.getY()-getRadius()-10),e.gX(Position.getX()-getRadius()+10),e.gY(Position.getY()-getRadius()+10));
                    paint.setShader(new RadialGradient(e.gX(Position.getX()-getRadius()), e.gY(Position.getY()-getRadius()), e.px(10.0), 0x00000000, Color.parseColor("#25000000"), Shader.TileMode.CLAMP));
                    canvas.drawOval(cardEllipseShadow,paint);
                    paint.setShader(null);
                }
            }
        }
    }

    public Bitmap getMask() {
        return getMask(false);
    }

    /**
     * Builds the mask once and caches it; force rebuilds it, as toGk does. Type "PL" uses the
     * field-player resource, and any other Type uses the goalkeeper resource. The bitmap is sized
     * to the radius at build time and is rebuilt only on force or when the transient field is null
     * after deserialization.
     */
    public Bitmap getMask(boolean force) {
        if (force || mask == null) {
            if (Type.equals("PL")) {
                mask = Bitmap.createScaledBitmap(Environtment.decodeSampledBitmapFromResource(e.activity.getResources(), R.drawable.cap_pl_mask, e.px(getRadius()*2), e.px(getRadius()*2)), e.px(getRadius()*2), e.px(getRadius()*2), true);
            } else {
                mask = Bitmap.createScaledBitmap(Environtment.decodeSampledBitmapFromResource(e.activity.getResources(), R.drawable.cap_gk_mask, e.px(getRadius()*2), e.px(getRadius()*2)), e.px(getRadius()*2), e.px(getRadius()*2), true);
            }
        }
        return mask;
    }

    /**
     * Play mode: only players of the team with the turn can be selected. Tactical mode: tacticsSet
     * 0 makes the team without the turn selectable, and 1 the team with it. Online teams and
     * view-only mode are never selectable.
     */
    public boolean isSelectable() {
        boolean result = false;
        if (!e.onlyViewMode) {
            if (!e.inTacticalMode() && team.isCurrentTurn && !team.isOnline()) {
                result = true;
            } else if (e.inTacticalMode() && !team.isOnline()) {
                if (!team.isCurrentTurn && e.tacticsSet == 0) result = true;
                if (team.isCurrentTurn && e.tacticsSet == 1) result = true;
            }
        }
        return result;
    }


    /**
     * Shallow copy from Object.clone, with only Position replaced by its own clone, so
     * StartPosition, team and other references stay shared with the original. Player implements
     * Cloneable, so super.clone does not throw here.
     */
    @Override
    protected Player clone() {
        Player cloned = null;
        try {
            cloned = (Player) super.clone();
            cloned.Position = cloned.Position.clone();
        } catch (CloneNotSupportedException e) {
           e.printStackTrace();
        }
        return cloned;
    }
    
}
