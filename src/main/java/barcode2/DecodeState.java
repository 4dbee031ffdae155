package barcode2;

/**
 * Shared input for a decoding pass: the pixel grid, the row being scanned and its histogram
 * bounds.
 */
class DecodeState {
   protected PixelSource grid;
   protected int rowIndex;
   protected ImageHistogram bounds;


   DecodeState(PixelSource grid, int rowIndex, ImageHistogram bounds) {
      this.grid = grid;
      this.rowIndex = rowIndex;
      this.bounds = bounds;
   }
}
