/*
 * Models the game ball: its position, its motion during a shot and how it is drawn. loadStatics
 * must run first, because it stores the shared Environtment in a static field that the size,
 * field, physics and drawing code all read. It also builds either a scrollable texture inside that
 * environment or four rotated frames in a static list. move starts or redirects a shot, and
 * updatePosition advances it one step at a time: it clamps to the side lines, bounces off the
 * walls or the goal box and collides with available players. endMove stops the ball, checkGoal
 * reports a goal once the ball is past a goal line, and onDraw renders highlight rings, shadows
 * and the ball itself.
 */
package cat.aat.ccs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

import java.io.Serializable;
import java.util.ArrayList;

public class Ball implements Serializable, Cloneable {
	/**
	 * Shared by every Ball and assigned only in loadStatics, so getSize and everything built on it
	 * need loadStatics to have run first.
	 */
	private static Environtment e;

	public Coordinate Position;
	/**
	 * Holds the constructor's w divided by 10. getWeight multiplies it back and getPower divides
	 * it again, so w=30 gives weight 3, getWeight 30 and getPower 0.3.
	 */
	public double weight=3;
	/**
	 * Unscaled size; getSize multiplies it by field width/300, so size 10 on a 600-wide field
	 * gives 20.
	 */
	public double size;
	/**
	 * Feeds getFriction as strength/10, so the default 3 gives 0.3.
	 */
	public double strength=3;

	/**
	 * Rotated frames at 0, 90, 180 and 270 degrees, shared by all balls and drawn by onDraw when
	 * there is no texture.
	 */
	private static ArrayList<Bitmap> renderImage = new ArrayList<Bitmap>();
	/**
	 * Index into renderImage that onDraw advances while the ball moves.
	 */
	private int currentBitmap=0;

	/**
	 * Two ring-animation counters that start 100 apart so the two highlight rings are drawn at
	 * different phases; setPosition resets both.
	 */
	private transient int currentTurnTime1=0;
	private transient int currentTurnTime2=100;

	//Movement and shoot variables...
	public transient boolean movement;
	/**
	 * Captured when a shot starts, so that endMove can measure movementDistance from it.
	 */
	public transient Coordinate startMovementPosition;
	public transient double speed;
	public transient double angle=0.0;
	/**
	 * Constant deceleration that move derives and updatePosition subtracts from speed on every
	 * step.
	 */
	public transient double aceleration;
	public transient int movementDistance;

	/**
	 * Accumulates speed between frame switches in the non-texture drawing mode.
	 */
	public transient int displacement;

	/**
	 * True once the ball crosses the goal mouth; this switches wall handling from the field edges
	 * to the goal box.
	 */
	public transient boolean inGoal=false;

	public boolean touchedAfterTactical = false;
	/**
	 * Id of the player who may not be the next to touch the ball, or -1 for none; DetectCollision
	 * raises a fault when that player touches it.
	 */
	public int touchedAfterTacticalPlayerId = -1;

	public transient boolean rotated = false;

	/**
	 * While true the ball is drawn 1.2 times larger and the possession rings are hidden.
	 */
	public transient boolean movementSelected=false;

	/**
	 * Position is not set here; setToCenter or a direct assignment must give it a value before
	 * setPosition, because that method calls Position.set.
	 */
	public Ball(double s, double w){
		this.size=s;
		this.weight=w/10;
	}

