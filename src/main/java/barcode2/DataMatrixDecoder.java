package barcode2;

import java.util.ArrayList;
import java.util.HashMap;

/**
* Decoder for patch patterns.
*/
class DataMatrixDecoder extends SegmentBuilder {

   private static final boolean debug = false;

   private static final int ELEMENTS_PER_CHAR = 7;
   private int quietZoneMode;

   /**
    * Index i of PATCH_PATTERNS is shown as character i of PATCH_SYMBOLS. Each pattern has one
    * digit per element, 1 for narrow and 2 for wide.
    */
   static final private String PATCH_SYMBOLS = "12346T";
   static final private int[] PATCH_PATTERNS = {
         2121111, 2111112, 2111211, 1121211, 1111212, 1121112 };
   /**
    * Maps a pattern number back to its index, so matchPattern needs one lookup.
    */
   static private HashMap patternIndex = null;
   static {
      patternIndex = new HashMap();
      for (int i = 0; i < PATCH_PATTERNS.length; ++i)
         patternIndex.put(new Integer(PATCH_PATTERNS[i]), new Integer(i));
   }


   DataMatrixDecoder(DebugOverlay overlay, int levels,
         int quietZoneMode) {
      super(overlay, levels);
      this.quietZoneMode = quietZoneMode;
   }

   @Override
   int getSymbology() {
      return BarCode.PATCH;
   }

   @Override
   int symbolCount(int runCount) {
      // Only a line of 7 runs is accepted, and it holds one symbol.
      return (runCount == ELEMENTS_PER_CHAR) ? 1 : -1;
   }

   @Override
   boolean allowsWholeReadingVote() {
      return false;
   }

   @Override
   double getStartEdgeGap() {
      return 1.;
   }

   @Override
   double getEndEdgeGap() {
      return 1.;
   }

   @Override
   final int scanLine(int x, int y, int count,
         int[] line, int direction,
         int threshold, int level) {
      // The window starts at element 3 when the first run is empty, otherwise at element 1.
      int first_nonzero = (0 == line[0]) ? 3 : 1;
		int character_length = line[first_nonzero];
      for (int i = 1; i < ELEMENTS_PER_CHAR; ++i)
			character_length += line[first_nonzero + i];
      int minSymbolUnits = Integer.MAX_VALUE;
      // An element beside the window must be wider than character_length / (2 * quietZoneMode).
      // With quietZoneMode 3 and a window of 84, that means above 14.
      int quietZoneDivisor = 2 * quietZoneMode;
      int leading_edge = first_nonzero;
		// pluck each 7-element segment
		while (leading_edge + ELEMENTS_PER_CHAR <= count) {

			// check the elements on both sides of the segment
			if (((leading_edge == 1) || (line[leading_edge - 1]>character_length/quietZoneDivisor))
				&& ((leading_edge + ELEMENTS_PER_CHAR == count - 1) || (line[leading_edge + ELEMENTS_PER_CHAR]> character_length/quietZoneDivisor))) {
				// check for entire pattern
            int decodeResult = matchPattern(line, leading_edge, ELEMENTS_PER_CHAR, 12);
				if (decodeResult != -1) {
					obtainRegion(x, y, line, leading_edge, ELEMENTS_PER_CHAR,
                  		direction, decodeResult, true, threshold, level);	
					if (character_length < minSymbolUnits)
						minSymbolUnits = character_length;
					obtainRegion(x, y, line, leading_edge, ELEMENTS_PER_CHAR,
                  		direction, decodeResult, false, threshold, level);	
					if (character_length < minSymbolUnits)
						minSymbolUnits = character_length;
				}
			}
         
         // Slides two elements so the window keeps starting on the same color. The two leaving
         // elements are dropped, and the two entering at positions 5 and 6 of the new window are
         // added.
         character_length -= (line[leading_edge] + line[leading_edge + 1]);
			leading_edge += 2;
			character_length += (line[leading_edge + 5] + line[leading_edge + 6]);
		}
      // Integer.MAX_VALUE when no window matched.
      return minSymbolUnits;
   }

   /** Decodes the patch pattern at the start of the row. */
   @Override
   boolean tryLink(int count,
         int[] line, EdgeSegment left, EdgeSegment right,
         ArrayList rowSums, HashMap rowCounts) {

      // Only a symbol starting at element 0 is tried.
      int decodeResult = matchPattern(line, 0, ELEMENTS_PER_CHAR, 12);
      if (decodeResult != -1) {
         ArrayList buffer = new ArrayList(1);
         buffer.add(new Integer(decodeResult));
         getOrCreateSeq(buffer, -1, -1, left, right);
         return true;
      }
      else
         return false;
   }

	/** Decodes a patch pattern, returning its index or -1. */
	private final int matchPattern (int[] line, int start, int count, int error) {
		// Windows narrower than 40 in total are rejected before any width is classified.
		int base = 0;
      for (int i = 0; i < count; ++i)
         base += line[start + i];
		if (base < 40)
			return -1;
      // Seven elements give six parts, about 1.5 narrow widths. Example: widths 10,5,10,5,5,5,5
      // sum to 45, so base is 7. Then 10 reads as wide and 5 as narrow, giving 2121111, index 0.
      base /= count -1;
      
      int pattern = 0;
      for (int i = 0; i < count; ++i) {
         pattern *= 10;
			// A width below base/4 or above base*4 rejects the window. Every other width adds one
			// digit to the pattern, in element order.
			if (line[start + i] < base/4)
				return -1;
			if (line[start + i] <= base)
				++pattern;
			else if (line[start + i] > base*4)
				return -1;
			else
				pattern += 2;
      }
		Object o= patternIndex.get(new Integer(pattern));
		if (o==null) return -1;
		return ((Integer)o).intValue();
	}

   @Override
   String decodeText(String sequence) {
      // The first character of sequence is the raw index from tryLink, used directly as a
      // position in PATCH_SYMBOLS.
      return "Patch " + PATCH_SYMBOLS.charAt(sequence.charAt(0));
   }
}
