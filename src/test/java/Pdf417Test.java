/*
 * Reads PDF417 images with only PDF417 ticked: text over several rows, the same text with blotted
 * modules that error correction must restore, damage beyond correction, and a long digit string.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import barcode2.BarCode;
import org.junit.jupiter.api.Test;

/** PDF417 read through BarcodeReader with PDF 417 ticked, as BarDemo reads it. */
class Pdf417Test {
    /**
     * Both the clean and the blotted images must decode to exactly this string.
     */
    private static final String TEXT = "Hello, World! PDF417 test #42: rows & columns (2026).";

    private static BarCode[] read(String resource) throws Exception {
        return ReadSupport.read(resource, o -> o.pdf417 = true);
    }

    @Test
    void readsTextOverSeveralRows() throws Exception {
        BarCode[] codes = read("/pdf417/text.png");
        assertEquals(1, codes.length);
        assertEquals(TEXT, codes[0].getText());
        assertTrue(codes[0].toString().contains("PDF417"));
    }

    @Test
    void errorCorrectionMendsBlottedModules() throws Exception {
        BarCode[] codes = read("/pdf417/blotted.png");
        assertEquals(1, codes.length);
        assertEquals(TEXT, codes[0].getText());
    }

    @Test
    void damageBeyondCorrectionReadsNothing() throws Exception {
        // Damage beyond correction must give no code at all rather than a wrong text.
        assertEquals(0, read("/pdf417/damaged.png").length);
    }

    @Test
    void numericCompactionOfLongDigitString() throws Exception {
        BarCode[] codes = read("/pdf417/digits.png");
        assertEquals(1, codes.length);
        assertEquals("12345678901234567890123456789012345678901234567890", codes[0].getText());
    }
}
