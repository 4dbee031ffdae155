package barcode2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Decoder for symbols made of digit pairs.
 *
 */
class QrDecoder extends SegmentBuilder {

   private static final boolean debug = false;

   /**
    * One entry per digit: five elements with exactly two wide ('1'). A pair's first digit comes
    * from its even elements and the second from its odd ones.
    */
   private static final String[] DIGIT_PATTERNS = {
         "00110", "10001", "01001", "11000", "00101",
         "10100", "01100", "00011", "10010", "01010"
   };
   static private HashMap patternIndex = null;
   static {
      patternIndex = new HashMap();
      for (int i = 0; i < DIGIT_PATTERNS.length; ++i)
         patternIndex.put(DIGIT_PATTERNS[i], new Integer(i));
   }
   private boolean useChecksum;
   private int ratio;

   private boolean expandZeros;

   /**
    * Returned by getStrategy. log() sets it to 23 or 8, so it follows the last logged sequence.
    */
   private int symbolLength = BarCode.I2OF5;
   private boolean requireFourteen;

   QrDecoder(DebugOverlay overlay, int segmentThreshold,
         boolean useCheckChar, boolean expandZeros, boolean AllowShort,
         int ratio) {
      super(overlay, segmentThreshold);
      useChecksum = useCheckChar;
      this.expandZeros = expandZeros;
      requireFourteen = AllowShort;
      this.ratio = ratio;
   }

   @Override
   int getStrategy() {
      return symbolLength;
   }

   @Override
   int lookupLevel(int nchars) {
      // Accepts counts of 27 or more that end in 7. 27 gives 0, 37 gives 2, and 47 gives 4.
      return (nchars < 27 || (nchars % 10 != 7)) ? -1 : (nchars - 27) / 5;
   }

   @Override
   boolean isComplete() {
      return useChecksum;
   }

   @Override
   double getScaleX() {
      return 0.;
   }

   @Override
   double getScaleY() {
         return 0.;
   }

   @Override
   final int scanLine(int y, int x, int lastColumn,
         int[] line, int lineLength,
         int unitsPerPixel, int masterWidth) {

		// The window starts at element 3 when the first run is empty, otherwise at element 1.
		int first_nonzero = (0 == line[0]) ? 3 : 1;
		int character_length=line[first_nonzero];
      for (int i = 1; i < 14; ++i)
			character_length += line[first_nonzero + i];
      int minSymbolUnits = Integer.MAX_VALUE;
	
		int leading_edge = first_nonzero;
      // Buffers for decodeDigitPair().
      char[] TMPPATTERN = new char[14];
      char[] PATTERNLEFT = new char[5];
      char[] PATTERNRIGHT = new char[5];
      int[] PATTERNWIDTH = new int[14];

      // An element beside the window must exceed the window length divided by 2 * ratio.
      int MAX_MISSING_SEGMENT = 2 * ratio;
	
		// assemblage loop
		while (leading_edge + 13 < lastColumn) {
			
			// length of the first 13 elements of the window
			int short_length = character_length - line[leading_edge + 13];
			// Start symbol: the element before must be at the row start or wide, and the element
			// after narrower than half the window.
			if ((leading_edge + 14 < lastColumn)
				&& ((leading_edge == 1) || (line[leading_edge - 1]>character_length/MAX_MISSING_SEGMENT))
				&& (line[leading_edge + 14] < character_length/2)) {
            // check for entire pattern
            int posRightEdge = decodeDigitPair(line, leading_edge,
               14, 18, character_length, 256, 511,
               TMPPATTERN, PATTERNLEFT, PATTERNRIGHT, PATTERNWIDTH);
				if (posRightEdge != -1) {
					posRightEdge -= 256;
					// The high nibble is the first digit; 10 marks a tie, so that window is
					// skipped.
					int d10 = posRightEdge / 16;
					if (d10 < 10) {
						obtainRegion( y, x, line, leading_edge, 14,
                  		lineLength, d10, true, unitsPerPixel, masterWidth);	
						if (character_length < minSymbolUnits)
							minSymbolUnits = character_length;
					}
				}
			} 
			else if ((line[leading_edge - 1] < short_length / 2)
				&& ((leading_edge + 13 == lastColumn - 1) || (line[leading_edge + 13] > short_length/MAX_MISSING_SEGMENT))) {
				// check for entire pattern
            int posRightEdge = decodeDigitPair(line, leading_edge,
                  13, 18, short_length, 512, 767,
                  TMPPATTERN, PATTERNLEFT, PATTERNRIGHT, PATTERNWIDTH);

				if (posRightEdge != -1) {
					posRightEdge -= 512;
					// Here the low nibble, the second digit, is checked.
					int d10 = posRightEdge % 16;

					if (d10 < 10) {
						obtainRegion( y, x, line, leading_edge, 13,
                  		lineLength, d10, false, unitsPerPixel, masterWidth);	
						if (character_length< minSymbolUnits)
							minSymbolUnits = character_length;
					}
				}
			}
         // Slides two elements, keeping the window on the same color. The entering elements land
         // at positions 12 and 13 of the new window.
         character_length -= line[leading_edge];
			++leading_edge;
			character_length -= line[leading_edge];
			++leading_edge;
			character_length += line[leading_edge + 12];
			character_length += line[leading_edge + 13];
		}
		return minSymbolUnits;
   }

