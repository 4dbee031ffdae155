/*
 * Reads digit pairs from run-length rows; in each symbol the even-indexed elements carry one digit
 * and the odd-indexed elements the other, each as a wide and narrow pattern. scanLine slides a
 * 14-element window along a row to find start and end symbols and report their regions. tryLink
 * decodes a whole row as a start symbol, middle pairs and an end symbol into a digit list.
 * decodeDigitPair does the width classification for both, and decodeText checks the optional check
 * digit, turns raw values into text and sets the symbology field that getSymbology returns
 * afterwards.
 */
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
    * Each string marks one digit's wide elements with '1'; every pattern has exactly two wide
    * elements out of five, and its index is the digit value.
    */
   private static final String[] DIGIT_PATTERNS = {
         "00110", "10001", "01001", "11000", "00101",
         "10100", "01100", "00011", "10010", "01010"
   };
   static private HashMap patternIndex = null;
   static {
      // Filled once when the class loads; maps each pattern string to its digit as an Integer.
      patternIndex = new HashMap();
      for (int i = 0; i < DIGIT_PATTERNS.length; ++i)
         patternIndex.put(DIGIT_PATTERNS[i], new Integer(i));
   }
   /**
    * Also turns on whole reading votes and makes tryLink pass the last digit as the check
    * position.
    */
   private boolean useChecksum;
   /**
    * Sets the quiet zone test in scanLine: a larger value accepts a narrower element beside the
    * window.
    */
   private int quietZoneMode;

   private boolean readI2of5;

   /**
    * Returned by getSymbology. decodeText() sets it to ITF14 or I2OF5, so it follows the last
    * decoded sequence.
    */
   private int symbology = BarCode.I2OF5;
   private boolean readItf14;

   QrDecoder(DebugOverlay overlay, int threadCount,
         boolean useCheckChar, boolean readI2of5, boolean readItf14,
         int quietZoneMode) {
      super(overlay, threadCount);
      useChecksum = useCheckChar;
      this.readI2of5 = readI2of5;
      this.readItf14 = readItf14;
      this.quietZoneMode = quietZoneMode;
   }

   @Override
   int getSymbology() {
      return symbology;
   }

   @Override
   int symbolCount(int runCount) {
      // Accepts counts of 27 or more that end in 7. 27 gives 0, 37 gives 2, and 47 gives 4.
      return (runCount < 27 || (runCount % 10 != 7)) ? -1 : (runCount - 27) / 5;
   }

   @Override
   boolean allowsWholeReadingVote() {
      return useChecksum;
   }

   @Override
   double getStartEdgeGap() {
      return 0.;
   }

   @Override
   double getEndEdgeGap() {
         return 0.;
   }

   @Override
   final int scanLine(int x, int y, int runCount,
         int[] line, int direction,
         int threshold, int threadIndex) {

		// If line[0] is zero, windows start at index 3, otherwise at 1; they then move in steps of
		// two, so every window begins on an element of the same parity.
		int first_nonzero = (0 == line[0]) ? 3 : 1;
		// Sum of the 14 elements from first_nonzero; it is kept current as the window slides
		// instead of being summed again.
		int windowWidth=line[first_nonzero];
      for (int i = 1; i < 14; ++i)
			windowWidth += line[first_nonzero + i];
      int minSymbolUnits = Integer.MAX_VALUE;
	
		int leading_edge = first_nonzero;
      // Buffers for decodeDigitPair().
      char[] tmpPattern = new char[14];
      // Allocated once per call and reused by every decodeDigitPair call in the loop.
      char[] patternLeft = new char[5];
      char[] patternRight = new char[5];
      int[] patternWidth = new int[14];

      // An element beside the window must exceed the window length divided by 2 * quietZoneMode.
      int quietDivisor = 2 * quietZoneMode;
	
		// assemblage loop
		while (leading_edge + 13 < runCount) {
			
			// length of the first 13 elements of the window
			int shortWidth = windowWidth - line[leading_edge + 13];
			// Start symbol test: an element must follow the window, the element before must be the
			// first one or wider than windowWidth / quietDivisor, and the element after must be
			// under half the window. Example: quietZoneMode 2 and windowWidth 120 need the element
			// before to exceed 30 and the one after to be below 60.
			if ((leading_edge + 14 < runCount)
				&& ((leading_edge == 1) || (line[leading_edge - 1]>windowWidth/quietDivisor))
				&& (line[leading_edge + 14] < windowWidth/2)) {
            // check for entire pattern
            int decoded = decodeDigitPair(line, leading_edge,
               14, 18, windowWidth, 256, 511,
               tmpPattern, patternLeft, patternRight, patternWidth);
				if (decoded != -1) {
					// Leaves digit1 * 16 + digit2; the start symbol reports its first digit, and
					// 10 marks a tie, so only 0..9 is kept.
					decoded -= 256;
					int digit = decoded / 16;
					if (digit < 10) {
						obtainRegion( x, y, line, leading_edge, 14,
                  		direction, digit, true, threshold, threadIndex);	
						if (windowWidth < minSymbolUnits)
							minSymbolUnits = windowWidth;
					}
				}
			} 
			else if ((line[leading_edge - 1] < shortWidth / 2)
				&& ((leading_edge + 13 == runCount - 1) || (line[leading_edge + 13] > shortWidth/quietDivisor))) {
				// check for entire pattern
            int decoded = decodeDigitPair(line, leading_edge,
                  13, 18, shortWidth, 512, 767,
                  tmpPattern, patternLeft, patternRight, patternWidth);

				// This end symbol branch runs only when the start test fails, the element before
				// is under half of shortWidth, and the element after is the last run or wider than
				// shortWidth / quietDivisor.
				if (decoded != -1) {
					// Subtracting 512 leaves digit1 * 16 + digit2; the end symbol reports its
					// second digit.
					decoded -= 512;
					int digit = decoded % 16;

					if (digit < 10) {
						obtainRegion( x, y, line, leading_edge, 13,
                  		direction, digit, false, threshold, threadIndex);	
						// The minimum here is also taken from the full 14-element windowWidth, not
						// from shortWidth.
						if (windowWidth< minSymbolUnits)
							minSymbolUnits = windowWidth;
					}
				}
			}
         // Slides the window by two elements: the two leaving runs are subtracted and the two
         // entering at the new leading_edge + 12 and + 13 are added, so window 1..14 becomes
         // 3..16.
         windowWidth -= line[leading_edge];
			++leading_edge;
			windowWidth -= line[leading_edge];
			++leading_edge;
			windowWidth += line[leading_edge + 12];
			windowWidth += line[leading_edge + 13];
		}
		// The narrowest window width that gave a symbol, or Integer.MAX_VALUE if none did.
		return minSymbolUnits;
   }

   @Override
   boolean tryLink(int runCount,
         int[] line, EdgeSegment leftEdge, EdgeSegment rightEdge,
         ArrayList rowSums, HashMap rowCounts) {
      
      int decodeResult;
      // Index in line of the next symbol to decode.
      int pos = 0;

      // Buffers for decodeDigitPair().
      char[] tmpPattern = new char[14];
      char[] patternLeft = new char[5];
      char[] patternRight = new char[5];
      int[] patternWidth = new int[14];

      // Receives two values per symbol: first the even-element digit, then the odd-element digit.
      ArrayList digits = new ArrayList();

      // Walks the row: a 14-element start at 0, then 10-element pairs, then a 13-element end that
      // must finish at runCount - 1. Example: 14 + 10 + 13 elements need runCount 37. The loop
      // leaves only through a return.
      while (true) {
         // The start symbol takes 14 elements, and its four leading elements must not be marked
         // wide.
         if (pos == 0) {
            decodeResult = decodeDigitPair(line, pos,
                  14, 18, -1, 256, 511,
                  tmpPattern, patternLeft, patternRight, patternWidth);
            pos += 14;
            if (decodeResult >= 256 && decodeResult < 512) {
               // The list is cleared only once the start symbol decodes.
               digits.clear();
               decodeResult -= 256;
               int d10 = decodeResult / 16;
               int d1 = decodeResult % 16;
               // A tie gives 10, which is stored as 65535, so the sequence keeps its length while
               // holding a value no digit has.
               if (d10 == 10) d10 = 65535;
               if (d1 == 10) d1 = 65535;
               digits.add(new Integer(d10));
               digits.add(new Integer(d1));
            }
            else
               return false;
         } else if (pos + 12 == runCount - 1) {
            // This branch is tested before the middle branch, so when exactly 13 elements remain
            // they are read as the end symbol and never as a pair.
            decodeResult = decodeDigitPair(line, pos,
                  13, 18, -1, 512, 767,
                  tmpPattern, patternLeft, patternRight, patternWidth);

               if (decodeResult >= 512 && decodeResult < 768) {
               decodeResult -= 512;
               int d10 = decodeResult / 16;
               int d1 = decodeResult % 16;
               if (d10 == 10) d10 = 65535;
               if (d1 == 10) d1 = 65535;
               digits.add(new Integer(d10));
               digits.add(new Integer(d1));
               // With useChecksum, the index of the last digit is passed as the check position;
               // otherwise -1 is passed.
               getOrCreateSeq(
                    digits, (useChecksum ? digits.size() - 1 : -1), -1, leftEdge, rightEdge);
               return true;
            }
            else
               return false;
         } else if (pos + 12 <= runCount - 1) {
            // A middle pair is 10 elements and 14 units. If too few elements remain afterwards,
            // the final else returns false.
            decodeResult = decodeDigitPair(line, pos,
                  10, 14, -1, 0, 255,
                  tmpPattern, patternLeft, patternRight, patternWidth);
            pos += 10;
            // A -1 from decodeDigitPair ends the walk with false.
            if (decodeResult>=0 && decodeResult < 256) {
               int d10 = decodeResult / 16;
               int d1 = decodeResult % 16;
               if (d10 == 10) d10 = 65535;
               if (d1 == 10) d1 = 65535;
               digits.add(new Integer(d10));
               digits.add(new Integer(d1));
            }
            else
               return false;
         } else
            return false;
      }
   }

   /**
    * Weights the digits from the right: those at length-2, length-4 and so on count three times,
    * and those at length-3, length-5 and so on count once. The final check digit must bring the
    * total to a multiple of 10. The characters hold raw values 0..9, not ASCII digits. Example: 1,
    * 2, 3, 6 give 3 * (3 + 1) + 2 + 6 = 20, which passes.
    */
   private boolean validateChecksum(String sequence) {
      int result1 = 0;
      int result2 = 0;
      char checkChar = sequence.charAt(sequence.length() - 1);
      for (int k = sequence.length() - 2; k >= 0; k -= 2)
         result1 += sequence.charAt(k);
      for (int k = sequence.length() - 3; k >= 0; k -= 2)
         result2 += sequence.charAt(k);
      return (result2 + 3 * result1 + checkChar) % 10 == 0;
   }

   // returns digit1 * 16 + digit2 (a digit of 10 marks a bad character),
   // plus 256 for 14-element and 512 for 13-element symbols, or -1 on error
   private final int decodeDigitPair(int[] line, int start,
         int count, int units, int totalLength, int minCode, int maxCode,
         char[] tmpPattern, char[] patternLeft, char[] patternRight, int[] patternWidth) {
      // A value of -1 asks for the sum of the count elements from start.
      if (totalLength == -1) {// have not pre-computed the length of symbol
         totalLength = 0;
         for (int i = 0; i < count; ++i)
            totalLength += line[start + i];
      }
      // A wide element counts as two narrow: a pair is 14 units, and start and end symbols are 18.
      // base is 1.5 units. Example: 10 elements totalling 140 give base 15, so widths 5..60
      // pass.
      int base = totalLength *3/ (units * 2);
      // check that the widths are reasonable
      for (int i = 0; i < count; ++i) {
         // Any element under a third of base or over four times base rejects the window.
         int width = line[start + i];
         if (width < base/3) return -1;
         if (width > base *4) return -1;
      }
      // The buffers are shared across calls, so widths are copied and the pattern is reset to all
      // '0' each time.
      for (int i = 0; i < count; ++i) {
         patternWidth[i] = line[start + i];
         tmpPattern[i] = '0';
      }

      // The 13-element end symbol needs one more wide even element, because its index 10 must be
      // wide.
      int wideCount = (count == 13) ? 3 : 2;
      int max = 0;
      // Each pass marks the widest remaining even element '1' and sets its width to -1 so it is
      // not chosen again; max keeps the width of the last one marked.
      for (int q = 0; q < wideCount; ++q) {
         int widest = 0;
         max = 0;
         for (int i = 0; i < count; i += 2) {
            if (patternWidth[i] > max) {
               max = patternWidth[i];
               widest = i;
            }
         }
         patternWidth[widest] = -1;
         tmpPattern[widest] = '1';
      }
      // If an unmarked even element equals that last width, the wide and narrow split is
      // ambiguous, so the first digit becomes 10. Example: widths 30, 30, 30 with two wide leave a
      // third 30.
      boolean tie1 = false;
      for (int i = 0; i < count; i += 2) {
         if (patternWidth[i] == (max))
            tie1 = true;
      }
      // Odd-indexed elements always have exactly two marked wide.
      wideCount = 2;
      for (int q = 0; q < wideCount; ++q) {
         int widest = 0;
         max = 0;
         for (int i = 1; i < count; i += 2) {
            if (patternWidth[i] > max) {
               max = patternWidth[i];
               widest = i;
            }
         }
         patternWidth[widest] = -1;
         tmpPattern[widest] = '1';
      }
      boolean tie2 = false;
      for (int i = 1; i < count; i += 2) {
         if (patternWidth[i] == (max))
            tie2 = true;
      }
      // Shifting left by four drops the start elements, so the pair lands at tmpPattern 0..9.
      if (count == 14) {
         // first four elements must be '0'
         for (int q = 0; q < 4; ++q)
            if (tmpPattern[q] != '0') return -1;
         for (int q = 4; q < 14; ++q)
            tmpPattern[q - 4] = tmpPattern[q];
      }
      else if (count == 13)
         // last 3 characters are a "100"
         if (!(tmpPattern[10] == '1' && tmpPattern[11] == '0' && tmpPattern[12] == '0'))
            return -1;
      int decoded;
      // Even positions spell the first digit's pattern, and odd positions spell the second's.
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
	      // A pattern not in the table rejects the window.
	      if (o == null) return -1;
	      digit1 = ((Integer)o).intValue();
		}
		if (tie2) digit2=10;//bad character
		else {
	      Object o = patternIndex.get(pattern2);
	      if (o == null) return -1;
	      digit2 = ((Integer)o).intValue();
		}
      // Example: digits 3 and 7 give 55, or 311 for a start symbol and 567 for an end symbol.
      decoded = digit1*16 + digit2;
      if (count == 14) decoded += 256;
      else if (count == 13) decoded += 512;
      return decoded;

   }
   @Override
   String decodeText(String sequence) {
      // A failed check digit returns null.
      if (readItf14 || useChecksum)
         if (!validateChecksum(sequence))
            return null;// error

      StringBuffer buf = new StringBuffer();
      // Adding '0' turns raw values into ASCII digits, so 7 becomes '7'.
      for (int i = 0; i < sequence.length(); ++i)
         buf.append((char) (sequence.charAt(i) + '0'));
      // Sets symbology for later getSymbology calls: ITF14 for 14-character sequences, otherwise
      // I2OF5. With only readItf14, any other length is rejected.
      if (readI2of5 && readItf14) {
         if (sequence.length() == 14)
            symbology = BarCode.ITF14;
         else
            symbology = BarCode.I2OF5;
      }
      else if (readI2of5)
         symbology = BarCode.I2OF5;
      else if (readItf14) {
         if (sequence.length() != 14)
            return null;
         symbology = BarCode.ITF14;
      }
      return new String(buf);
   }

}
