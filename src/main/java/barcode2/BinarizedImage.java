package barcode2;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * BinarizedImage
 * Binarizes an image through local thresholding.
 * Computing distinct thresholds for areas of an image can significantly
 * reduce the impacts of local imaging variations like shadows and glare.
 */
class BinarizedImage implements PixelSource {

   private static final boolean DEBUG = false;         // Debug colour rendering option.
   private byte[][] mask;                              // The binary mask created by computeMask. 1 for black pixels, 0 for
                                                       // white ones. Arranged in rows by first index, columns by second.
   private int width, height;                          // The dimensions of the source image in pixels.

   /**
    * Creates a binarized representation of the given source image.
    * The dimensions of the mask to be created are retrieved from the
    * source. Calls computeMask with halfSquareSize to fill the mask.
    * @param source The image to be masked.
    * @param halfSquareSize Half of the local stencil size in pixels. Thresholds
    *  will be computed for a square spanning [x-halfSquareSize, x+halfSquareSize].
    * @param overlay Debug overlay, not used for the mask.
    */
   BinarizedImage(PixelSource source, int halfSquareSize, DebugOverlay overlay) {
      height = source.getHeight();
      width = source.getWidth();
      mask = computeMask(source, halfSquareSize, overlay);
   }

   /**
    * Computes the binary mask of the source image.
    * A pixel is black if it is darker than 95% of the average of the square
    * stencil around it. Images not larger than the stencil are thresholded
    * against the average of the whole image.
    * @param source The image to be masked.
    * @param halfSquareSize Half of the local stencil size in pixels. Thresholds
    *  will be computed for a square spanning [x-halfSquareSize, x+halfSquareSize].
    * @param overlay Debug overlay, not used for the mask.
    * @return A 2-dimensional array filled with 1 (black) and 0 (white) bytes
    *  according to the resulting values around threshold.
    */
   private byte[][] computeMask(PixelSource source, int halfSquareSize, DebugOverlay overlay) {
      byte[][] mask = new byte[height][width];
      int magicNumber = 2;
      Graphics2D displayGraphics = null;
      BufferedImage displayImage = null;
      // Holds one int per pixel, so memory grows with width times height.
      int[][] sums = new int[height][width];
      int[] rowBuffer = new int[width];
      int diameter = 2 * halfSquareSize + 1;

      // Use the stencil only if the image is larger than it in both directions.
      if (width > diameter && height > diameter) {

         // Calculate horizontal sums over the stencil width around every pixel.
         for (int y = 0; y < height; y++) {
               // Load the current line of pixels into the row buffer.
            source.getRow(y, rowBuffer);
               // Sum the first diameter (2*halfSquareSize + 1) values of the line.
            int windowSum = 0;
            // Needs width > diameter, which the check above guarantees, so headIdx never goes
            // beyond the row.
            for (int x = 0; x < diameter; x++) {
               windowSum += rowBuffer[x];
            }
               // For the first half square size, there isn't enough data so just copy the currently computed value.
            for (int x = 0; x < halfSquareSize; x++) {
               sums[y][x] = windowSum;
            }
               // Slide the stencil along the line, keeping a running sum.
            int end = width - halfSquareSize - 1;
            int tailIdx = 0, headIdx = diameter;
            for (int x = halfSquareSize; x < end; x++) {
                  // Save the current value.
               sums[y][x] = windowSum;
                  // Adjust the value for the next pixel by replacing the value leaving the stencil
                  // on the left by the one entering it on the right.
               windowSum -= rowBuffer[tailIdx++];
               windowSum += rowBuffer[headIdx++];
            }
               // If the remaining pixels don't fill the whole stencil, just copy the currently computed value again.
            for (int x = end; x < width; x++) {
               sums[y][x] = windowSum;
            }
         }

         //  Vertical sums over the stencil height of the horizontal sums.
         int columnBlock[] = new int[width];
            // The sums are not brought to an average; the pixel value is multiplied
            // by the stencil area instead.
         int blockArea = diameter * diameter;
         // Starts the column block with the topmost diameter rows of horizontal sums, the stencil
         // for the first rows.
         for (int y = 0; y < diameter; y++) {
            for (int x = 0; x < width; x++) {
               columnBlock[x] += sums[y][x];
            }
         }

         //  The first rows are compared against the sums of the topmost stencil.
         for (int y = 0; y < halfSquareSize; y++) {
               // Load the current line of pixels into the row buffer.
            source.getRow(y, rowBuffer);
            for (int x = 0; x < width; x++) {
                  // A pixel is black if it is darker than 95% of the local average.
               if (rowBuffer[x] * blockArea < columnBlock[x] * (19) / 20) {
                  mask[y][x] = (byte)1;
               }
            }
         }

         //  Slide the stencil down through the image. After each row, the
         //  topmost row of sums leaves the column block and the next one enters it.
         int startIdx = 0, endIdx = diameter;
         // As with the rows, the final halfSquareSize + 1 rows are compared against the last
         // stencil reached.
         int colEnd = height - halfSquareSize - 1;
         for (int y = halfSquareSize; y < colEnd; y++) {
               // Load the current line of pixels into the row buffer.
            source.getRow(y, rowBuffer);
            for (int x = 0; x < width; x++) {
               if (rowBuffer[x] * blockArea < columnBlock[x] * (19) / 20) {
                  mask[y][x] = (byte)1;
               }
                  // Remove the oldest row of sums and add the next one.
               columnBlock[x] -= sums[startIdx][x];
               // endIdx stays below height because the loop stops at colEnd.
               columnBlock[x] += sums[endIdx][x];
            }
            startIdx++;
            endIdx++;
         }

         //  The last rows are compared against the sums of the bottommost stencil.
         for (int y = colEnd; y < height; y++) {
               // Load the current line of pixels into the row buffer.
            source.getRow(y, rowBuffer);
            for (int x = 0; x < width; x++) {
                  // A pixel is black if it is darker than 95% of the local average.
               if (rowBuffer[x] * blockArea < columnBlock[x] * (19) / 20) {
                  mask[y][x] = (byte)1;
               }
            }
         }
      } else {
         // Image is too small for stencil, do simple thresholding instead.
         int averageSum = 0;
         // averageSum is an int and can overflow for very large images, though only images no
         // larger than the stencil come here.
         for (int y = 0; y < height; y++) {
                // Load the current line of pixels into the row buffer.
             source.getRow(y, rowBuffer);
             for (int x = 0; x < width; x++) {
                 averageSum += rowBuffer[x];
             }
         }
         // Integer average with the fractional part dropped; pixels strictly darker than it become
         // black, so a uniform image stays all white.
         int actualAverage = averageSum / (height * width);         
         for (int y = 0; y < height; y++) {
                // Load the current line of pixels into the row buffer.
             source.getRow(y, rowBuffer);
             for (int x = 0; x < width; x++) {
                 mask[y][x] = (rowBuffer[x] < actualAverage) ? (byte)1 : (byte)0;
             }
         }
      }

      return mask;
   }                                             // End private byte[][] computeMask.

