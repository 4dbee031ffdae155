/*
 * Feeds digit sequences to a Code39Reader's getOrCreateSeq, always between the same two edge
 * segments, then checks the codes it holds pending. One test adds readings that agree at few
 * positions and counts the codes kept. The other resolves two overlapping readings with
 * computeGeometry, starts a new line, adds a third reading, prunes, and checks the pending list
 * for null slots.
 */
package barcode2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** Readings of scan lines between two edges, merged into codes as a line reader collects them. */
class ReadingMergeTest {
    /**
     * JUnit 5 makes a new instance per test method, so pending codes never carry over between
     * tests.
     */
    private final Code39Reader reader = new Code39Reader(null, 0, false, false, false, 1, false);
    /**
     * These are vertical edges at x 10 and x 200, spanning y 10 to 60.
     */
    private final EdgeSegment left = new EdgeSegment(new Edge(10, 10, 10, 60), 128);
    private final EdgeSegment right = new EdgeSegment(new Edge(200, 10, 200, 60), 128);

    /**
     * Turns each digit character into its Integer value, for example "12" gives [1, 2].
     */
    private static ArrayList symbols(String digits) {
        ArrayList list = new ArrayList();
        for (char c : digits.toCharArray())
            list.add(Integer.valueOf(c - '0'));
        return list;
    }

    @Test
    void readingAgreeingWithEachStoredReadingAtFewPositionsStartsItsOwnCode() {
        BarCode code = reader.getOrCreateSeq(symbols("1234567890"), -1, -1, left, right);
        // This reading differs from the first only at the last position, and the same code object
        // must come back.
        assertSame(code, reader.getOrCreateSeq(symbols("1234567899"), -1, -1, left, right));
        // 2 of 10 positions agree with the first reading and 3 with the second.
        reader.getOrCreateSeq(symbols("1255555559"), -1, -1, left, right);
        assertEquals(2, reader.getPending().size());
    }

    @Test
    void readingAfterAnOverlapWasResolvedIsCollected() {
        // "1234" is a prefix of the "123456" below, so the two readings overlap.
        reader.getOrCreateSeq(symbols("1234"), -1, -1, left, right).computeGeometry();
        reader.getOrCreateSeq(symbols("123456"), -1, -1, left, right).computeGeometry();
        // The third reading goes in on a fresh line, after both overlapping codes have had their
        // geometry computed.
        reader.newLine();
        reader.getOrCreateSeq(symbols("777777"), -1, -1, left, right);
        reader.pruneDuplicates();
        // After pruning, no slot of the pending list may hold null.
        assertFalse(reader.getPending().contains(null));
    }
}
