/*
 * Checks the one-dimensional readers against images, ticking one Options field by name through
 * reflection plus any extra setting a test gives. Parameterised tests cover text and reported
 * symbology, the check-character option on good and bad symbols, and Patch codes drawn in memory.
 * Two single tests cover Code 39 without start and stop stars and a symbol that reads only when
 * scanning down.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import barcode2.BarCode;
import barcode2.Options;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Code 39, Code 32, Code 93, Code 11, I2of5, ITF-14 and Patch through BarcodeReader. */
class OneDReadersTest {
    /** Ticks the named symbology (an Options field) plus whatever else is given. */
    private static Consumer<Options> tick(String symbology, Consumer<Options> more) {
        // An unknown field name surfaces as IllegalArgumentException carrying it; the extra
        // consumer runs afterwards, so it can override what was ticked.
        return o -> {
            try {
                Options.class.getField(symbology).setBoolean(o, true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(symbology, e);
            }
            more.accept(o);
        };
    }

    private static String readOne(String image, String symbology, Consumer<Options> more) throws Exception {
        BarCode[] codes = ReadSupport.read("/oned/" + image, tick(symbology, more));
        // The image name is the failure message, to tell which parameter row failed.
        assertEquals(1, codes.length, image);
        return codes[0].getText();
    }

    @ParameterizedTest
    @CsvSource({"code39.png, code39, CODE39W, CODE39", "code32.png, code32, A123456788, CODE32",
            "code93.png, code93, CODE93PV, CODE93", "code11.png, code11, 0123-4552, CODE11",
            "i2of5.png, i2of5, 12345670, I2OF5", "itf14.png, itf14, 12345678901231, ITF14",
            "code93-ascii.png, code93, 'a!;{@`:z/_~', CODE93",
            // Stop character with a wide termination bar (second rounding) or a wide third bar (fourth).
            "code93-wide-end.png, code93, CODE93PV, CODE93", "code93-wide-stop-bar.png, code93, CODE93PV, CODE93"})
    void readsSymbology(String image, String symbology, String text, String name) throws Exception {
        BarCode[] codes = ReadSupport.read("/oned/" + image, tick(symbology, o -> { }));
        assertEquals(1, codes.length);
        assertEquals(text, codes[0].getText());
        // The trailing space stops a symbology name from passing as the prefix of a longer name.
        assertTrue(codes[0].toString().contains("symbology: " + name + " "), codes[0].toString());
    }

    /** Patch codes: four bars, wide (W) or narrow, with narrow spaces between them. */
    @ParameterizedTest
    @CsvSource({"WWNN, 1", "WNNW, 2", "WNWN, 3", "NWWN, 4", "NNWW, 6", "NWNW, T"})
    void readsDrawnPatchCode(String bars, String name) {
        BufferedImage image = new BufferedImage(180, 160, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 180, 160);
        g.setColor(Color.BLACK);
        // w is assigned inside the fill call and then used by the loop update; e.g. WWNN puts bars
        // at x 40, 61, 82 and 94, ending at 100.
        for (int i = 0, x = 40, w; i < 4; x += w + 6, i++)
            g.fillRect(x, 30, w = bars.charAt(i) == 'W' ? 15 : 6, 100);
        g.dispose();
        BarCode[] codes = ReadSupport.read(image, ReadSupport.options(o -> o.patch = true));
        assertEquals(1, codes.length);
        assertEquals("Patch " + name, codes[0].getText());
    }

    /** With the check box a right check character reads; Code 39 and Code 93 drop it from the text. */
    @ParameterizedTest
    @CsvSource({"code39.png, code39, CODE39", "code93.png, code93, CODE93", "code11.png, code11, 0123-4552",
            "i2of5.png, i2of5, 12345670"})
    void checksumVerifiesGoodCode(String image, String symbology, String text) throws Exception {
        assertEquals(text, readOne(image, symbology, o -> o.checksum = true));
    }

    @ParameterizedTest
    @CsvSource({"code39-bad.png, code39, CODE39X", "code93-bad.png, code93, CODE93PX",
            "code11-bad.png, code11, 0123-4596", "i2of5-bad.png, i2of5, 12345678"})
    void checksumRejectsWrongCheckCharacter(String image, String symbology, String text) throws Exception {
        // Without the option the wrong check character is read as part of the text; with it no
        // code is returned.
        assertEquals(text, readOne(image, symbology, o -> { }));
        assertEquals(0, ReadSupport.read("/oned/" + image, tick(symbology, o -> o.checksum = true)).length);
    }

    @Test
    void code39WithoutStarsNeedsNoGuardOption() throws Exception {
        // The default options find nothing, so the extra property is what makes the star-less
        // symbol readable.
        assertEquals(0, ReadSupport.read("/oned/code39-nostar.png", o -> o.code39 = true).length);
        assertEquals("CODE39W", readOne("code39-nostar.png", "code39",
                o -> o.extraProperties.setProperty("code39NoGuard", "true")));
    }

    @Test
    void topToBottomCodeReadsOnlyDownwards() throws Exception {
        // Default options scan rightwards only; this symbol needs scanRight off and scanDown on,
        // and the result names the direction.
        assertEquals(0, ReadSupport.read("/oned/code39-down.png", o -> o.code39 = true).length);
        BarCode[] codes = ReadSupport.read("/oned/code39-down.png", o -> {
            o.code39 = true;
            o.scanRight = false;
            o.scanDown = true;
        });
        assertEquals(1, codes.length);
        assertEquals("CODE39W", codes[0].getText());
        assertTrue(codes[0].toString().contains("scanned: down"));
    }
}
