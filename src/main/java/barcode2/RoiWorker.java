package barcode2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

/**
 * Labels the connected runs of 0-valued cells in the rows startRow to endRow-1, then hands each
 * region to the collector or to addIfValid.
 */
class RoiWorker implements Callable {
    private int columns;
    private int totalRows;
    private int startRow;
    private int endRow;
    private Scanner scanner;
    private RoiCollector collector;
    private int band;
    private ImageHistogram histogram;
    private ArrayList regions;
    private ArrayList pending = new ArrayList();
    private ArrayList merged = new ArrayList();
    private ArrayList temp = new ArrayList();
    private int step;
    private int mode;
    private boolean build;
    private ArrayList candidates;
    private DebugOverlay host;
    private static final boolean debugEnabled = false;
    static final int defaultIndex = 0;

    RoiWorker(int columns, int totalRows, int startRow, int endRow, PixelSource source, boolean build, int threshold, int band, RoiCollector collector, ImageHistogram[] histograms, int mode, ArrayList candidates, DebugOverlay host) {
        this.columns = columns;
        this.totalRows = totalRows;
        this.startRow = startRow;
        this.endRow = endRow;
        this.build = build;
        this.band = band;
        this.collector = collector;
        this.mode = mode;
        this.candidates = candidates;
        this.host = host;
        if (histograms != null) {
            this.histogram = (histograms[band] = new ImageHistogram());
        }
        // QR and Micro QR read cells through AlternateScanner. Every other mode uses
        // CachedCellReader.
        if (mode != BarCode.QR && mode != BarCode.MICROQR) {
            this.scanner = new CachedCellReader(source, threshold, this.histogram);
        } else {
            this.scanner = new AlternateScanner(source, threshold, this.histogram);
        }
    }

    public Object call() {
        // Rows are fully rescanned only every step rows. QR and Micro QR halve this to 10, so new
        // runs in the skipped gaps are found sooner.
        this.step = 20;
        if (this.mode == BarCode.QR || this.mode == BarCode.MICROQR) {
            this.step /= 2;
        }
        ArrayList current, previous;
        previous = new ArrayList();
        current = new ArrayList();
        this.regions = new ArrayList();
        // Segment lists hold flat triples of (start column, RegionOfInterest, end column). Consumers rely on
        // size() / 3 and on these offsets.
        this.scanSegments(0, this.columns - 1, this.startRow, current, 2130763520);
        for (int i = this.startRow + 1; i < this.endRow; ++i) {
            // The two lists are swapped and reused rather than reallocated. After the swap,
            // previous holds the row just processed.
            ArrayList tmp = previous;
            previous = current;
            current = tmp;
            current.clear();
            this.mergeSegments(i, previous, current, 2130706655);
            // Each row is rescanned at every step-th row and always at the last row of the band.
            // Without the last-row scan, runs starting in the final gap would be missed.
            if (i % this.step != 0 && i != this.endRow - 1) {
                continue;
            }
            this.propagateRows(i, current);
        }
        // This count is not read anywhere below.
        int runsWithNeighbours = 0;
        for (RegionOfInterest run : (ArrayList<RegionOfInterest>) this.regions) {
            if (!run.hasNeighbours()) {
                continue;
            }
            ++runsWithNeighbours;
        }
        // Merges every neighbour-linked group into a single RegionOfInterest. The visited flags set here are
        // never cleared, so this must run only once per worker.
        this.regions = this.collectRegions(this.regions);
        for (RegionOfInterest run : (ArrayList<RegionOfInterest>) this.regions) {
            // Regions touching the band's edge rows are handed to the collector
            if (run.getFirstRowRuns() != null || run.getLastRowRuns() != null) {
                this.collector.addRoi(this.band, run);
                continue;
            }
            run.addIfValid(this.mode, this.candidates, this.build);
        }
        return null;
    }

    /**
     * Keeps one representative per connected group, in first-seen order. Rois already visited are
     * skipped, so each RegionOfInterest ends up in at most one group.
     */
    private ArrayList collectRegions(ArrayList orig) {
        ArrayList newList = new ArrayList();
        for (RegionOfInterest run : (ArrayList<RegionOfInterest>) orig) {
            if (run.flagged) continue;
            run.flagged = true;
            newList.add(run);
            this.linkReachable(run, run);
        }
        return newList;
    }

    /**
     * Depth-first walk that merges every unvisited RegionOfInterest reachable from previous into current.
     * Recursion depth grows with the length of the neighbour chain.
     */
    private void linkReachable(RegionOfInterest current, RegionOfInterest previous) {
        if (previous.hasNeighbours()) {
            Iterator iter = previous.neighbourIterator();
            while (iter.hasNext()) {
                RegionOfInterest run = (RegionOfInterest) iter.next();
                if (run.flagged) continue;
                run.flagged = true;
                current.mergeWith(run);
                this.linkReachable(current, run);
            }
        }
    }


