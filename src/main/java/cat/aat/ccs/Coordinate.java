package cat.aat.ccs;

import java.io.Serializable;

public class Coordinate implements Serializable, Cloneable {

	//Atributs de l'objecte Coordenades
	private double x;
	private double y;
	
	//Constructor de l'objecte
	public Coordinate(Coordinate coord) {
		// Copies via clone, so a null coord throws NullPointerException.
		Coordinate c = coord.clone();
		this.set(c.getX(), c.getY()); 
	}
	
	//Constructor de l'objecte
	public Coordinate(double xValue, double yValue) {
		this.set(xValue, yValue);
	}
	
	//GETTERS
	
	//Retorna la coordenada X.
	public double getX() {
		return x;
	}
	
	//Retorna la coordenada Y.
	public double getY() {
		return y;
	}

	/*
	 * Assigna les coordenades.
	 * @param xValue Nova coordenada X
	 * @param yValue Nova coordenada Y
	 */ 
	public void set(double xValue, double yValue) {
		x = xValue;
		y = yValue;
	}
	
	/*
	 * Assigna les coordenades a partir d'un altre objecte coordenada.
	 * @param coordinate Objecte coordenada amb les coordenades que volem aplicar
	 */
	public void set(Coordinate coordinate) {
		Coordinate c = coordinate.clone();
		x = c.x;
		y = c.y;
	}
	
	//Afegeix un moviment a l'objecte
	public void move(double angle, double speed) {
		// angle is in radians. Angle 0 with speed 5 adds 5 to x; angle π/2 adds about 5 to y.
		x+= (Math.cos(angle)*speed);
		y+= (Math.sin(angle)*speed);
	}
	
	/*
	 * Clonador de l'objecte Coordenada.
	 * @return Objecte el qual és una cópia exacta de l'original
	 */
	@Override
	public Coordinate clone() {
		Coordinate coordinate = null;
		try {
			// Shallow copy of the two doubles. Since the class is Cloneable, the catch, which
			// would return null, is not reached.
			coordinate = (Coordinate) super.clone();	
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return coordinate;
	}
	
}
