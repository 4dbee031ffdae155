/*
 * Finds and decodes DATAMATRIX symbols inside candidate regions from a FinderPatternFinder.
 * runScan makes one CandidateTask per region and runs the tasks inline or on the given
 * ExecutorService. When the image and the thresholded bitmap are the same object, a task refines
 * the region's quad by repeated corner sampling (refinePolygon, sampleQuad, findEdgePoint) and
 * decodes it with SymbolDecoder. When they differ, it first rebuilds the quad from sides confirmed
 * by hasEdge. If that fails, it searches for replacement corners with line-voting profiles
 * (findCandidates, scanSide, buildProfile). Every task of one scan shares the results list, which
 * addIfNoOverlap adds to, and each accepted symbol goes to reader.onResult.
 */
package barcode2;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * The SegmentBuilder run-length hooks below return fixed values and read none of their arguments,
 * so all work happens in runScan and the inner task classes.
 */
class PolygonScanner extends SegmentBuilder {
  private static final boolean DEBUG_FLAG = false;
  /**
   * Image dimensions, passed unchanged to FinderPatternFinder.
   */
  private int sizeX, sizeY;

  PolygonScanner(int sizeX, int sizeY, int passLimit, DebugOverlay host) {
    super(host, 0);
    this.sizeX = sizeX;
    this.sizeY = sizeY;
  }

  @Override
  int getSymbology() {
    return BarCode.DATAMATRIX;
  }

  @Override
  boolean allowsWholeReadingVote() {
    return true;
  }

  @Override
  double getStartEdgeGap() {
    return 0.0d;
  }

  @Override
  double getEndEdgeGap() {
    return 0.0d;
  }

  /**
   * Returns -1 without looking at runCount. decodeText, scanLine and tryLink below also ignore
   * their inputs.
   */
  @Override
  int symbolCount(int runCount) {
    return -1;
  }

  @Override
  String decodeText(String reading) {
    return "";
  }

  @Override
  final int scanLine(int x, int y, int runCount, int[] runs, 
                     int angle, int threshold, int threadIndex) {
    return Integer.MAX_VALUE;
  }

  @Override
  boolean tryLink(int runCount, int[] runs,
                 EdgeSegment left, EdgeSegment right,
                 ArrayList rowSums, HashMap rowCounts) {
    return false;
  }

