/*
 * Builds and paints a top-down soccer pitch for an Android canvas, using the Environtment for
 * resources, sizes and the e.gX/e.gY field-to-canvas mapping. The constructor loads the
 * background, goal net, seat and wall textures, scales them to dp, and pre-warps the four wall
 * strips with perspective matrices. The first onDraw call renders the background, the side stands
 * with random fans, the markings and the shaded walls once into the cached fieldBitmap; every
 * later call only blits that cache. onDrawPost paints both goals straight onto the given canvas on
 * each call, so whatever was drawn before it ends up under the goal frames. generateFieldAreas
 * must run before the CoordinatesArea fields are read, and clear releases the pixel memory of the
 * cache and the background.
 */
package cat.aat.ccs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Represents a soccer field
 */
public class Field {
    /**
     * Environtment is needed for two reasons:
     *  - Coordinates converter
     *  - Application	context
     */
    private Environtment e;

    /**
     * Decoded at roughly field size but stretched over the whole screen when the cache is built;
     * clear recycles it.
     */
    private Bitmap fieldBackground;
    /**
     * Resized to dp once in the constructor; onDrawPost tiles it into a new goal-sized bitmap on
     * every call.
     */
    private BitmapDrawable goalNet; // Net for the goals
    /**
     * Its intrinsic size is the cell size of the fan grid in generateFans and the tile size for
     * totalHWidth and totalHHeight.
     */
    private BitmapDrawable stadiumSeatV;    // Vertical seat row
    /**
     * Tiled into the left and right stands; its intrinsic size sets how many fan rows and columns
     * each stand gets.
     */
    private BitmapDrawable stadiumSeatH;    // Horizontal seat row
    private BitmapDrawable stadiumStep;

    /**
     * The top and bottom strips each run from a corner to the goal mouth, so they are fieldWidth/2
     * - goalSize/2 long and wallSize thick. The constructor replaces them with perspective-warped
     * copies.
     */
    private Bitmap wallTopLeftBitmap;
    private Bitmap wallTopRightBitmap;
    private Bitmap wallBottomLeftBitmap;
    private Bitmap wallBottomRightBitmap;
    /**
     * The side strips are wallSize wide and span the full field height before warping.
     */
    private Bitmap wallLeftBitmap;
    private Bitmap wallRightBitmap;

    /**
     * Null until the first onDraw; built once and reused, so changes to showWalls, the colours or
     * the textures made after that call do not show.
     */
    Bitmap fieldBitmap;

    /**
     * Must be non-null before the first onDraw, because drawSeats calls equals on it. Used as a
     * colour string for Color.parseColor, both to tint the seats and for about a third of the
     * fans.
     */
    public String color1;   //Primary color
    /**
     * The colour of most fans that are not drawn in the primary colour or a palette colour; parsed
     * with Color.parseColor.
     */
    public String color2;   //Secondary

    /**
     * All seven areas stay null until generateFieldAreas is called. Each one is built from a
     * top-left and a bottom-right Coordinate in field units.
     */
    public CoordinatesArea fullField;   //Full field Area
    /**
     * The local half is the top half (y from 0 to fieldHeight/2); the visitante half is the bottom
     * half.
     */
    public CoordinatesArea localField;  //Own of the local team
    public CoordinatesArea visitanteField; //Visitante field

    /**
     * The local boxes touch y = 0 and the visitante boxes touch y = fieldHeight. These are the
     * same fractions that drawLines uses for the painted box lines.
     */
    public CoordinatesArea localBigArea;
    public CoordinatesArea visitanteBigArea;
    public CoordinatesArea localSmallArea;
    public CoordinatesArea visitanteSmallArea;

    double friction = 0.35;      //Friction
    double size = 0.9;


    /**
     * The constructor overwrites this with wallSize, so the flare of each warped wall equals the
     * wall thickness.
     */
    int perspectiveDiff = 30;


    /**
     * Thickness of the markings and of the goal frame in field units; stroke widths go through
     * e.px(lineSize).
     */
    private int lineSize = 4;

    /**
     * Wall thickness in field units. It is also the target height of the top and bottom textures
     * and the width of the side textures.
     */
    private int wallSize = 20;

    /**
     * The goal frame lies between the goal line and goalHeightSize beyond it, and the net covers
     * the band from goalHeightSize to 2*goalHeightSize beyond the line.
     */
    private int goalHeightSize = 30;

    /**
     * Gates the markings as well as the walls, because drawLines is only called inside this branch
     * of onDraw.
     */
    private boolean showWalls = true;


    /**
     * Palette of 18 colours for the roughly 9.5% of fans who wear neither team colour. Each value
     * is parsed with Color.parseColor.
     */
    ArrayList<String> colors = new ArrayList<String>(Arrays.asList(
            "#333333","#FFFFFF","#FEE00E", "#99CC33","#339933","#006600",
            "#99CCFF","#006699", "#3366CC","#003366","#FF99FF","#990000",
            "#CC0000","#FF3366","#FD5357", "#FF6600","#FF9900","#663300"));


