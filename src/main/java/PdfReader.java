import java.awt.Component;
import java.awt.image.RenderedImage;
import java.io.File;

/**
 * Reads PDF files.
 * Allows different PDF readers to be substituted.
 */

interface PdfReader {
    /**
     * Returns the chosen page as an image, or null when the file cannot be read.
     */
    public RenderedImage readPDF(File file, Component parent, PageSelectDialog pageSelect);
}
