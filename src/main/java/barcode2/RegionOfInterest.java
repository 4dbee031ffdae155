package barcode2;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * RegionOfInterest
 * Supports creation and analysis of clusters of connected black pixels for patch detection.
 */
class RegionOfInterest {         

   private static final boolean DEBUG = false;      // Debug overlay option.
   private DebugOverlay overlay;                    // Debug overlay, handed on to copies of the region.
   private FinderPolygon quad;                      // Finder polygon representing the estimated shape of the region.
   private boolean squareFlag;                      // Indicates if the region is square.

   // Coordinates of the four extreme positions within the region.
   private int minX, yAtMinX;                      // Minimum X coordinate and corresponding Y value of the region.
   private int xAtMinY, minY;                      // Minimum Y coordinate and corresponding X value of the region.
   private int maxX, yAtMaxX;                      // Maximum X coordinate and corresponding Y value of the region.
   private int xAtMaxY, maxY;                      // Maximum Y coordinate and corresponding X value of the region.

   // Coordinates of the four extreme positions in terms of X+Y or X-Y.
   private int maxDiffX, maxDiffY;                 // Coordinates of the point with maximum X-Y.
   private int maxSumX, maxSumY;                   // Coordinates of the point with maximum X+Y.
   private int minDiffX, minDiffY;                 // Coordinates of the point with minimum X-Y.
   private int minSumX, minSumY;                   // Coordinates of the point with minimum X+Y.

   private ArrayList neighbours = null;           // List of neighbouring regions of interest.
   private ArrayList firstRowRuns = null;         // Runs on the band's first row, stored as start, end column pairs.
   private ArrayList lastRowRuns = null;          // Runs on the band's last row, stored as start, end column pairs.

   private int pixelCount;                         // Number of pixels within the region.
   boolean flagged;                                // Flag for use by the caller.

   /**
    * Constructor.
    * Resets the counter and the flag.
    */
   RegionOfInterest(DebugOverlay overlay) {
      this.overlay = overlay;
      pixelCount = 0;
      flagged = false;
   }

   /**
    * Calculates the ratio between the shorter and longer sides of a rectangle defined by two corners.
    * @param x1 X coordinate of the first corner.
    * @param y1 Y coordinate of the first corner.
    * @param x2 X coordinate of the second corner.
    * @param y2 Y coordinate of the second corner.
    * @return A double to note the result or Double.MAX_VALUE as the result if both sides are zero long.
    */
   private double axisRatio(int x1, int y1, int x2, int y2) {
      int xDiff = Math.abs(x1 - x2);
      int yDiff = Math.abs(y1 - y2);
      int min = Math.min(xDiff, yDiff);        
      int max = Math.max(xDiff, yDiff);         

      // Zero length on both axes gives MAX_VALUE, so the callers' "> .5" tests treat such a side
      // as diagonal.
      if (max == 0) {
         return Double.MAX_VALUE;
      } else {
         return (double)min / (double)max;
      }
   }

   // Assorted operations on the region

   /**
    * Calculates and returns the center point of the region as the average of minimum and maximum coordinates.
    * @return The center point of the region.
    */
   PointD getCenter() {
      // The +1 measures to the far edge of the last pixel, so a region from 10 to 19 has its
      // centre at 15.0.
      return new PointD(
         (double)(minX + maxX + 1) / 2.0,
         (double)(minY + maxY + 1) / 2.0);
   }

   /**
    * Returns the height of the region.
    * @return The height of the region.
    */
   int getHeight() {
      return maxY - minY + 1;
   }

   /**
    * Returns the width of the region.
    * @return The width of the region.
    */
   int getWidth() {
      return maxX - minX + 1;
   }

   /**
    * Returns the minimum X coordinate.
    * @return The minimum X coordinate of the region.
    */
   int getMinX() {
      return minX;
   }

   /**
    * Returns the maximum X coordinate.
    * @return The maximum X coordinate of the region.
    */
   int getMaxX() {
      return maxX;
   }

   /**
    * Returns the minimum Y coordinate.
    * @return The minimum Y coordinate of the region.
    */
   int getMinY() {
      return minY;
   }

   int getMaxY() {
      return maxY;
   }

   /**
    * Reports the number of pixels included in the region.
    * @return The pixel count.
    */
   int getPixelCount() {
      return pixelCount;
   }

   /**
    * Checks the proximity of the given points using a given tolerance.
    * @param x1 X coordinate of the first point.
    * @param y1 Y coordinate of the first point.
    * @param x2 X coordinate of the second point.
    * @param y2 Y coordinate of the second point.
    * @param tolerance Proximity tolerance in pixels.
    * @return A flag to note if the two points are within the tolerance in both X and Y direction.
    */
   private boolean isNear(int x1, int y1, int x2, int y2, int tolerance) {
      return Math.abs(x1 - x2) <= tolerance && Math.abs(y1 - y2) <= tolerance;
   }

