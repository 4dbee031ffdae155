/*
 * Collects edge segments from one-pixel-thick scans across several levels, turns them into fitted
 * start and end edges, pairs those edges, and gathers readings into barcode objects. obtainRegion
 * extends or opens segments in each level's open list. retireStale moves segments that are no
 * longer near the current row into the closed list. propagate merges matches across levels and
 * fits lines, producing candidates from start edges and results from end edges. linkRegions pairs
 * candidates with results, and getOrCreateSeq adds readings to pending, which newLine and
 * pruneDuplicates then thin out. Subclasses supply the symbology-specific scanning, linking,
 * decoding and edge gaps.
 */
package barcode2;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

abstract class SegmentBuilder
{
	protected DebugOverlay host;
	/**
	 * candidates holds fitted start-edge segments and results holds fitted end-edge segments.
	 * filterByFit swaps in new lists, so a list obtained earlier from getCandidates or getResults
	 * is no longer the live one.
	 */
	protected ArrayList candidates, results;
	/**
	 * Each map has Integer keys from 0 to levels-1, and each value is an ArrayList of EdgeSegment.
	 * Open lists hold segments that are still growing; closed lists hold retired ones.
	 */
	private HashMap
		closedStartLevels, closedEndLevels, openStartLevels, openEndLevels;
	private boolean strict;
	protected final static int NONE = -1;
	
	private final static boolean STRICT_CHECK = false;
	
	/**
	 * Holds BarCode objects built by getOrCreateSeq. newLine sets entries to null instead of
	 * removing them, so every reader of this list skips nulls.
	 */
	private ArrayList pending;
	
	SegmentBuilder(DebugOverlay host, int levels)
	{
		this(host, levels, STRICT_CHECK);
	}
	
	SegmentBuilder(DebugOverlay host, int levels,
		boolean strictCheck)
	{
		this.host = host;
		strict = strictCheck;
		candidates = new ArrayList();
		results = new ArrayList();
		pending = new ArrayList();
		closedStartLevels = new HashMap();
		closedEndLevels = new HashMap();
		openStartLevels = new HashMap();
		openEndLevels = new HashMap();
		// Zero is raised to one so the maps have at least key 0. Without it, propagate would look
		// up key -1, get null, and fail when it dereferences the result.
		if (levels == 0)
			levels = 1;
		for (int i = 0; i < levels; i++)
		{
			Integer level = new Integer(i);
			closedStartLevels.put(level, new ArrayList());
			closedEndLevels.put(level, new ArrayList());
			openStartLevels.put(level, new ArrayList());
			openEndLevels.put(level, new ArrayList());
		}
	}
	
	void clearAll()
	{
		clearMap(closedStartLevels);
		clearMap(closedEndLevels);
		clearMap(openStartLevels);
		clearMap(openEndLevels);
	}
	
	/**
	 * Relies on keys being contiguous from 0 to size-1. It empties each list but keeps it, so
	 * later lookups by level still find a list.
	 */
	private void clearMap(HashMap map)
	{
		int size = map.size();
		for (int i = 0; i < size; i++)
			((ArrayList)map.get(new Integer(i))).clear();
	}
	
	/**
	 * Returns the first index holding the largest value, or -1 for an empty array. Because max
	 * starts at Integer.MIN_VALUE+1, entries at or below that value are never picked. For example,
	 * {3, 7, 7} returns 1.
	 */
	int indexOfMax(int[] numList)
	{
		int rc = -1;
		int max = Integer.MIN_VALUE+1;
		for (int i = 0; i < numList.length; i++)
		{
			if (numList[i] > max)
			{
				max = numList[i];
				rc = i;
			}
		}
		return rc;
	}

	abstract boolean allowsWholeReadingVote();
	
	abstract int scanLine(int x, int y, int runCount, int[] runs,
			int direction, int bwBound, int level);
	
	abstract boolean tryLink(int runCount, int[] runs, EdgeSegment left,
			EdgeSegment right, ArrayList rowSums, HashMap rowCounts);
	
	abstract String decodeText(String reading);
	
	abstract int getSymbology();
	
	abstract int symbolCount(int runCount);
	
