import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import barcode2.BarCode;
import barcode2.BarcodeReader;
import barcode2.Options;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Properties;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * Builds Options the way BarDemo does (extra properties edited through a real ExtraOptionsDialog)
 * and reads an image through BarcodeReader.
 */
class ReadSupport {
    /** Options as BarDemo starts with them, with nothing ticked. */
    static Options options(Consumer<Options> tick) {
        Options options = new Options();
        // A fresh Properties object exists before the dialog is built, so tests can set properties
        // on it.
        options.extraProperties = new Properties();
        // Built and disposed only for what it does to options. It is never shown.
        new ExtraOptionsDialog(null, options).dispose();
        // Runs after the dialog, so a test's settings win over whatever the dialog set.
        tick.accept(options);
        return options;
    }

    static BufferedImage image(String resource) throws IOException {
        // The path is from the classpath root. A missing resource gives a null URL, and
        // ImageIO.read throws IllegalArgumentException on it.
        return ImageIO.read(ReadSupport.class.getResource(resource));
    }

    static BarCode[] read(BufferedImage image, Options options) {
        return new BarcodeReader(image).decode(options);
    }

    static BarCode[] read(String resource, Consumer<Options> tick) throws IOException {
        return read(image(resource), options(tick));
    }

    /** Reads the resource, expects one code and checks its text and symbology name. */
    static BarCode readOne(String resource, Consumer<Options> tick, String text, String symbology)
            throws IOException {
        BarCode[] codes = read(resource, tick);
        assertEquals(1, codes.length);
        assertEquals(text, codes[0].getText());
        assertTrue(codes[0].toString().contains("symbology: " + symbology + " "), codes[0].toString());
        return codes[0];
    }
}
