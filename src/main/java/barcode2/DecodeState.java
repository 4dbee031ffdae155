package barcode2;

/**
 * Shared input for a decoding pass: the pixel grid, the threshold and the histogram that counts
 * the pixels read.
 */
class DecodeState {
   protected PixelSource grid;
   protected int threshold;
   protected ImageHistogram histogram;


   DecodeState(PixelSource grid, int threshold, ImageHistogram histogram) {
      this.grid = grid;
      this.threshold = threshold;
      this.histogram = histogram;
   }
}
