/*
 * Keeps what one PDF417 row indicator reports (row count, data columns and error correction level)
 * along with a fitted line, given as slope and intercept, and a scale and offset that map a row
 * number to x. matches pairs two indicators and can settle a column count on which they disagree.
 * isSimilar spots near-duplicate detections. drawEdges projects the fitted line onto an Edge for
 * display.
 */
package barcode2;

class RowIndicatorInfo {
   private static final boolean verbose = false;

   private DebugOverlay host;

   private EdgeSegment segment;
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

   private BarcodeReader reader;

   RowIndicatorInfo(DebugOverlay host, EdgeSegment segment,
   int rows, int dataColumns, int errorLevel,
   double slope, double intercept, int barWidth,
   double scaleX, double offsetX, BarcodeReader reader) {
      this.host = host;
      this.segment = segment;
      this.rotation = segment.getDirection();

      this.rows = rows;
      this.dataColumns = dataColumns;
      this.errorLevel = errorLevel;

      this.slope = slope;
      this.intercept = intercept;

      this.barWidth = barWidth;
      this.scaleX = scaleX;
      this.offsetX = offsetX;

      this.reader = reader;
   }

   /**
    * Sets only the line geometry. The segment stays null, and getBwBound and isSimilar need it.
    */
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
   BarcodeReader getReader() { return reader; }

   int getBwBound() {
      return segment.getBwBound();
   }
    

   /**
    * Returns whether the two indicators agree on rotation and rows and lie the expected distance
    * apart. When their column counts differ, it may overwrite dataColumns in both objects.
    */
   boolean matches(RowIndicatorInfo other) {

      if ((this.rotation != other.rotation) ||
      (this.rows != other.rows)) {
         return false;
      }

      // if they're the same we're in luck
      if (this.dataColumns == other.dataColumns) {
         return (computeCorrection(other) == 0);
      }
        

      // the column counts differ: reset both, let the distance decide,
      // and accept only a result that agrees with one of them

      int savedCols = this.dataColumns;
      int otherSavedCols = other.dataColumns;
      // Setting -1 puts computeCorrection into estimation mode instead of checking the distance.
      this.dataColumns = -1;
      other.dataColumns = -1;

      int columns = computeCorrection(other);
      // For example, with counts 5 and 6, an estimate of 6 sets both to 6. An estimate of 7
      // restores 5 and 6 and fails the match.
      if (columns == savedCols || columns == otherSavedCols) {
         this.dataColumns = columns;
         other.dataColumns = columns;
      } else {
         this.dataColumns = savedCols;
         other.dataColumns = otherSavedCols;
         return false;
      }
        
      return true;
   }

   // -1 if we don't match, otherwise 0 or the estimated column count when dataColumns is unset

   private int computeCorrection(RowIndicatorInfo other) {

      int columns = 0;

      // The division is done on integers before widening, so 7 rows give a middle of 3.0.
      double mid_y = rows / 2;

      // Inverts row = x * scaleX + offsetX to find x at the middle row, then evaluates the line
      // there.
      double x1 = (mid_y - offsetX) / scaleX;
      double y1 = (slope * x1) + intercept;
        
      double x2 = (mid_y - other.offsetX) / other.scaleX;
      double y2 = (other.slope * x2) + other.intercept;
        
      double cw_dist = (new PointD(x1, y1)).distanceTo(new PointD(x2, y2));
      // m is the cosine of the line's angle, so col_dist is the bar width projected onto the axis.
      double m = 1.0 / Math.sqrt((slope * slope) + 1.0);
      double col_dist = Math.abs(m * barWidth);
        
      if (dataColumns == -1) {
         // The estimate subtracts 0.5 and then truncates. With cw_dist 100, barWidth 17 and m 1,
         // 100/17 − 0.5 = 5.38, which gives 5.
         columns = (int) (cw_dist / (((double) barWidth) * m) - 0.5);
            
         if ((columns < 1) || (columns > 30)) {
            columns = -1;
         }
      } else {
         // if this differs by more than a third, we lose.
			
         double col_count = (((double) dataColumns) + 1.0);
         double compare_dist = col_dist * col_count;

         // With dataColumns 4 and col_dist 17, compare_dist is 85, so cw_dist must fall within
         // 63.75 to 113.33.
         if ((cw_dist < ((compare_dist * 3.0) / 4.0)) || (cw_dist > ((compare_dist * 4.0) / 3.0))) {
            return -1;
         }
      }

      // Rotations 90 to 360 each require the other indicator on a fixed side in y. Any other
      // rotation skips this check.
      if ((this.rotation == 90 && y2 < y1) ||
      (this.rotation == 270 && y1 < y2) ||
      (this.rotation == 180 && y2 < y1) ||
      (this.rotation == 360 && y1 < y2)) {
         return -1;
      }

      // This is 0 when the given count passed the check.
      return columns;
   }

   boolean isSimilar(RowIndicatorInfo other) {

      if (this.rotation != other.rotation ||
      this.rows != other.rows ||
      this.dataColumns != other.dataColumns ||
      this.errorLevel != other.errorLevel ||
      this.getBwBound() != other.getBwBound()) {
         return false;
      }

      // The bounds use integer arithmetic. A barWidth of 10 accepts other widths from 7 to 13.
      if (Math.abs(other.barWidth) < Math.abs(this.barWidth * 3 / 4) ||
      Math.abs(other.barWidth) > Math.abs(this.barWidth * 4 / 3)) {
         return false;
      }

      double row_mid = rows / 2;
      double x1 = (row_mid - offsetX) / scaleX;
      double y1 = (slope * x1) + intercept;

      double x2 = (row_mid - other.offsetX) / other.scaleX;
      double y2 = (other.slope * x2) + other.intercept;
        
      // barWidth / 2 is integer division, so a width of 9 gives a tolerance of 4.0.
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
      // The endpoints sit at rows 0.5 and rows + 0.5.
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

      // The offsets are added after any axis swap.
      edge.setStartY(startY + yOffset);
      edge.setStartX(startX + xOffset);
        
      edge.setEndY(endY + yOffset);
      edge.setEndX(endX + xOffset);          
   }
}