    /**
     * Creates new Field
     * @param environtment environment with the coordinates converter and the activity
     * @param field_image name of the drawable used as field background
     */
    public Field(Environtment environtment, String field_image) {
        // Every later step reads resources and sizes through e, so this must be the first
        // assignment.
        e = environtment;

        // Set before any matrix is built, because all of the warp quads read perspectiveDiff.
        perspectiveDiff = wallSize;

        // Looks up the drawable id by resource name; Resources.getIdentifier returns 0 when no
        // resource has that name.
        int image = e.activity.getResources().getIdentifier(field_image, "drawable", e.activity.getPackageName());
        fieldBackground = Environtment.decodeSampledBitmapFromResource(e.activity.getResources(), image, e.getFieldWidth(), e.getFieldHeight());

        // Each texture is decoded, then rescaled so that its intrinsic pixel size is converted
        // through e.dp. The same pattern repeats for the seats and the step texture.
        goalNet = new BitmapDrawable(e.activity.getResources(), BitmapFactory.decodeResource(e.activity.getResources(), R.drawable.goal_net_white));
        goalNet = resizeBitmapDrawable(goalNet, (int)e.dp(goalNet.getIntrinsicWidth()), (int)e.dp(goalNet.getIntrinsicHeight()));

        //Resize imatges a dp

        stadiumSeatV = new BitmapDrawable(e.activity.getResources(), BitmapFactory.decodeResource(e.activity.getResources(), R.drawable.seatv));
        stadiumSeatV = resizeBitmapDrawable(stadiumSeatV, (int)e.dp(stadiumSeatV.getIntrinsicWidth()), (int)e.dp(stadiumSeatV.getIntrinsicHeight()));


        stadiumSeatH = new BitmapDrawable(e.activity.getResources(), BitmapFactory.decodeResource(e.activity.getResources(), R.drawable.seath));
        stadiumSeatH = resizeBitmapDrawable(stadiumSeatH, (int)e.dp(stadiumSeatH.getIntrinsicWidth()), (int)e.dp(stadiumSeatH.getIntrinsicHeight()));

        stadiumStep = new BitmapDrawable(e.activity.getResources(), BitmapFactory.decodeResource(e.activity.getResources(), R.drawable.steps));
        stadiumStep = resizeBitmapDrawable(stadiumStep, (int)e.dp(stadiumStep.getIntrinsicWidth()), (int)e.dp(stadiumStep.getIntrinsicHeight()));


        // Forces the height to wallSize and sets the width to dp(width)*dp(height)/wallSize. For
        // example, a 30 by 10 dp texture with wallSize 20 becomes 15 wide and 20 tall.
        BitmapDrawable texture = new BitmapDrawable(e.activity.getResources(), BitmapFactory.decodeResource(e.activity.getResources(), R.drawable.wall_top));
        texture = resizeBitmapDrawable(texture, (int)(e.dp(texture.getIntrinsicWidth())* (e.dp(((texture.getIntrinsicHeight())))/wallSize)), wallSize);

        // Tiles the texture with REPEAT into a strip that reaches from a corner to the goal mouth.
        // With fieldWidth 300 and goal size 100, each strip is 100 by 20.
        wallTopLeftBitmap = BitmapDrawableToBitmap(texture, e.getFieldWidth()/2 - e.getFieldGoalSize()/2,wallSize);
        wallTopRightBitmap = BitmapDrawableToBitmap(texture, e.getFieldWidth()/2 - e.getFieldGoalSize()/2,wallSize);

        // This matrix is reused for both top strips; setPolyToPoly replaces its previous contents
        // on each call.
        Matrix matrix = new Matrix();

        float src[] = { 0,0,
                wallTopLeftBitmap.getWidth(),0,

                wallTopLeftBitmap.getWidth(),wallTopLeftBitmap.getHeight(),
                0,wallTopLeftBitmap.getHeight()
        };

        // Same quad as src, except that the bottom-left corner is moved perspectiveDiff to the
        // left.
        float dst[] = { 0,0,
                wallTopLeftBitmap.getWidth(),0,

                wallTopLeftBitmap.getWidth(),wallTopLeftBitmap.getHeight(),
                -perspectiveDiff,wallTopLeftBitmap.getHeight()
        };

        // Passing dst first maps the skewed quad onto the plain rectangle, using 8 >> 1 = 4 point
        // pairs. createBitmap then resamples the strip with filtering, so the returned size can
        // differ from the input.
        matrix.setPolyToPoly(dst, 0, src, 0, dst.length >> 1);
        // onDraw stretches this result into a rect that starts perspectiveDiff left of the field
        // edge.
        wallTopLeftBitmap = Bitmap.createBitmap(wallTopLeftBitmap, 0, 0, wallTopLeftBitmap.getWidth(), wallTopLeftBitmap.getHeight(), matrix, true);


        float src2[] = { 0,0,
                wallTopRightBitmap.getWidth(),0,

                wallTopRightBitmap.getWidth(),wallTopRightBitmap.getHeight(),
                0,wallTopRightBitmap.getHeight()
        };

        // Mirror of the top-left case: the bottom-right corner is pushed perspectiveDiff to the
        // right.
        float dst2[] = { 0,0,
                wallTopRightBitmap.getWidth(),0,

                wallTopRightBitmap.getWidth() + perspectiveDiff,wallTopRightBitmap.getHeight(),
                0,wallTopRightBitmap.getHeight()
        };

        // Same argument order as the left strip, so the skewed quad is mapped onto the rectangle.
        matrix.setPolyToPoly(dst2, 0, src2, 0, dst2.length >> 1);
        wallTopRightBitmap  = Bitmap.createBitmap(wallTopRightBitmap, 0, 0, wallTopRightBitmap.getWidth(), wallTopRightBitmap.getHeight(), matrix, true);



        // The bottom strips repeat the top recipe with the wall_bottom texture and the same size
        // rule.
        texture = new BitmapDrawable(e.activity.getResources(), BitmapFactory.decodeResource(e.activity.getResources(), R.drawable.wall_bottom));
        texture = resizeBitmapDrawable(texture, (int)(e.dp(texture.getIntrinsicWidth())* (e.dp(((texture.getIntrinsicHeight())))/wallSize)), wallSize);

        wallBottomLeftBitmap = BitmapDrawableToBitmap(texture, e.getFieldWidth()/2 - e.getFieldGoalSize()/2, wallSize);
        wallBottomRightBitmap = BitmapDrawableToBitmap(texture, e.getFieldWidth()/2 - e.getFieldGoalSize()/2,wallSize);



        // For the bottom strips the skewed quad is the source and the rectangle the target, the
        // opposite argument order to the top strips.
        Matrix matrix2 = new Matrix();

        // The top-left corner is moved perspectiveDiff to the left.
        float bsrc[] = { -perspectiveDiff,0,
                wallBottomLeftBitmap.getWidth(),0,

                wallBottomLeftBitmap.getWidth(),wallBottomLeftBitmap.getHeight(),
                0,wallBottomLeftBitmap.getHeight()
        };

        float bdst[] = { 0,0,
                wallBottomLeftBitmap.getWidth(),0,

                wallBottomLeftBitmap.getWidth(),wallBottomLeftBitmap.getHeight(),
                0,wallBottomLeftBitmap.getHeight()
        };

        matrix2.setPolyToPoly(bsrc, 0, bdst, 0, bsrc.length >> 1);
        wallBottomLeftBitmap = Bitmap.createBitmap(wallBottomLeftBitmap, 0, 0, wallBottomLeftBitmap.getWidth(), wallBottomLeftBitmap.getHeight(), matrix2, true);

        // The top-right corner is moved perspectiveDiff to the right, as the mirror of bsrc.
        float bsrc2[] = { 0,0,
                wallBottomLeftBitmap.getWidth() + perspectiveDiff,0,

                wallBottomLeftBitmap.getWidth(),wallBottomLeftBitmap.getHeight(),
                0,wallBottomLeftBitmap.getHeight()
        };

        matrix2.setPolyToPoly(bsrc2, 0, bdst, 0, bsrc2.length >> 1);
        wallBottomRightBitmap = Bitmap.createBitmap(wallBottomRightBitmap, 0, 0, wallBottomRightBitmap.getWidth(), wallBottomRightBitmap.getHeight(), matrix2, true);


        //Left wall
        texture = new BitmapDrawable(e.activity.getResources(), BitmapFactory.decodeResource(e.activity.getResources(), R.drawable.wall_left));
        // For the side walls the width is forced to wallSize, and the height becomes
        // dp(height)*dp(width)/wallSize.
        texture = resizeBitmapDrawable(texture, wallSize, (int)(e.dp(texture.getIntrinsicHeight())* (e.dp(((texture.getIntrinsicWidth())))/wallSize)));
        // Tiled to the full field height, ready to be warped.
        wallLeftBitmap = BitmapDrawableToBitmap(texture, wallSize, e.getFieldHeight());

        Matrix matrix3 = new Matrix();

        // Pulls the outer (left) edge in by perspectiveDiff at both ends, while the inner edge
        // keeps its full length.
        float lsrc[] = { 0,perspectiveDiff,
                wallLeftBitmap.getWidth(),0,

                wallLeftBitmap.getWidth(),wallLeftBitmap.getHeight(),
                0,wallLeftBitmap.getHeight() - perspectiveDiff
        };

        float ldst[] = { 0,0,
                wallLeftBitmap.getWidth(),0,

                wallLeftBitmap.getWidth(),wallLeftBitmap.getHeight(),
                0,wallLeftBitmap.getHeight()
        };

        // Maps the trapezoid onto the full rectangle. onDraw then draws the result into a rect
        // that reaches perspectiveDiff + 2 past both ends of the field.
        matrix3.setPolyToPoly(lsrc, 0, ldst, 0, lsrc.length >> 1);
        wallLeftBitmap = Bitmap.createBitmap(wallLeftBitmap, 0, 0, wallLeftBitmap.getWidth(), wallLeftBitmap.getHeight(), matrix3, true);

        //Right wall
        texture = new BitmapDrawable(e.activity.getResources(), BitmapFactory.decodeResource(e.activity.getResources(), R.drawable.wall_right));
        texture = resizeBitmapDrawable(texture, wallSize, (int)(e.dp(texture.getIntrinsicHeight())* (e.dp(((texture.getIntrinsicWidth())))/wallSize)));
        wallRightBitmap = BitmapDrawableToBitmap(texture, wallSize, e.getFieldHeight());

        Matrix matrix4 = new Matrix();

        // Mirror of the left wall: the outer (right) edge is shortened by perspectiveDiff at each
        // end.
        float rsrc[] = { 0,0,
                wallRightBitmap.getWidth(),perspectiveDiff,

                wallRightBitmap.getWidth(),wallRightBitmap.getHeight() - perspectiveDiff,
                0,wallRightBitmap.getHeight()
        };

        float rdst[] = { 0,0,
                wallRightBitmap.getWidth(),0,

                wallRightBitmap.getWidth(),wallRightBitmap.getHeight(),
                0,wallRightBitmap.getHeight()
        };

        matrix4.setPolyToPoly(rsrc, 0, rdst, 0, rsrc.length >> 1);
        wallRightBitmap = Bitmap.createBitmap(wallRightBitmap, 0, 0, wallRightBitmap.getWidth(), wallRightBitmap.getHeight(), matrix4, true);

    }

