package barcode2;

import java.util.ArrayList;
import java.util.HashMap;

/** Telepen line reader (BarCode.TELEPEN). */
class PatchCodeDecoder extends SegmentBuilder {
	PatchCodeDecoder(DebugOverlay host, int levels, int tolerance) {
		super(host, levels);
	}

	@Override
	int getStrategy() {
		return 13;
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