  /**
   * Builds the finder, wraps each candidate region in a CandidateTask and runs every task before
   * returning. Decoded symbols are not returned here; tasks add them to results and report them
   * through reader.
   */
  void runScan(BarcodeReader reader, PixelSource image,
               PixelSource threshedBitmap, int threshold,
               boolean requireQuietZone, ArrayList results,
               ImageHistogram histogram, String regex,
               int numOfThreads, ExecutorService pool) {
    histogram.isComputed();

    // The finder works on the thresholded bitmap, and the threshold it settles on replaces the
    // caller's for every task.
    FinderPatternFinder finder = new FinderPatternFinder(BarCode.DATAMATRIX,
      sizeX, sizeY, threshedBitmap, requireQuietZone, 
      threshold, histogram, numOfThreads, pool, host);
    threshold = finder.getThreshold();
    ArrayList tasks = new ArrayList();
    Iterator iter = finder.candidateIterator();
    while (iter.hasNext()) {
      RegionOfInterest roi = (RegionOfInterest)iter.next();
      tasks.add(new CandidateTask(this, roi, reader, image, threshedBitmap, 
                                  threshold, regex, results, host));
    }

    // Inline path: each task runs in turn, and an exception from one task is dropped so the rest
    // still run.
    if ((numOfThreads == 0) || (pool == null)) {
      Iterator iter2 = tasks.iterator();
      while (iter2.hasNext()) {
        try {
          ((CandidateTask)iter2.next()).call();
        } catch (Exception ignore) {}
      }
    } else {
      try {
        // invokeAll blocks until every task finishes. The futures it returns are discarded because
        // results arrive through the shared list.
        pool.invokeAll(tasks);
      } catch (InterruptedException e) {
        // Restores the interrupt flag so callers can still see the interruption.
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Reruns sampleQuad on its own output until the corners settle, calling it at most 6 times
   * (counter 1 through 6). It returns null as soon as a sample fails or when six passes never
   * converge.
   */
  private FinderPolygon refinePolygon(PixelSource bitmap, int threshold,
                                      boolean binarized,
                                      Polygon polygon, boolean square) {
    int limit = 6, counter = 1;
    FinderPolygon rval;
    do {
      rval = sampleQuad(bitmap, threshold, binarized, polygon, square);
      if (rval == null)
        return null;
      // Total corner movement over all eight coordinates. For example, if only corner 0 moves by
      // (3, 4), diff is 7, which is within 8, so that sample is accepted.
      int diff = Math.abs(polygon.xpoints[0] - rval.xpoints[0]) + 
        Math.abs(polygon.xpoints[1] - rval.xpoints[1]) +
        Math.abs(polygon.xpoints[2] - rval.xpoints[2]) +
        Math.abs(polygon.xpoints[3] - rval.xpoints[3]) +
        Math.abs(polygon.ypoints[0] - rval.ypoints[0]) + 
        Math.abs(polygon.ypoints[1] - rval.ypoints[1]) +
        Math.abs(polygon.ypoints[2] - rval.ypoints[2]) +
        Math.abs(polygon.ypoints[3] - rval.ypoints[3]);
      if (diff <= 8)
        return rval;
      polygon = rval;
    } while (counter++ < limit);
    return null;
  }

  /**
   * Re-measures each corner of a four-point quad. A probe square is placed inside the quad at that
   * corner, and the two sides meeting there are located from its center. The new corner is the
   * center plus both offsets; for a near-rectangular quad the offsets are roughly perpendicular,
   * so their sum reaches where the sides cross. Returns null if any side cannot be found.
   */
  private FinderPolygon sampleQuad(final PixelSource bitmap, 
                                   int threshold, 
                                   boolean binarized, 
                                   Polygon poly, 
                                   boolean square) {
    PointD tl = new PointD(poly.xpoints[0], poly.ypoints[0]);
    PointD tr = new PointD(poly.xpoints[1], poly.ypoints[1]);
    PointD br = new PointD(poly.xpoints[2], poly.ypoints[2]);
    double dist1 = tl.distanceTo(tr);
    double dist2 = tr.distanceTo(br);
    // dist1 is side 0→1 and dist2 is side 1→2; longside marks side 1→2 as the longer one.
    int maxDist = Math.max((int)dist1, (int)dist2);
    boolean longside = (dist2 > dist1);
    int[] resX = new int[4], resY = new int[4];
    int[] x = new int[4], y = new int[4];
    int[] x2 = new int[4], y2 = new int[4];
    int[] x3 = new int[4], y3 = new int[4];

    int divide;
    // The probe step is the side length over divide. For example, a 150-pixel side gives divide 3,
    // so each probe square is about 50 pixels on a side.
    if (maxDist < 100) divide = 2;
    else if (maxDist < 200) divide = 3;
    else divide = 4;

    // next, opposite and prev are the other vertices in cyclic order after i, so prev is i-1 mod
    // 4.
    for (int i = 0; i < 4; i++) {
      int next = (i == 3) ? 0 : i + 1;
      int opposite = (next == 3) ? 0 : next + 1;
      int prev = (opposite == 3) ? 0 : opposite + 1;

      x[0] = poly.xpoints[i];
      y[0] = poly.ypoints[i];
      // The step is always measured from vertex 0 (toward vertex 3 when longside). The sign flips
      // and rotations below reorient it for corner i. For example, on the square
      // (0,0),(10,0),(10,10),(0,10) with divide 2, corner 1 gets step (0,5) and the probe square
      // (10,0),(10,5),(5,5),(5,0), which lies inside the quad.
      int y_step = (poly.ypoints[longside ? 3 : 1] - poly.ypoints[0]) / divide;
      int x_step = (poly.xpoints[longside ? 3 : 1] - poly.xpoints[0]) / divide;
      if ((i == 2) || (i == 3)) { x_step = -x_step; y_step = -y_step; }
      if ((i == 1) || (i == 3)) { int t = x_step; x_step = -y_step; y_step = t; }
      if (longside) { int t = x_step; x_step = y_step; y_step = -t; }
      x[1] = poly.xpoints[i] + x_step; 
      y[1] = poly.ypoints[i] + y_step;
      x[2] = poly.xpoints[i] + x_step - y_step; 
      y[2] = poly.ypoints[i] + x_step + y_step;
      x[3] = poly.xpoints[i] - y_step; 
      y[3] = poly.ypoints[i] + x_step;
      // The probe square is pulled back toward the corner by a fifth of its diagonal, or a quarter
      // on a binarized image.
      int adj = (binarized ? 4 : 5);
      int y_adj = (y[2] - y[0]) / adj;
      int x_adj = (x[2] - x[0]) / adj;
      for (int j = 0; j < 4; j++) {
        x[j] -= x_adj;
        y[j] -= y_adj;
      }

      // x2/y2 is the half of the probe square along the side x[0]→x[3], and x3/y3 is the half
      // along x[0]→x[1]. Each half bounds one side search.
      x2[0] = x[0]; y2[0] = y[0];
      x2[3] = (x[0] + x[1]) / 2; y2[3] = (y[0] + y[1]) / 2;
      x2[2] = (x[3] + x[2]) / 2; y2[2] = (y[3] + y[2]) / 2;
      x2[1] = x[3]; y2[1] = y[3];

      x3[0] = x[0]; y3[0] = y[0];
      x3[1] = x[1]; y3[1] = y[1];
      x3[2] = (x[1] + x[2]) / 2; y3[2] = (y[1] + y[2]) / 2;
      x3[3] = (x[0] + x[3]) / 2; y3[3] = (y[0] + y[3]) / 2;

      FinderPolygon probe1 = new FinderPolygon(x2, y2, 4);

      // The midpoint of probe1's points 2 and 3 is the average of all four probe corners, so both
      // side searches start from the probe square's center.
      int centerX = (probe1.xpoints[2] + probe1.xpoints[3]) / 2;
      int centerY = (probe1.ypoints[2] + probe1.ypoints[3]) / 2;

      Edge e1 = new Edge(poly.xpoints[i], poly.ypoints[i],
                         poly.xpoints[prev], poly.ypoints[prev]);
      PointD probeCenter = new PointD(centerX, centerY);
      double expectedDistance = (int)e1.distanceToIntersection(probeCenter);
      // Direction from next toward i, which crosses the side i–prev that e1 lies on.
      int dx = poly.xpoints[i] - poly.xpoints[next];
      int dy = poly.ypoints[i] - poly.ypoints[next];
      PointD p1;
      // On a non-square quad, the sides that belong to the shorter side length keep their current
      // line (offset from projecting the center onto the edge), and only the longer sides are
      // measured in the image. If dist1 equals dist2, both sides are measured.
      if (!square && 
          (((dist1 < dist2) && ((i == 1) || (i == 3))) ||
           ((dist1 > dist2) && ((i == 0) || (i == 2))))) 
      {
        p1 = e1.intersect(probeCenter);
        // Makes the projected point relative to the probe center, matching what findEdgePoint
        // returns.
        p1.x -= probeCenter.x;
        p1.y -= probeCenter.y;
      } else {
        p1 = findEdgePoint(bitmap, threshold, binarized,
                           probe1, centerX, centerY, dx, dy, (int)expectedDistance);
      }
      if (p1 == null)
        return null;

      FinderPolygon probe2 = new FinderPolygon(x3, y3, 4);

      Edge e2 = new Edge(poly.xpoints[i], poly.ypoints[i],
                         poly.xpoints[next], poly.ypoints[next]);
      PointD probeCenter2 = new PointD(centerX, centerY);
      expectedDistance = (int)e2.distanceToIntersection(probeCenter2);
      // Direction from prev toward i, which crosses the side i–next that e2 lies on.
      dx = poly.xpoints[i] - poly.xpoints[prev];
      dy = poly.ypoints[i] - poly.ypoints[prev];
      PointD p2;
      if (!square && 
          (((dist1 > dist2) && ((i == 1) || (i == 3))) ||
           ((dist1 < dist2) && ((i == 0) || (i == 2)))))
      {
        p2 = e2.intersect(probeCenter2);
        p2.x -= probeCenter2.x;
        p2.y -= probeCenter2.y;
      } else {
        p2 = findEdgePoint(bitmap, threshold, binarized,
                           probe2, centerX, centerY, dx, dy, (int)expectedDistance);
      }
      if (p2 == null)
        return null;

      // The offsets are truncated to int only after they are added.
      resX[i] = centerX + (int)(p1.x + p2.x);
      resY[i] = centerY + (int)(p1.y + p2.y);
    }

    return new FinderPolygon(resX, resY, 4);
  }

  /**
   * Walks from (centerX, centerY) in direction (dx, dy) and builds a profile of dark-pixel counts
   * on lines across the walk. Each point where the count falls to or below a cutoff is a candidate
   * edge. Returns the candidate nearest expectedDistance as an offset from the center, or null
   * when there is none.
   */
  private PointD findEdgePoint(PixelSource bitmap, int threshold, 
                               boolean binarized, 
                               FinderPolygon probe, 
                               int centerX, int centerY, 
                               int dx, int dy, int expectedDistance) 
  {
    int[] edges = new int[15];
    int count = 0;
    double dirX, perpX, dirY, perpY, len, x, y;
    len = Math.sqrt(dx * dx + dy * dy);
    dirY = (double)(dy) / len;
    dirX = (double)(dx) / len;
    // Unit vector perpendicular to the walk, used for the cross lines.
    perpX = dirY;
    perpY = -dirX;
    Point2 a = new Point2(probe.xpoints[0], probe.ypoints[0]);
    Point2 b = new Point2(probe.xpoints[1], probe.ypoints[1]);
    // The walk length is the distance from probe corner 0 to corner 3 plus one. The cross line
    // reaches half the distance from corner 0 to corner 1 on each side, so it has 2*crossLength+1
    // samples.
    int length = (int)a.distanceTo(new Point2(probe.xpoints[3], probe.ypoints[3])) + 1;
    int crossLength = (int)a.distanceTo(b) / 2;

    int maxVal, steps, totalCount;
    int[] counts = new int[length];
    maxVal = -1;
    steps = totalCount = 0;
    // counts[0] stays 0 because the walk starts at step 1, so the first crossing test can never
    // fire at i = 1.
    for (int j, i = 1; i < length; i++) {
      j = 0;
      x = (double)centerX + i * dirX;
      y = (double)centerY + i * dirY;
      for (int k = -crossLength; k <= crossLength; k++) {
        int fx = (int)(x + k * perpX + 0.5);
        int fy = (int)(y + k * perpY + 0.5);
        int p = bitmap.getPixel(fx, fy);
        if (p < threshold) j++;
      }
      counts[i] = j;
      totalCount += counts[i];
      steps++;

      if (j > maxVal) 
        maxVal = j;
    }

    // The cutoff is maxVal/divisor in integer division. For example, maxVal 12 gives a cutoff of 4
    // on a grey image and 2 on a binarized one.
    int divisor = ((binarized) ? (6) : (3));
    for (int i = 1; i < length; i++) {
      // Records the step where the count drops to the cutoff or below. For example, with cutoff 4,
      // counts 9, 5, 4 give an edge at the step holding 4.
      if ((counts[i - 1] > maxVal / divisor) && 
          (counts[i] <= maxVal / divisor)) {
        edges[count] = i;
        count++;
        // At most 15 crossings are kept; later ones are ignored.
        if (count >= edges.length) break;
      }
    }

    int closest, i;
    if (count == 0) return null;
    closest = edges[0];
    // The test is strict, so on a tie the earlier, nearer crossing wins.
    for (i = 1; i < count; i++) {
      // Of the candidate edges, prefers one near the expected distance taken from the current edge
      // line.
      if (Math.abs(expectedDistance - edges[i]) < Math.abs(expectedDistance - closest)) {
        closest = edges[i];
      }
    }
    // The result is relative to the center, scaled along the unit walk direction.
    return new PointD(closest * dirX, closest * dirY);
  }

// **************************************************************************
// ******************** INNER CLASS DEFINITIONS  ****************************
// **************************************************************************

class PeakList {
  private static final boolean ENABLED = false;

  /**
   * Keeps the capacity largest values in descending order with their positions. threshold is the
   * smallest kept value, or 0 while slots are free, and scanSide reads it to skip weak peaks
   * early.
   */
  private int capacity, threshold;
  private int[] values, xs, ys;

  PeakList(int capacity) {
    this.capacity = capacity;
    values = new int[capacity];
    xs = new int[capacity];
    ys = new int[capacity];
  }

  /**
   * Inserts a value into the sorted list, shifts smaller entries down and drops the last one. For
   * example, with capacity 3 and values 9,5,2, inserting 6 gives 9,6,5 and threshold 5.
   */
  void insert(int value, int x, int y) {
    // Values at or below the current floor are rejected, and since threshold starts at 0, zero or
    // negative values are never stored.
    if (value <= threshold)
      return;

    // Stops at the first strictly smaller entry, so an equal value is placed after entries that
    // are already present.
    for (int i = 0; i < capacity; i++) {
      if (value > values[i]) {
        for (int j = capacity - 1; j > i; j--) {
          values[j] = values[j - 1];
          xs[j] = xs[j - 1];
          ys[j] = ys[j - 1];
        }
        values[i] = value;
        xs[i] = x;
        ys[i] = y;
        break;
      }
    }
    threshold = values[capacity - 1];
  }
}

/**
 * Work for one candidate region. call returns the accepted BarCode or null. accepted is the list
 * shared by all tasks of one runScan.
 */
class CandidateTask implements Callable {
  private static final boolean DEBUG_FLAG = false;
  private static final int MAX_RESULTS = 10;

  private RegionOfInterest region;
  private PolygonScanner scanner;
  private ArrayList accepted;
  private BarcodeReader reader;
  private PixelSource image, thresholded;
  private int threshold;
  private String regex;
  private DebugOverlay host;

  CandidateTask(PolygonScanner scanner, 
                RegionOfInterest region, BarcodeReader reader,
                PixelSource image, PixelSource thresholded,
                int threshold, String regex,
                ArrayList accepted, DebugOverlay host) {
    this.scanner = scanner;
    this.region = region;
    this.reader = reader;
    this.image = image;
    this.thresholded = thresholded;
    this.threshold = threshold;
    this.regex = regex;
    this.accepted = accepted;
    this.host = host;
  }

  public Object call() {
    // A thresholded bitmap that is a separate object sends the task down the corner-rebuilding
    // path.
    if (image != thresholded) 
      return scanAll();

    BarCode bc = null;
    FinderPolygon src, dest;
    try {
      src = region.getQuad();
      boolean square = region.isSquare();
      // On this path image == thresholded, so the binarized argument is false.
      dest = scanner.refinePolygon(thresholded, threshold, image != thresholded, src, square);
      if (dest == null)
        return null;

      // First decode uses the same flag. On failure the quad is decoded again with the flag forced
      // true. Empty text counts as a failure.
      SymbolDecoder decoder = new SymbolDecoder(dest, image, 
              threshold, image != thresholded, host);
      if (!decoder.isValid() || decoder.text.length() == 0) {
        decoder.release();
        if (image != thresholded) return null;
        decoder = new SymbolDecoder(dest, image, 
                threshold, true, host);
        if (!decoder.isValid() || decoder.text.length() == 0) {
          decoder.release();
          return null;
        }
      }
      // String.matches requires the whole text to match, and a null or empty regex accepts
      // everything.
      if ((regex != null) && (regex.length() != 0) && 
          (!decoder.text.matches(regex))) {
        decoder.release();
        return null;
      }
      BarCode candidate = new BarCode(decoder.text, -1, dest, 
              decoder.cornerIndex, BarCode.DATAMATRIX, threshold, 
              decoder.structuredAppend, host);
      // A symbol overlapping one already accepted is dropped and not reported.
      if (!scanner.addIfNoOverlap(candidate, accepted)) {
        decoder.release();
        return null;
      }
      // The decoded module bitmap's width and height are attached as string properties before the
      // symbol is reported.
      int width = SymbolDecoder.widthOf(decoder.bitmap);
      int height = SymbolDecoder.heightOf(decoder.bitmap);
      Properties properties = new Properties();
      properties.setProperty("width", width+"");
      properties.setProperty("height", height+"");
      candidate.setProperties(properties);
      reader.onResult(candidate);
      bc = candidate;
      decoder.release();
    } catch (Exception ignore) {}
    return bc;
  }

  /**
   * Tries each quad rebuilt from confirmed sides: first refined, then, if that fails to decode,
   * every corner combination findCandidates proposes around it. Returns the first symbol accepted.
   */
  private Object scanAll() {
    BarCode bc = null;
    try {
      ArrayList candidates = findConvexQuads(region, thresholded);
      if (candidates == null)
        return null;
      for (int i = 0; i < candidates.size(); i++) {
        FinderPolygon src, dest;
        src = (FinderPolygon)candidates.get(i);
        boolean square = region.isSquare();
        dest = scanner.refinePolygon(thresholded, threshold, image != thresholded, src, square);
        if (dest != null) {
          bc = decodeQuad(dest);
        }
        if (bc != null) return bc;
        // Fallback search runs on the unrefined quad, and its candidates are decoded without
        // refinement.
        ArrayList more = findCandidates(src, thresholded);
        for (int j = 0; j < more.size(); j++) {
          bc = decodeQuad((FinderPolygon)more.get(j));
          if (bc != null) break;
        }
        if (bc != null) return bc;
      }
    } catch (Exception ignore) {}
    return bc;
  }

  /**
   * Decodes one quad and, if it passes the regex and overlap checks, attaches its size properties,
   * reports it and returns it. The decoder is released on every non-exception path.
   */
  private BarCode decodeQuad(FinderPolygon poly) {
    BarCode bc = null;
    SymbolDecoder decoder = new SymbolDecoder(poly, image, 
            threshold, image != thresholded, host);
    if (!decoder.isValid() || decoder.text.length() == 0) {
      decoder.release();
      decoder = null;
      // The retry with the flag forced true only happens when image and thresholded are the same
      // object.
      if (image == thresholded) {
        decoder = new SymbolDecoder(poly, image, 
                threshold, true, host);
        if (!decoder.isValid() || decoder.text.length() == 0) {
          decoder.release();
          decoder = null;
        }
      }
    }
    if (decoder != null) {
      if ((regex == null) || (regex.length() == 0) || 
          (decoder.text.matches(regex))) {
        bc = new BarCode(decoder.text, -1, poly, 
                decoder.cornerIndex, BarCode.DATAMATRIX, threshold, 
                decoder.structuredAppend, host);
        if (!scanner.addIfNoOverlap(bc, accepted)) 
          bc = null;
        else {
          int width = SymbolDecoder.widthOf(decoder.bitmap);
          int height = SymbolDecoder.heightOf(decoder.bitmap);
          Properties properties = new Properties();
          properties.setProperty("width", width+"");
          properties.setProperty("height", height+"");
          bc.setProperties(properties);
          reader.onResult(bc);
        }
      }
      decoder.release();
    }
    return bc;
  }

  /**
   * Checks which sides of the region's quad show a real edge and builds a parallelogram from each
   * pair of edged sides that meet. Returns null when no such pair can exist.
   */
  private ArrayList findConvexQuads(RegionOfInterest region, PixelSource bitmap) {
    FinderPolygon poly = region.getQuad();
    int[] xs = poly.xpoints;
    int[] ys = poly.ypoints;

    // mark corner candidates
    boolean[] isCorner = new boolean[4];
    // Tests each vertex (as prev) against its two neighbours i and oppose. Each vertex is tested
    // exactly once over the four passes.
    for (int i = 0; i < 4; i++) {
      int oppose = i + 2;
      if (oppose >= 4) oppose -= 4;
      int prev = i + 3;
      if (prev >= 4) prev -= 4;
      int next = i + 1;
      if (next >= 4) next -= 4;
      isCorner[prev] = region.isCornerCandidate(xs[prev], ys[prev], 
              xs[i], ys[i], xs[oppose], ys[oppose],
              BarCode.DATAMATRIX);
    }

    // cornerState[k] describes side k→k+1: 1 means it has an edge, -1 means it does not, and 0
    // means it was never tested. A side is tested only if one of its endpoints is a corner
    // candidate, and at most once.
    int[] cornerState = new int[4];
    for (int i = 0; i < 4; i++) {
      int oppose = i + 2;
      if (oppose >= 4) oppose -= 4;
      int prev = i + 3;
      if (prev >= 4) prev -= 4;
      int next = i + 1;
      if (next >= 4) next -= 4;
      if (isCorner[i]) {
        if (cornerState[i] == 0) {
          cornerState[i] = (hasEdge(xs[i], ys[i], 
                  xs[next], ys[next], true, bitmap) ? (1) : (-1));
        }
        if (cornerState[prev] == 0) {
          cornerState[prev] = (hasEdge(xs[prev], ys[prev],
                  xs[i], ys[i], true, bitmap) ? (1) : (-1));
        }
      }
    }

    // count the corners that have edges
    int count = 0;
    for (int i = 0; i < 4; i++) {
      if (cornerState[i] == 1) 
        count++;
    }
    // Fewer than two edged sides leave no corner to build from.
    if (count <= 1)
      return null;
    // With two edged sides, equal states on sides 0 and 2 mean an opposite pair. For example,
    // 1,-1,1,-1 is rejected because parallel sides share no corner.
    if ((count == 2) && (cornerState[0] == cornerState[2])) return null;

    ArrayList quads = new ArrayList();
    for (int i = 0; i < 4; i++) {
      int oppose = i + 2;
      if (oppose >= 4) oppose -= 4;
      int prev = i + 3;
      if (prev >= 4) prev -= 4;
      int next = i + 1;
      if (next >= 4) next -= 4;
      // Sides prev→i and oppose→prev both have edges, so vertex prev is trusted. The vertex next
      // is then replaced to complete the parallelogram.
      if ((cornerState[prev] == 1) && (cornerState[oppose] == 1)) {
        int[] x2 = new int[4];
        int[] y2 = new int[4];
        x2[0] = xs[i];
        y2[0] = ys[i];
        x2[2] = xs[oppose];
        y2[2] = ys[oppose];
        x2[3] = xs[prev];
        y2[3] = ys[prev];
        // Fourth vertex = i + oppose - prev. For example, prev (0,10), i (0,0), oppose (10,10)
        // give (10,0).
        x2[1] = x2[0] + x2[2] - x2[3];
        y2[1] = y2[0] + y2[2] - y2[3];
        quads.add(new FinderPolygon(x2, y2, 4));
      }
    }
    return quads;
  }

  /**
   * Proposes replacement quads that keep vertex 3 and search the image for vertices 1, 0 and 2 in
   * that order. It returns every combination found, so the count is the number of vertex-1 points
   * times the vertex-0 points times the vertex-2 points.
   */
  private ArrayList findCandidates(FinderPolygon poly, PixelSource bitmap) {
    ArrayList quads = new ArrayList();
    int[] xs = poly.xpoints;
    int[] ys = poly.ypoints;
    int i = 0, j = 1, k = 2, l = 3;
    EdgeState side0 = new EdgeState(0);
    EdgeState side1 = new EdgeState(1);
    EdgeState side2 = new EdgeState(2);
    // Searches beyond the 0–2 diagonal, away from vertex 3, for corners joined by edges to
    // vertices 0 and 2. These become vertex 1 candidates.
    scanSide(side0, xs[l], ys[l], xs[i], ys[i], xs[k], ys[k],
             region, false, -1, -1, bitmap);
    ArrayList midCandidates = side0.corners;
    for (int m = 0; m < midCandidates.size(); m++) {
      Point2 mid = (Point2)midCandidates.get(m);
      // For each vertex 1 candidate, vertex 0 is searched near its old place (restricted around
      // xs[i], ys[i]). Vertex 2 is searched the same way around its old place.
      scanSide(side1, xs[k], ys[k], xs[l], ys[l], mid.column, mid.row,
               region, true, xs[i], ys[i], bitmap);
      scanSide(side2, xs[i], ys[i], mid.column, mid.row, xs[l], ys[l],
               region, true, xs[k], ys[k], bitmap);
      ArrayList side1Candidates = side1.corners;
      for (int n = 0; n < side1Candidates.size(); n++) {
        Point2 d = (Point2)side1Candidates.get(n);
        ArrayList side2Candidates = side2.corners;
        for (int o = 0; o < side2Candidates.size(); o++) {
          Point2 c = (Point2)side2Candidates.get(o);
          int[] xs2 = new int[4];
          int[] ys2 = new int[4];
          xs2[l] = xs[l];
          ys2[l] = ys[l];

          xs2[i] = d.column;
          ys2[i] = d.row;
          xs2[k] = c.column;
          ys2[k] = c.row;
          xs2[j] = mid.column;
          ys2[j] = mid.row;
          quads.add(new FinderPolygon(xs2, ys2, 4));
        }
      }
    }
    return quads;
  }

  /**
   * Finds corner points that edges connect to both (dx, dy) and (ex, ey). It multiplies a vote
   * profile built from each of the two points, takes local maxima as peaks, and stores those that
   * pass the corner and edge checks in state.corners. With restrict, the search is limited to
   * about 10 pixels around (rx, ry).
   */
  private void scanSide(EdgeState state, 
                        int x, int y, int dx, int dy, int ex, int ey, 
                        RegionOfInterest roi, boolean restrict,
                        int rx, int ry, PixelSource bitmap)
  {
    ArrayList corners = new ArrayList();
    Rectangle scanArea = null;
    int i;
    int primaryColor, secondaryColor;
    int[][] primaryBuf = null, secondaryBuf = null;

    primaryColor = 0;
    secondaryColor = 0;
    // Side 1 reuses its cached primary profile and side 2 its cached secondary one. Both come from
    // vertex 3, which stays fixed across vertex 1 candidates, so only the other profile is
    // rebuilt.
    if (restrict) {
      if (state.side == 1) {
        primaryColor = 0xBBFFFF00;
        if (state.cache != null) {
          primaryBuf = state.cache;
          scanArea = state.bounds;
        }
        secondaryColor = 0xBB00FF00;
      } else if (state.side == 2) {
        primaryColor = 0xBBFF0000;
        secondaryColor = 0xBB0000FF;
        if (state.cache != null) {
          secondaryBuf = state.cache;
          scanArea = state.bounds;
        }
      }
    }

    // The area is a square of the largest coordinate span, centred midway between the d–e midpoint
    // and that midpoint pushed 5/4 further away from (x, y). For example, anchor (0,0), d (100,0),
    // e (0,100) give the rectangle (31,31,100,100).
    if (scanArea == null) {
      // construct a scan area
      int clusterX, clusterY, scanX, scanY, scanSize;
      clusterX = (dx + ex) / 2;
      clusterY = (dy + ey) / 2;
      scanX = clusterX + (clusterX - x) * 5/4;
      scanY = clusterY + (clusterY - y) * 5/4;
      scanSize = Math.max(Math.abs(x - dx),
                          Math.abs(x - ex));
      scanSize = Math.max(scanSize, Math.abs(y - dy));
      scanSize = Math.max(scanSize, Math.abs(y - ey));
      scanArea = new Rectangle((clusterX + scanX - scanSize) / 2,
                               (clusterY + scanY - scanSize) / 2,
                               scanSize, scanSize);
    }

    if (primaryBuf == null) {
      primaryBuf = buildProfile(dx, dy, true, x, y, scanArea, restrict,
                                rx, ry, bitmap, primaryColor);
      if (state.side == 1) {
        state.cache = primaryBuf;
        state.bounds = scanArea;
      }
    }

    if (secondaryBuf == null) {
      secondaryBuf = buildProfile(ex, ey, false, x, y, scanArea, restrict,
                                  rx, ry, bitmap, secondaryColor);
      if (state.side == 2) {
        state.cache = secondaryBuf;
        state.bounds = scanArea;
      }
    }

    // search for peaks
    PeakList peaks = new PeakList((restrict) ? (5) : (40));
    int minX, maxX, minY, maxY;
    if (!restrict) {
      minY = 0;
      maxY = scanArea.height;
    } else {
      // Window of 10 pixels either side of the reference point, in scan-area coordinates, clamped
      // to the area.
      minY = ry - 10 - scanArea.y;
      maxY = ry + 10 - scanArea.y;
      if (minY < 0) minY = 0;
      else if (minY > scanArea.height) minY = scanArea.height;
      if (maxY < 0) maxY = 0;
      else if (maxY > scanArea.height) maxY = scanArea.height;
    }
    // Rows and columns start one inside the window and end two short of it, so every neighbour
    // read stays within the buffers.
    for (int r = minY + 1; r < maxY - 1; r++) 
    {
      if (!restrict) {
        minX = 0;
        maxX = scanArea.width;
      } else {
        minX = rx - 10 - scanArea.x;
        maxX = rx + 10 - scanArea.x;
        if (minX < 0) minX = 0;
        else if (minX > scanArea.width) minX = scanArea.width;
        if (maxX < 0) maxX = 0;
        else if (maxX > scanArea.width) maxX = scanArea.width;
      }
      for (int c = minX + 1; c < maxX - 1; c++) {
        int product = primaryBuf[r][c] * secondaryBuf[r][c];
        // Products under 25 are skipped outright, as are those that could not enter the current
        // peak list.
        if (product < 25) continue;
        if (product <= peaks.threshold) continue;
        int top = primaryBuf[r - 1][c] * secondaryBuf[r - 1][c];
        int bot = primaryBuf[r + 1][c] * secondaryBuf[r + 1][c];
        int left = primaryBuf[r][c - 1] * secondaryBuf[r][c - 1];
        int right = primaryBuf[r][c + 1] * secondaryBuf[r][c + 1];
        // Only 4-neighbour local maxima (ties allowed) become peaks.
        if (product >= top && product >= bot && 
            product >= left && product >= right)
        {
          peaks.insert(product, c, r);
        }
      }
    }

    // keep the peaks that form a corner with edges towards both points
    for (i = 0; (i < peaks.capacity) && (peaks.values[i] != 0); i++) {
      int rx2 = peaks.xs[i] + scanArea.x;
      int ry2 = peaks.ys[i] + scanArea.y;

      if (roi.isCornerCandidate(rx2, ry2, dx, dy, ex, ey, BarCode.DATAMATRIX) &&
          hasEdge(dx, dy, rx2, ry2, false, bitmap))
      {
        if (hasEdge(rx2, ry2, ex, ey, false, bitmap)) {
          corners.add(new Point2(rx2, ry2));
        }
        // In restricted mode the search stops once two corners have been accepted.
        if (restrict && corners.size() > 1)
          break;
      }
    }

    state.corners = corners;
  }

  /**
   * Returns a vote buffer the size of the scan area. Each light-to-dark transition found in a
   * window of rows or columns adds one vote to every cell on the line from (dx, dy) through that
   * transition, so cells on edge lines through (dx, dy) gather high counts. theAngle picks the
   * scan layout: 90 and 270 scan rows, and 180 and 360 scan columns.
   */
  private int[][] buildProfile(int dx, int dy, boolean primary,
                         int x, int y, Rectangle scanArea,
                         boolean restrict, int rx, int ry,
                         PixelSource bitmap, int color) {
    int theAngle = 0, xl = 0, yl = 0, xh = 0, yh = 0;

    // Without restrict the vote window runs from the anchor to the far side of the scan area; with
    // restrict it runs toward the reference point (rx, ry) and 10 pixels beyond it.
    if (!restrict) {
      // A more vertical anchor-to-point direction leads to column scans (180 or 360), and a more
      // horizontal one leads to row scans (90 or 270). primary and secondary take opposite sides
      // of dx or dy.
      if (Math.abs(dx - x) < Math.abs(dy - y)) {
        if (dy < y) {
          theAngle = 180;
          if (primary) {
            xl = Math.max(dx, scanArea.x);
          } else {
            xl = scanArea.x;
          }
          if (primary) {
            xh = scanArea.x + scanArea.width;
          } else {
            xh = Math.min(dx, scanArea.x + scanArea.width);
          }
        } else {
          theAngle = 360;
          if (primary) {
            xl = scanArea.x;
          } else {
            xl = Math.max(dx, scanArea.x);
          }
          if (primary) {
            xh = Math.min(dx, scanArea.x + scanArea.width);
          } else {
            xh = scanArea.x + scanArea.width;
          }
        }
        // In the column-scan cases, yl and yh hold column indices relative to the scan area.
        yl = xl - scanArea.x;
        yh = xh - scanArea.x;
      } else {
        if (dx > x) {
          theAngle = 270;
          if (primary) {
            yl = Math.max(dy, scanArea.y);
          } else {
            yl = scanArea.y;
          }
          if (primary) {
            yh = scanArea.y + scanArea.height;
          } else {
            yh = Math.min(dy, scanArea.y + scanArea.height);
          }
        } else {
          theAngle = 90;
          if (primary) {
            yl = scanArea.y;
          } else {
            yl = Math.max(dy, scanArea.y);
          }
          if (primary) {
            yh = Math.min(dy, scanArea.y + scanArea.height);
          } else {
            yh = scanArea.y + scanArea.height;
          }
        }
        yl -= scanArea.y;
        yh -= scanArea.y;
      }
    } else {
      if (Math.abs(dx - rx) > Math.abs(dy - ry)) {
        if (dx < rx) {
          theAngle = (primary) ? (180) : (360);
          xl = Math.max(dx, scanArea.x);
          xh = Math.min(scanArea.x + scanArea.width, rx + 10);
        } else {
          theAngle = (primary) ? (360) : (180);
          xl = Math.max(scanArea.x, rx - 10);
          xh = Math.min(dx, scanArea.x + scanArea.width);
        }
        yl = xl - scanArea.x;
        yh = xh - scanArea.x;
      } else {
        if (dy > ry) {
          theAngle = (primary) ? (90) : (270);
          yl = Math.max(scanArea.y, ry - 10);
          yh = Math.min(dy, scanArea.y + scanArea.height);
        } else {
          theAngle = (primary) ? (270) : (90);
          yl = Math.max(dy, scanArea.y);
          yh = Math.min(scanArea.y + scanArea.height, ry + 10);
        }
        yl -= scanArea.y;
        yh -= scanArea.y;
      }
    }

    // every light to dark transition votes along the line through (dx, dy)
    int[][] buffer = new int[scanArea.height][scanArea.width];
    // Row scans left to right. j is the row in scan-area coordinates.
    if (theAngle == 90) {
      int base = dx - scanArea.x;
      for (int j = yl; j < yh; j++) {
        int dl = j + scanArea.y - dy;
        // Skips the anchor's own row, whose zero offset would divide by zero in the vote below.
        if (dl == 0) continue;
        int xStart = 0;
        int xStop = scanArea.width;
        if (restrict) {
          // With restrict, only columns within 10 pixels of the line from (dx, dy) toward (rx, ry)
          // at this row are scanned.
          xStart = dx + (scanArea.y - dy + j)
              * (rx - dx) / (ry - dy) - scanArea.x;
          xStop = xStart;
          xStart -= 10;
          if (xStart < 0) xStart = 0;
          else if (xStart > scanArea.width) xStart = scanArea.width;
          xStop += 10;
          if (xStop < 0) xStop = 0;
          else if (xStop > scanArea.width) xStop = scanArea.width;
        }

        // last starts one pixel left of the window, so a transition at the first column can count.
        int last = bitmap.getPixel(xStart + scanArea.x - 1, j + scanArea.y);
        for (int i = xStart; i < xStop; i++) {
          int dist = i + scanArea.x - dx;
          int pixel = bitmap.getPixel(i + scanArea.x, j + scanArea.y);
          if (last >= threshold && pixel < threshold) {
            int step = scanArea.y - dy;
            for (int row = 0; row < scanArea.height; row++) {
              // col = base + (row + scanArea.y - dy) * dist / dl, with integer truncation. For
              // example, anchor (50,0), area (0,0,100,100), transition at row 20 column 60 (dist
              // 10, dl 20): row 40 gets col 50 + 40*10/20 = 70.
              int col = base + step++ * dist / dl;
              if ((col >= 0) && (col < scanArea.width))
                buffer[row][col]++;
            }
          }
          last = pixel;
        }
      }
    } else if (theAngle == 270) {
      // Row scan from right to left across the full area width; the vote formula matches the 90
      // case.
      int base = dx - scanArea.x;
      for (int j = yl; j < yh; j++) {
        int dl = j + scanArea.y - dy;
        if (dl == 0) continue;
        int xStart = scanArea.width - 1;
        int xStop = 0;
        if (restrict) {
          int from = dx + (scanArea.y - dy + j)
              * (rx - dx) / (ry - dy) - scanArea.x;
          int to = from;
          from += 10;
          if (from < 0) from = 0;
          else if (from > scanArea.width) from = scanArea.width;
          to -= 10;
          if (to < 0) to = 0;
          else if (to > scanArea.width) to = scanArea.width;
        }

        // last starts one pixel right of the area.
        int last = bitmap.getPixel(scanArea.width - 1 + scanArea.x + 1, j + scanArea.y);
        for (int i = scanArea.width - 1; i >= 0; i--) {
          int dist = i + scanArea.x - dx;
          int pixel = bitmap.getPixel(i + scanArea.x, j + scanArea.y);
          if (last >= threshold && pixel < threshold) {
            int step = scanArea.y - dy;
            for (int row = 0; row < scanArea.height; row++) {
              int col = base + step++ * dist / dl;
              if ((col >= 0) && (col < scanArea.width))
                buffer[row][col]++;
            }
          }
          last = pixel;
        }
      }
    } else if (theAngle == 180) {
      // Column scans top to bottom. j is the column, and dist is the transition's row offset from
      // dy.
      int base = dy - scanArea.y;
      for (int j = yl; j < yh; j++) {
        int dl = j + scanArea.x - dx;
        if (dl == 0) continue;
        int yStart = 0;
        int yStop = scanArea.height;
        if (restrict) {
          yStart = dy + (scanArea.x - dx + j)
              * (ry - dy) / (rx - dx) - scanArea.y;
          yStop = yStart;
          yStart -= 10;
          if (yStart < 0) yStart = 0;
          else if (yStart > scanArea.height) yStart = scanArea.height;
          yStop += 10;
          if (yStop < 0) yStop = 0;
          else if (yStop > scanArea.height) yStop = scanArea.height;
        }

        int last = bitmap.getPixel(j + scanArea.x, yStart + scanArea.y - 1);
        for (int i = yStart; i < yStop; i++) {
          int dist = i + scanArea.y - dy;
          int pixel = bitmap.getPixel(j + scanArea.x, i + scanArea.y);
          if (last >= threshold && pixel < threshold) {
            int step = scanArea.x - dx;
            for (int col = 0; col < scanArea.width; col++) {
              // Mirrors the row case: row = base + (col + scanArea.x - dx) * dist / dl.
              int row = base + step++ * dist / dl;
              if ((row >= 0) && (row < scanArea.height))
                buffer[row][col]++;
            }
          }
          last = pixel;
        }
      }
    } else if (theAngle == 360) {
      // Column scans bottom to top, with last starting one pixel below yStart.
      int base = dy - scanArea.y;
      for (int j = yl; j < yh; j++) {
        int dl = j + scanArea.x - dx;
        if (dl == 0) continue;
        int yStart = scanArea.height - 1;
        int yStop = 0;
        if (restrict) {
          yStart = dy + (scanArea.x - dx + j)
              * (ry - dy) / (rx - dx) - scanArea.y;
          yStop = yStart;
          yStart += 10;
          if (yStart < 0) yStart = 0;
          else if (yStart > scanArea.height) yStart = scanArea.height;
          yStop -= 10;
          if (yStop < 0) yStop = 0;
          else if (yStop > scanArea.height) yStop = scanArea.height;
        }

        int last = bitmap.getPixel(j + scanArea.x, yStart + scanArea.y + 1);
        for (int i = yStart; i >= yStop; i--) {
          int dist = i + scanArea.y - dy;
          int pixel = bitmap.getPixel(j + scanArea.x, i + scanArea.y);
          if (last >= threshold && pixel < threshold) {
            int step = scanArea.x - dx;
            for (int col = 0; col < scanArea.width; col++) {
              int row = base + step++ * dist / dl;
              if ((row >= 0) && (row < scanArea.height))
                buffer[row][col]++;
            }
          }
          last = pixel;
        }
      }
    }

    return buffer;
  }

  /**
   * Walks a Bresenham line from (x, y) to (ex, ey), with both ends included. Returns the
   * percentage of pixels below the task's threshold. For example, 3 dark pixels out of 12 give 25.
   * At least one pixel is always read, so the division is defined.
   */
  private int measureContrast(int x, int y, int ex, int ey, PixelSource bitmap) {
    int error, color, black, white, extreme, coord, dx, dy, minorStep;
    boolean slopeFlag;
    dx = Math.abs(ex - x);
    dy = Math.abs(ey - y);
    slopeFlag = (dx > dy);
    if (slopeFlag) {
      extreme = dx;
      coord = dy;
    } else {
      extreme = dy;
      coord = dx;
    }
    // error starts at half the major extent, so minor-axis steps are spread evenly along the line.
    error = extreme / 2;
    black = white = 0;

    while (true) {
      color = bitmap.getPixel(x, y);
      if (color < threshold) 
        black++;
      else white++;
      error -= coord;
      if (error < 0) {
        minorStep = 1;
        error += extreme;
      } else minorStep = 0;
      if (slopeFlag) {
        if (x == ex) break;
        if (ex > x) x++;
        else x--;
        if (minorStep == 0) continue;
        if (ey > y) y++;
        else y--;
      } else {
        if (y == ey) break;
        if (ey > y) y++;
        else y--;
        if (minorStep == 0) continue;
        if (ex > x) x++;
        else x--;
      }
    }
    return (black * 100 / (black + white));
  }

  /**
   * Measures the dark share of 20 copies of the segment, shifted -10 to 9 pixels across it, and
   * calls it an edge when the share goes from nearly all light (under 10 percent) to clearly dark.
   * The restrict form needs more than 85 percent dark within fewer than 10 shifts of the light
   * copy. The other form needs more than 40 percent.
   */
  boolean hasEdge(int x, int y, int ex, int ey, boolean restrict, 
                  PixelSource bitmap) {
    int edge, i;

    int q, r;
    // Shifts are horizontal for a mostly vertical segment and vertical otherwise. The sign only
    // sets the order of the samples.
    if (Math.abs(ex - x) < Math.abs(ey - y)) {
      q = 0;
      if (ey < y) {
        r = 1;
      } else {
        r = -1;
      }
    } else {
      r = 0;
      if (ex > x) {
        q = 1;
      } else {
        q = -1;
      }
    }
    final int RANGE = 10;
    int[] darkShares = new int[RANGE * 2];
    for (i = -RANGE; i < RANGE; i++) {
      darkShares[i + RANGE] = measureContrast(x + i * r, y + i * q, 
          ex + i * r, ey + i * q, bitmap);
    }
    int lowest = Integer.MAX_VALUE, highest = Integer.MIN_VALUE;
    int lowp = -1, highp = -1;
    for (i = 0; i < RANGE * 2; i++) {
      // With <= lowp ends on the last minimum, and with > highp ends on the first maximum.
      if (darkShares[i] <= lowest) {
        lowp = i;
        lowest = darkShares[i];
      }
      if (darkShares[i] > highest) {
        highp = i;
        highest = darkShares[i];
      }
    }
    edge = 0;
    if (restrict) {
      edge = (lowest < 10 && highest > 85 && 
              Math.abs(highp - lowp) < RANGE) ? 1 : 0;
    } else {
      edge = (lowest < 10 && highest > 40 && 
              highp - lowp < RANGE * 2) ? 1 : 0;
    }
    return edge != 0;
  }

  /**
   * Search state for one side in findCandidates. side is 0, 1 or 2, and corners holds the last
   * scanSide result. cache and bounds keep the reusable profile and its scan area across vertex 1
   * candidates.
   */
  class EdgeState {
    int side;
    ArrayList corners;
    int[][] cache;
    Rectangle bounds;
    EdgeState(int side) { this.side = side; }
  }
}

}
