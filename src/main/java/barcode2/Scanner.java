package barcode2;

/** Reads one cell of a thresholded image: 0 for dark, 1 for light. */
interface Scanner {
   /**
    * Dark reads as 0, so a sum over cells counts the light ones.
    */
   int readCell(int x, int y);
}