	abstract double getStartEdgeGap();
	
	abstract double getEndEdgeGap();
	
	protected boolean isSkippable() { return false; }

	protected boolean isStrictMode() { return strict; }

	final ArrayList getCandidates() { return candidates; }
	final ArrayList getResults() { return results; }
	final ArrayList getPending() { return pending; }

	void clearPending()
	{
		pending.clear();
	}
	
	/**
	 * The check and the add run inside one lock on the target list, so two callers locking that
	 * list cannot both add overlapping codes. It returns false and adds nothing if bc's bounds
	 * intersect any existing code.
	 */
	protected final boolean addIfNoOverlap(BarCode bc, ArrayList barcodes)
	{
		java.awt.Rectangle rect = bc.getBounds();
		boolean rc = true;
		synchronized (barcodes)
		{
			for (Iterator it = barcodes.iterator(); it.hasNext();)
			{
				BarCode bcc = (BarCode)it.next();
				if (bcc.getBounds().intersects(rect))
				{
					rc = false;
					break;
				}
			}
			if (rc)
				barcodes.add(bc);
		}
		return rc;
	}

	protected final EdgeSegment obtainRegion(
		int x, int y, int[] runs, int firstRun, int runCount,
		int direction, int patternValue, boolean startEdge,
		int bwBound, int level)
	{
		// The segment's width is the sum of the runCount runs starting at firstRun. The sum of the
		// runs before firstRun is the offset from x or y.
		int totalCount = 0;
		for (int i = 0; i < runCount; i++)
			totalCount += runs[firstRun+i];
		int cumulativeCount = 0;
		// The PLUS2 and PLUS5 strategies ignore the runs before firstRun, so their scan starts at
		// the given x or y.
		if (getSymbology() != BarCode.PLUS2 &&
			getSymbology() != BarCode.PLUS5)
			for (int i = 0; i < firstRun; i++)
				cumulativeCount += runs[i];
		Rectangle scan = null;
		// The rectangle is one pixel thick across the scan. For example, direction 90 with x=10,
		// runs {2,3,4,5}, firstRun 1 and runCount 2 gives totalCount 7, cumulativeCount 2 and
		// Rectangle(12, y, 7, 1).
		if (direction == 360)
			scan = new Rectangle(x, y-cumulativeCount-totalCount+1,
				1, totalCount);
		else if (direction == 90)
			scan = new Rectangle(x+cumulativeCount,
				y, totalCount, 1);
		else if (direction == 180)
			scan = new Rectangle(x, y+cumulativeCount,
				1, totalCount);
		else // r2l
			scan = new Rectangle(x-cumulativeCount-totalCount+1,
				y, totalCount, 1);
		
		ArrayList open = startEdge
			? (ArrayList)openStartLevels.get(new Integer(level))
			: (ArrayList)openEndLevels.get(new Integer(level));
		EdgeSegment segment = null;
		EdgeSegment candidate = null;
		boolean found = false;
		// Searches newest first. A match needs the same direction, pattern and bwBound, plus a
		// width strictly inside the integer bounds: for totalCount 9 the bounds are 6 and 13, so
		// widths 7 to 12 are accepted.
		for (int i = open.size()-1; i >= 0; i--)
		{
			candidate = (EdgeSegment)open.get(i);
			if (candidate.getDirection() == direction &&
				candidate.getPatternValue() == patternValue &&
				candidate.getBwBound() == bwBound &&
				candidate.getWidth() > totalCount*2/3 &&
				candidate.getWidth() < totalCount*3/2 &&
				(getSymbology() == BarCode.PLUS2
				|| getSymbology() == BarCode.PLUS5
				|| candidate.continuesWith(scan, isStrictMode())))
			{
				segment = candidate;
				segment.addScan(scan);
				found = true;
				break;
			}
		}
		// With no match, a new segment starts in the open list. It takes the start or end gap
		// depending on which edge it is.
		if (!found)
		{
			segment = new EdgeSegment(direction, patternValue, scan, startEdge,
				startEdge ? getStartEdgeGap() : getEndEdgeGap(), runCount,
				bwBound, host);
			open.add(segment);
		}
		return segment;
	}
	