    /**
     * Appends (start, RegionOfInterest, end) for each maximal run of 0-cells in columns start..end of one row.
     * Each run gets a new RegionOfInterest.
     */
    private void scanSegments(int start, int end, int row, ArrayList segments, int debugColour) {
        // Starting as 1 means a run that begins at column start is opened on the first cell.
        int colour = 1;
        int startCol = -1;
        RegionOfInterest current = null;
        for (int x = start; x <= end; ++x) {
            int newColour = this.scanner.readCell(x, row);
            if (newColour == colour) continue;
            if (newColour == 0) {
                colour = newColour;
                startCol = x;
                segments.add(new Integer(startCol));
                current = new RegionOfInterest(this.host);
                segments.add(current);
                this.regions.add(current);
                continue;
            }
            colour = newColour;
            segments.add(new Integer(x - 1));
            current.addSegment(startCol, x - 1, row);
            // Runs on the band's first row are recorded as first-row runs, and runs on its last row
            // as last-row runs. Image edges are excluded because no other band borders them there.
            if (row == this.startRow && row != 0) {
                current.addFirstRowRun(startCol, x - 1);
                continue;
            }
            if (row != this.endRow - 1 || row == this.totalRows - 1) continue;
            current.addLastRowRun(startCol, x - 1);
        }
        // Closes a run that reaches the end column.
        if (colour == 0) {
            segments.add(new Integer(end));
            current.addSegment(startCol, end, row);
            if (row == this.startRow && row != 0) {
                current.addFirstRowRun(startCol, end);
            } else if (row == this.endRow - 1 && row != this.totalRows - 1) {
                current.addLastRowRun(startCol, end);
            }
        }
    }

    /**
     * Extends each segment of the previous row into row y. It links Rois whose runs on row y
     * touch, and returns the number of cells added.
     */
    private int mergeSegments(int y, ArrayList prevSegs, ArrayList currSegs, int debugColour) {
        int count = 0;
        int prevEnd = -1;
        RegionOfInterest prevRun = null;
        int segCount = prevSegs.size() / 3;
        for (int i = 0; i < segCount; ++i) {
            int startX = (Integer) prevSegs.get(i * 3);
            RegionOfInterest run = (RegionOfInterest) prevSegs.get(i * 3 + 1);
            int endX = (Integer) prevSegs.get(i * 3 + 2);
            // A segment lying wholly inside a run already extended only links its RegionOfInterest to that
            // run's RegionOfInterest.
            if (prevEnd < endX) {
                if (prevEnd >= startX) {
                    if (run != prevRun) {
                        run.addNeighbour(prevRun);
                        prevRun.addNeighbour(run);
                    }
                    // Resumes just past the cell that ended the run already covered, which is known
                    // not to be 0.
                    startX = prevEnd + 1;
                }
                // Walk left to the start of a run that reaches into this segment
                for (prevEnd = startX; prevEnd >= 0 && this.scanner.readCell(prevEnd, y) == 0; --prevEnd) {
                }
                // Collect every run on this row that overlaps the segment
                while (true) {
                    // Either finds a 0-cell at prevEnd, or advances until prevEnd passes endX.
                    if (prevEnd >= 0 && this.scanner.readCell(prevEnd, y) == 0 || ++prevEnd > endX) {
                        if (prevEnd <= endX) {
                            int runStart;
                            currSegs.add(new Integer(prevEnd));
                            currSegs.add(run);
                            runStart = prevEnd;
                            // The run may extend past endX into the next columns. prevEnd then
                            // ends one past the run.
                            while (prevEnd < this.columns && this.scanner.readCell(prevEnd, y) == 0) {
                                ++prevEnd;
                            }
                            currSegs.add(new Integer(prevEnd - 1));
                            run.addSegment(runStart, prevEnd - 1, y);
                            if (y == this.startRow && y != 0) {
                                run.addFirstRowRun(runStart, prevEnd - 1);
                            } else if (y == this.endRow - 1 && y != this.totalRows - 1) {
                                run.addLastRowRun(runStart, prevEnd - 1);
                            }
                            count += prevEnd - runStart;
                        }
                        if (prevEnd >= endX) {
                            prevRun = run;
                            break;
                        }
                    }
                }
                continue;
            }
            if (run == prevRun) continue;
            run.addNeighbour(prevRun);
            prevRun.addNeighbour(run);
        }
        return count;
    }

    /**
     * Rescans the gaps between the seed runs of row y. It then tracks any new runs upward through
     * the previous step-1 rows.
     */
    private void propagateRows(int y, ArrayList seed) {
        int start;
        this.merged.clear();
        this.temp.clear();
        int newRuns = seed.size() / 3;
        // There are newRuns+1 gaps: before the first run, between runs, and after the last run.
        for (int i = 0; i <= newRuns; ++i) {
            int end;
            start = i == 0 ? 0 : (Integer) seed.get((i - 1) * 3 + 2) + 1;
            end = i < newRuns ? (Integer) seed.get(i * 3) - 1 : this.columns - 1;
            if (start <= end) {
                this.pending.clear();
                // New runs go into merged in column order and into temp, which seeds the upward
                // tracking.
                this.scanSegments(start, end, y, this.pending, 2145320960);
                for (int j = 0; j < this.pending.size(); ++j) {
                    this.merged.add(this.pending.get(j));
                    this.temp.add(this.pending.get(j));
                }
            }
            if (i >= newRuns) continue;
            this.merged.add(seed.get(i * 3));
            this.merged.add(seed.get(i * 3 + 1));
            this.merged.add(seed.get(i * 3 + 2));
        }
        seed.clear();
        for (int i = 0; i < this.merged.size(); ++i) {
            seed.add(this.merged.get(i));
        }
        this.pending.clear();
        // Follow the newly found runs back up through the previous rows
        for (int i = y - 1; i > y - this.step; --i) {
            ArrayList t = this.pending;
            this.pending = this.temp;
            this.temp = t;
            this.temp.clear();
            // Stops early once a row adds no cells.
            if (this.mergeSegments(i, this.pending, this.temp, 2130763520) == 0) break;
        }
    }

    public String describe(RegionOfInterest r) {
        return "Thread " + this.band + "  roi = " + r + "  collider = " + this.collector.toString();
    }
}
