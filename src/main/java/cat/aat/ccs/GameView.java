/*
 * Runs one football-style match on a SurfaceView. The constructor builds the environment, field,
 * ball, two teams and ten on-field players from the activity's data. Each call to draw advances
 * and paints one frame. Touches become either flick movements or tactical placements. Local
 * movements and those downloaded by ReceiveThread meet in pendingMovements. Each frame replays the
 * head entry: its "pre" state starts a movement or tactic, its "post" state snaps to the final
 * layout, and then the entry is removed and env.currentMovementId advances. Goal, fault, passivity
 * and turn logic all change the shared Team, Player and Ball objects and the static env, so the
 * order of calls inside draw matters.
 */
package cat.aat.ccs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fields here are read and written by onTouchEvent, by draw and by ReceiveThread. Of the lists the
 * threads share, only pendingMovements is wrapped as a synchronized list.
 */
public class GameView extends SurfaceView {
	
	/**
	 * Owning activity. It supplies match data, sounds, the outgoing movement queue and the
	 * exitGame and gameRender flags that draw checks.
	 */
	public GameActivity activity;
	/**
	 * Created in the constructor but started only from surfaceCreated. It is replaced with a fresh
	 * instance once it has terminated.
	 */
	private GameLoopThread gameLoopThread;
	private SurfaceHolder holder;
	/**
	 * Static, so it is shared by every GameView; each constructor overwrites it with a new
	 * Environtment for the current match.
	 */
	private static Environtment env;
	private boolean render;
	/**
	 * Static icon list rebuilt by configureMatch in a fixed order: referee, yellow card, red card,
	 * goal, passivity, advantage. drawMessages picks icons by these positions, so index 3 is the
	 * goal icon and 5 is advantage.
	 */
	private static ArrayList <Bitmap> matchIcons = new ArrayList<Bitmap>();
	private Bitmap scoreboard;
	/**
	 * Tap area over the scoreboard bitmap. A tap there that no other handler has claimed toggles
	 * the menu.
	 */
	private CoordinatesArea scoreboardCoordinates;
	/**
	 * Full-width strip from 160 px to 10 px above the bottom edge. It is the change-players button
	 * in the pause menu and the back-to-menu button after the match ends, matching the rectangles
	 * drawn there.
	 */
	private CoordinatesArea bottomButtonCoordinates;
	/**
	 * Single static connection shared by all views; the constructor sets its user and environment
	 * before any download starts.
	 */
	static final InternetConnection ic = new InternetConnection();
	/**
	 * Starts as an unstarted thread so that draw's isAlive() check is false until the first real
	 * download is launched.
	 */
	private Thread receiveThread = new ReceiveThread();
	/**
	 * Movement currently being applied. setPreMovement and setPostMovement copy its teams, players
	 * and ball into this view.
	 */
	public MatchMovement currentMovement;
	/**
	 * Copy of the last locally flicked movement. draw watches its serialitzation to know when
	 * serialization has produced data.
	 */
	public MatchMovement currentMovementCloned;
	public Field field;
	public Ball ball;
	private Team local;
	private Team visitante;	
	/**
	 * Index into players of the piece being dragged or flicked, or -1 when none; because players 0
	 * to 9 are created with Id equal to their list index, player.Id is stored here.
	 */
	private int playerSelected = -1;
	/**
	 * Player chosen by checkPlayersPosesion as nearest to the ball, or -1. While set, the
	 * possession scan does not run again until clearPlayerPosesion resets it.
	 */
	private int nearPlayerId = -1;
	/**
	 * Last possession holder, kept by clearPlayerPosesion after nearPlayerId is cleared, so
	 * checkPassivity can still charge that player's team.
	 */
	private int lastNearPlayerId = -1;
	/**
	 * Running minimum shared by touch selection and the possession scan. It is reset to 500 (or
	 * 1000 at start), which also caps how far a touch may be from a piece and still pick it.
	 */
	double nearPlayerDistance = 1000;
	/**
	 * Last touch point. It is in field units from env.dX/dY during play, but in raw screen pixels
	 * while the menu is open.
	 */
	private Coordinate Touch = new Coordinate (0,0);
	private Coordinate TouchStart = new Coordinate (0,0);
	/**
	 * End point of an accepted flick, passed with TouchStart to MatchMovement.startMovement.
	 */
	private Coordinate TouchEnd = new Coordinate (0,0);
	/**
	 * Offset between the finger and the grabbed player's centre in tactical mode, so the piece
	 * does not jump under the finger while being dragged.
	 */
	private Coordinate desviation = new Coordinate (0,0);	
	/**
	 * Frames since the last download poll. draw starts a new ReceiveThread once this passes 50 and
	 * the other conditions hold.
	 */
	public int downloadingDataCycle = 0;
	public boolean downloadingData = false;	
	/**
	 * True until the first frame that is not stuck on the loading screen has applied any
	 * already-downloaded movement.
	 */
	public boolean startMatch = true;
	/**
	 * Set by a normal goal or a fault so the next endMovement hands the turn over even if moves
	 * remain.
	 */
	public boolean forceChangeTurn = false;
	/**
	 * Makes the goal sound play once per goal, even though goalScored runs on every frame of the
	 * celebration.
	 */
	public boolean playGoalSound = false;
	
	/**
	 * The ten pieces on the pitch: indices 0 to 4 are local (0 is goalkeeper) and 5 to 9 are
	 * visitante (5 is goalkeeper). Much of the code addresses them by these fixed indices.
	 */
	public ArrayList <Player> players = new ArrayList<Player>();
	/**
	 * Local bench built from activity players 10 to 14; substitutions remove entries from it.
	 */
	private ArrayList <Player> players_local = new ArrayList<Player>();
	/**
	 * Visitante bench built from activity players 15 to 19.
	 */
	private ArrayList <Player> players_visitante = new ArrayList<Player>();
	
	private boolean showMenu = false;
	private int menuType = 0; //0 - Match Menu; 1 - Change Players
	/**
	 * Reset to true on every touch event. Any handler that uses the touch for the game sets it
	 * false, so a tap that also lands on the scoreboard does not open the menu.
	 */
	private boolean canTouchMenu = true;
	public int statusMessageCycle = 0;
	public int statusMessageCycles = 0;
	public String statusMessage;
	
	/**
	 * Queue of movement packs. ReceiveThread appends downloaded ones, local input appends new
	 * ones, and draw, setTactic and endMovement remove from the head. While it is non-empty,
	 * touches are ignored.
	 */
	private List <MatchMovementPack> pendingMovements = Collections.synchronizedList(new ArrayList<MatchMovementPack>());	
	/**
	 * Time of the finger-down event. timeStart starts equal to it and is moved forward once the
	 * finger starts dragging, so flick duration excludes the time the finger rested still.
	 */
	long timeFirstTouch;
	long timeStart;	
	/**
	 * Moves left in the current turn. changeTurn resets it to 3, endMovement decrements it, and an
	 * own goal sets it to 4.
	 */
	public int remainingMoves = 3;	
	/**
	 * While true, player and ball positions are frozen; draw clears it once the cloned movement
	 * has non-empty serialization.
	 */
	public boolean serializationInProgress = false;
	Paint paint = new Paint();
	
	Typeface SfEspresso;
	int chapaSound; 
	int movementSound; 
	int refereeSound; 
	int goalSound;
	/**
	 * Frame budget for the goal celebration, counted down by goalScored from 10 and restored after
	 * the goal is processed.
	 */
	int goalIterationsLeft = 10;
	/**
	 * Result of ball.checkGoal captured on the first goal frame: 1 credits the local team, 2 the
	 * visitante team, any other value credits nobody.
	 */
	int checkGoalCached = 0;
	
	/**
	 * Index into players of the on-field piece picked for substitution in the change-players menu,
	 * or -1.
	 */
	private int playerToChange = -1;
	  
	/**
	 * Wires the view to the activity, builds the environment and connection, registers sounds and
	 * surface callbacks, and finally builds the match. configureMatch must come last because it
	 * reads env and its draw parameters set just above.
	 */
	public GameView(GameActivity gameActivity) {
		super(gameActivity);
		
		activity = gameActivity;
	    // Only created here; surfaceCreated starts it once the surface exists.
	    gameLoopThread = new GameLoopThread(this);        
	    SfEspresso = Typeface.createFromAsset(activity.getAssets(), "fonts/sfespresso.ttf");
		paint.setTypeface(SfEspresso);
		
		// Replaces the static environment for every new view, so any earlier view's env is
		// dropped.
		env = new Environtment(activity);	 	  
	    env.user = activity.user;
	    env.setMatch(activity.match);	
	    // Screen density and pixel sizes must be known before configureMatch, whose px()
	    // conversions and field size depend on them.
	    env.defineDrawParams(activity.mobWidthDpi,activity.mobHeightDpi,activity.mobWidthPx,activity.mobHeightPx);	  
	    
	    // The shared connection is pointed at this match's user and environment before
	    // ReceiveThread may use it.
	    ic.setUser(env.user);
	    ic.setEnvironment(env);
	    
	    // Each addSound returns an id that playSound takes later; the four ids are kept in fields.
	    chapaSound = activity.addSound(R.raw.chapa);
	    movementSound = activity.addSound(R.raw.movement);
	    refereeSound = activity.addSound(R.raw.referee);
	    goalSound = activity.addSound(R.raw.goal);

	    holder = getHolder();
	    holder.addCallback(new SurfaceHolder.Callback() {

	      @Override
	      public void surfaceDestroyed(SurfaceHolder holder) {
	        // Stops the loop and blocks until it has ended, so no frame is drawn on a surface that
	        // is being destroyed. An interrupted join is retried rather than abandoned.
	        boolean retry = true;
	        gameLoopThread.setRunning(false);
	        while (retry) {
	          try {
	            gameLoopThread.join();
	            retry = false;
	          } catch (InterruptedException e) {}
	        }
	      }

	      @Override
	      public void surfaceCreated(SurfaceHolder holder) {  	      
	    	  	  // The loop is not restarted when returning from an interstitial that was
	    	  	  // clicked. A Thread starts only once, so a loop that ended with an earlier
	    	  	  // surface is replaced by a new one.
	    	  	  if (!activity.interstitialClicked) {
	    	  		if (gameLoopThread.getState() == Thread.State.TERMINATED) gameLoopThread = new GameLoopThread(GameView.this);
	    	  		gameLoopThread.setRunning(true);
	    	  		gameLoopThread.start();	  
	    	  	  }
	    	  	  
	      }

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}
	    });
	    
