/*
 * Slides a 14-run window over a row of runs and looks each window up in a fixed pattern table. For
 * each match it records a left and a right edge segment and links them as neighbors.
 * filterCandidates then samples each segment across many lines and stores the most frequent
 * decoded value in its index. tryLink pairs a left and a right segment whose mod-89 parts agree,
 * combines them into one number and queues a BarCode. pruneDuplicates then merges and shifts the
 * edges of each queued pair, and decodeText pads the digits to 13 and appends a check digit.
 */
package barcode2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Finds RSS Limited (BarCode.RSSLIMITED) half symbols in a row of run lengths, pairs left and
 * right halves, and builds the 13-digit value plus a check digit from the two decoded halves.
 */
class Rss14Reader extends SegmentBuilder {
	private static final boolean enableDebug = false;
	
	/**
	 * Each entry is read as 14 decimal digits, one module count per element, matching the key
	 * built in lookupSymbol; its array position is the symbol number returned.
	 */
	private static final long patterns[] = {
		11111111113311l, 11111111123211l, 11111111133111l,
		11111112113211l, 11111112123111l, 11111113113111l,
		11111211113211l, 11111211123111l, 11111212113111l,
		11111311113111l, 11121111113211l, 11121111123111l,
		11121112113111l, 11121211113111l, 11131111113111l,
		12111111113211l, 12111111123111l, 12111112113111l,
		12111211113111l, 12121111113111l, 13111111113111l,
		11111111212311l, 11111111222211l, 11111111232111l,
		11111112212211l, 11111112222111l, 11111113212111l,
		11111211212211l, 11111211222111l, 11111212212111l,
		11111311212111l, 11121111212211l, 11121111222111l,
		11121112212111l, 11121211212111l, 11131111212111l,
		12111111212211l, 12111111222111l, 12111112212111l,
		12111211212111l, 12121111212111l, 13111111212111l,
		11111111311311l, 11111111321211l, 11111112311211l,
		11121111311211l, 12111111311211l, 11111121112311l,
		11111121122211l, 11111121132111l, 11111122112211l,
		11121121112211l, 11121121122111l, 11121122112111l,
		11121221112111l, 11131121112111l, 12111121112211l,
		12111121122111l, 12121121112111l, 11112111112311l,
		11112111122211l, 11112111132111l, 11112112112211l,
		11112112122111l, 11112211112211l, 12112111112211l,
		12112111122111l, 12112112112111l, 12112211112111l,
		12122111112111l, 13112111112111l, 11211111112311l,
		11211111122211l, 11211111132111l, 11211112112211l,
		11211112122111l, 11211113112111l, 11211211112211l,
		11211211122111l, 11221111112211l, 21111111122211l,
		21111111132111l, 21111112112211l, 21111112122111l,
		21111113112111l, 21111211122111l, 21111212112111l,
		21121111122111l, 21111111221211l
	};
	
	/**
	 * Per-element weights for the mod-89 value computed in decodeElement; row 0 is used for a left
	 * edge (isLeft true), row 1 otherwise.
	 */
	private static final int weights[][] = {
		{ 1, 3, 9, 27, 81, 65, 17, 51, 64, 14, 42, 37, 22, 66 },
		{ 20, 60, 2, 6, 18, 54, 73, 41, 34, 13, 39, 28, 84, 74 }
	};
	
	// map patterns to symbols
	private static HashMap patternIndex = null;
	
	// initialize patternIndex
	static {
		// Built once at class load, so lookupSymbol turns a key into its table position with one
		// hash lookup.
		patternIndex = new HashMap();
		for (int i = 0; i < patterns.length; i++) {
			patternIndex.put(new Long(patterns[i]), new Integer(i));
		}
	}
	
	Rss14Reader(DebugOverlay host, int threadCount) {
		super(host, threadCount);
	}
	
	@Override
	int getSymbology() { return BarCode.RSSLIMITED; }
	
	/**
	 * Only a run count of exactly 27 is accepted, and it returns 27; every other count gives -1.
	 */
	@Override
	int symbolCount(int runCount) {
		switch (runCount) {
			case 27 : return 27;
		}
		return -1;
	}
	
	@Override
	boolean allowsWholeReadingVote() { return true; }
	
	@Override
	double getStartEdgeGap() { return 0; }
	
	@Override
	double getEndEdgeGap() { return 0; }
	
	@Override
	void linkRegions(int refinePass) {}
	