	void retireStale(
		int y, boolean startEdges, int level)
	{
		ArrayList closed = startEdges
			? (ArrayList)closedStartLevels.get(new Integer(level))
			: (ArrayList)closedEndLevels.get(new Integer(level));
		ArrayList open = startEdges
			? (ArrayList)openStartLevels.get(new Integer(level))
			: (ArrayList)openEndLevels.get(new Integer(level));
		// The i-- after remove makes sure the element that shifts into slot i is checked on the
		// next pass.
		for (int i = 0; i < open.size(); i++)
		{
			EdgeSegment candidate = (EdgeSegment)open.get(i);
			if (candidate.isNearCoordinate(y) == false)
			{
				open.remove(i--);
				closed.add(candidate);
			}
		}
	}

	/**
	 * Segments found again one level up absorb that level's scans. Matched open segments are
	 * promoted to the next level, and the rest go to candidates (start edges) or results (end
	 * edges) if fitLine accepts them.
	 */
	protected final void propagate(// propagate data across levels
		boolean startEdges, int direction, int bwBound)
	{
		HashMap closedLevels = startEdges
		    ? closedStartLevels : closedEndLevels;
		HashMap openLevels = startEdges
		    ? openStartLevels : openEndLevels;
		ArrayList fitted = startEdges ? this.candidates : this.results;
		if (closedLevels == null)
			return;
		int levels = closedLevels.size();
		ArrayList promoted = new ArrayList();
		for (int i = 0; i < levels-1; i++)
		{
			ArrayList src = (ArrayList)closedLevels.get(new Integer(i));
			// Closed segments at this level go straight to fitting if they still have scans;
			// segments emptied by an earlier matchInNextLevel call are skipped.
			for (Iterator it = src.iterator(); it.hasNext();)
			{
				EdgeSegment edge = (EdgeSegment)it.next();
				if (!edge.getScans().isEmpty())
					addIfValid(fitted, edge);
			}
			src = (ArrayList)openLevels.get(new Integer(i));
			for (Iterator it = src.iterator(); it.hasNext();)
			{
				EdgeSegment segment = (EdgeSegment)it.next();
				if (segment.getDirection() != direction ||
					segment.getBwBound() != bwBound)
					continue;
				if (segment.getScans().isEmpty()) // cleared
					continue;
				int patternValue = segment.getPatternValue();
				int width = segment.getWidth();
				boolean found = false;
				// look in next level to determine whether
				// the segment has been improved
				found = matchInNextLevel(closedLevels, i,
					direction, bwBound, patternValue, width, segment);
				if (found)
					addIfValid(fitted, segment);
				else // maybe in next open level?
					found = matchInNextLevel(openLevels, i,
						direction, bwBound, patternValue, width, segment);
				// found stays true after a closed-level match, so such a segment is both added to
				// fitted and promoted.
				if (found)
					promoted.add(segment); // copy deferred until loop
				else
					addIfValid(fitted, segment); // no match found
			}
			// Promoted segments are added to level i+1 only after level i is finished. Otherwise
			// later matchInNextLevel calls for this level would see them in the next open list and
			// could absorb their scans. Once added, the next iteration tests them against level
			// i+2.
			ArrayList src2 = (ArrayList)openLevels.get(new Integer(i+1));
			src2.addAll(promoted);
			promoted.clear();
		}
		// The top level has no level above it to compare with. Its closed and open segments that
		// still have scans are fitted directly.
		ArrayList src = (ArrayList)closedLevels.get(new Integer(levels-1));
		for (Iterator it = src.iterator(); it.hasNext();)
		{
			EdgeSegment segment = (EdgeSegment)it.next();
			if (segment.getScans().isEmpty()) // cleared
				continue;
			addIfValid(fitted, segment);
		}
		src = (ArrayList)openLevels.get(new Integer(levels-1));
		for (Iterator it = src.iterator(); it.hasNext();)
		{
			EdgeSegment segment = (EdgeSegment)it.next();
			if (segment.getScans().isEmpty()) // cleared
				continue;
			addIfValid(fitted, segment);
		}
	}

