package cat.aat.ccs;

/**
 * A fan in the stands: colour and top-left corner of its dot in screen pixels.
 */
public class Fan {
	public String color;
	/**
	 * Screen pixels, unlike the field units used for the match.
	 */
	public Coordinate pos;

	public Fan(String color, Coordinate pos) {
		this.color = color;
		this.pos = pos;
	}
}