   @Override
   boolean tryLink(int lastColumn,
         int[] line, EdgeSegment newEdge, EdgeSegment bitmap,
         ArrayList segmentsList, HashMap segmentGroups) {
      
      int decodeResult;
      int first_nonzero = 0;

      // Buffers for decodeDigitPair().
      char[] TMPPATTERN = new char[14];
      char[] PATTERNLEFT = new char[5];
      char[] PATTERNRIGHT = new char[5];
      int[] PATTERNWIDTH = new int[14];

      ArrayList buffer = new ArrayList();

      // Walks the row: a 14-element start at 0, then 10-element pairs, then a 13-element end that
      // must finish at lastColumn - 1. Example: 14 + 10 + 13 elements need lastColumn 37. The loop
      // leaves only through a return.
      while (true) {
         if (first_nonzero == 0) {
            decodeResult = decodeDigitPair(line, first_nonzero,
                  14, 18, -1, 256, 511,
                  TMPPATTERN, PATTERNLEFT, PATTERNRIGHT, PATTERNWIDTH);
            first_nonzero += 14;
            if (decodeResult >= 256 && decodeResult < 512) {
               buffer.clear();
               decodeResult -= 256;
               int d10 = decodeResult / 16;
               int d1 = decodeResult % 16;
               // A digit of 10 marks a tie and is stored as 65535.
               if (d10 == 10) d10 = 65535;
               if (d1 == 10) d1 = 65535;
               buffer.add(new Integer(d10));
               buffer.add(new Integer(d1));
            }
            else
               return false;
         } else if (first_nonzero + 12 == lastColumn - 1) {
            decodeResult = decodeDigitPair(line, first_nonzero,
                  13, 18, -1, 512, 767,
                  TMPPATTERN, PATTERNLEFT, PATTERNRIGHT, PATTERNWIDTH);

               if (decodeResult >= 512 && decodeResult < 768) {
               decodeResult -= 512;
               int d10 = decodeResult / 16;
               int d1 = decodeResult % 16;
               if (d10 == 10) d10 = 65535;
               if (d1 == 10) d1 = 65535;
               buffer.add(new Integer(d10));
               buffer.add(new Integer(d1));
               getOrCreateSeq(
                    buffer, (useChecksum ? buffer.size() - 1 : -1), -1, newEdge, bitmap);
               return true;
            }
            else
               return false;
         } else if (first_nonzero + 12 <= lastColumn - 1) {
            decodeResult = decodeDigitPair(line, first_nonzero,
                  10, 14, -1, 0, 255,
                  TMPPATTERN, PATTERNLEFT, PATTERNRIGHT, PATTERNWIDTH);
            first_nonzero += 10;
            if (decodeResult>=0 && decodeResult < 256) {
               int d10 = decodeResult / 16;
               int d1 = decodeResult % 16;
               if (d10 == 10) d10 = 65535;
               if (d1 == 10) d1 = 65535;
               buffer.add(new Integer(d10));
               buffer.add(new Integer(d1));
            }
            else
               return false;
         } else
            return false;
      }
   }

   private boolean validateChecksum(String sequence) {
      int result1 = 0;
      int result2 = 0;
      // The last character is the check digit. Counting back from the one before it, every other
      // value is weighted 3 and the rest 1. Example: 1,2,3 gives 1 + 3*2 + 3 = 10, valid. An empty
      // sequence throws.
      char checkChar = sequence.charAt(sequence.length() - 1);
      for (int k = sequence.length() - 2; k >= 0; k -= 2)
         result1 += sequence.charAt(k);
      for (int k = sequence.length() - 3; k >= 0; k -= 2)
         result2 += sequence.charAt(k);
      return (result2 + 3 * result1 + checkChar) % 10 == 0;
   }

