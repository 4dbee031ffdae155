/*
 * Tests Code 128 reading through ReadSupport, with each test setting Options in a lambda. Three
 * tests read PNG resources, and two draw a symbol from width strings. The drawn symbol changes
 * code set and uses a shift. With a wrong check symbol it must give no code unless the
 * "noChecksum" extra property is set.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import barcode2.BarCode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Code 128 through BarcodeReader, with Options built as BarDemo builds them. */
class Code128Test {
    /**
     * Bar/space widths (ISO/IEC 15417) of start A, "A", HT (set A), SHIFT, "a" (set B), CODE C, 12,
     * 34, CODE B, "x".
     */
    private static final String SYMBOLS = "211412 111323 142112 411311 121124 113141 112232 131123 114131 421211 ";
    /**
     * The tests expect CHECK_40 to pass the check and CHECK_41 to fail it.
     */
    private static final String CHECK_40 = "231113 ", CHECK_41 = "231311 ", STOP = "2331112";

    /** Draws the patterns two pixels a module, with a 20-module quiet zone on either side. */
    private static BufferedImage draw(String patterns) {
        String runs = patterns.replace(" ", "");
        // Each digit is a run width in modules, so "211412" adds 11 modules.
        int modules = runs.chars().map(c -> c - '0').sum();
        // The 80 extra pixels are the two 40-pixel quiet zones, 20 modules each at 2 pixels a
        // module.
        BufferedImage image = new BufferedImage(2 * modules + 80, 60, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), 60);
        g.setColor(Color.BLACK);
        // Runs alternate bar, space, starting with a bar, so only even runs are filled. x advances
        // past every run.
        for (int i = 0, x = 40; i < runs.length(); x += 2 * (runs.charAt(i++) - '0'))
            if (i % 2 == 0)
                g.fillRect(x, 10, 2 * (runs.charAt(i) - '0'), 40);
        g.dispose();
        return image;
    }

    @Test
    void readsLettersAndDigits() throws Exception {
        BarCode[] codes = ReadSupport.read("/code128/mixed.png", o -> o.code128 = true);
        assertEquals(1, codes.length);
        assertEquals("AB123456CD", codes[0].getText());
        assertTrue(codes[0].toString().contains("CODE128"));
    }

    @Test
    void readsRotatedCodeDownwards() throws Exception {
        BarCode[] codes = ReadSupport.read("/code128/mixed90.png", o -> {
            o.code128 = true;
            o.scanRight = false;
            o.scanDown = true;
        });
        assertEquals(1, codes.length);
        assertEquals("AB123456CD", codes[0].getText());
        assertTrue(codes[0].toString().contains("scanned: down"));
    }

    @Test
    void listsTwoCodes() throws Exception {
        BarCode[] codes = ReadSupport.read("/code128/two.png", o -> {
            o.code128 = true;
            o.minRegionSize = 2;
        });
        // Sorting the texts makes the test independent of the order in which codes are found.
        String[] texts = Arrays.stream(codes).map(BarCode::getText).sorted().toArray(String[]::new);
        assertEquals(Arrays.asList("AB123456CD", "Code 128"), Arrays.asList(texts));
    }

    @Test
    void followsShiftAndCodeSetSwitches() {
        BarCode[] codes = ReadSupport.read(draw(SYMBOLS + CHECK_40 + STOP), ReadSupport.options(o -> o.code128 = true));
        assertEquals(1, codes.length);
        // HT comes from set A, "a" from the SHIFT, "1234" from set C pairs 12 and 34, and "x" from
        // set B.
        assertEquals("A\ta1234x", codes[0].getText());
    }

    @Test
    void rejectsWrongCheckSymbol() {
        BufferedImage image = draw(SYMBOLS + CHECK_41 + STOP);
        assertEquals(0, ReadSupport.read(image, ReadSupport.options(o -> o.code128 = true)).length);
        // Same image: only turning off the checksum lets it decode.
        BarCode[] codes = ReadSupport.read(image, ReadSupport.options(o -> {
            o.code128 = true;
            o.extraProperties.setProperty("noChecksum", "true");
        }));
        assertEquals(1, codes.length);
        assertEquals("A\ta1234x", codes[0].getText());
    }
}
