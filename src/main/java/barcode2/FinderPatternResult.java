package barcode2;

/* Stores the results of finder pattern detection success.
 */

class FinderPatternResult {
    
    private Point2 result;
    
    // The floating point position in the image.
    
    private PointD position;
    
    FinderPatternResult(Point2 result) {
        this.result = result;
    }
    
    /**
     * The position is set separately and is null until setPosition is called.
     */
    void setPosition(PointD position) {
        this.position = position;
    }
    
    Point2 getResult() {
        return this.result;
    }
    
    PointD getPosition() {
        return this.position;
    }
}