    /**
     * Builds the zones in field units with integer division. For example, with a 300 by 600 field:
     * localBigArea is x 50..250, y 0..120; localSmallArea is x 100..200, y 0..60; the visitante
     * boxes mirror these at the bottom.
     */
    public void generateFieldAreas() {
        fullField = new CoordinatesArea(new Coordinate(0,0), new Coordinate(e.getFieldWidth() , e.getFieldHeight()));
        localField = new CoordinatesArea(new Coordinate(0,0), new Coordinate(e.getFieldWidth() , e.getFieldHeight()/2));
        visitanteField = new CoordinatesArea(new Coordinate(0,e.getFieldHeight()/2), new Coordinate(e.getFieldWidth() , e.getFieldHeight()));

        localBigArea = new CoordinatesArea(new Coordinate(e.getFieldWidth()/6,0), new Coordinate(e.getFieldWidth() - e.getFieldWidth()/6 , e.getFieldHeight()/5));
        visitanteBigArea = new CoordinatesArea(new Coordinate(e.getFieldWidth()/6,e.getFieldHeight()-e.getFieldHeight()/5), new Coordinate(e.getFieldWidth() - e.getFieldWidth()/6 , e.getFieldHeight()));

        localSmallArea = new CoordinatesArea(new Coordinate(e.getFieldWidth()* 2 /6,0), new Coordinate(e.getFieldWidth() - e.getFieldWidth()* 2/6 , e.getFieldHeight()/10));
        visitanteSmallArea = new CoordinatesArea(new Coordinate(e.getFieldWidth()* 2 /6,e.getFieldHeight()-e.getFieldHeight()/10), new Coordinate(e.getFieldWidth() - e.getFieldWidth()* 2/6 , e.getFieldHeight()));
    }