	/**
	 * If a drawable named ball_image plus "_texture" exists, builds a tiled texture in the
	 * environment and sets withTexture. Otherwise it loads the plain image and its three
	 * rotations.
	 */
	public void loadStatics(final Environtment env, String ball_image){
		e = env;
		if (e.activity.getResources().getIdentifier(ball_image+"_texture", "drawable", e.activity.getPackageName()) != 0) {
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			// A bounds-only decode reads the image's width and height without loading pixels, so
			// the scaled height can keep the aspect ratio.
			bitmapOptions.inJustDecodeBounds=true;
			BitmapFactory.decodeResource(e.activity.getResources(), e.activity.getResources().getIdentifier(ball_image+"_texture", "drawable", e.activity.getPackageName()), bitmapOptions);
			// Target height is outHeight/(outWidth/size); for a 200x100 image and size 20 that is
			// 100/10 = 10.
			e.ballTexture = e.decodeSampledBitmapFromResource(e.activity.getResources(), e.activity.getResources().getIdentifier(ball_image+"_texture", "drawable", e.activity.getPackageName()), (int) this.getSize(), (int) (bitmapOptions.outHeight / (bitmapOptions.outWidth / this.getSize())));
			// The divisor here is integer: with size 20 the width is 24, 200/24 = 8, and the
			// height becomes 100/8 = 12.
			e.ballTexture = Bitmap.createScaledBitmap(e.ballTexture, (int)(this.getSize()*1.2),  bitmapOptions.outHeight / (bitmapOptions.outWidth / (int)(this.getSize()*1.2)), true);

			// The texture is repeated to a bitmap eight tiles wide and high plus one ball
			// diameter, so onDraw can crop a diameter-sized window at any offset within eight
			// tiles.
			e.ballTextureTile= new BitmapDrawable(e.activity.getResources(), e.ballTexture);
			e.ballTextureTile.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			e.ballTexture = e.convertToBitmap(e.ballTextureTile, e.ballTexture.getWidth()*8+this.getRadius()*2, e.ballTexture.getHeight()*8+this.getRadius()*2);

			e.withTexture=true;
		}
		else {
			// The list is recreated so that repeated loads do not append extra frames.
			renderImage=new ArrayList<Bitmap>();
			Bitmap b = e.decodeSampledBitmapFromResource(e.activity.getResources(), e.activity.getResources().getIdentifier(ball_image, "drawable", e.activity.getPackageName()), (int) this.getSize(), (int) this.getSize());
			renderImage.add(b);
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			Bitmap rotatedBitmap = Bitmap.createBitmap(b , 0, 0, b.getWidth(), b.getHeight(), matrix, true);
			renderImage.add(rotatedBitmap);

			Matrix matrix2 = new Matrix();
			matrix2.postRotate(180);
			rotatedBitmap = Bitmap.createBitmap(b , 0, 0, b.getWidth(), b.getHeight(), matrix2, true);
			renderImage.add(rotatedBitmap);

			Matrix matrix3 = new Matrix();
			matrix3.postRotate(270);
			rotatedBitmap = Bitmap.createBitmap(b , 0, 0, b.getWidth(), b.getHeight(), matrix3, true);
			renderImage.add(rotatedBitmap);
		}
	}

	public void setToCenter(){
		// Replaces the Coordinate object instead of mutating it, and clears inGoal for the
		// restart.
		this.Position = new Coordinate(e.getFieldWidth()/2, e.getFieldHeight()/2);
		this.inGoal = false;
	}
	public double getSize(){
		return this.size*(e.getFieldWidth()/300);
	}
	public int getRadius(){
		// The truncated full scaled size is what the code uses as the radius in its distance, wall
		// and drawing checks.
		return (int)this.getSize();
	}
	public int getDrawRadius(){
		// When selected, a radius of 20 is drawn as 24.
		return this.movementSelected?(int)(this.getRadius()*1.2):this.getRadius();
	}
	public double getWeight(){
		return this.weight*10;
	}
	public double getPower(){
		return this.weight/10;
	}
	public double getFriction(){
		return this.strength/10;
	}
	public double getSpeedForColision(){
		// Collision speed is boosted by 1.2 before it is passed to getSpeedCollition.
		return this.speed*1.2;
	}