	/**
	 * Returns the smallest window total among windows that matched a pattern, or Integer.MAX_VALUE
	 * when none matched.
	 */
	@Override
	final int scanLine(
		int x, int y, int runCount,
		int runs[], int direction, int threshold, int level)
	{
		int cols = 14;
		// A zero first run is skipped together with the run after it, so the window still starts
		// on the same color parity.
		int offset = (runs[0] == 0 ? 2 : 0);
		int runSum = runs[offset];
		for (int i = 1; i < cols; ++i) {
			runSum += runs[offset + i];
		}
		int symbolWidths[] = new int[cols];
		int symbolRelWeights[] = new int[cols];
		int symbolDiffs[] = new int[cols];
		
		int minSymbolWidth = Integer.MAX_VALUE;
		while (offset + cols <= runCount) {
			// The last two runs of a window must each lie between runSum/24 and runSum/12; e.g.
			// with runSum 240 each must be 10 to 20, otherwise the window slides on without a
			// lookup.
			if (runs[offset + cols - 2] > runSum / 12 ||
				runs[offset + cols - 2] < runSum / 24 ||
				runs[offset + cols - 1] > runSum / 12 ||
				runs[offset + cols - 1] < runSum / 24)
			{
				// Sliding drops the first two runs and adds the next two, so runSum stays the
				// total of the current 14 runs without summing them again.
				runSum -= runs[offset];
				runSum -= runs[offset + 1];
				offset += 2;
				runSum += runs[offset + cols - 2];
				runSum += runs[offset + cols - 1];
				continue;
			}
			int symbol = lookupSymbol(
				runs, offset,
				symbolWidths, symbolRelWeights, symbolDiffs);
			if (symbol >= 0) {
				// One match yields a left and a right region, and each is added to the other's
				// neighbors; the contains checks keep a repeated match from adding the same
				// neighbor twice.
				EdgeSegment leftRegion = obtainRegion(
					x, y, runs,
					offset, cols, direction, symbol, true,
					threshold, level);
				EdgeSegment rightRegion = obtainRegion(
					x, y, runs,
					offset, cols, direction, symbol, false,
					threshold, level);
				if (leftRegion.getNeighbors() == null ||
					!leftRegion.getNeighbors().contains(rightRegion))
				{
					leftRegion.addNeighbor(rightRegion);
				}
				if (rightRegion.getNeighbors() == null ||
					!rightRegion.getNeighbors().contains(leftRegion))
				{
					rightRegion.addNeighbor(leftRegion);
				}
				if (runSum < minSymbolWidth) {
					minSymbolWidth = runSum;
				}
			}
			runSum -= runs[offset];
			runSum -= runs[offset + 1];
			offset += 2;
			runSum += runs[offset + cols - 2];
			runSum += runs[offset + cols - 1];
		}
		return minSymbolWidth;
	}
	
	/**
	 * Each segment index holds a decoded value times 100 plus its weighted sum mod 89 (see
	 * decodeElement). The pair is accepted only when the two low parts, added mod 89, equal both
	 * segments' pattern values; e.g. 40 and 60 give 11. The high parts are combined as
	 * left*2013571+right and reduced once if they reach the bound.
	 */
	@Override
	boolean tryLink(int runCount,
		int runs[], EdgeSegment left, EdgeSegment right,
		ArrayList rowSums, HashMap rowCounts)
	{
		int check = ((left.index % 100) + (right.index % 100)) % 89;
		if (check == left.getPatternValue() && check == right.getPatternValue()) {
			long code = (left.index / 100) * 2013571l + (right.index / 100);
			if (code >= 2015133531096l) code -= 2015133531096l;
			String codeStr = Long.toString(code);
			getPending().add(new BarCode(
				codeStr, 13, -1, left, right, getSymbology(), host));
			return true;
		}
		return false;
	}
	
	@Override
	void pruneDuplicates() {
		// After the base class drops duplicates, the edges of every remaining pending barcode are
		// merged and shifted.
		super.pruneDuplicates();
		for (Iterator i = getPending().iterator(); i.hasNext(); ) {
			BarCode barCode = (BarCode) i.next();
			linkPair(barCode.getLeftEdge(), barCode.getRightEdge());
		}
	}
	