	/**
	 * On a match, this moves all of nextSegment's scans into segment and clears nextSegment. Later
	 * passes then skip nextSegment as cleared.
	 */
	private boolean matchInNextLevel(HashMap levels,
		int level, int direction, int bwBound,
		int patternValue, int width, EdgeSegment segment)
	{
		boolean found = false;
		ArrayList src2 = (ArrayList)levels.get(new Integer(level+1));
		for (Iterator it = src2.iterator(); it.hasNext();)
		{
			EdgeSegment nextSegment = (EdgeSegment)it.next();
			if (nextSegment.getDirection() != direction ||
				nextSegment.getBwBound() != bwBound)
				continue;
			ArrayList scans = nextSegment.getScans();
			if (scans.isEmpty()) // cleared
				continue;
			int width2 = nextSegment.getWidth();
			// Continuity is checked only against the first scan of the next-level segment, while
			// width is checked against segment's width as it was before absorbing.
			Rectangle rect2 = (Rectangle)scans.get(0);
			if (nextSegment.getPatternValue() == patternValue &&
				width2 > width*2/3 &&
				width2 < width*3/2 &&
				(getSymbology() == BarCode.PLUS2
				|| getSymbology() == BarCode.PLUS5
				|| segment.continuesWith(rect2, isStrictMode())))
			{
				found = true;
			// add the scans to the detected edge
				for (int k = 0; k < scans.size(); k++)
				{
					segment.addScan((Rectangle)scans.get(k));
				}
				nextSegment.clearScans();
				break;
			}
		}
		return found;
	}

	private void addIfValid(ArrayList fitted, EdgeSegment segment)
	{
		if (!segment.fitLine(getSymbology()))
			return;
		fitted.add(segment);
	}

	/**
	 * Builds new lists instead of removing in place, so each field refers to a different ArrayList
	 * afterwards.
	 */
	final void filterByFit(int symbology)
	{
		ArrayList filtered = new ArrayList();
		for (Iterator it = candidates.iterator(); it.hasNext();)
		{
			EdgeSegment segment = (EdgeSegment)it.next();
			if (!segment.fitLine(symbology))
				continue;
			filtered.add(segment);
		}
		candidates = filtered;
		filtered = new ArrayList();
		for (Iterator it = results.iterator(); it.hasNext();)
		{
			EdgeSegment segment = (EdgeSegment)it.next();
			if (!segment.fitLine(symbology))
				continue;
			filtered.add(segment);
		}
		results = filtered;
	}

	/**
	 * Tests every candidate against every result with canMerge and links each accepted pair in
	 * both directions, so the work grows as candidates times results.
	 */
	void linkRegions(int bwBoundCheck)
	{
		// Neighbors are reset only for checks 1 and 2. Other values add to links left from earlier
		// calls.
		if (bwBoundCheck == 1 ||
			bwBoundCheck == 2)
		{	// need to zap neighbors
			for (Iterator it = candidates.iterator(); it.hasNext();)
				((EdgeSegment)it.next()).clearNeighbors();
			for (Iterator it = results.iterator(); it.hasNext();)
				((EdgeSegment)it.next()).clearNeighbors();
		}
		for (Iterator it = candidates.iterator(); it.hasNext();)
		{
			EdgeSegment candidate = (EdgeSegment)it.next();
			for (Iterator rit = results.iterator(); rit.hasNext();)
			{
				EdgeSegment r = (EdgeSegment)rit.next();
				if (candidate.canMerge(r, getSymbology(), bwBoundCheck, host))
				{
					candidate.addNeighbor(r);
					r.addNeighbor(candidate);
				}
			}
		}
		// Under PDF417, a candidate with no neighbor links to itself, so it still takes part in
		// merging.
		if (getSymbology() == BarCode.PDF417)
		{
			// self-merges
			for (Iterator it = candidates.iterator(); it.hasNext();)
			{
				EdgeSegment candidate = (EdgeSegment)it.next();
				if (candidate.getNeighbors() == null)
					candidate.addNeighbor(candidate);
			}
		}
	}