   // returns digit1 * 16 + digit2 (a digit of 10 marks a bad character),
   // plus 256 for 14-element and 512 for 13-element symbols, or -1 on error
   private final int decodeDigitPair(int[] line, int first_nonzero,
         int symbolLength, int CHARactERLENGTH, int totalLength, int offset1, int offset2,
         char[] tmpPattern, char[] patternLeft, char[] patternRight, int[] patternWidth) {
      if (totalLength == -1) {// have not pre-computed the length of symbol
         totalLength = 0;
         for (int i = 0; i < symbolLength; ++i)
            totalLength += line[first_nonzero + i];
      }
      // A wide element counts as two narrow: a pair is 14 units, and start and end symbols are 18.
      // base_0 is 1.5 units. Example: 10 elements totalling 140 give base_0 15, so widths 5..60
      // pass.
      int base_0 = totalLength *3/ (CHARactERLENGTH * 2);
      // check that the widths are reasonable
      for (int i = 0; i < symbolLength; ++i) {
         int tmpint = line[first_nonzero + i];
         if (tmpint < base_0/3) return -1;
         if (tmpint > base_0 *4) return -1;
      }
      for (int i = 0; i < symbolLength; ++i) {
         patternWidth[i] = line[first_nonzero + i];
         tmpPattern[i] = '0';
      }

      // The end symbol has one more wide bar than a pair, so three even elements are marked.
      int runs = (symbolLength == 13) ? 3 : 2;
      int max = 0;
      for (int q = 0; q < runs; ++q) {
         int pos0 = 0;
         max = 0;
         for (int i = 0; i < symbolLength; i += 2) {
            if (patternWidth[i] > max) {
               max = patternWidth[i];
               pos0 = i;
            }
         }
         patternWidth[pos0] = -1;
         tmpPattern[pos0] = '1';
      }
      // If another element equals the last width marked, the choice was ambiguous and the digit
      // becomes 10.
      boolean tie1 = false;
      for (int i = 0; i < symbolLength; i += 2) {
         if (patternWidth[i] == (max))
            tie1 = true;
      }
      runs = 2;
      for (int q = 0; q < runs; ++q) {
         int pos0 = 0;
         max = 0;
         for (int i = 1; i < symbolLength; i += 2) {
            if (patternWidth[i] > max) {
               max = patternWidth[i];
               pos0 = i;
            }
         }
         patternWidth[pos0] = -1;
         tmpPattern[pos0] = '1';
      }
      boolean tie2 = false;
      for (int i = 1; i < symbolLength; i += 2) {
         if (patternWidth[i] == (max))
            tie2 = true;
      }
      // The start symbol's four narrow guard elements are dropped, leaving the ten data elements
      // at 0..9.
      if (symbolLength == 14) {
         // first four elements must be '0'
         for (int q = 0; q < 4; ++q)
            if (tmpPattern[q] != '0') return -1;
         for (int q = 4; q < 14; ++q)
            tmpPattern[q - 4] = tmpPattern[q];
      }
      else if (symbolLength == 13)
         // last 3 characters are a "100"
         if (!(tmpPattern[10] == '1' && tmpPattern[11] == '0' && tmpPattern[12] == '0'))
            return -1;
      int decoded;
      for (int i = 0; i < 10; i += 2) {
         patternLeft[i / 2] = tmpPattern[i];
         patternRight[i / 2] = tmpPattern[i + 1];
      }
      String pattern1 = new String(patternLeft);
      String pattern2 = new String(patternRight);
		int digit1, digit2;
		if (tie1) digit1=10;//bad character
		else {
	      Object o = patternIndex.get(pattern1);
	      if (o == null) return -1;
	      digit1 = ((Integer)o).intValue();
		}
		if (tie2) digit2=10;//bad character
		else {
	      Object o = patternIndex.get(pattern2);
	      if (o == null) return -1;
	      digit2 = ((Integer)o).intValue();
		}
      // Example: digits 3 and 7 give 55, plus 256 for a start symbol is 311.
      decoded = digit1*16 + digit2;
      if (symbolLength == 14) decoded += 256;
      else if (symbolLength == 13) decoded += 512;
      return decoded;

   }
   @Override
   String log(String sequence) {
      // A sequence that fails the check digit is rejected with null.
      if (requireFourteen || useChecksum)
         if (!validateChecksum(sequence))
            return null;// error

      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < sequence.length(); ++i)
         buf.append((char) (sequence.charAt(i) + '0'));
      // Sets symbolLength for later getStrategy calls: 23 for 14-character sequences, otherwise 8.
      // With only requireFourteen, any other length is rejected.
      if (expandZeros && requireFourteen) {
         if (sequence.length() == 14)
            symbolLength = BarCode.ITF14;
         else
            symbolLength = BarCode.I2OF5;
      }
      else if (expandZeros)
         symbolLength = BarCode.I2OF5;
      else if (requireFourteen) {
         if (sequence.length() != 14)
            return null;
         symbolLength = BarCode.ITF14;
      }
      return new String(buf);
   }

}
