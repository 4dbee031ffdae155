/*
 * Builds four-corner FinderPolygons from coordinate lists and checks that equality and hashing do
 * not depend on winding direction or starting vertex.
 */
package barcode2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;

import org.junit.jupiter.api.Test;

/** Equality of the quads that PolygonScanner, RegionOfInterest and BarCode build. */
class FinderPolygonTest {
    /**
     * Reads x,y pairs in order and splits them into the x and y arrays. It needs at least eight
     * values.
     */
    private static FinderPolygon quad(int... xy) {
        return new FinderPolygon(new int[] {xy[0], xy[2], xy[4], xy[6]}, new int[] {xy[1], xy[3], xy[5], xy[7]}, 4);
    }

    @Test
    void sameQuadInOppositeWindingIsEqual() {
        // The second quad starts at the same corner and visits the others in reverse order.
        assertEquals(quad(10, 10, 50, 12, 48, 60, 8, 55), quad(10, 10, 8, 55, 48, 60, 50, 12));
    }

    @Test
    void sameQuadFromAnotherVertexIsOneKey() {
        HashSet<FinderPolygon> set = new HashSet<>();
        set.add(quad(10, 10, 50, 12, 48, 60, 8, 55));
        // This is the first order rotated to start at its second vertex. The set keeps one element
        // only if hashCode agrees as well as equals.
        set.add(quad(50, 12, 48, 60, 8, 55, 10, 10));
        assertEquals(1, set.size());
    }
}
