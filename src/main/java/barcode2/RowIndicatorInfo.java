package barcode2;

class RowIndicatorInfo {
   private static final boolean verbose = false;

   private DebugOverlay detector;

   private EdgeSegment codewords;
   private int rotation;

   private int rows;
   private int dataColumns;
   private int errorLevel;

   double extra;

   private double slope;
   private double intercept;

   private int barWidth;
   private double scaleX;
   private double offsetX;

   private BarcodeReader boundingBox;

   RowIndicatorInfo(DebugOverlay detector, EdgeSegment codewords,
   int rows, int dataColumns, int errorLevel,
   double slope, double intercept, int barWidth,
   double scaleX, double offsetX, BarcodeReader boundingBox) {
      this.detector = detector;
      this.codewords = codewords;
      this.rotation = codewords.getDirection();

      this.rows = rows;
      this.dataColumns = dataColumns;
      this.errorLevel = errorLevel;

      this.slope = slope;
      this.intercept = intercept;

      this.barWidth = barWidth;
      this.scaleX = scaleX;
      this.offsetX = offsetX;

      this.boundingBox = boundingBox;
   }

   RowIndicatorInfo(double slope, double intercept, double scaleX, double offsetX) {
      this.slope = slope;
      this.intercept = intercept;

      this.scaleX = scaleX;
      this.offsetX = offsetX;
   }

   int getRows() {
      return rows;
   }

   int getDataColumns() {
      return dataColumns;
   }

   int getErrorLevel() {
      return errorLevel;
   }



   double getSlope() { return slope; }
   double getIntercept() { return intercept; }
   double getScaleX() { return scaleX; }
   double getOffsetX() { return offsetX; }
   BarcodeReader getBoundingBox() { return boundingBox; }

   int getCodewordColumns() {
      return codewords.getBwBound();
   }
    

   /**
    * Equal column counts must also agree on geometry; unequal ones are settled by the measured
    * distance, which must match one of them. On success both objects are changed to the agreed
    * count.
    */
   boolean matches(RowIndicatorInfo h1) {

      if ((this.rotation != h1.rotation) ||
      (this.rows != h1.rows)) {
         return false;
      }

      // if they're the same we're in luck
      if (this.dataColumns == h1.dataColumns) {
         return (computeCorrection(h1) == 0);
      }
        

      // the column counts differ: reset both, let the distance decide,
      // and accept only a result that agrees with one of them

      int savedCols = this.dataColumns;
      int otherSavedCols = h1.dataColumns;
      // -1 puts computeCorrection into estimating mode instead of verifying a known count.
      this.dataColumns = -1;
      h1.dataColumns = -1;

      int corr = computeCorrection(h1);
      if (corr == savedCols || corr == otherSavedCols) {
         this.dataColumns = corr;
         h1.dataColumns = corr;
      } else {
         this.dataColumns = savedCols;
         h1.dataColumns = otherSavedCols;
         return false;
      }
        
      return true;
   }

   // -1 if we don't match, otherwise 0 or the estimated column count when dataColumns is unset

   private int computeCorrection(RowIndicatorInfo h1) {

      int correction = 0;

      // Integer division: an odd row count gives a midpoint rounded down, e.g. 7 rows gives 3.
      double mid_y = rows / 2;

      double x1 = (mid_y - offsetX) / scaleX;
      double y1 = (slope * x1) + intercept;
        
      double x2 = (mid_y - h1.offsetX) / h1.scaleX;
      double y2 = (h1.slope * x2) + h1.intercept;
        
      double cw_dist = (new PointD(x1, y1)).distanceTo(new PointD(x2, y2));
      // Cosine of the line's angle; projects the distance onto the row direction so a tilted
      // barcode is not overcounted.
      double m = 1.0 / Math.sqrt((slope * slope) + 1.0);
      double col_dist = Math.abs(m * barWidth);
        
      if (dataColumns == -1) {
         // Estimated columns between the indicators; results outside 1 to 30 are rejected.
         correction = (int) (cw_dist / (((double) barWidth) * m) - 0.5);
            
         if ((correction < 1) || (correction > 30)) {
            correction = -1;
         }
      } else {
         // if this differs by more than a third, we lose.
			
         double col_count = (((double) dataColumns) + 1.0);
         double compare_dist = col_dist * col_count;

         // Accepts a measured distance from three quarters to four thirds of the expected one.
         if ((cw_dist < ((compare_dist * 3.0) / 4.0)) || (cw_dist > ((compare_dist * 4.0) / 3.0))) {
            return -1;
         }
      }

      // The indicators must lie in the order that the rotation implies; reversed order is
      // rejected.
      if ((this.rotation == 90 && y2 < y1) ||
      (this.rotation == 270 && y1 < y2) ||
      (this.rotation == 180 && y2 < y1) ||
      (this.rotation == 360 && y1 < y2)) {
         return -1;
      }

      return correction;
   }

   /**
    * True when both indicators report the same layout and their midpoints are within half a bar
    * width of each other.
    */
   boolean isSimilar(RowIndicatorInfo h1) {

      if (this.rotation != h1.rotation ||
      this.rows != h1.rows ||
      this.dataColumns != h1.dataColumns ||
      this.errorLevel != h1.errorLevel ||
      this.getCodewordColumns() != h1.getCodewordColumns()) {
         return false;
      }

      if (Math.abs(h1.barWidth) < Math.abs(this.barWidth * 3 / 4) ||
      Math.abs(h1.barWidth) > Math.abs(this.barWidth * 4 / 3)) {
         return false;
      }

      double row_mid = rows / 2;
      double x1 = (row_mid - offsetX) / scaleX;
      double y1 = (slope * x1) + intercept;

      double x2 = (row_mid - h1.offsetX) / h1.scaleX;
      double y2 = (h1.slope * x2) + h1.intercept;
        
      // barWidth / 2 is integer division before the cast, e.g. 5 gives 2.
      if (Math.abs(x1 - x2) < Math.abs((double) (barWidth / 2)) &&
      Math.abs(y1 - y2) < Math.abs((double) (barWidth / 2))) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   public String toString() {
      return "PDF417 row indicator info: rows = " + rows +
      "  data columns = " + dataColumns +
      "  error correction level = " + errorLevel;
   }

   void drawEdges(Edge edge, int xOffset, int yOffset) {
      // Samples the fitted line at half a row before the first row and after the last so the drawn
      // edge covers every row.
      double x1 = (0.5 - offsetX) / scaleX;
      double y1 = (slope * x1) + intercept;
      double x2 = (rows + 0.5 - offsetX) / scaleX;
      double y2 = (slope * x2) + intercept;

      double startY;
      double startX;
      double endY;
      double endX;
        
      if (rotation != 90 && rotation != 270) {
         startY = y1;
         startX = x1;
         endY = y2;
         endX = x2;
      } else {
         // rotated: the axes are swapped
         startY = x1;
         startX = y1;
         endY = x2;
         endX = y2;
      }

      edge.setStartY(startY + yOffset);
      edge.setStartX(startX + xOffset);
        
      edge.setEndY(endY + yOffset);
      edge.setEndX(endX + xOffset);          
   }
}