    /**
     * On the first call it renders everything static into fieldBitmap; later calls only copy that
     * bitmap. Passing a null canvas still builds the cache.
     */
    public void onDraw(Canvas canvas) {
        Paint paint = new Paint();

        if(fieldBitmap == null) {
            // RGB_565 has no alpha channel and uses half the memory of ARGB_8888. That is enough
            // here because the background is drawn over every pixel first.
            Bitmap.Config conf = Bitmap.Config.RGB_565; // see other conf types
            // The cache is sized to the whole screen, not to the field, because the stands and
            // walls lie outside the field.
            fieldBitmap = Bitmap.createBitmap(e.getMobileWidth(),e.getMobileHeight(), conf);
            Canvas BitmapCanvas = new Canvas(fieldBitmap);

            Rect fieldDst = new Rect(0, 0, e.getMobileWidth(), e.getMobileHeight());
            // A null source rect means the whole background is scaled to fill the screen.
            BitmapCanvas.drawBitmap(fieldBackground, null, fieldDst, null); //Draw del background

            // The stands are drawn before the walls, so the walls and their shadows overlap the
            // stand edges.
            drawSeats(BitmapCanvas);


            if (showWalls) {    //WALLS
                // Once a shader is set on this paint, the gradient supplies the colour; this
                // opaque white only makes sure the paint's alpha is full.
                paint.setColor(Color.parseColor("#FFFFFFFF"));
                drawLines(BitmapCanvas);

                // Extended perspectiveDiff + 2 past both ends so that the warped strip also covers
                // the corners.
                Rect left = new Rect(e.gX(-wallSize), e.gY(0 - perspectiveDiff - 2), e.gX(0), e.gY(e.getFieldHeight() + perspectiveDiff + 2));
                Rect lefts = new Rect(e.gX(-wallSize), e.gY(0), e.gX(0), e.gY(e.getFieldHeight()));

                BitmapCanvas.drawBitmap(wallLeftBitmap, null, left, null);
                // Darkens the wall from clear at its outer edge to 0x50 black (80 of 255) where it
                // meets the grass.
                Shader shader3 = new LinearGradient(e.gX(-wallSize), 0, e.gX(0), 0, 0x00000000,
                                                    0x50000000, Shader.TileMode.CLAMP);
                paint.setShader(shader3);
                BitmapCanvas.drawRect(lefts, paint);

                // Continues that shadow onto the pitch, fading from 0x50 black back to clear over
                // wallSize field units.
                Shader shader33 = new LinearGradient(e.gX(0), 0, e.gX(wallSize), 0, 0x50000000, 0x00000000, Shader.TileMode.CLAMP);
                paint.setShader(shader33);

                BitmapCanvas.drawRect(new Rect(e.gX(0), e.gY(0), e.gX(wallSize), e.gY(e.getFieldHeight())), paint);

                // Cleared so the next drawBitmap is not affected by a leftover gradient.
                paint.setShader(null);

                // The right wall repeats the left-wall steps, with the gradients reversed so that
                // the dark side is always next to the field edge.
                Rect right = new Rect(e.gX(e.getFieldWidth()),e.gY(0 - perspectiveDiff - 2), e.gX(e.getFieldWidth() + wallSize), e.gY(e.getFieldHeight() + perspectiveDiff + 2));
                Rect rights = new Rect(e.gX(e.getFieldWidth()),e.gY(0), e.gX(e.getFieldWidth() + wallSize), e.gY(e.getFieldHeight()));

                BitmapCanvas.drawBitmap(wallRightBitmap, null, right, null);

                Shader shader5 = new LinearGradient(e.gX(e.getFieldWidth()), 0, e.gX(e.getFieldWidth() + wallSize), 0,
                        0x50000000, 0x00000000, Shader.TileMode.CLAMP);

                paint.setShader(shader5);


                BitmapCanvas.drawRect(rights, paint);

                Shader shader7 = new LinearGradient(e.gX(e.getFieldWidth()-wallSize), 0, e.gX(e.getFieldWidth()), 0, 0x00000000, 0x50000000, Shader.TileMode.CLAMP);
                paint.setShader(shader7);
                BitmapCanvas.drawRect(new Rect(e.gX(e.getFieldWidth()- wallSize), e.gY(0), e.gX(e.getFieldWidth()), e.gY(e.getFieldHeight())), paint);

                paint.setShader(null);

                // The top wall is split at the goal mouth. The left piece starts perspectiveDiff
                // left of the field to match its warped strip, while the shaded rect tops starts
                // at x = 0.
                Rect top = new Rect(e.gX(0 - perspectiveDiff), e.gY(-wallSize), e.gX((e.getFieldWidth()/2) - e.getFieldGoalSize()/2), e.gY(0));
                Rect tops = new Rect(e.gX(0), e.gY(-wallSize), e.gX((e.getFieldWidth()/2) - e.getFieldGoalSize()/2), e.gY(0));

                BitmapCanvas.drawBitmap(wallTopLeftBitmap, null, top, null);

                // The right piece ends perspectiveDiff past the field's right edge, so the flare
                // of wallTopRightBitmap fits.
                Rect top2 = new Rect(e.gX((e.getFieldWidth()/2) + e.getFieldGoalSize()/2), e.gY(-wallSize), e.gX(e.getFieldWidth() + perspectiveDiff), e.gY(0));
                Rect top2s = new Rect(e.gX((e.getFieldWidth()/2) + e.getFieldGoalSize()/2), e.gY(-wallSize), e.gX(e.getFieldWidth()), e.gY(0));


                BitmapCanvas.drawBitmap(wallTopRightBitmap, null, top2, null);

                // One vertical gradient serves both top pieces, because they share the same y
                // range.
                Shader shader10 = new LinearGradient(0, e.gY(-wallSize), 0, e.gY(0), 0x00000000, 0x50000000, Shader.TileMode.CLAMP);
                paint.setShader(shader10);
                BitmapCanvas.drawRect(tops, paint);
                BitmapCanvas.drawRect(top2s, paint);

                // Casts the top wall's shadow wallSize units down onto the pitch, leaving the goal
                // mouth unshaded.
                Shader shader12 = new LinearGradient(0, e.gY(0), 0, e.gY(wallSize), 0x50000000, 0x00000000, Shader.TileMode.CLAMP);
                paint.setShader(shader12);

                BitmapCanvas.drawRect(new Rect(e.gX(0), e.gY(0), e.gX((e.getFieldWidth()/2) - e.getFieldGoalSize()/2), e.gY(wallSize)), paint);
                BitmapCanvas.drawRect(new Rect(e.gX((e.getFieldWidth()/2) + e.getFieldGoalSize()/2), e.gY(0), e.gX(e.getFieldWidth()), e.gY(wallSize)), paint);


                paint.setShader(null);

                // The bottom wall mirrors the top one: two warped pieces split by the goal mouth,
                // then a shadow on the wall and another on the pitch.
                Rect bottom = new Rect(e.gX(0 - perspectiveDiff), e.gY(e.getFieldHeight()), e.gX((e.getFieldWidth()/2) - e.getFieldGoalSize()/2), e.gY(e.getFieldHeight() + wallSize));
                Rect bottoms = new Rect(e.gX(0), e.gY(e.getFieldHeight()), e.gX((e.getFieldWidth()/2) - e.getFieldGoalSize()/2), e.gY(e.getFieldHeight() + wallSize));
                BitmapCanvas.drawBitmap(wallBottomLeftBitmap, null, bottom, null);

                Rect bottom2 = new Rect(e.gX((e.getFieldWidth()/2) + e.getFieldGoalSize()/2), e.gY(e.getFieldHeight()), e.gX(e.getFieldWidth() + perspectiveDiff), e.gY(e.getFieldHeight() + wallSize));

                Rect bottom2s = new Rect(e.gX((e.getFieldWidth()/2) + e.getFieldGoalSize()/2),e.gY(e.getFieldHeight()), e.gX(e.getFieldWidth()), e.gY(e.getFieldHeight() + wallSize));
                BitmapCanvas.drawBitmap(wallBottomRightBitmap, null, bottom2, null);
                Shader shader15 = new LinearGradient(0, e.gY(e.getFieldHeight()), 0, e.gY(e.getFieldHeight() + wallSize), 0x50000000, 0x00000000, Shader.TileMode.CLAMP);
                paint.setShader(shader15);
                BitmapCanvas.drawRect(bottoms, paint);
                BitmapCanvas.drawRect(bottom2s, paint);

                Shader shader17 = new LinearGradient(0, e.gY(e.getFieldHeight() - wallSize), 0, e.gY(e.getFieldHeight()), 0x00000000, 0x50000000, Shader.TileMode.CLAMP);
                paint.setShader(shader17);
                BitmapCanvas.drawRect(new Rect(e.gX(0), e.gY(e.getFieldHeight() - wallSize), e.gX((e.getFieldWidth()/2) - e.getFieldGoalSize()/2), e.gY(e.getFieldHeight())), paint);
                BitmapCanvas.drawRect(new Rect(e.gX((e.getFieldWidth()/2) + e.getFieldGoalSize()/2), e.gY(e.getFieldHeight() - wallSize), e.gX(e.getFieldWidth()), e.gY(e.getFieldHeight())), paint);

                paint.setShader(null);

                // The corner squares between adjoining walls get a fainter diagonal shade, 0x37
                // black (55 of 255).
                Rect topLeftWallShadow = new Rect(e.gX(-wallSize), e.gY(-wallSize), e.gX(0), e.gY(0));
                Shader shader20 = new LinearGradient(e.gX(-wallSize), e.gY(-wallSize), e.gX(0), e.gY(0), 0x00000000, 0x37000000, Shader.TileMode.CLAMP);
                paint.setShader(shader20);
                BitmapCanvas.drawRect(topLeftWallShadow, paint);

                Rect topRightWallShadow = new Rect(e.gX(e.getFieldWidth()), e.gY(0), e.gX(e.getFieldWidth() + wallSize), e.gY(-wallSize));
                Shader shader22 = new LinearGradient(e.gX(e.getFieldWidth()), e.gY(0), e.gX(e.getFieldWidth() + wallSize), e.gY(-wallSize), 0x37000000, 0x00000000, Shader.TileMode.CLAMP);
                paint.setShader(shader22);
                BitmapCanvas.drawRect(topRightWallShadow, paint);


                Rect bottomLeftWallShadow = new Rect(e.gX(0), e.gY(e.getFieldHeight()), e.gX(-wallSize), e.gY(e.getFieldHeight() + wallSize));
                Shader shader24 = new LinearGradient(e.gX(0), e.gY(e.getFieldHeight()), e.gX(-wallSize), e.gY(e.getFieldHeight() + wallSize), 0x37000000, 0x00000000, Shader.TileMode.CLAMP);
                paint.setShader(shader24);
                BitmapCanvas.drawRect(bottomLeftWallShadow, paint);

                Rect bottomRightWallShadow = new Rect(e.gX(e.getFieldWidth()), e.gY(e.getFieldHeight()), e.gX(e.getFieldWidth() + wallSize), e.gY(e.getFieldHeight() + wallSize));
                Shader shader26 = new LinearGradient(e.gX(e.getFieldWidth()), e.gY(e.getFieldHeight()), e.gX(e.getFieldWidth() + wallSize), e.gY(e.getFieldHeight() + wallSize), 0x37000000, 0x00000000, Shader.TileMode.CLAMP);
                paint.setShader(shader26);
                BitmapCanvas.drawRect(bottomRightWallShadow, paint);


            }
            //END OF WALLS
            fieldBitmap.prepareToDraw();
        }

        // The null check lets a caller build the cache without drawing it.
        if(canvas != null && fieldBitmap != null) {
            canvas.drawBitmap(fieldBitmap, 0, 0, null);
        }

    }

