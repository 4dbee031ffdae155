/*
 * Writes two-page TIFF and PDF files into a temporary directory and opens them through Tiffer and
 * PDFer, checking page size and that the chosen page reads as Code 39. When a page dialog is
 * passed, a background thread watches for it to show, sets its slider from the event thread and
 * closes it; without a dialog the first page is read.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import barcode2.BarCode;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TIFF and PDF files open through Tiffer and PDFer (and the stand-ins under them), page chosen in the dialog. */
class TiffPdfTest {
    @TempDir
    Path dir;

    /** Picks page in the page dialog as soon as it shows, as a user would. */
    private static void choosePageWhenAsked(int page) {
        // Polls up to 200 times at 50 ms, about ten seconds, and stops at the first showing
        // dialog; as a daemon it cannot keep the JVM alive if no dialog appears.
        Thread t = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof PageSelectDialog && w.isShowing()) {
                        // Swing components are changed on the event thread, so the slider is set
                        // there before the dialog is disposed.
                        SwingUtilities.invokeLater(() -> {
                            slider(w).setValue(page);
                            w.dispose();
                        });
                        return;
                    }
                }
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static JSlider slider(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JSlider) return (JSlider) child;
            if (child instanceof Container && slider((Container) child) != null) return slider((Container) child);
        }
        return null;
    }

    private static String readCode39(RenderedImage image) {
        BarCode[] codes = ReadSupport.read((BufferedImage) image, ReadSupport.options(o -> o.code39 = true));
        // On a miss the count is returned instead, so a failed assertion shows how many codes came
        // back.
        return codes.length == 1 ? codes[0].getText() : codes.length + " codes";
    }

    @Test
    void tiffPageIsChosenAndAspectCorrected() throws Exception {
        BufferedImage blank = new BufferedImage(120, 50, BufferedImage.TYPE_BYTE_GRAY);
        BufferedImage code = ReadSupport.image("/code39/key15.gif");
        File file = dir.resolve("two.tif").toFile();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            ImageWriteParam param = writer.getDefaultWriteParam();
            IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(blank), param);
            TIFFDirectory tags = TIFFDirectory.createFromMetadata(meta);
            BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
            // 200 dots per unit across and 100 down, so each pixel is twice as tall as it is wide.
            tags.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, new long[][] {{200, 1}}));
            tags.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, new long[][] {{100, 1}}));
            writer.writeToSequence(new IIOImage(blank, null, tags.getAsMetadata()), param);
            writer.writeToSequence(new IIOImage(code, null, null), param);
            writer.endWriteSequence();
        }
        // With no dialog the first page is read; its 50 rows become 100 to square the pixels while
        // the 120 columns stay.
        RenderedImage first = new Tiffer().readTiff(file, null);
        assertEquals(120, first.getWidth());
        assertEquals(100, first.getHeight());

        // Started before the read so the helper is already polling when the dialog shows.
        choosePageWhenAsked(2);
        RenderedImage second = new Tiffer().readTiff(file, new PageSelectDialog(null));
        // Page two keeps the sample's width, showing it was picked rather than page one.
        assertEquals(code.getWidth(), second.getWidth());
        assertEquals("KEY15", readCode39(second));
    }

    @Test
    void pdfPageIsChosenAndReads() throws Exception {
        File file = dir.resolve("two.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < 2; i++) {
                // Pages of 400 by 250 points; only the second gets the sample image, drawn at 20,
                // 20.
                PDPage page = new PDPage(new PDRectangle(400, 250));
                doc.addPage(page);
                if (i == 1) {
                    try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                        content.drawImage(LosslessFactory.createFromImage(doc, ReadSupport.image("/code39/key15.gif")), 20, 20);
                    }
                }
            }
            doc.save(file);
        }
        choosePageWhenAsked(2);
        RenderedImage page = new PDFer().readPDF(file, null, new PageSelectDialog(null));
        // The rendered page must be 400 pixels wide, one pixel per point of page width.
        assertEquals(400, page.getWidth());
        assertEquals("KEY15", readCode39(page));
    }
}