   /**
    * Builds a quad from the four corners of the region.
    * The first corner that passes isCornerCandidate decides the quad and the square flag.
    * @return An array with one entry, the quad, or null if no corner passed.
    */
   private FinderPolygon[] buildQuads(int symbology) {
      int[] xCoordinates = new int[4];                     
      int[] yCoordinates = new int[4];                     
      fillCorners(xCoordinates, yCoordinates);
      FinderPolygon[] quads = new FinderPolygon[1];      
      for (int i = 0; i < 4; i++) {
         // Index arithmetic works modulo 4: for i = 0 the opposite corner is 2 and adjacent1 is 3;
         // for i = 3 they are 1 and 2.
         int opposite1 = i + 2;                  
         if (opposite1 >= 4) {
            opposite1 -= 4;
         }
         int adjacent1 = opposite1 + 1;
         if (adjacent1 >= 4) {
            adjacent1 -= 4;
         }
         if (isCornerCandidate(xCoordinates[adjacent1], yCoordinates[adjacent1],
            xCoordinates[i], yCoordinates[i], xCoordinates[opposite1], yCoordinates
            [opposite1], symbology)) {
            quads[0] = new FinderPolygon(xCoordinates, yCoordinates, 4);
            // Determine if the region is sufficiently square.
            double sideRatio = distanceRatio(xCoordinates[adjacent1],
               yCoordinates[adjacent1], xCoordinates[i], yCoordinates[i],
               xCoordinates[opposite1], yCoordinates[opposite1]);
            // Sets squareFlag only when a corner is accepted; otherwise the flag is left as it
            // was.
            squareFlag = (sideRatio < 1.5);
            return quads;
         }
      }
         // Reached when no corner passes, so quads[0] is null and addIfValid rejects the region.
         return quads;
   }

