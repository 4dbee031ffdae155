package barcode2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

/** Micro QR reader (BarCode.MICROQR): each finder pattern is tried on its own as a symbol's corner. */
class PostalDecoder extends SegmentBuilder {
	/** By symbol number (M1, M2-L, M2-M, M3-L, M3-M, M4-L, M4-M, M4-Q): version, data and EC codewords. */
	private static final int[] VERSION = {1, 2, 2, 3, 3, 4, 4, 4}, DATA = {3, 5, 4, 11, 9, 16, 14, 10},
			EC = {2, 5, 6, 6, 8, 8, 10, 14};
	private int width, height;

	PostalDecoder(int width, int height, int passLimit, DebugOverlay host) {
		super(host, 0);
		this.width = width;
		this.height = height;
	}

	void runMicroQrScan(BarcodeReader reader, PixelSource grid, PixelSource binarized, int threshold, boolean strict,
			ArrayList results, ImageHistogram histogram, String regex, int threads, ExecutorService executor) {
		FinderPatternFinder finder = new FinderPatternFinder(BarCode.MICROQR, width, height, binarized, strict, threshold, histogram,
				threads, executor, host);
		int level = finder.getThreshold();
		for (Iterator it = finder.candidateIterator(); it.hasNext();) {
			RegionOfInterest region = (RegionOfInterest)it.next();
			PointD center = region.getCenter();
			boolean inside = false;//Set if the center lies inside an already found code.
			// The list is read under its own lock, which any concurrent adds to results must also
			// hold.
			synchronized (results) {
				for (Iterator it2 = results.iterator(); it2.hasNext();)
					if (((BarCode)it2.next()).getPolygon().containsPoint(center)) inside = true;
			}
			// The empty loop tries each quad corner as the top-left until one decodes.
			if (!inside && finder.isValidCenter((int)center.x, (int)center.y, region, binarized))
				for (int corner = 0; corner < 4 && !decode(reader, grid, level, region, corner, results, regex); corner++);
		}
	}

	/**
	 * Reads the symbol whose top-left corner is the given corner of the finder's quad: modules are
	 * stepped from the finder centre, module (3, 3), along the quad's sides.
	 */
	private boolean decode(BarcodeReader reader, PixelSource grid, int level, RegionOfInterest region, int corner,
			ArrayList results, String regex) {
		FinderPolygon quad = region.getQuad();
		int[] qx = quad.xpoints, qy = quad.ypoints;
		// u runs to the next corner of the quad and v to the previous one.
		double ux = qx[(corner + 1) % 4] - qx[corner], uy = qy[(corner + 1) % 4] - qy[corner];
		double vx = qx[(corner + 3) % 4] - qx[corner], vy = qy[(corner + 3) % 4] - qy[corner];
		// A negative cross product means a mirrored pair, so u and v are swapped to keep v
		// clockwise of u in image coordinates.
		if (ux * vy - uy * vx < 0) {
			double t = ux; ux = vx; vx = t;
			t = uy; uy = vy; vy = t;
		}
		// The quad joins the outermost pixels, so a side spans 7 modules less one pixel.
		double su = (1 + 1 / Math.hypot(ux, uy)) / 7, sv = (1 + 1 / Math.hypot(vx, vy)) / 7;
		double[] axes = {ux * su, uy * su, vx * sv, vy * sv};
		PointD center = region.getCenter();
		int format = 0;
		// The 15 format bits run along row 8 from column 1 to column 8, then up column 8 from row
		// 7 to row 1, the first read becoming the highest bit.
		for (int i = 0; i < 15; i++)
			format = format << 1 | (isDark(grid, level, center, axes, i < 8 ? i + 1 : 8, i < 8 ? 8 : 15 - i) ? 1 : 0);
		format = MatchTask.bchDecode(format, format, 5, 0x537, 0x4445, 3);
		// A negative result means the format bits could not be corrected.
		if (format < 0) return false;
		// format >> 2 picks the entry of VERSION, DATA and EC, and format & 3 is the mask. size
		// runs from 11 for M1 to 17 for M4.
		int symbol = format >> 2, microVersion = VERSION[symbol], size = 9 + 2 * microVersion;
		int data = DATA[symbol], ec = EC[symbol], half = microVersion % 2 == 1 ? 4 : 0;
		boolean[] dark = new boolean[size * size];
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++) dark[y * size + x] = isDark(grid, level, center, axes, x, y);
		// For example, M1 gives 8 * (3 + 2) - 4 = 36 bits.
		int bits = 8 * (data + ec) - half;
		int[] stream = MatchTask.readModules(dark, size, new QrModuleIndexer(microVersion, true), format & 3, bits, true);
		// In M1 and M3 the last data codeword has 4 bits; it is corrected as the high half of a byte.
		int[] codewords = new int[data + ec], at = {0};
		for (int i = 0; i < data + ec; i++)
			codewords[i] = i == data - 1 && half > 0 ? MatchTask.read(stream, at, 4, bits) << 4
					: MatchTask.read(stream, at, 8, bits);
		if (new ReedSolomonDecoder(BarCode.QR).decodeBlock(codewords, data, ec) < 0) return false;
		int[] append = new int[3];
		String text = MatchTask.decodeSegments(codewords, 8 * data - half, 1, microVersion, append);
		if (text == null) return false;
		Point2[] corners = new Point2[4];
		// These are the centres of the corner modules: bottom-left, top-left, top-right,
		// bottom-right.
		int[][] xy = {{0, size - 1}, {0, 0}, {size - 1, 0}, {size - 1, size - 1}};
		for (int i = 0; i < 4; i++) {
			PointD p = map(center, axes, xy[i][0], xy[i][1]);
			corners[i] = new Point2((int)p.x, (int)p.y);
		}
		return MatchTask.report(text, corners, BarCode.MICROQR, size, append, this, reader, level, regex, results, host) != null;
	}

	private static PointD map(PointD center, double[] axes, int x, int y) {
		// Module (3, 3), the finder centre, maps to the finder's centre; integer module
		// coordinates are module centres.
		return new PointD(center.x + axes[0] * (x - 3) + axes[2] * (y - 3), center.y + axes[1] * (x - 3) + axes[3] * (y - 3));
	}

	private static boolean isDark(PixelSource grid, int level, PointD center, double[] axes, int x, int y) {
		PointD p = map(center, axes, x, y);
		// A module mapped outside the image reads as light.
		return p.x >= 0 && p.y >= 0 && p.x < grid.getWidth() && p.y < grid.getHeight() && grid.getPixel((int)p.x, (int)p.y) < level;
	}

	@Override
	int getSymbology() {
		return BarCode.MICROQR;
	}

	@Override
	boolean allowsWholeReadingVote() {
		return true;
	}

	@Override
	int symbolCount(int runCount) {
		return -1;
	}

	@Override
	double getStartEdgeGap() {
		return 0;
	}

	@Override
	double getEndEdgeGap() {
		return 0;
	}

	@Override
	int scanLine(int x, int y, int count, int[] runs, int direction, int threshold, int level) {
		return Integer.MAX_VALUE;
	}

	@Override
	boolean tryLink(int count, int[] runs, EdgeSegment left, EdgeSegment right, ArrayList rowSums, HashMap rowCounts) {
		return false;
	}

	@Override
	String decodeText(String msg) {
		return null;
	}
}
