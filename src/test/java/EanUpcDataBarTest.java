/*
 * Checks EAN-13, EAN-8, UPC-A, UPC-E, the two- and five-digit supplements and GS1 DataBar images
 * against their expected text and symbology name. The last test draws EAN-13 symbols itself to
 * compare a correct check digit with a wrong one.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import barcode2.BarCode;
import barcode2.Options;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** EAN/UPC, their supplements and GS1 DataBar through BarcodeReader, Options built as BarDemo builds them. */
class EanUpcDataBarTest {
    @Test
    void readsEan13() throws Exception {
        ReadSupport.readOne("/ean/ean13.png", o -> o.ean13 = true, "9520123456788", "EAN13");
    }

    @Test
    void readsEan8() throws Exception {
        ReadSupport.readOne("/ean/ean8.png", o -> o.ean8 = true, "96385074", "EAN8");
    }

    @Test
    void readsUpcA() throws Exception {
        ReadSupport.readOne("/ean/upca.png", o -> o.upcA = true, "036000291452", "UPCA");
    }

    @Test
    void readsUpcEAsItsUpcANumber() throws Exception {
        ReadSupport.readOne("/ean/upce.png", o -> o.upcE = true, "012345000065", "UPCE");
    }

    @Test
    void pairsTwoDigitSupplement() throws Exception {
        BarCode code = ReadSupport.readOne("/ean/ean13plus2.png", o -> o.ean13 = o.plus2 = true, "9520123456788", "EAN13");
        // The supplement is not a separate result; it hangs off the main code, and readOne has
        // already required a single code.
        assertEquals("12", code.getPairedCode().getText());
        assertTrue(code.getPairedCode().toString().contains("PLUS2"));
    }

    @Test
    void pairsFiveDigitSupplement() throws Exception {
        BarCode code = ReadSupport.readOne("/ean/ean13plus5.png", o -> o.ean13 = o.plus5 = true, "9520123456788", "EAN13");
        assertEquals("12345", code.getPairedCode().getText());
        assertTrue(code.getPairedCode().toString().contains("PLUS5"));
    }

    @Test
    void readsRss14() throws Exception {
        ReadSupport.readOne("/ean/rss14.png", o -> o.rss14 = true, "09521234543213", "RSS14");
    }

    @Test
    void readsRssLimited() throws Exception {
        ReadSupport.readOne("/ean/rsslim.png", o -> o.rssLimited = true, "15012345678907", "RSSLIMITED");
    }

    /** Left-hand set A widths (space, bar, space, bar) of 0-9; set B is each reversed, set C is set A bar first. */
    private static final String[] SET_A = {"3211", "2221", "2122", "1411", "1132", "1231", "1114", "1312", "1213", "3112"};
    /** Sets A/B of the six left digits, chosen by the first digit. */
    private static final String[] PARITY = {"AAAAAA", "AABABB", "AABBAB", "AABBBA", "ABAABB", "ABBAAB", "ABBBAA",
        "ABABAB", "ABABBA", "ABBABA"};

    /** Draws an EAN-13 symbol for 13 digits, as given, two pixels a module. */
    private static BufferedImage drawEan13(String digits) {
        // Runs alternate bar and space starting with a bar; the start guard 111 gives the first
        // three.
        StringBuilder runs = new StringBuilder("111");
        for (int i = 1; i < 13; i++) {
            String w = SET_A[digits.charAt(i) - '0'];
            // Only left digits 1 to 6 take parity; e.g. first digit 9 gives ABBABA, so digit 2
            // uses set B and "2122" is drawn as "2212".
            boolean setB = i < 7 && PARITY[digits.charAt(0) - '0'].charAt(i - 1) == 'B';
            // Right digits keep set A widths, but after the five-run centre guard they start at an
            // even run index, so they begin with a bar as set C needs.
            runs.append(setB ? new StringBuilder(w).reverse() : w).append(i == 6 ? "11111" : "");
        }
        runs.append("111");
        // 3 + 42 + 5 + 42 + 3 = 95 modules at two pixels is 190, plus a 40-pixel quiet zone each
        // side.
        BufferedImage image = new BufferedImage(2 * 95 + 80, 100, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), 100);
        g.setColor(Color.BLACK);
        // x advances past every run, but only even-index runs (bars) are painted, so spaces stay
        // white.
        for (int i = 0, x = 40; i < runs.length(); x += 2 * (runs.charAt(i++) - '0'))
            if (i % 2 == 0)
                g.fillRect(x, 10, 2 * (runs.charAt(i) - '0'), 80);
        g.dispose();
        return image;
    }

    @Test
    void rejectsEan13WithWrongCheckDigit() {
        Options options = ReadSupport.options(o -> o.ean13 = true);
        BarCode[] good = ReadSupport.read(drawEan13("9520123456788"), options);
        assertEquals(1, good.length);
        assertEquals("9520123456788", good[0].getText());
        // For 952012345678 the weighted sum is 102, giving check digit 8; ending in 1 must yield
        // no code.
        assertEquals(0, ReadSupport.read(drawEan13("9520123456781"), options).length);
    }
}