	void pruneDuplicates()
	{
		// First pass: a code whose resolveText fails gets count 0, which marks it for removal.
		for (Iterator it = pending.iterator(); it.hasNext();)
		{
			BarCode code = (BarCode)it.next();
			if (code != null && !code.resolveText(this))
				code.setCount(0);
		}
		// look for duplicates with the same edges
		for (Iterator it = pending.iterator(); it.hasNext();)
		{
			BarCode code = (BarCode)it.next();
			if (code == null || code.getCount() == 0)
				continue;
			EdgeSegment thisLeft = code.getLeftEdge();
			EdgeSegment thisRight = code.getRightEdge();
			int count = code.getCount();
			for (Iterator rit = pending.iterator(); rit.hasNext();)
			{
				BarCode code2 = (BarCode)rit.next();
				if (code2 == null || code2.getCount() == 0)
					continue;
				if (code == code2)
					continue;
				EdgeSegment thatLeft, thatRight;
				thatLeft = code2.getLeftEdge();
				thatRight = code2.getRightEdge();
				int count2 = code2.getCount();
				// When two codes have the same left and right edge objects, the one with the lower
				// count is zeroed. On equal counts, count < count2 is false, so code2 is zeroed
				// and the code met first in the outer loop survives.
				if (thatLeft == thisLeft && thatRight == thisRight)
				{	// collapse to one code
					if (count < count2)
						code.setCount(0);
					else
						code2.setCount(0);
				}
			}
		}
		// Rebuilds pending without nulls and zero counts. pending becomes a new list, so a
		// reference taken earlier from getPending goes stale.
		ArrayList copy = new ArrayList();
		for (Iterator it = pending.iterator(); it.hasNext();)
		{
			BarCode code = (BarCode)it.next();
			if (code != null && code.getCount() != 0)
				copy.add(code);
		}
		pending = copy;
	}

	final BarCode getOrCreateSeq(ArrayList symbols, int checksumIndex,
		int line, EdgeSegment left, EdgeSegment right)
	{
		boolean newObj = true;
		int len = symbols.size();
		// Each symbol value is cast to char, which keeps only its low 16 bits, and the chars are
		// joined into the string used to compare readings.
		StringBuffer buf = new StringBuffer(len);
		for (int i = 0; i < symbols.size(); i++)
			buf.append((char)((Integer)symbols.get(i)).intValue());
		String symString = new String(buf);
		BarCode bc = null;
		synchronized (pending)
		{
			// Searches newest first for a code with the same left and right edge objects, compared
			// by identity, whose readings match. If one is found the reading is added to it;
			// otherwise a new BarCode is appended.
			for (int rit = pending.size()-1; rit >= 0; rit--)
			{
				bc = (BarCode)pending.get(rit);
				if (bc != null && bc.getLeftEdge() == left &&
					bc.getRightEdge() == right &&
					bc.matchesReadings(symString))
				{	// match strings, etc.
					bc.addReading(symString);
					newObj = false;
					break;
				}
			}
			if (newObj)
			{
				bc = new BarCode(symString, checksumIndex, line, left, right,
					getSymbology(), host);
				pending.add(bc);
			}
			return bc;
		}
	}

	@Override
	protected void finalize()
	throws Throwable
	{
		super.finalize();
	}
	
	/**
	 * Compares each pair of pending codes. When both their bounds intersect and overlaps agrees,
	 * the code with the higher count is kept. On a tie the earlier code, bc, is dropped; with
	 * counts 3 and 3, slot i becomes null.
	 */
	void newLine()
	{
		for (int i = 0; i < pending.size(); i++)
		{
			BarCode bc = (BarCode)pending.get(i);
			if (bc == null)
				continue;
			for (int j = i+1; j < pending.size(); j++)
			{
				BarCode bcc = (BarCode)pending.get(j);
				if (bcc == null)
					continue;
				else
				{	// potential dup
					if (bc.getBounds().intersects(bcc.getBounds())
						&& bc.overlaps(bcc))
					{
						if (bc.getCount() > bcc.getCount())
						{
							// too bad, drop bcc
							pending.set(j, null);
						}
						else
						{
							// too bad, drop bc
							pending.set(i, null);
							// bc is gone, so comparing it with the remaining entries would be
							// meaningless; the outer loop moves on.
							break;
						}
					}
				}
			}
		}
	}
}