	/**
	 * Merge the edges of both segments and shift each segment by its width
	 */
	private void linkPair(EdgeSegment left, EdgeSegment right) {
		Edge leftEdge = left.getSegment();
		Edge rightEdge = right.getSegment();
		leftEdge.mergeWith(rightEdge);
		rightEdge.mergeWith(leftEdge);
		offsetPoint(left, true);
		offsetPoint(right, false);
	}
	
	// isLeft reverses the shift, so left and right edges move in opposite directions
	private void offsetPoint(EdgeSegment region, boolean isLeft) {
		double slope = region.getGradient();
		// The shift length is the segment width scaled by 28/18 in integer arithmetic; e.g. a
		// width of 36 gives 56.
		int widthInt = ((region.getWidth() * 28) / 18);
		int direction = region.getDirection();
		// deltaX and deltaY project a horizontal shift of widthInt onto the line's unit direction
		// (cos, sin); e.g. slope 0 gives (widthInt, 0) and slope 1 gives half of widthInt on each
		// axis.
		double lineLength = Math.sqrt(slope * slope + 1.0f);
		double sin = slope / lineLength;
		double cos = 1.0f / lineLength;
		int deltaX = (int) (widthInt * cos * cos);
		int deltaY = (int) (widthInt * cos * sin);
		// Direction 90 flips y, 270 flips x, and 180 and 360 swap the axes with one sign change
		// each; any other direction leaves the vector unchanged.
		switch (direction) {
			case 90 : deltaY = -deltaY; break;
			case 180 :
				{
					int tmp = deltaX;
					deltaX = -deltaY;
					deltaY = tmp;
				}
				break;
			case 270 : deltaX = -deltaX; break;
			case 360 :
				{
					int tmp = deltaX;
					deltaX = deltaY;
					deltaY = -tmp;
				}
				break;
		}
		if (isLeft) {
			deltaX = -deltaX;
			deltaY = -deltaY;
		}
		region.translate(deltaX, deltaY);
	}
	
	void filterCandidates(BarcodeReader r) {
		ArrayList kept = new ArrayList();
		for (Iterator i = candidates.iterator(); i.hasNext(); ) {
			EdgeSegment region = (EdgeSegment) i.next();
			// Candidates are decoded as left edges and results as right edges, and only the
			// segments that decode are kept.
			if (decodeEdge(region, true, r)) {
				kept.add(region);
			}
		}
		// The lists are rebuilt rather than edited in place, so the iterators above stay valid.
		candidates = kept;
		kept = new ArrayList();
		for (Iterator i = results.iterator(); i.hasNext(); ) {
			EdgeSegment region = (EdgeSegment) i.next();
			if (decodeEdge(region, false, r)) {
				kept.add(region);
			}
		}
		results = kept;
	}
	
	/**
	 * The sample line runs parallel to the segment, moved along x for directions 90 and 270 and
	 * along y for 180 and 360; its ends go through the segment's intersect before sampling.
	 */
	private boolean decodeEdge(EdgeSegment region, boolean isLeft, BarcodeReader r) {
		// The sample line is moved by the segment width, in the opposite direction when isLeft is
		// false.
		int offset = region.getWidth();
		if (!isLeft) {
			offset = -offset;
		}
		int direction = region.getDirection();
		region.getBwBound();
		PointD p = region.getSegment().getStart();
		PointD q = region.getSegment().getEnd();
		double px = p.getX();
		double py = p.getY();
		double qx = q.getX();
		double qy = q.getY();
		PointD shiftedStart = null;
		PointD shiftedEnd = null;
		switch (direction) {
			case 90 :
				shiftedStart = new PointD(px + offset, py);
				shiftedEnd = new PointD(qx + offset, qy);
				break;
			case 270 :
				shiftedStart = new PointD(px - offset, py);
				shiftedEnd = new PointD(qx - offset, qy);
				break;
			case 180 :
				shiftedStart = new PointD(px, py + offset);
				shiftedEnd = new PointD(qx, qy + offset);
				break;
			case 360 :
				shiftedStart = new PointD(px, py - offset);
				shiftedEnd = new PointD(qx, qy - offset);
				break;
		}
		// If direction is not 90, 180, 270 or 360, shiftedStart and shiftedEnd stay null when they
		// are passed to intersect.
		int index = sampleLine(
			region.getSegment().intersect(shiftedStart),
			region.getSegment().intersect(shiftedEnd),
			isLeft, region, r);
		// On -1 the segment's index is left unchanged and the caller drops the segment.
		if (index == -1) return false;
		region.index = index;
		return true;
	}
	
