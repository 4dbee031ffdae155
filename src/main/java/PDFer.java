/*
 * Opens a PDF with the Acrobat viewer library and renders one page into a grayscale image at scale
 * 1. When there is more than one page it lets the user pick one through the modal page dialog, and
 * any exception yields null.
 */
import com.adobe.acrobat.PDFDocument;
import com.adobe.acrobat.sidecar.AffineTransform;
import com.adobe.acrobat.sidecar.FloatPoint;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;

/**
 * Parses the selected PDF Document and returns the chosen page as a RenderedImage.
 * The image size is taken from the first page.
 */

class PDFer implements PdfReader {

    public RenderedImage readPDF(File file, Component parent, PageSelectDialog pageSelect) {
        try {
            int pageNumber = 0;
            PDFDocument pdfDoc = new PDFDocument(file);
            int maxPage = pdfDoc.getNumPages();
            if (pageSelect != null && maxPage > 1) {
                pageSelect.setPageCount(maxPage);
                pageSelect.setVisible(true);
                // The dialog counts pages from 1 and the document from 0, so choosing page 3 draws
                // index 2.
                pageNumber = pageSelect.getCurrentPage()-1;
            }
            // The canvas size comes from page 0 whatever page was chosen; the int casts below drop
            // any fractional points.
            FloatPoint pageSize = pdfDoc.getPageSize(0);

            int height = (int) pageSize.y;
            int width = (int) pageSize.x;
            AffineTransform transform = new AffineTransform(1.0, 0, 0, 1.0, 0, 0);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);

            pdfDoc.drawPage(pageNumber, image, transform, null, parent);
            return image;

        } catch (Exception e) {
            return null;
        }
    }
}
