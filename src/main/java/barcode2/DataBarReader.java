/*
 * Finds and decodes a two-sided barcode from image runs. scanLine slides a five-run window along
 * each row; where one pair of runs is 4 to 9 times as wide as the adjacent pair, it turns three
 * runs into one of nine finder values and hands the spot to obtainRegion. filterCandidates then
 * re-reads each left edge (candidates) and right edge (results) along lines beside it, where
 * findEdge votes over many traceRun scans that decode eight runs by combinatorial ranking, and
 * refineCandidate packs both readings into EdgeSegment.index. tryLink accepts a left/right pair
 * only when the combined check residue matches both finder values, and decodeText turns the
 * resulting number into 13 digits plus a check digit.
 */
package barcode2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class DataBarReader extends SegmentBuilder {

  private static final boolean DEBUG = false;

  /**
   * The nine accepted finder keys; decodeCharacter compares three module counts packed as decimal
   * digits against these values, and a match's position here (0 to 8) becomes the finder value.
   */
  private static final int[] KEYS = new int[] {
    0b0101111110, 0b0101100011, 0b0101010001, 0b0100111111, 0b0100010010,
    0b0100000000, 0b0011101110, 0b0010011101, 0b0010001011
  };

  /**
   * One row per weightSet value (1 to 4, used as row weightSet - 1); each row weights the eight
   * element widths, and the weighted sum is reduced mod 79 into the low two digits of a key.
   */
  private static final int[][] WEIGHTS = {{1,3,9,27,2,6,18,54},
      {4,12,36,29,8,24,72,58}, {16,48,65,37,32,17,51,74},
      {64,34,23,69,49,68,46,59}};

  private static HashMap keyIndex = null;

  static {
    // Reverse lookup from each KEYS value to its position, filled once at class load so
    // decodeCharacter can match by value.
    keyIndex = new HashMap();
    for (int i = 0; i < 9; i++) {
      keyIndex.put(new Integer(KEYS[i]), new Integer(i));
    }
  }

  DataBarReader(DebugOverlay host, int threadCount) {
    super(host, threadCount);
  }

  /* implementations of the template methods */

  @Override
  int getSymbology() {
    return BarCode.RSS14;
  }

  @Override
  int symbolCount(int runCount) {
    // Only a row of exactly 27 runs is accepted; every other count gives -1.
    return runCount == 27 ? 27 : -1;
  }

  @Override
  boolean allowsWholeReadingVote() {
    return true;
  }

  @Override
  double getStartEdgeGap() {
    return 0;
  }

  @Override
  double getEndEdgeGap() {
    return 0;
  }

  /**
   * Returns the pixel width of the narrowest five-run window that yielded a finder, or
   * Integer.MAX_VALUE when none did.
   */
  @Override
  final int scanLine(int x, int y, int runCount, int[] runs, int direction,
      int threshold, int level) {
    int iRun = 0;
    // A zero-width leading run is skipped, so the first window starts at run 1 and the parity test
    // below treats it as odd.
    if (runs[0] == 0) {
      iRun = 1;
    }
    // sumRun is the pixel width of the current five-run window, kept current by the slide at the
    // end of each pass.
    int sumRun = runs[iRun];
    for (int i = 1; i < 5; i++) {
      sumRun += runs[iRun + i];
    }
    int minWindowSum = Integer.MAX_VALUE;
    int[] sums = new int[3], ratios = new int[3], widths = new int[3];
    for ( ; iRun + 5 <= runCount; iRun++) {
      // Even windows are read as a left finder with the wide pair at runs 1 and 2, decoded from
      // iRun; odd windows mirror this with the wide pair at runs 2 and 3, decoded from iRun + 2 in
      // reverse order. Integer division: a 40-pixel pair against 8 gives 5 and passes, against 11
      // gives 3 and fails.
      if (iRun % 2 == 0) {
        int ratio = (runs[iRun + 1] + runs[iRun + 2]) /
            (runs[iRun + 3] + runs[iRun + 4]);
        if (ratio >= 4 && ratio <= 9) {
          int character = decodeCharacter(runs, iRun, true, sums, ratios, widths);
          if (character >= 0) {
            obtainRegion(x, y, runs, iRun, 5, direction,
                character, true, threshold, level);
            if (sumRun < minWindowSum) {
              minWindowSum = sumRun;
            }
          }
        }
      } else {
        int ratio = (runs[iRun + 2] + runs[iRun + 3]) /
            (runs[iRun + 0] + runs[iRun + 1]);
        if (ratio >= 4 && ratio <= 9) {
          int character = decodeCharacter(runs, iRun + 2, false, sums, ratios, widths);
          if (character >= 0) {
            obtainRegion(x, y, runs, iRun, 5, direction,
                character, false, threshold, level);
            if (sumRun < minWindowSum) {
              minWindowSum = sumRun;
            }
          }
        }
      }
      // slide the five-run window one run further
      sumRun -= runs[iRun];
      sumRun += runs[iRun + 5];
    }
    return minWindowSum;
  }

  @Override
  boolean tryLink(int runCount, int[] runs, EdgeSegment left, EdgeSegment right, ArrayList rowSums,
      HashMap rowCounts) {
    // The low two digits of each index are residues below 79; their sum mod 79 is stretched to
    // 0..80 by skipping 8 and 72, so keyH / 9 and keyH % 9 each land in 0..8, the finder value
    // range. Example: residues 50 and 40 give 11, then 12, which needs left value 1 and right
    // value 3.
    int keyH = (left.index % 100 + right.index % 100) % 79;
    // skip the values 8 and 72
    if (keyH >= 8) {
      keyH++;
    }
    if (keyH >= 72) {
      keyH++;
    }
    if (keyH / 9 == left.getPatternValue() && keyH % 9 == right.getPatternValue()) {
      // The parts above the residue (index / 100) are combined in long arithmetic into the key
      // string; this depends on index having been written by refineCandidate.
      String key = Long.toString(4537077L * (left.index / 100) + right.index / 100);
      getPending().add(new BarCode(key, 13, -1, left, right,
          getSymbology(), host));
      return true;
    }
    return false;
  }

  @Override
  void pruneDuplicates() {
    super.pruneDuplicates();
    // Each pending pair's segments are merged both ways, then both edges are shifted by
    // orientCandidate, the left one with the opposite sign.
    for (Iterator iter = getPending().iterator(); iter.hasNext(); ) {
      BarCode barCode = (BarCode) iter.next();
      EdgeSegment l = barCode.getLeftEdge();
      EdgeSegment r = barCode.getRightEdge();
      Edge lS = l.getSegment();
      Edge rS = r.getSegment();
      lS.mergeWith(rS);
      rS.mergeWith(lS);

      orientCandidate(l, true);
      orientCandidate(r, false);
    }
  }

  /* private logic */

  private void orientCandidate(EdgeSegment e, boolean isLeft) {
    // Shifts the edge by about 4/3 of its width: with slope s and distance d, a = d/(1+s²) and b =
    // d·s/(1+s²), truncated. Example: width 15 gives d = 20; slope 0 gives (20, 0), slope 1 gives
    // (10, 10).
    double slope = e.getGradient();
    int adjTranslate = e.getWidth() * 20 / 15;
    int dir = e.getDirection();
    double scale = Math.sqrt(slope * slope + 1);
    double cosT = slope / scale;
    double sinT = 1 / scale;
    int a, b;
    a = (int) (adjTranslate * sinT * sinT);
    b = (int) (adjTranslate * sinT * cosT);

    // Directions 90 and 270 negate b or a, 180 and 360 swap the components with one sign flip, and
    // any other direction leaves (a, b) as computed.
    switch (dir) {
    case 90:
      b = -b;
      break;
    case 180:
      int h = a;
      a = -b;
      b = h;
      break;
    case 270:
      a = -a;
      break;
    case 360:
      int c = a;
      a = b;
      b = -c;
      break;
    }
    if (isLeft) {
      a = -a;
      b = -b;
    }
    e.translate(a, b);
  }

  /**
   * Keeps only the left edges (candidates) and right edges (results) that refineCandidate can
   * decode; that call also writes each survivor's index, which tryLink later reads.
   */
  void filterCandidates(BarcodeReader reader) {
    EdgeSegment candidate;
    ArrayList filtered = new ArrayList();
    for (Iterator cIter = candidates.iterator(); cIter.hasNext(); ) {
      candidate = (EdgeSegment) cIter.next();
      if (refineCandidate(candidate, true, reader)) {
        filtered.add(candidate);
      }
    }
    candidates = filtered;
    filtered = new ArrayList();
    for (Iterator cIter = results.iterator(); cIter.hasNext(); ) {
      candidate = (EdgeSegment) cIter.next();
      if (refineCandidate(candidate, false, reader)) {
        filtered.add(candidate);
      }
    }
    results = filtered;
  }

  private boolean refineCandidate(EdgeSegment e, boolean isLeft,
      BarcodeReader reader) {
    // Right edges use a negative offset, so their shifted line lies on the other side of the
    // segment.
    int adjTranslate = e.getWidth();
    if (!isLeft) {
      adjTranslate = -adjTranslate;
    }

    int dir = e.getDirection();
    e.getBwBound();

    PointD start = e.getSegment().getStart();
    PointD end = e.getSegment().getEnd();

    double x0 = start.getX();
    double y0 = start.getY();
    double x1 = end.getX();
    double y1 = end.getY();

    PointD shiftedStart = null;
    PointD shiftedEnd = null;

    // The offset moves along x for directions 90 and 270 and along y for 180 and 360; any other
    // direction leaves both points null.
    switch (dir) {
    case 90:
      shiftedStart = new PointD(x0 + adjTranslate, y0);
      shiftedEnd = new PointD(x1 + adjTranslate, y1);
      break;
    case 180:
      shiftedStart = new PointD(x0, y0 + adjTranslate);
      shiftedEnd = new PointD(x1, y1 + adjTranslate);
      break;
    case 270:
      shiftedStart = new PointD(x0 - adjTranslate, y0);
      shiftedEnd = new PointD(x1 - adjTranslate, y1);
      break;
    case 360:
      shiftedStart = new PointD(x0, y0 - adjTranslate);
      shiftedEnd = new PointD(x1, y1 - adjTranslate);
      break;
    }

    // project the shifted end points onto the segment
    PointD startCross = e.getSegment().intersect(shiftedStart);
    PointD endCross = e.getSegment().intersect(shiftedEnd);

    // The first pass starts on the segment itself; its result holds a value above a residue below
    // 79, split into nL and tL.
    int iLeft = findEdge(startCross, endCross, isLeft, true, e, reader);
    if (iLeft == -1) {
      return false;
    }
    int tL = iLeft % 100;
    int nL = iLeft / 100;

    // scan again along the shifted line, offset by the projection distance
    double dx = start.getX() - startCross.getX();
    double dy = start.getY() - startCross.getY();

    PointD startShift = new PointD(shiftedStart.getX() + dx, shiftedStart.getY() + dy);

    dx = end.getX() - endCross.getX();
    dy = end.getY() - endCross.getY();

    PointD endShift = new PointD(shiftedEnd.getX() + dx, shiftedEnd.getY() + dy);

    int iRight = findEdge(startShift, endShift, isLeft, false, e, reader);
    if (iRight == -1) {
      return false;
    }

    // Residues add mod 79, and since each is below 79 one subtraction suffices. Example: 50 + 40 =
    // 90 becomes 11; with nL = 3 and a second value of 10 the index is (1597·3 + 10)·100 + 11 =
    // 480111.
    int tT = tL + iRight % 100;
    if (tT >= 79) {
      tT -= 79;
    }

    e.index = (1597 * nL + iRight / 100) * 100 + tT;
    return true;
  }

  private int findEdge(PointD start, PointD end, boolean isLeft,
      boolean firstPass, EdgeSegment edge, BarcodeReader reader) {
    // Walks the line one pixel at a time along its major axis, tracing across it at each pixel;
    // each decoded value is a vote, and the most frequent wins.
    int dir = edge.getDirection();
    Histogram freq = new Histogram();
    int[] runs = new int[8], widths = new int[8], sums = new int[6],
        ratios = new int[6];
    double x1 = start.getX(), y1 = start.getY(), x2 = end.getX(), y2 = end.getY();
    double slope, intercept;
    int stepX, stepY, step;
    if (dir != 90 && dir != 270) {
      slope = (y2 - y1) / (x2 - x1);
      intercept = y1 - x1 * slope;

      stepX = 0;
      // Trace direction is the product of three signs: a left edge at direction 180 on its first
      // pass traces toward -1, and the second pass reverses it.
      stepY = (isLeft ? -1 : 1) * (dir == 180 ? 1 : -1) * (firstPass ? 1 : -1);
      step = x2 > x1 ? 1 : -1;
      // Both truncated ends are included; step makes the loop count downward when the end lies
      // before the start.
      for (int i = (int) x1; (i - (int) x2) * step <= 0; i += step) {
        int foundEdge = traceRun(i, stepX,
            (int) (intercept + i * slope + 0.5), stepY, isLeft, firstPass, reader, edge, runs,
            widths, sums, ratios);
        if (foundEdge != -1) {
          freq.increment(foundEdge);
        }
      }

    } else {
      slope = (x2 - x1) / (y2 - y1);
      intercept = x1 - y1 * slope;

      stepX = (isLeft ? -1 : 1) * (dir == 90 ? 1 : -1) * (firstPass ? 1 : -1);
      stepY = 0;
      step = y2 > y1 ? 1 : -1;
      for (int i = (int) y1; (i - (int) y2) * step <= 0; i += step) {
        int foundEdge = traceRun(
            (int) (intercept + i * slope + 0.5), stepX,
            i, stepY, isLeft, firstPass, reader, edge, runs, widths, sums, ratios);
        if (foundEdge != -1) {
          freq.increment(foundEdge);
        }
      }

    }
    int result;
    // Any exception from mostFrequent becomes -1, the same failure value a single trace returns.
    try {
      result = freq.mostFrequent();
    } catch (Exception e) {
      result = -1;
    }
    return result;

  }

  private int traceRun(int x, int stepX, int y, int stepY,
      boolean isLeft, boolean firstPass, BarcodeReader reader, EdgeSegment e, int[] runs,
      int[] widths, int[] sums, int[] ratios) {
    // weightSet selects the WEIGHTS row: 1 and 2 for left first and second passes, 3 and 4 for
    // right.
    int weightSet = isLeft ? (firstPass ? 1 : 2) : (firstPass ? 3 : 4);
    int bwBound = e.getBwBound();
    int scanRange = e.getWidth();
    // Left edges start on a dark run (0), right edges on a light one (255); pixels below bwBound
    // count as dark.
    int startColor = isLeft ? 0 : 255;
    int searched = 0;

    // move to the first pixel of the run with the start colour
    located: {
      // On a wrong-coloured start pixel, up to scanRange / 8 + 1 pixels ahead are tried; otherwise
      // the trace backs up to the first pixel of the current run, failing after more than
      // scanRange / 8 steps.
      if ((reader.getPixel(x, y) < bwBound ? 0 : 255) != startColor) {
        do {
          x += stepX;
          y += stepY;
          if ((reader.getPixel(x, y) < bwBound ? 0 : 255) == startColor) {
            break located;
          }
          searched++;
        } while (searched <= scanRange / 8);
        return -1;
      }
      while ((reader.getPixel(x - stepX, y - stepY) < bwBound ? 0 : 255) == startColor) {
        x -= stepX;
        y -= stepY;
        searched++;
        if (searched > scanRange / 8) {
          return -1;
        }
      }
    }

    int steps = 0;
    // Runs fill from index 7 downward, so runs[7] is the first run met; the ninth colour change
    // completes the eight runs.
    int iRun = 7;
    runs[iRun] = 0;
    int expectedColor = startColor;

    // collect eight runs, filling the array from the back
    while (true) {
      int pixelColor = reader.getPixel(x, y) < bwBound ? 0 : 255;

      if (pixelColor != expectedColor) {
        if (--iRun < 0) {
          // First passes decode against 16 modules, second passes against 15.
          return decodeWidths(firstPass ? 16 : 15, weightSet, runs, widths, sums, ratios);
        }
        runs[iRun] = 1;
        expectedColor = pixelColor;
      } else {
        runs[iRun]++;
      }
      steps++;
      if (steps > 2 * scanRange) {
        return -1;
      }
      x += stepX;
      y += stepY;
    }
  }

  private int decodeWidths(int targetWidth, int weightSet, int[] runs,
      int[] widths, int[] sums, int[] ratios) {
    // Adjacent pair sums are rounded to modules first, and each must be 2 to 9. Example: target
    // 16, 64 pixels in all, a 20-pixel pair gives 20·16/64 = 5.
    for (int i = 0; i < 8; i++) {
      widths[i] = runs[i];
    }
    int total = widths[0];
    for (int i = 1; i < 8; i++) {
      total += widths[i];
    }
    for (int i = 0; i < 6; i++) {
      sums[i] = widths[i] + widths[i + 1];
      ratios[i] = sums[i] * targetWidth / total;
      if (sums[i] * targetWidth % total > total / 2) {
        ratios[i]++;
      }
      if (ratios[i] < 2 || ratios[i] > 9) {
        return -1;
      }
    }

    normalizeWidths(targetWidth, ratios, widths);

    int evenScore = 0, oddScore = 0;
    int[] even = new int[4], odd = new int[4];
    for (int i = 0; i < 4; i++) {
      even[i] = widths[2 * i]; // 0, 2, 4, 6
      odd[i] = widths[2 * i + 1]; // 1, 3, 5, 7
      evenScore += even[i];
      oddScore += odd[i];
    }

    // Odd-position widths must sum even; even-position widths must sum even for 16 and odd for 15.
    // On failure the widths are rounded again directly from the pixel runs and checked once more.
    if (oddScore % 2 != 0 ||
        targetWidth == 16 && evenScore % 2 != 0 ||
        targetWidth == 15 && evenScore % 2 == 0) {
      redistributeWidths(targetWidth, widths, runs);
      evenScore = 0;
      oddScore = 0;
      for (int i = 0; i < 4; i++) {
        even[i] = widths[2 * i];
        odd[i] = widths[2 * i + 1];
        evenScore += even[i];
        oddScore += odd[i];
      }
      if (oddScore % 2 != 0 ||
          targetWidth == 16 && evenScore % 2 != 0 ||
          targetWidth == 15 && evenScore % 2 == 0) {
        return -1;
      }
    }
    int key = -1;
    // evenScore selects the group: m and p bound the even and odd widths given to
    // countCombinations, coeff scales one rank and groupStart offsets the sum; any other evenScore
    // is rejected.
    if (targetWidth == 15) {
      int coeff, groupStart;
      int m, p;
      if (evenScore == 5) {
        m = 2;
        p = 7;
        groupStart = 0;
        coeff = 4;
      } else if (evenScore == 7) {
        m = 4;
        p = 5;
        groupStart = 336;
        coeff = 20;
      } else if (evenScore == 9) {
        m = 6;
        p = 3;
        groupStart = 1036;
        coeff = 48;
      } else if (evenScore == 11) {
        m = 8;
        p = 1;
        groupStart = 1516;
        coeff = 81;
      } else {
        return -1;
      }
      key = countCombinations(even, 4, m, 0) +
          coeff * countCombinations(odd, 4, p, 1) + groupStart;
    } else {
      int groupStart, coeff, p, m;
      if (evenScore == 12) {
        m = 8;
        p = 1;
        groupStart = 0;
        coeff = 1;
      } else if (evenScore == 10) {
        m = 6;
        p = 3;
        groupStart = 161;
        coeff = 10;
      } else if (evenScore == 8) {
        m = 4;
        p = 5;
        groupStart = 961;
        coeff = 34;
      } else if (evenScore == 6) {
        m = 3;
        p = 6;
        groupStart = 2015;
        coeff = 70;
      } else if (evenScore == 4) {
        m = 1;
        p = 8;
        groupStart = 2715;
        coeff = 126;
      } else {
        return -1;
      }
      key = countCombinations(even, 4, m, 1) * coeff +
          countCombinations(odd, 4, p, 0) + groupStart;
    }
    // The result is value·100 plus a weighted width residue mod 79, which refineCandidate splits
    // with / 100 and % 100.
    if (key != -1) {
      int checksum = 0;
      int weightRow = weightSet - 1;
      for (int i = 0; i < 8; i++) {
        checksum += widths[i] * WEIGHTS[weightRow][i];
      }
      key *= 100;
      key += checksum % 79;
      return key;
    } else {
      return -1;
    }
  }

  private void normalizeWidths(int targetWidth, int[] ratios,int[] widths) {
    // Rebuilds widths from the pair sums by fixing widths[0] = 1 and subtracting along the chain,
    // widths[7] taking the rest of targetWidth. A shift added to even positions and taken from odd
    // ones keeps every pair sum and the total. Example: pair sums 3,4,4,3,3,4 give
    // 1,2,2,2,1,2,2,4; minOdd 2 shifts this to 2,1,3,1,2,1,3,3.
    int minOdd = 10;
    int minEven = 1;
    widths[0] = 1;
    int total = 1;
    for (int i = 1; i < 6; i += 2) {
      widths[i] = ratios[i - 1] - widths[i - 1];
      widths[i + 1] = ratios[i] - widths[i];
      total += widths[i] + widths[i + 1];

      if (widths[i] < minOdd) {
        minOdd = widths[i];
      }
      if (widths[i + 1] < minEven) {
        minEven = widths[i + 1];
      }
    }
    widths[7] = targetWidth - total;
    if (widths[7] < minOdd) {
      minOdd = widths[7];
    }
    int shift = 0;
    if (targetWidth == 16 && minOdd != 1) {
      shift = minOdd - 1;
    } else if (targetWidth == 15 && minEven != 1) {
      shift = 1 - minEven;
    }
    if (shift != 0) {
      for (int i = 0; i < 8; i += 2) {
        widths[i] += shift;
        widths[i + 1] -= shift;
      }
    }
  }

  private void redistributeWidths(int targetWidth, int[] widths, int[] runs) {
    // Scales runs in place, so they no longer hold pixel counts afterwards. Each width is the
    // rounded quotient, at least 1, and the rounding error carries into the next run.
    int total = 0;
    for (int i = 0; i < 8; i++) {
      total += runs[i];
      runs[i] *= targetWidth;
    }
    int q, r;
    for (int i = 0; i < 8; i++) {
      q = runs[i] / total;
      r = runs[i] % total;
      if (q == 0 || r > total / 2) {
        ++q;
        r -= total;
      }
      if (i < 7) {
        runs[i + 1] += r;
      }
      widths[i] = q;
    }
  }

  /**
   * Ranks the width pattern among patterns with the same total, where no element exceeds maxWidth;
   * parity 0 also excludes patterns with no element of width 1.
   */
  private int countCombinations(int[] runs, int n, int maxWidth, int parity) {
    int total = 0;
    int combinations = 0;
    int assignedMembers = 0;
    for (int i = 0; i < n; i++) {
      total += runs[i];
    }

    // For each element but the last, each smaller value v counts the fills of the remaining
    // elements totalling total - v, less those exceeding maxWidth; then the real width is
    // consumed. Example without a width limit: {1,2,1,1} ranks 2, after {1,1,1,2} and {1,1,2,1}.
    for (int i = 0; i < n - 1; i++) {
      int v = 1;
      assignedMembers |= 1 << i;

      for ( ; v < runs[i]; v++) {
        int subCombination = binomial(total - v - 1, n - i - 2);
        if (
            parity == 0 &&
            (assignedMembers == 0) &&
            total - v - (n - i - 1) >= (n - i - 1)
           ) {
          subCombination -= binomial(total - v - (n - i), n - i - 2);
        }

        if (n - i - 1 > 1) {
          int subState = 0;
          // subState counts fills where one chosen remaining element is some x above maxWidth;
          // multiplying by the remaining positions covers each choice.
          for (int x = total - v - (n - i - 2); x > maxWidth; x--) {
            subState += binomial(total - v - x - 1, n - i - 3);
          }
          subCombination -= subState * (n - 1 - i);
        } else if (total - v > maxWidth) {
          subCombination--;
        }
        combinations += subCombination;

        assignedMembers &= ~(1 << i);
      }

      total -= v;
    }
    return combinations;
  }

  private int binomial(int n, int r) {
    // Computes C(n, r) by multiplying n downward while dividing by 1, 2, ... in step, so each
    // division is exact. Example: binomial(5, 2) gives 5/1 = 5, then 20/2 = 10; r = 0 gives 1.
    int minDenom, maxDenom;
    if (n - r > r) {
      minDenom = r;
      maxDenom = n - r;
    } else {
      minDenom = n - r;
      maxDenom = r;
    }
    int d, t;
    for (d = 1, t = 1; n > maxDenom; n--) {
      t *= n;
      if (d <= minDenom) {
        t /= d;
        d++;
      }
    }
    for ( ; d <= minDenom; d++) {
      t /= d;
    }
    return t;
  }

  private final int decodeCharacter(int[] runs, int iLo, boolean isLeft,
      int[] sums, int[] ratios, int[] widths) {
    // Scales each run to 13 modules and rounds in order, carrying each remainder forward, so the
    // counts sum to 13. Example: runs 10, 20, 9 give 3, 7, 3.
    int total = 0;
    for (int i = 0; i < 3; i++) {
      // Each run is scaled to 13 modules; for the mirrored side the run order is reversed. The
      // total does not depend on order.
      sums[i] = 13 * runs[iLo + (isLeft ? i : (2 - i))];
      total += runs[iLo + i];
    }
    boolean isRejected = false;

    for (int i = 0; i < 3; i++) {
      ratios[i] = sums[i];
    }
    modules:
    for (int i = 0, q, r; i < 3; i++) {
      q = ratios[i] / total;
      r = ratios[i] % total;
      if (q == 0 || r > total / 2) {
        q += 1;
        r -= total;
      }
      // A first count of 4 drops to 3 and a second of 9 drops to 8, returning the remainder; a
      // third of 10 or 1 moves one module to or from the middle. Counts of 5, 10 and 11 or more in
      // each position reject.
      switch (i) {
      case 0:
        if (q < 5) {
          if (q == 4) {
            q--;
            r += total;
          }
        } else {
          isRejected = true;
          break modules;
        }
        break;
      case 1:
        if (q < 10) {
          if (q == 9) {
            q--;
            r += total;
          }
        } else {
          isRejected = true;
          break modules;
        }
        break;
      case 2:
        if (q < 11) {
          if (q == 10) {
            q--;
            ratios[1]++;
          } else if (q == 1) {
            q++;
            ratios[1]--;
          }
        } else {
          isRejected = true;
        }
        break;
      }
      // widths here receives the signed rounding remainder, not a width.
      widths[i] = r;
      if (i < 2) {
        ratios[i + 1] += r;
      }
      ratios[i] = q;
    }

    if (!isRejected) {
      int key = 0;
      for (int i = 0; i < 3; i++) {
        // Counts are packed as decimal digits, so 3, 7, 3 becomes 373.
        key = key * 10 + ratios[i];
      }
      Object index = keyIndex.get(new Integer(key));
      if (index != null) {
        return (Integer) index;
      }
    }
    return -1;
  }

  @Override
  String decodeText(String k) {
    // Left-pads the key with zeros to 13 digits, then appends a mod-10 check digit weighting even
    // positions (from 0) by 3. Example: key 1 gives sum 3, check 7, result 00000000000017. A
    // longer key is not padded and only its first 13 digits are weighed.
    StringBuffer buf = new StringBuffer();
    int padding = 13 - k.length();
    for (int i = 0; i < padding; i++) {
      buf.append('0');
    }
    buf.append(k);
    int sum = 0;
    for (int i = 0, digit; i < 13; i++) {
      digit = buf.charAt(i) - 48;
      if (i % 2 == 0) {
        digit *= 3;
      }
      sum += digit;
    }
    sum %= 10;
    sum = sum == 0 ? 0 : 10 - sum;
    buf.append((char) (48 + sum));
    return new String(buf);
  }

}