	/**
	 * For directions 90 and 270 it steps one row at a time and computes x from the line, otherwise
	 * one column at a time and computes y. At each step scanRun reads 14 widths across the bars,
	 * and the histogram votes for the most frequent decoded value.
	 */
	private int sampleLine(PointD p1, PointD p2, boolean isLeft,
		EdgeSegment region, BarcodeReader r)
	{
		int direction = region.getDirection();
		Histogram histogram = new Histogram();
		int rowWidths[] = new int[14];
		int normWidths[] = new int[14];
		int combWidths[] = new int[12];
		int pairModules[] = new int[12];
		double px = p1.getX();
		double py = p1.getY();
		double qx = p2.getX();
		double qy = p2.getY();
		if (direction == 90 || direction == 270) {
			double invSlope = (qx - px) / (qy - py);
			double invIntercept = px - invSlope * py;
			// The step across the bars is reversed for left edges and again for direction 270, so
			// it is always one pixel in one of the two directions.
			int stepX = (isLeft ? -1 : 1) * (direction == 90 ? 1 : -1);
			int stepY = 0;
			int yinc = (qy > py ? 1 : -1);
			// The loop runs from py to qy in the direction of yinc, both ends included.
			for (int y = (int) py; (y - (int) qy) * yinc <= 0; y += yinc) {
				// Adding 0.5 before the cast rounds x to the nearest pixel when the value is not
				// negative.
				int x = (int) (invIntercept + invSlope * y + 0.5f);
				int index = scanRun(
					x, stepX, y, stepY, isLeft, r, region,
						rowWidths, normWidths,
						combWidths, pairModules);
				if (index != -1) {
					histogram.increment(index);
				}
			}
		} else {
			double slope = (qy - py) / (qx - px);
			double intercept = py - slope * px;
			int stepY = (isLeft ? -1 : 1) * (direction == 180 ? 1 : -1);
			int stepX = 0;
			int xinc = (qx > px ? 1 : -1);
			for (int x = (int) px; (x - (int) qx) * xinc <= 0; x += xinc) {
				int y = (int) (intercept + slope * x + 0.5f);
				int index = scanRun(
					x, stepX, y, stepY, isLeft, r, region,
						rowWidths, normWidths,
						combWidths, pairModules);
				if (index != -1) {
					histogram.increment(index);
				}
			}
		}
		// Any exception from mostFrequent is taken as no decodable value and yields -1.
		try {
			return histogram.mostFrequent();
		} catch (Exception e) {}
		return -1;
	}
	
	/**
	 * Aligns to the start of a run of the expected color (dark for left edges, light for right),
	 * then counts 14 runs along (stepX, stepY) into rowWidths and decodes them as 26 modules.
	 */
	private int scanRun(int col, int stepX, int row, int stepY,
		boolean isLeft, BarcodeReader r, EdgeSegment region,
		int rowWidths[], int normWidths[],
		int combWidths[], int pairModules[])
	{
		int bwBound = region.getBwBound();
		int maxWidth = region.getWidth();
		int currentColor = (isLeft ? 0 : 255);
		int runLength = 0;
		// align to the first pixel of a run of the expected color:
		// advance until it is reached, or back up to the start of the current run
		int pixel = r.getPixel(col, row);
		int color = (pixel < bwBound ? 0 : 255);
		// Both searches give up after more than maxWidth/8 steps; e.g. with width 64 the ninth
		// step returns -1.
		if (color != currentColor) {
			while (true) {
				col += stepX;
				row += stepY;
				pixel = r.getPixel(col, row);
				color = (pixel < bwBound ? 0 : 255);
				if (color == currentColor) break;
				if (++runLength > maxWidth / 8) return -1;
			}
		} else {
			while (true) {
				col -= stepX;
				row -= stepY;
				pixel = r.getPixel(col, row);
				color = (pixel < bwBound ? 0 : 255);
				if (color != currentColor) {
					// Steps forward again, so col and row sit on the run's first pixel rather than
					// on the differing pixel before it.
					col += stepX;
					row += stepY;
					break;
				}
				if (++runLength > maxWidth / 8) return -1;
			}
		}
		runLength = 0;
		// Left scans fill the widths from element 13 down to 0; right scans fill them from 0 up
		// to 13.
		int position = (isLeft ? 13 : 0);
		rowWidths[position] = 0;
		// Each color change moves to the next element and starts it at 1; the 14th change ends the
		// loop with all 14 elements filled, and more than 2*maxWidth pixels aborts with -1.
		while (true) {
			pixel = r.getPixel(col, row);
			color = (pixel < bwBound ? 0 : 255);
			if (color != currentColor) {
				currentColor = color;
				if (isLeft) {
					--position;
					if (position < 0) {
						break;
					}
				} else {
					++position;
					if (position > 13) {
						break;
					}
				}
				rowWidths[position] = 1;
			} else {
				++rowWidths[position];
			}
			if (++runLength > 2 * maxWidth) return -1;
			col += stepX;
			row += stepY;
		}
		return decodeElement(
			26, isLeft, rowWidths, normWidths, combWidths, pairModules);
	}
	