    /**
     * Paints both goals on each call, above whatever is already on the canvas. Nothing here is
     * cached, and each call builds two new net bitmaps.
     */
    public void onDrawPost(Canvas canvas, Ball ball) {
        Paint paint = new Paint();

        paint.setColor(Color.parseColor("#FFFFFFFF"));
        // A stroke 1 dp wide, converted to pixels with the display metrics, for the net outlines.
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, e.activity.getResources().getDisplayMetrics()));


        // The net spans from goalHeightSize to 2*goalHeightSize above the top goal line and is
        // lineSize wider than the goal on each side.
        Rect goalNetRect = new Rect(e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2 - lineSize), e.gY(-goalHeightSize*2), e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2 + lineSize), e.gY(-goalHeightSize));
        // The net texture is tiled into a fresh bitmap and stretched into goalNetRect, so the tile
        // count depends on the width passed here, not on the rect.
        canvas.drawBitmap(BitmapDrawableToBitmap(goalNet, e.getFieldWidth()/2 - e.getFieldGoalSize()/2+ lineSize*2, goalHeightSize*2), null, goalNetRect, paint);

        //Linies red goal 1 (dalt)
        canvas.drawLine(e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2 - lineSize), e.gY(-goalHeightSize),
                e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2 - lineSize), e.gY(-goalHeightSize*2), paint);

        // These lines and the next drawLine outline the net's right side and back edge; together
        // with the line above they form three sides of a box.
        canvas.drawLine(e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2 + lineSize), e.gY(-goalHeightSize),
                e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2 + lineSize), e.gY(-goalHeightSize*2), paint);

        canvas.drawLine(e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2 - lineSize), e.gY(-goalHeightSize*2),
                e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2 + lineSize), e.gY(-goalHeightSize*2), paint);


        // The bottom net is the same band reflected below fieldHeight.
        Rect goalNet2Rect = new Rect(e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2 - lineSize), e.gY(e.getFieldHeight() + goalHeightSize), e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2 + lineSize), e.gY(e.getFieldHeight() + goalHeightSize*2));
        canvas.drawBitmap(BitmapDrawableToBitmap(goalNet, e.getFieldWidth()/2 - e.getFieldGoalSize()/2 + lineSize*2, goalHeightSize*2), null, goalNet2Rect, paint);

        canvas.drawLine(e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2 - lineSize), e.gY(e.getFieldHeight() + goalHeightSize),
                e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2 - lineSize), e.gY(e.getFieldHeight() + goalHeightSize*2), paint);

        canvas.drawLine(e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2 + lineSize), e.gY(e.getFieldHeight() + goalHeightSize),
                e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2 + lineSize), e.gY(e.getFieldHeight() + goalHeightSize*2), paint);

        canvas.drawLine(e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2 - lineSize), e.gY(e.getFieldHeight() + goalHeightSize*2),
                e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2 + lineSize), e.gY(e.getFieldHeight() + goalHeightSize*2), paint);

        // These locals hide the color1 and color2 fields, so the goal frame is always grey
        // whatever the team colours are.
        String color1 = "#FFBBBBBB";
        String color2 = "#FFEEEEEE";

        // The grey-light-grey stops, evenly spaced because positions is null, make the
        // 2*lineSize-wide post look round across its width.
        Shader topLeftPostShader = new LinearGradient(e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2 - lineSize*2), e.gY(-goalHeightSize/2), e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2), e.gY(-goalHeightSize/2),
                new int[] { Color.parseColor(color1), Color.parseColor(color2), Color.parseColor(color1)}, null, Shader.TileMode.CLAMP);
        paint.setShader(topLeftPostShader);

        // Each post is an oval cap at the goal line plus a rect that runs to lineSize short of the
        // crossbar.
        canvas.drawOval(new RectF(new RectF(e.gX(e.getFieldWidth() / 2 - e.getFieldGoalSize() / 2 - lineSize * 2), e.gY(-lineSize*2), e.gX(e.getFieldWidth() / 2 - e.getFieldGoalSize() / 2), e.gY(0))), paint);
        canvas.drawRect(e.gX(e.getFieldWidth() / 2 - e.getFieldGoalSize() / 2 - lineSize * 2), e.gY(-lineSize), e.gX(e.getFieldWidth() / 2 - e.getFieldGoalSize() / 2), e.gY(-goalHeightSize + lineSize), paint);


        Shader topRightPostShader = new LinearGradient(e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2 + lineSize*2), e.gY(-goalHeightSize/2), e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2), e.gY(-goalHeightSize/2),
                new int[] { Color.parseColor(color1), Color.parseColor(color2), Color.parseColor(color1)}, null, Shader.TileMode.CLAMP);
        paint.setShader(topRightPostShader);

        canvas.drawOval(new RectF(new RectF(e.gX(e.getFieldWidth() / 2 + e.getFieldGoalSize() / 2 + lineSize * 2), e.gY(-lineSize*2), e.gX(e.getFieldWidth() / 2 + e.getFieldGoalSize() / 2), e.gY(0))), paint);
        canvas.drawRect(e.gX(e.getFieldWidth() / 2 + e.getFieldGoalSize() / 2 + lineSize * 2), e.gY(-lineSize), e.gX(e.getFieldWidth() / 2 + e.getFieldGoalSize() / 2), e.gY(-goalHeightSize + lineSize), paint);



        // The crossbar's gradient runs vertically over its 2*lineSize thickness, so the bar looks
        // round from top to bottom.
        Shader topCrossbarShader = new LinearGradient(e.gX(e.getFieldWidth()/2), e.gY(-goalHeightSize), e.gX(e.getFieldWidth()/2), e.gY(-goalHeightSize + lineSize*2),
                new int[] { Color.parseColor(color1), Color.parseColor(color2), Color.parseColor(color1)}, null, Shader.TileMode.CLAMP);
        paint.setShader(topCrossbarShader);
        canvas.drawRect(e.gX(e.getFieldWidth() / 2 - e.getFieldGoalSize() / 2 - lineSize), e.gY(-goalHeightSize), e.gX(e.getFieldWidth() / 2 + e.getFieldGoalSize() / 2 + lineSize), e.gY(-goalHeightSize + lineSize*2), paint);


        // Radial gradient with a radius of 5*lineSize, repeated with MIRROR, shading the round
        // joint where post and crossbar meet.
        Shader topLeftCornerShader = new RadialGradient(e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2 + lineSize*2), e.gY(-goalHeightSize + lineSize*4), lineSize*5,
                new int[] { Color.parseColor(color1), Color.parseColor(color2), Color.parseColor(color1)}, null, Shader.TileMode.MIRROR);
        paint.setShader(topLeftCornerShader);
        canvas.drawOval(new RectF(new RectF(e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2 - lineSize*2), e.gY(-goalHeightSize), e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2 ), e.gY(-goalHeightSize + lineSize*2))), paint);



        Shader topRightCornerShader = new RadialGradient(e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2 - lineSize*2), e.gY(-goalHeightSize + lineSize*4), lineSize*5,
                new int[] { Color.parseColor(color1), Color.parseColor(color2), Color.parseColor(color1)}, null, Shader.TileMode.MIRROR);
        paint.setShader(topRightCornerShader);
        canvas.drawOval(new RectF(new RectF(e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2), e.gY(-goalHeightSize), e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2  + lineSize*2), e.gY(-goalHeightSize + lineSize*2))), paint);


        color1 = "#FFBBBBBB";
        color2 = "#FFEEEEEE";


        // The bottom goal mirrors the top one below fieldHeight: posts, a crossbar at fieldHeight
        // + goalHeightSize, and corner joints.
        Shader bottomLeftPostShader = new LinearGradient(e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2 - lineSize*2), e.gY(e.getFieldHeight() + goalHeightSize/2), e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2), e.gY(e.getFieldHeight() + goalHeightSize/2),
                new int[] { Color.parseColor(color1), Color.parseColor(color2), Color.parseColor(color1)}, null, Shader.TileMode.CLAMP);
        paint.setShader(bottomLeftPostShader);

        canvas.drawOval(new RectF(new RectF(e.gX(e.getFieldWidth() / 2 - e.getFieldGoalSize() / 2 - lineSize * 2), e.gY(e.getFieldHeight()), e.gX(e.getFieldWidth() / 2 - e.getFieldGoalSize() / 2), e.gY(e.getFieldHeight() + lineSize*2))), paint);
        canvas.drawRect(e.gX(e.getFieldWidth() / 2 - e.getFieldGoalSize() / 2 - lineSize * 2), e.gY(e.getFieldHeight() + lineSize), e.gX(e.getFieldWidth() / 2 - e.getFieldGoalSize() / 2), e.gY(e.getFieldHeight() + goalHeightSize - lineSize), paint);


        Shader bottomRightPostShader = new LinearGradient(e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2 + lineSize*2), e.gY(e.getFieldHeight() + goalHeightSize/2), e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2), e.gY(e.getFieldHeight() + goalHeightSize/2),
                new int[] { Color.parseColor(color1), Color.parseColor(color2), Color.parseColor(color1)}, null, Shader.TileMode.CLAMP);
        paint.setShader(bottomRightPostShader);

        canvas.drawOval(new RectF(new RectF(e.gX(e.getFieldWidth() / 2 + e.getFieldGoalSize() / 2 + lineSize * 2), e.gY(e.getFieldHeight()), e.gX(e.getFieldWidth() / 2 + e.getFieldGoalSize() / 2), e.gY(e.getFieldHeight() + lineSize*2))), paint);
        canvas.drawRect(e.gX(e.getFieldWidth() / 2 + e.getFieldGoalSize() / 2 + lineSize * 2), e.gY(e.getFieldHeight() + lineSize), e.gX(e.getFieldWidth() / 2 + e.getFieldGoalSize() / 2), e.gY(e.getFieldHeight() + goalHeightSize - lineSize), paint);



        Shader bottomCrossbarShader = new LinearGradient(e.gX(e.getFieldWidth()/2), e.gY(e.getFieldHeight() + goalHeightSize - lineSize*2), e.gX(e.getFieldWidth()/2), e.gY(e.getFieldHeight() + goalHeightSize),
                new int[] { Color.parseColor(color1), Color.parseColor(color2), Color.parseColor(color1)}, null, Shader.TileMode.CLAMP);
        paint.setShader(bottomCrossbarShader);
        canvas.drawRect(e.gX(e.getFieldWidth() / 2 - e.getFieldGoalSize() / 2 - lineSize), e.gY(e.getFieldHeight() + goalHeightSize - lineSize*2), e.gX(e.getFieldWidth() / 2 + e.getFieldGoalSize() / 2 + lineSize), e.gY(e.getFieldHeight() + goalHeightSize), paint);


        Shader bottomLeftCornerShader = new RadialGradient(e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2 + lineSize*2), e.gY(e.getFieldHeight() + goalHeightSize - lineSize*4), lineSize*5,
                new int[] { Color.parseColor(color1), Color.parseColor(color2), Color.parseColor(color1)}, null, Shader.TileMode.MIRROR);
        paint.setShader(bottomLeftCornerShader);
        canvas.drawOval(new RectF(new RectF(e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2 - lineSize*2), e.gY(e.getFieldHeight() + goalHeightSize -lineSize*2), e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2 ), e.gY(e.getFieldHeight() + goalHeightSize ))), paint);



        Shader bottomRightCornerShader = new RadialGradient(e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2 - lineSize*2), e.gY(e.getFieldHeight() + goalHeightSize - lineSize*4), lineSize*5,
                new int[] { Color.parseColor(color1), Color.parseColor(color2), Color.parseColor(color1)}, null, Shader.TileMode.MIRROR);
        paint.setShader(bottomRightCornerShader);
        canvas.drawOval(new RectF(new RectF(e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2), e.gY(e.getFieldHeight() + goalHeightSize -lineSize*2), e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2 + lineSize*2 ), e.gY(e.getFieldHeight() + goalHeightSize ))), paint);
        // Cleared so the local paint carries no shader state.
        paint.setShader(null); // no shader
    }

    /**
     * Paints the white markings in field units with a filled paint; arcs and circles switch to a
     * stroke of e.px(lineSize). The marks share the fractions of generateFieldAreas: big boxes are
     * fieldWidth/6 in from the sides and fieldHeight/5 deep, small boxes are 2/6 in and
     * fieldHeight/10 deep.
     */
    private void drawLines(Canvas canvas) {
        Paint paint = new Paint();

        // Antialiasing smooths the edges of the ovals and arc paths.
        paint.setAntiAlias(true);

        paint.setColor(Color.WHITE);

        paint.setStyle(Paint.Style.FILL);

        //Middle line
        canvas.drawRect(e.gX(0), e.gY(e.getFieldHeight()/2 - lineSize/2), e.gX(e.getFieldWidth()), e.gY(e.getFieldHeight()/2 + lineSize/2), paint);

        //Middle dot
        canvas.drawOval(new RectF(e.gX(e.getFieldWidth()/2 - lineSize), e.gY(e.getFieldHeight()/2 - lineSize), e.gX(e.getFieldWidth()/2 + lineSize + 1), e.gY(e.getFieldHeight()/2 + lineSize + 1)), paint);

        //Middle big circle
        paint.setStyle(Paint.Style.STROKE);
        // The centre circle's diameter equals the goal size, so with goal size 100 it reaches 50
        // units from the centre spot.
        paint.setStrokeWidth(e.px(lineSize));
        canvas.drawOval(new RectF(e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2), e.gY(e.getFieldHeight()/2 - e.getFieldGoalSize()/2), e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2), e.gY(e.getFieldHeight()/2 + e.getFieldGoalSize()/2)), paint);
        // Filled style is restored for the straight box edges that follow.
        paint.setStyle(Paint.Style.FILL);


        //Left Ratlla de l'area gran de dalt
        canvas.drawRect(e.gX(e.getFieldWidth()/6), e.gY(0), e.gX(e.getFieldWidth()/6 - lineSize), e.gY(e.getFieldHeight()/5), paint);

        //Right Ratlla de l'area gran de dalt
        canvas.drawRect(e.gX(e.getFieldWidth()-e.getFieldWidth()/6), e.gY(0), e.gX((lineSize + e.getFieldWidth()-e.getFieldWidth()/6)), e.gY(e.getFieldHeight()/5), paint);

        //Ratlla de dalt de l'area gran
        canvas.drawRect(e.gX(e.getFieldWidth()/6 - lineSize), e.gY(0 + e.getFieldHeight()/5), e.gX((lineSize + e.getFieldWidth()-e.getFieldWidth()/6)), e.gY((e.getFieldHeight()/5) + lineSize), paint);


        //Half penal
        canvas.drawOval(new RectF(e.gX(e.getFieldWidth()/2 - lineSize), e.gY(e.getFieldHeight()/6 - lineSize), e.gX(e.getFieldWidth()/2 + lineSize), e.gY(e.getFieldHeight()/6 + lineSize)), paint);


        //Arc superior
        paint.setStyle(Paint.Style.STROKE);
        // The top arc is drawn as two quadratic curves, from one end of the goal-mouth width to
        // the pitch's centre line and on to the other end.
        paint.setStrokeWidth(e.px(lineSize));

        Path myPath = new Path();
        // With a 300 by 600 field and goal size 100, the path starts at (100, 124), bends through
        // control (120, 153) to (150, 153), then ends at (200, 124).
        myPath.moveTo(e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2), e.gY(e.getFieldHeight()/5 + lineSize));
        myPath.quadTo(e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2 + e.getFieldGoalSize()/5), e.gY(e.getFieldHeight()/5 + e.getFieldGoalSize()/3), e.gX((e.getFieldWidth()/2)), e.gY((e.getFieldHeight()/5) + e.getFieldGoalSize()/3));
        myPath.quadTo(e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2 - e.getFieldGoalSize()/5), e.gY(e.getFieldHeight()/5 + e.getFieldGoalSize()/3), e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2), e.gY(e.getFieldHeight()/5 + lineSize));
        canvas.drawPath(myPath, paint);

        // Filled style is restored for the small-box edges and the goal-line strips.
        paint.setStyle(Paint.Style.FILL);

        //Left
        canvas.drawRect(e.gX(e.getFieldWidth()* 2/6), e.gY(0), e.gX(e.getFieldWidth()* 2/6 - lineSize), e.gY(e.getFieldHeight()/10), paint);

        //Right
        canvas.drawRect(e.gX(e.getFieldWidth()-e.getFieldWidth()* 2/6), e.gY(0), e.gX((e.getFieldWidth()-e.getFieldWidth()* 2/6 + lineSize)), e.gY(e.getFieldHeight()/10), paint);

        //Red
        canvas.drawRect(e.gX(e.getFieldWidth()* 2/6 - lineSize), e.gY((e.getFieldHeight()/10)), e.gX((e.getFieldWidth()-e.getFieldWidth()* 2/6) + lineSize), e.gY((e.getFieldHeight()/10) + lineSize), paint);


        //Left de baix
        canvas.drawRect(e.gX(e.getFieldWidth()/6), e.gY(e.getFieldHeight()-e.getFieldHeight()/5), e.gX(e.getFieldWidth()/6 - lineSize), e.gY(e.getFieldHeight()), paint);

        //Right de baix
        canvas.drawRect(e.gX(e.getFieldWidth()-e.getFieldWidth()/6), e.gY(e.getFieldHeight()-e.getFieldHeight()/5), e.gX((lineSize + e.getFieldWidth()-e.getFieldWidth()/6)), e.gY(e.getFieldHeight()), paint);

        //Ratlla de baix de l'area gran
        canvas.drawRect(e.gX(e.getFieldWidth()/6 - lineSize), e.gY(e.getFieldHeight() - (e.getFieldHeight()/5) - lineSize), e.gX((lineSize + e.getFieldWidth()-e.getFieldWidth()/6)), e.gY(e.getFieldHeight() - (e.getFieldHeight()/5)), paint);


        //Half penal de baix
        canvas.drawOval(new RectF(e.gX(e.getFieldWidth()/2 - lineSize), e.gY(e.getFieldHeight() - e.getFieldHeight()/6 - lineSize), e.gX(e.getFieldWidth()/2 + lineSize), e.gY(e.getFieldHeight() - e.getFieldHeight()/6 + lineSize)), paint);


        //Arc inferior
        paint.setStyle(Paint.Style.STROKE);
        // The bottom arc repeats the top one reflected about the box line at fieldHeight -
        // fieldHeight/5, so it bulges toward the centre.
        paint.setStrokeWidth(e.px(lineSize));

        Path myPath1 = new Path();
        myPath1.moveTo(e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2),
                e.gY(e.getFieldHeight()- lineSize - e.getFieldHeight()/5));

        myPath1.quadTo(e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2 + e.getFieldGoalSize()/5),
                e.gY(e.getFieldHeight()- (e.getFieldHeight()/5) - e.getFieldGoalSize()/3), e.gX((e.getFieldWidth()/2)),
                e.gY(e.getFieldHeight() - (e.getFieldHeight()/5) - e.getFieldGoalSize()/3));

        myPath1.quadTo(e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2 - e.getFieldGoalSize()/5),
                e.gY(e.getFieldHeight()- (e.getFieldHeight()/5) - e.getFieldGoalSize()/3),
                e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2),
                e.gY(e.getFieldHeight()- (e.getFieldHeight()/5) - lineSize));

        // After this path, the bottom small box and a lineSize-thick strip across each goal mouth
        // on the goal lines are drawn.
        canvas.drawPath(myPath1, paint);

        paint.setStyle(Paint.Style.FILL);

        //Left
        canvas.drawRect(e.gX(e.getFieldWidth()* 2/6), e.gY(e.getFieldHeight()), e.gX(e.getFieldWidth()* 2/6 - lineSize), e.gY(e.getFieldHeight() - e.getFieldHeight()/10), paint);

        //Right
        canvas.drawRect(e.gX(e.getFieldWidth()-e.getFieldWidth()* 2/6), e.gY(e.getFieldHeight()), e.gX((e.getFieldWidth()-e.getFieldWidth()* 2/6 + lineSize)), e.gY(e.getFieldHeight() - e.getFieldHeight()/10), paint);

        //Red de baix de tot
        canvas.drawRect(e.gX(e.getFieldWidth()* 2/6 - lineSize), e.gY(e.getFieldHeight() - (e.getFieldHeight()/10) - lineSize), e.gX((e.getFieldWidth()-e.getFieldWidth()* 2/6) + lineSize), e.gY(e.getFieldHeight() - (e.getFieldHeight()/10)), paint);


        //Red de gols de dalt
        canvas.drawRect(e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2 - lineSize), e.gY(-lineSize/2), e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2 + lineSize), e.gY(lineSize/2), paint);

        //Red de gols de baix
        canvas.drawRect(e.gX(e.getFieldWidth()/2 - e.getFieldGoalSize()/2 - lineSize), e.gY(e.getFieldHeight() + lineSize/2), e.gX(e.getFieldWidth()/2 + e.getFieldGoalSize()/2 + lineSize), e.gY(e.getFieldHeight() - lineSize/2), paint);

    }

    /**
     * Sizes the stands in whole seat tiles, paints the two side stands, then places fans.
     * Everything here draws into the cache canvas during the first onDraw.
     */
    private void drawSeats(Canvas canvas) { //Draw seats and fans
        Paint paint = new Paint();

        // getIntrinsicWidth is an int, so when the dividend is an int too the quotient is floored
        // before Math.ceil, and the extra tile covers the remainder. For example, 300/25 = 12
        // gives 13 tiles, 325 wide.
        int totalHWidth = (int)((Math.ceil(e.getFieldWidth()/stadiumSeatV.getIntrinsicWidth()))+1)*stadiumSeatV.getIntrinsicWidth();

        int totalHHeight = (int)((Math.ceil(e.gY(0)/stadiumSeatV.getIntrinsicHeight()))+1)*stadiumSeatV.getIntrinsicHeight();


        // The stand reaches from the screen edge to the wall. For example, with gX(0) = 70 and a
        // 16-wide tile, 70/16 = 4 gives 5 tiles, 80 wide.
        int totalVWidth = (int)(Math.ceil(e.gX(0)/stadiumSeatH.getIntrinsicWidth())+1)*stadiumSeatH.getIntrinsicWidth();
        // Two extra tiles make the stand a little taller than the field. It is later centred on
        // fieldHeight/2.
        int totalVHeight = (int)(Math.ceil(e.getFieldHeight()/stadiumSeatH.getIntrinsicHeight())+2)*stadiumSeatH.getIntrinsicHeight();


        Matrix matrix = new Matrix();
        // Nothing is drawn when either size is 0, so no zero-sized bitmap is created for the
        // stands.
        if (totalVWidth > 0 && totalVHeight > 0) {

            // A dark backing rect shows through wherever the tinted seat texture is transparent.
            paint.setColor(Color.parseColor("#3b3b3b"));


            // The left stand ends at the outer edge of the wall, and the right stand starts at the
            // outer edge of the right wall.
            Rect left = new Rect(e.gX(0 - wallSize - totalVWidth), e.gY(e.getFieldHeight() / 2 - totalVHeight / 2), e.gX(0 - wallSize), e.gY(e.getFieldHeight() / 2 + totalVHeight / 2));
            canvas.drawRect(left, paint);

            Rect right = new Rect(e.gX(e.getFieldWidth() + wallSize), e.gY((e.getFieldHeight() / 2) - (totalVHeight / 2)), e.gX(e.getFieldWidth() + wallSize + totalVWidth), e.gY((e.getFieldHeight() / 2) + (totalVHeight / 2)));

            canvas.drawRect(right, paint);


            //Tint the seats with the primary color
            if (color1.equals("#000000")) {

                // A black primary colour is swapped for #333333 here, because a MULTIPLY filter by
                // black would turn the whole stand black.
                paint.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#90000000") + Color.parseColor("#333333"), PorterDuff.Mode.MULTIPLY));
            } else {
                // Adding the two parsed ints overflows the alpha byte. For a six-digit colour,
                // 0xFF + 0x90 gives alpha 0x8F with the colour's RGB unchanged; for example,
                // #FFFFFF becomes 0x8FFFFFFF.
                paint.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#90000000") + Color.parseColor(color1), PorterDuff.Mode.MULTIPLY));
            }

            Matrix matrix1 = new Matrix();

            // Tiles the horizontal seat texture over the full stand size.
            Bitmap bt = BitmapDrawableToBitmap(stadiumSeatH, totalVWidth, totalVHeight);


            // The right stand uses the same bitmap turned 180 degrees, so it is the mirror image
            // of the left one.
            matrix1.postRotate(180);
            Bitmap bt2 = Bitmap.createBitmap(bt, 0, 0, bt.getWidth(), bt.getHeight(), matrix1, true);

            // The null source rect stretches each bitmap over its whole stand rect, tinted by the
            // paint's colour filter.
            canvas.drawBitmap(bt, null, left, paint);
            canvas.drawBitmap(bt2, null, right, paint);
        }

        // END OF ROWS DRAW. PHASE 1

        generateFans(canvas, totalHWidth, totalHHeight, totalVWidth, totalVHeight);
    }

    /**
     * Scatters fans over the seat grid and paints them at once. The list is local and the choices
     * are random, so each cache rebuild gives a different crowd. The loop runs pos 0 to 3, but
     * only 2 (left stand) and 3 (right stand) set rows and columns; for 0 and 1 both stay 0 and
     * the inner loops are skipped.
     */
    public void generateFans(Canvas canvas, int totalHWidth, int totalHHeight, int totalVWidth, int totalVHeight) {
        ArrayList<Fan> fans = new ArrayList<Fan>(); // Creat array buit de hincades

        int x = 0, y = 0, column, files; //X train, columnes i files
        int tot = 4, pos = 0;

        // Fan diameter is 80% of the seat tile's mean side, in px. For example, a 20 by 30 tile
        // gives 0.8 * 25 = 20 before conversion.
        float fansize = e.px(0.8*(stadiumSeatV.getIntrinsicWidth() + stadiumSeatV.getIntrinsicHeight())/2.0);

        // xdiff centres the fan across its cell. ydiff is the whole vertical slack; since y starts
        // ydiff/2 higher, fans also end up centred vertically.
        float xdiff = (e.px(stadiumSeatV.getIntrinsicWidth()) - fansize)/2;
        float ydiff = (e.px(stadiumSeatV.getIntrinsicHeight()) - fansize);

        while (pos < tot) {
            files = 0;
            column = 0;
            if (pos == 2) {
                x = e.gX(0 - wallSize) - e.px(totalVWidth);
                y = (int)(e.gY(e.getFieldHeight() / 2 - totalVHeight / 2) - (ydiff / 2));

                // Rows are one fewer than the stand's tile rows. For example, a 640-high stand
                // with 16-high tiles gives 39 rows.
                files = totalVHeight/stadiumSeatH.getIntrinsicHeight()-1;
                column = totalVWidth/stadiumSeatH.getIntrinsicWidth();
            }
            if (pos == 3) {
                x = (int) (e.gX(e.getFieldWidth() + wallSize)+ xdiff);
                y = (int)(e.gY(e.getFieldHeight() / 2 - totalVHeight / 2) - (ydiff / 2));
                files = totalVHeight/stadiumSeatH.getIntrinsicHeight()-1;
                column = totalVWidth/stadiumSeatH.getIntrinsicWidth();
            }

            for (int i = 0; i < files; i++) {
                for (int j = 0; j < column; j++) {
                    // Math.round(Math.random()) is 0 for values below 0.5, so about half the seats
                    // get a fan.
                    if (Math.round(Math.random()) == 0) { // Si es parell per el random, es fila de color primari o secundari

                        // The scaled value rounds above 90 only from 90.5 up, giving a palette fan
                        // about 9.5% of the time. round(random*17) makes indices 0 and 17 half as
                        // likely as the rest.
                        if (Math.round(Math.random()*100) > 90){
                            //El X hay que convertirlo a PX relativo al x dp de size
                            fans.add(new Fan(colors.get((int)Math.round(Math.random()*(colors.size() - 1))),new Coordinate((
                                    e.px(stadiumSeatV.getIntrinsicWidth()))*j + x + xdiff ,e.px(stadiumSeatV.getIntrinsicHeight())*i + y + ydiff)));
                        } else if (Math.round(Math.random()*2 ) == 0) {
                            // round(random*2) is 0 only for random below 0.25, so a quarter of the
                            // remaining fans take color1 and three quarters take color2.
                            fans.add(new Fan(color1,new Coordinate((
                                    e.px(stadiumSeatV.getIntrinsicWidth()))*j + x + xdiff ,e.px(stadiumSeatV.getIntrinsicHeight())*i + y + ydiff)));
                        } else
                            fans.add(new Fan(color2,new Coordinate((e.px(stadiumSeatV.getIntrinsicWidth()))*j + x + xdiff ,e.px(stadiumSeatV.getIntrinsicHeight())*i + y + ydiff)));
                    }
                }
            }
            pos++; //Donem per executada la comprobació (Les 4 posicions de la grada)
        }
        //END OF FANS GENERATION

        RectF fanRect = new RectF();

        // One paint is reused for all fans. setColor resets the alpha, so setAlpha(120), about
        // 47%, must come after it on each pass.
        Paint paint = new Paint();
        for(Fan fan : fans) { //Bucle principal
            paint.setColor(Color.parseColor(fan.color));
            paint.setAlpha(120);

            fanRect.set((float)(fan.pos.getX()), (float)fan.pos.getY(), (float)(fan.pos.getX() + fansize), (float)(fan.pos.getY() + fansize));
            canvas.drawOval(fanRect, paint);

            // A second pass over the same oval adds a radial shade from clear at the centre to
            // 0x40 black at the rim.
            paint.setShader(new RadialGradient((float)(fan.pos.getX()+fansize/2), (float)(fan.pos.getY()+fansize/2), fansize/2,0, Color.parseColor("#40000000"), Shader.TileMode.CLAMP));
            canvas.drawOval(fanRect, paint);

            // The shader is cleared so that the next fan's flat fill is not drawn with this
            // gradient.
            paint.setShader(null);
        }
    }



    /**
     * Fills a new ARGB_8888 bitmap of w by h by tiling the drawable with REPEAT on both axes. It
     * changes the tile mode and bounds of the drawable passed in, which for goalNet is the shared
     * field. Bitmap.createBitmap throws IllegalArgumentException when w or h is 0 or less.
     */
    public Bitmap BitmapDrawableToBitmap(BitmapDrawable bitdraw, int w, int h) {
        //w i h són la mida final del bitmap
        Rect bounds = new Rect(0, 0, w, h);

        Bitmap bitmap = Bitmap.createBitmap(w,h , Bitmap.Config.ARGB_8888); //Retorno bitmap i creo canvas
        Canvas canBit = new Canvas(bitmap);

        bitdraw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);  //Permetre que es repeteixi en X i Y
        bitdraw.setBounds(bounds);  //Mida a omplir

        bitdraw.draw(canBit);   //Pintar drawable al canvas

        return bitmap;
    }

    private BitmapDrawable resizeBitmapDrawable(BitmapDrawable image, int w, int h) {
        // Filtering is off, so the scale uses nearest-neighbour sampling and keeps hard pixel
        // edges. The source bitmap is left as it is.
        Bitmap bitmapResized = Bitmap.createScaledBitmap(image.getBitmap(), w, h, false);
        return new BitmapDrawable(e.activity.getResources(), bitmapResized);
    }

    /**
     * Recycles the cache and the background, checking isRecycled so that a second call does
     * nothing. The references stay set, so onDraw will not rebuild fieldBitmap afterwards.
     */
    public void clear() {
        if(fieldBitmap != null && !fieldBitmap.isRecycled()) {
            fieldBitmap.recycle();
        }
        
        if(fieldBackground != null && !fieldBackground.isRecycled()) {
            fieldBackground.recycle();
        }
    }
}
