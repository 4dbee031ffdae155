package barcode2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/* Provides functions for finding finder pattern candidates in an image,
 * scanning all regions of the image.
 */

class FinderPatternFinder {
    
    
    private static final boolean verbose = false;
    
    // Width and height of the individual scan regions.
    
    final static int BLOCK_SIZE = 20;
    
    private ArrayList candidates;
    
    // Image metrics.
    
    private int height;
    private int width;
    
    // Threshold used for finder pattern matching.
    
    private int threshold;
    
    // If a histogram has already been computed, this member holds
    // a reference to it.
    
    private ImageHistogram histogram;
    
    private DebugOverlay callback;
    
    /* Create and run a Finder pattern engine that concurrently searches for
     * finder patterns.
     */
    FinderPatternFinder(int symbology, int width, int height, PixelSource source,
            boolean hasEdgeNoise, final int threshold, ImageHistogram histogram,
            int threadCount, ExecutorService executor, DebugOverlay callback) {
        
        this.callback = callback;
        
        this.histogram = histogram;
        
        this.width = width;
        this.height = height;
        
        this.threshold = threshold;
        
        this.candidates = new ArrayList();
        
        // Compute the number of block regions in each direction.  If there are
        // left over pixels, round up to the next block.
        
        int yLimit = this.height / BLOCK_SIZE;
        // Partial blocks at the bottom are counted, but the width is truncated so leftover columns
        // at the right form no block.
        if (this.height % BLOCK_SIZE > 0)
            yLimit++;
        int xLimit = this.width / BLOCK_SIZE;
        
        findPatterns(symbology, source, hasEdgeNoise, yLimit, xLimit, threadCount,
                executor);
        
        // A bimodal histogram, possibly computed during the first pass, may move the threshold
        // between its peaks; the scan is then repeated with it and replaces the first pass's
        // candidates.
        if (histogram.isBimodal()) {
            if (histogram.adjustThreshold(this.threshold) != this.threshold) {
                this.threshold = histogram.adjustThreshold(this.threshold);
                this.candidates.clear();
                findPatterns(symbology, source, hasEdgeNoise, yLimit, xLimit, threadCount,
                        executor);
            }
        }
    }
    
    /* Return true if point (x,y) corresponds to the center of a valid QR finder
     * pattern.  The centroid of valid pattern is used as a seed point to find
     * the boundaries.  This code assumes that both edges and centroids are
     * within the marked blocks.  There is no defined behavior outside these
     * marked blocks.
     */
    boolean isValidCenter(int x, int y, RegionOfInterest region, PixelSource image) {
        
        // We search horizontally.
        
        if (x > 0 && image.getPixel(x - 1, y) < threshold) {
            
            int min = x;
            int max = x;
            
            // The dark run is widened left and right while pixels stay below the threshold.
            while (min > 0 && image.getPixel(min - 1, y) < threshold) {
                min--;
            }
            
            while (max < image.getWidth() - 1
                    && image.getPixel(max + 1, y) < threshold) {
                max++;
            }
            
            int len = max - min + 1;
            
            // Round up any marginal case to simplify our code.
            
            if (len >= 3 * region.getWidth() / 4) {
                return false;
            }
            
            // This is implausibly narrow.
            
            if (len < region.getWidth() / 4) {
                return false;
            }
            
            // The region is too close to the margin, it must be cut off.
            
            if (min - region.getMinX() < region.getWidth() / 5) {
                return false;
            }
            
            if (region.getMaxX() - max < region.getWidth() / 5) {
                return false;
            }
            
            // Now check in the vertical.
            
            int yMin = y;
            int yMax = y;
            
            // The vertical run is measured in column x - 1, which is known to be dark.
            while (yMin > 0 && image.getPixel(x - 1, yMin - 1) < threshold) {
                yMin--;
            }
            
            while (yMax < image.getHeight() - 1
                    && image.getPixel(x - 1, yMax + 1) < threshold) {
                yMax++;
            }
            
            int yLen = yMax - yMin + 1;
            
            // Round up any marginal case to simplify our code.
            
            if (yLen >= 3 * region.getHeight() / 4) {
                return false;
            }
            
            // This is implausibly thin.
            
            if (yLen < region.getHeight() / 4) {
                return false;
            }
            
            // The region is too close to the margin, it must be cut off.
            
            if (yMin - region.getMinY() < region.getHeight() / 5) {
                return false;
            }
            
            if (region.getMaxY() - yMax < region.getHeight() / 5) {
                return false;
            }
            
            // This is almost certainly a finder pattern.
            
            return true;
            
        } else {
            // This is certainly not finder pattern.
            return false;
        }
    }
    
    /* Make the threshold available to the calling code.
     */
    int getThreshold() {
        return this.threshold;
    }
    
    /* Return an iterator to the list of candidates.
     */
    Iterator candidateIterator() {
        return this.candidates.iterator();
    }
    
