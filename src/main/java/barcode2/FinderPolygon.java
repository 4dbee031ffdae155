package barcode2;

import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * Extension of Java AWT Polygon, which adds an
 * equals() method testing for equality of segments.
 */
class FinderPolygon extends Polygon {

	FinderPolygon(int x[], int y[], int c) {
		super(x, y, c);
	}

	/**
	 * The coordinates are truncated to int before the point is tested.
	 */
	boolean containsPoint(PointD p) {
		return contains((int) p.x, (int) p.y);
	}
	
	boolean intersectsRectangle(Rectangle rect) {
		Rectangle bounds = getBounds();
		if (!bounds.intersects(rect)) return false;
		// If the rectangle covers the whole bounding box, that counts as intersecting. Otherwise
		// only the rectangle's corners are tested against the polygon.
		if (bounds.intersection(rect).equals(bounds)) return true;
		if (bounds.contains(rect.x, rect.y)) {
			if (contains(rect.x, rect.y)) return true;
		}
		if (bounds.contains(rect.x + rect.width, rect.y)) {
			if (contains(rect.x + rect.width, rect.y)) return true;
		}
		if (bounds.contains(rect.x, rect.y + rect.height)) {
			if (contains(rect.x, rect.y + rect.height)) return true;
		}
		if (bounds.contains(rect.x + rect.width, rect.y + rect.height)) {
			if (contains(rect.x + rect.width, rect.y + rect.height)) return true;
		}
		return false;
	}

	boolean overlaps(FinderPolygon other) {
		if (!getBounds().intersects(other.getBounds())) return false;
		for (int i = 0; i < npoints; ++i) {
			if (other.contains(xpoints[i], ypoints[i])) return true;
		}
		for (int i = 0; i < other.npoints; ++i) {
			if (contains(other.xpoints[i], other.ypoints[i])) return true;
		}
		// The midpoint between vertex 0 and vertex 2 catches overlaps where no vertex lies inside
		// the other polygon. It needs at least 3 points.
		if (other.contains((xpoints[0] + xpoints[2]) / 2, (ypoints[0] + ypoints[2]) / 2)) return true;
		if (contains((other.xpoints[0] + other.xpoints[2]) / 2, (other.ypoints[0] + other.ypoints[2]) / 2)) return true;
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FinderPolygon)) return false;
		FinderPolygon other = (FinderPolygon) o;
		if (!other.getBounds().equals(getBounds())) return false;
		if (other.npoints != npoints) return false;
		int sp;
		// Looks for this polygon's vertex 0 among the other polygon's vertices. The vertex order
		// is then checked forward, and if that fails, in reverse.
		for (sp = 0; sp < npoints; ++sp) {
			if (other.xpoints[sp] == xpoints[0] && other.ypoints[sp] == ypoints[0]) break;
		}
		if (sp == npoints) return false;
		int i;
		for (i = 1; i < npoints; ++i) {
			int j = sp + i;
			if (j >= npoints) j -= npoints;
			if (other.xpoints[j] != xpoints[i] || other.ypoints[j] != ypoints[i]) {
				break;
			}
		}
		if (i == npoints) return true;
		for (i = npoints - 1; i >= 0; --i) {
			int j = sp - i;
			if (j < 0) j += npoints;
			if (other.xpoints[j] != xpoints[i] || other.ypoints[j] != ypoints[i]) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		// Equal polygons share their vertices but may start at any of them, so every vertex is
		// summed.
		int h = 0;
		for (int i = 0; i < npoints; ++i) h += xpoints[i] * ypoints[i];
		return h;
	}

	@Override
	public String toString() {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < npoints; ++i) {
			out.append("  (" + xpoints[i] + "," + ypoints[i] + ")");
		}
		return new String(out);
	}

}