	    // Builds field, ball, teams and players and may start the first download.
	    configureMatch();
	  }

	/**
	 * Sets up match state from activity.match and activity.players. With fewer than 10 players it
	 * shows a connection message and exits the match, leaving players empty.
	 */
	@SuppressWarnings("null")
	private void configureMatch(){	  
		// Resumes one step before the server's movement counter. For example, current_movement 5
		// gives id 4; a new match with 0 would give -1, which the clamp below raises to 0.
		env.currentMovementId = (env.match.current_movement -1);
		if (env.currentMovementId < 0) 
			env.currentMovementId = 0;		
		// Online matches begin downloading at once. Offline play never starts the thread here, and
		// draw's poll only fires when it is not the local device's turn.
		if (env.MatchIsOnline()) {
		    receiveThread = new ReceiveThread();
		    receiveThread.start();
		}
		scoreboard = BitmapFactory.decodeResource(env.activity.getResources(), R.drawable.scoreboard);
		// Scoreboard tap area: the bitmap's own size placed 10 px from the top-left corner, the
		// same spot drawScoreboard paints it.
		scoreboardCoordinates = new CoordinatesArea(new Coordinate(env.px(10),env.px(10)),new Coordinate(env.px(10)+scoreboard.getWidth(),env.px(10)+scoreboard.getHeight()));
		bottomButtonCoordinates = new CoordinatesArea(new Coordinate(env.px(10),env.getMobileHeight() - env.px(160)),new Coordinate(env.getMobileWidth() - env.px(10),env.getMobileHeight() - env.px(10)));
		// Field size is a percentage of the reference size. For example, size 80 with a reference
		// width of 400 gives a field 320 wide.
		env.setSize(((double) activity.match.field.size / 100) * activity.ccsWidthDpi, ((double) activity.match.field.size / 100) * activity.ccsHeightDpi);		
		field = new Field(env, activity.match.field.image);
		field.size = ((double) activity.match.field.size / 100);
		// Friction is also a percentage, stored as a fraction (35 becomes 0.35) and copied into
		// env for the movement maths.
		field.friction = ((double) activity.match.field.friction / 100);
		env.setFieldFriction(field.friction);
		field.generateFieldAreas();		
		ball = new Ball(activity.match.ball.size, activity.match.ball.weight);
		ball.loadStatics(env, env.activity.match.ball.image);	
		// The ball starts on the centre spot; goalScored returns it there after every goal.
		ball.setToCenter();			
		// Fallback three-letter names when the match carries none, used by the scoreboard and
		// menus.
		String local_team_name = "LOC";
		String visitante_team_name = "VIS";
		if (env.match.local_team_name != null)
			local_team_name = env.match.local_team_name;
		if (env.match.visitante_team_name != null)
			visitante_team_name = env.match.visitante_team_name;
		local = new Team(env, env.match.id_local, true, local_team_name, activity.match.local.matchShirt);
		visitante = new Team(env, env.match.id_visitante, false, visitante_team_name, activity.match.visitante.matchShirt);
		// The local team always has the first turn of a freshly configured match; downloaded
		// movements may later replace this state.
		local.isCurrentTurn = true;
		local.loadStatics(env);
		// Shirt bitmaps are sized for the largest player in the squad, so one bitmap fits every
		// piece of either team.
		local.shirt.loadBitmapToRender(env,(int)getMaxSize(activity.players));
		visitante.loadStatics(env);			
		visitante.shirt.loadBitmapToRender(env,(int)getMaxSize(activity.players));
		// The field takes the local shirt colours.
		field.color1 = local.shirt.color1;
		field.color2 = local.shirt.color2;
		// Ten is the minimum for two teams of five; exitMatch is called and none of the setup
		// below runs.
		if (activity.players.size() < 10){
			activity.showMessageOnNextActivity(getString(R.string.problem_connecting_server),false);
			activity.exitMatch();
		} else {
			// Formation for players 0 to 9: each goalkeeper sits centred 50 px from its goal line,
			// and field players sit at a quarter and three quarters of the width on rows at one,
			// two, three and four fifths of the height. Local defends the top (y near 0) and
			// visitante the bottom.
			players.add(new Player(local, 0,  activity.players.get(0).id,  activity.players.get(0).name, "GK", "ES", activity.players.get(0).number, activity.players.get(0).size, activity.players.get(0).weight, activity.players.get(0).strength, activity.players.get(0).posesion, new Coordinate(env.getFieldWidth()/2, env.px(50)) ));
			players.add(new Player(local, 1,  activity.players.get(1).id,  activity.players.get(1).name, "PL", "ES", activity.players.get(1).number, activity.players.get(1).size, activity.players.get(1).weight, activity.players.get(1).strength, activity.players.get(1).posesion, new Coordinate(env.getFieldWidth()/4, env.getFieldHeight()/5) ));
			players.add(new Player(local, 2,  activity.players.get(2).id,  activity.players.get(2).name, "PL", "ES", activity.players.get(2).number, activity.players.get(2).size, activity.players.get(2).weight, activity.players.get(2).strength, activity.players.get(2).posesion, new Coordinate(3*env.getFieldWidth()/4, env.getFieldHeight()/5) ));
			players.add(new Player(local, 3,  activity.players.get(3).id,  activity.players.get(3).name, "PL", "ES", activity.players.get(3).number, activity.players.get(3).size, activity.players.get(3).weight, activity.players.get(3).strength, activity.players.get(3).posesion, new Coordinate(env.getFieldWidth()/4, 2*env.getFieldHeight()/5) ));
			players.add(new Player(local, 4,  activity.players.get(4).id,  activity.players.get(4).name, "PL", "ES", activity.players.get(4).number, activity.players.get(4).size, activity.players.get(4).weight, activity.players.get(4).strength, activity.players.get(4).posesion, new Coordinate(3*env.getFieldWidth()/4, 2*env.getFieldHeight()/5) ));
			players.add(new Player(visitante, 5,  activity.players.get(5).id,  activity.players.get(5).name, "GK", "ES", activity.players.get(5).number, activity.players.get(5).size, activity.players.get(5).weight, activity.players.get(5).strength, activity.players.get(5).posesion, new Coordinate(env.getFieldWidth()/2, env.getFieldHeight() - env.px(50))));
			players.add(new Player(visitante, 6,  activity.players.get(6).id,  activity.players.get(6).name, "PL", "ES", activity.players.get(6).number, activity.players.get(6).size, activity.players.get(6).weight, activity.players.get(6).strength, activity.players.get(6).posesion, new Coordinate(env.getFieldWidth()/4, 4 * env.getFieldHeight()/5) ));
			players.add(new Player(visitante, 7,  activity.players.get(7).id,  activity.players.get(7).name, "PL", "ES", activity.players.get(7).number, activity.players.get(7).size, activity.players.get(7).weight, activity.players.get(7).strength, activity.players.get(7).posesion, new Coordinate(3*env.getFieldWidth()/4, 4 * env.getFieldHeight()/5) ));
			players.add(new Player(visitante, 8,  activity.players.get(8).id,  activity.players.get(8).name, "PL", "ES", activity.players.get(8).number, activity.players.get(8).size, activity.players.get(8).weight, activity.players.get(8).strength, activity.players.get(8).posesion, new Coordinate(env.getFieldWidth()/4, 3*env.getFieldHeight()/5) ));
			players.add(new Player(visitante, 9,  activity.players.get(9).id,  activity.players.get(9).name, "PL", "ES", activity.players.get(9).number, activity.players.get(9).size, activity.players.get(9).weight, activity.players.get(9).strength, activity.players.get(9).posesion, new Coordinate(3 * env.getFieldWidth()/4, 3*env.getFieldHeight()/5) ));
			// Only the ten on-field pieces get their statics loaded here; bench players are
			// created without this call.
			for (Player p : players){				
		    	  p.loadStatics(env);
		    }
			
			// Bench slots are optional: a slot is skipped if the list is too short or its id is 0
			// or negative. Their Id values 10 to 19 are replaced by an on-field Id when they are
			// substituted in.
			if (activity.players.size() > 10 && activity.players.get(10).id > 0) players_local.add(new Player(local, 10,  activity.players.get(10).id,  activity.players.get(10).name, "GK", "ES", activity.players.get(10).number, activity.players.get(10).size, activity.players.get(10).weight, activity.players.get(10).strength, activity.players.get(10).posesion, new Coordinate(env.getFieldWidth()/2, env.px(50)) ));
			if (activity.players.size() > 11 && activity.players.get(11).id > 0) players_local.add(new Player(local, 11,  activity.players.get(11).id,  activity.players.get(11).name, "PL", "ES", activity.players.get(11).number, activity.players.get(11).size, activity.players.get(11).weight, activity.players.get(11).strength, activity.players.get(11).posesion, new Coordinate(env.getFieldWidth()/4, env.getFieldHeight()/5) ));
			if (activity.players.size() > 12 && activity.players.get(12).id > 0) players_local.add(new Player(local, 12,  activity.players.get(12).id,  activity.players.get(12).name, "PL", "ES", activity.players.get(12).number, activity.players.get(12).size, activity.players.get(12).weight, activity.players.get(12).strength, activity.players.get(12).posesion, new Coordinate(3*env.getFieldWidth()/4, env.getFieldHeight()/5) ));
			if (activity.players.size() > 13 && activity.players.get(13).id > 0) players_local.add(new Player(local, 13,  activity.players.get(13).id,  activity.players.get(13).name, "PL", "ES", activity.players.get(13).number, activity.players.get(13).size, activity.players.get(13).weight, activity.players.get(13).strength, activity.players.get(13).posesion, new Coordinate(env.getFieldWidth()/4, 2*env.getFieldHeight()/5) ));
			if (activity.players.size() > 14 && activity.players.get(14).id > 0) players_local.add(new Player(local, 14,  activity.players.get(14).id,  activity.players.get(14).name, "PL", "ES", activity.players.get(14).number, activity.players.get(14).size, activity.players.get(14).weight, activity.players.get(14).strength, activity.players.get(14).posesion, new Coordinate(3*env.getFieldWidth()/4, 2*env.getFieldHeight()/5) ));

			if (activity.players.size() > 15 && activity.players.get(15).id > 0) players_visitante.add(new Player(visitante, 15,  activity.players.get(15).id,  activity.players.get(15).name, "GK", "ES", activity.players.get(15).number, activity.players.get(15).size, activity.players.get(15).weight, activity.players.get(15).strength, activity.players.get(15).posesion, new Coordinate(env.getFieldWidth()/2, env.getFieldHeight() - env.px(50))));
			if (activity.players.size() > 16 && activity.players.get(16).id > 0) players_visitante.add(new Player(visitante, 16,  activity.players.get(16).id,  activity.players.get(16).name, "PL", "ES", activity.players.get(16).number, activity.players.get(16).size, activity.players.get(16).weight, activity.players.get(16).strength, activity.players.get(16).posesion, new Coordinate(env.getFieldWidth()/4, 4 * env.getFieldHeight()/5) ));
			if (activity.players.size() > 17 && activity.players.get(17).id > 0) players_visitante.add(new Player(visitante, 17,  activity.players.get(17).id,  activity.players.get(17).name, "PL", "ES", activity.players.get(17).number, activity.players.get(17).size, activity.players.get(17).weight, activity.players.get(17).strength, activity.players.get(17).posesion, new Coordinate(3*env.getFieldWidth()/4, 4 * env.getFieldHeight()/5) ));
			if (activity.players.size() > 18 && activity.players.get(18).id > 0) players_visitante.add(new Player(visitante, 18,  activity.players.get(18).id,  activity.players.get(18).name, "PL", "ES", activity.players.get(18).number, activity.players.get(18).size, activity.players.get(18).weight, activity.players.get(18).strength, activity.players.get(18).posesion, new Coordinate(env.getFieldWidth()/4, 3*env.getFieldHeight()/5) ));
			if (activity.players.size() > 19 && activity.players.get(19).id > 0) players_visitante.add(new Player(visitante, 19,  activity.players.get(19).id,  activity.players.get(19).name, "PL", "ES", activity.players.get(19).number, activity.players.get(19).size, activity.players.get(19).weight, activity.players.get(19).strength, activity.players.get(19).posesion, new Coordinate(3 * env.getFieldWidth()/4, 3*env.getFieldHeight()/5) ));
			
			// The list is static, so it is cleared before filling to keep exactly six icons in the
			// order drawMessages expects.
			matchIcons.clear();
			matchIcons.add(BitmapFactory.decodeResource(env.activity.getResources(), R.drawable.match_icon_reeferee));
			matchIcons.add(BitmapFactory.decodeResource(env.activity.getResources(), R.drawable.match_icon_yellowcard));
			matchIcons.add(BitmapFactory.decodeResource(env.activity.getResources(), R.drawable.match_icon_redcard));			
			matchIcons.add(BitmapFactory.decodeResource(env.activity.getResources(), R.drawable.match_icon_goal));
			matchIcons.add(BitmapFactory.decodeResource(env.activity.getResources(), R.drawable.match_icon_passivity));
			matchIcons.add(BitmapFactory.decodeResource(env.activity.getResources(), R.drawable.match_icon_advantage));
			// Goalkeepers are moved so their edge touches the goal line (centre at one radius from
			// it), replacing the 50 px placement above, and their current position is set to
			// match.
			players.get(0).StartPosition.set(new Coordinate(env.getFieldWidth() / 2, players.get(0).getRadius()));
			players.get(5).StartPosition.set(new Coordinate(env.getFieldWidth() / 2, env.getFieldHeight() - players.get(5).getRadius()));
			players.get(0).Position.set(players.get(0).StartPosition.clone());
			players.get(5).Position.set(players.get(5).StartPosition.clone());			
			// Every match starts in tactical mode, where touches place pieces until both sides
			// have confirmed.
			env.setGameMode("TACTICAL",ball);
			env.render();
		}
	}
	
	/**
	 * Returns the largest player size scaled to the field. The factor fieldWidth/300 uses integer
	 * division, so a width of 600 with a maximum size of 40 gives 2 × 40 = 80, while a width of
	 * 450 gives factor 1. An empty list returns 0.
	 */
	public double getMaxSize(ArrayList<MyTeamPlayer> players){
		double size = 0;
		for (MyTeamPlayer p : players){
			if (p.size > size)
				size = p.size;
		}
		size = env.getFieldWidth()/300 * size;
		return size;
	}
	
	 @Override
	 public void draw(Canvas canvas) {
		 // After the activity asks to exit, frames draw nothing at all.
		 if (!activity.exitGame){
			 env.restartIterations();		 
			 if (!env.matchFinished){
				 // Download poll. It only runs when the match is not finished, it is not this
				 // device's turn, nothing is queued and no download is running. The counter climbs
				 // 0 to 51 before a poll fires, so polls are at least 52 frames apart, and sooner
				 // if the counter already passed 50 while waiting.
				 if (downloadingDataCycle > 50 && !env.LocalDeviceTurn(local, visitante) && pendingMovements.size() == 0 && !receiveThread.isAlive()){
					 downloadingDataCycle = 0;
					 receiveThread = new ReceiveThread();
					 receiveThread.start();
				 } else {
					 downloadingDataCycle++;
				 } 
			 }			 
			 // Outgoing movements are flushed every frame, whatever state the match is in.
			 activity.sendMovements();			 
			 // Input is view-only while queued movements are replaying or after the final whistle.
			 if (pendingMovements.size() > 0 || env.matchFinished)
				 env.onlyViewMode = true;
			 else
				 env.onlyViewMode = false;
			 if (startMatch) {
				// A resumed online match (movement id not 0) with nothing downloaded yet shows
				// only the field and a "loading" veil. startMatch stays true, so every frame
				// repeats this until ReceiveThread delivers data.
				if (env.MatchIsOnline() && env.currentMovementId != 0 && pendingMovements.size() <= 0) {
					field.onDraw(canvas);
					render = false;
					Rect loadingLayer = new Rect(0,0,env.getMobileWidth(),env.getMobileHeight());					
					paint.setColor(Color.parseColor("#80000000"));
					canvas.drawRect(loadingLayer, paint);
					paint.setColor(Color.parseColor("#BBFFFFFF"));
					paint.setTextSize(env.getMobileHeight()/25);
					String loadingText = getString(R.string.loading_);
					canvas.drawText(loadingText, env.getMobileWidth()/2 - paint.measureText(loadingText)/2,  env.getMobileHeight()/2 + (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/4, paint);
				} else {
					render = true;
					// The first queued pack decides the opening state. A "post" (end state) is
					// placed directly. Otherwise the "pre" is replayed: game_mode 1 as a flick
					// movement, any other value as a tactical placement.
					if (pendingMovements.size() > 0) {
						if (pendingMovements.get(0).post != null){
							currentMovement = pendingMovements.get(0).post;							
							placeMatchMovement();
						} else if (pendingMovements.get(0).pre != null){
							currentMovement = pendingMovements.get(0).pre;
							if (currentMovement.game_mode == 1)
								startMovement();
							else
								setTactic();
						}						
					} 
					startMatch = false;
				}				
			}else if (gameRender()){
				// The sync overlay was drawn on the previous frame. This frame holds it for one
				// second, then clears all three sync flags. The sleep blocks the thread calling
				// draw.
				if (env.synchMessageVisible){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) { }
					env.synchRequiredDetected = false;
					env.synchRequiredFinished = false;
					env.synchMessageVisible = false;
				}
				 field.onDraw(canvas);	
				 
				 drawScoreboard(canvas);		

				 // A local flick is frozen on screen until its clone reports non-empty
				 // serialization, so the simulation does not run ahead of what is being sent.
				 if (serializationInProgress) {	
					 if (currentMovementCloned.serialitzation != null && !currentMovementCloned.serialitzation.isEmpty())
						 serializationInProgress = false;
				 }		
				 	
				 // Aim guide from ball to possession holder: three overlapping strokes of growing
				 // width and falling opacity give a soft beam.
				 if (env.ballInPosession && nearPlayerId != -1){
					paint.setColor(Color.parseColor("#40FFFFFF"));
					paint.setStrokeWidth(env.px(ball.getRadius()/2));
					canvas.drawLine(env.gX(ball.Position.getX()), env.gY(ball.Position.getY()),env.gX(players.get(nearPlayerId).Position.getX()),env.gY(players.get(nearPlayerId).Position.getY()), paint);	
					paint.setColor(Color.parseColor("#30FFFFFF"));
					paint.setStrokeWidth(env.px(ball.getRadius()/1));
					canvas.drawLine(env.gX(ball.Position.getX()), env.gY(ball.Position.getY()),env.gX(players.get(nearPlayerId).Position.getX()),env.gY(players.get(nearPlayerId).Position.getY()), paint);		
					paint.setColor(Color.parseColor("#20FFFFFF"));
					paint.setStrokeWidth(env.px(ball.getRadius() * 2));
					canvas.drawLine(env.gX(ball.Position.getX()), env.gY(ball.Position.getY()),env.gX(players.get(nearPlayerId).Position.getX()),env.gY(players.get(nearPlayerId).Position.getY()), paint);	
					
				 }
				 
				 // Positions are advanced before the possession scan and before drawing, so both
				 // use this frame's positions.
				 for (Player player : players){	
					 if (player.isAvailable() && !serializationInProgress) {
						 player.updatePosition(players,ball);
					 }
				}
				 checkPlayersPosesion(players); 
				 if (nearPlayerId != -1){
					 players.get(nearPlayerId).drawPosesion(canvas);				
				 }
				 for (Player player : players){	
					 if (player.isAvailable())
						 player.onDraw(canvas);				
				 }
				 
				 if (!serializationInProgress) {
					 // The ball is updated after the players, so it reacts to the pieces' new
					 // positions in the same frame.
					 ball.updatePosition(players);
				 }
				
				 // The return value is ignored here; goalScored calls checkGoal again and caches
				 // the result when a goal is being processed.
				 ball.checkGoal();
				 // The second argument is true only when it is this device's turn and the turn is
				 // not the CPU's.
				 ball.onDraw(canvas,env.LocalDeviceTurn(local, visitante) && !env.cpuTurn(local, visitante));
				 
				 checkPassivity();
				
				 field.onDrawPost(canvas, ball);	
				 
				 drawMessages(canvas);
				
				 // The menu is drawn last so it covers everything else in the frame.
				 if (showMenu) {
					 if (menuType == 0)
						 drawMenu(canvas);
					 else
						 drawMenuChanges(canvas);
				 }				
				
				//Checking remote events
				if (pendingMovements != null && pendingMovements.size() > 0 && pendingMovements.get(0).pre.match_movement == env.currentMovementId){
					// The queued movement matches the expected id, but it is only started when
					// nothing is moving and the previous movement has not just finished, so it
					// never interrupts a movement still playing out.
					if (!env.somethingInMovement && !env.movementFinished){
						currentMovement = pendingMovements.get(0).pre;
						if (currentMovement.game_mode == 1)
							startMovement();
						else
							setTactic();

					}
					// Non-short-circuit & makes goalScored and faultDetected both run on every
					// frame, so each one's side effects happen regardless of the other. When
					// either returns true, render becomes false and the next frame takes the pause
					// branch below.
					render = render & !goalScored() & !faultDetected();					
					// Finishing a movement happens after goal and fault handling, so endMovement
					// sees the turn changes they requested through forceChangeTurn and
					// remainingMoves.
					if (env.movementFinished) endMovement();					
				} 
				// The finished check is online-only and is skipped on a frame that has just paused
				// for a goal or fault.
				if (render && env.MatchIsOnline())
					checkMatchFinished(canvas);
			 } else {
			 	// Pause branch. Nothing is drawn, the thread sleeps two seconds, and rendering is
			 	// switched back on, so the previous frame stays visible after a goal or fault.
			 	try{
			 		render = true;
			 		Thread.sleep(2000);
			 	} catch (InterruptedException ie) {}
			 }
		 }
	 }
	
	/**
	 * Computer side of tactical mode: counts one more confirmation, advances the movement id and
	 * queues a snapshot of the current layout. Unlike PlacePlayers, nothing is sent to the server.
	 */
	public void setCPUTactic(){		
		env.tacticsSet++;
		env.currentMovementId++;
		currentMovement = new MatchMovement(env.user, env.match.id, env.currentMovementId, env.gameMode, env.tacticsSet);
		currentMovement.setTactical(local,visitante, env.gameMode, checkCurrentTurn(), remainingMoves, ball, players);
		currentMovement.tactical = env.tacticsSet;		
		pendingMovements.add(new MatchMovementPack(currentMovement.clone()));				
		canTouchMenu = false;				
	}
	
	/**
	 * Queues a computer flick for player 7 from (0,0) to (100,100) lasting 50 ms. Under
	 * startMovement's formula the speed is that distance × 20 / 50. The piece is deselected at
	 * once, as the flick is already queued.
	 */
	public void setCPUMovement(){
		playerSelected = 7;//ESTA HARCODED EL JUGADOR A JUGAR !!!
		long timeDiff = 50; //milisecs for this movement
		currentMovement = new MatchMovement(env.user, env.match.id, env.currentMovementId);		
		currentMovement.startMovement(local,visitante, env.gameMode, new Coordinate(0,0), new Coordinate(100,100), timeDiff, playerSelected, checkCurrentTurn(), remainingMoves, ball, players);
		pendingMovements.add(new MatchMovementPack(currentMovement.clone()));
		env.vibrate(1);
    	activity.playSound(movementSound);
		players.get(playerSelected).movementSelected = false;
	}
	
	/**
	 * Routes each touch to the menu, tactical placement or flick handling, then to the scoreboard
	 * and exit buttons. It returns true so Android keeps sending the rest of the gesture (move and
	 * up events) to this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		canTouchMenu = true;
		// No game or menu input is accepted while movements are queued or once the match is over.
		if (!env.matchFinished && pendingMovements.size() == 0) {
			if (showMenu){
				// Menus are laid out in screen pixels, so here the touch is kept unconverted,
				// unlike the field coordinates used during play.
				Touch.set(event.getX(), event.getY());
				if (menuType == 0){
					MenuPause(event.getAction());
				    // The change-players button responds only online, in tactical mode, on this
				    // device's turn and on finger down. These are the same conditions under which
				    // drawMenu shows it.
				    if (env.MatchIsOnline() && env.inTacticalMode() && env.LocalDeviceTurn(local, visitante) && bottomButtonCoordinates.inArea(new Coordinate(event.getX(),event.getY())) && event.getAction() == MotionEvent.ACTION_DOWN) 						
						menuType = 1;
				} else {
					MenuChangePlayer(event.getAction());					
				}
			} else {
				// Screen pixels are converted to field coordinates so they compare with piece
				// positions.
				Touch.set(env.dX(event.getX()), env.dY(event.getY()));
				if (env.inTacticalMode()) {
					PlacePlayers(event.getAction());
				} else {
					MovePlayers(event.getAction());				
				}
			}			
			// A scoreboard tap that no handler consumed toggles the menu and always reopens it on
			// the main page.
			if ( canTouchMenu && scoreboardCoordinates.inArea(new Coordinate(event.getX(),event.getY())) && event.getAction() == MotionEvent.ACTION_DOWN) 
				{showMenu = !showMenu; menuType = 0;}	
		}
		// After the match ends, a tap in the bottom strip (drawn as the back button) leaves the
		// match. This is checked outside the guard above, so it works even though other input is
		// blocked.
		if (env.matchFinished && bottomButtonCoordinates.inArea(new Coordinate(event.getX(),event.getY())) && event.getAction() == MotionEvent.ACTION_DOWN) 	
			activity.exitMatch();					
	    return true;
	}

	/**
	 * Flick input. Finger down picks a piece or the ball, move starts the flick timer or rotates
	 * the ball around its holder, and finger up turns a fast enough drag into a queued and sent
	 * movement. On the computer's turn each touch event also queues a computer move.
	 */
	public void MovePlayers(int eventaction){		
		if (env.cpuTurn(local, visitante)){
			setCPUMovement();
		}
		// The whole switch is skipped while anything is still moving, so a new flick cannot start
		// mid-movement.
		if (!env.somethingInMovement)
		switch (eventaction) {
	      case MotionEvent.ACTION_DOWN:          	    	  
	    	  if (!env.screenTouched) env.screenTouched = true;
		      nearPlayerDistance = 500;
		      for (Player player : players){
		    	  // Picks the closest selectable piece of the side on turn within two radii of the
		    	  // touch. A later, closer piece deselects the earlier one.
		    	  if (player.isAvailable() && player.isSelectable() && player.team.isCurrentTurn && env.distance(player.Position, Touch) < player.getRadius() * 2 && env.distance(player.Position, Touch) < nearPlayerDistance){
		    		  nearPlayerDistance = env.distance(player.Position, Touch);
		    		  if (playerSelected != -1) players.get(playerSelected).movementSelected = false;
		    		  playerSelected = player.Id;		    		  
		    		  player.movementSelected = true;
		    		  TouchStart.set(Touch.getX(), Touch.getY());		    		  	
		    		  canTouchMenu = false;
		    	  }
		      }
		      timeFirstTouch = System.currentTimeMillis();
		      timeStart = timeFirstTouch;
		      // The touch switches from the piece to the ball when a holder has possession and the
		      // touch is within 4 ball radii of the ball or 1.5 possession radii of the holder,
		      // and the ball is closer than any piece just picked. The ball is then rotated rather
		      // than flicked.
		      if (nearPlayerId != -1 && players.get(nearPlayerId).isAvailable() && players.get(nearPlayerId).isSelectable() && (env.distance(ball.Position, Touch) < ball.getRadius() * 4 || env.distance(players.get(nearPlayerId).Position, Touch) < players.get(nearPlayerId).getPosesionRadius()*1.5) && players.get(nearPlayerId).hasPosesion == true && env.distance(ball.Position, Touch) < nearPlayerDistance){
		    	  if (playerSelected != -1) players.get(playerSelected).movementSelected = false;
		    	  playerSelected = -1;
		    	  ball.movementSelected = true;		    	  
		    	  
		    	  // Keeps the ball at its current distance from the holder but turns it toward the
		    	  // touch. For example, holder at (100,100), ball 20 away, touch at (100,150):
		    	  // angle π/2, so the ball moves to (100,120).
		    	  double angle =  Math.atan2(Touch.getY() - players.get(nearPlayerId).Position.getY() , Touch.getX() - players.get(nearPlayerId).Position.getX());
		    	  double x = Math.cos(angle) * env.distance(ball.Position, players.get(nearPlayerId).Position);
		    	  double y = Math.sin(angle) * env.distance(ball.Position, players.get(nearPlayerId).Position);
		    	  ball.setPosition(field, new Coordinate(players.get(nearPlayerId).Position.getX() + x,players.get(nearPlayerId).Position.getY() + y), players);
		    	  canTouchMenu = false;
		      }
	      	break;
	      case MotionEvent.ACTION_MOVE:
	    	  if (playerSelected != -1) {
	    		  // Fires once per gesture, when the finger first leaves the piece's radius.
	    		  // Resetting timeStart then makes the flick duration start from real movement,
	    		  // not from the touch-down.
	    		  if (timeFirstTouch == timeStart && env.distance(TouchStart, Touch)>players.get(playerSelected).getRadius()){
	    			  timeStart = System.currentTimeMillis();	    			  
	    			  canTouchMenu = false;
	    		  }
	    	  }
	    	  if (ball.movementSelected && nearPlayerId != -1) {
	    		  double angle =  Math.atan2(Touch.getY() - players.get(nearPlayerId).Position.getY() , Touch.getX() - players.get(nearPlayerId).Position.getX());
		    	  double x = Math.cos(angle) * env.distance(ball.Position, players.get(nearPlayerId).Position);
		    	  double y = Math.sin(angle) * env.distance(ball.Position, players.get(nearPlayerId).Position);
		    	  ball.setPosition(field, new Coordinate(players.get(nearPlayerId).Position.getX() + x,players.get(nearPlayerId).Position.getY() + y), players);
		    	  canTouchMenu = false;
	    	  }
	    	  break;
	      case MotionEvent.ACTION_UP:
	    	  long timeEnd =  System.currentTimeMillis();
	    	  if (playerSelected != -1) {
	    		  // A flick counts only if the drag is longer than 20 field units and took at most
	    		  // 500 ms from the start of real movement. The duration is floored at 50 ms to
	    		  // limit speed: a 30 ms flick is treated as 50 ms.
	    		  if (env.distance(TouchStart, Touch)>20 && (timeEnd - timeStart)<= 500) {
	    		      TouchEnd.set(Touch.getX(), Touch.getY());		    		  
	    		      long timeDiff = timeEnd - timeStart;
	    		      if (timeDiff < 50) timeDiff = 50;
	    		      
	    		      currentMovement = new MatchMovement(env.user, env.match.id, env.currentMovementId);
	    		      currentMovement.startMovement(local,visitante, env.gameMode, TouchStart, TouchEnd, timeDiff, playerSelected, checkCurrentTurn(), remainingMoves, ball, players);
	    		      // One clone is kept to watch for serialization and a second clone is queued,
	    		      // so replaying the queue does not change the copy being sent.
	    		      currentMovementCloned = currentMovement.clone();
	    		      pendingMovements.add(new MatchMovementPack(currentMovementCloned.clone()));
	    		      
	    		      // Only matches with a positive id are sent to the server, and only then are
	    		      // positions frozen until serialization completes.
	    		      if (env.match.id >  0) {
	    		    	  serializationInProgress = true;
	    		    	  activity.addMovementToSend(currentMovementCloned.serialize());				    		  
	    		      }
	    		      env.vibrate(1);
	    		      activity.playSound(movementSound);
	    		  }
	    		  // Deselection runs whether or not the flick was accepted, so a short or slow
	    		  // drag just cancels.
	    		  players.get(playerSelected).movementSelected = false;
	    		  playerSelected = -1;
	    	  }
	    	  if (ball.movementSelected)
	    		  ball.movementSelected = false;
	      	break;
	      default:
	        break;
	    }//.switch
	}
	
	/**
	 * Tactical placement. Finger down picks a piece, or confirms the layout when the ball is
	 * tapped. Move drags the picked piece, keeping the grab offset, and finger up releases it. On
	 * the computer's turn each touch also queues a computer confirmation.
	 */
	public void PlacePlayers(int eventaction){
		
		if (env.cpuTurn(local, visitante)){
			setCPUTactic();
		}
		
		switch (eventaction) {
	      case MotionEvent.ACTION_DOWN:
	    	  nearPlayerDistance = 500;
		      for (final Player player : players){
		    	  // Unlike flick selection, there is no team-on-turn check; which pieces may be
		    	  // picked depends only on isSelectable.
		    	  if (player.isAvailable() && player.isSelectable() && env.distance(player.Position, Touch) < player.getRadius() * 2 && env.distance(player.Position, Touch) < nearPlayerDistance){
		    		  nearPlayerDistance = env.distance(player.Position, Touch);
		    		  if (playerSelected != -1) players.get(playerSelected).tacticalSelected = false;
		    		  playerSelected = player.Id;
		    		  player.tacticalSelected = true;
		    		  desviation.set(Touch.getX() - player.Position.getX() , Touch.getY() - player.Position.getY());
		    		  canTouchMenu = false;
		    	  }
		      }
		      // Tapping within 5 ball radii of the ball, closer than any picked piece, confirms
		      // the current layout if isDeviceCurrentTurn allows it. The confirmation count rises
		      // and a snapshot is queued, and sent when the match id is non-zero.
		      if (env.distance(ball.Position, Touch) < ball.getRadius()*5 && env.distance(ball.Position, Touch) < nearPlayerDistance && isDeviceCurrentTurn()){
		    	  env.tacticsSet++;
		    	  currentMovement = new MatchMovement(env.user, env.match.id, env.currentMovementId, env.gameMode, env.tacticsSet);
		    	  currentMovement.setTactical(local,visitante, env.gameMode, checkCurrentTurn(), remainingMoves, ball, players);
		    	  currentMovement.tactical = env.tacticsSet;
		    	  pendingMovements.add(new MatchMovementPack(currentMovement.clone()));
		    	  if (env.match.id != 0) activity.addMovementToSend(currentMovement.serialize());
		    	  canTouchMenu = false;
		      }
	      	break;
	      case MotionEvent.ACTION_UP:
	    	  if (playerSelected != -1) players.get(playerSelected).tacticalSelected = false;
	    	  playerSelected = -1;
	      	break;
	      case MotionEvent.ACTION_MOVE:
	    	  if (playerSelected > -1) {
	    		  // The piece follows the finger minus the grab offset; setTacticalPosition is
	    		  // given the field, the other pieces and the ball.
	    		  players.get(playerSelected).setTacticalPosition(field,new Coordinate(Touch.getX() - desviation.getX(),Touch.getY() - desviation.getY()), players, ball);				    		  
	    		  canTouchMenu = false;
	    	  }
	      	break;
		}
	}
	
	/**
	 * Called every frame. It returns true only on the frame a goal is fully processed. While a
	 * goal is flagged, it counts frames down from 10. The first frame caches which goal was hit
	 * and plays the sound once. Processing happens when the count drops below 0 (the 11th frame)
	 * or as soon as the ball stops.
	 */
	public boolean goalScored(){
		boolean scored = false;
		if (env.goalDetected || env.forceGoalDetected) {
			
			goalIterationsLeft --;
			if (!env.forceGoalDetected){
				env.forceGoalDetected = true;
				checkGoalCached = ball.checkGoal();
			}
			if (!playGoalSound){
				activity.playSound(goalSound);
				playGoalSound = true;
			}
			if (goalIterationsLeft < 0 || ball.speed <= 0) {
				goalIterationsLeft = 10;
				env.forceGoalDetected = false;
				playGoalSound = false;
				boolean ownGoal = false;
				// A goal credited to the team not on turn is an own goal by the side that shot.
				// That side keeps the turn with 4 moves; if endMovement then runs, its decrement
				// leaves a full 3. Any other goal forces a turn change.
				switch (checkGoalCached){
					case 1:
						local.goals++;
						if (!local.isCurrentTurn) ownGoal = true;
						break;
					case 2:
						visitante.goals++;
						if (!visitante.isCurrentTurn) ownGoal = true;
						break;
				}
				checkGoalCached = 0;
				// Movement is stopped for ball and players before everyone is reset to kick-off
				// positions and tactical mode.
				ball.endMove(players);
				for (Player player : players) {
					player.endMove(players, ball);
				}
				if (ownGoal){
					remainingMoves = 4;
				} else{
					forceChangeTurn = true;
				}
				ball.setToCenter();				
				for (Player player : players) {
					if (player.isAvailable())
						player.setToStartPosition();
				}
				
				env.setGameMode("TACTICAL",ball);
				env.goalDetected = false;
				scored = true;
			}
		} 
		return scored;	
	}
	
	/**
	 * Called every frame. It returns true when a fault was handled this frame, which pauses
	 * rendering. It counts inactive pieces, promotes a new goalkeeper if needed, and awards the
	 * match after three inactive pieces. Then it either sets up a penalty or free kick and
	 * repositions everyone, or, for fault type 3, starts an advantage with no repositioning.
	 */
	public boolean faultDetected(){
		if (env.faultDetected && !env.adventagePlaying) {
				boolean penalty = false; //detect if a player faults on his area
				// Inactive pieces per team. A goalkeeper among them marks that team as needing a
				// replacement keeper.
				int localInactivePlayers = 0;
				int visitanteInactivePlayers = 0; 
				boolean localGk = true;
				boolean visitanteGk = true;
				for (Player player : players) {
					if (!player.isAvailable()){
						if (player.team.isLocal()){
							localInactivePlayers++;
							if (player.Type.equals("GK"))
								localGk = false;
						} else if (player.team.isVisitante()) {
							visitanteInactivePlayers++;
							if (player.Type.equals("GK"))
								visitanteGk = false;
						}
					}
				}
				
				// The first available local piece in list order becomes goalkeeper with a start
				// position on the top goal line; setting localGk stops the loop from promoting
				// more.
				if (!localGk){
					for (Player player : players) {
						if (player.team.isLocal() && !localGk && player.isAvailable()){
							player.StartPosition.set( new Coordinate(env.getFieldWidth() / 2, player.getRadius()));
							player.toGk();
							localGk = true;
						} 
					}
				}
				
				if (!visitanteGk){
					for (Player player : players) {
						if (player.team.isVisitante() && !visitanteGk && player.isAvailable()){
							player.StartPosition.set( new Coordinate(env.getFieldWidth() / 2, env.getFieldHeight() - player.getRadius()));
							player.toGk();
							visitanteGk = true;
						} 
					}
				}
				
				// Three or more inactive pieces forfeit the match. The opponent is given exactly
				// goal_limit goals and the offender 0, which checkMatchFinished then treats as
				// finished.
				if (localInactivePlayers >= 3) {
					visitante.goals = env.match.goal_limit;
					local.goals = 0;
				}
				if (visitanteInactivePlayers >= 3) {
					local.goals = env.match.goal_limit;
					visitante.goals = 0;
				}
						
				if (env.faultType != 3){
					ball.endMove(players);
					for (Player player : players) {
						player.endMove(players, ball);
					}
					
					// Penalty when the fault position lies inside the big area of the team whose
					// turn it is.
					if ((local.isCurrentTurn && field.localBigArea.inAreaInclude(env.faultPosition,0)) || (visitante.isCurrentTurn && field.visitanteBigArea.inAreaInclude(env.faultPosition,0))) {
						penalty = true; 
					}					
					
					// The kicker comes from the side not on turn and is never a goalkeeper. Two
					// candidates are tracked: nearest by current position and nearest by start
					// position. The free-kick branch uses the second in some cases.
					int nearFaultPlayerId = -1; 
					int nearFaultPlayerStartId = -1;
					double nearFaultPlayerDistance = 5000;
					double nearFaultPlayerStartDistance = 5000;
					
					for (Player player : players){
						if (!player.Type.equals("GK") && player.isAvailable() && !player.team.isCurrentTurn && env.distance(player.Position, env.faultPosition) < nearFaultPlayerDistance){
							nearFaultPlayerDistance = env.distance(player.Position, env.faultPosition);
				    		nearFaultPlayerId = player.Id;
				    	}
						if (!player.Type.equals("GK") && player.isAvailable() && !player.team.isCurrentTurn && env.distance(player.StartPosition, env.faultPosition) < nearFaultPlayerStartDistance){
							nearFaultPlayerStartDistance = env.distance(player.StartPosition, env.faultPosition);
				    		nearFaultPlayerStartId = player.Id;
				    	}
				    }
					int separation = 1;
					int totalSize = 0;
					int signe = 1;				
					// The penalty spot is one sixth of the height from the goal line of the team
					// on turn: y = h/6 at the local (top) end and y = h − h/6 at the visitante
					// end.
					if (penalty){																	
						if (local.isCurrentTurn){												
							ball.Position.set(env.getFieldWidth()/2, env.getFieldHeight()/6);																
						} else {												
							ball.Position.set(env.getFieldWidth()/2, env.getFieldHeight() - env.getFieldHeight()/6);														
						}
						
						// Angle from the spot toward the goal the kicker attacks. Adding π places
						// the kicker on the far side of the ball, one kicker radius plus one ball
						// radius away.
						double goalAngle;
						
						if (visitante.isCurrentTurn){						
							goalAngle = env.calculateAngle(ball.Position, new Coordinate(env.getFieldWidth() / 2, env.getFieldHeight()));
						} else {
							goalAngle = env.calculateAngle(ball.Position, new Coordinate(env.getFieldWidth() / 2, 0));
						}
						if (nearFaultPlayerId != -1){																
							players.get(nearFaultPlayerId).Position.set(ball.Position);
							players.get(nearFaultPlayerId).Position.move(Math.PI + goalAngle, players.get(nearFaultPlayerId).getRadius() + ball.getRadius());
						}
						
						// Other pieces line up across a horizontal line a quarter of the height
						// plus a quarter of the goal size plus a ball radius from the attacked
						// goal line. signe makes each piece's radius offset point away from that
						// goal.
						int verticalPosition;
						
						if (visitante.isCurrentTurn) {						
							verticalPosition = env.getFieldHeight() - env.getFieldHeight()/4 - env.getFieldGoalSize()/4 - ball.getRadius();
							signe = -1;
						} else {						
							verticalPosition = env.getFieldHeight()/4 + env.getFieldGoalSize()/4 + ball.getRadius();
						}								
						
						// Goalkeepers go back to their goal lines. The diameters of every other
						// available piece except the kicker are summed to spread them across the
						// width.
						for (Player player : players){
							if (player.Type.equals("GK")) {
								player.setToStartPosition();							
							} else if (player.isAvailable() && player.Id != nearFaultPlayerId){								
								totalSize = totalSize + (player.getRadius() *2);
							}											
						}								
						
						// Spare width divided by 7 is the gap between pieces. For example, width
						// 600 and total diameters 350 give (600 − 350) / 7 = 35. If the pieces do
						// not fit, the gap stays 1.
						if (totalSize < env.getFieldWidth()){						
							separation = (env.getFieldWidth() - totalSize) / 7;						
						}							
						
						// Pieces 3 and 9 sit against the left and right touchlines. Pieces 8 and 4
						// sit one diameter plus one gap inward. The inner pair (6 and 7, or 1 and
						// 2, depending on who is on turn) fills the middle two gaps in, and the
						// other pair returns to its start positions.
						if (players.get(3).isAvailable() && players.get(3).Id != nearFaultPlayerId){
				    		players.get(3).setPosition(new Coordinate(players.get(3).getRadius(), verticalPosition + players.get(3).getRadius()*signe));
				    	}    										
						if (players.get(4).isAvailable() && players.get(4).Id != nearFaultPlayerId){
					    		players.get(4).setPosition(new Coordinate(env.getFieldWidth() - (players.get(9).getRadius() * 2) - players.get(4).getRadius() - separation, verticalPosition + players.get(4).getRadius()*signe));
					    }
						if (players.get(8).isAvailable() && players.get(8).Id != nearFaultPlayerId){
				    		players.get(8).setPosition(new Coordinate(players.get(3).getRadius()*2 + players.get(8).getRadius() +  separation, verticalPosition + players.get(8).getRadius()*signe));
				    	}
				    	if (players.get(9).isAvailable() && players.get(9).Id != nearFaultPlayerId){
				    		players.get(9).setPosition(new Coordinate(env.getFieldWidth() - players.get(9).getRadius(), verticalPosition + players.get(9).getRadius()*signe));
				    	}							
				    	if (visitante.isCurrentTurn) {
				    		if (players.get(1).isAvailable() && players.get(1).Id != nearFaultPlayerId) {
				    			players.get(1).setToStartPosition();
				    		}
				    		if (players.get(2).isAvailable() && players.get(2).Id != nearFaultPlayerId) {
				    			players.get(2).setToStartPosition();
				    		}
				    		if (players.get(6).isAvailable() && players.get(6).Id != nearFaultPlayerId){
					    		players.get(6).setPosition(new Coordinate(env.getFieldWidth() - (players.get(9).getRadius() * 2) - (players.get(4).getRadius() * 2) - players.get(6).getRadius() - separation*2, verticalPosition + players.get(6).getRadius()*signe));
					    	}
							if (players.get(7).isAvailable() && players.get(7).Id != nearFaultPlayerId){
					    		players.get(7).setPosition(new Coordinate(players.get(3).getRadius()*2 + players.get(8).getRadius()*2 + players.get(7).getRadius() + separation * 2, verticalPosition + players.get(7).getRadius()*signe));
					    	}
				    	} else {
				    		if (players.get(6).isAvailable() && players.get(6).Id != nearFaultPlayerId) {
				    			players.get(6).setToStartPosition();
				    		}
				    		if (players.get(7).isAvailable() && players.get(7).Id != nearFaultPlayerId){
				    			players.get(7).setToStartPosition();
				    		}				    			
				    		if (players.get(1).isAvailable() && players.get(1).Id != nearFaultPlayerId){
				    			players.get(1).setPosition(new Coordinate(env.getFieldWidth() - (players.get(9).getRadius() * 2) - (players.get(4).getRadius() * 2) - players.get(1).getRadius()  - separation * 2, verticalPosition + players.get(1).getRadius()*signe));
					    	}
				    		if (players.get(2).isAvailable() && players.get(2).Id != nearFaultPlayerId) {
				    			players.get(2).setPosition(new Coordinate(players.get(3).getRadius()*2 + players.get(8).getRadius()*2 + players.get(2).getRadius() + separation * 2, verticalPosition + players.get(2).getRadius()*signe));
				    		}    			
				    	}
				    	activity.playSound(refereeSound);
	    				env.setGameMode("PENALTY",ball);
	    				
	    			} else {
	    				// Free-kick spot adjustment. It is pushed out of both small areas by one
	    				// ball radius. In the band between the big areas it is held horizontally
	    				// inside the big-area width. For example, a fault at x = 5 with the big
	    				// area starting at x = 50 and ball radius 10 moves to x = 60.
	    				if (env.faultPosition.getY() < field.localSmallArea.end.getY() + ball.getRadius()) env.faultPosition.set( env.faultPosition.getX(), field.localSmallArea.end.getY() + ball.getRadius());
	    				if (env.faultPosition.getY() > field.visitanteSmallArea.start.getY() - ball.getRadius()) env.faultPosition.set( env.faultPosition.getX(), field.visitanteSmallArea.start.getY() - ball.getRadius());
	    				if (env.faultPosition.getY() > field.localBigArea.end.getY() && env.faultPosition.getY() < field.visitanteBigArea.start.getY() && env.faultPosition.getX() < field.localBigArea.start.getX()+ball.getRadius()) env.faultPosition.set( field.localBigArea.start.getX() + ball.getRadius(), env.faultPosition.getY());
	    				if (env.faultPosition.getY() > field.localBigArea.end.getY() && env.faultPosition.getY() < field.visitanteBigArea.start.getY() && env.faultPosition.getX() > field.localBigArea.end.getX()-ball.getRadius()) env.faultPosition.set( field.localBigArea.end.getX() - ball.getRadius(), env.faultPosition.getY());
	    				ball.Position.set( env.faultPosition);
	    				for (Player player : players) {
		    				// Goalkeepers return to their goal lines, unless one was chosen as the
		    				// start-position kicker.
		    				if (player.isAvailable() && player.Id != nearFaultPlayerStartId && player.Type.equals("GK")){
		    					player.setToStartPosition();
			    			}
		    			}
	    				// The visitante side is on turn, so the local side kicks toward the bottom
	    				// goal. A wall of visitante pieces goes half a goal size plus a ball
	    				// radius below the ball.
	    				if (visitante.isCurrentTurn) {	    				
	    					
	    					int verticalPosition = (int)(env.faultPosition.getY() + ball.getRadius() + env.getFieldGoalSize()/2);
	    					
	    					// In the upper half, far from the goal being attacked, no wall is
	    					// built: the start-position kicker is set behind the ball and every
	    					// other available piece returns to its start.
	    					if (env.faultPosition.getY() < env.getFieldHeight() / 2){
	    						if (nearFaultPlayerStartId != -1) {	    							
									players.get(nearFaultPlayerStartId).Position.set(env.faultPosition);
									players.get(nearFaultPlayerStartId).Position.move(Math.PI + env.calculateAngle(env.faultPosition, new Coordinate(env.getFieldWidth() / 2, env.getFieldHeight())), players.get(nearFaultPlayerStartId).getRadius() + ball.getRadius());
								}
	    						for (Player player : players) {
			    					if (player.isAvailable() && player.Id != nearFaultPlayerStartId){
			    						player.setToStartPosition();
			    					}
			    				}	    						    						
	    					} else {
								if (nearFaultPlayerId != -1) {	    							
									players.get(nearFaultPlayerId).Position.set(env.faultPosition);
									players.get(nearFaultPlayerId).Position.move(Math.PI + env.calculateAngle(env.faultPosition, new Coordinate(env.getFieldWidth() / 2, env.getFieldHeight())), players.get(nearFaultPlayerId).getRadius() + ball.getRadius());
								} 			    						
			    				// Wall order: 6 directly below the spot, 7 to its left, 8 to its
			    				// right, and 9 added on the side toward the centre of the width.
			    				if (players.get(6).isAvailable() && players.get(6).Id != nearFaultPlayerId) {
			    					players.get(6).setPosition(new Coordinate(env.faultPosition.getX(), verticalPosition + players.get(6).getRadius()));
			    				}
			    				
			    				if (players.get(7).isAvailable() && players.get(7).Id != nearFaultPlayerId) {
			    					players.get(7).setPosition(new Coordinate(env.faultPosition.getX() - players.get(6).getRadius() - players.get(7).getRadius(), verticalPosition + players.get(7).getRadius()));
			    				}

			    				if (players.get(8).isAvailable() && players.get(8).Id != nearFaultPlayerId) {
			    					players.get(8).setPosition(new Coordinate(env.faultPosition.getX() + players.get(6).getRadius() + players.get(8).getRadius(), verticalPosition + players.get(8).getRadius()));
			    				}
			    				
			    				if (players.get(9).isAvailable() && players.get(9).Id != nearFaultPlayerId) {
			    					if (env.faultPosition.getX() > env.getFieldWidth()/2) {
			    						players.get(9).setPosition(new Coordinate(env.faultPosition.getX() - players.get(6).getRadius() - (players.get(7).getRadius()*2) - players.get(9).getRadius(), verticalPosition + players.get(9).getRadius()));	
			    					} else {
			    						players.get(9).setPosition(new Coordinate(env.faultPosition.getX() + players.get(6).getRadius() + (players.get(8).getRadius()*2) + players.get(9).getRadius(), verticalPosition + players.get(9).getRadius()));
			    					}
			    				}
			    				
			    				if (players.get(1).isAvailable() && players.get(1).Id != nearFaultPlayerId) {
				    				players.get(1).setToStartPosition();
				    			}
				    			
				    			if (players.get(2).isAvailable() && players.get(2).Id != nearFaultPlayerId) {
				    				players.get(2).setToStartPosition();
				    			}			    						
	    					}
	    				} else {	    					
	    					// Mirror of the case above: the local side is on turn, and a wall of
	    					// local pieces 1 to 4 goes above the ball, toward the top goal the
	    					// visitante side attacks.
	    					int verticalPosition = (int)(env.faultPosition.getY() - ball.getRadius() - env.getFieldGoalSize()/2);
	    					
	    					if (env.faultPosition.getY() > env.getFieldHeight() / 2){
	    						if (nearFaultPlayerStartId != -1) {	    							
									players.get(nearFaultPlayerStartId).Position.set(env.faultPosition);
									players.get(nearFaultPlayerStartId).Position.move(Math.PI + env.calculateAngle(env.faultPosition, new Coordinate(env.getFieldWidth() / 2, 0)), players.get(nearFaultPlayerStartId).getRadius() + ball.getRadius());
								}
	    						for (Player player : players) {
			    					if (player.isAvailable() && player.Id != nearFaultPlayerStartId){
			    						player.setToStartPosition();
			    					}
			    				}	    						    						    						
	    					} else {
	    						if (nearFaultPlayerId != -1) {	    							
									players.get(nearFaultPlayerId).Position.set(env.faultPosition);
									players.get(nearFaultPlayerId).Position.move(Math.PI + env.calculateAngle(env.faultPosition, new Coordinate(env.getFieldWidth() / 2, 0)), players.get(nearFaultPlayerId).getRadius() + ball.getRadius());
								} 
			    				if (players.get(1).isAvailable() && players.get(1).Id != nearFaultPlayerId) {
			    					players.get(1).setPosition(new Coordinate(env.faultPosition.getX(), verticalPosition - players.get(1).getRadius()));
			    				}
			    				
			    				if (players.get(2).isAvailable() && players.get(2).Id != nearFaultPlayerId) {
			    					players.get(2).setPosition(new Coordinate(env.faultPosition.getX() - players.get(1).getRadius() - players.get(2).getRadius(), verticalPosition - players.get(2).getRadius()));
			    				}

			    				if (players.get(3).isAvailable() && players.get(3).Id != nearFaultPlayerId) {
			    					players.get(3).setPosition(new Coordinate(env.faultPosition.getX() + players.get(1).getRadius() + players.get(3).getRadius(), verticalPosition - players.get(3).getRadius()));
			    				}
			    				
			    				if (players.get(4).isAvailable() && players.get(4).Id != nearFaultPlayerId) {
			    					if (env.faultPosition.getX() > env.getFieldWidth()/2) {
			    						players.get(4).setPosition(new Coordinate(env.faultPosition.getX() - players.get(1).getRadius() - (players.get(2).getRadius()*2) - players.get(4).getRadius(), verticalPosition - players.get(4).getRadius()));	
			    					} else {
			    						players.get(4).setPosition(new Coordinate(env.faultPosition.getX() + players.get(1).getRadius() + (players.get(3).getRadius()*2) + players.get(4).getRadius(), verticalPosition - players.get(4).getRadius()));
			    					}
			    				}
			    				
			    				if (players.get(6).isAvailable() && players.get(6).Id != nearFaultPlayerId) {
				    				players.get(6).setToStartPosition();
				    			}
				    			
				    			if (players.get(7).isAvailable() && players.get(7).Id != nearFaultPlayerId) {
				    				players.get(7).setToStartPosition();
				    			}			    							    						
	    					}
	    				}
	    				activity.playSound(refereeSound);
	    				env.setGameMode("FAULT",ball);
	    			}
					// Repeatedly lets each available piece resolve overlaps with checkPosition
					// until none report a clash, for at most 50 passes. A piece pushed off the
					// field is sent to its start position and the pass counter restarts at 0, so
					// the cap counts passes since the last such reset.
					int conta = 0; 
					boolean positionsOk; 
					do { //Finds a position for all players
						positionsOk = true;
						conta++; //Counter to avoid infinite loop
						for (Player player : players) {
							if (player.isAvailable()){
								positionsOk = positionsOk & player.checkPosition(players, ball);
								if (!field.fullField.inArea(player.Position)){
									player.setToStartPosition();
									conta = 0;
								}
							}
						}
					} while (!positionsOk && conta < 50);
					
					// The fault is consumed, and the turn will pass at the next endMovement.
					env.faultDetected = false;
					forceChangeTurn = true;					
					return true;
				} else {		
					//Gets an advantage
					forceChangeTurn = true;
					env.faultDetected = false;
					env.adventagePlaying = true;
					return true;

				}
		} else if (env.adventagePlaying) {
			env.faultDetected = false;
			return false;
		}	else {
			return false;
		}
	}
	
	/**
	 * Applies a downloaded pack. A finished end state is adopted and the pack is consumed.
	 * Otherwise the movement is replayed from its start, and endMovement consumes the pack later.
	 */
	public void placeMatchMovement(){				
		if ( setPostMovement()) {
			pendingMovements.remove(0);
			env.currentMovementId++;
		} else {
			startMovement();
		}
	}
	
	/**
	 * Adopts the movement's starting state wholesale. Team, player list and ball objects are
	 * replaced, not updated. The current shirts are first copied onto the incoming teams so their
	 * loaded shirt objects carry over. The bench lists are not touched.
	 */
	public void setPreMovement(){
		env.gameMode = currentMovement.game_mode;
		currentMovement.local.shirt = local.shirt;
		currentMovement.visitante.shirt = visitante.shirt;
		local = currentMovement.local;
		visitante = currentMovement.visitante;
		players = currentMovement.players;	 
		ball = currentMovement.ball;
		remainingMoves = currentMovement.remaining_moves;
	}
	
	/**
	 * Adopts a finished movement's end state and returns true, or returns false and changes
	 * nothing if the movement is not finished. SynchRequired must run before the swap, because it
	 * compares the current pieces with the incoming ones.
	 */
	public boolean setPostMovement(){
		if (currentMovement.finished) {
			env.gameMode = currentMovement.game_mode;
			if (!env.inTacticalMode()) SynchRequired();
			currentMovement.local.shirt = local.shirt;
			currentMovement.visitante.shirt = visitante.shirt;
			local = currentMovement.local;
			visitante = currentMovement.visitante;
			players = currentMovement.players;
			ball = currentMovement.ball;
			remainingMoves = currentMovement.remaining_moves;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Flags a visible resync when the ten pieces plus the ball have drifted more than 10 units in
	 * total from the incoming end state. The int accumulator truncates at each addition, so eleven
	 * drifts of 0.9 still add up to 0.
	 */
	public void SynchRequired(){		
		int distance=0;
		// Assumes both lists hold at least the ten on-field pieces at indices 0 to 9.
		for (int i = 0; i < 10; i++) {			
			distance += env.distance(players.get(i).Position, currentMovement.players.get(i).Position);
		}
		distance += env.distance(ball.Position, currentMovement.ball.Position);
		if (distance > 10) env.synchRequiredDetected = true;
	}
	
	/**
	 * Replays a tactical snapshot. The stored confirmation count is adopted, and once it reaches 2
	 * (both sides placed) the count resets, selection and possession search are cleared, the
	 * whistle plays and the mode becomes PLAY. The pack is always consumed and the movement id
	 * advanced.
	 */
	public void setTactic(){
		setPreMovement();
		// Downloaded snapshots pause half a second so the viewer can see the layout change;
		// locally made ones apply at once.
		if (currentMovement.downloaded){
			try{
				Thread.sleep(500);
			} catch (InterruptedException e) { e.printStackTrace(); }
		}
		
		env.tacticsSet = currentMovement.tactical;	
		if (env.tacticsSet >=2) {
			env.tacticsSet = 0;
			if (playerSelected != -1) players.get(playerSelected).tacticalSelected = false; 
			playerSelected = -1;
			nearPlayerId = -1;
			nearPlayerDistance = 500;
			activity.playSound(refereeSound);
			env.setGameMode("PLAY", ball);
		}
		pendingMovements.remove(0);
		env.currentMovementId++;
	}
	
	/**
	 * Replays a flick: adopts the starting state, switches to PLAY if needed and launches the
	 * selected piece. Speed is drag length × 20 / duration in ms; for example, 200 units in 100 ms
	 * gives 40. The pack stays queued until endMovement.
	 */
	public void startMovement(){
		setPreMovement();
		if (currentMovement.downloaded){			
			try{
				Thread.sleep(500);
				// Set only when the sleep completes; an interrupted sleep leaves the sync-finished
				// flag unchanged.
				env.synchRequiredFinished = true;
			} catch (InterruptedException e) { e.printStackTrace(); }
		} 
		if (!env.getGameMode().equals("PLAY")) env.setGameMode("PLAY", ball);
		double angle =  Math.atan2(currentMovement.TouchEnd.getY() - currentMovement.TouchStart.getY() , currentMovement.TouchEnd.getX() - currentMovement.TouchStart.getX());
		double speed = (env.distance(currentMovement.TouchStart, currentMovement.TouchEnd) * 20) / currentMovement.timeDiff;
		players.get(currentMovement.playerSelected).move(angle, speed, env.getFieldFriction());
		env.movementStarted = true;	
		clearPlayerPosesion();
	}
	
	/**
	 * Closes a movement. It uses one move, clears per-movement touch flags, and changes turn when
	 * moves run out or a turn change was forced. If needed it sends the end state, adopts a
	 * downloaded end state, then consumes the pack and advances the id.
	 */
	public void endMovement(){
		env.movementFinished = false;
		remainingMoves--;
		for (Player player : players){
			player.ballTouchedInThisMovement = false;
		}
		// Turn passes at zero moves or when forced. Clearing the force flag afterwards makes it
		// last for one movement only.
		if (remainingMoves == 0 || forceChangeTurn) {
			changeTurn();
		}
		forceChangeTurn = false;
		clearPlayerPosesion();
		//Send only if not downloaded or no post exists
		if (env.MatchIsOnline() && (!currentMovement.downloaded || (pendingMovements.size() > 0 && pendingMovements.get(0).post == null))) {
			currentMovement.endMovement(local,visitante, env.gameMode, checkCurrentTurn(), remainingMoves, ball, players);
			activity.addMovementToSend(currentMovement.clone().serialize());				
		}
		// When the server already supplied the end state, it overrides the locally simulated
		// result.
		if (pendingMovements.size() > 0 && pendingMovements.get(0).post != null){
			currentMovement = pendingMovements.get(0).post;
			setPostMovement();
		}
		if (pendingMovements.size() > 0)
			pendingMovements.remove(0);		
		env.currentMovementId++;
		if (currentMovement.downloaded){
			try{
				Thread.sleep(500);
			} catch (InterruptedException e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * Hands the turn to the other team with 3 moves. The team giving up the turn has its passivity
	 * reduced by 4 if it is at least 4. The ball's touch-after-tactic tracking is reset, and any
	 * advantage ends.
	 */
	public void changeTurn(){
		env.adventagePlaying = false;
		if (local.isCurrentTurn){
			local.isCurrentTurn = false;
			if (local.passivity >= 4)
				local.passivity -= 4;
			visitante.isCurrentTurn = true;
			remainingMoves = 3;
			ball.touchedAfterTacticalPlayerId = -1;
			ball.touchedAfterTactical = true;
		} else {
			local.isCurrentTurn = true;
			visitante.isCurrentTurn = false;
			if (visitante.passivity >= 4)
				visitante.passivity -= 4;
			remainingMoves = 3;
			ball.touchedAfterTacticalPlayerId = -1;
			ball.touchedAfterTactical = true;
		}		
	}
	
	/**
	 * Draws the overlays for faults, goals and resync, each as a translucent band or full-screen
	 * veil with centred text and an icon.
	 */
	public void drawMessages(Canvas canvas){
		if (env.faultDetected && !env.adventagePlaying) {
			// The fault band covers the middle third of the screen, and the icon is centred on its
			// top edge.
			Rect faultLayer = new Rect(0,env.getMobileHeight()/3,env.getMobileWidth(),env.getMobileHeight()*2/3);	
			paint.setColor(Color.parseColor("#80000000"));
			canvas.drawRect(faultLayer, paint);
			paint.setColor(Color.parseColor("#BBFFFFFF"));
			paint.setTextSize(env.getMobileHeight()/8);
			String faultText = getString(R.string.match_fault);
			String faultTextMessage = "";
			// Defaults to 0, the referee icon, which is what a plain foul (type 1) or a type 0
			// without a card shows. Passivity uses 4 and advantage uses 5, replaced by the card
			// icon when a card was given.
			int currentIcon = 0;
			if (env.faultType == 0) {				
				if (env.faultCard == 1) {
					faultTextMessage = getString(R.string.match_fault_yellow);
					currentIcon = 1;
				} else if (env.faultCard == 2) {
					faultTextMessage = getString(R.string.match_fault_red);
					currentIcon = 2;
				}
			} else if (env.faultType == 1) {
				faultTextMessage = getString(R.string.match_fault_m);
			} else if (env.faultType == 2){
				paint.setTextSize(env.getMobileHeight()/12);
				faultText = getString(R.string.match_passivity);
				faultTextMessage = getString(R.string.match_passivity_m);
				currentIcon = 4;
			} else if (env.faultType == 3){
				paint.setTextSize(env.getMobileHeight()/12);
				faultText = getString(R.string.match_advantage);
				faultTextMessage = getString(R.string.match_advantage_m);
				currentIcon = 5;
				if (env.faultCard == 1){
					faultTextMessage = faultTextMessage + ". " + getString(R.string.match_fault_yellow);
					currentIcon = 1;
				} else if (env.faultCard == 2) {
					faultTextMessage = faultTextMessage + ". " + getString(R.string.match_fault_red);
					currentIcon = 2;
				}
			}
			canvas.drawText(faultText, env.getMobileWidth()/2 - paint.measureText(faultText)/2,  env.getMobileHeight()/2 + (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/4, paint);
			// Detail text is 18 px, or 26 px in yellow or red when a card was shown.
			paint.setTextSize(18);
			if (env.faultCard == 1){
				paint.setColor(Color.parseColor("#DDFFFF00"));
				paint.setTextSize(26);
			} else if (env.faultCard == 2) {
    			paint.setColor(Color.parseColor("#DDFF0000"));
    			paint.setTextSize(26);
    		}
			// The card is consumed here after its colour is chosen, so it affects only the frame
			// that reads it.
			env.faultCard = 0;
			if (!faultTextMessage.equals(""))
				canvas.drawText(faultTextMessage, env.getMobileWidth()/2 - paint.measureText(faultTextMessage)/2,  env.getMobileHeight()*2/3 - env.px(5), paint);
			
			paint.setColor(Color.parseColor("#BBFFFFFF"));
			if (currentIcon > -1) {
				Rect maskRect;			
				int iconLeft = env.getMobileWidth()/2 - matchIcons.get(currentIcon).getWidth()/2;
				int iconTop = env.getMobileHeight()/3 - matchIcons.get(currentIcon).getHeight()/2;
				int iconRight = env.getMobileWidth()/2 + matchIcons.get(currentIcon).getWidth()/2;
				int iconBottom = env.getMobileHeight()/3 + matchIcons.get(currentIcon).getHeight()/2;
				maskRect = new Rect(iconLeft,iconTop,iconRight,iconBottom);
				canvas.drawBitmap(matchIcons.get(currentIcon), null, maskRect, null);
			}
		}
		
		// Goal overlay uses the same middle-third band with the goal icon (index 3).
		if (env.goalDetected) {
			Rect goalLayer = new Rect(0,env.getMobileHeight()/3,env.getMobileWidth(),env.getMobileHeight()*2/3);	
			paint.setColor(Color.parseColor("#80000000"));
			canvas.drawRect(goalLayer, paint);			
			paint.setColor(Color.parseColor("#BBFFFFFF"));
			paint.setTextSize(env.getMobileHeight()/8);
			String goalText = getString(R.string.match_goal);
			canvas.drawText(goalText, env.getMobileWidth()/2 - paint.measureText(goalText)/2,  env.getMobileHeight()/2 + (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/4, paint);
			
			Rect maskRect;			
			int iconLeft = env.getMobileWidth()/2 - matchIcons.get(3).getWidth()/2;
			int iconTop = env.getMobileHeight()/3 - matchIcons.get(3).getHeight()/2;
			int iconRight = env.getMobileWidth()/2 + matchIcons.get(3).getWidth()/2;
			int iconBottom = env.getMobileHeight()/3 + matchIcons.get(3).getHeight()/2;
			maskRect = new Rect(iconLeft,iconTop,iconRight,iconBottom);
			canvas.drawBitmap(matchIcons.get(3), null, maskRect, null);
		}
		
		// Drawing the sync overlay marks it visible. The next frame in draw holds it for a second
		// and then clears the sync flags.
		if (env.synchRequiredDetected){
			env.synchMessageVisible = true;
			Rect synchLayer = new Rect(0,0,env.getMobileWidth(),env.getMobileHeight());	
			paint.setColor(Color.parseColor("#80000000"));
			canvas.drawRect(synchLayer, paint);
			paint.setColor(Color.parseColor("#BBFFFFFF"));
			paint.setTextSize(env.getMobileHeight()/20);
			String synchText = getString(R.string.synchronizing_);
			canvas.drawText(synchText, env.getMobileWidth()/2 - paint.measureText(synchText)/2,  env.getMobileHeight()/2 + (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/4, paint);
		}
	}	
	
	/**
	 * Draws the scoreboard bitmap, team names, scores and move pips. Paint alpha is forced opaque
	 * for the bitmap and restored at the end, because paint is shared by all drawing.
	 */
	private void drawScoreboard(Canvas canvas){
		int originalAlpha = paint.getAlpha();
		paint.setAlpha(255);
		canvas.drawBitmap(scoreboard,env.px(10),env.px(10),paint);
		paint.setTextSize(scoreboard.getHeight()*0.65f/2f);
		paint.setColor(Color.parseColor("#99FFFFFF"));
		canvas.drawText(local.name, env.px(10)+scoreboard.getWidth()/4, env.px(10) + scoreboard.getHeight()/4 + (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/4, paint);
		canvas.drawText(visitante.name, env.px(10)+scoreboard.getWidth()/4, env.px(10) + scoreboard.getHeight()*3/4 + (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/4, paint);		
		paint.setColor(Color.parseColor("#90000000"));
		// Scores are right-aligned by subtracting their measured width, so multi-digit scores
		// still end at the same x.
		canvas.drawText(Integer.toString(local.goals), env.px(10) + scoreboard.getWidth() - scoreboard.getWidth()/4 - paint.measureText(Integer.toString(local.goals)), env.px(10) + scoreboard.getHeight()/4 + (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/4, paint);
		canvas.drawText(Integer.toString(visitante.goals), env.px(10) + scoreboard.getWidth() - scoreboard.getWidth()/4 - paint.measureText(Integer.toString(visitante.goals)), env.px(10) + scoreboard.getHeight()*3/4 + (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/4, paint);
		paint.setColor(Color.parseColor("#80FFFFFF"));
		// Move pips in the top half for local, bottom half for visitante. Three moves show three
		// pips, two show two, any other count one. An own-goal 4 shows two, since the first pip
		// needs exactly 3.
		if (local.isCurrentTurn){
				if (remainingMoves == 3) canvas.drawRect(env.px(20),env.px(10),env.px(30),env.px(18),paint);
				if (remainingMoves >= 2) canvas.drawRect(env.px(20),env.px(20),env.px(30),env.px(28),paint);
				canvas.drawRect(env.px(20),env.px(30),env.px(30),env.px(38),paint);
		} else {
				if (remainingMoves == 3) canvas.drawRect(env.px(20),env.px(10) + scoreboard.getHeight()/2,env.px(30),env.px(18) + scoreboard.getHeight()/2,paint);
				if (remainingMoves >= 2) canvas.drawRect(env.px(20),env.px(20) + scoreboard.getHeight()/2,env.px(30),env.px(28) + scoreboard.getHeight()/2,paint);
				canvas.drawRect(env.px(20),env.px(30) + scoreboard.getHeight()/2,env.px(30),env.px(38) + scoreboard.getHeight()/2,paint);
		}
		paint.setColor(Color.WHITE);
		paint.setAlpha(originalAlpha);
	}
	
	/**
	 * Shorthand for the activity's string resources.
	 */
	public String getString(int id){
	    return activity.getString(id);
	}
	
	/**
	 * Shows the final result once either team reaches goal_limit and sets matchFinished. That flag
	 * blocks game input and makes the bottom strip exit. While both teams are below the limit, it
	 * actively clears matchFinished.
	 */
	public void checkMatchFinished(Canvas canvas){			
		if (local.goals < env.match.goal_limit && visitante.goals < env.match.goal_limit) {			
			env.matchFinished = false;
		} else {
			Rect finishedLayer = new Rect(0,0,env.getMobileWidth(),env.getMobileHeight());			
			paint.setColor(Color.parseColor("#80000000"));
			canvas.drawRect(finishedLayer, paint);
			paint.setTextSize(env.px(50));
			paint.setColor(Color.parseColor("#CCFFFFFF"));
			canvas.drawText(local.name, env.getMobileWidth()/3 - paint.measureText(local.name)/2, env.px(100) + scoreboard.getHeight(), paint);
			canvas.drawText(visitante.name, env.getMobileWidth()*2/3 - paint.measureText(visitante.name)/2, env.px(100) + scoreboard.getHeight(), paint);		
			paint.setTextSize(env.px(100));
			canvas.drawText(String.valueOf(local.goals), env.getMobileWidth()/3 - paint.measureText(String.valueOf(local.goals))/2, env.px(250) + scoreboard.getHeight(), paint);
			canvas.drawText(String.valueOf(visitante.goals), env.getMobileWidth()*2/3 - paint.measureText(String.valueOf(visitante.goals))/2, env.px(250) + scoreboard.getHeight(), paint);
			paint.setColor(Color.parseColor("#BBFFFFFF"));
			paint.setTextSize(env.getMobileHeight()/15);
			String finishedText = getString(R.string.finished);
			canvas.drawText(finishedText, env.getMobileWidth()/2 - paint.measureText(finishedText)/2,  env.getMobileHeight()/2 + (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/4, paint);
			paint.setTextSize(50);
			// A winner line is drawn for each team at or above the limit; after a forfeit only one
			// team can be.
			if (local.goals >= env.match.goal_limit) canvas.drawText(local.name + " " + getString(R.string.wins), env.getMobileWidth()/2 - paint.measureText(local.name + " " + getString(R.string.wins))/2,  env.getMobileHeight()*2/3 - env.px(5), paint);
			if (visitante.goals >= env.match.goal_limit) canvas.drawText(visitante.name + " " + getString(R.string.wins), env.getMobileWidth()/2 - paint.measureText(visitante.name + " " + getString(R.string.wins))/2,  env.getMobileHeight()*2/3 - env.px(5), paint);
			env.matchFinished = true;
			paint.setColor(Color.parseColor("#DDFFFFFF"));
			// This rectangle matches bottomButtonCoordinates, where onTouchEvent listens for the
			// exit tap.
			canvas.drawRect(env.px(10),env.getMobileHeight() - env.px(160),env.getMobileWidth() - env.px(10),env.getMobileHeight() - env.px(10),paint);
			paint.setTextSize(env.px(24));
			paint.setColor(Color.parseColor("#90000000"));
			canvas.drawText(getString(R.string.match_back_menu), env.getMobileWidth()/2 - paint.measureText(getString(R.string.match_back_menu))/2, env.getMobileHeight() - env.px(75), paint);			
		}
	}
	
	/**
	 * Pause page: a dark veil, an "OK" box over the scoreboard (tapping it toggles the menu closed
	 * through onTouchEvent), both scores, whose turn it is, and moves left. It adds the
	 * change-players button only online, in tactical mode, on this device's turn.
	 */
	public void drawMenu(Canvas canvas){
		paint.setColor(Color.parseColor("#CC000000"));
		canvas.drawRect(env.px(0),env.px(0),env.getMobileWidth(),env.getMobileHeight(),paint);
		paint.setColor(Color.parseColor("#DDFFFFFF"));
		canvas.drawRect(env.px(10),env.px(10),env.px(10) + scoreboard.getWidth(),env.px(10) + scoreboard.getHeight(),paint);
		paint.setTextSize(env.px(24));
		paint.setColor(Color.parseColor("#90000000"));
		canvas.drawText("OK", env.px(10) + scoreboard.getWidth()/2 - paint.measureText("OK") / 2,  env.px(10) + scoreboard.getHeight()/2 + (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
		paint.setTextSize(env.px(50));
		paint.setColor(Color.parseColor("#CCFFFFFF"));
		canvas.drawText(local.name, env.getMobileWidth()/3 - paint.measureText(local.name)/2, env.px(100) + scoreboard.getHeight(), paint);
		canvas.drawText(visitante.name, env.getMobileWidth()*2/3 - paint.measureText(visitante.name)/2, env.px(100) + scoreboard.getHeight(), paint);		
		paint.setTextSize(env.px(100));
		canvas.drawText(String.valueOf(local.goals), env.getMobileWidth()/3 - paint.measureText(String.valueOf(local.goals))/2, env.px(250) + scoreboard.getHeight(), paint);
		canvas.drawText(String.valueOf(visitante.goals), env.getMobileWidth()*2/3 - paint.measureText(String.valueOf(visitante.goals))/2, env.px(250) + scoreboard.getHeight(), paint);
		paint.setTextSize(env.px(24));
		if (local.isCurrentTurn){			
			canvas.drawText(getString(R.string.current_turn) + ": " + local.name, env.getMobileWidth()/2 - paint.measureText(getString(R.string.current_turn) + ": " + local.name)/2, env.px(400) + scoreboard.getHeight(), paint);
		} else {			
			canvas.drawText(getString(R.string.current_turn) + ": " + visitante.name, env.getMobileWidth()/2 - paint.measureText(getString(R.string.current_turn) + ": " + visitante.name)/2, env.px(400) + scoreboard.getHeight(), paint);
		}
		canvas.drawText(getString(R.string.remaining_moves) + ": " + String.valueOf(remainingMoves), env.getMobileWidth()/2 - paint.measureText(getString(R.string.remaining_moves) + ": " + String.valueOf(remainingMoves))/2, env.px(450) + scoreboard.getHeight(), paint);		
		if (env.MatchIsOnline() && env.inTacticalMode() && env.LocalDeviceTurn(local, visitante)) {			
			paint.setColor(Color.parseColor("#DDFFFFFF"));
			canvas.drawRect(env.px(10),env.getMobileHeight() - env.px(160),env.getMobileWidth() - env.px(10),env.getMobileHeight() - env.px(10),paint);
			paint.setTextSize(env.px(24));
			paint.setColor(Color.parseColor("#90000000"));
			canvas.drawText(getString(R.string.change_players), env.getMobileWidth()/2 - paint.measureText(getString(R.string.change_players))/2, env.getMobileHeight() - env.px(75), paint);
		}
	}
	
	/**
	 * Substitution page. It has rows for on-field pieces of teams that are not online, then bench
	 * rows for one such team, with local checked first. Rows are spaced by 40 px plus one line
	 * height; MenuChangePlayer's hit testing repeats this geometry and must stay in step.
	 */
	public void drawMenuChanges(Canvas canvas){
		paint.setColor(Color.parseColor("#CC000000"));
		canvas.drawRect(env.px(0),env.px(0),env.getMobileWidth(),env.getMobileHeight(),paint);
		paint.setColor(Color.parseColor("#DDFFFFFF"));
		canvas.drawRect(env.px(10),env.px(10),env.px(10) + scoreboard.getWidth(),env.px(10) + scoreboard.getHeight(),paint);
		paint.setTextSize(env.px(24));
		paint.setColor(Color.parseColor("#90000000"));
		canvas.drawText("OK", env.px(10) + scoreboard.getWidth()/2 - paint.measureText("OK") / 2,  env.px(10) + scoreboard.getHeight()/2 + (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
		
		if (env.MatchIsOnline() && env.inTacticalMode() && env.LocalDeviceTurn(local, visitante)) {
			// Row index over listed on-field pieces. Rows start at 180 px, each 40 px plus one
			// font line lower, shifted up by half a line.
			int i = -1; // row index for players on the field
			paint.setTextSize(env.px(20));
			paint.setColor(Color.parseColor("#90FFFFFF"));
			canvas.drawText(getString(R.string.change_player),env.px(20), env.px(100) + env.px(18)  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
			canvas.drawText(getString(R.string.change_pos),env.px(300) - paint.measureText(getString(R.string.change_pos))/2, env.px(100) + env.px(18)  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);		
			canvas.drawText(getString(R.string.change_size),env.px(360) - paint.measureText(getString(R.string.change_size))/2, env.px(100) + env.px(18)  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
			canvas.drawText(getString(R.string.change_w),env.px(410) - paint.measureText(getString(R.string.change_w))/2, env.px(100) + env.px(18)  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
			canvas.drawText(getString(R.string.change_s),env.px(450) - paint.measureText(getString(R.string.change_s))/2, env.px(100) + env.px(18)  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
			canvas.drawText(getString(R.string.change_p),env.px(490) - paint.measureText(getString(R.string.change_p))/2, env.px(100) + env.px(18)  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);		
			paint.setColor(Color.parseColor("#80FFFFFF"));
			canvas.drawRect(env.px(20),env.px(100) + env.px(18),env.getMobileWidth() - env.px(20),env.px(100) + env.px(22),paint);
			for (Player p : players){
				if (!p.team.isOnline()){
					i++;
					// A row is highlighted in red when playerToChange equals the row or the row
					// plus 5, because visitante pieces (indices 5 to 9) also get rows from 0 when
					// only the visitante side is listed.
					if (playerToChange == i || playerToChange == i+5){
						paint.setColor(Color.RED);
					} else if (p.isAvailable()){
						paint.setColor(Color.parseColor("#90FFFFFF"));
					} else {
						paint.setColor(Color.parseColor("#30FFFFFF"));
					}
					canvas.drawText(p.Number + ". " + p.Name, env.px(20), (env.px(180) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
					canvas.drawText(p.Type, env.px(300) - paint.measureText(p.getSizeString())/2, (env.px(180) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
					canvas.drawText(p.getSizeString(), env.px(360) - paint.measureText(p.getSizeString())/2, (env.px(180) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
					canvas.drawText(p.getWeightString(), env.px(410) - paint.measureText(p.getWeightString())/2, (env.px(180) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
					canvas.drawText(p.getStrengthString(), env.px(450) - paint.measureText(p.getStrengthString())/2, (env.px(180) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
					canvas.drawText(p.getPosesionString(), env.px(490) - paint.measureText(p.getPosesionString())/2, (env.px(180) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);			
					paint.setColor(Color.parseColor("#40FFFFFF"));
					canvas.drawRect(env.px(20),(env.px(180) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2+env.px(19),env.getMobileWidth() - env.px(20),(env.px(180) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2+env.px(21),paint);
				}
			}
			
			// Bench rows start at half the screen height plus 130 px and use the same spacing.
			i = -1; // row index for bench players
			paint.setColor(Color.parseColor("#80FFFFFF"));
			canvas.drawText(getString(R.string.change_replace_for),env.px(20), env.getMobileHeight()/2 + env.px(50) + env.px(18)  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
			canvas.drawText(getString(R.string.change_remaining_changes) + ": ",env.getMobileWidth() - env.px(20) - paint.measureText(getString(R.string.change_remaining_changes) + ": ") - paint.measureText("3"), env.getMobileHeight()/2 + env.px(50) + env.px(18)  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
			canvas.drawRect(env.px(20),env.getMobileHeight()/2 + env.px(50) + env.px(18),env.getMobileWidth() - env.px(20),env.getMobileHeight()/2 + env.px(50) + env.px(22),paint);
			if (!local.isOnline()) {
				canvas.drawText(Integer.toString(local.remainingChanges),env.getMobileWidth() - env.px(20) - paint.measureText("3"), env.getMobileHeight()/2 + env.px(50) + env.px(18)  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
				for (Player p : players_local){
					i++;
					// Drawing stops after 21 bench rows.
					if (i > 20) return;
					// Bench entries that share a playerId with someone on the pitch get no text.
					// Their separator line is still drawn, leaving an empty row.
					if (p.playerId != players.get(0).playerId && p.playerId != players.get(1).playerId && p.playerId != players.get(2).playerId && p.playerId != players.get(3).playerId && p.playerId != players.get(4).playerId) {
						if (p.isAvailable()){
							paint.setColor(Color.parseColor("#90FFFFFF"));
						} else {
							paint.setColor(Color.parseColor("#30FFFFFF"));
						}
						canvas.drawText(p.Number + ". " + p.Name, env.px(20), (env.getMobileHeight()/2 + env.px(130) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
						canvas.drawText(p.Type, env.px(300) - paint.measureText(p.getSizeString())/2, (env.getMobileHeight()/2 + env.px(130) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
						canvas.drawText(p.getSizeString(), env.px(360) - paint.measureText(p.getSizeString())/2, (env.getMobileHeight()/2 + env.px(130) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
						canvas.drawText(p.getWeightString(), env.px(410) - paint.measureText(p.getWeightString())/2, (env.getMobileHeight()/2 + env.px(130) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
						canvas.drawText(p.getStrengthString(), env.px(450) - paint.measureText(p.getStrengthString())/2, (env.getMobileHeight()/2 + env.px(130) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
						canvas.drawText(p.getPosesionString(), env.px(490) - paint.measureText(p.getPosesionString())/2, (env.getMobileHeight()/2 + env.px(130) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);			
					}
					paint.setColor(Color.parseColor("#40FFFFFF"));
					canvas.drawRect(env.px(20),(env.getMobileHeight()/2 + env.px(130) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2+env.px(19),env.getMobileWidth() - env.px(20),(env.getMobileHeight()/2 + env.px(130) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2+env.px(21),paint);
				}
			} else if (!visitante.isOnline()) {
				canvas.drawText(Integer.toString(visitante.remainingChanges),env.getMobileWidth() - env.px(20) - paint.measureText("3"), env.getMobileHeight()/2 + env.px(50) + env.px(18)  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
				for (Player p : players_visitante){
					i++;
					if (i > 20) return;
					if (p.playerId != players.get(5).playerId && p.playerId != players.get(6).playerId && p.playerId != players.get(7).playerId && p.playerId != players.get(8).playerId && p.playerId != players.get(9).playerId) {
						if (p.isAvailable()){
							paint.setColor(Color.parseColor("#90FFFFFF"));
						} else {
							paint.setColor(Color.parseColor("#30FFFFFF"));
						}
						canvas.drawText(p.Number + ". " + p.Name, env.px(20), (env.getMobileHeight()/2 + env.px(130) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
						canvas.drawText(p.Type, env.px(300) - paint.measureText(p.getSizeString())/2, (env.getMobileHeight()/2 + env.px(130) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
						canvas.drawText(p.getSizeString(), env.px(360) - paint.measureText(p.getSizeString())/2, (env.getMobileHeight()/2 + env.px(130) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
						canvas.drawText(p.getWeightString(), env.px(410) - paint.measureText(p.getWeightString())/2, (env.getMobileHeight()/2 + env.px(130) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
						canvas.drawText(p.getStrengthString(), env.px(450) - paint.measureText(p.getStrengthString())/2, (env.getMobileHeight()/2 + env.px(130) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);
						canvas.drawText(p.getPosesionString(), env.px(490) - paint.measureText(p.getPosesionString())/2, (env.getMobileHeight()/2 + env.px(130) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2, paint);			
					}
					paint.setColor(Color.parseColor("#40FFFFFF"));
					canvas.drawRect(env.px(20),(env.getMobileHeight()/2 + env.px(130) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2+env.px(19),env.getMobileWidth() - env.px(20),(env.getMobileHeight()/2 + env.px(130) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2+env.px(21),paint);
				}
			}			
		}
	}
	/**
	 * Only sets the shared paint's text size; the pause page itself has no tap targets here.
	 */
	public void MenuPause(int eventaction){		
		paint.setTextSize(env.px(20));
	}
	
	/**
	 * Handles taps on the substitution page. A tap on an on-field row picks or unpicks that piece.
	 * With a piece picked, a tap on the matching bench row swaps them if both have the same Type.
	 * Text size is set first so the font metrics used for row positions match the 20 px text
	 * drawMenuChanges used.
	 */
	public void MenuChangePlayer(int eventaction){
		paint.setTextSize(env.px(20));
		switch (eventaction) {
	      case MotionEvent.ACTION_DOWN:
	    	  // Only indices 0 to 4 are tested, so only the first five rows of each list can be
	    	  // tapped. Each row is hit within 20 px above or below its text line.
	    	  for (int i = 0; i < 5; i++){
	    		  if (env.isBetween(env.px(180) + (env.px(40) * i)  + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2 - env.px(20), Touch.getY(), env.px(180) + (env.px(40) * i)  + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent))  - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2 + env.px(20))) {	    	    
	    			  // Tapping the picked row again cancels. Otherwise local is tried first, then
	    			  // visitante, and a side needs changes left and an available piece at that
	    			  // row.
	    			  if (playerToChange == i) {
	    				  playerToChange = -1;
	    			  } else if (!local.isOnline() && local.remainingChanges > 0 && players.get(i).isAvailable()) {
	    				  playerToChange = i;
	    			  } else if (!visitante.isOnline() && visitante.remainingChanges > 0 && players.get(i+5).isAvailable()) {
	    				  playerToChange = i+5;
	    			  }
	    	    }
	    		  
	    		if (playerToChange != -1 && env.isBetween(env.getMobileHeight()/2 + env.px(130) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)) - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2 - env.px(20), Touch.getY(), env.getMobileHeight()/2 + env.px(130) + (env.px(40) * i) + (i *(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)) - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)/2 + env.px(20))) {
    				if (!local.isOnline() && local.remainingChanges > 0){
    					// The bench player takes over the outgoing piece's Id, position, start
    					// position and team, and a clone goes into players at that index. The
    					// bench entry is removed, which shifts later bench rows up by one.
    					if (players_local.size() > i && players_local.get(i).Type.equals(players.get(playerToChange).Type)) {
    						players_local.get(i).Id = players.get(playerToChange).Id;
    						players_local.get(i).setPosition(players.get(playerToChange).Position);
    						players_local.get(i).StartPosition = players.get(playerToChange).StartPosition;
    						players_local.get(i).team = players.get(playerToChange).team;
    						players.set(playerToChange, players_local.get(i).clone());
    						players_local.remove(i);
    						local.remainingChanges--;
    						playerToChange = -1;
    					}
    				} else if (!visitante.isOnline() && visitante.remainingChanges > 0){
    					if (players_visitante.size() > i && players_visitante.get(i).Type.equals(players.get(playerToChange).Type)) {
    						players_visitante.get(i).Id = players.get(playerToChange).Id;
    						players_visitante.get(i).setPosition(players.get(playerToChange).Position);
    						players_visitante.get(i).StartPosition = players.get(playerToChange).StartPosition;
    						players_visitante.get(i).team = players.get(playerToChange).team;
    						players.set(playerToChange, players_visitante.get(i).clone());
    						players_visitante.remove(i);
    						visitante.remainingChanges--;
    						playerToChange = -1;
    					}
    				}
    			  }
	    	  } 
	    	  break;
		}
	}
	
	
	public void printStatusMessage(String msg, int cycles){
	}
	
	/**
	 * Runs each frame but acts only when a movement has just finished. Moving the ball more than
	 * 100 clears the side on turn. Otherwise the team of the last holder, if on turn and no fault
	 * is pending, is charged: +1 for more than 50, +2 for any movement, +4 for none. Above 10 a
	 * passivity fault is called at the ball. For example, three still turns give 4 + 4 + 4 = 12.
	 */
	public void checkPassivity(){
		if (env.movementFinished){			
			if (ball.movementDistance > 100){
				if (local.isCurrentTurn){
					local.passivity = 0;
				}
				if (visitante.isCurrentTurn){
					visitante.passivity = 0;
				}
			} else if (lastNearPlayerId != -1 && players.get(lastNearPlayerId).team.isCurrentTurn && !env.faultDetected) {
				if (ball.movementDistance > 50){
					players.get(lastNearPlayerId).team.passivity++;
				} else if (ball.movementDistance > 0){
					players.get(lastNearPlayerId).team.passivity += 2;
				} else {
					players.get(lastNearPlayerId).team.passivity += 4;
				}
			}
			// Distance is reset per movement, so each assessment sees only the last movement's
			// ball travel.
			ball.movementDistance = 0;	
			if (local.isCurrentTurn && local.passivity > 10){
				env.fault(2, ball.Position);
			} else if (visitante.isCurrentTurn && visitante.passivity > 10){
				env.fault(2, ball.Position);
			}
		}
		 // Any pending fault, passivity or otherwise, wipes both counters.
		 if (env.faultDetected){
			 local.passivity = 0;
			 visitante.passivity = 0;
		 }
	}
	
	/**
	 * Finds the piece whose edge is nearest the ball and may give it possession. It scans only in
	 * play mode, while nothing moves, no holder is known and the ball has not been rotated. It
	 * compares centre distance minus radius; on an exact tie the side on turn wins.
	 */
	public void checkPlayersPosesion(ArrayList <Player> players){
		if (env.inPlayMode() && !env.somethingInMovement && nearPlayerId == -1 && !ball.rotated) {
			for (Player player : players){
				if (player.isAvailable() && (nearPlayerDistance > env.distance(ball.Position, player.Position) - player.getRadius() || (nearPlayerDistance == (env.distance(ball.Position, player.Position) - player.getRadius()) && player.team.isCurrentTurn))) {
					if (nearPlayerId != -1) {
						players.get(nearPlayerId).hasPosesion = false;
						env.ballInPosession = false;
					}
					nearPlayerId = player.Id;
					nearPlayerDistance = env.distance(ball.Position, player.Position) - player.getRadius();
					// Possession is granted only to a piece of the side on turn, once the ball has
					// been touched after the tactic, not to the piece recorded as touching it
					// since then, and only with the ball's centre inside the possession radius.
					// Setting rotated stops further scans until cleared.
					if (player.team.isCurrentTurn && ball.touchedAfterTactical && ball.touchedAfterTacticalPlayerId != player.Id && env.distance(ball.Position, player.Position) < player.getPosesionRadius()) {
						player.hasPosesion = true;
						env.ballInPosession = true;
						ball.rotated = true;
					}
				}
			}
		}	
	}
	
	/**
	 * Turn code passed to MatchMovement: 1 when the local team is on turn, 2 otherwise.
	 */
	public int checkCurrentTurn(){
		return local.isCurrentTurn?1:2;
	}

	/**
	 * Downloads movements from the current id on and appends them to the queue, where draw replays
	 * them. On IOException the trace is printed and downloadingData stays true, as the reset is
	 * skipped.
	 */
	public class ReceiveThread extends Thread {
		@Override
		public void run() {
			try {											
				downloadingData = true;
				for (MatchMovementPack mm : ic.getMatchMovements(env.match.id, env.currentMovementId)){
					pendingMovements.add(mm);
				}
				downloadingData = false;
			} catch (IOException e){
				e.printStackTrace();
			} 
		}
	}	  
	/**
	 * Drops possession and remembers the holder for checkPassivity. Resetting the distance to 500
	 * and clearing rotation lets checkPlayersPosesion scan again.
	 */
	public void clearPlayerPosesion() {
		if (nearPlayerId != -1) {
			lastNearPlayerId = nearPlayerId;
			players.get(nearPlayerId).hasPosesion = false;
			env.ballInPosession = false;			
			nearPlayerId = -1;
		}
		nearPlayerDistance = 500;
		ball.rotated = false;
	}
	
	/**
	 * Both this view and the activity must allow rendering. The view's own flag is cleared for one
	 * frame after a goal or fault.
	 */
	public boolean gameRender(){
		return (render && activity.gameRender);
	}
	
	/**
	 * Decides whether this device may confirm a tactical layout. For a team whose isOnline() is
	 * true, confirmation is allowed only when that team is on turn with count 0, or the other team
	 * is on turn with count not 0. For example, with local online and on turn, count 0 allows and
	 * count 1 does not. With neither team online, it is always allowed.
	 */
	public boolean isDeviceCurrentTurn(){
		return 	(!local.isOnline() || !(local.isCurrentTurn && env.tacticsSet != 0) && !(visitante.isCurrentTurn && env.tacticsSet == 0)) &&
				(!visitante.isOnline() || !(visitante.isCurrentTurn && env.tacticsSet != 0) && !(local.isCurrentTurn && env.tacticsSet == 0));
	}
}