    /* Walk thru all image regions and find finder pattern candidates.
     */
    private void findPatterns(int symbology, PixelSource image, boolean hasEdgeNoise,
            final int yLimit, final int xLimit, int threadCount,
            ExecutorService executor) {
        
        // Prepare to split up the problem.  The number of blocks is yLimit * xLimit.
        
        int nbPartitions = yLimit < threadCount ? yLimit : threadCount;
        // A zero thread count means one partition run on the caller's thread.
        if (threadCount == 0)
            nbPartitions = 1;
        // Blocks are split as evenly as possible; the first r partitions get one extra block, so
        // 11 blocks over 3 threads give 4, 4 and 3.
        int q = yLimit / nbPartitions;
        int r = yLimit % nbPartitions;
        
        int[] startRow = new int[nbPartitions];
        int[] endRow = new int[nbPartitions];
        
        for (int t = 0; t < nbPartitions; t++) {
            
            // We would like to have a floating point range in terms of
            // blocks, but then we would be repeating a lot of work.  So
            // we deal with each region separately.
            
            int firstBlock = q * t + (t < r ? t : r);
            int endBlock = firstBlock + q;
            if (t < r)
                endBlock++;
            
            startRow[t] = firstBlock * BLOCK_SIZE;
            endRow[t] = endBlock * BLOCK_SIZE;
            
            // If the band ends below the image, squash it to the height.
            
            if (endRow[t] > this.height)
                endRow[t] = this.height;
        }
        
        // Accumulates the candidate regions.
        
        RoiCollector collector = new RoiCollector(nbPartitions,
                this.width, startRow, endRow, this.callback);

        // One worker per partition.
        
        ArrayList callables = new ArrayList();
        
        // If a histogram has already been computed, don't bother with the
        // overhead of collecting the sub-histograms.  Otherwise allocate
        // them so that we can collect the information in parallel.
        
        ImageHistogram[] subHistograms = null;
        // Sub-histograms are gathered only while the shared histogram has not been computed.
        if (!histogram.isComputed()) {
            subHistograms = new ImageHistogram[nbPartitions];
        }
        
        // Create a worker for each finder pattern detection step.
        
        for (int t = 0; t < nbPartitions; t++) {
            callables.add(new RoiWorker(this.width, this.height, startRow[t],
                    endRow[t], image, hasEdgeNoise, this.threshold, t, collector,
                    subHistograms, symbology, this.candidates, this.callback));
        }
        
        // Start the threads going and wait for them to finish all their
        // work before returning.
        
        if (threadCount == 0 || executor == null) {
            for (Iterator i = callables.iterator(); i.hasNext();) {
                Callable w = (Callable) i.next();
                try {
                    // Worker exceptions are discarded, so a failed partition just yields no
                    // candidates.
                    w.call();
                } catch (Exception e) {
                }
            }
        } else {
            try {
                // invokeAll returns only when all workers have finished or on interruption, whose
                // status is restored for the caller.
                executor.invokeAll(callables);
            } catch (InterruptedException e1) {
                Thread.currentThread().interrupt();
            }
        }

        // Collect the detected candidates into a list.
        
        collector.collect(symbology, this.candidates, hasEdgeNoise);
        
        // If sub-histograms were collected then collect and normalize
        // them.
        
        if (subHistograms != null) {
            // Merging happens after all workers are done, so the per-partition histograms are
            // complete.
            for (int t = 0; t < nbPartitions; t++) {
                this.histogram.merge(subHistograms[t]);
            }
            histogram.computeStatistics();
        }
        
        // If filtering for marginal regions, toss out any marginal
        // regions that only touch one or two of the image edges.
        
        ArrayList filtered = new ArrayList();
        
        if (hasEdgeNoise) {
            
            for (Iterator i = this.candidates.iterator(); i.hasNext();) {
                RegionOfInterest roi = (RegionOfInterest) i.next();
                
                int marginCount = 0;
                if (roi.getMinX() == 0)
                    marginCount++;
                if (roi.getMinY() == 0)
                    marginCount++;
                if (roi.getMaxX() == image.getWidth() - 1)
                    marginCount++;
                if (roi.getMaxY() == image.getHeight() - 1)
                    marginCount++;
                
                // If it doesn't touch the margins, keep it.  If it touches 3 or 4
                // margins, keep it.
                
                if (marginCount != 1 && marginCount != 2)
                    filtered.add(roi);
            }
            this.candidates = filtered;
        }

        // Now sort the list by pixel count so that smallest finder patterns come first.
        
        ArrayList result = new ArrayList();
        // Selection sort by pixel count, smallest first; on ties the earlier region keeps its
        // place.
        while (this.candidates.size() > 0) {
            
            int minPixelCount = Integer.MAX_VALUE;
            int minIndex = -1;
            
            int index = 0;
            for (Iterator i = this.candidates.iterator(); i.hasNext();) {
                RegionOfInterest roi = (RegionOfInterest) i.next();
                if (roi.getPixelCount() < minPixelCount) {
                    minPixelCount = roi.getPixelCount();
                    minIndex = index;
                }
                index++;
            }
            
            result.add(this.candidates.remove(minIndex));
        }
        this.candidates = result;
    }
}