	/**
	 * The result is v*100 plus the weighted width sum mod 89; e.g. v 1234 with remainder 56 gives
	 * 123456, which tryLink splits again with /100 and %100.
	 */
	private int decodeElement(int width, boolean isLeft,
		int widths[], int normWidths[], int combWidths[], int pairModules[])
	{
		int cols = 14;
		for (int i = 0; i < cols; ++i) {
			normWidths[i] = widths[i];
		}
		int sum = normWidths[0];
		for (int i = 1; i < cols; ++i) {
			sum += normWidths[i];
		}
		// Each adjacent pair is rounded to round(26*pairWidth/sum) modules; e.g. a 20-pixel pair
		// in a 130-pixel scan gives 520/130 = 4. A pair outside 2..9 modules rejects the scan.
		for (int i = 0; i < cols - 2; ++i) {
			combWidths[i] = normWidths[i] + normWidths[i + 1];
			pairModules[i] = (width * combWidths[i]) / sum;
			if ((width * combWidths[i]) % sum > sum / 2) {
				++pairModules[i];
			}
			if (pairModules[i] < 2 || pairModules[i] > 9) {
				return -1;
			}
		}
		
		computeWidths(width, pairModules, normWidths);
		
		int widthsOdd[] = new int[cols / 2];
		int widthsEven[] = new int[cols / 2];
		int oddSum = 0;
		int evenSum = 0;
		for (int i = 0; i < cols / 2; ++i) {
			widthsOdd[i] = normWidths[2 * i];
			widthsEven[i] = normWidths[2 * i + 1];
			oddSum += widthsOdd[i];
			evenSum += widthsEven[i];
		}
		// Both sets must have odd totals. Otherwise the raw widths are rescaled by normalizeWidths
		// and checked once more, which overwrites the caller's widths with scaled values.
		if (oddSum % 2 == 0 || evenSum % 2 == 0) {
			normalizeWidths(width, normWidths, widths);
			oddSum = 0;
			evenSum = 0;
			for (int i = 0; i < cols / 2; ++i) {
				widthsOdd[i] = normWidths[2 * i];
				widthsEven[i] = normWidths[2 * i + 1];
				oddSum += widthsOdd[i];
				evenSum += widthsEven[i];
			}
			if (oddSum % 2 == 0 || evenSum % 2 == 0) {
				return -1;
			}
		}
		int vOdd = 0;
		int vEven = 0;
		int maxOddWidth = 0;
		int maxEvenWidth = 0;
		// Only odd-set totals of 7, 9, 11, 13, 15, 17 and 19 are accepted. Each one fixes the
		// per-element maximum for both sets and the two constants combined below.
		if (oddSum == 17) {
			maxOddWidth = 6;
			maxEvenWidth = 3;
			vOdd = 0;
			vEven = 28;
		} else if (oddSum == 13) {
			maxOddWidth = 5;
			maxEvenWidth = 4;
			vOdd = 183064;
			vEven = 728;
		} else if (oddSum == 9) {
			maxOddWidth = 3;
			maxEvenWidth = 6;
			vOdd = 820064;
			vEven = 6454;
		} else if (oddSum == 15) {
			maxOddWidth = 5;
			maxEvenWidth = 4;
			vOdd = 1000776;
			vEven = 203;
		} else if (oddSum == 11) {
			maxOddWidth = 4;
			maxEvenWidth = 5;
			vOdd = 1491021;
			vEven = 2408;
		} else if (oddSum == 19) {
			maxOddWidth = 8;
			maxEvenWidth = 1;
			vOdd = 1979845;
			vEven = 1;
		} else if (oddSum == 7) {
			maxOddWidth = 1;
			maxEvenWidth = 8;
			vOdd = 1996939;
			vEven = 16632;
		} else {
			return -1;
		}
		// v becomes the first constant plus the second times the odd set's rank, plus the even
		// set's rank; the odd set is ranked with skip 0 and the even set with skip 1.
		vOdd += vEven * countCombinations(widthsOdd, cols/2, maxOddWidth, 0);
		vEven = countCombinations(widthsEven, cols/2, maxEvenWidth, 1);
		int v = vOdd + vEven;
		if (v != -1) {
			sum = 0;
			int weightRow = (isLeft ? 0 : 1);
			for (int i = 0; i < cols; ++i) {
				sum += normWidths[i] * Rss14Reader.weights[weightRow][i];
			}
			v = v * 100 + sum % 89;
		}
		return v;
	}
	/**
	 * Element 0 is fixed at 1, and the rest are recovered from the pair sums by alternately
	 * subtracting: w[i] = pair[i-1]-w[i-1]. The last element takes whatever is left of width.
	 */
	private void computeWidths(int width, int pairModules[], int normWidths[]) {
		int sum;
		int odd;
		int even;
		int cols = 14;
		sum = 1;
		normWidths[0] = 1;
		even = 10;	// minimum of even widths
		odd = 1;	// minimum of odd widths
		for (int i = 1; i < cols - 2; i += 2) {
			normWidths[i] = pairModules[i - 1] - normWidths[i - 1];
			normWidths[i + 1] = pairModules[i] - normWidths[i];
			sum += normWidths[i];
			sum += normWidths[i + 1];
			if (normWidths[i] < even) {
				even = normWidths[i];
			}
			if (normWidths[i + 1] < odd) {
				odd = normWidths[i + 1];
			}
		}
		normWidths[cols - 1] = width - sum;
		if (normWidths[cols - 1] < even) {
			even = normWidths[cols - 1];
		}
		// The variable even holds the smallest odd-index element, capped at 10. If it is above 1,
		// its excess moves from each odd-index element to the even-index element before it, so
		// every pair sum stays the same; e.g. a minimum of 3 moves 2 modules.
		if (even == 1) {
			even = 0;
		} else {
			even -= 1;
		}
		if (even != 0) {
			for (int i = 0; i < cols; i += 2) {
				normWidths[i] += even;
				normWidths[i + 1] -= even;
			}
		}
	}

