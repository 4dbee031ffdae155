/*
 * Checks reading as the Read button does it: a ParallelScanner writing results into a text area, a
 * thin strip read with a high thread setting, and the errors decode raises when no symbology or no
 * read direction is ticked.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import barcode2.BarCode;
import barcode2.Options;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

/** Read, as BarDemo's Read button runs it: a ParallelScanner on the image, decode(settings). */
class ReadTest {
    @Test
    void readListsTheCodeInTheTextArea() throws Exception {
        JTextArea out = new JTextArea();
        ParallelScanner scanner = new ParallelScanner(ReadSupport.image("/code39/key15.gif"), out);
        BarCode[] codes = scanner.decode(ReadSupport.options(o -> o.code39 = true));
        // Waits for the scanner threads so everything they write has reached the text area before
        // it is checked.
        scanner.waitForThreads();
        assertEquals(1, codes.length);
        assertEquals("KEY15", codes[0].getText());
        assertTrue(out.getText().contains("KEY15"), out.getText());
        // The text area must name the scan direction as well as the decoded text.
        assertTrue(out.getText().contains("right"), out.getText());
    }

    @Test
    void readsStripWithFewerLinesThanImageThreads() throws Exception {
        // 10 lines of a Code 39 symbol, read with the "threads" setting at 16 (a 16-core machine).
        BarCode[] codes = ReadSupport.read("/oned/code39-strip.png", o -> {
            o.code39 = true;
            // The read must still return its one code with more threads than lines.
            o.extraProperties.setProperty("threads", "16");
        });
        assertEquals(1, codes.length);
        assertEquals("CODE39W", codes[0].getText());
    }

    @Test
    void noSymbologyIsReported() throws Exception {
        Options options = ReadSupport.options(o -> { });
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> ReadSupport.read(ReadSupport.image("/code39/key15.gif"), options));
        assertEquals("No symbology specified.", e.getMessage());
    }

    @Test
    void noDirectionIsReported() throws Exception {
        // Only scanRight is cleared, so the expected error means the defaults tick no other
        // direction.
        Options options = ReadSupport.options(o -> { o.code39 = true; o.scanRight = false; });
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> ReadSupport.read(ReadSupport.image("/code39/key15.gif"), options));
        assertEquals("No read direction specified.", e.getMessage());
    }
}
