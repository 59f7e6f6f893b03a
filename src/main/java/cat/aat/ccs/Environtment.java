package cat.aat.ccs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;

/**
 * State of the match being played and the helpers shared by the field, the ball and the players:
 * field units to screen pixels, game modes, turns, faults and collision physics.
 * Field units start at the top-left corner of the field; the local team defends y = 0.
 */
public class Environtment {

	/**
	 * Only PLAY counts as play; FAULT and PENALTY count as tactical in inTacticalMode.
	 */
	private static final int TACTICAL = 0, PLAY = 1, FAULT = 2, PENALTY = 3;
	// Room kept around a full-size field for walls, goals and stands, in field units.
	private static final int MARGIN_X = 40, MARGIN_Y = 80;
	// Collision corrections allowed in one frame.
	private static final int MAX_ITERATIONS = 1000;
	// Mass the walls are given in collisions.
	private static final double WALL = 100000;

	public GameActivity activity;
	public int user;
	public Match match;
	public int currentMovementId = 0;
	public int gameMode = TACTICAL;
	/**
	 * 0 while the team not on turn places its players; anything else once the team on turn does.
	 */
	public int tacticsSet = 0;

	public boolean matchFinished = false;
	public boolean onlyViewMode = false;
	public boolean screenTouched = false;
	public boolean settings_stats;
	public boolean somethingInMovement = false;
	public boolean movementFinished = false;
	public boolean movementStarted = false;
	public boolean goalDetected = false;
	public boolean forceGoalDetected = false;
	public boolean faultDetected = false;
	public int faultType = 0;
	public Coordinate faultPosition = new Coordinate(0, 0);
	public int faultCard = 0;
	public boolean adventagePlaying = false;
	public boolean ballInPosession = false;
	public boolean synchRequiredDetected = false;
	public boolean synchMessageVisible = false;
	public boolean synchRequiredFinished = false;
	public double rotatedAngle = 0;

	// Rolling ball texture, kept here because the Ball object is replaced by snapshots.
	public boolean withTexture = false;
	public Bitmap ballTexture;
	public BitmapDrawable ballTextureTile;
	public Bitmap currentRenderImage = null;
	public double texturex = 0;
	public double texturey = 0;

	/**
	 * Screen size in pixels, saved by defineDrawParams; setSize centres the field with it, so it
	 * must be set first.
	 */
	private int mobWidthPx, mobHeightPx;
	private int fieldWidth, fieldHeight, fieldGoalSize;
	private double scale = 1, originX = 0, originY = 0;
	private double fieldFriction;
	private int iterations = 0;
	private boolean vibration;
	private Vibrator vibrator;

