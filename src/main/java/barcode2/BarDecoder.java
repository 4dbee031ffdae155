package barcode2;

import java.util.ArrayList;
import java.util.HashMap;

/** Code 128 line reader (BarCode.CODE128). */
class BarDecoder extends SegmentBuilder {
	protected int tolerance;
	protected boolean ignoreChecksum;

	BarDecoder(DebugOverlay host, int levels, boolean ignoreChecksum, int tolerance, boolean strict) {
		super(host, levels, strict);
		this.ignoreChecksum = ignoreChecksum;
		this.tolerance = tolerance;
	}

	protected int decodeSymbol(int[] widths, int start, int count, int modules, int minCode, int maxCode, int flags) {
		return -1;
	}

	protected EdgeSegment showMatch(int x, int y, int[] widths, int start, int count, int direction, int code, boolean left, int right, int bottom) {
		return obtainRegion(x, y, widths, start, count, direction, code, left, right, bottom);
	}

	protected boolean verifyChecksum(String raw) {
		return false;
	}

	@Override
	int getStrategy() {
		return 2;
	}

	@Override
	boolean isComplete() {
		return true;
	}

	@Override
	int lookupLevel(int level) {
		return -1;
	}

	@Override
	double getScaleX() {
		return 0;
	}

	@Override
	double getScaleY() {
		return 0;
	}

	@Override
	int scanLine(int x, int y, int direction, int[] blackWhite, int iBwPos, int pixelColor, int level) {
		return Integer.MAX_VALUE;
	}

	@Override
	boolean tryLink(int direction, int[] reading, EdgeSegment r1, EdgeSegment r2, ArrayList links, HashMap nextLevels) {
		return false;
	}

	@Override
	String log(String msg) {
		return null;
	}
}
