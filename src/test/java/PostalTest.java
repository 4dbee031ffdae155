import static org.junit.jupiter.api.Assertions.assertEquals;

import barcode2.BarCode;
import barcode2.Options;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;

/** POSTNET, PLANET, RM4SCC, Australia Post and Intelligent Mail (RowDecoder) through BarcodeReader. */
class PostalTest {
    /**
     * Table B, both Table C tests and the damage tests all read this one image.
     */
    private static final String AUS = "/postal/auspost-5956439111ABA9.png";

    @Test
    void readsPostnet() throws Exception {
        ReadSupport.readOne("/postal/postnet-01234.png", o -> o.postnet = true, "01234", "POSTNET");
    }

    @Test
    void readsPlanet() throws Exception {
        ReadSupport.readOne("/postal/planet-01234567890.png", o -> o.planet = true, "01234567890", "PLANET");
    }

    @Test
    void readsRm4scc() throws Exception {
        ReadSupport.readOne("/postal/rm4scc-LU178XE2B.png", o -> o.rm4scc = true, "LU178XE2B", "RM4SCC");
    }

    @Test
    void readsAustraliaPostWithTableB() throws Exception {
        // FCC 59, DPID 56439111, customer field "ABA 9" as raw bar values, the four parity symbols.
        ReadSupport.readOne(AUS, o -> o.australia = true, "59 56439111 0000010000033223 52250061", "AUSTRALIAPOST");
    }

    @Test
    void readsIntelligentMail() throws Exception {
        ReadSupport.readOne("/postal/onecode-0123456709498765432101234567891.png", o -> o.intelligentMail = true,
                "0123456709498765432101234567891", "INTELLIGENTMAIL");
    }

    @Test
    void readsIntelligentMailWithInvertedTwoOfThirteenCharacter() throws Exception {
        // Codeword D is 1359 (a 2-of-13 character) and frame check bit 3 is set, so D is drawn inverted.
        ReadSupport.readOne("/postal/onecode-0085178128657070499962283.png", o -> o.intelligentMail = true,
                "0085178128657070499962283", "INTELLIGENTMAIL");
    }

    @Test
    void tableCReadsCustomerFieldAsText() throws Exception {
        // Table C turns the customer bars that Table B gave as "0000010000033223" into "ABA 9".
        // With no code read, indexing [0] fails with ArrayIndexOutOfBoundsException rather than an
        // assertion.
        assertEquals("59 56439111 ABA 9 52250061", ReadSupport.read(ReadSupport.image(AUS), table("C"))[0].getText());
    }

    @Test
    void tableNReadsDigitsUpToFiller() throws Exception {
        // Customer bars 01 02 10 11 12 20 21 are the N digits 1..7; the filler pair 33 ends the field.
        BarCode[] codes = ReadSupport.read(ReadSupport.image("/postal/auspost-5956439111DVNYn.png"), table("N"));
        assertEquals("59 56439111 1234567 30160801", codes[0].getText());
    }

    @Test
    void errorCorrectionRepairsTwoDamagedBars() throws Exception {
        // bar 9 (a full bar) loses its ascender, bar 28 (a full bar) its descender: two symbols wrong
        BarCode[] codes = readDamaged(98, 38, 224, 96);
        assertEquals(1, codes.length);
        assertEquals("59 56439111 0000010000033223 52250061", codes[0].getText());
    }

    @Test
    void threeDamagedSymbolsAreNotRead() throws Exception {
        // four parity symbols correct two errors; bar 17 loses its ascender as well
        assertEquals(0, readDamaged(98, 38, 224, 96, 151, 38).length);
    }

    /** Paints an 8 x 32 white patch at each x, y pair over the Australia Post image and reads it. */
    private static BarCode[] readDamaged(int... xy) throws Exception {
        BufferedImage image = ReadSupport.image(AUS);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        for (int i = 0; i < xy.length; i += 2) {
            // Each patch is 8 wide and 32 high, with its top-left corner at the given x, y.
            g.fillRect(xy[i], xy[i + 1], 8, 32);
        }
        g.dispose();
        return ReadSupport.read(image, ReadSupport.options(o -> o.australia = true));
    }

    /** Options with Australia Post ticked and the table chosen by clicking its button in a real dialog. */
    private static Options table(String name) {
        Options options = ReadSupport.options(o -> o.australia = true);
        // The dialog is built and disposed but never shown. Only what it does to options matters.
        ExtraOptionsDialog dialog = new ExtraOptionsDialog(null, options);
        // The button text must equal name exactly. If none matches, nothing is clicked and no
        // error is raised.
        click(dialog.getContentPane(), name);
        dialog.dispose();
        return options;
    }

    private static void click(Container container, String text) {
        // Depth-first over the whole tree. Every matching radio button is clicked, not just the
        // first.
        for (Component c : container.getComponents()) {
            if (c instanceof JRadioButton && ((JRadioButton) c).getText().equals(text)) {
                ((JRadioButton) c).doClick();
            } else if (c instanceof Container) {
                click((Container) c, text);
            }
        }
    }
}