	public Environtment(GameActivity activity) {
		this.activity = activity;
		settings_stats = activity.d.getOption("settings_stats", "1").equals("1");
		vibration = activity.d.getOption("settings_vibration", "1").equals("1");
		vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void setMatch(Match m) {
		match = m;
	}

	/**
	 * The reference canvas (ccsWidthDpi x ccsHeightDpi plus margins) is fitted into the screen with
	 * one scale for both axes.
	 */
	public void defineDrawParams(int mobWidthDpi, int mobHeightDpi, int mobWidthPx, int mobHeightPx) {
		this.mobWidthPx = mobWidthPx;
		this.mobHeightPx = mobHeightPx;
		// E.g. 480x720 plus margins is 560x880. On a 1080x1920 screen, 1080/560 = 1.93 and
		// 1920/880 = 2.18; the smaller value, 1.93, is used for both axes.
		scale = Math.min(mobWidthPx / (double) (activity.ccsWidthDpi + 2 * MARGIN_X), mobHeightPx / (double) (activity.ccsHeightDpi + 2 * MARGIN_Y));
	}

	/**
	 * Field size in field units; the goal is a third of the width and the field is centred on the
	 * screen.
	 */
	public void setSize(double w, double h) {
		fieldWidth = (int) w;
		fieldHeight = (int) h;
		// Integer division: width 100 gives a goal of 33.
		fieldGoalSize = fieldWidth / 3;
		originX = (mobWidthPx - fieldWidth * scale) / 2;
		originY = (mobHeightPx - fieldHeight * scale) / 2;
	}

	public void setFieldFriction(double f) {
		fieldFriction = f;
	}

	public double getFieldFriction() {
		return fieldFriction;
	}

	public int getFieldWidth() {
		return fieldWidth;
	}

	public int getFieldHeight() {
		return fieldHeight;
	}

	public int getFieldGoalSize() {
		return fieldGoalSize;
	}

	public int getMobileWidth() {
		return mobWidthPx;
	}

	public int getMobileHeight() {
		return mobHeightPx;
	}

	/** Length in field units to screen pixels. */
	public int px(double v) {
		// Rounded to whole pixels; dp() is its inverse without rounding.
		return (int) Math.round(v * scale);
	}

	/** Length in screen pixels to field units. */
	public double dp(int p) {
		return p / scale;
	}

	/** Field x to screen x. */
	public int gX(double x) {
		// gX/gY and dX/dY are inverses apart from the rounding.
		return (int) Math.round(originX + x * scale);
	}

	public int gY(double y) {
		return (int) Math.round(originY + y * scale);
	}

	/** Screen x to field x. */
	public double dX(float x) {
		return (x - originX) / scale;
	}

	public double dY(float y) {
		return (y - originY) / scale;
	}

	public double distance(Coordinate a, Coordinate b) {
		return Math.hypot(b.getX() - a.getX(), b.getY() - a.getY());
	}

	public double calculateAngle(Coordinate from, Coordinate to) {
		// In radians. Field y grows downward, so a positive angle turns clockwise on screen.
		return Math.atan2(to.getY() - from.getY(), to.getX() - from.getX());
	}

	public boolean isBetween(double min, double value, double max) {
		// Both ends are inclusive.
		return value >= min && value <= max;
	}

	/**
	 * Speed after an impact of body 1 (mass m1, speed v1) on body 2 (mass m2) at angle theta
	 * between the heading and the line of centres, scaled by k. sel 1 gives the speed sent along
	 * the line of centres, sel 2 what body 1 keeps on its own heading. A wall takes nothing, so
	 * for it sel 1 is the speed body 1 bounces back with.
	 */
	public double getSpeedCollition(int sel, double m1, double v1, double m2, double k, double theta) {
		// A negative speed is treated as 0.
		double v = Math.max(0, v1);
		double n = Math.cos(theta), t = Math.sin(theta);
		double r = (m1 - m2) / (m1 + m2);
		if (sel == 1 && m2 < WALL)
			return Math.abs(k * v * n * Math.max(1, 2 * m1 / (m1 + m2)));
		return Math.abs(k * v * Math.sqrt(t * t + r * r * n * n));
	}

	/** Vibrates about 10 ms per unit of impact, at most 100 ms. */
	public void vibrate(double intensity) {
		// E.g. intensity 3.4 gives 34 ms and 12 gives 100 ms. Below 0.05 it rounds to 0 and
		// nothing vibrates.
		long ms = Math.min(100, Math.round(intensity * 10));
		if (vibration && vibrator != null && ms > 0)
			vibrator.vibrate(ms);
	}

	public void restartIterations() {
		iterations = 0;
	}

	public boolean checkIterations() {
		// Pre-increment: true for the first 1000 calls after restartIterations, false after that.
		return ++iterations <= MAX_ITERATIONS;
	}

	/** Called when nothing moves any more; only a started movement counts as finished. */
	public void finishingMovement() {
		if (movementStarted) {
			movementStarted = false;
			movementFinished = true;
		}
		somethingInMovement = false;
	}

	/** Records a fault; the first one of a movement stands. faultCard is set by the caller. */
	public void fault(int type, Coordinate where) {
		if (!faultDetected) {
			faultDetected = true;
			faultType = type;
			faultPosition = new Coordinate(where);
		}
	}

	/** Entering play clears the ball's first-touch record of the tactical phase. */
	public void setGameMode(String mode, Ball ball) {
		// Unknown names fall back to TACTICAL.
		if (mode.equals("PLAY")) {
			gameMode = PLAY;
			ball.touchedAfterTactical = false;
			ball.touchedAfterTacticalPlayerId = -1;
		} else if (mode.equals("FAULT")) {
			gameMode = FAULT;
		} else if (mode.equals("PENALTY")) {
			gameMode = PENALTY;
		} else {
			gameMode = TACTICAL;
		}
	}

	public String getGameMode() {
		switch (gameMode) {
			case PLAY: return "PLAY";
			case FAULT: return "FAULT";
			case PENALTY: return "PENALTY";
			default: return "TACTICAL";
		}
	}

	public boolean inTacticalMode() {
		return gameMode != PLAY;
	}

	public boolean inPlayMode() {
		return gameMode == PLAY;
	}

	/** Only server matches have a positive id. */
	public boolean MatchIsOnline() {
		// setMatch must have been called first. Local matches have an id of 0 or less.
		return match.id > 0;
	}

	/**
	 * The team that acts now: in tactical mode the team not on turn places first (tacticsSet 0),
	 * then the team on turn; in play the team on turn.
	 */
	private Team actingTeam(Team local, Team visitante) {
		// E.g. tactical with tacticsSet 0: onTurn is false, so the team whose isCurrentTurn is
		// false acts.
		boolean onTurn = !inTacticalMode() || tacticsSet != 0;
		return local.isCurrentTurn == onTurn ? local : visitante;
	}

	public boolean LocalDeviceTurn(Team local, Team visitante) {
		// The acting team's device is this one when that team is not online.
		return !actingTeam(local, visitante).isOnline();
	}

	/** The computer plays the visitante of a match that is not on the server and has no rival user. */
	public boolean cpuTurn(Team local, Team visitante) {
		return !MatchIsOnline() && visitante.id <= 0 && actingTeam(local, visitante) == visitante;
	}

	/** The match is set up: frames may be drawn. */
	public void render() {
		activity.gameRender = true;
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the size, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		int sample = 1;
		// Doubles the sample while both halved sizes still reach the request. E.g. 2000x1000 for
		// 400x300 gives 2. Math.max(1, …) ends the loop when a requested size is 0 or less.
		while (options.outWidth / (sample * 2) >= Math.max(1, reqWidth) && options.outHeight / (sample * 2) >= Math.max(1, reqHeight))
			sample *= 2;
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public Bitmap convertToBitmap(Drawable drawable, int w, int h) {
		// A new bitmap on every call.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The bitmap cut to the circle inscribed in it. */
	public Bitmap getRoundedCroppedBitmap(Bitmap src) {
		Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(src.getWidth() / 2f, src.getHeight() / 2f, Math.min(src.getWidth(), src.getHeight()) / 2f, paint);
		// SRC_IN keeps src only where the circle was drawn, so the corners stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, 0, 0, paint);
		return output;
	}
}