   /**
    * Fills a square area of (scaling*scaling) pixels in the given image.
    * @param cellX Horizontal index of the cell, to be scaled to coordinates.
    * @param cellY Vertical index of the cell, to be scaled to coordinates.
    * @param rgbColour Desired colour (red, green and blue values packed into
    *  an integer).
    * @param image The image to be painted.
    * @param scaling Indicates how to scale the indices of the cell into
    *  real coordinates.
    */
   private void fillCell(int cellX, int cellY, int rgbColour,
      BufferedImage image, int scaling) {
      for (int y = 0; y < scaling; y++) {
         for (int x = 0; x < scaling; x++) {
            image.setRGB(cellX * scaling + x, cellY * scaling + y, rgbColour);
         }
      }
   }                                             // End private void fillCell.

   /**
    * Fills a square area of (scaling*scaling) pixels in the given image with a
    * colour that shows how the first value compares to the second:
    * black below 95%, white above 105%, blue below 100%, red otherwise.
    * @param cellX Horizontal index of the cell, to be scaled to coordinates.
    * @param cellY Vertical index of the cell, to be scaled to coordinates.
    * @param value The value to be classified.
    * @param reference The reference value it is compared with.
    * @param image The image to which the calculated pixel colour value will be written.
    * @param scaling Indicates how to scale the indices of the cell into
    *  coordinate points. Each cell will be filled with a square of
    *  scaling*scaling pixels.
    */
   private void paintCell(int cellX, int cellY, int value,
      int reference, BufferedImage image, int scaling) {
      int rgbValue;         
      // The lower and upper bands use integer 19/20 and 21/20 scaling of the reference, matching
      // the threshold in computeMask.
      if (value < reference * (19) / 20) {
         rgbValue = 0;
      } else if (value > reference * (21) / 20) {
         // Packed RGB values: white, blue and red for the bands; the last branch is never reached
         // because the two tests before it cover every case.
         rgbValue = 16777215;
      } else if (value < reference) {
         rgbValue = 255;
      } else if (value >= reference) {
         rgbValue = 16711680;
      } else {
         rgbValue = 65280;
      }
      for (int y = 0; y < scaling; y++) {
         for (int x = 0; x < scaling; x++) {
            image.setRGB(cellX * scaling + x, cellY * scaling + y, rgbValue);
         }
      }
   }                                             // End private void paintCell.

   // Implement PixelSource interface.
   /**
    * Returns the width of the image.
    * @return The mask width.
    */
   public int getWidth() {
      return width;
   }                                             // End public int getWidth.

   /**
    * Returns the height of the image.
    * @return The mask height.
    */
   public int getHeight() {
      return height;
   }                                             // End public int getHeight.

   /**
    * Returns the greyscale value of the given pixel.
    * The data is retrieved from the binarization mask.
    * @param x Horizontal index of the pixel in the mask.
    * @param y Vertical index of the pixel in the mask.
    * @return The pixel data converted from the binarization mask.
    *  Values stored to the mask are scaled to white (255) for 0 and black (0)
    *  for 1.
    */
   public int getPixel(int x, int y) {
      if (x < 0 || y < 0 || x >= width || y >= height) {
            // Pixels outside the image are white.
         return 255;
      }
      // Any nonzero mask value reads as black.
      return (mask[y][x] != 0) ? 0 : 255;
   }                                             // End public int getPixel.

   /**
    * Retrieves the values for a full row of pixels from the buffer.
    * @param y Index number of the row.
    * @param buffer Buffer to receive the pixel data. Needs to hold at least
    *  the mask's width in elements.
    */
   public void getRow(int y, int[] buffer) {
      for (int x = 0; x < width; x++) {
         buffer[x] = getPixel(x, y);
      }
   }                                             // End public void getRow.

   /**
    * Retrieves the values for a full column of pixels from the buffer.
    * @param x Index number of the column.
    * @param buffer Buffer to receive the pixel data. Needs to hold at least
    *  the mask's height in elements.
    */
   public void getColumn(int x, int[] buffer) {
      for (int y = 0; y < height; y++) {
         buffer[y] = getPixel(x, y);
      }
   }                                             // End public void getColumn.
}                                                  // End class BinarizedImage.
