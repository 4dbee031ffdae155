package barcode2;

/** Class representing a basic double precision point on the screen.
 */

class PointD
{
	double x, y;

	PointD(double x, double y)	{	this.x = x; this.y = y; }

	/**
	 * Compares distances without taking a square root.
	 */
	private double squaredDistance(PointD p) { double dx = x-p.x, dy = y-p.y; return dx*dx+dy*dy; }

	/** Distance to another point.
	 *  @param p Other point.
	 *  @return Distance computed in double precision.
	*/
	double distanceTo(PointD p) { return Math.sqrt(squaredDistance(p)); }

	/**
	 * Same as distanceTo, but takes bare coordinates and so needs no PointD.
	 */
	double distanceToCoords(double tx, double ty) { double dx = tx-x, dy = ty-y; return Math.sqrt(dx*dx+dy*dy); }

	/** Retrieves x coordinate of point.
 	*  @return x coordinate of point.
	*/
	double getX()	{	return x; }

	/** Retrieves y coordinate of point.
 	*  @return y coordinate of point.
	*/
	double getY()	{	return y; }

	@Override
	public String toString() { return "PointDouble  x = " + x + "  y = " + y; }
}
