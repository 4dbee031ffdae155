/*
 * Builds two PDF417 row indicators that differ only in bar width and checks that isSimilar rejects
 * the pair.
 */
package barcode2;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

/** PDF417 row indicators (RowIndicatorInfo). */
class RowIndicatorInfoTest {

    @Test
    void indicatorsWithVeryDifferentBarWidthsAreNotSimilar() {
        // One edge segment is shared by both indicators, so the width argument alone separates
        // them.
        EdgeSegment edge = new EdgeSegment(90, 0, new Rectangle(40, 40, 2, 1), true, 1.0, 1, 128);
        // same layout and the same line; bar widths 17 and 51
        RowIndicatorInfo narrow = new RowIndicatorInfo(null, edge, 10, 5, 2, 0.0, 100.0, 17, 0.1, 0.0, null);
        RowIndicatorInfo wide = new RowIndicatorInfo(null, edge, 10, 5, 2, 0.0, 100.0, 51, 0.1, 0.0, null);
        // With a width ratio of 3 (51 / 17), the pair must not count as similar.
        assertFalse(narrow.isSimilar(wide));
    }
}
