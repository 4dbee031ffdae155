package barcode2;

import java.util.ArrayList;

/* A FinderPattern represents a region of interest in an image with some
 * specific structure.
 */

class FinderPattern {
    
    private static final boolean verbose = false;
    
    // The centroid of the finder pattern.
    
    private PointD point;
    
    // The region of interest in which the finder pattern was found.
    
    private RegionOfInterest region;
    
    // Flag indicating that this pattern has been found.  This flag may be
    // accessed by multiple threads.
    
    private boolean found;
    
    // Debug callback.
    
    private DebugOverlay callback;
    
    FinderPattern(RegionOfInterest region, DebugOverlay callback) {
        this.point = region.getCenter();
        this.region = region;
        this.callback = callback;
    }
    
    /* Set the "found" flag to true.
     */
    synchronized void markFound() {
        this.found = true;
    }
    
    /* Return true if found.
     */
    synchronized boolean isFound() {
        return this.found;
    }
    
    PointD getPoint() {
        return this.point;
    }
    
    /* Return the height of the region.
     */
    int getHeight() {
        return this.region.getHeight();
    }
    
    /* Return the width of the region.
     */
    int getWidth() {
        return this.region.getWidth();
    }
    
    // Always null.
    
    EdgeSegment getEdgeA() {
        return null;
    }
    
    // Always null.
    
    EdgeSegment getEdgeB() {
        return null;
    }
    
    /* Return the region of this finder pattern.
     */
    RegionOfInterest getRegion() {
        return region;
    }
    
    /* Used to sort the finder pattern list.  Ensures that
     * the leading finder pattern with the right angle is first.
     */
    int compareBy(FinderPattern a, FinderPattern b) {
        
        // Check that both patterns are at about the same distance
        // from this one.
        
        double l1 = this.point.distanceTo(a.point);
        double l2 = this.point.distanceTo(b.point);
        // Tolerance is 30% of the mean of the two distances.
        if (Math.abs(l1 - l2) < 0.3 * (l1 + l2) / 2) {
            
            // Now check if the distance from b to a is also close
            // to 1.4l1.
            
            double d = b.point.distanceTo(a.point);
            if (Math.abs(d - 1.4 * l1) < 0.3 * (l1 + l2) / 2) {
                
                // Now see how the pair line up.  a and b should line up
                // along their long axis and be at a right angle to the
                // point of intersection based.
                
                double x1 = a.point.x - this.point.x;
                double y1 = a.point.y - this.point.y;
                
                double x2 = b.point.x - this.point.x;
                double y2 = b.point.y - this.point.y;
                
                boolean longestXAxis = Math.abs(x1) > Math.abs(y1);
                
                if (longestXAxis)
                    return x1*y2 > 0 ? 1 : -1;
                else
                    return y1*x2 > 0 ? -1 : 1;
                
            }
        }
        
        return 0;
    }
    
    /* Test whether this is a potential candidate for a triple of finder
     * patterns that includes other and does not contain any further finders.
     */
    boolean isSafeCandidate(FinderPattern other, ArrayList allPatterns) {
        
        // With three points or fewer there is no other pattern that could lie inside the triple.
        if (allPatterns.size() <= 3)
            return true;
        
        // Since we have at least four points, we test if we have any
        // unparticipating points in either of the two regions on each
        // side of the line through this and other.
        
        // Create polygon 1.
        
        double p1x = this.point.x;
        double p1y = this.point.y;
        double p2x = other.point.x;
        double p2y = other.point.y;
        
        // Use 2/3 of the separation distance for the width of
        // each region.
        
        double dx = 2 * (p1x - p2x) / 3;
        double dy = 2 * (p1y - p2y) / 3;
        
        int[] polyx = new int[4];
        int[] polyy = new int[4];
        
        // Use the blueprint starting at the first finder pattern.
        
        polyx[0] = (int)p1x;
        polyy[0] = (int)p1y;
        
        polyx[1] = (int)p2x;
        polyy[1] = (int)p2y;
        
        polyx[2] = (int)(p2x - dy);
        polyy[2] = (int)(p2y + dx);
        
        polyx[3] = (int)(p1x - dy);
        polyy[3] = (int)(p1y + dx);
        
        FinderPolygon blueprint1 = new FinderPolygon(polyx, polyy, 4);
        
        // Create polygon 2.
        
        polyx = new int[4];
        polyy = new int[4];
        
        // Use the blueprint starting at the first finder pattern.
        
        polyx[0] = (int)p1x;
        polyy[0] = (int)p1y;
        
        polyx[1] = (int)p2x;
        polyy[1] = (int)p2y;
        
        polyx[2] = (int)(p2x + dy);
        polyy[2] = (int)(p2y - dx);
        
        polyx[3] = (int)(p1x + dy);
        polyy[3] = (int)(p1y - dx);
        
        FinderPolygon blueprint2 = new FinderPolygon(polyx, polyy, 4);
        
        // Now find if there are any other finder patterns that
        // intersects either quadrant.  Bail if there are.
        
        boolean quadrant1Filled = false;
        boolean quadrant2Filled = false;
        
        for (int i = 0; i < allPatterns.size(); i++) {
            FinderPattern pattern = (FinderPattern)allPatterns.get(i);
            // The two patterns under test are excluded by equals.
            if (pattern.equals(this) || pattern.equals(other))
                continue;
            if (quadrant1Filled || blueprint1.containsPoint(pattern.point)) {
                quadrant1Filled = true;
            }
            if (quadrant2Filled || blueprint2.containsPoint(pattern.point)) {
                quadrant2Filled = true;
            }
            // Bail as soon as possible.
            if (quadrant1Filled && quadrant2Filled)
                return false;
        }

        return true;
    }
    
    @Override
    public String toString() {
        return "QrFinderPattern " + "(" + point.x + "," + point.y + ")";
    }
}
