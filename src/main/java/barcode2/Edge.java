package barcode2;

import java.awt.Rectangle;

/**
 * Line segment held as two mutable points; setters and translate change the same PointD objects.
 */
class Edge {


	private PointD start;
    private PointD end;

    Edge(double x1, double y1, double x2, double y2) {
        start = new PointD(x1, y1);
        end = new PointD(x2, y2);
    }

    /**
     * Returns the start coordinates of an edge segment.
     * 
     * @return PointD the start coordinates
     * @see PointD
     */
    PointD getStart() {
        return start;
    }

    /**
     * Returns the end coordinates of an edge segment.
     * 
     * @return PointD the end coordinates
     * @see PointD
     */
    PointD getEnd() {
        return end;
    }

    /**
     * Returns the start x coordinate of an edge segment.
     * 
     * @return double the start x coordinate
     */
    double getStartX() {
        return start.x;
    }

    /**
     * Sets the start x coordinate of an edge segment.
     * 
     * @param x
     *            The value of the start x coordinate
     * 
     */
    void setStartX(double x) {
        start.x = x;
    }

    /**
     * Returns the start y coordinate of an edge segment.
     * 
     * @return double the start y coordinate
     */
    double getStartY() {
        return start.y;
    }

    /**
     * Sets the start y coordinate of an edge segment.
     * 
     * @param y
     *            The value of the start y coordinate
     * 
     */
    void setStartY(double y) {
        start.y = y;
    }

    /**
     * Returns the end x coordinate of an edge segment.
     * 
     * @return double the end x coordinate
     */
    double getEndX() {
        return end.x;
    }

    /**
     * Sets the end x coordinate of an edge segment.
     * 
     * @param x
     *            The value of the end x coordinate
     * 
     */
    void setEndX(double x) {
        end.x = x;
    }

    /**
     * Returns the end y coordinate of an edge segment.
     * 
     * @return double the end y coordinate
     */
    double getEndY() {
        return end.y;
    }

    /**
     * Sets the end y coordinate of an edge segment.
     * 
     * @param y
     *            The value of the end y coordinate
     * 
     */
    void setEndY(double y) {
        end.y = y;
    }

    /**
     * Returns the rectangular bounds for an edge.
     * 
     * @return Rectangle which contains the area of the edge
     */
    Rectangle getBounds() {
        // Coordinates are truncated to int before the box is built, so width and height can be off
        // by one.
        int xmin = Math.min((int) getStartX(), (int) getEndX());
        int ymin = Math.min((int) getStartY(), (int) getEndY());
        int dx = Math.abs((int) getStartX() - (int) getEndX());
        int dy = Math.abs((int) getStartY() - (int) getEndY());
        return new Rectangle(xmin, ymin, dx, dy);
    }

    /**
     * Calculates the intersection point(in the sense of shortest distance line
     * to the point) of the line through this edge with the given point.
     * 
     * @see PointD
     * @param point The given point
     * @return PointD the intersection point(in the sense of shortest distance
     *         line to the point) of this edge with the given point
     */
    PointD intersect(PointD point) {

        // creating the shortest distance line to the point
        double A = (this.start.x - this.end.x);
        // A and B form the direction vector of the edge; the projection below divides by its
        // squared length, so a zero-length edge divides by zero.
        double B = (this.start.y - this.end.y);

        // Foot of the perpendicular from point onto the infinite line through start and end, which
        // may lie outside the segment.
        double intersect_x = (A * A * point.x + B * B * this.start.x + A * B
                * (point.y - this.start.y))
                / (A * A + B * B);
        double intersect_y = (B * B * point.y + A * A * this.start.y + A * B
                * (point.x - this.start.x))
                / (A * A + B * B);

        return new PointD(intersect_x, intersect_y);
    }

    /**
     * Finds the shortest distance between the line through this edge and a given point.
     * 
     * @param p0 The given point
     * @return The shortest distance between the line through this edge and the given point.
     */
    double distanceToIntersection(PointD p0) {

        return (intersect(p0)).distanceTo(p0);
    }

    /**
     * Moves both end points by the same integer offset.
     */
    void translate(int dx, int dy) {
        start.x += dx;
        start.y += dy;
        end.x += dx;
        end.y += dy;
    }

    /**
     * extend this edge to the projections of the two end points of an other
     * edge where they lie beyond this edge
     * 
     * @param e
     *            a given edge from which the end points are interogated.
     */

    void mergeWith(Edge e) {

        adjustPoint(e.getStart());
        adjustPoint(e.getEnd());
    }

    /**
     * Moves the nearer end outward to the projection of p when that projection lies past it;
     * projections between the ends leave the edge unchanged.
     */
    private void adjustPoint(PointD p) {
        // calculate the intersction point of the line and the point
        PointD intersection = intersect(p);
        double fromStart = intersection.distanceTo(start);
        double fromEnd = intersection.distanceTo(end);

        // calculate the point and line distances
        double length = start.distanceTo(end);

        // The projection is past the end when it is farther from start than the whole segment and
        // farther from start than from end.
        if (fromStart > length && fromStart > fromEnd) { // beyond the end point
            end.x = intersection.x;
            end.y = intersection.y;

        } else if (fromEnd > length && fromEnd > fromStart) { // beyond the start point

            start.x = intersection.x;
            start.y = intersection.y;
        }

    }
}
