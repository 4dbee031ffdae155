package barcode2;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Per-level lists are kept in HashMaps keyed by Integer 0..levels-1. Callers must pass levels
 * within that range.
 */
abstract class SegmentBuilder
{
	protected DebugOverlay host;
	protected ArrayList candidates, results;
	private HashMap
		pendingLevels, resultLevels, candidateLevels, nextLevels;
	private boolean strict;
	protected final static int NONE = -1;
	
	private final static boolean STRICT_CHECK = false;
	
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
		pendingLevels = new HashMap();
		resultLevels = new HashMap();
		candidateLevels = new HashMap();
		nextLevels = new HashMap();
		// A level count of 0 still creates level 0, so lookups of key 0 never return null.
		if (levels == 0)
			levels = 1;
		for (int i = 0; i < levels; i++)
		{
			Integer level = new Integer(i);
			pendingLevels.put(level, new ArrayList());
			resultLevels.put(level, new ArrayList());
			candidateLevels.put(level, new ArrayList());
			nextLevels.put(level, new ArrayList());
		}
	}
	
	void clearAll()
	{
		clearMap(pendingLevels);
		clearMap(resultLevels);
		clearMap(candidateLevels);
		clearMap(nextLevels);
	}
	
	/**
	 * Assumes keys are exactly 0..size-1, as the constructor creates them.
	 */
	private void clearMap(HashMap map)
	{
		int size = map.size();
		for (int i = 0; i < size; i++)
			((ArrayList)map.get(new Integer(i))).clear();
	}
	
	/**
	 * Returns -1 for an empty array, or when no value exceeds Integer.MIN_VALUE+1. On ties the
	 * first index wins.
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

	abstract boolean isComplete();
	
	abstract int scanLine(int x, int y, int direction, int[] blackWhite,
			int iBwPos, int pixelColor, int level);
	
	abstract boolean tryLink(int direction, int[] reading, EdgeSegment r1,
			EdgeSegment r2, ArrayList links, HashMap nextLevels);
	
	abstract String log(String msg);
	
	abstract int getStrategy();
	
	abstract int lookupLevel(int level);
	
	abstract double getScaleX();
	
	abstract double getScaleY();
	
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
	 * The overlap test and the add run under one lock, so two threads cannot both add intersecting
	 * codes.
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

	/**
	 * Builds a one-pixel-thick rectangle for this run of pixels. It then either extends a matching
	 * open segment or opens a new one.
	 */
	protected final EdgeSegment obtainRegion(
		int x, int y, int[] blackWhite, int iBwPos, int pixelCount,
		int direction, int binFactor, boolean scaleModel,
		int pixelColor, int level)
	{
		int totalCount = 0;
		for (int i = 0; i < pixelCount; i++)
			totalCount += blackWhite[iBwPos+i];
		int cumulativeCount = 0;
		// Strategies 11 and 12 ignore the runs before iBwPos, so their scan starts at the given x
		// or y.
		if (getStrategy() != 11 &&
			getStrategy() != 12)
			for (int i = 0; i < iBwPos; i++)
				cumulativeCount += blackWhite[i];
		Rectangle scan = null;
		// Example for direction 360: with y=100, cumulativeCount=10 and totalCount=5, the scan
		// covers rows 86..90.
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
		
		ArrayList searchIn = scaleModel
			? (ArrayList)pendingLevels.get(new Integer(level))
			: (ArrayList)resultLevels.get(new Integer(level));
		ArrayList searchImproved = scaleModel
			? (ArrayList)candidateLevels.get(new Integer(level))
			: (ArrayList)nextLevels.get(new Integer(level));
		EdgeSegment rr = null;
		EdgeSegment candidate = null;
		boolean found = false;
		// Searches from the newest segment backwards, so the most recently opened match is
		// extended.
		for (int i = searchImproved.size()-1; i >= 0; i--)
		{
			candidate = (EdgeSegment)searchImproved.get(i);
			if (candidate.getDirection() == direction &&
				candidate.getOriginX() == binFactor &&
				candidate.getBwBound() == pixelColor &&
				candidate.getWidth() > totalCount*2/3 &&
				candidate.getWidth() < totalCount*3/2 &&
				(getStrategy() == 11
				|| getStrategy() == 12
				|| candidate.continuesWith(scan, isStrictMode())))
			{
				rr = candidate;
				rr.addScan(scan);
				found = true;
				break;
			}
		}
		if (!found)
		{
			rr = new EdgeSegment(direction, binFactor, scan, scaleModel,
				scaleModel ? getScaleX() : getScaleY(), pixelCount,
				pixelColor, host);
			searchImproved.add(rr);
		}
		return rr;
	}
	
	/**
	 * Moves segments that are no longer near y from the open list to the finished list of the same
	 * level.
	 */
	void retireStale(
		int y, boolean scaleModel, int levelShift)
	{
		ArrayList search = scaleModel
			? (ArrayList)pendingLevels.get(new Integer(levelShift))
			: (ArrayList)resultLevels.get(new Integer(levelShift));
		ArrayList candidates = scaleModel
			? (ArrayList)candidateLevels.get(new Integer(levelShift))
			: (ArrayList)nextLevels.get(new Integer(levelShift));
		for (int i = 0; i < candidates.size(); i++)
		{
			EdgeSegment candidate = (EdgeSegment)candidates.get(i);
			if (candidate.isNearCoordinate(y) == false)
			{
				// i-- compensates for the removal, so the element that shifted into slot i is not
				// skipped.
				candidates.remove(i--);
				search.add(candidate);
			}
		}
	}

	/**
	 * Segments found again one level up absorb that level's scans. Matched open candidates are
	 * promoted to the next level, and the rest go to results if fitLine accepts them.
	 */
	protected final void propagate(// propagate data across levels
		boolean scaleModel, int direction, int binFactor)
	{
		HashMap search = scaleModel
		    ? pendingLevels : resultLevels;
		HashMap candidates = scaleModel
		    ? candidateLevels : nextLevels;
		ArrayList results = scaleModel ? this.candidates : this.results;
		if (search == null)
			return;
		int levels = search.size();
		ArrayList candCopy = new ArrayList();
		// The last level has no level above it, so it is handled after the loop.
		for (int i = 0; i < levels-1; i++)
		{
			ArrayList src = (ArrayList)search.get(new Integer(i));
			for (Iterator it = src.iterator(); it.hasNext();)
			{
				EdgeSegment edge = (EdgeSegment)it.next();
				if (!edge.getScans().isEmpty())
					addIfValid(results, edge);
			}
			src = (ArrayList)candidates.get(new Integer(i));
			for (Iterator it = src.iterator(); it.hasNext();)
			{
				EdgeSegment scan = (EdgeSegment)it.next();
				if (scan.getDirection() != direction ||
					scan.getBwBound() != binFactor)
					continue;
				if (scan.getScans().isEmpty()) // cleared
					continue;
				int originX = scan.getOriginX();
				int width = scan.getWidth();
				boolean found = false;
				// look in next level to determine whether
				// the scan has been improved
				found = matchInNextLevel(search, i,
					direction, binFactor, originX, width, scan);
				if (found)
					addIfValid(results, scan);
				else // maybe in next candidate level?
					found = matchInNextLevel(candidates, i,
						direction, binFactor, originX, width, scan);
				// Adding to level i+1 is deferred until this level is done. matchInNextLevel
				// iterates that same list, and adding to it mid-iteration would break the
				// iterator.
				if (found)
					candCopy.add(scan); // copy deferred until loop
				else
					addIfValid(results, scan); // no match found
			}
			ArrayList src2 = (ArrayList)candidates.get(new Integer(i+1));
			src2.addAll(candCopy);
			candCopy.clear();
		}
		ArrayList src = (ArrayList)search.get(new Integer(levels-1));
		for (Iterator it = src.iterator(); it.hasNext();)
		{
			EdgeSegment scan = (EdgeSegment)it.next();
			if (scan.getScans().isEmpty()) // cleared
				continue;
			addIfValid(results, scan);
		}
		src = (ArrayList)candidates.get(new Integer(levels-1));
		for (Iterator it = src.iterator(); it.hasNext();)
		{
			EdgeSegment scan = (EdgeSegment)it.next();
			if (scan.getScans().isEmpty()) // cleared
				continue;
			addIfValid(results, scan);
		}
	}

	/**
	 * On a match, this moves all of scan2's scans into scan and clears scan2. Later passes then
	 * skip scan2 as cleared.
	 */
	private boolean matchInNextLevel(HashMap search,
		int i, int direction, int binFactor,
		int originX, int width, EdgeSegment scan)
	{
		boolean found = false;
		ArrayList src2 = (ArrayList)search.get(new Integer(i+1));
		for (Iterator it = src2.iterator(); it.hasNext();)
		{
			EdgeSegment scan2 = (EdgeSegment)it.next();
			if (scan2.getDirection() != direction ||
				scan2.getBwBound() != binFactor)
				continue;
			ArrayList scans = scan2.getScans();
			if (scans.isEmpty()) // cleared
				continue;
			int width2 = scan2.getWidth();
			Rectangle rect2 = (Rectangle)scans.get(0);
			if (scan2.getOriginX() == originX &&
				width2 > width*2/3 &&
				width2 < width*3/2 &&
				(getStrategy() == 11
				|| getStrategy() == 12
				|| scan.continuesWith(rect2, isStrictMode())))
			{
				found = true;
			// add the scans to the detected edge
				for (int k = 0; k < scans.size(); k++)
				{
					scan.addScan((Rectangle)scans.get(k));
				}
				scan2.clearScans();
				break;
			}
		}
		return found;
	}

	private void addIfValid(ArrayList results, EdgeSegment scan)
	{
		if (!scan.fitLine(getStrategy()))
			return;
		results.add(scan);
	}

	/**
	 * Replaces candidates and results with new lists, so lists obtained earlier from getCandidates
	 * or getResults are not filtered.
	 */
	final void filterByLevel(int level)
	{
		ArrayList filtered = new ArrayList();
		for (Iterator it = candidates.iterator(); it.hasNext();)
		{
			EdgeSegment scan = (EdgeSegment)it.next();
			if (!scan.fitLine(level))
				continue;
			filtered.add(scan);
		}
		candidates = filtered;
		filtered = new ArrayList();
		for (Iterator it = results.iterator(); it.hasNext();)
		{
			EdgeSegment scan = (EdgeSegment)it.next();
			if (!scan.fitLine(level))
				continue;
			filtered.add(scan);
		}
		results = filtered;
	}

	void linkRegions(int direction)
	{
		// Neighbors are reset only for directions 1 and 2. Other directions add to links left from
		// earlier calls.
		if (direction == 1 ||
			direction == 2)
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
				if (candidate.canMerge(r, getStrategy(), direction, host))
				{
					candidate.addNeighbor(r);
					r.addNeighbor(candidate);
				}
			}
		}
		// Under strategy 10, a candidate with no neighbor links to itself, so it still takes part
		// in merging.
		if (getStrategy() == 10)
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

	/**
	 * A count of 0 marks a code as dropped. Codes whose text cannot be resolved are dropped first.
	 */
	void pruneDuplicates()
	{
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
				if (thatLeft == thisLeft && thatRight == thisRight)
				{	// collapse to one code
					// When counts are equal, code2 is dropped and code is kept.
					if (count < count2)
						code.setCount(0);
					else
						code2.setCount(0);
				}
			}
		}
		ArrayList copy = new ArrayList();
		for (Iterator it = pending.iterator(); it.hasNext();)
		{
			BarCode code = (BarCode)it.next();
			if (code != null && code.getCount() != 0)
				copy.add(code);
		}
		pending = copy;
	}

	/**
	 * Each symbol Integer is cast to char, keeping its low 16 bits. A reading joins an existing
	 * code only if both edges are the same objects and the text matches.
	 */
	final BarCode getOrCreateSeq(ArrayList symbols, int drops,
		int rdx, EdgeSegment r1, EdgeSegment r2)
	{
		boolean newObj = true;
		int len = symbols.size();
		StringBuffer buf = new StringBuffer(len);
		for (int i = 0; i < symbols.size(); i++)
			buf.append((char)((Integer)symbols.get(i)).intValue());
		String symString = new String(buf);
		BarCode bc = null;
		synchronized (pending)
		{
			// Searches from the newest entry backwards and stops at the first match.
			for (int rit = pending.size()-1; rit >= 0; rit--)
			{
				bc = (BarCode)pending.get(rit);
				if (bc != null && bc.getLeftEdge() == r1 &&
					bc.getRightEdge() == r2 &&
					bc.matchesReadings(symString))
				{	// match strings, etc.
					bc.addReading(symString);
					newObj = false;
					break;
				}
			}
			if (newObj)
			{
				bc = new BarCode(symString, drops, rdx, r1, r2,
					getStrategy(), host);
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
	 * Overlapping codes are resolved by nulling the weaker entry instead of removing it, so
	 * indices stay stable during the loops. Afterwards pending may contain nulls.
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
						// When counts are equal, the earlier entry bc is the one dropped.
						if (bc.getCount() > bcc.getCount())
						{
							// too bad, drop bcc
							pending.set(j, null);
						}
						else
						{
							// too bad, drop bc
							pending.set(i, null);
							break;
						}
					}
				}
			}
		}
	}
}