	/**
	 * Resets the ring animation, then copies newPos into the existing Position only if the ball
	 * fits inside the field's full area and overlaps no available player by more than 2 px.
	 * Otherwise it silently keeps the old position.
	 */
	public void setPosition(Field field, Coordinate newPos, ArrayList<Player> players){
		this.currentTurnTime1=0;
		this.currentTurnTime2=100;

		boolean ableToSetPosition = true;
		if (field.fullField.inAreaInclude(newPos, this.getRadius()))
			ableToSetPosition &= true;
		else
			ableToSetPosition &= false;

		//Check that no player is in this position...
		for (Player player : players)
			if (player.isAvailable())
				if (e.distance(newPos, player.Position)<this.getRadius()+player.getRadius()-e.px(2))
					ableToSetPosition &= false; //Can't set to this position!!!
				else
					ableToSetPosition &= true;

		if (ableToSetPosition)
			this.Position.set(newPos);
	}
	/**
	 * On the first call of a shot, the current Position is cloned so the moving ball owns its own
	 * Coordinate, and the start point is recorded. Calls made during motion only change angle and
	 * speed.
	 */
	public void move(double angle2, double speed2, double fieldFriction){
		if (!this.movement){
			this.Position = this.Position.clone();
			this.startMovementPosition = this.Position.clone(); //For calculate the distance
			this.movement = true;
		}
		this.angle = angle2;
		this.speed = (float)speed2;
		// Speed is capped at 30.
		if (this.speed>30)
			this.speed=30;
		// Deceleration example with weight 0.3, speed 10 and friction 1: freesTime =
		// (2/0.3)*(100/9.8) ≈ 68.03, time ≈ 6.80 and aceleration = 10/68.03 ≈ 0.147. A zero speed
		// makes time NaN and a negative speed makes it negative; both fail the test below and fall
		// back to 0.5.
		float freesTime=(float)(2/this.weight*(this.speed*this.speed/(9.8*fieldFriction)));
		double time=freesTime/this.speed;
		if (time>0)
			this.aceleration=this.speed/(10*time);
		else
			this.aceleration=0.5;
	}