	// scales the measured widths to the given total width and rounds them
	// to whole modules, carrying each rounding remainder to the next element
	private void normalizeWidths(int width, int outWidths[], int inWidths[]) {
		int cols = 14;
		int sum = 0;
		for (int i = 0; i < cols; ++i) {
			sum += inWidths[i];
			// inWidths is scaled in place, so the caller's array no longer holds pixel widths
			// afterwards.
			inWidths[i] *= width;
		}
		for (int i = 0; i < cols; ++i) {
			int modules = inWidths[i] / sum;
			int remainder = inWidths[i] % sum;
			// A zero quotient always becomes 1 module, and the negative remainder carried keeps
			// the total near width; e.g. sum 130, width 26 and 13 pixels give 338/130 = 2 rem 78 >
			// 65, so 3 modules with -52 carried.
			if (modules == 0 || remainder > sum / 2) {
				++modules;	// round up
				remainder -= sum;
			}
			if (i < cols - 1) {
				inWidths[i + 1] += remainder;
			}
			outWidths[i] = modules;
		}
	}

	// computes the combination value of a set of element widths,
	// limited to maxWidth modules per element
	private int countCombinations(
		int inWidths[], int cols, int maxWidth, int skip)
	{
		// For each element and each width below its actual width, this adds
		// binomial(currentWidth-1, cols-i-2) ways for the remaining elements to fill the rest,
		// minus the ways with an element wider than maxWidth.
		int result = 0;
		int excessWidths = 0;
		int currentWidth = 0;
		int totalWidth = 0;
		for (int i = 0; i < cols; ++i) {
			totalWidth += inWidths[i];
		}
		for (int i = 0; i < cols - 1; ++i) {
			int elementWidth = 1;
			// excessWidths keeps a set bit for each earlier element of width 1, and bit i is set
			// until element i's first count. So the skip-0 subtraction applies only once every
			// earlier element was wider than 1.
			excessWidths |= (1 << i);
			while (elementWidth < inWidths[i]) {
				currentWidth = totalWidth - elementWidth;
				
				int count = binomial(currentWidth - 1, cols - i - 2);
				if (skip == 0 && excessWidths == 0
					&& currentWidth - (cols - i - 1) >= cols - i - 1
					)
				{
					int offset = binomial(currentWidth - (cols - i),
						cols - i - 2);
					count -= offset;
				}
				
				// remove combinations with an element wider than maxWidth
				if (cols - i - 1 > 1) {
					int sum = 0;
					int summand = currentWidth - (cols - i - 2);
					while (summand > maxWidth) {
						sum += binomial(currentWidth - summand -1,
							cols - i - 3);
						--summand;
					}
					count -= sum * (cols - 1 - i);
				} else if (currentWidth > maxWidth) {
					--count;
				}
				
				result += count;
				++elementWidth;
				excessWidths &= ~(1 << i);
			}
			totalWidth -= elementWidth;
		}
		return result;
	}
	