   /**
    * Checks whether three corners of a quadrilateral form a plausible right angle at the first corner.
    * The symbology is used to define the side length ratio limit.
    * @param x1 X coordinate of the adjacent corner.
    * @param y1 Y coordinate of the adjacent corner.
    * @param x2 X coordinate of the check corner.
    * @param y2 Y coordinate of the check corner.
    * @param x3 X coordinate of the opposite corner.
    * @param y3 Y coordinate of the opposite corner.
    * @return An indicator to note whether the check corner and opposite corner are a valid combination for a diagonal.
    */
   boolean isCornerCandidate(int x1, int y1, int x2, int y2, int x3, int y3, int symbology) {
      double axisMax;      
      double diff1, diff2, diffref;      

      axisMax = distanceRatio(x1, y1, x2, y2, x3, y3);
      // Data Matrix accepts sides up to 6 times as long as each other; all other symbologies only
      // up to 1.5.
      if (axisMax > (symbology == BarCode.DATAMATRIX ? 6.0 : 1.5)) {         
         return false;
      }
      // Determine if the two sides are sufficiently long.
      int x2Diff = x1 - x2;
      int y2Diff = y1 - y2;
      diff1 = Math.sqrt(x2Diff*x2Diff + y2Diff*y2Diff);
      int x3Diff = x1 - x3;
      int y3Diff = y1 - y3;
      diff2 = Math.sqrt(x3Diff*x3Diff + y3Diff*y3Diff);
      // Reject obviously invalid connections.
      if (diff1 < 20.0 || diff2 < 20.0) {             
         return false;
      } else {
         // Do a simple accuracy check for the angle, to give a good margin for calculation or image errors.
         int referenceDiffX = x2 - x3;
         int referenceDiffY = y2 - y3;
         diffref = Math.sqrt(referenceDiffX*referenceDiffX + referenceDiffY*referenceDiffY);
			// For a right angle the hypotenuse computed from the two sides matches the measured
			// third side; a difference of more than 30 percent in either direction rejects the
			// corner.
			axisMax = Math.sqrt(diff1*diff1 + diff2*diff2);
         if (Math.max(diffref, axisMax)/Math.min(diffref, axisMax) > 1.3) {
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Calculates the ratio between the greater and smaller of two distances.
    * Expects the two distances to have a common (adjacent) end point.
    * @param x1 X coordinate of the common point for the distances.
    * @param y1 Y coordinate of the common point for the distances.
    * @param x2 X coordinate of the second endpoint for the first distance.
    * @param y2 Y coordinate of the second endpoint for the first distance.
    * @param x3 X coordinate of the second endpoint for the second distance.
    * @param y3 Y coordinate of the second endpoint for the second distance.
    * @return The length ratio.
    */
   private double distanceRatio(int x1, int y1, int x2, int y2, int x3, int y3) {
      int x2Diff = x1 - x2;
      int y2Diff = y1 - y2;
      double diff1 = Math.sqrt(x2Diff * x2Diff + y2Diff * y2Diff);
      int x3Diff = x1 - x3;
      int y3Diff = y1 - y3;
      double diff2 = Math.sqrt(x3Diff * x3Diff + y3Diff * y3Diff);
      // Return the ratio between the longer and shorter distance.
      return Math.max(diff1, diff2) / Math.min(diff1, diff2);
   }

   /**
    * Fills the x and y arrays with the four corners of the region in sequence.
    * The corners are taken either from the X and Y extremes or from the X+Y and X-Y extremes.
    * @param xCoordinates First array to receive the X coordinates of the corners.
    * @param yCoordinates Second array to receive the Y coordinates of the corners.
    * @return True if the X+Y and X-Y extremes were used.
    */
   private boolean fillCorners(int[] xCoordinates, int[] yCoordinates) {
      int cornerDenominationMethod = 0;  // Indicates which way to use for corner sequencing.
      // Allow overlaps caused by dimensional rounding and very small sizes.
      int xRange = maxX - minX;
      int yRange = maxY - minY;
      // For example, a 40 by 24 region gives 1 + 40 / 8 = 6 pixels.
      int tolerance = 1 + Math.max(xRange, yRange) / 8;
      int sumMatches = 0;

      // Evaluate if the corners look good in terms of X+Y and X-Y.
      if (isNear(minX, minY, minSumX,
         minSumY, tolerance)) {
         sumMatches++;
      }
      if (isNear(maxX, minY, maxDiffX,
         maxDiffY, tolerance)) {
         sumMatches++;
      }
      if (isNear(maxX, maxY, maxSumX,
         maxSumY, tolerance)) {
         sumMatches++;
      }
      if (isNear(minX, maxY, minDiffX,
         minDiffY, tolerance)) {
         sumMatches++;
      }
      // Decide which way to use for corner sequencing.
      // Give priority to X+Y and X-Y to accommodate degraded or blurred edges.
      if (sumMatches >= 3) {
         cornerDenominationMethod = 1;
      } else {
         int badCount1, badCount2;         
         // Other candidate method: axial min/maxes.
         badCount1 = 0;
         badCount2 = 0;
         double aspectXUpper = axisRatio(xAtMinY, minY, maxX, yAtMaxX);
         double aspectYRight = axisRatio(maxX, yAtMaxX, xAtMaxY, maxY);
         double aspectXLower = axisRatio(xAtMaxY, maxY, minX, yAtMinX);
         double aspectYLeft = axisRatio(minX, yAtMinX, xAtMinY, minY);
         double aspectDiffTopLeft = axisRatio(minSumX, minSumY, maxDiffX, maxDiffY);
         double aspectDiffTopRight = axisRatio(maxDiffX, maxDiffY, maxSumX, maxSumY);
         double aspectDiffBottomRight = axisRatio(maxSumX, maxSumY, minDiffX, minDiffY);
         double aspectDiffBottomLeft = axisRatio(minDiffX, minDiffY, minSumX, minSumY);

         if (aspectXUpper > .5) {
            badCount1++;
         }
         if (aspectYRight > .5) {
            badCount1++;
         }
         if (aspectXLower > .5) {
            badCount1++;
         }
         if (aspectYLeft > .5) {
            badCount1++;
         }
         if (aspectDiffTopLeft < .5) {
            badCount2++;
         }
         if (aspectDiffTopRight < .5) {
            badCount2++;
         }
         if (aspectDiffBottomRight < .5) {
            badCount2++;
         }
         if (aspectDiffBottomLeft < .5) {
            badCount2++;
         }

         // The box-extreme order is checked first, so it wins when both counts reach 3.
         if (badCount1 >= 3) {
            cornerDenominationMethod = 0;         
         } else if (badCount2 >= 3) {
            cornerDenominationMethod = 1;
         } else {
            //  Decide on corner denomination method by maximum diagonal size.
            int diag2, diag1sq, diag2sq;            
            diag1sq = (minX - maxX) * (minX - maxX) + (yAtMinX - yAtMaxX)
               * (yAtMinX - yAtMaxX);
            diag2sq = (xAtMinY - xAtMaxY) * (xAtMinY - xAtMaxY) + (minY
               - maxY) * (minY - maxY);
            // diag2 keeps the larger of the two axial diagonals; diag1sq is then overwritten with
            // the second one again, so the comparison below sets it against the sum/difference
            // diagonal from maxDiff to minDiff.
            diag2 = Math.max(diag1sq, diag2sq);
            diag1sq = (xAtMinY - xAtMaxY) * (xAtMinY - xAtMaxY) + (minY
               - maxY) * (minY - maxY);
            diag2sq = (maxDiffX - minDiffX) * (maxDiffX - minDiffX) + (maxDiffY
               - minDiffY) * (maxDiffY - minDiffY);
            cornerDenominationMethod = 0;
            if(Math.max(diag1sq, diag2sq) > diag2) {cornerDenominationMethod = 1; }
         }
      }

      // Fill in the results.
      if (cornerDenominationMethod == 1) {
         xCoordinates[0] = minSumX;
         yCoordinates[0] = minSumY;
         xCoordinates[1] = maxDiffX;
         yCoordinates[1] = maxDiffY;
         xCoordinates[2] = maxSumX;
         yCoordinates[2] = maxSumY;
         xCoordinates[3] = minDiffX;
         yCoordinates[3] = minDiffY;
      } else {
         xCoordinates[0] = minX;
         yCoordinates[0] = yAtMinX;
         xCoordinates[1] = xAtMinY;
         yCoordinates[1] = minY;
         xCoordinates[2] = maxX;
         yCoordinates[2] = yAtMaxX;
         xCoordinates[3] = xAtMaxY;
         yCoordinates[3] = maxY;
      }
      // Also fills the two arrays in the order used by buildQuads.
      return (cornerDenominationMethod == 1 ? true : false);
   }

   /**
    * Chooses a pair of opposite corners as diagonal and builds up to two parallelograms on it,
    * each completed from one of the two remaining corners.
    * A parallelogram is kept only if its angle at the remaining corner is close to a right angle
    * and its side length ratio fits the symbology.
    * @param symbology Type of barcode being searched for.
    * @return An array of two quads; entries that were not found are null.
    */
   private FinderPolygon[] findQuads(int symbology) {   
      // A ratio above 0.5 means a side between neighbouring axial extremes runs diagonally, the
      // pattern of a tilted region; Double.MAX_VALUE from a zero-length side also counts as above.
      double aspectXUpper = axisRatio(xAtMinY, minY, maxX, yAtMaxX);
      double aspectYRight = axisRatio(maxX, yAtMaxX, xAtMaxY, maxY);
      double aspectXLower = axisRatio(xAtMaxY, maxY, minX, yAtMinX);
      double aspectYLeft = axisRatio(minX, yAtMinX, xAtMinY, minY);
      double aspectDiffTopLeft = axisRatio(minSumX, minSumY, maxDiffX, maxDiffY);
      double aspectDiffTopRight = axisRatio(maxDiffX, maxDiffY, maxSumX, maxSumY);
      double aspectDiffBottomRight = axisRatio(maxSumX, maxSumY, minDiffX, minDiffY);
      double aspectDiffBottomLeft = axisRatio(minDiffX, minDiffY, minSumX, minSumY);
      int[] pointX = new int[4];                     
      int[] pointY = new int[4];                     
      FinderPolygon[] quads = new FinderPolygon[2];      
      int maxDiagSq;      

      // Allow overlaps caused by dimensional rounding and very small sizes.
      int xRange = maxX - minX;
      int yRange = maxY - minY;
      // The tolerance is one eighth of the larger extent plus one, so a 40 pixel region allows a 6
      // pixel gap.
      int tolerance = 1 + Math.max(xRange, yRange) / 8;
      int sumMatches = 0;

      // Evaluate if the corners look good in terms of X+Y and X-Y.
      if (isNear(minX, minY, minSumX,
         minSumY, tolerance)) {
         sumMatches++;
      }
      if (isNear(maxX, minY, maxDiffX,
         maxDiffY, tolerance)) {
         sumMatches++;
      }
      if (isNear(maxX, maxY, maxSumX,
         maxSumY, tolerance)) {
         sumMatches++;
      }
      if (isNear(minX, maxY, minDiffX,
         minDiffY, tolerance)) {
         sumMatches++;
      }
      int cornerDenominationMethod;            
      // Decide which way to use for corner sequencing.
      // Give priority to X+Y and X-Y to accommodate degraded or blurred edges.
      if (sumMatches >= 3) {
         maxDiagSq = (maxDiffX - minDiffX) * (maxDiffX - minDiffX) + (maxDiffY
            - minDiffY) * (maxDiffY - minDiffY);
         cornerDenominationMethod = 2;
         int sumDiagSq = (minSumX - maxSumX) * (minSumX - maxSumX) + (minSumY
            - maxSumY) * (minSumY - maxSumY);
         if (sumDiagSq > maxDiagSq) {
            cornerDenominationMethod = 3;
            maxDiagSq = sumDiagSq;
         }
      } else if (aspectXUpper > .5 && aspectYRight > .5 && aspectXLower > .5 && aspectYLeft > .5) {           
         maxDiagSq = (minX - maxX) * (minX - maxX) + (yAtMinX - yAtMaxX)
            * (yAtMinX - yAtMaxX);
         cornerDenominationMethod = 0;
         int maxDiag2sq = (xAtMinY - xAtMaxY) * (xAtMinY - xAtMaxY) + (minY
            - maxY) * (minY - maxY);
         if (maxDiag2sq > maxDiagSq) {
            cornerDenominationMethod = 1;
            maxDiagSq = maxDiag2sq;
         }
      } else if (aspectDiffTopLeft < .5 && aspectDiffTopRight < .5 && aspectDiffBottomRight < .5 && aspectDiffBottomLeft < .5) {             
         maxDiagSq = (maxDiffX - minDiffX) * (maxDiffX - minDiffX) + (maxDiffY
            - minDiffY) * (maxDiffY - minDiffY);
         cornerDenominationMethod = 2;
         int sumDiagSq = (minSumX - maxSumX) * (minSumX - maxSumX) + (minSumY
            - maxSumY) * (minSumY - maxSumY);
         if (sumDiagSq > maxDiagSq) {
            cornerDenominationMethod = 3;
            maxDiagSq = sumDiagSq;
         }
      } else {
         maxDiagSq = (minX - maxX) * (minX - maxX) + (yAtMinX - yAtMaxX)
            * (yAtMinX - yAtMaxX);
         cornerDenominationMethod = 0;
         int maxDiag2sq = (xAtMinY - xAtMaxY) * (xAtMinY - xAtMaxY) + (minY
            - maxY) * (minY - maxY);
         if (maxDiag2sq > maxDiagSq) {
            maxDiagSq = maxDiag2sq;
            cornerDenominationMethod = 1;
         }
         maxDiag2sq = (maxDiffX - minDiffX) * (maxDiffX - minDiffX) + (maxDiffY
            - minDiffY) * (maxDiffY - minDiffY);
         if (maxDiag2sq > maxDiagSq) {
            maxDiagSq = maxDiag2sq;
            cornerDenominationMethod = 2;
         }
         maxDiag2sq = (minSumX - maxSumX) * (minSumX - maxSumX) + (minSumY
            - maxSumY) * (minSumY - maxSumY);
         if (maxDiag2sq > maxDiagSq) {
            maxDiagSq = maxDiag2sq;
            cornerDenominationMethod = 3;
         }
      }

      // Choose the optimal corners; 0 and 2 are the ends of the diagonal.
      if (cornerDenominationMethod == 0) {
         pointX[0] = minX;
         pointY[0] = yAtMinX;
         pointX[2] = maxX;
         pointY[2] = yAtMaxX;
         pointX[1] = xAtMinY;
         pointY[1] = minY;
         pointX[3] = xAtMaxY;
         pointY[3] = maxY;
      } else if (cornerDenominationMethod == 1) {
         pointX[0] = xAtMinY;
         pointY[0] = minY;
         pointX[2] = xAtMaxY;
         pointY[2] = maxY;
         pointX[1] = maxX;
         pointY[1] = yAtMaxX;
         pointX[3] = minX;
         pointY[3] = yAtMinX;
      } else if (cornerDenominationMethod == 2) {
         pointX[0] = maxDiffX;
         pointY[0] = maxDiffY;
         pointX[2] = minDiffX;
         pointY[2] = minDiffY;
         pointX[1] = maxSumX;
         pointY[1] = maxSumY;
         pointX[3] = minSumX;
         pointY[3] = minSumY;
      } else {
         pointX[0] = minSumX;
         pointY[0] = minSumY;
         pointX[2] = maxSumX;
         pointY[2] = maxSumY;
         pointX[1] = maxDiffX;
         pointY[1] = maxDiffY;
         pointX[3] = minDiffX;
         pointY[3] = minDiffY;
      }
      int quadCount = 0;
      int dotProduct;       
      // The angle at corner 3 is close to a right angle if the dot product of its sides is small.
      dotProduct = (pointX[3]-pointX[0]) * (pointX[3]-pointX[2]) + (pointY[3]-pointY[0]) * (pointY[3]-pointY[2]);
      // The dot product equals |a|·|b|·cos, so a small value compared with the squared diagonal
      // means an angle near 90 degrees; Data Matrix divides by 25 and so is stricter.
      if((dotProduct = Math.abs(dotProduct)) < maxDiagSq / (symbology == BarCode.DATAMATRIX? 25 : 9)) {
         double leftLength = Math.sqrt((pointX[3]-pointX[0]) * (pointX[3]-pointX[0]) + (pointY[3]-pointY[0]) * (pointY[3]-pointY[0])),
                bottomLength = Math.sqrt((pointX[3]-pointX[2]) * (pointX[3]-pointX[2]) + (pointY[3]-pointY[2]) * (pointY[3]-pointY[2])),
                lengthratio = Math.max(leftLength, bottomLength) / Math.min(leftLength, bottomLength);
         // Data Matrix accepts ratios up to 1.3 and from 1.7 to 4.8 but not between; QR and Micro
         // QR accept up to 1.5; any other symbology never gets a quad here.
         if (symbology == BarCode.DATAMATRIX && (lengthratio <= 1.3 || lengthratio >= 1.7 && lengthratio <= 4.8)
            || (symbology == BarCode.QR || symbology == BarCode.MICROQR) && lengthratio <= 1.5) {
            int[] xCoordinates = new int[4];
            int[] yCoordinates = new int[4];
            xCoordinates[0] = pointX[0]; yCoordinates[0] = pointY[0];
            xCoordinates[2] = pointX[2]; yCoordinates[2] = pointY[2];
            xCoordinates[3] = pointX[3]; yCoordinates[3] = pointY[3];
            // Completes a parallelogram across the diagonal from corner 0 to corner 2: corner 1 is
            // 0 + 2 - 3, so corners (0,0), (10,10) and (0,10) give (10,0).
            xCoordinates[1] = xCoordinates[0] + xCoordinates[2] - xCoordinates[3];
            yCoordinates[1] = yCoordinates[0] + yCoordinates[2] - yCoordinates[3];
            if(lengthratio < 1.5) {
               squareFlag = true;
            }
            quads[quadCount] = new FinderPolygon(xCoordinates, yCoordinates, 4);
            quadCount++;
         }
      }

      // The same check for the angle at corner 1.
      dotProduct = (pointX[1]-pointX[0]) * (pointX[1]-pointX[2]) + (pointY[1]-pointY[0]) * (pointY[1]-pointY[2]);
      // maxDiagSq is the squared length of the chosen diagonal, and integer division applies the
      // limit, so a diagonal of 30 gives 900 / 9 = 100.
      if((dotProduct = Math.abs(dotProduct)) < maxDiagSq / (symbology == BarCode.DATAMATRIX? 25 : 9)) {
         double topLength = Math.sqrt((pointX[1]-pointX[0]) * (pointX[1]-pointX[0]) + (pointY[1]-pointY[0]) * (pointY[1]-pointY[0])),
                rightLength = Math.sqrt((pointX[1]-pointX[2]) * (pointX[1]-pointX[2]) + (pointY[1]-pointY[2]) * (pointY[1]-pointY[2])),
                lengthratio = Math.max(topLength, rightLength) / Math.min(topLength, rightLength);
         if (symbology == BarCode.DATAMATRIX && (lengthratio <= 1.3 || lengthratio >= 1.7 && lengthratio <= 4.8)
            || (symbology == BarCode.QR || symbology == BarCode.MICROQR) && lengthratio <= 1.5) {
             int[] xCoordinates = new int[4];
             int[] yCoordinates = new int[4];
             xCoordinates[0] = pointX[0]; yCoordinates[0] = pointY[0];
             xCoordinates[2] = pointX[2]; yCoordinates[2] = pointY[2];
             xCoordinates[1] = pointX[1]; yCoordinates[1] = pointY[1];
             xCoordinates[3] = xCoordinates[0] + xCoordinates[2] - xCoordinates[1];
             yCoordinates[3] = yCoordinates[0] + yCoordinates[2] - yCoordinates[1];
             if(lengthratio < 1.5) {
                squareFlag = true;
             }
             quads[quadCount] = new FinderPolygon(xCoordinates, yCoordinates, 4);
             // Runs only when the corner 1 quad passes; if the corner 3 quad failed, quadCount is
             // still 0, this quad is written to quads[0], and quads[1] stays null.
             if (quads[0].equals(quads[1])) {quads[1] = null;}
          }
         }

      return (quads);
   }

   /**
    * Adds the pixels in the given line segment to the region, and evaluates the extremes.
    * @param xStart Start X coordinate of the segment.
    * @param xEnd End X coordinate of the segment.
    * @param y Y coordinate of the segment.
    */
   void addSegment(int xStart, int xEnd, int y) {
      // The first segment seeds every extreme from the same point, so the comparisons below always
      // have a defined value to beat.
      if (pixelCount == 0) {
         minX = xStart;
         yAtMinX = y;
         maxX = xEnd;
         yAtMaxX = y;
         xAtMaxY = xStart;
         xAtMinY = xStart;
         maxY = y;
         minY = y;
         int center = (xStart + xEnd) / 2;
         minSumX = center;
         minDiffX = center;
         maxSumX = center;
         maxDiffX = center;
         // After the seeding above, the whole segment only takes part through its centre, so a
         // first segment from 10 to 20 leaves minX and maxX at 15 and the full width is never
         // recorded.
         maxX = center;
         minX = center;
         xAtMaxY = center;
         xAtMinY = center;
         minSumY = y;
         minDiffY = y;
         maxSumY = y;
         maxDiffY = y;
         yAtMaxX = y;
         yAtMinX = y;
         maxY = y;
         minY = y;
      }
      if (y < minY) {
         minY = y;
         xAtMinY = (xStart + xEnd) / 2;
      }
      if (y > maxY) {
         maxY = y;
         xAtMaxY = (xStart + xEnd) / 2;
      }
      if (xStart < minX) {
         minX = xStart;
         yAtMinX = y;
      }
      if (xEnd > maxX) {
         maxX = xEnd;
         yAtMaxX = y;
      }
      // The sum and difference tests use <= and >=, so on a tie the later segment wins; the X and
      // Y tests use strict comparisons and keep the earlier one.
      if (xStart + y <= minSumX + minSumY) {
         minSumX = xStart;
         minSumY = y;
      }
      if (xEnd + y >= maxSumX + maxSumY) {
         maxSumX = xEnd;
         maxSumY = y;
      }
      if (xStart - y <= minDiffX - minDiffY) {
         minDiffX = xStart;
         minDiffY = y;
      }
      if (xEnd - y >= maxDiffX - maxDiffY) {
         maxDiffX = xEnd;
         maxDiffY = y;
      }
      // Counts both end pixels, so a segment from 4 to 7 adds 4 pixels.
      pixelCount += xEnd - xStart + 1;
   }

   /**
    * Adds another region of interest to this one.
    * @param region The region of interest to be added.
    */
   void mergeWith(RegionOfInterest region) {
      if (region.minY < minY) {
         xAtMinY = region.xAtMinY;
         minY = region.minY;
      }
      if (region.maxY > maxY) {
         xAtMaxY = region.xAtMaxY;
         maxY = region.maxY;
      }
      if (region.minX < minX) {
         minX = region.minX;
         yAtMinX = region.yAtMinX;
      }
      if (region.maxX > maxX) {
         maxX = region.maxX;
         yAtMaxX = region.yAtMaxX;
      }
      if (region.minSumX + region.minSumY < minSumX + minSumY) {
         minSumX = region.minSumX;
         minSumY = region.minSumY;
      }
      if (region.maxSumX + region.maxSumY > maxSumX + maxSumY) {
         maxSumX = region.maxSumX;
         maxSumY = region.maxSumY;
      }
      if (region.minDiffX - region.minDiffY < minDiffX - minDiffY) {
         minDiffX = region.minDiffX;
         minDiffY = region.minDiffY;
      }
      if (region.maxDiffX - region.maxDiffY > maxDiffX - maxDiffY) {
         maxDiffX = region.maxDiffX;
         maxDiffY = region.maxDiffY;
      }
      // Add region of interest to this one by appending the run lists.
      if (region.firstRowRuns != null) {
         if (firstRowRuns == null) {
            // Takes over the other region's list instead of copying it, so both regions share that
            // list from here on.
            firstRowRuns = region.firstRowRuns;
         } else {
            firstRowRuns.addAll(region.firstRowRuns);
         }
      }
      if (region.lastRowRuns != null) {
         if (lastRowRuns == null) {
            lastRowRuns = region.lastRowRuns;
         } else {
            lastRowRuns.addAll(region.lastRowRuns);
         }
      }
      pixelCount += region.pixelCount;
   }

   /**
    * Adds a run on the band's first row to the region.
    * @param start First column of the run.
    * @param end Last column of the run.
    */
   void addFirstRowRun(int start, int end) {
      if (firstRowRuns == null) {
         firstRowRuns = new ArrayList();
      }
      firstRowRuns.add(new Integer(start));
      firstRowRuns.add(new Integer(end));
   }

   /**
    * Adds a run on the band's last row to the region.
    * @param start First column of the run.
    * @param end Last column of the run.
    */
   void addLastRowRun(int start, int end) {
      if (lastRowRuns == null) {
         lastRowRuns = new ArrayList();
      }
      lastRowRuns.add(new Integer(start));
      lastRowRuns.add(new Integer(end));
   }

   /**
    * Retrieves the first-row runs currently defined for this region.
    * @return The ArrayList containing the first-row runs.
    */
   ArrayList getFirstRowRuns() {
      return firstRowRuns;
   }

   /**
    * Retrieves the last-row runs currently defined for this region.
    * @return The ArrayList containing the last-row runs.
    */
   ArrayList getLastRowRuns() {
      return lastRowRuns;
   }

   /**
    * Adds a neighbour to an ROI.
    * @param neighbour ROI to be added as a neighbour.
    */
   void addNeighbour(RegionOfInterest neighbour) {
      if (neighbours == null) {
         neighbours = new ArrayList();
      }
      neighbours.add(neighbour);
   }

   /**
    * Check for neighbours array.
    * @return True if the array has been defined.
    */
   boolean hasNeighbours() {
      return (neighbours != null);
   }

   /**
    * Provides an iterator for the neighbours array.
    * @return The array iterator.
    */
   Iterator neighbourIterator() {
      // Throws NullPointerException unless addNeighbour has run at least once; callers check
      // hasNeighbours first.
      return neighbours.iterator();
   }

   /**
    * Checks the validity of the ROI with respect to size and shape constraints.
    * The pixel count, the extents, the aspect ratio and the fill percentage of the region are
    * checked against limits that depend on the symbology.
    * @param symbology Type of barcode being searched for.
    * @return A flag to indicate if the region is valid.
    */
   private boolean isValid(int symbology) {
      int minSize, minDimension, minPercentFilled, maxPercentFilled;      
      double maxSizeDiffRatio;      

      if (symbology == BarCode.DATAMATRIX) {
         minSize = 80;
         minDimension = 20;
         minPercentFilled = 10;
         maxPercentFilled = 85;
         maxSizeDiffRatio = 5.0;
      } else {
         minSize = (6*6);
         minDimension = 10;
         minPercentFilled = 20;
         maxPercentFilled = 70;
         maxSizeDiffRatio = 1.3;
      }
      boolean valid = true;           
      int width = maxX - minX + 1;                  
      int height = maxY - minY + 1;                  
      int percentageFilled;         

      if (pixelCount < minSize) {            
         // The number of pixels is smaller than the minimum for the symbol.
         valid = false;
      } else if (width < minDimension || height < minDimension) {            
         valid = false;
      } else {
         // Only QR has an upper size limit of 60000 pixels or 350 pixels on a side.
         if (symbology == BarCode.QR && (pixelCount > 60000 || width > 350 || height > 350)) {
            valid = false;
         } else if (((double)Math.max(width, height) / Math.min(width,
            height)) > maxSizeDiffRatio) {
            valid = false;
         } else {
            // Share of the bounding box that is black, in whole percent; for example, 1200 pixels
            // in a 40 by 50 box gives 60.
            percentageFilled = pixelCount * 100 / (width * height);
            if (percentageFilled < minPercentFilled) {
               valid = false;
            } else if (percentageFilled > maxPercentFilled) {
               valid = false;
            }
         }
      }
      return valid;
   }

   /**
    * Calculates the bounding quad of the region and adds the region to the list of valid regions if the region is deemed valid.
    * A second quad, if found, is added as a copy of the region.
    * @param symbology Type of barcode being searched for.
    * @param candidates The list that receives the valid regions.
    * @param build True to use buildQuads, false to use findQuads.
    * @return true if the region has been successfully added.
    */
   boolean addIfValid(int symbology, ArrayList candidates, boolean build) {
         // Only try to add the region if it passes initial valuation of the ROI.
      FinderPolygon[] quads;         
      // isValid is tried first, so quad shape is only examined for regions with plausible size and
      // fill.
      boolean addedToList = isValid(symbology);
      if (addedToList) {
            // Calculate the quads describing the region.
         quads = build? buildQuads(symbology) : findQuads(symbology);
         if (quads[0] == null) {
            // The region doesn't match criteria.
            addedToList = false;
         }
         if (quads[0] != null) {
            // The quad checks out, so add the region to the provided output list.
            this.quad = quads[0];
            // Locks on the list, so several regions can be added from different threads if they
            // all go through here.
            synchronized (candidates) {
               candidates.add(this);
            }
         }
         // Only findQuads can return a second quad; the copy has no extremes or run lists and
         // keeps only the square flag and pixel count.
         if (quads.length > 1 && quads[1] != null) {               
            RegionOfInterest duplicate = copyWithOverlay(overlay);
            duplicate.quad = quads[1];
            synchronized (candidates) {
               candidates.add(duplicate);
            }
         }
      }
      return addedToList;
   }

   /**
    * Creates a new region that carries over the square flag and the pixel count of this region.
    * @param overlay Debug overlay for the new region.
    * @return The created RegionOfInterest.
    */
   private RegionOfInterest copyWithOverlay(DebugOverlay overlay) {
      RegionOfInterest result = new RegionOfInterest(overlay);
      result.squareFlag = squareFlag;
      result.pixelCount = pixelCount;
      return result;
   }

   /**
    * Indicates whether the region estimated shape is square.
    * @return The square flag.
    */
   boolean isSquare() {
      return squareFlag;
   }

   /**
    * Returns the detection polygon of the region.
    * @return The finder polygon for the region.
    */
   FinderPolygon getQuad() {
      return quad;
   }

   /**
    * Returns textual information about the region of interest.
    * @return The pixel count and the bounding corners.
    */
   @Override
   public String toString() {
      return ("ROI: pixelCount = "
         + pixelCount + " "
         + "\t(" + minX + ", " + minY + ")"
         + "\t(" + maxX + ", " + maxY + ")");
   }
}            // End class RegionOfInterest.