	public void updatePosition(ArrayList<Player> players){
		if (this.movement){
			// The previous position defines the line of travel used to project the ball back onto
			// the side line.
			Coordinate LastPosition=this.Position.clone();

			this.Position.move(this.angle, this.speed);
			double pendent, tal1, newX;

			//Bring the ball back onto the field edge along its line of travel
			if (!this.inGoal){
				if (this.Position.getY()-this.getRadius()<0){
					// Slope of the travel line. A purely vertical move has zero x change and an
					// infinite slope, so its x is kept as it is.
					pendent=(this.Position.getY()-LastPosition.getY())/(this.Position.getX()-LastPosition.getX());
					// tal1 is the intercept of y = pendent*x + tal1, and newX solves it for y =
					// radius. For a move from (10,30) to (20,-10) with radius 5: pendent = -4,
					// tal1 = 70, newX = 16.25.
					tal1=LastPosition.getY()-LastPosition.getX()*pendent;
					newX=(this.Position.getX()==LastPosition.getX())?this.Position.getX():(this.getRadius()-tal1)/pendent;
					this.Position.set(new Coordinate(newX, 0+this.getRadius()));
				}

				// Same projection for the far side line, solving for y = fieldHeight - radius.
				if (this.Position.getY()+this.getRadius()>e.getFieldHeight()){
					pendent=(this.Position.getY()-LastPosition.getY())/(this.Position.getX()-LastPosition.getX());
					tal1=LastPosition.getY()-LastPosition.getX()*pendent;
					newX=(this.Position.getX()==LastPosition.getX())?this.Position.getX():(e.getFieldHeight()-this.getRadius()-tal1)/pendent;
					this.Position.set(new Coordinate(newX, e.getFieldHeight()-this.getRadius()));
				}
			}

			// Each step loses the fixed deceleration plus field friction times the ball's
			// friction.
			this.speed=this.speed-this.aceleration-e.getFieldFriction()*this.getFriction();

			// inGoal is only kept while the environment has a detected or forced goal.
			if (inGoal && !e.goalDetected && !e.forceGoalDetected) this.inGoal=false;

			// Goal-mouth test: the ball reaches a goal line with a half-radius margin inside the
			// posts. For width 600, goal size 200 and radius 20, x must lie in [210, 390].
			if (this.Position.getY()+this.getRadius()>=e.getFieldHeight() && this.Position.getX()-this.getRadius()/2>=e.getFieldWidth()/2-e.getFieldGoalSize()/2 && this.Position.getX()+this.getRadius()/2<=e.getFieldWidth()/2+e.getFieldGoalSize()/2) this.inGoal=true;
			if (this.Position.getY()-this.getRadius()<=0 && this.Position.getX()-this.getRadius()/2>=e.getFieldWidth()/2-e.getFieldGoalSize()/2 && this.Position.getX()+this.getRadius()/2<=e.getFieldWidth()/2+e.getFieldGoalSize()/2) this.inGoal=true;

			// Inside the goal the posts act as side walls and the back wall is 60 units behind the
			// line. These bounces quarter the computed speed, while field-edge bounces only halve
			// it.
			if (this.inGoal){
				if (this.Position.getX()+this.getRadius() / 2 >= e.getFieldWidth() / 2 + e.getFieldGoalSize() / 2){
					// The wall is modelled as a mass of 100000. Pi-angle mirrors the horizontal
					// direction, and the ball is then pushed back inside the post.
					this.speed=e.getSpeedCollition(1, this.getWeight(), this.getSpeedForColision(), 100000, 1, (Math.PI*2)-this.angle)/4;
					this.angle=Math.PI-this.angle;
					this.Position.set(e.getFieldWidth()/2+e.getFieldGoalSize()/2-this.getRadius(),this.Position.getY());
					e.vibrate(weight*this.speed);
					// The environment records the new direction after every bounce and collision.
					e.rotatedAngle = this.angle;
				}
				else if (this.Position.getX()-this.getRadius() / 2 <= e.getFieldWidth() / 2 - e.getFieldGoalSize() / 2){
					this.speed=e.getSpeedCollition(1, this.getWeight(), this.getSpeedForColision(), 100000, 1, Math.PI-this.angle)/4;
					this.angle=Math.PI-this.angle;
					this.Position.set(e.getFieldWidth()/2-e.getFieldGoalSize()/2+this.getRadius(),this.Position.getY());
					e.vibrate(weight*this.speed);
					e.rotatedAngle = this.angle;
				}

				// Back of the goal box, 60 units beyond the goal line; -angle mirrors the vertical
				// direction.
				if (this.Position.getY()+this.getRadius()>=e.getFieldHeight()+60){
					this.speed=e.getSpeedCollition(1, this.getWeight(), this.getSpeedForColision(), 100000, 1, 3*Math.PI/2-this.angle)/4;
					this.angle=-this.angle;
					this.Position.set(this.Position.getX(),e.getFieldHeight()+60-this.getRadius());
					e.vibrate(weight*this.speed);
					e.rotatedAngle = this.angle;
				}
				else if (this.Position.getY()-this.getRadius()<=-60){
					this.speed=e.getSpeedCollition(1, this.getWeight(), this.getSpeedForColision(), 100000, 1, Math.PI/2-this.angle)/4;
					this.angle=-this.angle;
					this.Position.set(this.Position.getX(),this.getRadius()-60);
					e.vibrate(weight*this.speed);
					e.rotatedAngle = this.angle;
				}
			}
			else{

				// Field-edge bounces use the same reflection rules but halve the computed speed.
				if (this.Position.getX()+this.getRadius()>=e.getFieldWidth()){
					this.speed=e.getSpeedCollition(1, this.getWeight(), this.getSpeedForColision(), 100000, 1, (Math.PI*2)-this.angle)/2;
					this.angle=Math.PI-this.angle;
					this.Position.set(e.getFieldWidth()-this.getRadius(),this.Position.getY());
					e.vibrate(weight*this.speed);
					e.rotatedAngle = this.angle;
				}
				else if (this.Position.getX()-this.getRadius()<=0){
					this.speed=e.getSpeedCollition(1, this.getWeight(), this.getSpeedForColision(), 100000, 1, Math.PI-this.angle)/2;
					this.angle=Math.PI-this.angle;
					this.Position.set(this.getRadius(),this.Position.getY());
					e.vibrate(weight*this.speed);
					e.rotatedAngle = this.angle;
				}

				if (this.Position.getY()+this.getRadius()>=e.getFieldHeight()){
					this.speed=e.getSpeedCollition(1, this.getWeight(), this.getSpeedForColision(), 100000, 1, 3*Math.PI/2-this.angle)/2;
					this.angle=-this.angle;
					this.Position.set(this.Position.getX(),e.getFieldHeight()-this.getRadius());
					e.vibrate(weight*this.speed);
					e.rotatedAngle = this.angle;
				}
				else if (this.Position.getY()-this.getRadius()<=0){
					this.speed=e.getSpeedCollition(1, this.getWeight(), this.getSpeedForColision(), 100000, 1, Math.PI/2-this.angle)/2;
					this.angle=-this.angle;
					this.Position.set(this.Position.getX(),this.getRadius());
					e.vibrate(weight*this.speed);
					e.rotatedAngle = this.angle;
				}
			}

			// Player collisions are checked after the wall handling, so a collision can override a
			// bounce made in the same step.
			for (Player player : players)
				if (player.isAvailable())
					this.DetectCollision(player);

			// The shot ends as soon as deceleration takes speed to zero or below.
			if (this.speed<=0) endMove(players);
		}
	}