	// compute binomial coefficient n C k
	private int binomial(int n, int k) {
		int minDenom;
		int maxDenom;
		if (n - k > k) {
			minDenom = k;
			maxDenom = n - k;
		} else {
			minDenom = n - k;
			maxDenom = k;
		}
		int numerator = 1;
		int denominator = 1;
		for (int num = n; num > maxDenom; --num) {
			numerator *= num;
			if (denominator <= minDenom) {
				numerator /= denominator;
				++denominator;
			}
		}
		while (denominator <= minDenom) {
			numerator /= denominator;
			++denominator;
		}
		return numerator;
	}
	
	/**
	 * Scales each run by 18 and divides by the run total with carried remainders, so the counts
	 * total about 18. A run outside sum/24..sum/4 or a count of 5 or more rejects the window. A
	 * count of 4 is clamped to 3 and its remainder carried on. The 14 counts, read as decimal
	 * digits, form the key.
	 */
	private final int lookupSymbol(
		int runs[], int offset,
		int widths[], int relWeights[], int widthDiffs[])
	{
		int sum = 0;
		int arity = 14;
		int multiplier = 18;
		for (int i = 0; i < arity; ++i) {
			widths[i] = multiplier * runs[offset + i];
			sum += runs[offset + i];
		}
		int minRun = sum / 24;
		int maxRun = sum / 4;
		for (int i = 0; i < arity; ++i) {
			if (runs[offset + i] < minRun || runs[offset + i] > maxRun) {
				return -1;
			}
		}
		for (int i = 0; i < arity; ++i) {
			relWeights[i] = widths[i];
		}
		// round each element to a module count,
		// carrying the remainder to the next element
		boolean isValid = true;
		for (int i = 0; i < arity; ++i) {
			int relWeight = relWeights[i] / sum;
			int relModulo = relWeights[i] % sum;
			if (relWeight == 0 || relModulo > sum / 2) {
				++relWeight;
				relModulo -= sum;
			}
			if (relWeight >= 5) {
				isValid = false;
				break;
			}
			if (relWeight == 4) {
				relWeight = 3;
				relModulo += sum;
			}
			widthDiffs[i] = relModulo;
			if (i < arity - 1) {
				relWeights[i + 1] += relModulo;
			}
			relWeights[i] = relWeight;
		}
		if (isValid) {
			long serialId = 0l;
			int symbolId = -1;
			for (int i = 0; i < arity; ++i) {
				serialId = serialId * 10l + relWeights[i];
			}
			Object result = patternIndex.get(new Long(serialId));
			if (result != null) {
				symbolId = ((Integer) result).intValue();
			}
			return symbolId;
		}
		return -1;
	}
	
	/**
	 * Pads s with zeros on the left to 13 digits. Digits at even positions count three times, and
	 * the check digit is (10 - sum mod 10) mod 10; e.g. 0000000000001 has 1 at position 12, so the
	 * sum is 3 and the check digit 7.
	 */
	@Override
	String decodeText(String s) {
		StringBuffer output = new StringBuffer();
		final int arity = 13;
		for (int i = 0; i < arity - s.length(); ++i) {
			output.append('0');
		}
		output.append(s);
		
		int c = 0, checksum = 0, sum = 0;
		for (int i = 0; i < arity; ++i) {
			c = output.charAt(i) - '0';
			if (i % 2 == 0) {
				c *= 3;
			}
			sum += c;
		}
		checksum = sum % 10;
		if (checksum != 0) {
			checksum = 10 - checksum;
		}
		output.append((char) ('0' + checksum));
		return new String(output);
	}

}
