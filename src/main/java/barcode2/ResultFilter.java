package barcode2;

import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;

/**
 * Hides the codes already found from later passes: edges inside them are dropped and their pixels
 * read as white. It only reads the list, so scan threads may call it at once.
 */
class ResultFilter {
	private ArrayList codes;

	ResultFilter(ArrayList codes) {
		this.codes = codes;
	}

	private Shape shapeOf(BarCode code) {
		// The polygon is preferred; the bounds stand in when a code has none.
		return code.getPolygon() != null ? code.getPolygon() : code.getBounds();
	}

	/** True when the edge's bounds meet a found code. */
	boolean covers(EdgeSegment edge) {
		Rectangle box = edge.getBounds();
		for (int i = 0; i < codes.size(); i++) {
			Shape shape = shapeOf((BarCode)codes.get(i));
			if (shape != null && shape.intersects(box)) return true;
		}
		return false;
	}

	/** Sets the pixels of image row row that lie inside a found code to 255. */
	void maskRow(int row, int[] px) {
		mask(row, px, false);
	}

	/** Sets the pixels of image column col that lie inside a found code to 255. */
	void maskColumn(int col, int[] px) {
		mask(col, px, true);
	}

	private void mask(int line, int[] px, boolean column) {
		for (int i = 0; i < codes.size(); i++) {
			Shape shape = shapeOf((BarCode)codes.get(i));
			if (shape == null) continue;
			Rectangle box = shape.getBounds();
			int from = Math.max(0, column ? box.y : box.x);
			// The end of the box is included, and contains decides for each pixel.
			int to = Math.min(px.length - 1, column ? box.y + box.height : box.x + box.width);
			for (int j = from; j <= to; j++) {
				// For a column, line is the x coordinate and j the y coordinate.
				if (column ? shape.contains(line, j) : shape.contains(j, line)) px[j] = 255;
			}
		}
	}
}