	public void endMove(ArrayList<Player> players){
		this.speed=0;
		this.movement=false;
		// Straight-line distance from the shot's start, not the path length.
		if (this.startMovementPosition != null) this.movementDistance = (int)e.distance(this.startMovementPosition, this.Position);
		boolean someoneStillPlay=false;
		for (Player player : players)
			if (!someoneStillPlay) if (player.movement) someoneStillPlay=true;
		if (!someoneStillPlay) if (this.movement) someoneStillPlay=true;
		// The environment is told that the movement has finished only when no player is still
		// moving.
		if (!someoneStillPlay) e.finishingMovement();
	}

	public boolean DetectCollision(Player player){
		// Collisions are ignored while a fault is pending.
		if (player.isAvailable() && e.distance(this.Position, player.Position)<player.getRadius()+this.getRadius() && !e.faultDetected){

			// Direction from the ball to the player; the player is then pushed out along it to
			// exactly touching distance.
			double angle2=Math.atan2(player.Position.getY()-this.Position.getY(), player.Position.getX()-this.Position.getX());
			double x=Math.cos(angle2)*(this.getRadius()+player.getRadius());  //Get x, y radius
			double y=Math.sin(angle2)*(this.getRadius()+player.getRadius());

			//Place the player just touching the ball
			player.Position.set(this.Position.getX()+x, this.Position.getY()+y);
			// The player is pushed along that direction using the ratio of ball power to player
			// power.
			player.move(angle2, e.getSpeedCollition(1, this.getWeight(), this.getSpeedForColision(), player.getWeight(), this.getPower()*1/player.getPower(), (angle2-this.angle)), e.getFieldFriction());

			// The ball rebounds in the opposite direction at half of its own computed collision
			// speed.
			this.move(angle2+Math.PI, e.getSpeedCollition(1, this.getWeight(), this.getSpeedForColision(), player.getWeight(), player.getPower(), (angle2-this.angle))/2, e.getFieldFriction());

			player.ballTouchedInThisMovement=true;
			e.vibrate(weight*this.speed);
			e.rotatedAngle = angle2;

			//Check if ball is touched after tactical action
			if (this.touchedAfterTacticalPlayerId != player.Id){
				this.touchedAfterTacticalPlayerId =  -1;
				return true;
			}
			else {
				e.fault(1, this.Position);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns 1 when the ball is more than half a radius past the bottom goal line and 2 past the
	 * top one, in both cases within the posts widened by one radius; otherwise 0. A goal also sets
	 * goalDetected.
	 */
	public int  checkGoal(){
		if (this.Position.getY()-this.getRadius()/2>e.getFieldHeight() && this.Position.getX()>=e.getFieldWidth()/2-e.getFieldGoalSize()/2-this.getRadius() && this.Position.getX()<=e.getFieldWidth()/2+e.getFieldGoalSize()/2+this.getRadius()){
			e.goalDetected=true;
			return 1;
		}
		else
		if (this.Position.getY()+this.getRadius()/2<0 && this.Position.getX()>=e.getFieldWidth()/2-e.getFieldGoalSize()/2-this.getRadius() && this.Position.getX()<=e.getFieldWidth()/2+e.getFieldGoalSize()/2+this.getRadius()){
			e.goalDetected=true;
			return 2;
		}
		else
			return 0;
	}

	public void onDraw(Canvas canvas, boolean LocalDeviceTurn){

		Paint paint=new Paint();

		//Draw ball highlight
		if (e.inTacticalMode() && LocalDeviceTurn){
			Paint paintTransp=new Paint();
			paintTransp.setColor(Color.parseColor("#FFFFFF"));
			paintTransp.setStyle(Paint.Style.STROKE);
			paintTransp.setStrokeWidth(e.px(2));
			if (this.currentTurnTime1>200) this.currentTurnTime1=0;
			this.currentTurnTime1=this.currentTurnTime1+Math.round(this.currentTurnTime1/100)+7;
			paintTransp.setAlpha(100-this.currentTurnTime1*70/200);
			canvas.drawCircle(e.gX(this.Position.getX()), e.gY(this.Position.getY()), e.px(this.getRadius())+e.px(this.currentTurnTime1/10), paintTransp);
			if (this.currentTurnTime2>200) this.currentTurnTime2=0;
			this.currentTurnTime2=this.currentTurnTime2+Math.round(this.currentTurnTime2/100)+7;
			paintTransp.setAlpha(100-this.currentTurnTime2*70/200);
			canvas.drawCircle(e.gX(this.Position.getX()), e.gY(this.Position.getY()), e.px(this.getRadius())+e.px(this.currentTurnTime2/10), paintTransp);
		}
		// Possession rings grow more slowly, by 3 per frame, and fade from alpha 100 to 50. Equal
		// counters are split back to 0 and 100 so the two rings stay apart.
		if (e.ballInPosession && !this.movementSelected && !this.movement){
			Paint paintTransp=new Paint();
			paintTransp.setColor(Color.parseColor("#FFFFFF"));
			paintTransp.setStyle(Paint.Style.FILL_AND_STROKE);
			paintTransp.setStrokeWidth(4);
			if (this.currentTurnTime1==this.currentTurnTime2){this.currentTurnTime1=0;this.currentTurnTime2=100;}
			if (this.currentTurnTime1>200) this.currentTurnTime1=0;
			this.currentTurnTime1=this.currentTurnTime1+Math.round(this.currentTurnTime1/100)+3;
			paintTransp.setAlpha(100-(int)(50.0*this.currentTurnTime1/200.0));
			canvas.drawCircle(e.gX(this.Position.getX()), e.gY(this.Position.getY()),e.px(this.getRadius())+e.px(this.currentTurnTime1/10), paintTransp);
			if (this.currentTurnTime2>200) this.currentTurnTime2=0;
			this.currentTurnTime2=this.currentTurnTime2+Math.round(this.currentTurnTime2/100)+3;
			paintTransp.setAlpha(100-(int)(50.0*this.currentTurnTime2/200.0));
			canvas.drawCircle(e.gX(this.Position.getX()), e.gY(this.Position.getY()),e.px(this.getRadius())+e.px(this.currentTurnTime2/10), paintTransp);
		}

		//Draw ball shadow
		Shader shader = new RadialGradient(e.gX(this.Position.getX()),e.gY(this.Position.getY()), e.px(this.getRadius()*1.5), Color.parseColor("#FF000000"), 0, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		RectF groundShadow=new RectF();
		groundShadow.set(e.gX(this.Position.getX()-this.getRadius()*1.5), e.gY(this.Position.getY()-this.getRadius()*1.5), e.gX(this.Position.getX()+this.getRadius()*1.5), e.gY(this.Position.getY()+this.getRadius()*1.5));
		canvas.drawOval(groundShadow,paint);
		paint.setShader(null);

		//Draw ball
		Rect ball=new Rect(e.gX(this.Position.getX()-this.getDrawRadius()),e.gY(this.Position.getY()-this.getDrawRadius()),e.gX(this.Position.getX()+this.getDrawRadius()),e.gY(this.Position.getY()+this.getDrawRadius()));

		if (e.withTexture){
			// A new crop is taken only while moving or before the first crop; otherwise the last
			// image is reused so a still ball keeps its look.
			if (this.movement || e.currentRenderImage==null){
				//Scroll the texture opposite to the movement to simulate rolling
				e.texturex = e.texturex+Math.cos(this.angle+Math.PI)*(this.speed/2);
				e.texturey = e.texturey+Math.sin(this.angle+Math.PI)*(this.speed/2);

				while (e.texturex>e.ballTexture.getWidth()-this.getRadius()*2) e.texturex=e.texturex-(e.ballTexture.getWidth()-this.getRadius()*2);
				while (e.texturey>e.ballTexture.getHeight()-this.getRadius()*2) e.texturey=e.texturey-(e.ballTexture.getHeight()-this.getRadius()*2);
				while (e.texturex<0) e.texturex=e.ballTexture.getWidth()-this.getRadius()*2+e.texturex;
				while (e.texturey<0) e.texturey=e.ballTexture.getHeight()-this.getRadius()*2+e.texturey;

				e.currentRenderImage = Bitmap.createBitmap(e.ballTexture, (int)e.texturex, (int)e.texturey, this.getRadius()*2, this.getRadius()*2);
			}
			canvas.drawBitmap(e.getRoundedCroppedBitmap(e.currentRenderImage), null, ball, null);

			// Inner shading that darkens toward the ball's edge.
			shader = new RadialGradient(e.gX(this.Position.getX()),e.gY(this.Position.getY()),e.px(this.getRadius()), 0, Color.parseColor("#40000000"), Shader.TileMode.CLAMP);
			paint.setShader(shader);
			RectF ballShadow=new RectF();
			ballShadow.set(e.gX(this.Position.getX()-this.getRadius()), e.gY(this.Position.getY()-this.getRadius()), e.gX(this.Position.getX()+this.getRadius()), e.gY(this.Position.getY()+this.getRadius()));
			canvas.drawOval(ballShadow,paint);
			paint.setShader(null);

			//Draw border
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(e.px(2));
			canvas.drawOval(new RectF(e.gX(this.Position.getX()-this.getDrawRadius()),e.gY(this.Position.getY()-this.getDrawRadius()),e.gX(this.Position.getX()+this.getDrawRadius()),e.gY(this.Position.getY()+this.getDrawRadius())),paint);

		}
		else{
			if (this.movement){
				// The compound assignment truncates speed into the int.
				this.displacement+=this.speed;
				// With 4 frames and radius 21, the frame advances after every 7 units of travel
				// and wraps back to 0 after the last frame.
				if (this.displacement>=this.getRadius()/(this.renderImage.size()-1)){this.currentBitmap++;if (this.currentBitmap>this.renderImage.size()-1){this.currentBitmap=0;}this.displacement=0;}
			}
			canvas.drawBitmap(renderImage.get(this.currentBitmap), null, ball, null);
		}

	}

	/**
	 * The copy has its own movement fields and its own Position. Returns null if cloning fails.
	 */
	@Override
	public Ball clone() {
		Ball copy = null;
		try {
			copy = (Ball) super.clone();
			copy.Position = copy.Position.clone();
		}
		catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return copy;
	}
}
