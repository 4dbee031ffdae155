package barcode2;

/** Scanner that thresholds the pixels of a source and counts them in a histogram. */
class AlternateScanner extends DecodeState implements Scanner {

   AlternateScanner(PixelSource grid, int threshold, ImageHistogram histogram) {
      super(grid, threshold, histogram);
   }

   // 0 below the threshold, 1 otherwise
   public int readCell(int x, int y) {
      int gray = grid.getPixel(x, y);
      // Every call counts the pixel, so reading one pixel twice counts it twice. gray indexes the
      // histogram directly.
      if (histogram != null)
         ++histogram.histogram[gray];
      // A pixel equal to threshold gives 1.
      return (gray < threshold) ?
            0 : 1;
   }

}
