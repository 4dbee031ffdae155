import java.awt.image.RenderedImage;
import java.io.File;

/**
 * Reads TIFF files.
 * Allows different TIFF readers to be substituted.
 */

interface TiffReader {
    /**
     * Returns the chosen page, or null when the file cannot be read.
     */
    public RenderedImage readTiff(File file, PageSelectDialog pageSelect);
}
