// Stand-in for the Acrobat viewer's PDFDocument: loads and renders pages with Apache PDFBox.
package com.adobe.acrobat;

import com.adobe.acrobat.sidecar.AffineTransform;
import com.adobe.acrobat.sidecar.FloatPoint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PDFDocument {
    private final PDDocument doc;

    public PDFDocument(File file) throws IOException {
        doc = Loader.loadPDF(file);
    }

    public int getNumPages() {
        return doc.getNumberOfPages();
    }

    /** Width and height of the 0-based page as shown, in PDF units, after its rotation. */
    public FloatPoint getPageSize(int page) {
        PDPage p = doc.getPage(page);
        float w = p.getCropBox().getWidth(), h = p.getCropBox().getHeight();
        return p.getRotation() % 180 == 0 ? new FloatPoint(w, h) : new FloatPoint(h, w);
    }

    /**
     * Draws the 0-based page on a white ground into image at one pixel per PDF unit, through
     * transform. The options object and the component are not used.
     */
    public void drawPage(int page, BufferedImage image, AffineTransform transform, Object options,
            Component parent) throws IOException {
        Graphics2D g = image.createGraphics();
        try {
            g.setBackground(Color.WHITE);
            g.clearRect(0, 0, image.getWidth(), image.getHeight());
            g.transform(transform);
            new PDFRenderer(doc).renderPageToGraphics(page, g, 1f);
        } finally {
            g.dispose();
        }
    }
}
