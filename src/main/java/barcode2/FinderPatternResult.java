package barcode2;

/* Stores the module position of a finder or alignment pattern and its
 * position in the image.
 */

class FinderPatternResult {
    
    private Point2 module;
    
    // The floating point position in the image.
    
    private PointD position;
    
    FinderPatternResult(Point2 module) {
        this.module = module;
    }
    
    /**
     * The position is set separately and is null until setPosition is called.
     */
    void setPosition(PointD position) {
        this.position = position;
    }
    
    Point2 getModule() {
        return this.module;
    }
    
    PointD getPosition() {
        return this.position;
    }
}
