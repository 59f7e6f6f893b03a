package cat.aat.ccs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;

/**
 * Team shirt: main colour, an optional design (index into styles, -1 for none) drawn in the
 * second colour, and the colour of the numbers. Designs are drawable masks tinted by MULTIPLY.
 */
public class Shirt implements Serializable {
	/**
	 * Fixed so serialized shirts still read after fields change.
	 */
	private static final long serialVersionUID = 1L;

	/** Drawable names of the designs; the index is what the server stores. */
	static final String[] styles = {"shirt_stripe", "shirt_half", "shirt_sash", "shirt_band"};

	/**
	 * Any index outside styles, -1 included, means no design.
	 */
	int style = -1;
	String color1 = "#FFFFFF";
	String color2 = "#000000";
	String colorNumber = "#000000";

	/** Shirt drawn once for the match at the largest player size. */
	private transient Bitmap matchBitmap;

	public Shirt() {
	}

	/**
	 * Design name for index i, or null for "no design".
	 */
	public String getStyle(int i) {
		// Callers use null as the "no design" signal, so this never throws for a bad index.
		return (i >= 0 && i < styles.length) ? styles[i] : null;
	}

	/**
	 * Paints a shirt preview on three views, as the shirt editor does: the circle in the main
	 * colour, the design in the second colour (hidden without one) and the number colour.
	 */
	public void render(Context c, View color1View, ImageView color2View, TextView numberView) {
		// mutate stops the tint from spreading to other uses of the same drawable resource.
		Drawable circle = c.getResources().getDrawable(R.drawable.circle).mutate();
		// parseColor throws IllegalArgumentException on a malformed colour string.
		circle.setColorFilter(new PorterDuffColorFilter(Color.parseColor(color1), PorterDuff.Mode.MULTIPLY));
		color1View.setBackground(circle);

		if (getStyle(style) == null) {
			color2View.setVisibility(View.GONE);
		} else {
			color2View.setVisibility(View.VISIBLE);
			// getIdentifier returns 0 when no drawable has that name.
			color2View.setImageResource(c.getResources().getIdentifier(getStyle(style), "drawable", c.getPackageName()));
			color2View.setColorFilter(new PorterDuffColorFilter(Color.parseColor(color2), PorterDuff.Mode.MULTIPLY));
		}

		numberView.setTextColor(Color.parseColor(colorNumber));
	}

	/**
	 * Draws the shirt for the match as a bitmap for a player of the given radius (field units).
	 */
	public void loadBitmapToRender(Environtment env, int size) {
		// Diameter in pixels, at least 1 because a bitmap cannot be zero wide; radius 10 gives
		// px(20).
		int d = Math.max(1, (int) env.px(2.0 * size));
		Bitmap bitmap = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Path circle = new Path();
		circle.addCircle(d / 2f, d / 2f, d / 2f, Path.Direction.CW);
		// The clip keeps the colour and design inside the circle; the corners stay transparent.
		canvas.clipPath(circle);
		canvas.drawColor(Color.parseColor(color1));

		if (getStyle(style) != null) {
			Bitmap design = BitmapFactory.decodeResource(env.activity.getResources(), env.activity.getResources().getIdentifier(getStyle(style), "drawable", env.activity.getPackageName()));
			// If the design does not decode, the shirt is drawn in the main colour alone.
			if (design != null) {
				Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
				paint.setColorFilter(new PorterDuffColorFilter(Color.parseColor(color2), PorterDuff.Mode.MULTIPLY));
				// The design is stretched over the whole d by d square.
				canvas.drawBitmap(design, null, new Rect(0, 0, d, d), paint);
			}
		}
		matchBitmap = bitmap;
	}

	/**
	 * Draws the shirt and the number of a player centred on position.
	 */
	public void renderInMatch(Environtment e, Canvas canvas, Paint paint, Coordinate position, int radius, int number) {
		// The bitmap is built from the radius of the first call; later calls with another radius
		// scale that same bitmap.
		if (matchBitmap == null) loadBitmapToRender(e, radius);
		Rect area = new Rect(e.gX(position.getX() - radius), e.gY(position.getY() - radius), e.gX(position.getX() + radius), e.gY(position.getY() + radius));
		canvas.drawBitmap(matchBitmap, null, area, null);

		Paint numberPaint = new Paint(paint);
		// The number is drawn with a copy of the caller's paint, so the caller's paint keeps its
		// shader.
		numberPaint.setShader(null);
		numberPaint.setColor(Color.parseColor(colorNumber));
		// Text is half the shirt's height.
		numberPaint.setTextSize(area.height() / 2f);
		numberPaint.setTextAlign(Paint.Align.CENTER);
		// Ascent is negative, so ascent -20 and descent 5 put the baseline 7.5 below the centre,
		// centring the digits vertically.
		canvas.drawText(String.valueOf(number), area.exactCenterX(), area.exactCenterY() - (numberPaint.ascent() + numberPaint.descent()) / 2, numberPaint);
	}
}
