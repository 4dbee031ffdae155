package barcode2;

/** Decodes one Data Matrix ECC200 symbol inside a quad. */
class SymbolDecoder {
	String text = "";
	int count;
	int[] polygon;
	boolean[][] bitmap = new boolean[0][0];

	SymbolDecoder(FinderPolygon quad, PixelSource image, int threshold, boolean binarized, DebugOverlay context) {
	}

	boolean isValid() {
		return false;
	}

	void release() {
	}

	static int widthOf(boolean[][] bitmap) {
		return bitmap.length == 0 ? 0 : bitmap[0].length;
	}

	static int heightOf(boolean[][] bitmap) {
		return bitmap.length;
	}
}
