/*
 * Axis-aligned rectangle from start to end, with point tests at three levels of strictness.
 */
package cat.aat.ccs;

public class CoordinatesArea{

	public Coordinate start;
	public Coordinate end;
    
	public CoordinatesArea(Coordinate start, Coordinate end){
		this.start = start;
		this.end = end;
	}
	
    public boolean inArea(Coordinate cord){
    	
    	// The bounds are strict, so a point on an edge is outside. start must be the lower corner.
    	return ((cord.getX() > start.getX() && 
    			cord.getY() > start.getY()) &&
				(cord.getX() < end.getX() && 
    			cord.getY() < end.getY()));
    }
    
    public boolean inAreaInclude(Coordinate cord, int rad){
    	// True only if the square of half-side rad around the point lies strictly inside. With
    	// start (0,0), end (10,10), point (9,5) and rad 2, the test fails because 11 < 10 is
    	// false.
    	return ((cord.getX() - rad > start.getX() && 
    			cord.getY() - rad > start.getY()) &&
				(cord.getX() + rad < end.getX() && 
    			cord.getY() + rad < end.getY()));
    }
    
    public boolean inAreaExclude(Coordinate cord, int rad){
    	// True if that square overlaps the area at all, so the same point and rad pass here.
    	return ((cord.getX() + rad > start.getX() && 
    			cord.getY() + rad > start.getY()) &&
				(cord.getX() - rad < end.getX() && 
    			cord.getY() - rad < end.getY()));
    }
}
