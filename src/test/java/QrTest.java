import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import barcode2.BarCode;

import org.junit.jupiter.api.Test;

/** QR Code and Micro QR read through BarcodeReader with the options BarDemo ticks. */
class QrTest {
    private static String read(String resource, boolean micro) throws Exception {
        BarCode[] codes = ReadSupport.read(resource, o -> {
            // Exactly one of the two is ticked, so the symbology name tells which reader found the
            // code.
            o.qrCode = !micro;
            o.microQr = micro;
        });
        assertEquals(1, codes.length, resource);
        // The trailing space stops a name from matching a longer name that starts with it.
        assertTrue(codes[0].toString().contains(micro ? "symbology: MICROQR " : "symbology: QR "), codes[0].toString());
        return codes[0].getText();
    }

    @Test
    void readsVersion1() throws Exception {
        assertEquals("HELLO QR 1", read("/qr/v1.png", false));
    }

    /** Version 10: version information, six alignment patterns and five interleaved blocks. */
    @Test
    void readsVersion10() throws Exception {
        // Only the start of the version 10 text is checked.
        assertTrue(read("/qr/v10.png", false).startsWith("The quick brown fox jumps over the lazy dog"));
    }

    /** Two squares of modules painted over: Reed-Solomon repairs the codewords they hit. */
    @Test
    void correctsBlottedModules() throws Exception {
        assertEquals("HELLO QR 1", read("/qr/v1blot.png", false));
    }

    @Test
    void readsMicroQr() throws Exception {
        assertEquals("12345678", read("/qr/mqr_num.png", true));
        assertEquals("MICRO QR", read("/qr/mqr_alpha.png", true));
        // A Micro QR image with only QR ticked must give no code.
        assertEquals(0, ReadSupport.read("/qr/mqr_num.png", o -> o.qrCode = true).length);
    }

    @Test
    void correctsMicroQr() throws Exception {
        assertEquals("MICRO QR", read("/qr/mqr_blot.png", true));
    }
}
