/*
 * Checks that Data Matrix test images decode to the expected text, including rotated, partly
 * blotted, C40-encoded and embossed symbols. Each test goes through the read helper, which ticks
 * only Data Matrix, sets the embossed extra property and requires exactly one code.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import barcode2.BarCode;

import org.junit.jupiter.api.Test;

/** Data Matrix through BarcodeReader with DataMatrix ticked, as BarDemo reads. */
class DataMatrixTest {
    private static String read(String resource, boolean embossed) throws Exception {
        BarCode[] codes = ReadSupport.read(resource, o -> {
            o.dataMatrix = true;
            // The property is stored as the string "true" or "false", built by concatenation, so
            // the reader sees text rather than a boolean.
            o.extraProperties.setProperty("embossed", "" + embossed);
        });
        assertEquals(1, codes.length);
        return codes[0].getText();
    }

    @Test
    void readsSquareSymbol() throws Exception {
        assertEquals("HELLO DATA MATRIX", read("/datamatrix/square.png", false));
    }

    @Test
    void readsSymbolRotatedThirtyDegrees() throws Exception {
        assertEquals("HELLO DATA MATRIX", read("/datamatrix/rotated.png", false));
    }

    @Test
    void correctsBlottedModules() throws Exception {
        assertEquals("HELLO DATA MATRIX", read("/datamatrix/blotted.png", false));
    }

    @Test
    void decodesC40() throws Exception {
        assertEquals("C40 TEXT 2024 ABCDEFGH", read("/datamatrix/c40.png", false));
    }

    @Test
    void readsReliefWhenEmbossed() throws Exception {
        assertEquals("RAISED", read("/datamatrix/relief.png", true));
    }
}
