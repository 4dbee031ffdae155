/*
 * Decodes 13-digit linear barcodes, reported as BarCode.EAN13, from lines of bar and space run
 * widths. Static tables map each digit's run widths, written as a decimal number of module widths,
 * to a code that also carries its parity and any guard attached to it; OneDReader receives that
 * table. scanLine slides a seven-run window along one line and reports each end digit that carries
 * a guard through obtainRegion. tryLink first adds up line runs by length, then on a call with
 * null runs walks each sum through finishRow's state machine, retrying once with a bar-width
 * correction. decodeText then checks the mod-10 check digit and emits ASCII digits.
 */
package barcode2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class UpcEReader extends OneDReader {
  private static final boolean USE_CHECKSUM = false;
  /**
   * Five unit-width runs form the middle guard; this pattern becomes code 50, which finishRow's
   * state 6 requires.
   */
  private static final int SENTINEL_CODE = 11111;
  /**
   * Four runs per digit, summing to 7 modules (3211 is 3+2+1+1); the array index is the digit,
   * giving codes 0-9.
   */
  private static final int[] ODD_PATTERNS_A = {3211, 2221, 2122, 1411, 1132, 1231, 1114, 1312, 1213, 3112};
  /**
   * The A patterns with a leading 111 guard, 10 modules in all, giving codes 20-29.
   */
  private static final int[] ODD_PATTERNS_B = {1113211, 1112221, 1112122, 1111411, 1111132, 1111231, 1111114, 1111312, 1111213, 1113112};
  /**
   * The A patterns followed by a 111 guard, giving codes 40-49.
   */
  private static final int[] ODD_PATTERNS_C = {3211111, 2221111, 2122111, 1411111, 1132111, 1231111, 1114111, 1312111, 1213111, 3112111};
  /**
   * Codes 10-19; finishRow treats any left-half code of 10 or more as B parity.
   */
  private static final int[] EVEN_PATTERNS = {1123, 1222, 2212, 1141, 2311, 1321, 4111, 2131, 3121, 2113};
  private static final int[] EVEN_PATTERNS_EXT = {1111123, 1111222, 1112212, 1111141, 1112311, 1111321, 1114111, 1112131, 1113121, 1112113};
  /**
   * The array index is the leading digit implied by the A/B parity of the six left-half codes.
   */
  private static final String[] PARITY_PATTERNS = {"AAAAAA", "AABABB", "AABBAB", "AABBBA", "ABAABB", "ABBAAB", "ABBBAA", "ABABAB", "ABABBA", "ABBABA"};
  private static HashMap ENCODE_TABLE = null;
  private static HashMap PARITY_TABLE = null;
  static {
    ENCODE_TABLE = new HashMap();
    PARITY_TABLE = new HashMap();
    // Each code is the digit plus ten times its table's position: A, even, guarded A, guarded
    // even, A with trailing guard.
    for (int i=0; i<10; i++) {
      ENCODE_TABLE.put(new Integer(ODD_PATTERNS_A[i]), new Integer(i));
    }
    for (int i=0; i<10; i++) {
      ENCODE_TABLE.put(new Integer(EVEN_PATTERNS[i]), new Integer(10 + i));
    }
    for (int i=0; i<10; i++) {
      ENCODE_TABLE.put(new Integer(ODD_PATTERNS_B[i]), new Integer(20 + i));
    }
    for (int i=0; i<10; i++) {
      ENCODE_TABLE.put(new Integer(EVEN_PATTERNS_EXT[i]), new Integer(30 + i));
    }
    for (int i=0; i<10; i++) {
      ENCODE_TABLE.put(new Integer(ODD_PATTERNS_C[i]), new Integer(40 + i));
    }
    ENCODE_TABLE.put(new Integer(SENTINEL_CODE), new Integer(50));
    for (int i=0; i<10; i++) {
      PARITY_TABLE.put(PARITY_PATTERNS[i], new Integer(i));
    }
  }
  /**
   * Divides digitWidth in scanLine, so it must be non-zero; larger values lower the width bound
   * applied to neighbouring runs.
   */
  private int quietZoneMode;

  UpcEReader(DebugOverlay host, int threadCount, int quietZoneMode) {
    super(ENCODE_TABLE, host, threadCount);
    this.quietZoneMode = quietZoneMode;
  }

  @Override
  int getSymbology() {
    return BarCode.EAN13;
  }

  @Override
  int symbolCount(int runCount) {
    // Only a line of 168-109 runs is accepted, and that run count is returned unchanged. Any other
    // count gives -1.
    if (runCount != 168-109) return -1;
    // 59 runs are 3 guard + 6×4 + 5 middle + 6×4 + 3 guard, matching finishRow's 7 + 5×4 + 5 + 5×4
    // + 7.
    return 168-109;
  }

  @Override
  boolean allowsWholeReadingVote() { 
    return true;
  }

  @Override
  double getStartEdgeGap() { 
      return 9.5;
  }

  @Override
  double getEndEdgeGap() {
    return 9.5;
  }

  @Override
  final int scanLine(int x, int y, int runCount,
                    int[] runs, int direction, int threshold, int threadIndex) {
    // Run 0 is the run before the first window; when it is zero-width, the window starts two runs
    // later.
    int startIndex = (runs[0] == 0 ? 3 : 1);
    int digitRun = runs[startIndex];
    for (int k = 1; k < 7; k++) digitRun += runs[startIndex+k]; // sum of the runs of one digit
    int[] scaled = new int[10];
    int[] work = new int[10];
    int[] residue = new int[10];
    int lowestRun = Integer.MAX_VALUE;
    while (startIndex + 7 <= runCount) {
      // Seventy percent of the window's sum; runs 10,10,10,30,20,10,10 give 100 and a digitWidth
      // of 70.
      int digitWidth = 7 * digitRun / 10;
      // A narrow run before the window or a wide run after it means the window is read as a digit
      // plus trailing guard; otherwise it is read as a leading guard plus digit.
      if (((startIndex != 1) && (runs[startIndex-1] <= (digitWidth / quietZoneMode))) || (runs[startIndex+7] >= digitWidth)) {
        // trailing digit followed by its guard (codes 40-49)
        if ((runs[startIndex-1] < digitWidth) && ((startIndex+7 == runCount-1) || (runs[startIndex+7] > (digitWidth/quietZoneMode)))) {
          // Seven runs spanning 10 modules, accepting only codes 40-49.
          int r = decodeDigit(runs, startIndex, 7, 10, 40, 49, scaled, work, residue);
          if (r >= 0) {
            obtainRegion(x, y, runs, startIndex, 7, direction, r, false, threshold, threadIndex);
            // Tracks the narrowest window that decoded, so the method returns Integer.MAX_VALUE
            // when nothing decoded.
            if (digitRun < lowestRun) lowestRun = digitRun;
          }
        }
      } else {
        // leading digit preceded by its guard (codes 20-39)
        int r = decodeDigit(runs, startIndex, 7, 10, 20, 39, scaled, work, residue);
        if (r >= 0) {
          obtainRegion(x, y, runs, startIndex, 7, direction, r, true, threshold, threadIndex);
          if (digitRun < lowestRun) lowestRun = digitRun;
        }
      }
      // slide the window by one bar/space pair
      digitRun = digitRun - (runs[startIndex] + runs[startIndex+1]);
      startIndex += 2;
      // Keeps digitRun equal to the sum of runs startIndex to startIndex+6.
      digitRun = digitRun + (runs[startIndex+5] + runs[startIndex+6]);
    }
    return lowestRun;
  }

  @Override
  boolean tryLink(int runCount, int[] runs,
                         EdgeSegment leftEdge, EdgeSegment rightEdge,
                         ArrayList sums, HashMap sumCounts) {
    // A non-null runs array means collect this line; null means decode everything collected.
    if (runs != null) { // collecting
      int[] pattern = null;
      // If no sum has this length, the loop leaves pattern at the last entry, so the length check
      // below decides whether a new array is needed.
      for (Iterator iterator = sums.iterator(); iterator.hasNext(); ) {
        pattern = (int[]) iterator.next();
        if (pattern.length == runCount) {
          break;
        }
      }
      // Rows are grouped by run count. Each row's runs are added into one shared array per length,
      // and sumCounts records how many rows were summed into it.
      if ((pattern == null) || (pattern.length != runCount)) {
        pattern = new int[runCount];
        sums.add(pattern);
        sumCounts.put(pattern, new Integer(0));
      }
      for (int i = 0; i < runCount; i++) {
        pattern[i] += runs[i];
      }
      int count = ((Integer) sumCounts.get(pattern)).intValue();
      sumCounts.put(pattern, new Integer(count + 1));
      return true;
    } else { // decoding
      for (Iterator iterator = sums.iterator(); iterator.hasNext(); ) {
        int[] pattern = (int[]) iterator.next();
        int count = ((Integer) sumCounts.get(pattern)).intValue();
        // The first pass uses the raw sums; only if it fails is the correction pass run, which
        // edits the pattern in place.
        if (!finishRow(pattern, leftEdge, rightEdge, count, false)) {
          finishRow(pattern, leftEdge, rightEdge, count, true);
        }
      }
      sums.clear();
      return false;
    }
  }

  private boolean finishRow(int[] pattern,
                            EdgeSegment leftEdge, EdgeSegment rightEdge,
                            int rowCount, boolean corrected) {
    // pos is the next run to read; states 0-12 are the start digit, five left digits, middle
    // guard, five right digits and end digit.
    int pos = 0;
    int currentState = 0;
    int[] scaled = new int[10];
    int[] work = new int[10];
    int[] residue = new int[10];
    ArrayList digits = new ArrayList();
    while (true) {
      if (currentState == 0) {
        int value = decodeDigit(pattern, pos, 7, 10, 20, 39, scaled, work, residue);
        if ((value >= 20) && (value < 40)) {
          pos += 7;
          currentState = 1;
          digits.clear();
          // Subtracting 20 keeps 0-19, so parity survives until the parity string is built.
          digits.add(new Integer(value - 20));
          if (leftEdge.getBwBound() == rightEdge.getBwBound()) {
            int correction = corrected ? computeCorrection(pattern) : 0;
            if (correction != 0) {
              // Touches runs 7 to 58: odd indices gain the correction and even indices lose it, so
              // each pair's total width is unchanged.
              for (int k = pos; k < pos + 26 + 26; k += 2) {
                pattern[k] = pattern[k] + correction;
                pattern[k + 1] = pattern[k + 1] - correction;
              }
            }
          }
          continue;
        }
      } else if ((currentState > 0) && (currentState < 6)) {
        // remaining digits of the left half
        int value = decodeDigit(pattern, pos, 4, 7, 0, 19, scaled, work, residue);
        if ((value >= 0) && (value < 20)) {
          pos += 4;
          currentState++;
          digits.add(new Integer(value));
          continue;
        }
      } else if (currentState == 6) {
        // middle guard
        if (decodeDigit(pattern, pos, 5, 5, 50, 50, scaled, work, residue) == 50) {
          pos += 5;
          currentState = 7;
          continue;
        }
      } else if ((currentState > 6) && (currentState < 12)) {
        // digits of the right half
        int value = decodeDigit(pattern, pos, 4, 7, 0, 9, scaled, work, residue);
        // Right-half digits accept only A codes 0-9.
        if ((value >= 0) && (value < 10)) {
          pos += 4;
          currentState++;
          digits.add(new Integer(value));
          continue;
        }
      } else if (currentState == 12) {
        int value = decodeDigit(pattern, pos, 7, 10, 40, 49, scaled, work, residue);
        if (value >= 40) {
          digits.add(new Integer(value - 40));
          StringBuffer s = new StringBuffer();
          // Codes 4,7,12,5,16,11 give "AABABB", which PARITY_TABLE maps to a leading digit of 1.
          for (int m = 0; m < 6; m++) {
            int code = ((Integer) digits.get(m)).intValue();
            s.append(code >= 10 ? "B" : "A");
          }
          String matchStr = new String(s);
          // the parity of the left half encodes the leading digit
          if (PARITY_TABLE.containsKey(matchStr)) {
            // The leading digit goes in front, giving 13 entries with the right-half codes last.
            digits.add(0, PARITY_TABLE.get(matchStr));
            getOrCreateSeq(digits, 12, -1, leftEdge, rightEdge).setCount(rowCount);
            return true;
          }
        }
      }
      // Any state whose pattern fails to match ends the walk with false.
      return false;
    }
  }

  @Override protected boolean isSkippable() { return true; }

  // Half the gap between the mean of runs 0 and 2 and run 1.
  private int computeCorrection(int[] pattern) {
    // Runs 12, 8, 12 give (12 - 8) / 2 = 2.
    return ((pattern[0] + pattern[2]) / 2 - pattern[1]) / 2;
  }

  /**
   * Counting back from the check digit, alternate digits take weight 3 and 1; for 4006381333931,
   * 3×23 + 20 = 89 and 10 - 9 = 1 matches.
   */
  private boolean isValidChecksum(String message) {
    int endOffset = message.length() - 1;
    char checkDigit = message.charAt(endOffset);
    int checksum = 0;
    for (int i = endOffset - 1; i >= 0; i -= 2) {
      // Chars hold digit codes 0-19, not ASCII digits, so values of 10 or more are reduced.
      int digit = message.charAt(i);
      if (digit >= 10) {
        digit -= 10;
      }
      checksum += 3 * digit;
    }
    for (int i = endOffset - 2; i >= 0; i -= 2) {
      int digit = message.charAt(i);
      if (digit >= 10) {
        digit -= 10;
      }
      checksum += digit;
    }
    // Passes when 10 minus the sum's last digit equals the check digit, or when both the check
    // digit and that last digit are 0.
    if ((10 - checksum % 10 != checkDigit) && ((checkDigit != 0) || (checksum % 10 != 0))) {
      return false;
    }
    return true;
  }

  // Converts the decoded digit codes to ASCII digits once the check digit is verified.
  @Override
  String decodeText(String codedMessage) {
    // Returns null for a failed checksum.
    if (!isValidChecksum(codedMessage)) return null;
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < codedMessage.length(); i++) {
      int digit = codedMessage.charAt(i);
      if (digit >= 10) {
        digit -= 10;
      }
      s.append((char) ('0' + digit));
    }
    return new String(s);
  }
}
