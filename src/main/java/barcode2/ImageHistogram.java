package barcode2;

import java.util.ArrayList;

/* Histogram of an image with 256 shades of gray.
 */

class ImageHistogram {
    
    private static final boolean verbose = false;
    
    private boolean computed;
    
    long histogram[];
    
    private int firstPeak = 0;
    private int secondPeak = 0;
    private int mean = 128;
    private long maxCount;
    private int peakCount;
    
    DebugOverlay callback;
    
    ImageHistogram() {
        computed = false;
        histogram = new long[256];
        peakCount = 0;
    }
    
    /**
     * Adds the other histogram bin by bin; the computed statistics are not reset, so
     * computeStatistics does nothing after a merge once they have been computed.
     */
    void merge(ImageHistogram other) {
        for (int i = 0; i < 256; i++) {
            histogram[i] += other.histogram[i];
        }
    }
    
    boolean isComputed() {
        return computed;
    }
    
    /* True if histogram is bimodal.
     */
    boolean isBimodal() {
        return computed && peakCount == 2;
    }
    
    /* Return the threshold moved to the middle of the two peaks when it does
     * not already lie between them.
     * If not bimodal, just return the value passed.
     */
    int adjustThreshold(int threshold) {
        if (!isBimodal())
            return threshold;
        if (threshold > firstPeak && threshold < secondPeak)
            return threshold;
        // Integer midpoint, rounding down: peaks at 40 and 201 give 120.
        return (firstPeak + secondPeak) / 2;
    }
    
    void computeStatistics() {
        
        if (!computed) {
            
            // A bin counts as a peak whenever it is non-zero, so peakCount is the number of
            // occupied gray levels; firstPeak and secondPeak are the lowest two occupied levels.
            peakCount = 0;
            maxCount = -1;
            long aggregate = 0;
            long aggregateCount = 0;
            
            for (int i = 0; i < 256; i++) {
                if (histogram[i] != 0) {
                    if (peakCount == 0)
                        firstPeak = i;
                    if (peakCount == 1)
                        secondPeak = i;
                    peakCount++;
                    if (histogram[i] > maxCount)
                        maxCount = histogram[i];
                    // Weighted sum for the mean; for example 10 pixels at 100 and 30 at 200 give
                    // (1000 + 6000) / 40 = 175.
                    aggregate += i * histogram[i];
                    aggregateCount += histogram[i];
                }
            }
            
            // With an empty histogram the mean keeps its previous value, initially 128.
            if (aggregateCount > 0)
                mean = (int) (aggregate / aggregateCount);
            
            computed = true;
        }
    }
    
    /**
     * Scans the bins strictly beyond referenceValue up to and including currentValue, in either
     * direction, and reports whether any bin exceeds threshold.
     */
    private boolean hasPeakBeyond(int currentValue, int referenceValue,
            long threshold) {
        
        // Do an approximate test to see if there is an isolated peak
        // between currentValue and referenceValue.
        // First check if beyond the reference value.
        
        if (currentValue > referenceValue) {
            for (int i = referenceValue + 1; i <= currentValue; i++) {
                if (histogram[i] > threshold)
                    return true;
            }
        } else {
            for (int i = referenceValue - 1; i >= currentValue; i--) {
                if (histogram[i] > threshold)
                    return true;
            }
        }
        
        return false;
    }
    
    ArrayList getCandidates() {
        
        if (!computed) {
            computeStatistics();
        }
        
        // Bins count as significant only above 1/1024 of the tallest bin; for a maximum under 1024
        // this threshold is 0, so any occupied bin counts.
        long threshold = maxCount / 1024;
        
        ArrayList candidates = new ArrayList();
        
        // Check for a peak between the computed mean and 128.
        
        final int increment = 16;
        
        // Determine if there are significant peaks beyond the mean.
        
        if (hasPeakBeyond(mean, 128, threshold)) {
            candidates.add(new Integer(mean));
        }
        
        // This array walks up the values from 128.
        
        int[] upLevels = new int[128 / increment];
        // With an increment of 16 this gives 128, 144, ..., 240, and the downward array 128, 112,
        // ..., 16; levels above 240 and below 16 are never tested.
        for (int i = 0; i < upLevels.length; i++) {
            upLevels[i] = 128 + increment * i;
        }
        
        // This array walks down the values from 128.
        
        int[] downLevels = new int[upLevels.length];
        for (int i = 0; i < upLevels.length; i++) {
            downLevels[i] = 128 - increment * i;
        }
        
        // Starts at 1 because each step tests the band between the previous and current level; the
        // mean may be added as well as any band end, so values can repeat.
        for (int i = 1; i < upLevels.length; i++) {
            
            // Test for the presence of a peak between
            // upLevels[i-1] and upLevels[i] and also between downLevels[i-1] and downLevels[i].
            // Allow for a threshold variation.
            
            if (hasPeakBeyond(upLevels[i], upLevels[i - 1], threshold)) {
                candidates.add(new Integer(upLevels[i]));
            }
            
            if (hasPeakBeyond(downLevels[i], downLevels[i - 1], threshold)) {
                candidates.add(new Integer(downLevels[i]));
            }
        }
        
        return candidates;
    }
}
