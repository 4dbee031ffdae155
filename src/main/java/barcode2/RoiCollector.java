package barcode2;

import java.util.ArrayList;

/**
 * Joins the regions that cross the border between neighbouring bands. Each RoiWorker hands in the
 * regions that touch its first or last row, whose runs on those rows are kept as pairs of run start
 * and end columns. Runs that overlap across a border belong to one region.
 */
class RoiCollector {
	private ArrayList[] bands;
	private int[] startRow, endRow;
	private DebugOverlay callback;

	RoiCollector(int partitions, int width, int[] startRow, int[] endRow, DebugOverlay callback) {
		bands = new ArrayList[partitions];
		for (int i = 0; i < partitions; i++) bands[i] = new ArrayList();
		this.startRow = startRow;
		this.endRow = endRow;
		this.callback = callback;
	}

	/** Called by the workers, from several threads. */
	synchronized void addRoi(int band, RegionOfInterest region) {
		bands[band].add(region);
	}

	/** Merges the joined regions and adds each merged region that is valid to candidates. */
	void collect(int mode, ArrayList candidates, boolean build) {
		ArrayList all = new ArrayList();
		for (int i = 0; i < bands.length; i++) all.addAll(bands[i]);
		// This is a union-find over all regions in band order, where region i of band b has index
		// base + i.
		int[] parent = new int[all.size()];
		for (int i = 0; i < parent.length; i++) parent[i] = i;
		int base = 0;
		for (int b = 0; b + 1 < bands.length; b++) {
			int next = base + bands[b].size();
			// Only bands that share their boundary row are joined.
			if (endRow[b] == startRow[b + 1]) {
				for (int i = 0; i < bands[b].size(); i++) {
					ArrayList lower = ((RegionOfInterest)bands[b].get(i)).getLastRowRuns();
					for (int j = 0; j < bands[b + 1].size(); j++) {
						ArrayList upper = ((RegionOfInterest)bands[b + 1].get(j)).getFirstRowRuns();
						if (overlap(lower, upper)) union(parent, base + i, next + j);
					}
				}
			}
			base = next;
		}
		for (int i = 0; i < parent.length; i++) {
			int root = find(parent, i);
			// Each region merges into its group's root, which is the group's first region in band
			// order.
			if (root != i) ((RegionOfInterest)all.get(root)).mergeWith((RegionOfInterest)all.get(i));
		}
		for (int i = 0; i < parent.length; i++) {
			// Only roots are added, so each joined group becomes one candidate.
			if (find(parent, i) == i) ((RegionOfInterest)all.get(i)).addIfValid(mode, candidates, build);
		}
	}

	private static boolean overlap(ArrayList a, ArrayList b) {
		if (a == null || b == null) return false;
		for (int i = 0; i + 1 < a.size(); i += 2) {
			int aStart = ((Integer)a.get(i)).intValue(), aEnd = ((Integer)a.get(i + 1)).intValue();
			for (int j = 0; j + 1 < b.size(); j += 2) {
				// Runs are closed ranges, so [3, 7] and [7, 9] overlap by sharing column 7.
				if (aStart <= ((Integer)b.get(j + 1)).intValue() && ((Integer)b.get(j)).intValue() <= aEnd) return true;
			}
		}
		return false;
	}

	private static int find(int[] parent, int i) {
		while (parent[i] != i) i = parent[i] = parent[parent[i]];
		return i;
	}

	private static void union(int[] parent, int a, int b) {
		a = find(parent, a);
		b = find(parent, b);
		// The smaller index becomes the root, so the order in which pairs are joined does not
		// change the root.
		if (a < b) parent[b] = a; else if (b < a) parent[a] = b;
	}
}
